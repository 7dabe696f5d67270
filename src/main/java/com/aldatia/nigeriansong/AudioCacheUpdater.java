package com.aldatia.nigeriansong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. SET_DOWNLOADED marks
 * extra.KEY downloaded at extra.PATH in the cache extra.AUDIO_CACHE_FILENAME (the published map,
 * else the file) and saves it. It runs in the foreground and answers SAVED, ERROR or CANCELLED
 * (stopped before saving) with the request's extras, key, path and autoplay among them.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go foreground at once.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.aldatia.nigeriansong.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra("com.aldatia.nigeriansong.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.aldatia.nigeriansong.extra.KEY");
        String result = "CANCELLED";
        if (!stopped) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (null == map) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, intent.getStringExtra("com.aldatia.nigeriansong.extra.PATH"));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.aldatia.nigeriansong.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent.getExtras()));
    }
}
