package com.aldatia.nigeriansong;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: completed with its issue.)
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
