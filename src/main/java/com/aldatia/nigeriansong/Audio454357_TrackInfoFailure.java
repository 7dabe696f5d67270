/*
 * Runs when track info can't be looked up: it drops dialog 3 and shows a long toast saying the
 * info is unavailable.
 */
package com.aldatia.nigeriansong;

import android.widget.Toast;

final class Audio454357_TrackInfoFailure implements Runnable {
  final Audio454357 owner;

  Audio454357_TrackInfoFailure(Audio454357 owner)
  {
    this.owner = owner;
  }

  public void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
