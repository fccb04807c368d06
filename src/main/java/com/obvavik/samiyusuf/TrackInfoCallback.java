/*
 * Fills Audio338442's track-info fields from the lookup result and the item, clears the pending
 * task and item, then shows dialog 2. TrackInfoFailedRunnable reuses it with null details.
 */
package com.obvavik.samiyusuf;

/**
 * Shows the tags of an asset or remote track in Audio338442's track-info dialog. Without details,
 * artist, album and year are blank; title and description come from the item.
 */
final class TrackInfoCallback
  implements TrackInfoListener
{
  final Audio338442 activity;
  final AudioItem item;

  TrackInfoCallback(Audio338442 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails details)
  {
    this.activity.removeDialog(3);
    this.activity.pendingTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // Non-null details can still hold null tags, since TrackDetails keeps a missing tag as null.
    this.activity.trackInfoArtist = details != null ? details.artist : "";
    this.activity.trackInfoAlbum = details != null ? details.album : "";
    this.activity.trackInfoYear = details != null ? details.year : "";
    // A tag lookup yields no stream status, so the SHOUTCAST field is blanked.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}
