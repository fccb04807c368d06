package com.obvavik.samiyusuf;

final class Audio338483$18 implements Runnable {

	final Audio338483 this$0;
	final AudioItem val$item;

	Audio338483$18(Audio338483 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		// Only the item's title and description are shown. The other fields are emptied so nothing
		// from a previous item remains.
		this$0.removeDialog(3);
		this$0.disableAutoOffTimer();
		this$0.resetAutoOffTimer();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.appendItemUrlText();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
