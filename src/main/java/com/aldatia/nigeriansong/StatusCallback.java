package com.aldatia.nigeriansong;

/**
 * Told of each change of a cache item's status.
 */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.Status status);
}
