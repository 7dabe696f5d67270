package com.aldatia.nigeriansong;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP.
 */
final class HttpDownloader {
    interface ProgressListener {
        int getChunkSize();

        boolean onProgress(long readBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Asks with the Accept header and refuses a response of an unacceptable MIME type. The body is
     * written in chunks of the listener's size, each reported through onProgress; when that
     * returns true the download stops. A download that does not finish leaves no file.
     */
    static void download(String fromUri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (null != acceptHeader)
                connection.setRequestProperty("Accept", acceptHeader);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " "
                        + connection.getResponseMessage());
            final String type = String.valueOf(connection.getContentType())
                    .split(";")[0].trim().toLowerCase(Locale.US);
            if (null != unacceptableMimeTypes && unacceptableMimeTypes.contains(type))
                throw new IOException(fromUri + ": unacceptable MIME type " + type);
            listener.setTotalBytes(connection.getContentLength());
            boolean finished = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                final byte[] chunk = new byte[listener.getChunkSize()];
                long readBytes = 0;
                int filled;
                do {
                    filled = 0;
                    for (int n; filled < chunk.length
                            && (n = in.read(chunk, filled, chunk.length - filled)) > 0; )
                        filled += n;
                    out.write(chunk, 0, filled);
                    readBytes += filled;
                } while (filled > 0 && !listener.onProgress(readBytes));
                finished = filled == 0;
            } finally {
                if (!finished)
                    file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
