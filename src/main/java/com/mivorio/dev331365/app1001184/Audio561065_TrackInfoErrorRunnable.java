package com.mivorio.dev331365.app1001184;

import android.widget.Toast;

final class Audio561065_TrackInfoErrorRunnable
        implements Runnable {
    private final Audio561065 outer;

    Audio561065_TrackInfoErrorRunnable(final Audio561065 outer) {
        this.outer = outer;
    }

    /**
     * Dismisses dialog 3 and shows a long toast instead of dialog 2. The track-info fields and
     * showingTrackInfo are left untouched.
     */
    @Override
    public final void run() {
        outer.removeDialog(Audio561065.DIALOG_GETTING_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
