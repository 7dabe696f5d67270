package com.aldatia.nigeriansong;

/**
 * Loads a live stream server's figures. (Skeleton: completed with the track info issue.)
 */
class ShoutcastInfoLoader extends TrackInfoTask<String, ShoutcastInfo> {
    interface MetadataObserver {
        void onFailed();

        void onLoaded(ShoutcastInfo info);

        void onNotAvailable();

        void onRejected();
    }

    private final MetadataObserver observer;

    ShoutcastInfoLoader(MetadataObserver observer) {
        this.observer = observer;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        return null;
    }
}
