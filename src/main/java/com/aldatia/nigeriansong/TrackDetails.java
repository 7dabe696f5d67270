package com.aldatia.nigeriansong;

/**
 * (Skeleton: completed with the track info issue.)
 */
class TrackDetails {
    String artist;
    String album;
    String year;
}
