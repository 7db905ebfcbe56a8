/*
 * Runs one page activity per parameter row, loaded by reflection from its name, and checks its
 * playlist jobs and track-info dialog. The tag row ("year" or "genre") says which tag row the
 * dialog must show. setUp starts PodcastHost and registers the AudioService binder, so a page's
 * bindService reaches the same service instance the test inspects. runStartedServices acts as the
 * system. Each started *_PlaylistManager intent goes to one cached manager per class, and its
 * action suffix is recorded in managerActions. Other intents, such as the player's, are handed
 * back for the test to deliver. tearDown destroys every controller still in opened before stopping
 * the host.
 */
package com.mivorio.dev331365.app1001184;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the five pages that had no activity (Audio558662, Audio558663, Audio558674,
 * Audio558677, Audio561049), each page through its own code and its own playlist manager, with
 * the stand-in podcast host serving the feed, the remote tones and the live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FivePagesTest {

    /**
     * Each row is a page class's simple name and its tag row. The "{0}" pattern labels each run
     * with the page name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        return Arrays.asList(new Object[][]{
                {"Audio558662", "year"}, {"Audio558663", "year"}, {"Audio558674", "genre"},
                {"Audio558677", "genre"}, {"Audio561049", "year"}});
    }

    /**
     * Simple name of the activity class, resolved in this test's package by open().
     */
    private final String page;
    /**
     * Either "year" or "genre". It picks which of the two dialog rows must be visible in
     * trackInfoOfTheAssetShowsItsTags.
     */
    private final String tagRow;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager actions that ran, in order ("LOAD", "EXPAND", "SAVE"). */
    private final List<String> managerActions = new ArrayList<>();
    /**
     * One manager instance per manager class, kept across runStartedServices calls. This lets
     * LOAD, EXPAND and SAVE in one test reach the same service object.
     */
    private final Map<Class<?>, Object> managers = new HashMap<>();
    private AudioService audioService;
    /**
     * Controllers still alive. A test that destroys a page itself removes it first, so tearDown
     * never destroys it twice.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    public FivePagesTest(String page, String tagRow) {
        this.page = page;
        this.tagRow = tagRow;
    }

    @Before
    public void setUp() throws Exception {
        PodcastHost.start();
        audioService = Robolectric.setupService(AudioService.class);
        // After this call, bindService for the AudioService component connects to the binder of
        // audioService, not to a new service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // The pages unregister from the manager's broadcasts, which outlive a test.
        for (ActivityController<? extends Activity> controller : opened) {
            // Goes through pause, stop and destroy in lifecycle order, so each page's onDestroy
            // runs.
            controller.pause().stop().destroy();
        }
        PodcastHost.stop();
    }

    /**
     * Runs the services the page started: its manager's intents on the manager, until no broadcast
     * asks for more. Returns the intents for other services.
     */
    private List<Intent> runStartedServices() throws Exception {
        List<Intent> others = new ArrayList<>();
        // Idles first so that services started from work posted on the main looper are already
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes the intent it returns. The loop ends when the queue is
        // empty, including intents queued by broadcasts handled during the loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            // Dispatch goes by class-name suffix. Any other service's intent is returned
            // untouched, not run.
            if (!serviceClass.getSimpleName().endsWith("_PlaylistManager")) {
                others.add(intent);
                continue;
            }
            Object manager = managers.get(serviceClass);
            if (manager == null) {
                manager = Robolectric.buildService(serviceClass.asSubclass(android.app.Service.class)).create().get();
                managers.put(serviceClass, manager);
            }
            // onHandleIntent runs synchronously on the test thread, so the manager's work and
            // broadcasts are finished before the next step. It is made accessible because the call
            // bypasses normal service dispatch.
            Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(manager, intent);
            // Keeps the text after the last dot, e.g. an action ending in ".action.EXPAND" is
            // recorded as "EXPAND".
            managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            // Delivers the manager's broadcasts to the page. The page may start more manager work,
            // which the loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    private ActivityController<? extends Activity> open() throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + "." + page).asSubclass(Activity.class)).setup();
        opened.add(controller);
        // Drains the manager work the page started, so its playlist is in the adapter before the
        // test reads rows.
        runStartedServices();
        return controller;
    }

    private static RecyclerView recycler(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The page's track context menu for a row, and its "Track info" entry chosen. */
    private void chooseTrackInfo(Activity activity, int position) throws Exception {
        final List<RoboMenuItem> items = new ArrayList<>();
        // A ContextMenu proxy. Only the four-argument add(groupId, itemId, order, titleRes) builds
        // a RoboMenuItem, titled from the string resource; every other call returns null.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                        item.setGroupId((Integer) args[0]);
                        item.setTitle(activity.getString((Integer) args[3]));
                        items.add(item);
                        return item;
                    }
                    return null;
                });
        ((PlaylistAdapter.TrackContextMenuListener) activity).onCreateTrackContextMenu(menu, position);
        // The page must offer exactly one entry, "Track info", which is then passed to
        // onContextItemSelected.
        assertEquals(1, items.size());
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), items.get(0).getTitle());
        activity.onContextItemSelected(items.get(0));
    }

    /** Waits for the page's running track-info task and hands its result on. */
    private static void finishTrackInfoTask(Activity activity) throws Exception {
        // Reads the private field declared on the page class itself. A page without a
        // trackInfoTask field fails here with NoSuchFieldException.
        Field field = activity.getClass().getDeclaredField("trackInfoTask");
        field.setAccessible(true);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(activity);
        assertNotNull(task);
        // Waits at most 30 seconds for the background work, then idles the main looper so the
        // task's result reaches the page and the dialog is shown.
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shownText(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        // Returns null for a hidden row, so tests can assert that a tag is not shown by comparing
        // with null.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void opensWithItsPlaylistExpandedByItsManagerAndLoadsItBackNextTime() throws Exception {
        ActivityController<? extends Activity> first = open();

        // The first open with no saved playlist file records LOAD followed by EXPAND.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        RecyclerView rows = recycler(first.get());
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals(app.getString(app.getResources().getIdentifier(page + "_activity_title", "string",
                app.getPackageName())), first.get().getTitle());
        // Removed from opened because it is destroyed here, and tearDown must not destroy it
        // again.
        opened.remove(first);
        first.pause().stop().destroy();
        // Destroying the page starts a SAVE, which is run here and appended to the recorded
        // actions.
        runStartedServices();
        assertEquals(Arrays.asList("LOAD", "EXPAND", "SAVE"), managerActions);
        // Cleared so the second open's actions are compared on their own.
        managerActions.clear();

        ActivityController<? extends Activity> second = open();

        // Only LOAD this time. The saved file is read back without a new expand and still yields
        // all five rows.
        assertEquals(Arrays.asList("LOAD"), managerActions);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler(second.get()).getAdapter();
        assertEquals(5, adapter.getItemCount());
        assertEquals("Episode 2: High Tone", adapter.getItem(4).title);
        tapPlaysAndTheNotificationLeadsBack(second.get());
    }

    @Test
    public void aTapPlaysTheTrack() throws Exception {
        tapPlaysAndTheNotificationLeadsBack(open().get());
    }

    /** A tap on the remote row plays it, and its notification opens the page. */
    private void tapPlaysAndTheNotificationLeadsBack(Activity activity) throws Exception {
        RecyclerView rows = recycler(activity);
        // Row 1 is the remote track. Its URL gets media info of 1000 ms duration so
        // ShadowMediaPlayer can prepare it.
        AudioItem remote = ((PlaylistAdapter) rows.getAdapter()).getItem(1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote.url), new ShadowMediaPlayer.MediaInfo(1000, 0));

        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The click's play intent targets AudioService, not a manager, so it comes back in played
        // rather than being run.
        List<Intent> played = runStartedServices();

        assertEquals(1, played.size());
        // Delivered by hand with start id 1, then the main looper is idled so playback reaches the
        // Playing state.
        audioService.onStartCommand(played.get(0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlayerState.Playing, audioService.getState());
        assertEquals(remote, audioService.getCurrentItem());
        // The notification's intent must lead back to this page class and carry
        // fromNotification=true.
        Intent target = StartApp.notificationTarget(audioService);
        assertEquals(activity.getClass().getName(), target.getComponent().getClassName());
        assertTrue(target.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServersStatus() throws Exception {
        Activity activity = open().get();

        // Row 2 is the live stream. Its dialog shows a title built from two lines joined by a
        // blank line, and a status line that begins with the online text.
        chooseTrackInfo(activity, 2);
        finishTrackInfoTask(activity);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live Stream" + System.getProperty("line.separator") + System.getProperty("line.separator")
                + "Mivorio - Tone A4", shownText(dialog, R.id.title_text));
        assertTrue(shownText(dialog, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        assertEquals("The podcast host live stream", shownText(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTags() throws Exception {
        Activity activity = open().get();

        chooseTrackInfo(activity, 0);
        finishTrackInfoTask(activity);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Mivorio", shownText(dialog, R.id.artist_text));
        assertEquals("Test Tones", shownText(dialog, R.id.album_text));
        // With tagRow "year" only the year row shows "2026". With "genre" only the genre row shows
        // "Other". The other row is hidden and reads as null.
        assertEquals("year".equals(tagRow) ? "2026" : null, shownText(dialog, R.id.year_text));
        assertEquals("genre".equals(tagRow) ? "Other" : null, shownText(dialog, R.id.genre_text));
        // Audio558674 shows the playlist's artwork with the tags, loaded by Glide.
        ImageView art = (ImageView) dialog.findViewById(R.id.album_art);
        // Only Audio558674 shows the artwork view; on the others it is GONE.
        assertEquals(page.equals("Audio558674") ? View.VISIBLE : View.GONE, art.getVisibility());
        // Polls up to 50 times 100 ms, about five seconds, while the artwork loads asynchronously.
        // On every other page the condition is false at once and the loop is skipped.
        for (int i = 0; i < 50 && page.equals("Audio558674") && art.getDrawable() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(page.equals("Audio558674"), art.getDrawable() != null);
    }

    @Test
    public void trackInfoThatCannotBeReadShowsTheFailureToast() throws Exception {
        Activity activity = open().get();
        ((PlaylistAdapter) recycler(activity).getAdapter()).getItem(0).url = "missing.ogg";

        chooseTrackInfo(activity, 0);
        // No task is awaited here. Idling the main looper is enough for the page's failure toast
        // to be shown.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
