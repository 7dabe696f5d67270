package com.aldatia.nigeriansong;

/**
 * (Skeleton: completed with the track info issue.)
 */
class StreamInfoLoader {
    interface Listener {
        void onError(String html, int exceptionType);

        void onInfoLoaded(ShoutcastInfo shoutcastInfo);
    }
}
