package com.obvavik.samiyusuf;

/**
 * Fills the info as Audio338464$17 does for null details, but ends the lookup first, then shows
 * dialog 2.
 */
final class Audio338464$18 implements Runnable {

		final Audio338464 this$0;
		final AudioItem val$item;

		Audio338464$18(Audio338464 activity, AudioItem item) {
			this$0 = activity;
			val$item = item;
		}

		@Override
		public final void run() {
			this$0.removeDialog(3);
			this$0.cancelTrackInfoTimeout();
			this$0.stopTrackInfoLookup();
			this$0.trackTitle = val$item.title;
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
			this$0.trackShoutcast = "";
			this$0.trackDescription = val$item.description;
			this$0.updateTrackInfoText();
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
	}
