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

/**
 * An IntentService subclass for handling asynchronous load, expand and save requests
 * for playlists, with static helper methods for interacting with the service.
 */
public class Audio558659_PlaylistManager extends IntentService {

    /**
     * The volatile fields are written on the worker thread by onHandleIntent and read on the main
     * thread by onStartCommand and onDestroy, so each side sees the other's latest value.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * This field is static, so the playlist outlives the service instance. Only a successful load
     * or expand replaces it.
     */
    private static Playlist currentPlaylist;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    // Name of the shared preferences file holding the status
    private static final String FILE_KEY = "com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager";

    private LocalBroadcastManager broadcaster;

    /**
     * Creates the service, naming its worker thread.
     */
    public Audio558659_PlaylistManager() {
        super("Audio558659_PlaylistManager");
    }

    /**
     * Create intent for Loading Playlist from file
     *
     * @param context Context used to build the intent.
     * @param filename Name of file with serialised playlist
     * @return Intent for Loading Playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(getPackagePrefix() + "action.LOAD", null, context,
                Audio558659_PlaylistManager.class);
        result.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME", filename);
        // 0 disables the age check. If this extra is absent, onHandleIntent falls back to 24
        // hours.
        result.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Constructs a playlist from a file which has been previously saved.
     *
     * @param filename On-device filename to which the playlist was saved.
     * @param maxAge   Maximum age of the saved playlist in milliseconds; 0 or less for no limit.
     * @return null: if the file is missing, stale, not read completely or I/O errors occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // The time is taken before opening, so the age is measured from the start of the
                // request.
                long atStart = System.currentTimeMillis();
                playlistStorage.open(this, filename);
                // If open was cancelled or failed, null is returned and the status stays as the
                // caller set it.
                if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
                    // Check date of playlist
                    long age = atStart - playlistStorage.timestamp;
                    // The age check applies only when maxAge is above zero. A timestamp in the
                    // future (negative age) also counts as stale. For example, with maxAge
                    // 86400000 and a timestamp 90000000 ms before the start, the playlist is
                    // stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(LoadStatus.STALE);
                        return result;
                    }
                    result = playlistStorage.read(this);
                    setStatus(LoadStatus.FRESH);
                    // This call happens before onHandleIntent stores the result in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Read status value from preferences
     *
     * @param context    Context used to read the preferences
     * @return status     Returned status value (UNKNOWN if none found)
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(FILE_KEY, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws for a string that is not an enum constant name. Values are only ever
            // written through name() in writeStatus, so renaming a constant breaks statuses that
            // were already stored.
            result = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Getter for package prefix.
     *
     * @return the package prefix
     */
    public static String getPackagePrefix() {
        // Actions and broadcasts use this prefix, but extras use a different key prefix. Senders
        // and receivers must match each string exactly.
        return "com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager.";
    }

    /**
     * Setter for the current playlist.
     *
     * @param playlist the given playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio558659_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist into a file on the targeted device.
     *
     * @param playlist the playlist to be saved
     * @param filename filename to save playlist into.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write starts, so onDestroy leaves the loader running instead of
        // cancelling it mid-save.
        setStatus(LoadStatus.SAVING);
        playlistStorage = new Playlist.PlaylistLoader(playlist);
        if (playlistStorage != null) {
            try {
                playlistStorage.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status of this service and stores it in the preferences.
     *
     * @param state LoadStatus enum value for the current status of service thread.
     */
    private void setStatus(LoadStatus state) {
        // The field is set first because broadcastError reads status for its STATUS extra. Every
        // error path must call setStatus before broadcastError.
        status = state;
        writeStatus("STATUS", state);
    }

    /**
     * Broadcasts notification that playlist has been saved successfully
     *
     * @param filename Name of file playlist was saved to
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Writes status value to preferences
     *
     * @param key   Preferences key
     * @param value Status value to save
     */
    private void writeStatus(String key, LoadStatus value) {
        SharedPreferences preferences = getSharedPreferences(FILE_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, which blocks the calling thread. In this class that
                // is the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast information on an error condition.
     *
     * @param filename Name of file used in file operation
     * @param playlistId Id of playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Getter for the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    /**
     * Determines whether playlist is expanding.
     *
     * @return true if playlist is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }
    
    /**
     * Determines whether playlist is loading or expanding.
     *
     * @return true if playlist is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * Determines whether playlist is saving or expanding.
     *
     * @return true if playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If not in the process of saving a playlist, stop loading it.
        if (status != LoadStatus.SAVING) {
            if (playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop expanding the playlist.
        if (playlistExpander != null && (playlistExpander.isPending()
                || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPackagePrefix() + "action.LOAD").equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra(
                        "com.mivorio.dev331365.app1001184.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Report a cancellation if the service, the loader or the expander was cancelled
                    if (cancelled
                            || (playlistStorage != null && playlistStorage.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (newPlaylist != null) {
                        // Broadcast load playlist status
                        if (newPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(getPackagePrefix()
                                    + "broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio558659_PlaylistManager.currentPlaylist = newPlaylist;
                            result.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME", filename);
                            result.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcaster.sendBroadcast(result);
                        }
                    } else {
                        // Broadcast load playlist failure
                        Intent result = new Intent();
                        result.setAction(getPackagePrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.STATUS", status.name());
                        result.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(result);
                        return;
                    }
                }
            } else {
                if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
                    setStatus(LoadStatus.EXPANDING);
                    Playlist newPlaylist = null;
                    // This takes a snapshot of the static playlist, so a concurrent
                    // setCurrentPlaylist does not change this expansion.
                    Playlist oldPlaylist = currentPlaylist;
                    if (oldPlaylist == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    String playlistId = oldPlaylist.id;
                    // Each resource id defaults to 0. Resources.getStringArray throws
                    // NotFoundException for id 0, so all four ids must be supplied.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev331365.app1001184.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev331365.app1001184.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev331365.app1001184.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME");
                    // If filename empty string, we don't attempt to save the playlist
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            "com.mivorio.dev331365.app1001184.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Only the id, title, author, link, description, imageUrl and
                            // playlistId carry over from the old playlist. The tracks come from the
                            // four resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.link = oldPlaylist.link;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.playlistId = oldPlaylist.playlistId;
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Broadcast that we have finished expanding a playlist, unless expanding was
                    // cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // Broadcast load playlist status
                        if (newPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(getPackagePrefix()
                                    + "broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio558659_PlaylistManager.currentPlaylist = newPlaylist;
                            result.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            broadcaster.sendBroadcast(result);
                        }
                        // Saving runs after the EXPANDED broadcast and overwrites the EXPANDED
                        // status with SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save playlist and if successful it will broadcast notification
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    if ((getPackagePrefix() + "action.SAVE").equals(action)) {
                        setStatus(LoadStatus.SAVING);
                        String filename = intent.getStringExtra(
                                "com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME");
                        // The static currentPlaylist is saved here. A null playlist or an empty
                        // filename ends in ERROR_SAVING plus an error broadcast.
                        savePlaylist(currentPlaylist, filename);
                    } else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
                        // Cancelling is handled in onStartCommand.
                    }
                }
            }
        }
    }

    /**
     * This runs on the main thread while onHandleIntent may still be busy with an earlier intent,
     * which is the only way a cancel can reach a running job. The cancel intent is still passed on
     * and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If cancel action is requested, stop load or expanding playlist.
        if (intent != null && (getPackagePrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
