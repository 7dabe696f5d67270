package com.aldatia.nigeriansong;

// Shows the track info dialog without looked-up track details
final class Audio454357$18 implements Runnable {
  final /* synthetic */ Audio454357 this$0;
  final /* synthetic */ AudioItem val$item;

  Audio454357$18(Audio454357 paramAudio454357, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio454357;
    this.val$item = paramAudioItem;
  }

  /**
   * Same outcome as a null lookup in Audio454357$17, except refreshTrackInfoDisplay runs before
   * the fields are set, not after.
   */
  public void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.hideLoadingDialog();
    this.this$0.refreshTrackInfoDisplay();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
