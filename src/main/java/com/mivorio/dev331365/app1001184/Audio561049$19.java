package com.mivorio.dev331365.app1001184;

import android.widget.Toast;

final class Audio561049$19 implements Runnable {
    final Audio561049 activity;

    Audio561049$19(Audio561049 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG; the message appears after dialog 3 is removed.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
