package com.mivorio.dev331365.app1001184;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * Audio561059's own path: its playlist is expanded from a podcast feed, and its track info runs
 * through its callback classes (TrackDownloadListener, TrackInfoLoadedListener,
 * ShowTrackInfoRunnable, TrackInfoErrorRunnable).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio561059Test {
    /** The page's context-menu group for "Track info". */
    private static final int TRACK_INFO = 6;

    private Audio561059 page;

    @Before
    public void open() throws Exception {
        PodcastHost.start();
        Application app = RuntimeEnvironment.getApplication();
        page = (Audio561059) StartApp.open(Audio561059.class, new Intent(app, Audio561059.class)).get();
    }

    @After
    public void stop() {
        StartApp.closePages();
        PodcastHost.stop();
    }

    private RecyclerView.Adapter rows() {
        return ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter();
    }

    private int row(String title) {
        for (int i = 0; i < rows().getItemCount(); i++) {
            if (title.equals(((PlaylistAdapter) rows()).getItem(i).title)) return i;
        }
        throw new AssertionError("no row " + title);
    }

    /** Asks for a row's track info from its context menu. */
    private void ask(String title) {
        RoboMenuItem item = new RoboMenuItem(row(title));
        item.setGroupId(TRACK_INFO);
        page.onContextItemSelected(item);
    }

    /** Asks for a row's track info, runs its lookup and returns the dialog's text. */
    private String trackInfo(String title) throws Exception {
        ask(title);
        StartApp.drain();
        return page.showingTrackInfo ? StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()) : "";
    }

    @Test
    public void opensWithTheExpandedPlaylistAndATapPlays() {
        // the feed's episodes stand in the place of the podcast entry
        assertEquals(5, rows().getItemCount());
        assertEquals(4, row("Episode 2: High Tone"));

        page.onTrackSelected(row("Bundled Tone G5"));
        StartApp.drain();
        AudioService service = (AudioService) StartApp.service(AudioService.class);
        assertEquals("Bundled Tone G5", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        Intent target = StartApp.notificationTarget(service);
        assertEquals(Audio561059.class.getName(), target.getComponent().getClassName());
        assertTrue(target.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void refreshKeepsThePlayingTrackCurrentInTheNewList() {
        AudioService service = (AudioService) StartApp.service(AudioService.class);
        RecyclerView recycler = (RecyclerView) page.findViewById(R.id.recycler);
        // the list left shuffled: the new list comes in the arrays' order
        page.findViewById(R.id.indicator_shuffle).performClick();
        StartApp.shownRow(recycler, 3).performClick();
        StartApp.drain();
        String playing = service.getCurrentItem().title;

        shadowOf(page).clickMenuItem(R.id.refresh);
        StartApp.drain();
        Playlist list = service.getPlaylist();
        int current = list.getCurrentIndex();
        assertEquals(playing, list.getItem(current).title);
        assertTrue(StartApp.shownRow(recycler, current).isActivated());
        page.findViewById(R.id.next).performClick();
        StartApp.drain();
        assertEquals(list.getItem((current + 1) % list.size()).title, service.getCurrentItem().title);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        String text = trackInfo("Live Stream");
        assertTrue(text, text.contains(page.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        String text = trackInfo("Bundled Tone G5");
        // the title, the description and the asset's own tags
        assertTrue(text, text.contains("Bundled Tone G5") && text.contains("A tone bundled with the app"));
        assertTrue(text, text.contains("Mivorio") && text.contains("Test Tones") && text.contains("2026"));
    }

    @Test
    public void trackInfoAfterAFailure() throws Exception {
        // a stream whose server does not answer: the item's own data, and no second lookup
        AudioItem live = ((PlaylistAdapter) rows()).getItem(row("Live Stream"));
        live.url = "http://localhost:1/live";
        String text = trackInfo("Live Stream");
        assertTrue(text, text.contains("The podcast host live stream"));
        assertEquals(live.url, page.lastBadHtml);
        page.showingTrackInfo = false;
        ask("Live Stream");
        assertNull(page.trackInfoTask);
        StartApp.drain();
        assertTrue(page.showingTrackInfo);

        // a lookup restored with nothing pending
        page.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
