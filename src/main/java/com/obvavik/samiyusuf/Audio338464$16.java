package com.obvavik.samiyusuf;

final class Audio338464$16 implements MetadataFetchTask.DownloadListener {

		final Audio338464 this$0;
		final AudioItem val$item;

		Audio338464$16(Audio338464 activity, AudioItem item) {
			this$0 = activity;
			val$item = item;
		}

		@Override
		public final void onInfoDownloaded(ShoutcastInfo info) {
			this$0.setShoutcastInfo(val$item, info);
		}

		@Override
		public final void onDownloadResult(String html, int code) {
			// Only codes -3 and -1 store the HTML; others leave lastBadHtml unchanged.
			if (code == -3 || code == -1) {
				this$0.lastBadHtml = html;
			}
		}
	}
