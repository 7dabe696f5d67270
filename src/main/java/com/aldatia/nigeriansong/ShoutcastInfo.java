package com.aldatia.nigeriansong;

/**
 * A live stream server's figures, as its /7.html page gives them.
 */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String serverTitle = "";

    /**
     * The info of a server that gave no figures.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song title that the server is sending.
     */
    String getServerTitle() {
        return serverTitle;
    }
}
