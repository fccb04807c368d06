package com.obvavik.samiyusuf;

final class Audio338492$17
	implements TrackInfoListener
{

	final Audio338492 this$0;
	final AudioItem val$item;

	Audio338492$17(Audio338492 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackdetails)
	{
		// Closes dialog 3 before dialog 2 is shown with the collected details.
		this$0.removeDialog(3);
		Audio338492.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		// Without details, artist, album and year become empty strings rather than null.
		if(trackdetails != null)
		{
			this$0.trackInfoArtist = trackdetails.artist;
			this$0.trackInfoAlbum = trackdetails.album;
			this$0.trackInfoYear = trackdetails.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio338492.access$5100(this$0);
		// Set before dialog 2 opens, once every track info field has been filled.
		this$0.showingTrackInfo = true;
		Audio338492.access$5500(this$0);
		this$0.showDialog(2);
	}
}
