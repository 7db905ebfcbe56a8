package com.mivorio.dev331365.app1001184;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio561059 owner;

	TrackInfoErrorRunnable(Audio561059 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes the progress dialog before the toast; owner doubles as the toast's Context.
		owner.removeDialog(Audio561059.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
