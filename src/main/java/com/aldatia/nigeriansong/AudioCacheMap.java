package com.aldatia.nigeriansong;

/**
 * The audio cache's items by key. (Skeleton: completed with the cache issue.)
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String key, String file, boolean success);
    }

    static final AudioCacheMap emptyInstance = new AudioCacheMap(null);

    StatusCallback statusCallback;
    DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    void merge(AudioCacheMap other) {
    }

    boolean hasKey(String key) {
        return false;
    }

    boolean isCached(String key) {
        return false;
    }

    String getPath(String key) {
        return "";
    }

    void setPath(String key, String path) {
    }

    String createPath(String key) {
        return "";
    }

    String getDirectory() {
        return "";
    }

    void setStatus(String key, CacheItem.Status status) {
    }

    CacheItem.Status getStatus(String key) {
        return CacheItem.Status.NONE;
    }

    void setDownloaded(String key, boolean downloaded) {
    }

    void setProgress(String key, int progress) {
    }

    CacheItem getItem(String key) {
        return CacheItem.empty();
    }
}
