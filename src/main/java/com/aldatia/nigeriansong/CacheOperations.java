package com.aldatia.nigeriansong;

/**
 * What the audio cache answers about its tracks, keyed by their URIs.
 */
public interface CacheOperations {
    boolean enqueueDownload(String key);

    CacheItem getItem(String key);

    boolean isDownloaded(String key);

    boolean isCached(String key);

    String getCachedPath(String key);
}
