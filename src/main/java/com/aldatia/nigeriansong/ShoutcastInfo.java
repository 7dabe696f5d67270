package com.aldatia.nigeriansong;

/**
 * A live stream server's figures. (Skeleton: completed with the track info issue.)
 */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getServerTitle() {
        return "";
    }
}
