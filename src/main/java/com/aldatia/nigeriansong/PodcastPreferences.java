package com.aldatia.nigeriansong;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored "stream_type" setting; STREAM when none is stored.
     */
    static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name()));
    }
}
