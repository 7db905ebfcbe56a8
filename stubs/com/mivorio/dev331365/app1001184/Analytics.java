package com.mivorio.dev331365.app1001184;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt: each event goes to the log.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
