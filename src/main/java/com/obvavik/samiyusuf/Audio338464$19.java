package com.obvavik.samiyusuf;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; track fields and dialog 2 are untouched.
 */
final class Audio338464$19 implements Runnable {

		final Audio338464 this$0;

		Audio338464$19(Audio338464 activity) {
			this$0 = activity;
		}

		@Override
		public final void run() {
			this$0.removeDialog(3);
			Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		}
	}
