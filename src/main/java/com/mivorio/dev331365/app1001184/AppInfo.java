package com.mivorio.dev331365.app1001184;

import android.content.Context;

/**
 * The app's name and accent colour, for share texts.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's label; the pages pass their accent colour along, which a plain text does not show. */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
