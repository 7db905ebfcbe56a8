/*
 * Checks the onCreate sequence of the MivorioActivity base class through Page, a minimal subclass
 * that records what it sees. The views exist right after super.onCreate. The toolbar swatch
 * callback then gets colorPrimary and -1. The title set by the page is shown and the action bar
 * has no home-as-up. Ad loading is called only after the main looper runs for a second.
 */
package com.mivorio.dev331365.app1001184;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** A page as the pages are written: it finds its views right after super.onCreate. */
    public static class Page extends MivorioActivity {
        /**
         * Records, in order, what the page sees and which hooks were called; the test compares it
         * as a whole.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            // The view lookup right after this call only succeeds if super.onCreate has already
            // called setContentView().
            super.onCreate(savedInstanceState);
            setToolbarTitle(android.R.string.ok);
            calls.add("found " + (findViewById(android.R.id.text1) != null));
        }

        @Override
        protected void setContentView() {
            TextView view = new TextView(this);
            view.setId(android.R.id.text1);
            setContentView(view);
        }

        @Override
        protected void onToolbarSwatchReady(int barColor, int textColor) {
            calls.add("swatch " + barColor + " " + textColor);
        }

        @Override
        public void onDelayedAdLoad() {
            calls.add("ads");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Page";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        public String[] getParentClassNamesArray() {
            // A class name that does not exist in the app. With it the test expects
            // DISPLAY_HOME_AS_UP to be unset.
            return new String[]{"com.example.Missing"};
        }
    }

    @Test
    public void setsUpThePageThenHandsOnColoursAndLoadsAds() {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        // The swatch is checked right after "found true": the bar colour is the theme's
        // colorPrimary, and the text colour is -1.
        assertEquals("[found true, swatch " + ThemeUtils.resolveColor(page, R.attr.colorPrimary) + " -1]",
                page.calls.toString());
        assertEquals(page.getString(android.R.string.ok), page.getSupportActionBar().getTitle().toString());
        assertEquals(0, page.getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);

        // Ads are not loaded during setup. Only after the looper has run for one second is "ads"
        // the last recorded call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("ads", page.calls.get(page.calls.size() - 1));
    }
}
