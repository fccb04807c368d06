package com.obvavik.samiyusuf;

/**
 * Copies the fetched details for one item into the owner's track-info fields, then shows the info
 * dialog.
 */
final class Audio338477$17
implements TrackInfoListener {
	Audio338477$17(final Audio338477 audio338477,
	               final AudioItem audioItem) {
		owner = audio338477;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackDetails trackDetails) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = audioItem.title;
		// With null details the dialog still opens, showing blank artist, album and year rather
		// than null.
		if (trackDetails != null) {
			owner.trackInfoArtist = trackDetails.artist;
			owner.trackInfoAlbum = trackDetails.album;
			owner.trackInfoYear = trackDetails.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}

	final AudioItem audioItem;
	final Audio338477 owner;
}
