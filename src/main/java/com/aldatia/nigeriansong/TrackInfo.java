package com.aldatia.nigeriansong;

/**
 * A track's tags. (Skeleton: completed with the track info issue.)
 */
class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    static TrackInfo empty() {
        return EMPTY;
    }

    String getTitle() {
        return "";
    }

    String getArtist() {
        return "";
    }

    String getAlbum() {
        return "";
    }

    String getYear() {
        return "";
    }

    String getDescription() {
        return "";
    }
}
