package com.aldatia.nigeriansong;

// Receives the stream info lookup results for an audio item
final class Audio454357_StreamInfoListener implements ShoutcastInfoLoader.Listener {
    Audio454357_StreamInfoListener(
        final Audio454357 owner,
        final AudioItem item
    ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int exceptionType) {
        // Only error types -3 and -1 keep the returned html in lastBadHtml. Any other error type
        // is dropped, and no track info is shown.
        switch (exceptionType) {
            case -3:
                // Fall through
            case -1:
                // Keep the returned content for these error types
                owner.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    final AudioItem item;
    final Audio454357 owner;
}
