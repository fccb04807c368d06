/*
 * Reuses TrackInfoCallback with null details, so a failed asset open fills the dialog exactly as a
 * tagless track does.
 */
package com.obvavik.samiyusuf;

/**
 * Posted when an asset cannot be opened: the track-info dialog shows only the item's own title and
 * description.
 */
final class TrackInfoFailedRunnable
  implements Runnable
{
  final Audio338442 activity;
  final AudioItem item;

  TrackInfoFailedRunnable(Audio338442 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    new TrackInfoCallback(this.activity, this.item).onTrackInfo(null);
  }
}
