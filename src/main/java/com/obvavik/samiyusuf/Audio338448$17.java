package com.obvavik.samiyusuf;

final class Audio338448$17
  implements TrackInfoListener
{
  final Audio338448 audio;
  final AudioItem item;

  Audio338448$17(Audio338448 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails paramTrackDetails)
  {
    // Fields are reset before being filled and refreshed after, so the dialog never shows a
    // previous track's values.
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // Without details, artist, album and year are blanked instead of left null.
    if (paramTrackDetails != null)
    {
      this.audio.trackInfoArtist = paramTrackDetails.artist;
      this.audio.trackInfoAlbum = paramTrackDetails.album;
      this.audio.trackInfoYear = paramTrackDetails.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoFields();
    // Flag is set before the dialog is shown.
    this.audio.showingTrackInfo = true;
    this.audio.hideTrackInfoProgress();
    this.audio.showDialog(2);
  }
}
