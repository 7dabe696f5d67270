package com.aldatia.nigeriansong;

import android.widget.Toast;

final class Audio454357$19 implements Runnable {
  final /* synthetic */ Audio454357 this$0;

  Audio454357$19(Audio454357 paramAudio454357)
  {
    this.this$0 = paramAudio454357;
  }

  public void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
