package com.obvavik.samiyusuf;

import android.widget.Toast;

final class Audio338448$19
  implements Runnable
{
  final Audio338448 audio;

  Audio338448$19(Audio338448 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
