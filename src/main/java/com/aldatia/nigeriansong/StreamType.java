package com.aldatia.nigeriansong;

/**
 * What the player plays a remote track from.
 */
enum StreamType {
    STREAM
}
