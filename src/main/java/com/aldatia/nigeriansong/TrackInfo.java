/*
 * Holds a track's tag fields as strings that start empty rather than null. empty() returns one
 * shared instance, so assigning its fields would change them for every holder of the empty info.
 */
package com.aldatia.nigeriansong;

/**
 * A track's tags.
 */
class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String description = "";

    /**
     * The info of a track without tags.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    String getDescription() {
        return description;
    }
}
