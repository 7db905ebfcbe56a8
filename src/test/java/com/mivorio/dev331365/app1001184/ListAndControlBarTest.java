/*
 * Opens each of the three control-bar pages through StartApp.open, with PodcastHost serving the
 * feed. It checks that the go-to-current menu entry scrolls to the playing row, and that shuffle
 * puts the rows in the service playlist's order. It also checks that the indicators' StartApp.ink
 * value rises when shuffle or repeat is turned on. A last test checks that a cached track whose
 * file is gone is unflagged once the page opens. StartApp does the shared work: drain runs pending
 * work, laidOut lays the list out, shownRow and texts read rows, and service returns a running
 * service. tearDown closes the pages before stopping the host.
 */
package com.mivorio.dev331365.app1001184;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/**
 * The three pages with a control bar (Audio558659, Audio561059, Audio561065), opened as StartApp
 * opens them: their list and their control bar follow the player, and their cache sync runs on the
 * playlist the page shows.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListAndControlBarTest {

    /**
     * Each row is the simple name of a page class, resolved in this test's package by open().
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        return Arrays.asList(new Object[][]{{"Audio558659"}, {"Audio561059"}, {"Audio561065"}});
    }

    private final String name;
    /**
     * Set only by open(). Helpers that use it must run after open().
     */
    private Activity page;

    public ListAndControlBarTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        PodcastHost.start();
    }

    @After
    public void tearDown() {
        // Pages are closed before the host stops, so they do not outlive the test.
        StartApp.closePages();
        PodcastHost.stop();
    }

    private void open() throws Exception {
        // The page is opened as StartApp opens it, with null as the second argument.
        page = StartApp.open(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class), null).get();
    }

    private RecyclerView recycler() {
        return (RecyclerView) page.findViewById(R.id.recycler);
    }

    private View shownRow(int position) {
        return StartApp.shownRow(recycler(), position);
    }

    private void click(int id) {
        // Each click is followed by StartApp.drain so the service and page have acted before any
        // assertion.
        page.findViewById(id).performClick();
        StartApp.drain();
    }

    private AudioService service() {
        return (AudioService) StartApp.service(AudioService.class);
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        open();
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        // Before anything has played, the menu entry only shows the no_current_track toast.
        assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // the last row, below the rows on screen, becomes current
        shownRow(0).performClick();
        StartApp.drain();
        // Prev from the first row makes the last row current, which the menu entry must then bring
        // into view.
        click(R.id.prev);
        int last = recycler().getAdapter().getItemCount() - 1;
        LinearLayoutManager layout = (LinearLayoutManager) StartApp.laidOut(recycler()).getLayoutManager();
        // Precondition: the last row starts off screen, otherwise the scroll check below would
        // prove nothing.
        assertTrue(layout.findLastCompletelyVisibleItemPosition() < last);
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        // Lays out again after the menu click so the layout manager reports the scrolled
        // positions.
        StartApp.laidOut(recycler());
        assertEquals(last, layout.findLastCompletelyVisibleItemPosition());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shuffleShowsTheRowsInPlayingOrderAndTheIndicatorsDimWhenOff() throws Exception {
        open();
        View shuffle = page.findViewById(R.id.indicator_shuffle);
        long shuffleOff = StartApp.ink(shuffle);
        click(R.id.indicator_shuffle);
        // Turning shuffle on must raise the ink by more than half. For example, with 1000 when
        // off, the on value must exceed 1500.
        assertTrue(StartApp.ink(shuffle) > shuffleOff * 3 / 2);

        // The top row's text is captured before playing, to show that the track which starts is
        // the one that was on top.
        String top = StartApp.texts(shownRow(0));
        shownRow(0).performClick();
        StartApp.drain();
        // Each shown row must begin with the title of the service playlist's track at that
        // position, followed by " | ".
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++)
            assertTrue(StartApp.texts(shownRow(i)).startsWith(service().getPlaylist().getItem(i).title + " | "));
        assertTrue(top.startsWith(service().getCurrentItem().title + " | "));

        View repeat = page.findViewById(R.id.indicator_repeat);
        long repeatOff = StartApp.ink(repeat);
        click(R.id.indicator_repeat);
        // Two taps from the initial mode reach ALL_TRACKS. Its indicator must then also exceed 1.5
        // times its ink when off.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertTrue(StartApp.ink(repeat) > repeatOff * 3 / 2);
    }

    @Test
    public void aCachedTrackWhoseFileIsGoneIsUnflaggedOnceThePlaylistArrives() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Index 1 of the page's _track_files array is the track set up as cached.
        String url = app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_track_files", "array", app.getPackageName()))[1];
        AudioCacheService cache = (AudioCacheService) StartApp.service(AudioCacheService.class);
        cache.select("audio_cache.dat");
        // downloaded once; its file has been removed since
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        // The cache map gets a file path for the URL, while the state is DOWNLOADED and the flag
        // is set. The test expects opening the page to clear that flag.
        map.setFilePath(url, map.createFilePath(url));
        cache.setItemState(url, CacheItem.State.DOWNLOADED);
        cache.setItemFlag(url, true);

        open();
        // Opening the page runs the cache sync on the page's playlist, which must clear the flag.
        assertFalse(cache.getItem(url).flagged);
    }
}
