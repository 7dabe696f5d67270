package com.aldatia.nigeriansong;

import android.content.res.AssetFileDescriptor;

/**
 * Reads an embedded track's tags. (Skeleton: completed with the track info issue.)
 */
class ID3InfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    interface MetadataObserver {
        void onFailed();

        void onLoaded(TrackInfo info);

        void onNotAvailable();

        void onRejected();
    }

    private final MetadataObserver observer;

    ID3InfoLoader(MetadataObserver observer) {
        this.observer = observer;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        return null;
    }
}
