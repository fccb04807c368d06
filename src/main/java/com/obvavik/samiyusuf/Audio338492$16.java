package com.obvavik.samiyusuf;

final class Audio338492$16
	implements ShoutcastDownloader.DownloadListener
{

	final Audio338492 this$0;
	final AudioItem val$item;

	Audio338492$16(Audio338492 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo shoutcastinfo)
	{
		// Passes the downloaded Shoutcast info on together with the captured item.
		Audio338492.access$3300(this$0, val$item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the error text; all other codes are ignored.
		if(i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
