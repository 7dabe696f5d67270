package com.aldatia.nigeriansong;

/**
 * Reads a remote track's tags. (Skeleton: completed with the track info issue.)
 */
class TrackInfoLoader extends TrackInfoTask<String, TrackInfo> {
    private final ID3InfoLoader.MetadataObserver observer;

    TrackInfoLoader(ID3InfoLoader.MetadataObserver observer) {
        this.observer = observer;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return null;
    }
}
