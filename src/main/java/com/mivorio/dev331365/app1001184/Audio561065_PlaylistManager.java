/*
 * Runs playlist jobs in the background, one queued intent at a time: loading a playlist file,
 * expanding the current playlist with tracks from resource string arrays, saving it, and
 * cancelling. Each job records its progress as a LoadStatus in a field and in private shared
 * preferences, so the static checks can answer from any component. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. Loaded and expanded playlists are
 * kept in a static field and handed to AudioService. Cancel intents are caught in onStartCommand,
 * which flags the running loader or expander before the worker thread gets to them.
 */
package com.mivorio.dev331365.app1001184;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio561065_PlaylistManager extends IntentService {

    /**
     * Built from getActionPrefix(), so LOAD becomes the prefix followed by "action.LOAD".
     */
    private static final String ACTION = getActionPrefix() + "action.";

    private static final String ACTION_LOAD = ACTION + "LOAD";
    private static final String ACTION_EXPAND = ACTION + "EXPAND";
    private static final String ACTION_SAVE = ACTION + "SAVE";
    private static final String ACTION_CANCEL =  ACTION + "CANCEL";

    /**
     * Extra keys use their own prefix, separate from the action prefix.
     */
    private static final String EXTRA = "com.mivorio.dev331365.app1001184.PlaylistManager.extra.";

    private static final String FILENAME = EXTRA + "FILENAME";
    private static final String MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = EXTRA + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    private static final String STATUS = EXTRA + "STATUS";
    private static final String PLAYLIST_ID = EXTRA + "PLAYLIST_ID";

    /**
     * The broadcast names add a dot before the suffix, giving the prefix followed by
     * "broadcast.PLAYLIST_LOADED" and so on.
     */
    private static final String BROADCAST_ACTION = getActionPrefix() + "broadcast";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION + ".PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION + ".ERROR";

    /**
     * This preferences file holds a single key, the name of the latest LoadStatus.
     */
    private static final String PREFS_FILE = "com.mivorio.dev331365.app1001184.Audio561065.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives a service instance; expand and save both read it, so a load or expand
     * must have set it first.
     */
    private static Playlist currentPlaylist;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    public Audio561065_PlaylistManager() {
        super("Audio561065_PlaylistManager");
    }

    /**
     * Convenience method to build intent for playlist loading.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service. A max age of 0 turns off the staleness check,
        // so the file is read whatever its timestamp; without the extra, onHandleIntent would use
        // one day.
        Intent intent = new Intent(Audio561065_PlaylistManager.ACTION_LOAD, null,
                context, Audio561065_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader reports cancelled or
     * failed; the status set here tells receivers which. Example: with maxAgeMillis 86400000 and a
     * timestamp two days old, versionAge is 172800000, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before open so the time spent opening does not add to the computed age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled()  && !loader.isFailed()) {
                    long versionAge = now - loader.timestamp;
                    if (maxAgeMillis > 0L && (versionAge < 0L || versionAge > maxAgeMillis)) {
                        // version age is in the future or is too long ago
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The status is persisted so that the static isLoadingOrExpanding/isSavingOrExpanding checks
     * can answer from any component, even when no service instance is alive.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        // An absent key yields UNKNOWN, for example before any job has run.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        LoadStatus result = LoadStatus.UNKNOWN;
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                String name = prefs.getString(PREFS_KEY_STATUS, LoadStatus.UNKNOWN.name());
                // The stored text is the enum name written by saveStatus, so valueOf maps it back.
                result = LoadStatus.valueOf(name);
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev331365.app1001184.Audio561065.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast
     * without touching storage. Otherwise the playlist is wrapped in a loader and written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // Replacing the loader means a later cancel or onDestroy acts on this saving loader;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preferences together, so the instance and the static checks report
     * the same value.
     */
    private void setStatus(LoadStatus currentStatus) {
        status = currentStatus;
        saveStatus(PREFS_KEY_STATUS, currentStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, LoadStatus currentStatus) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, currentStatus.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that usually follows.
                editor.commit();
            }
        }
    }

    /**
     * The current status name lets receivers tell which failure happened; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so this works without a live service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this manager, which is created here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding still in progress
        if (status != LoadStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole job.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority: a playlist that was read is thrown away and
                    // CANCELLED_LOADING is broadcast.
                    if (cancelled || ((loader != null) && loader.isCancelled()
                            || ((expander != null) && expander.isCancelled()))) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast goes out, so
                                // receivers calling getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(FILENAME, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // No playlist and no cancellation: the broadcast carries the status
                            // left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS, status.name());
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // The current playlist supplies the id, title and other metadata; if it is null
                // the job ends with ERROR_EXPANDING and no id.
                final Playlist metadataPlaylist = currentPlaylist;
                if (metadataPlaylist != null) {
                    final String playlistID = metadataPlaylist.id;
                    Playlist playlist = null;
                    // All four resource ids must be supplied, because each one is passed to
                    // getStringArray.
                    final int filesResID = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // The flag needs a filename that is not empty. A null filename still passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, metadataPlaylist.id);
                        return;
                    } else {
                        if (metadataPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the current playlist's metadata, then
                                // adds tracks from the four arrays passed in this order.
                                expander = new Playlist.PlaylistExpander(metadataPlaylist.id, metadataPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResID);
                                    String[] titles = resources.getStringArray(titlesResID);
                                    String[] descriptions = resources.getStringArray(descriptionsResID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResID);
                                    expander.description = metadataPlaylist.description;
                                    expander.subtitle = metadataPlaylist.subtitle;

                                    expander.author = metadataPlaylist.author;
                                    expander.imageUrl = metadataPlaylist.imageUrl;

                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after building, so a cancel that arrived during addTracks discards
                    // the result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (playlist != null) {
                            setStatus(LoadStatus.EXPANDED);
                            // The order is AudioService, then the expanded broadcast, then the
                            // optional save. A save replaces the EXPANDED status with SAVED or
                            // ERROR_SAVING.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here before savePlaylist re-checks its inputs, so a bad filename moves the
                // status from SAVING to ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy with an earlier intent, so
        // cancel takes effect at once rather than after the queue. The intent is still passed to
        // super, where it reaches the empty cancel branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
