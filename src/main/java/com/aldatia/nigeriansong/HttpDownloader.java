package com.aldatia.nigeriansong;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Downloads a URL to a file. (Skeleton: completed with the cache issue.)
 */
final class HttpDownloader {
    interface ProgressListener {
        int getChunkSize();

        boolean onProgress(long readBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    static void download(String fromUri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        throw new IOException("not available");
    }
}
