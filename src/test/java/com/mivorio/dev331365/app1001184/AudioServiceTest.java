/*
 * Tests AudioService by calling onStartCommand with action intents and moving the main looper's
 * clock by hand. setUp registers a 1000 ms media info for each of the three urls, so a track
 * reaches its end after an idle of just over a second. It also records every local broadcast as
 * the action's last part plus any state extra. Each test starts from a fresh three-track playlist
 * set on the service, with later playlists built by the same newPlaylist helper.
 */
package com.mivorio.dev331365.app1001184;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives AudioService by intents, as the pages and the cache service do; tracks last 1 s. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes for the intent extras and broadcast actions; the receiver strips BROADCAST so the
     * records stay short.
     */
    private static final String EXTRA = "com.mivorio.dev331365.app1001184.extra.";
    private static final String BROADCAST = "com.mivorio.dev331365.app1001184.broadcast.";
    private static final String[] URLS = {
            "http://localhost:8765/audio/one.mp3", "http://localhost:8765/audio/two.mp3",
            "http://localhost:8765/audio/three.mp3"};

    private AudioService service;
    private Playlist playlist;
    /** The broadcasts: the action's last part, and the state for STATE_CHANGED. */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        for (String url : URLS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        service = Robolectric.setupService(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent with a category matches only a filter listing it, so CATEGORY_DEFAULT is added
        // here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // A record reads, for example, "STATE_CHANGED Playing", or just "ERROR" when there
                // is no state extra.
                broadcasts.add(intent.getAction().substring(BROADCAST.length()) + (state != null ? " " + state : ""));
            }
        }, filter);
        playlist = newPlaylist("Test/playlist_0");
        service.setPlaylist(playlist);
    }

    private static Playlist newPlaylist(String id) {
        return new Playlist.PlaylistExpander(id, "Test").addTracks(URLS, new String[]{"One", "Two", "Three"},
                new String[]{"", "", ""}, new String[]{"REMOTE", "REMOTE", "STREAM"}).build();
    }

    private void send(String action, int trackIndex) {
        // Every start uses start id 1; idle(0) runs the posted work without moving the clock.
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
        idle(0);
    }

    private static void idle(int millis) {
        // idleFor moves the clock, which lets the one-second tracks end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsTheIntentsTrack() {
        send(service.getPlayAction(), 1);

        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        // Now-playing text and track change are broadcast before the state goes through Preparing
        // to Playing.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), broadcasts);
        assertEquals("Two", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void movesToNextAndPrevious() {
        send(service.getPlayAction(), 0);
        // A TRACK_INDEX of -1 names no track, so NEXT moves from index 0 to 1.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        // The first PREVIOUS goes from 1 to 0, and the second goes from 0 to the last track, 2.
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void pausesResumesAndStops() {
        send(service.getPlayAction(), 0);
        // Plays 400 ms and then pauses for 400 ms. After resuming, the position is at least 400
        // and the paused time is not counted.
        idle(400);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        idle(400);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 400);
        send(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        // A stopped service reports position -1, leaves the foreground and calls stopSelf.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "STATE_CHANGED Playing", "STATE_CHANGED Paused",
                "STATE_CHANGED Playing", "STATE_CHANGED Stopped"), states());
    }

    @Test
    public void seeks() {
        send(service.getPlayAction(), 0);
        service.seekTo(600);
        idle(0);
        int position = service.getCurrentPosition();
        // Playback continues from 600, so the position stays at or above it and below the 1000 ms
        // end.
        assertTrue("at " + position, position >= 600 && position < 1000); // it plays on from there
        assertTrue(broadcasts.contains("POSITION_CHANGED"));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // After 1100 ms track 1 has ended; ONE_TRACK starts it again at the same index, so the
        // position is back under 1000.
        idle(1100);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 1000);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        idle(1100);
        // ALL_TRACKS takes the end of the last track, 2, back round to 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(1100);
        // OFF still moves on from track 0 to 1. Ending the last track, 2, then stops with index
        // -1.
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPlayAction(), 2);
        idle(1100);
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void anInvalidIndexPlaysTheCurrentTrackOrTheFirst() {
        // Index 7 is out of range with no current track, so the first track plays; later, -1 keeps
        // the current track, 1.
        send(service.getPlayAction(), 7);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        send(service.getPlayAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playsAPlaylistItHasNotOnceItsManagerLoadsIt() {
        // The load intent names a manager class the test never runs; the test checks only that the
        // service starts it.
        Intent load = new Intent("load").setClassName(service, "test.Other_PlaylistManager");
        Intent play = new Intent(service.getPlayAction())
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "Other/playlist_0")
                .putExtra(EXTRA + "TITLE", "Three")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        idle(0);
        // The TITLE extra becomes the now-playing text before the playlist exists, and the service
        // stays stopped until the playlist arrives.
        assertEquals("Three", service.getNowPlayingText());
        assertEquals("load", shadowOf(service).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // A playlist with the awaited id makes the service switch to it and play the pending
        // index, 2.
        AudioService.onPlaylistLoaded(newPlaylist("Other/playlist_0"));
        idle(0);
        assertEquals("Other/playlist_0", service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlaylistItsManagerCannotLoadIsGivenUp() {
        Intent play = new Intent(service.getPlayAction())
                .putExtra(EXTRA + "PLAYLIST_ID", "Other/playlist_0")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", "test.Other.PlaylistManager.");
        service.onStartCommand(play, 0, 1);
        // The service hears the manager's failure as the given prefix plus
        // "broadcast.PLAYLIST_NOT_LOADED".
        LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent("test.Other.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        idle(0);
        AudioService.onPlaylistLoaded(newPlaylist("Other/playlist_0"));
        idle(0);

        // After that failure the late playlist is ignored: the old one stays, the player is
        // stopped and ERROR was sent.
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isStopped());
        assertTrue(broadcasts.contains("ERROR"));
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        // Opening URLS[0] throws, so the play ends stopped with no foreground notification, and
        // ERROR is the last broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("unreachable"));
        send(service.getPlayAction(), 0);

        assertTrue(service.isStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("ERROR", broadcasts.get(broadcasts.size() - 1));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (String broadcast : broadcasts) {
            if (broadcast.startsWith("STATE_CHANGED")) {
                states.add(broadcast);
            }
        }
        return states;
    }

}
