/*
 * Robolectric tests that drive Audio558659 through StartApp's helpers. Each test starts
 * PodcastHost first, and tearDown closes every opened page and then stops the host. Rows are read
 * either by binding a fresh holder from the adapter or by acting on the laid-out row. After each
 * action, StartApp.drain runs before its effects are checked. The tests cover the loaded playlist
 * and its reload from the saved file, playback controls and saved modes, refresh, the track-info
 * dialogs and the no-playlist toast.
 */
package com.mivorio.dev331365.app1001184;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio558659's jobs, opened as StartApp (the start) opens it, with the stand-in podcast host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio558659Test {
    /**
     * The controller of the page most recently opened; each open replaces it.
     */
    private ActivityController<? extends android.app.Activity> controller;
    private Audio558659 page;

    @Before
    public void setUp() throws Exception {
        // Started before every test so that the page's feed request can reach it.
        PodcastHost.start();
    }

    @After
    public void tearDown() {
        // Pages close before the host stops, so no open page outlives it.
        StartApp.closePages();
        PodcastHost.stop();
    }

    private void open() throws Exception {
        controller = StartApp.open(Audio558659.class, null);
        page = (Audio558659) controller.get();
    }

    private String row(int index) {
        RecyclerView recycler = (RecyclerView) page.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // Creates and binds a fresh holder instead of reading a child view, so any position can be
        // read, laid out or not; the row's texts come back joined, as in "title | description".
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(index));
        adapter.bindViewHolder(holder, index);
        return StartApp.texts(holder.itemView);
    }

    private int rows() {
        return ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        StartApp.drain();
    }

    private void playFirstTrack() {
        RecyclerView recycler = (RecyclerView) page.findViewById(R.id.recycler);
        // The first child is the topmost laid-out row, which is position 0 only while the list is
        // unscrolled.
        recycler.getChildAt(0).performClick();
        StartApp.drain();
    }

    private RecyclerView recycler() {
        return (RecyclerView) page.findViewById(R.id.recycler);
    }

    private View shownRow(int position) {
        // A row the RecyclerView actually shows, so a click on it goes through the adapter's
        // listener.
        return StartApp.shownRow(recycler(), position);
    }

    private AudioService service() {
        return (AudioService) StartApp.service(AudioService.class);
    }

    private void assertTheNotificationOpensThePage() {
        Intent target = StartApp.notificationTarget(service());
        assertEquals(Audio558659.class.getName(), target.getComponent().getClassName());
        // The notification must target this page and carry fromNotification set to true.
        assertTrue(target.getBooleanExtra("fromNotification", false));
    }

    private void trackInfo(int track) {
        // The menu item's id is the track position; group 6 is the group these tests use for the
        // track-info entry.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        page.onContextItemSelected(item);
    }

    private static boolean showsProgress(View view) {
        // SeekBar extends ProgressBar and is left out, or the always-shown seek bar would count as
        // progress.
        if (view instanceof ProgressBar && !(view instanceof SeekBar))
            return view.isShown();
        // Searches every child view depth-first and stops at the first progress bar that is shown.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsProgress(((ViewGroup) view).getChildAt(i)))
                    return true;
        return false;
    }

    @Test
    public void opensWithTheExpandedPlaylistAndLoadsItBackOnTheNextStart() throws Exception {
        open();
        assertEquals("Playlist 558659", page.getTitle().toString());
        // Five tracks: row 0 is a bundled tone and rows 3 and 4 are episodes.
        assertEquals(5, rows());
        assertEquals("Bundled Tone A4 | A tone bundled with the app", row(0));
        assertEquals("Episode 1: Low Tone | Half a second of C5", row(3));

        // The page is fully destroyed and pending work drained before the host stops, so the
        // second open starts from scratch.
        controller.pause().stop().destroy();
        StartApp.drain();
        // Without the host the feed cannot be fetched again: the rows come from the saved file.
        PodcastHost.stop();
        open();
        assertEquals(5, rows());
        assertEquals("Episode 2: High Tone | Half a second of A5", row(4));
        // Playback must also work on the reloaded list, with the notification leading back to this
        // page.
        playFirstTrack();
        assertTheNotificationOpensThePage();
    }

    @Test
    public void tapOnARowPlaysItAndTheControlBarShowsPauseAndItsTitle() throws Exception {
        open();
        playFirstTrack();
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        String title = ((TextView) page.findViewById(R.id.track_title)).getText().toString();
        assertTrue(title, title.contains("Bundled Tone A4"));
        assertTheNotificationOpensThePage();
    }

    @Test
    public void refreshKeepsThePlayingTrackCurrentInTheNewList() throws Exception {
        open();
        // Two passes, first in list order and then shuffled; shuffle is switched on once, before
        // the second pass.
        for (boolean shuffled : new boolean[]{false, true}) {
            if (shuffled)
                click(R.id.indicator_shuffle);
            // Row 3 is chosen so that the current track is not the first one.
            shownRow(3).performClick();
            StartApp.drain();
            String playing = service().getCurrentItem().title;

            shadowOf(page).clickMenuItem(R.id.refresh);
            StartApp.drain();
            Playlist list = service().getPlaylist();
            int current = list.getCurrentIndex();
            // After the refresh the current index still names the playing title, its shown row is
            // activated, and next wraps, for example from index 4 of 5 to 0.
            assertEquals(playing, list.getItem(current).title);
            assertTrue(shownRow(current).isActivated());
            click(R.id.next);
            assertEquals(list.getItem((current + 1) % list.size()).title, service().getCurrentItem().title);
        }
    }

    @Test
    public void controlsWorkAndTheModesAreKeptInPreferences() throws Exception {
        open();
        playFirstTrack();
        AudioService service = (AudioService) StartApp.service(AudioService.class);
        click(R.id.next);
        // next moves the current index from 0 to 1, and prev moves it back to 0.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        int position = service.getCurrentPosition();
        // DPAD_RIGHT moves the seek bar forward; the service must land on the bar's progress,
        // which is past the earlier position.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        StartApp.drain();
        assertEquals(seekBar.getProgress(), service.getCurrentPosition());
        assertTrue(service.getCurrentPosition() > position);

        // One click on each indicator gives SHUFFLE and ONE_TRACK, which must also appear in the
        // page's preferences file.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        SharedPreferences prefs = page.getSharedPreferences("com.mivorio.dev331365.app1001184.AudioActivity",
                Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void refreshExpandsAgainWithTheProgressShown() throws Exception {
        open();
        View screen = page.getWindow().getDecorView();
        assertFalse(showsProgress(screen));
        shadowOf(page).clickMenuItem(R.id.refresh);
        // The progress is checked before draining, while the refresh is still pending, and must be
        // gone once it completes.
        assertTrue(showsProgress(screen));
        StartApp.drain();
        assertFalse(showsProgress(screen));
        assertEquals(5, rows());
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTitle() throws Exception {
        open();
        // Track 2 is a stream, so its dialog shows the stream status line.
        trackInfo(2);
        StartApp.drain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView status = (TextView) dialog.findViewById(R.id.shoutcast_text);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Stream online"));
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it (Android does on every show).
        page.removeDialog(2);

        trackInfo(0);
        StartApp.drain();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bundled Tone A4", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // A bundled asset has no stream status, so that line is GONE and the title and description
        // come from the track.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A tone bundled with the app",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aCancelledTrackInfoRequestShowsNothing() throws Exception {
        open();
        trackInfo(2);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelled before drain, so the lookup's result must never bring up an AlertDialog.
        progress.cancel();
        StartApp.drain();
        assertFalse(progress.isShowing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void withNoPlaylistYetTheControlsSaySo() throws Exception {
        // The manager has not run, so the playlist has not arrived.
        StartApp.bindServices();
        // The page is built directly rather than through StartApp.open and is added to opened, so
        // tearDown still closes it.
        controller = Robolectric.buildActivity(Audio558659.class).setup();
        StartApp.opened.add(controller);
        page = (Audio558659) controller.get();
        page.findViewById(R.id.next).performClick();
        // With no playlist, next only shows a toast.
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }
}
