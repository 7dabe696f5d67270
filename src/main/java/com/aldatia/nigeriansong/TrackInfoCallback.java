package com.aldatia.nigeriansong;

/**
 * Receives a track's looked-up tags.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo data);
}
