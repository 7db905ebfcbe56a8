package com.mivorio.dev331365.app1001184;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ad and leaves the pages' ad
 * container empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadAd(Context context, LinearLayout container) {
        Log.d("AdLoader", "no ad service: nothing shown in " + container);
    }

    public static void reset() {
    }
}
