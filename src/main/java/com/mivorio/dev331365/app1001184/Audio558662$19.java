package com.mivorio.dev331365.app1001184;

import android.widget.Toast;

final class Audio558662$19 implements Runnable {
	final /* synthetic */ Audio558662 audio;

	Audio558662$19(Audio558662 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, and the failure is then reported with a long toast.
		audio.removeDialog(3);
		Toast toast = Toast.makeText(audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
