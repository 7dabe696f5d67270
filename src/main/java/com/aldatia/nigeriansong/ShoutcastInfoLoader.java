/*
 * Fetches a live stream server's /7.html status page and turns its body into a ShoutcastInfo. load
 * runs on TrackInfoTask's background thread and reads through the inherited open, so the HTTP
 * status is kept and a cancelled task stops reading. It then hands the page text to parse, whose
 * result goes to the observer.
 */
package com.aldatia.nigeriansong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Loads a live stream server's figures from its /7.html page, on the stream's scheme, host and
 * port.
 */
class ShoutcastInfoLoader extends TrackInfoTask<String, ShoutcastInfo> {
    interface MetadataObserver extends TrackInfoTask.Observer<ShoutcastInfo> {
    }

    /**
     * Receives a stream's figures, or the page that gave none.
     */
    interface Listener {
        void onError(String html, int exceptionType);

        void onInfoLoaded(ShoutcastInfo shoutcastInfo);
    }

    ShoutcastInfoLoader(MetadataObserver observer) {
        super(observer);
    }

    @Override
    ShoutcastInfo load(String uri) throws IOException {
        final ByteArrayOutputStream page = new ByteArrayOutputStream();
        // Resolving an absolute path against the stream URI keeps its scheme, host and port and
        // replaces only the path, e.g. a stream at path /stream on port 8000 gives /7.html on port
        // 8000.
        try (InputStream in = open(new URL(new URL(uri), "/7.html"))) {
            final byte[] buffer = new byte[1024];
            for (int n; -1 != (n = in.read(buffer, 0, buffer.length)); )
                page.write(buffer, 0, n);
        }
        return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
    }

    /**
     * The figures in the page's body,
     * {@code currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle};
     * {@link ShoutcastInfo#empty()} for a page without them.
     */
    static ShoutcastInfo parse(String html) {
        final String lower = html.toLowerCase(Locale.ROOT);
        final int start = lower.indexOf("<body>");
        // The tags are found in the lower-cased copy so any case matches; a missing body start or
        // end gives the empty info.
        final int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0)
            return ShoutcastInfo.empty();
        // The limit of 7 keeps commas inside the song title: a body of 5,1,10,100,8,128,Song, Part
        // 2 gives the title Song, Part 2.
        final String[] figures = html.substring(start + "<body>".length(), end).split(",", 7);
        if (figures.length < 7)
            return ShoutcastInfo.empty();
        final ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(figures[0].trim());
            // The second figure, the server's status, fills online.
            info.online = Integer.parseInt(figures[1].trim());
            info.peakListeners = Integer.parseInt(figures[2].trim());
            info.maxListeners = Integer.parseInt(figures[3].trim());
            info.uniqueListeners = Integer.parseInt(figures[4].trim());
            info.bitrate = Integer.parseInt(figures[5].trim());
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
        // The title is kept untrimmed.
        info.serverTitle = figures[6];
        return info;
    }
}
