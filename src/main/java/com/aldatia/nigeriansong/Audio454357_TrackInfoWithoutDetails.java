package com.aldatia.nigeriansong;

// Shows the track info dialog without looked-up track details
final class Audio454357_TrackInfoWithoutDetails implements Runnable {
  final Audio454357 owner;
  final AudioItem item;

  Audio454357_TrackInfoWithoutDetails(Audio454357 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Same outcome as a null lookup in Audio454357_TrackInfoCallback, except refreshTrackInfoDisplay
   * runs before the fields are set, not after.
   */
  public void run()
  {
    this.owner.removeDialog(3);
    this.owner.hideLoadingDialog();
    this.owner.refreshTrackInfoDisplay();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
