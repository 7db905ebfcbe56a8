/*
 * Keeps a per-URL map of audio downloads (state, progress, downloaded flag and file path) and
 * mirrors every change as a local broadcast. Work goes to other services by intent: FileDownloader
 * for each file, AudioCacheLoader and AudioCacheSaver with a FILENAME extra, and AudioCacheUpdater
 * for downloads tagged with a filename that is no longer current. Their local broadcasts come back
 * through four receivers registered in onCreate. currentKey names the filename the live map
 * belongs to, and select switches it, saving the old map first; a static registry keyed by
 * filename holds maps across these steps. A foreground notification stays up while activeDownloads
 * is above zero, and the last finished download starts a save if anything changed since the last
 * one.
 */
package com.mivorio.dev331365.app1001184;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheApi through the public download, delete and item-query methods; once onDestroy
 * has set the map to null, each query answers with an empty item, false or an empty string instead
 * of failing.
 */
public class AudioCacheService extends Service implements CacheApi {

    /**
     * Filename the live map is saved under. It is empty until select or selectCache sets it. Each
     * download intent is tagged with it, and the receivers compare results against it to decide
     * whether they belong to the live map.
     */
    private String currentKey = "";
    /**
     * Key of a load waiting behind a save: each saver result starts loading it and clears it, and
     * startLoading or a finished load for the same key also clears it.
     */
    private String pendingKey = "";
    /**
     * Filename of the save now running, or "" when none. startSaving refuses to start a second
     * save for the same name, and the saver receiver ignores results whose filename does not match
     * it.
     */
    private String savingFilename;
    /**
     * Filename of the load now running, or "" when none. startLoading ignores a repeat request for
     * this name, and loader results clear it only when their filename matches.
     */
    private String loadingFilename;

    /**
     * Wall-clock stamp of the last status change or finished load. isChangedSinceSave compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime, not from the arrival time of SAVED. Example: a change at 1000, a
     * save starting at 1200 and another change at 1300 leave lastSaveTime at 1200 after SAVED, so
     * the change at 1300 still counts as unsaved.
     */
    private long lastSaveTime;
    /** When the running save started; SAVED stamps it as lastSaveTime. */
    private long saveStartTime;

    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs with a download in flight, created lazily and reset to null once empty. download
     * returns early for any URL in it, so a second request for the same URL starts nothing.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of showForegroundNotification calls not yet balanced by finishDownload; the
     * notification is removed when it falls to zero.
     */
    private int activeDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Assigned in onCreate; every broadcast and receiver of this class goes through it, so nothing
     * is sent or received before onCreate has run.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Shared by every map this service adopts: a successful deletion becomes a DELETED broadcast
     * and a failed one an ERROR broadcast carrying a message with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Starting map. onCreate replaces it only when it is null or the shared EMPTY_CACHE.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

    /**
     * When set, it is told of each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener externalListener;

    /**
     * Listener attached to each map this service adopts. Stamping lastChangeTime first is what
     * makes isChangedSinceSave true, so saveIfChanged will write the change. The broadcast then
     * carries the state's enum name and the URL.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            localBroadcastManager.sendBroadcast(
                    new Intent()
                            .setAction("com.mivorio.dev331365.app1001184.AudioCache.broadcast.STATUS_CHANGE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev331365.app1001184.extra.STATUS", status.name())
                            .putExtra("com.mivorio.dev331365.app1001184.extra.FILE", fromUri));
            if (externalListener != null)
                externalListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Static, so maps registered here stay reachable across service instances. It is created
     * lazily as a ConcurrentHashMap on the first registration, which leaves getCache returning
     * null until then.
     */
    private static Map<String, AudioCacheMap> cachesByKey;

    /** The running service, whose map tells AudioService which tracks play from their files. */
    private static volatile AudioCacheService instance;

