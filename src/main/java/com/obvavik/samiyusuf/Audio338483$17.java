package com.obvavik.samiyusuf;

final class Audio338483$17 implements TrackInfoListener {

	final Audio338483 this$0;
	final AudioItem val$item;

	Audio338483$17(Audio338483 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackDetails) {
		// Dialog 3 is removed before dialog 2 is shown with the collected fields.
		this$0.removeDialog(3);
		this$0.disableAutoOffTimer();
		this$0.trackInfoTitle = val$item.title;
		
		// Without details, artist, album and year are set to empty strings so values from an
		// earlier item do not appear.
		if (trackDetails != null) {
			this$0.trackInfoArtist = trackDetails.artist;
			this$0.trackInfoAlbum = trackDetails.album;
			this$0.trackInfoYear = trackDetails.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.appendItemUrlText();
		this$0.showingTrackInfo = true;
		this$0.resetAutoOffTimer();
		this$0.showDialog(2);
	}
}
