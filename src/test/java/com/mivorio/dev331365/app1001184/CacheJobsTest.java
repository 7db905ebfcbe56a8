/*
 * Integration tests of the cache, download and ringtone services against the local podcast host.
 * runStartedServices drains the application's queue of started services, keeps one instance per
 * class name, and calls onStartCommand with a rising start id. AudioService starts are only
 * collected in otherStarts, for a test to deliver to a player it builds itself. waitFor repeats a
 * cycle of running services, idling the main looper and sleeping 20 ms until a condition over the
 * recorded local broadcasts holds. tearDown destroys the remaining services and registers a null
 * cache map, so the next test starts with no map in memory.
 */
package com.mivorio.dev331365.app1001184;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The cache, download and ringtone jobs, through the services started by intent as the pages
 * start them. Started services are delivered as the system would: one instance per service, and a
 * service that stops itself is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {

    private static final String P = "com.mivorio.dev331365.app1001184.";
    private static final String TRACK = "http://localhost:8765/audio/tone_b4.ogg";

    private Application app;
    /**
     * Live services by class name, the last start id each one got, and one counter for start ids
     * across all services.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PodcastHost.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DELETED", "DOWNLOADED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // The ringtone outcome actions are constants of SetRingtoneService, not built from P.
        filter.addAction(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Nothing else calls onDestroy on the services built here.
        for (Service service : services.values()) service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        AudioCacheService.registerCache("audio_cache.dat", null);
        PodcastHost.stop();
    }

    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // AudioService is never built here; its intents are kept for the test.
            if (name.equals(P + "AudioService")) {
                otherStarts.add(intent);
                continue;
            }
            // Checked before delivery too, since a service may have stopped itself from background
            // work after its last start; the new intent then gets a fresh instance.
            stopIfStoppedBySelf(name);
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                services.put(name, service);
            }
            // Start ids rise across all services, but only the last id given to a service counts
            // for stopSelf(id).
            lastStartIds.put(name, ++startId);
            service.onStartCommand(intent, 0, startId);
            stopIfStoppedBySelf(name);
        }
    }

    /** As the system does: stopSelf(), or stopSelf(id) with the last start id, destroys the service. */
    private void stopIfStoppedBySelf(String name) {
        Service service = services.get(name);
        if (service != null && shadowOf(service).isStoppedBySelf()
                && (shadowOf(service).getStopSelfId() == 0 || shadowOf(service).getStopSelfId() == lastStartIds.get(name))) {
            service.onDestroy();
            services.remove(name);
        }
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 1000 rounds, that is at least 20 seconds of sleeping.
        for (int i = 0; i < 1000; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) actions.add(intent.getAction() + " " + intent.getExtras());
        // The timeout message lists every broadcast with its extras, to show how far the job got.
        throw new AssertionError("timed out; broadcasts: " + actions);
    }

    private AudioCacheService cacheService() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName());
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return statuses;
    }

    private Callable<Boolean> broadcast(final String action) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent intent : broadcasts) {
                    if (intent.getAction().equals(action)) return true;
                }
                return false;
            }
        };
    }

    private Intent cacheIntent(String action) {
        return new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action);
    }

    @Test
    public void downloadStoresTheTrackMarksItCachedAndPlaysIt() throws Exception {
        // The PLAY intent for AudioService is wrapped as AUTOPLAY_INTENT; after the download the
        // cache service starts it, and it lands in otherStarts.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        app.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, NotificationIds.nextId(), play, 0)));
        waitFor(broadcast(P + "AudioCache.broadcast.DOWNLOADED"));
        // One more pass collects the autoplay start sent with DOWNLOADED.
        runStartedServices();

        CacheItem item = cacheService().getItem(TRACK);
        assertTrue(item.flagged);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio/tone_b4.ogg").toPath()),
                Files.readAllBytes(new File(cacheService().getFilePath(TRACK)).toPath()));
        // The set drops repeated statuses but keeps their first-seen order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", new LinkedHashSet<>(statuses()).toString());
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());

        // the PLAY plays the stored file, offline
        PodcastHost.stop();
        // No active network, and the host is down, so only the stored file can play.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String file = cacheService().getFilePath(TRACK);
        // The stored file's path needs its own media info before the player can open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = Robolectric.setupService(AudioService.class);
        player.setPlaylist(new Playlist.PlaylistExpander("p", "P").addTracks(new String[]{TRACK},
                new String[]{"B4"}, new String[]{""}, new String[]{"REMOTE"}).build());
        // The item's url is still the remote one; isStreaming false shows the player read the
        // stored file.
        player.onStartCommand(otherStarts.get(0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());

        // once its file is gone, the track streams again
        assertTrue(new File(file).delete());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // With the file deleted, NEXT plays again, and this time it streams from the url.
        player.onStartCommand(new Intent(player.getNextAction()), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        String url = "http://localhost:8765/held.ogg";
        // The handler promises 2000 bytes, sends 1000 and then blocks on the latch, which holds
        // the download in DOWNLOADING.
        PodcastHost.start().createContext("/held.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 2000);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[1000]);
            body.flush();
            try {
                release.await();
                body.write(new byte[1000]);
            } catch (Exception e) {
                // the client went away
            } finally {
                // Closes the exchange even when the client is gone.
                exchange.close();
            }
        });
        try {
            app.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
            waitFor(() -> statuses().contains("DOWNLOADING"));
            final File file = new File(cacheService().getFilePath(url));

            // Cancel, deliver any services it started, then release the server so the stream ends
            // and the partial file can go.
            cacheService().cancelDownload(url);
            runStartedServices();
            release.countDown();
            waitFor(() -> !file.exists());

            assertEquals(CacheItem.State.CANCELLED, cacheService().getItem(url).state);
            assertFalse(statuses().contains("DOWNLOADED"));
        } finally {
            // Releasing the latch again costs nothing, and it frees the server thread when an
            // assert above throws.
            release.countDown();
        }
    }

    @Test
    public void cancellingADownloadThatIsNotRunningReportsNoError() throws Exception {
        app.startService(cacheIntent("START"));
        runStartedServices();
        // The item is only QUEUED, so the cancel finds no running download. FileDownloader
        // stopping itself marks the end of its work, and no ERROR status may come.
        cacheService().setItemState(TRACK, CacheItem.State.QUEUED);
        cacheService().cancelDownload(TRACK);
        waitFor(() -> services.containsKey(FileDownloader.class.getName())
                && shadowOf(services.get(FileDownloader.class.getName())).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(statuses().contains("ERROR"));
    }

    @Test
    public void aDownloadThatCannotStartLeavesNoNotification() throws Exception {
        app.startService(cacheIntent("START"));
        runStartedServices();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Offline, download returns false and posts no foreground notification.
        assertFalse(cacheService().download(TRACK, false, false, null));
        assertNull(shadowOf(cacheService()).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        app.startService(cacheIntent("START"));
        runStartedServices();
        cacheService().select("audio_cache.dat");
        // getCache returns the map registered for that name, which the service selected just
        // above, so edits made here show through the service.
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        File file = new File(map.createFilePath(TRACK));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFilePath(TRACK, file.getPath());
        map.setFlag(TRACK, true);
        map.setState(TRACK, CacheItem.State.DOWNLOADED);

        app.startService(cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", TRACK));
        waitFor(broadcast(P + "AudioCache.broadcast.DELETED"));

        assertFalse(file.exists());
        assertFalse(cacheService().getItem(TRACK).flagged);
        // DELETE removes the file, clears the flag and sets the state to READY.
        assertEquals(CacheItem.State.READY, cacheService().getItem(TRACK).state);
    }

    @Test
    public void theMapIsSavedAndLoadedBack() throws Exception {
        app.startService(cacheIntent("START"));
        runStartedServices();
        cacheService().select("audio_cache.dat");
        cacheService().setItemState(TRACK, CacheItem.State.DOWNLOADED);
        cacheService().setItemFlag(TRACK, true);
        app.startService(cacheIntent("SAVE_CACHE"));
        waitFor(broadcast(P + "AudioCache.broadcast.SAVED"));

        // a new process: the service starts again with no map in memory
        services.remove(AudioCacheService.class.getName()).onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        app.startService(cacheIntent("START"));
        runStartedServices();
        cacheService().select("audio_cache.dat");
        // LOADED shows the select read the saved map back.
        waitFor(broadcast(P + "AudioCache.broadcast.LOADED"));

        assertEquals(CacheItem.State.DOWNLOADED, cacheService().getItem(TRACK).state);
        assertTrue(cacheService().getItem(TRACK).flagged);
    }

    @Test
    public void itemsTrackedBeforeTheFirstSelectAreKept() throws Exception {
        app.startService(cacheIntent("START"));
        runStartedServices();
        // The state is set before any map is selected, and the select must keep it.
        cacheService().setItemState(TRACK, CacheItem.State.DOWNLOADED);
        cacheService().select("audio_cache.dat");

        assertEquals(CacheItem.State.DOWNLOADED, cacheService().getItem(TRACK).state);
    }

    private Intent ringtoneIntent(AudioItem item) {
        // The ringtone job gets the item, the asset folder and the ringtone type to set.
        return new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void aBundledTrackBecomesTheNotificationSound() throws Exception {
        app.startService(ringtoneIntent(new AudioItem("tone_a4.ogg", "Tone A4", "", AudioItem.TrackType.ASSET)));
        waitFor(broadcast(SetRingtoneService.RINGTONE_SET));

        // The stored notification sound, read back byte for byte, must match the bundled asset.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        InputStream in = app.getContentResolver().openInputStream(sound);
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) copy.write(buffer, 0, count);
        in.close();
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio/tone_a4.ogg").toPath()),
                copy.toByteArray());
    }

    @Test
    public void aLiveStreamOrAMissingFileEndsInError() throws Exception {
        app.startService(ringtoneIntent(new AudioItem("http://localhost:8765/live", "Live", "", AudioItem.TrackType.STREAM)));
        app.startService(ringtoneIntent(new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET)));
        // Both jobs report ERROR, one for the live stream and one for the asset that does not
        // exist, and the notification sound stays unset.
        waitFor(() -> broadcasts.size() == 2);

        assertEquals(SetRingtoneService.ERROR, broadcasts.get(0).getAction());
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(1).getAction());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
