package com.obvavik.samiyusuf;

final class Audio338448$18
  implements Runnable
{
  final Audio338448 audio;
  final AudioItem item;

  Audio338448$18(Audio338448 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback display with only the item's own title and description; every looked-up field is
    // blank.
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.hideTrackInfoProgress();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoFields();
    // Flag is set before the dialog is shown, matching the lookup path.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
