/*
 * Exercises Audio558659_PlaylistManager by calling onHandleIntent directly with EXPAND and LOAD
 * intents built from PREFIX and EXTRA. The manager's local broadcasts are collected and compared
 * as a space-separated list of actions. setUp starts PodcastHost and keeps its HttpServer so tests
 * can install their own /feeds/ handler. It registers a receiver for five broadcast actions and
 * sets the static current playlist to an empty shell with the page's id, so each test starts from
 * that shell. The last test repeats an expand for all eight page managers while AudioService waits
 * to play the expanded playlist.
 */
package com.mivorio.dev331365.app1001184;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist managers' jobs, through Audio558659_PlaylistManager (the eight share the path),
 * with the stand-in podcast host serving the page's feed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts carry this page-specific prefix, while EXTRA keys are shared by all
     * managers.
     */
    private static final String PREFIX = "com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev331365.app1001184.PlaylistManager.extra.";
    /**
     * The playlist file written to and read from the manager's files directory.
     */
    private static final String FILE = "Audio558659_playlist.json";

    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private Audio558659_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        server = PodcastHost.start();
        manager = Robolectric.buildService(Audio558659_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(manager);
        shell.id = "Audio558659/playlist_0";
        Audio558659_PlaylistManager.setCurrentPlaylist(shell.build());
    }

    @After
    public void tearDown() {
        PodcastHost.stop();
    }

    private Intent expandIntent() {
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio558659_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio558659_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio558659_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio558659_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The broadcasts' actions (without the prefix), with the STATUS extra of errors. */
    private String received() {
        // Idles first so queued broadcasts are delivered. An error with STATUS ERROR_EXPANDING
        // reads "ERROR/ERROR_EXPANDING". The list is cleared so each call reports only new
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder result = new StringBuilder();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            result.append(intent.getAction().substring(PREFIX.length() + "broadcast.".length()))
                    .append(status != null ? "/" + status : "").append(' ');
        }
        broadcasts.clear();
        return result.toString().trim();
    }

    @Test
    public void expandFetchesTheFeedAndSaves() {
        manager.onHandleIntent(expandIntent());

        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", received());
        Playlist playlist = Audio558659_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist holds five tracks: track 0 keeps its asset file name, and track 4
        // carries an absolute URL served by PodcastHost.
        assertEquals(5, playlist.size());
        assertEquals("tone_a4.ogg", playlist.getUrl(0));
        assertEquals("Episode 1: Low Tone", playlist.getItem(3).title);
        assertEquals("Half a second of A5", playlist.getItem(4).description);
        assertEquals("http://localhost:8765/audio/tone_a5.ogg", playlist.getUrl(4));
        assertTrue(new File(manager.getFilesDir(), FILE).isFile());
        assertEquals(LoadStatus.SAVED, Audio558659_PlaylistManager.readStatus(manager));
    }

    @Test
    public void loadReadsTheSavedPlaylistBack() {
        manager.onHandleIntent(expandIntent());
        Playlist expanded = Audio558659_PlaylistManager.getCurrentPlaylist();
        received();

        // A maximum age of 24 hours, 86,400,000 ms, so the file just written counts as fresh.
        manager.onHandleIntent(loadIntent(24 * 60 * 60 * 1000));

        assertEquals("PLAYLIST_LOADED", received());
        Playlist loaded = Audio558659_PlaylistManager.getCurrentPlaylist();
        // Loading yields a new object with the same tracks in the same order.
        assertTrue(loaded != expanded && loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
        assertEquals("Episode 2: High Tone", loaded.getItem(4).title);
        assertTrue(loaded.getItem(2).trackType.isLiveStream());
        assertEquals(LoadStatus.FRESH, Audio558659_PlaylistManager.readStatus(manager));
    }

    @Test
    public void loadReportsMissingStaleAndBrokenFiles() throws Exception {
        // Nothing has been saved yet, so the load reports NOT_FOUND.
        manager.onHandleIntent(loadIntent(0));
        assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND", received());

        manager.onHandleIntent(expandIntent());
        received();
        // Waits 5 ms so the saved file is older than the 1 ms maximum age and the load reports
        // STALE.
        Thread.sleep(5);
        manager.onHandleIntent(loadIntent(1));
        assertEquals("PLAYLIST_NOT_LOADED/STALE", received());

        // Overwrites the file with truncated JSON, so the next load reports ERROR_LOADING.
        OutputStream out = new FileOutputStream(new File(manager.getFilesDir(), FILE));
        out.write("{\"tracks\":".getBytes("UTF-8"));
        out.close();
        manager.onHandleIntent(loadIntent(0));
        assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING", received());
    }

    @Test
    public void unreachableFeedFailsTheExpand() {
        server.createContext("/feeds/", exchange -> {
            // Every feed request gets 404 with no body (length -1), so the expand fails and
            // nothing is saved.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });

        manager.onHandleIntent(expandIntent());

        assertEquals("ERROR/ERROR_EXPANDING", received());
        assertFalse(new File(manager.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        // Two latches: fetching signals that the request has reached the server, and cancelled
        // holds the reply until CANCEL has been sent.
        CountDownLatch fetching = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        server.createContext("/feeds/", exchange -> {
            fetching.countDown();
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] feed = Files.readAllBytes(new File("stubs/www/feeds/podcast.xml").toPath());
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        // The expand runs on its own thread because onHandleIntent blocks while the server holds
        // the feed.
        Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent()));
        worker.start();
        fetching.await();

        // CANCEL goes through onStartCommand on the test thread while the worker is still waiting
        // for the feed.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        // The feed is released only after the cancel, and the expand must then end with
        // CANCELLED_EXPANDING and no file.
        cancelled.countDown();
        worker.join();

        assertEquals("ERROR/CANCELLED_EXPANDING", received());
        assertFalse(new File(manager.getFilesDir(), FILE).exists());
    }

    /** A PLAY waiting for a page's playlist starts once that page's manager has expanded it. */
    @Test
    public void eachManagerHandsTheExpandedPlaylistToTheWaitingPlayer() throws Exception {
        // Every data source reports a 1000 ms duration, so the player can prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = Robolectric.setupService(AudioService.class);
        for (String page : new String[]{"Audio558659", "Audio558662", "Audio558663", "Audio558674",
                "Audio558677", "Audio561049", "Audio561059", "Audio561065"}) {
            Class<?> type = Class.forName(getClass().getPackage().getName() + "." + page + "_PlaylistManager");
            Object pageManager = Robolectric.buildService(type.asSubclass(android.app.Service.class)).create().get();
            Field current = null;
            // Finds the manager's static Playlist field by type. If there are several, the last
            // one declared is used.
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) current = field;
            }
            current.setAccessible(true);
            Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(manager);
            shell.id = page + "/playlist_0";
            current.set(null, shell.build());
            // A PLAY for track 1 of this page's playlist is sent before the playlist has been
            // expanded, so the player has to wait for it.
            player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.mivorio.dev331365.app1001184.extra.PLAYLIST_ID",
                    shell.id).putExtra("com.mivorio.dev331365.app1001184.extra.TRACK_INDEX", 1), 0, 1);
            Intent expand = new Intent("com.mivorio.dev331365.app1001184." + page + ".PlaylistManager.action.EXPAND");
            for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                // The array names are built from the page, e.g. FILES gives
                // Audio558662_track_files, and TRACK_TYPES gives the _track_types suffix.
                String name = page + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
                expand.putExtra(EXTRA + array + "_RES_ID", manager.getResources().getIdentifier(name, "array", manager.getPackageName()));
            }
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            // An empty FILENAME and no SAVE_AFTER_EXPANDING flag. The test checks only the
            // expansion and the hand-off to the player.
            onHandleIntent.invoke(pageManager, expand.putExtra(EXTRA + "FILENAME", ""));
            shadowOf(Looper.getMainLooper()).idle();

            Playlist expanded = (Playlist) current.get(null);
            // Cleared after reading, so this page's playlist does not stay in the static field.
            current.set(null, null);
            // The player must hold the very object the manager expanded, and must be playing its
            // track 1.
            assertTrue(page, expanded.size() > 1 && player.getPlaylist() == expanded);
            assertEquals(page, expanded.getItem(1), player.getCurrentItem());
            assertTrue(page, player.isPlaying());
        }
    }
}
