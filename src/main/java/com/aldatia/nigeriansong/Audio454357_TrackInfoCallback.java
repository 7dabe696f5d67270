/*
 * Takes the looked-up details for one AudioItem and fills the owner's track info fields, using
 * empty strings when no details arrived. It then refreshes the owner's views and shows its dialog.
 */
package com.aldatia.nigeriansong;

// Shows the track info dialog once the track details have been looked up
final class Audio454357_TrackInfoCallback implements TrackInfoCallback {
    Audio454357_TrackInfoCallback(
        final Audio454357 owner,
        final AudioItem item
    ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo data) {
        owner.removeDialog(3);
        owner.hideLoadingDialog();
        owner.trackInfoTitle = item.title;

        if (data != null) {
            owner.trackInfoArtist = data.artist;
            owner.trackInfoAlbum = data.album;
            owner.trackInfoYear = data.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDisplay();
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio454357 owner;
}