    /**
     * An empty or null key is ignored. A null map removes the entry, and any other map replaces
     * what was registered under the key.
     */
    public static void registerCache(String key, AudioCacheMap cacheMap) {
        if (key == null || key.length() <= 0) return;
        if (cachesByKey == null)
            cachesByKey = new ConcurrentHashMap<>();
        if (cachesByKey == null) return;
        if (cacheMap == null) {
            cachesByKey.remove(key);
            return;
        }
        cachesByKey.put(key, cacheMap);
    }

    /**
     * The file of a track that the running service's map holds as downloaded (flagged), while
     * that file is on disk; null for any other track.
     */
    static String getCachedFile(String url) {
        // Reads the volatile field once so the null check and the calls below use the same
        // instance even if onDestroy clears it meanwhile.
        AudioCacheService service = instance;
        if (service == null || !service.getItem(url).flagged) return null;
        String path = service.getFilePath(url);
        // A flagged entry whose file has since vanished yields null, so callers fall back to the
        // URL.
        return (new File(path)).exists() ? path : null;
    }

    /**
     * Returns null for an empty key, before any registration, or when nothing is registered under
     * the key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && cachesByKey != null)
            return cachesByKey.get(key);
        return null;
    }

    /**
     * Writes under currentKey; while currentKey is empty startSaving returns at once, so nothing
     * is saved before a map has been selected.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(currentKey, cache);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Starts the loader with the filename as an extra. A request for the name already loading is
     * dropped until a loader result clears loadingFilename.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev331365.app1001184.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // A load queued for this same key is now under way, so it is taken off the waiting slot.
        if (filename.equals(pendingKey)) pendingKey = "";
    }

    /**
     * The map is registered under the filename before the saver starts, so getCache(filename)
     * finds it. saveStartTime is stamped here for the SAVED handler. startForegroundService is
     * used because the saver may be started while the app is in the background.
     */
    private void startSaving(String filename, AudioCacheMap cacheToSave) {
        if (filename == null || filename.length() <= 0 ||
                cacheToSave == null || filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cacheToSave);
        intent.putExtra("com.mivorio.dev331365.app1001184.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Without a registered map for key, this starts a new map, holding the current map's entries
     * when merge is true, registers it and asks the loader to fill it. When LOADED arrives for the
     * current key, this runs again with merge true and finds the registered map. If that map is
     * the current one, nothing is merged. currentKey changes even while the load is pending.
     */
    private void selectCache(String key, boolean merge) {
        AudioCacheMap newMap = getCache(key);
        if (newMap == null) { // no map with key exists
            AudioCacheMap oldMap = cache;
            // A fresh map; with merge true it takes the previous map's entries, so state gathered
            // before any key was chosen is kept.
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            if (merge) cache.mergeFrom(oldMap);
            cache.statusListener = statusBroadcaster;
            registerCache(key, cache);
            startLoading(key);
        } else {
            // A registered map may lack this service's callbacks, for example one left in the
            // registry after onDestroy cleared them, so both are attached again before it becomes
            // live.
            newMap.deleteCallback = deleteCallback;
            newMap.statusListener = statusBroadcaster;
            if (merge) {
                // Skipping a merge of the live map into itself, which is the case when LOADED
                // arrives for the map created just above.
                if (newMap != cache && cache != null) {
                    newMap.mergeFrom(cache);
                }
            }
            cache = newMap;
        }
        currentKey = key;
    }

    /**
     * False for a null URL and whenever no download is pending, since the set is null then.
     */
    final boolean isPendingDownload(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean enqueueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already on disk, or a download was started;
     * returns false with no map, an empty URL or no network. Example: a URL whose recorded file
     * exists and overwrite false gets state READY and an ALREADY_IN_CACHE broadcast, and no
     * download starts.
     */
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(url)) return true;
        if (cache == null || url == null || url.length() <= 0) return false;
        // With overwrite true this reuse is skipped and the file is fetched again to a newly
        // created path.
        if (!overwrite && cache.hasFile(url)) {
            String toPath = cache.getFilePath(url);
            if ((new File(toPath)).exists()) {
                cache.setState(url, CacheItem.State.READY);
                broadcastAlreadyInCache(url, toPath);
                return true;
            }
        }
        // With no network nothing changes: no notification, no state and no pending entry.
        if (!NetworkState.isAvailable())
            return false;
        // Runs before the state change and intent, once per started download; the matching
        // finishDownload comes from the downloader or updater result. The empty text clears a file
        // name left on the shared builder by an earlier progress update.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        cache.setState(url, CacheItem.State.QUEUED);
        (new File(cache.getDirectory())).mkdirs();
        String toPath = cache.createFilePath(url);
        // The path is stored in the map first, so the intent below reads back the same path the
        // map records.
        cache.setFilePath(url, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev331365.app1001184.extra.TO_PATH", cache.getFilePath(url));
        intent.putExtra("com.mivorio.dev331365.app1001184.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev331365.app1001184.extra.AUTOPLAY", autoplay);
        // Tags the download with the filename that is current now. If select switches files before
        // it finishes, the receiver sees a different currentKey and hands the result to
        // AudioCacheUpdater for this filename.
        intent.putExtra("com.mivorio.dev331365.app1001184.extra.AUDIO_CACHE_FILENAME", currentKey);
        intent.putExtra("com.mivorio.dev331365.app1001184.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev331365.app1001184.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.mivorio.dev331365.app1001184.extra.OVERWRITE", overwrite);
        // Response types listed here are sent to the downloader in the intent as not acceptable
        // for an audio file.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev331365.app1001184.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        startService(intent);
        // Added only after the downloader has been started; a repeat call returns true at the
        // first check instead of starting a second download.
        addPendingDownload(url);
        return true;
    }

    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        // startForeground is called on every start with the same id, so the one notification is
        // replaced rather than duplicated.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Only QUEUED or DOWNLOADING items produce a cancel intent; the item's state here is left
     * unchanged, and any other state is a no-op.
     */
    public void cancelDownload(String url) {
        if (cache == null || url == null || url.length() <= 0) return;
        CacheItem.State state = cache.getState(url);
        if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev331365.app1001184.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI", url);
            intent.putExtra("com.mivorio.dev331365.app1001184.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev331365.app1001184.extra.AUDIO_CACHE_FILENAME", currentKey);
            startService(intent);
        }
    }

    /**
     * Built once and reused, so content text and progress set by one update stay on it until the
     * next update changes them. The channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * These setters delegate to the live map and do nothing once onDestroy has cleared it.
     */
    public void setItemState(String file, CacheItem.State state) {
        if (cache != null)
            cache.setState(file, state);
    }

    public void setItemProgress(String file, int progress) {
        if (cache != null)
            cache.setProgress(file, progress);
    }

    public void setItemProgressState(String file, int progress, CacheItem.State state) {
        if (cache != null)
            cache.setProgressState(file, progress, state);
    }

    public void setItemFlag(String file, boolean value) {
        if (cache != null)
            cache.setFlag(file, value);
    }

    /**
     * Returns true whenever the map records a file for the URL, even if the path is empty or the
     * later deletion fails; failure is reported only by broadcast. Returns false with no map, an
     * empty URL or no recorded file.
     */
    public boolean delete(String url) {
        if (cache == null || url == null || url.length() <= 0)
            return false;
        if (cache.hasFile(url)) {
            final String key = url;
            final String path = cache.getFilePath(url);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    (new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // Clearing the flag makes getCachedFile return null for this URL.
                                cache.setFlag(key, false);
                                cache.setState(key, CacheItem.State.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(path);
                } else {
                    // A recorded file that is already missing is handled as deleted, but no
                    // DELETED broadcast is sent.
                    cache.setFlag(key, false);
                    cache.setState(key, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * CacheItem.empty() stands in while no map exists, so callers can read fields without a null
     * check.
     */
    public CacheItem getItem(String key) {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    public boolean isTracked(String key) {
        return (cache != null) && cache.isTracked(key);
    }

    public boolean hasFile(String key) {
        return (cache != null) && cache.hasFile(key);
    }

    public String getFilePath(String key) {
        return ((cache != null) ? cache.getFilePath(key) : "");
    }

    public String getFileName(String key) {
        return ((cache != null) ? cache.getFileName(key) : "");
    }

    public String getCacheDirectory() {
        return ((cache != null) ? cache.getDirectory() : "");
    }

    /**
     * True when a status change or load was stamped after the start of the last completed save;
     * false before any change, since both stamps start at zero.
     */
    private boolean isChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * ArraySet keeps the set small for the usual few concurrent downloads and ignores duplicate
     * URLs.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Dropping the set when empty keeps the rule that null means no pending downloads.
     */
    private void removePending(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Stores "notfound_" plus the filename as true in the private preferences file
     * "AudioCacheService". mergeAndDelete checks this key and never asks for that file again;
     * nothing in this class clears it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (pref == null) return;
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * False for an empty filename or an unset key.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return false;
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (pref == null) return false;
        return pref.getBoolean("notfound_" + filename, false);
    }

    /**
     * Adopts the map the loader registered under filename, first copying the live map's entries
     * into it, then re-registers it under currentKey. The file itself is then deleted and marked
     * not found. Returns false for an empty name, the current key or a missing map, so the current
     * file is never removed this way.
     */
    private boolean mergeCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentKey)) return false;
        AudioCacheMap otherCache = getCache(filename);
        if (otherCache == null) return false;
        if (otherCache != null) {
            otherCache.deleteCallback = deleteCallback;
            otherCache.statusListener = statusBroadcaster;
            if (otherCache != cache && cache != null) {
                otherCache.mergeFrom(cache);
            }
            cache = otherCache;
            // Registering under currentKey means the next save of the current file writes the
            // merged entries.
            registerCache(currentKey, cache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);
        final String filePath = file.getAbsolutePath();
        if (file.exists()) {
            (new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                @Override
                public void onResult(boolean result) {
                    // do nothing
                }
            })).execute(filePath);
        }
        markNotFound(this, filename);
        // Dropping the registry entry makes getCache return null for the merged filename from now
        // on.
        if (filename != null && filename.length() > 0 && cachesByKey != null)
            cachesByKey.remove(filename);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all had
        // unbound.
        return true; // support rebinding
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so getCachedFile sees this service as soon as it exists.
        instance = this;
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id "audio_cache" must match the one
        // used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }
        // The starting map gets the status listener here; maps adopted later get it in selectCache
        // or mergeCache.
        cache.statusListener = statusBroadcaster;
        // Each receiver is registered only if not already present, so a second onCreate on the
        // same object adds no duplicate registration.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app1001184.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev331365.app1001184.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev331365.app1001184.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev331365.app1001184.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev331365.app1001184.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app1001184.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev331365.app1001184.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev331365.app1001184.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the save guard with a fresh receiver, so a stale name does not block the
                // first save.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app1001184.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev331365.app1001184.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev331365.app1001184.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev331365.app1001184.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Resets the load guard the same way, so the first load request is not dropped.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app1001184.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev331365.app1001184.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev331365.app1001184.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no result can touch the map while it is being saved and detached.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename has already been reset, so a save still marked as running does not block
        // this one; its result is not received here since the saver receiver is gone.
        saveIfChanged();
        if (cache != null) {
            // The map may stay in the static registry, so its callbacks are cleared to stop it
            // reaching this destroyed service; selectCache and mergeCache attach them again.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        // Cleared only if no newer instance has replaced this one.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Example: with two downloads running the count is 2; the first finish leaves 1 and the
     * notification stays, and the second reaches 0, saves if changed and removes the notification.
     * Clamping at zero keeps an extra call from driving the count negative.
     */
    private void finishDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Keeps the part after the last slash, or after the last backslash when no slash exists.
     * Example: "/data/files/song.mp3" gives "song.mp3"; a null path gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) pos = path.lastIndexOf('\\');
        if (pos >= 0) path = path.substring(pos + 1);
        return path;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev331365.app1001184.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.mivorio.dev331365.app1001184.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FILENAME");
            // With no FILENAME extra the current file is used; if both are empty, saveCache gets
            // an empty name and startSaving does nothing.
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
                filename = currentKey;
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.mivorio.dev331365.app1001184.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when nothing changed since the last completed one.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev331365.app1001184.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
                filename = currentKey;
            startLoading(filename);
        } else if (action.equals("com.mivorio.dev331365.app1001184.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.mivorio.dev331365.app1001184.AudioCache.action.DOWNLOAD")) {
            // Extras mirror download's arguments: missing booleans default to false and a missing
            // autoplay intent to null.
            String fromUri = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev331365.app1001184.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev331365.app1001184.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.mivorio.dev331365.app1001184.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev331365.app1001184.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI");
            delete(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * filename must not be null. The same key is a no-op. With no key chosen yet, the live map's
     * entries move into the new one without a save; otherwise the current map is saved under the
     * old key and the new one starts without a merge.
     */
    public void select(String filename) {
        if (filename.length() <= 0) return;
        if (cache != null) {
            if (filename.equals(currentKey)) return;
            if (currentKey == null || currentKey.length() <= 0) {
                selectCache(filename, true);
                return;
            } else
                saveCurrent();
        }
        // Also reached when no map exists after onDestroy, so select still picks or creates a map.
        selectCache(filename, false);
    }

    /**
     * Asks the loader for filename with MERGE_AND_DELETE set; the LOADED result then calls
     * mergeCache. Files marked not found and the current file are skipped, and filename must not
     * be null.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() <= 0) return;
        if (isNotFound(this, filename)) return;
        if (filename.equals(currentKey)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev331365.app1001184.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev331365.app1001184.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Registers the map under the old key before it is replaced, so the saver works on the map
     * being left.
     */
    private void saveCurrent() {
        registerCache(currentKey, cache);
        saveCache(currentKey);
    }

    void broadcastLoaded(String filename) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.mivorio.dev331365.app1001184.AudioCache.broadcast.LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mivorio.dev331365.app1001184.extra.FILENAME", filename));
    }

    void broadcastCancelled(String filename) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.mivorio.dev331365.app1001184.AudioCache.broadcast.CANCELLED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mivorio.dev331365.app1001184.extra.FILENAME", filename));
    }

    /**
     * Generic failure with an empty FILE extra and no message, used when a load, save or download
     * error has no text.
     */
    void broadcastError() {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.mivorio.dev331365.app1001184.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mivorio.dev331365.app1001184.extra.FILE", ""));
    }

    void broadcastDeleted(String fromUrl, String toPath) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.mivorio.dev331365.app1001184.AudioCache.broadcast.DELETED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI", fromUrl)
                        .putExtra("com.mivorio.dev331365.app1001184.extra.TO_PATH", toPath));
    }

    void broadcastDownloaded(String fromUrl, String toPath) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.mivorio.dev331365.app1001184.AudioCache.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI", fromUrl)
                        .putExtra("com.mivorio.dev331365.app1001184.extra.TO_PATH", toPath));
    }

    void broadcastAlreadyInCache(String fromUrl, String toPath) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.mivorio.dev331365.app1001184.AudioCache.broadcast.ALREADY_IN_CACHE")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI", fromUrl)
                        .putExtra("com.mivorio.dev331365.app1001184.extra.TO_PATH", toPath));
    }

    /**
     * Same ERROR action as broadcastError, but with a message and the affected URL.
     */
    void broadcastErrorMessage(String fromUrl, String message) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.mivorio.dev331365.app1001184.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mivorio.dev331365.app1001184.extra.ERROR_MESSAGE", message)
                        .putExtra("com.mivorio.dev331365.app1001184.extra.FILE", fromUrl));
    }

    /**
     * Handles loader results. Results for MERGE_AND_DELETE requests go to mergeCache or
     * markNotFound; other results count only when they match the current key or the loading name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev331365.app1001184.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.mivorio.dev331365.app1001184.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // lastChangeTime is stamped only when a merge happened, so the merged
                        // entries get saved.
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after select moved to another key is ignored;
                        // selectCache with merge true then adopts the map the loader filled and
                        // keeps entries added while it loaded.
                        if (filename.equals(currentKey)) {
                            selectCache(filename, true);
                            if (filename.equals(pendingKey)) pendingKey = "";
                            // Stamping the load as a change makes the loaded state count as
                            // unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev331365.app1001184.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev331365.app1001184.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev331365.app1001184.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge request is only recorded, so mergeAndDelete does not
                // ask for it again; no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev331365.app1001184.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev331365.app1001184.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are not reported.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under a filename other than
     * currentKey. Each result is matched by the KEY extra, which startUpdater sets to the
     * download's URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev331365.app1001184.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.KEY");
                if (key != null && key.length() > 0) {
                    String newPath = intent.getStringExtra(
                            "com.mivorio.dev331365.app1001184.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.mivorio.dev331365.app1001184.extra.AUTOPLAY", false);
                    // Autoplay runs before the DOWNLOADED broadcast; a cancelled PendingIntent is
                    // ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.mivorio.dev331365.app1001184.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // finishDownload runs only for a URL this service still counts as pending,
                    // keeping activeDownloads in step; otherwise only the broadcast goes out.
                    if (isPendingDownload(key)) {
                        removePending(key);
                        broadcastDownloaded(key, newPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, newPath);
                    }
                }
            } else if ("com.mivorio.dev331365.app1001184.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePending(key);
                    finishDownload();
                }
            } else if ("com.mivorio.dev331365.app1001184.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Sends all extras of the downloader's broadcast on, then sets the filename, key and path.
     * Nothing is started if any of the three is empty.
     */
    private void startUpdater(String filename, String key, String path, Intent downloaderIntent) {
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty()
                || path == null || path.isEmpty()) return;
        Intent intent = new Intent("com.mivorio.dev331365.app1001184.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(),
                AudioCacheUpdater.class);
        if (downloaderIntent != null)
            intent.putExtras(downloaderIntent.getExtras());
        intent.putExtra("com.mivorio.dev331365.app1001184.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.mivorio.dev331365.app1001184.extra.KEY", key);
        intent.putExtra("com.mivorio.dev331365.app1001184.extra.PATH", path);
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied to the live map when its filename tag
     * matches currentKey or the map still tracks the URL. Only results tagged with the current
     * key, or for URLs still pending, call finishDownload.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String saveFilename = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts under "a", then select switches to "b". Its result
            // carries "a", so belongsToCurrentFile is false; the live map is updated only if it
            // tracks the URL, and the updater records the result for "a".
            boolean belongsToCurrentFile = (saveFilename != null && saveFilename.equals(currentKey));
            if ("com.mivorio.dev331365.app1001184.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 &&
                        (belongsToCurrentFile || cache.isTracked(fromUrl))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.TO_PATH");
                    cache.setState(fromUrl, CacheItem.State.DOWNLOADING);
                    // Re-adding keeps the URL pending for the result handlers, which check the set
                    // before calling finishDownload.
                    addPendingDownload(fromUrl);
                    broadcastDownloading(fromUrl, toPath);
                }
            }
            if ("com.mivorio.dev331365.app1001184.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (belongsToCurrentFile || cache.isTracked(fromUrl)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.TO_PATH");
                        cache.setFlag(fromUrl, true);
                        // The flag is set before the DOWNLOADED state, so a listener reacting to
                        // that state already sees the item flagged.
                        cache.setState(fromUrl, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev331365.app1001184.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.mivorio.dev331365.app1001184.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // counted must be read before removePending, which drops the entry
                        // that isPendingDownload checks. finishDownload runs only for a download
                        // this service counted, so activeDownloads stays balanced.
                        boolean counted = belongsToCurrentFile || isPendingDownload(fromUrl);
                        removePending(fromUrl);
                        broadcastDownloaded(fromUrl, toPath);
                        if (counted) finishDownload();
                    }
                    // Runs even when the live map also took the result, so the file named by the
                    // tag records the download too.
                    if (!belongsToCurrentFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.TO_PATH");
                        startUpdater(saveFilename, fromUrl, toPath, intent);
                    }
                }
            } else if ("com.mivorio.dev331365.app1001184.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 &&
                        (belongsToCurrentFile || cache.isTracked(fromUrl))) {
                    // Missing byte counts default to 0.
                    long downloadedBytes = intent.getLongExtra("com.mivorio.dev331365.app1001184.extra."
                            + "PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev331365.app1001184.extra."
                            + "TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        fileName = fileNameOf(toPath);
                    }
                    // The shared notification shows the file name and a bar with the total as
                    // maximum. Example: 5,000,000 total and 1,250,000 downloaded shows a
                    // quarter-full bar.
                    notificationManager.notify(R.id.audio_download_notification,
                            getNotificationBuilder().setContentText(fileName)
                                    .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                    .build());
                }
            } else if ("com.mivorio.dev331365.app1001184.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 &&
                        (belongsToCurrentFile || cache.isTracked(fromUrl))) {
                    // The state changes for any matching result, but the count is only reduced for
                    // downloads tagged with the current key or still pending.
                    cache.setState(fromUrl, CacheItem.State.CANCELLED);
                    if (belongsToCurrentFile || isPendingDownload(fromUrl)) {
                        removePending(fromUrl);
                        finishDownload();
                    }
                }
            } else if ("com.mivorio.dev331365.app1001184.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 &&
                        (belongsToCurrentFile || cache.isTracked(fromUrl))) {
                    cache.setState(fromUrl, CacheItem.State.ERROR);
                    String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev331365.app1001184.extra.ERROR_MESSAGE");
                    // The downloader's message is passed on when present; otherwise the generic
                    // ERROR without a message goes out.
                    if (errorMessage != null && errorMessage.length() > 0)
                        localBroadcastManager.sendBroadcast(
                                new Intent()
                                        .setAction("com.mivorio.dev331365.app1001184.AudioCache.broadcast.ERROR")
                                        .addCategory(Intent.CATEGORY_DEFAULT)
                                        .putExtra("com.mivorio.dev331365.app1001184.extra.ERROR_MESSAGE", errorMessage)
                                        .putExtra("com.mivorio.dev331365.app1001184.extra.FILE", fromUrl));
                    else
                        broadcastError();
                    if (belongsToCurrentFile || isPendingDownload(fromUrl)) {
                        removePending(fromUrl);
                        finishDownload();
                    }
                }
            }
        }
    }

    void broadcastDownloading(String fromUrl, String toPath) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.mivorio.dev331365.app1001184.AudioCache.broadcast.DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI", fromUrl)
                        .putExtra("com.mivorio.dev331365.app1001184.extra.TO_PATH", toPath));
    }

    /**
     * Handles saver results for the running save only. Each of SAVED, CANCELLED and ERROR clears
     * savingFilename and then starts any load waiting in pendingKey.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev331365.app1001184.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;
                // This stamp makes isChangedSinceSave false until the next status change made
                // after the save started.
                lastSaveTime = saveStartTime;
                localBroadcastManager.sendBroadcast(
                        new Intent()
                                .setAction("com.mivorio.dev331365.app1001184.AudioCache.broadcast.SAVED")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.mivorio.dev331365.app1001184.extra.FILENAME", filename));
                // Cleared before the waiting load starts, so a later save of the same file is
                // accepted.
                savingFilename = "";
                if (pendingKey != null && pendingKey.length() > 0) {
                    startLoading(pendingKey);
                    pendingKey = "";
                }
            } else if ("com.mivorio.dev331365.app1001184.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved.
                broadcastCancelled(filename);
                savingFilename = "";
                if (pendingKey != null && pendingKey.length() > 0) {
                    startLoading(pendingKey);
                    pendingKey = "";
                }
            } else if ("com.mivorio.dev331365.app1001184.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;
                // A failed save also leaves lastSaveTime unchanged, so a later saveIfChanged tries
                // again.
                broadcastError();
                savingFilename = "";
                if (pendingKey != null && pendingKey.length() > 0) {
                    startLoading(pendingKey);
                    pendingKey = "";
                }
            }
        }
    }

}
