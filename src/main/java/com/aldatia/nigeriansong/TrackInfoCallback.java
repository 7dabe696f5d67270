package com.aldatia.nigeriansong;

/**
 * (Skeleton: completed with the track info issue.)
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackDetails data);
}
