package com.obvavik.samiyusuf;

/**
 * Passes the metadata fetched for one audio item back to its owner.
 */
final class Audio338477$16
implements MetadataFetchTask.DownloadListener {
	Audio338477$16(final Audio338477 audio338477,
	               final AudioItem audioItem) {
		owner = audio338477;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(final String html,
	                            final int icyTitleColumn) {
		// Only codes -3 and -1 store the item's url on the owner. Other codes are ignored.
		if ((icyTitleColumn == -3) || (icyTitleColumn == -1)) {
			owner.lastBadHtml = audioItem.url;
		}
	}

	@Override
	public final void onMetadataFetched(final ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(audioItem, shoutcastInfo);
	}

	final AudioItem audioItem;
	final Audio338477 owner;

}
