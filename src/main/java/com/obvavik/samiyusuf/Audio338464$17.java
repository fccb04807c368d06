package com.obvavik.samiyusuf;

final class Audio338464$17 implements TrackInfoListener {

		final Audio338464 this$0;
		final AudioItem val$item;

		Audio338464$17(Audio338464 activity, AudioItem item) {
			this$0 = activity;
			val$item = item;
		}

		@Override
		public final void onTrackDetails(TrackDetails details) {
			this$0.removeDialog(3);
			this$0.cancelTrackInfoTimeout();
			this$0.trackTitle = val$item.title;
			// Without details, artist, album and year are blanked rather than kept from the
			// previous track; the shoutcast field is always cleared.
			if (details != null) {
				this$0.trackArtist = details.artist;
				this$0.trackAlbum = details.album;
				this$0.trackYear = details.year;
			} else {
				this$0.trackArtist = "";
				this$0.trackAlbum = "";
				this$0.trackYear = "";
			}
			this$0.trackShoutcast = "";
			this$0.trackDescription = val$item.description;
			this$0.updateTrackInfoText();
			this$0.showingTrackInfo = true;
			this$0.stopTrackInfoLookup();
			this$0.showDialog(2);
		}
	}
