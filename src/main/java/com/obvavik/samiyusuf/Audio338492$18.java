package com.obvavik.samiyusuf;

final class Audio338492$18
	implements Runnable
{

	final Audio338492 this$0;
	final AudioItem val$item;

	Audio338492$18(Audio338492 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run()
	{
		// Fallback path that shows dialog 2 with only the item's title and description, leaving
		// the other fields empty.
		this$0.removeDialog(3);
		Audio338492.access$5300(this$0);
		Audio338492.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio338492.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
