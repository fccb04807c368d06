package com.obvavik.samiyusuf;

import android.widget.Toast;

final class Audio338477$19
implements Runnable {
	Audio338477$19(final Audio338477 audio338477) {
		owner = audio338477;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio338477 owner;
}
