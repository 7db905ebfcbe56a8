package com.mivorio.dev331365.app1001184;

import android.widget.Toast;

/**
 * This reports that track info could not be retrieved.
 */
final class Audio558674$19 implements Runnable {
	final Audio558674 audio;

	Audio558674$19(Audio558674 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast
				.makeText(
						audio,
						R.string.unable_to_get_track_info,
						1).show();
	}
}
