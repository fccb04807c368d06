package com.obvavik.samiyusuf;

import android.widget.Toast;

final class Audio338483$19 implements Runnable {

	final Audio338483 this$0;

	Audio338483$19(Audio338483 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Dialog 3 is closed first, then the failure is shown in a long toast.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
