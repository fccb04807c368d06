package com.obvavik.samiyusuf;

/**
 * Shows the track-info dialog with only the item's title and description. Every other field is
 * blank.
 */
final class Audio338477$18
implements Runnable {
	Audio338477$18(final Audio338477 audio338477,
	               final AudioItem audioItem) {
		owner = audio338477;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final AudioItem audioItem;
	final Audio338477 owner;
}
