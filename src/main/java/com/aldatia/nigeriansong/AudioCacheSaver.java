package com.aldatia.nigeriansong;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: completed with its issue.)
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
