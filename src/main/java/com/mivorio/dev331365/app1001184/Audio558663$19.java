package com.mivorio.dev331365.app1001184;

import android.widget.Toast;

final class Audio558663$19 implements Runnable
{
	private final Audio558663 activity;
	
	Audio558663$19(final Audio558663 activity)
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// Removes dialog 3 and only shows a message. No track fields are changed.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
