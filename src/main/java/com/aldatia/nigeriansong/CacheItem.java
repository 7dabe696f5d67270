package com.aldatia.nigeriansong;

/**
 * The audio cache's entry for one track: its file, whether that file is downloaded (pinned), its
 * status and its stored playback position.
 */
public class CacheItem {
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    boolean pinned;
    String fileName = "";
    Status status = Status.NONE;
    int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
