/*
 * Passes MetadataFetchTask's result to Audio338442: fetched info goes straight to showTrackInfo,
 * while an error only records the item's URL for the codes -3 and -1.
 */
package com.obvavik.samiyusuf;

/**
 * Hands the SHOUTCAST info of a live stream to Audio338442's track-info dialog. A page that came
 * back without info (codes -3 and -1) marks the stream's URL as failed, so it is not fetched again.
 */
final class StreamInfoCallback
  implements MetadataFetchTask.DownloadListener
{
  final Audio338442 activity;
  final AudioItem item;

  StreamInfoCallback(Audio338442 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataFetched(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Any other error code leaves lastFailedUrl unchanged, so the page is fetched again the next
    // time.
    if ((code == -3) || (code == -1))
      this.activity.lastFailedUrl = this.item.url;
  }
}
