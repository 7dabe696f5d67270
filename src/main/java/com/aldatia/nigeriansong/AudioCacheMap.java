package com.aldatia.nigeriansong;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by key, the track's URI. It is kept in a private file of the app, one
 * line per item: key, status, downloaded flag, playback position and file path, separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String key, String file, boolean success);
    }

    static final AudioCacheMap emptyInstance = new AudioCacheMap(null);

    StatusCallback statusCallback;
    DeleteCallback deleteCallback;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Reads the map from the private file; FileNotFoundException when there is none.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8))) {
            for (String line; null != (line = reader.readLine()); ) {
                final String[] fields = line.split("\t", 5);
                final CacheItem item = map.item(fields[0]);
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.pinned = Boolean.parseBoolean(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.fileName = fields[4];
            }
        } catch (RuntimeException e) {
            throw new IOException("Bad audio cache file " + filename, e);
        }
        return map;
    }

    void save(Context context, String filename) throws IOException {
        try (Writer writer = new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.pinned + "\t"
                        + item.progress + "\t" + item.fileName + "\n");
            }
        }
    }

    /**
     * Takes in the other map's items; where both hold a key, the other's item is kept.
     */
    void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    boolean hasKey(String key) {
        return null != key && items.containsKey(key);
    }

    /**
     * True when the key's file has been downloaded.
     */
    boolean isCached(String key) {
        return getItem(key).pinned;
    }

    String getPath(String key) {
        return getItem(key).fileName;
    }

    void setPath(String key, String path) {
        item(key).fileName = path;
    }

    /**
     * The file in the cache folder that the key is downloaded to, named after its URL.
     */
    String createPath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-"
                + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /**
     * The cache folder: "audio" in the app's external cache folder, or in its internal one
     * without external storage.
     */
    String getDirectory() {
        final Context context = ConnectivityChecker.application();
        final File dir = context.getExternalCacheDir();
        return new File((null != dir) ? dir : context.getCacheDir(), "audio").getPath();
    }

    void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (null != statusCallback)
            statusCallback.onStatusChanged(key, status);
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setDownloaded(String key, boolean downloaded) {
        item(key).pinned = downloaded;
    }

    /**
     * Stores the playback position.
     */
    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The key's item, or the empty item when the map has none.
     */
    CacheItem getItem(String key) {
        final CacheItem item = (null != key) ? items.get(key) : null;
        return (null != item) ? item : CacheItem.empty();
    }

    private CacheItem item(String key) {
        final CacheItem created = new CacheItem();
        final CacheItem item = items.putIfAbsent(key, created);
        return (null != item) ? item : created;
    }
}
