package com.aldatia.nigeriansong;

/**
 * The audio cache's entry for one track. (Skeleton: completed with the cache issue.)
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
    String fileName;
    Status status = Status.NONE;

    public static CacheItem empty() {
        return EMPTY;
    }
}
