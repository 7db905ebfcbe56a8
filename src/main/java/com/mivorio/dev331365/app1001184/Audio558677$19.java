package com.mivorio.dev331365.app1001184;

import android.widget.Toast;

final class Audio558677$19
	implements Runnable
{
	final com.mivorio.dev331365.app1001184.Audio558677 audio;

	Audio558677$19(com.mivorio.dev331365.app1001184.Audio558677 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is dismissed before the failure is reported.
		audio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
