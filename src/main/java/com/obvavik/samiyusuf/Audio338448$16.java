package com.obvavik.samiyusuf;

final class Audio338448$16
  implements StreamMetadataTask.DownloadListener
{
  final Audio338448 audio;
  final AudioItem item;

  Audio338448$16(Audio338448 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onFailure(String paramString, int paramInt)
  {
    // Only failure codes -3 and -1 keep the returned text; every other code is ignored.
    if (paramInt == -3 || paramInt == -1)
    {
      this.audio.lastBadHtml = paramString;
    }
  }

  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    this.audio.showTrackInfo(this.item, paramStreamMetadata);
  }
}
