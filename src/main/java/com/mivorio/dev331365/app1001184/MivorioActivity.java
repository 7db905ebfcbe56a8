package com.mivorio.dev331365.app1001184;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the pages. onCreate sets the page's layout through the setContentView() hook and shows
 * the action bar as the page's toolbar (isToolbarEnabled), with Up when the page is a detail page
 * or a parent page can be reached. Once the page is created it hands the toolbar's colours to
 * onToolbarSwatchReady, and a moment later it calls onDelayedAdLoad.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether one of the page's parent pages (getParentClassNamesArray) is an activity of
     * this app.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(MivorioActivity activity, String flavour) {
            return findParent(activity) != null;
        }

        static String findParent(MivorioActivity activity) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null) {
                return null;
            }
            for (String className : classNames) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return null;
        }
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** True when the base colours the status bar after the toolbar. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /**
     * The toolbar's colours: the bar's colour and the colour of its text and icons; -1 when
     * unknown.
     */
    protected abstract void onToolbarSwatchReady(int barColor, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /** Sets the page's layout; onCreate calls it. */
    protected abstract void setContentView();

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /** The toolbar's colour goes to the page; its text colour is left to the page's theme (-1). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!isToolbarEnabled()) {
            return;
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The pages' onCreateOptionsMenu ends here; show tells whether the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        String parent = ParentChecker.findParent(this);
        if (parent != null) {
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
