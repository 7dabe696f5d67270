/*
 * An IntentService that handles each load request in turn on its worker thread, and a stop flag
 * set by onDestroy keeps a late load from publishing its map.
 */
package com.aldatia.nigeriansong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file extra.FILENAME into a map and publishes it with
 * AudioCacheService.putCacheMap under that name. It answers LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED (stopped while reading), each with the file name and extra.MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.aldatia.nigeriansong.extra.FILENAME");
        String result;
        try {
            final AudioCacheMap map = AudioCacheMap.load(this, filename);
            // Checked only after the whole read, so a stop during the read doesn't interrupt it,
            // but the loaded map is then dropped and not published.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass, so a missing file is told apart
            // from a read or parse failure.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.aldatia.nigeriansong.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.aldatia.nigeriansong.extra.FILENAME", filename)
                        .putExtra("com.aldatia.nigeriansong.extra.MERGE_AND_DELETE", intent
                                .getBooleanExtra("com.aldatia.nigeriansong.extra.MERGE_AND_DELETE", false)));
    }
}
