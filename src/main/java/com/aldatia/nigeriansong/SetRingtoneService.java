package com.aldatia.nigeriansong;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: completed with its issue.)
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
