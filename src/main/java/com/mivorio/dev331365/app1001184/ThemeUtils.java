package com.mivorio.dev331365.app1001184;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes, for tinting the pages' controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute gives, following a reference to a colour resource. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The resource (such as a theme) a theme attribute refers to, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int resId = array.getResourceId(0, 0);
        array.recycle();
        return resId;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of the theme's controls and icons. */
    public static int getControlColor(Context context) {
        return resolveColor(context, R.attr.colorControlNormal);
    }

    /** The colour with the theme's disabled alpha, for indicators that are off. */
    public static int getDimmedColor(Context context, int color) {
        TypedValue value = new TypedValue();
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha),
                Color.red(color), Color.green(color), Color.blue(color));
    }
}
