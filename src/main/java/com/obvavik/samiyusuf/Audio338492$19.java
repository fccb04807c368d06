package com.obvavik.samiyusuf;

import android.widget.Toast;

final class Audio338492$19
	implements Runnable
{

	final Audio338492 this$0;

	Audio338492$19(Audio338492 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Closes dialog 3, then shows a long toast; a duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
