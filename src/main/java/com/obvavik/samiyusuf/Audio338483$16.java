package com.obvavik.samiyusuf;

final class Audio338483$16 implements MetadataFetchTask.DownloadListener {

	final Audio338483 this$0;
	final AudioItem val$item;

	Audio338483$16(Audio338483 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onInfoFetched(ShoutcastInfo info) {
		this$0.showTrackInfo(val$item, info);
	}

	@Override
	public final void onPageFetched(String pageBody, int status) {
		// Only statuses -3 and -1 keep the page body. Any other status leaves lastBadHtml
		// unchanged.
		if (status == -3 || status == -1) this$0.lastBadHtml = pageBody;
	}
}
