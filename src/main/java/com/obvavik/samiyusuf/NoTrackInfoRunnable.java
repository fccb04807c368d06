/*
 * A Runnable bound to its activity: run() removes dialog 3 from that activity and shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.obvavik.samiyusuf;

import android.widget.Toast;

/**
 * Posted when there is no item to look up: closes the progress dialog and says so.
 */
final class NoTrackInfoRunnable
  implements Runnable
{
  final Audio338442 activity;

  NoTrackInfoRunnable(Audio338442 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
