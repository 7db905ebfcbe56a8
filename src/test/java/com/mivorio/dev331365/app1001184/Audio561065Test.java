/*
 * Tests Audio561065 under Robolectric, with its player and cache services bound in-process so the
 * page drives real service objects the test can inspect. setUp starts the local podcast host and
 * gives every media source a one-second length. It then binds AudioService and AudioCacheService
 * to their own binders and builds the activity. Tests reach rows through the RecyclerView adapter
 * and ask for track info through trackInfo, which copies the context menu and waits on the page's
 * lookup task when one starts.
 */
package com.mivorio.dev331365.app1001184;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/**
 * Audio561065 where its path differs from Audio558659's: its list is built at once from its
 * arrays, and its track info goes through Audio561065_TrackDownloadListener, _TrackInfoLoadedListener,
 * _ShowTrackInfoRunnable and _TrackInfoErrorRunnable. Rows: asset, remote file, live.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio561065Test {
    private Application app;
    private AudioService player;
    private Audio561065 page;
    /** Whether the last trackInfo started a lookup. */
    private boolean fetched;

    @Before
    public void setUp() throws Exception {
        PodcastHost.start();
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(1000, 0) is a 1000 ms length with no preparation delay, given to any data
        // source, so every url the page plays can be prepared without registering it first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        player = Robolectric.setupService(AudioService.class);
        // Binding the component to player.onBind connects the page's bindService to this same
        // instance, so the asserts on player see what the page did.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(null));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.setupService(AudioCacheService.class).onBind(cache));
        ActivityController<Audio561065> controller = Robolectric.buildActivity(Audio561065.class).setup();
        // Adding the controller to StartApp.opened lets closePages in tearDown handle this page
        // too.
        StartApp.opened.add(controller);
        page = controller.get();
        // Runs what setup posted to the main looper before any test looks at the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        StartApp.closePages();
        PodcastHost.stop();
    }

    @Test
    public void opensWithItsRowsBuiltAtOnceAndATapPlays() {
        RecyclerView recycler = (RecyclerView) page.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        // built at once: the playlist manager is never asked
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Drains every queued start until getNextStartedService returns null, and rejects any
            // that names the playlist manager.
            assertNotEquals(Audio561065_PlaylistManager.class.getName(), started.getComponent().getClassName());
        }

        // A RecyclerView that is never laid out has no view holders, so
        // findViewHolderForAdapterPosition would return null without this measure and layout.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The row click only queues a start intent, so the test hands it to player itself.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(player.getPlayAction(), play.getAction());
        player.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8765/audio/tone_a4.ogg", player.getCurrentItem().url);
        // With no preparation delay the player may already be Playing or still Preparing; either
        // one means playback began.
        assertTrue(player.isPlaying() || player.getState() == AudioService.PlayerState.Preparing);
    }

    /** Asks for track info on a row, as its context menu does; waits for the dialog's title. */
    private String trackInfo(int position) throws Exception {
        // The item id is the row position, and group 6 selects track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        page.onContextItemSelected(item);
        // infoTask stays null when the page answers without a lookup; fetched records which case
        // happened.
        fetched = page.infoTask != null;
        if (fetched) {
            ((AsyncTask<?, ?, ?>) page.infoTask).get(30, TimeUnit.SECONDS);
        }
        // Runs the callbacks the finished lookup posted, so the dialog is shown before the check
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        // Robolectric prepares a managed dialog only when it creates it, so the title is read
        // from the page
        return page.trackInfoTitle;
    }

    @Test
    public void trackInfoOfALiveStreamAndAnAsset() throws Exception {
        assertTrue(trackInfo(2).endsWith("Mivorio - Tone A4"));
        assertTrue(page.trackInfoShoutcast.startsWith(page.getString(R.string.metadata_status_online)));

        // Row 0 is the bundled asset: its title comes alone, with its own tags, and no stream
        // status.
        assertEquals("Bundled Tone A5", trackInfo(0));
        assertEquals("Mivorio", page.trackInfoArtist);
        assertEquals("Test Tones", page.trackInfoAlbum);
        assertEquals("", page.trackInfoShoutcast);
    }

    @Test
    public void trackInfoAfterAFailure() throws Exception {
        RecyclerView recycler = (RecyclerView) page.findViewById(R.id.recycler);
        AudioItem live = ((PlaylistAdapter) recycler.getAdapter()).getItem(2);
        // Port 1 on localhost does not answer, so the lookup for this row fails.
        live.url = "http://localhost:1/live";

        assertEquals("Live Stream", trackInfo(2));
        assertTrue(fetched);
        // The failed url is kept in lastBadHtml, and the dialog falls back to the item's own
        // title.
        assertEquals(live.url, page.lastBadHtml);
        assertEquals("", page.trackInfoShoutcast);

        // Clearing the flag lets a second dialog show; fetched then turns false because the failed
        // url is not looked up again.
        page.showingTrackInfo = false;
        assertEquals("Live Stream", trackInfo(2));
        assertFalse(fetched);

        // an asset that cannot be opened still gets its dialog, with no tags
        AudioItem asset = ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
        // An asset name that cannot be opened starts no lookup and leaves artist empty.
        asset.url = "missing.ogg";
        page.showingTrackInfo = false;
        assertEquals("Bundled Tone A5", trackInfo(0));
        assertFalse(fetched);
        assertEquals("", page.trackInfoArtist);
    }
}
