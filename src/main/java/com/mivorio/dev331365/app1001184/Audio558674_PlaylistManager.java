/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist from a file, expands the currently loaded playlist with tracks from string-array
 * resources, and saves a playlist to a file. Each outcome is reported through
 * LocalBroadcastManager, and the current LoadStatus is also written to SharedPreferences so other
 * components can poll it with the static readStatus helpers. The static loadedPlaylist carries the
 * result of a load or expansion between intents, and it is the input for expand and save.
 * Cancellation is applied in onStartCommand on the main thread through the volatile cancelled flag
 * and the current loader or expander.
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

public class Audio558674_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static final String ACTION_PREFIX = "com.mivorio.dev331365.app1001184.Audio558674.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev331365.app1001184.PlaylistManager.";

	static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX
			+ "broadcast.";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX
			+ "ERROR";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_FILE = "com.mivorio.dev331365.app1001184.Audio558674.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Mirrors the value last written by setStatus; it is volatile because the worker thread writes
	 * it while onDestroy reads it on the main thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Set on the main thread and read on the worker thread; nothing resets it, so it stays true
	 * for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, so cancel and onDestroy can reach the job in progress from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives service instances; it is replaced after a successful load or
	 * expansion, or through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio558674_PlaylistManager() {
		super("Audio558674_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, which only runs when maxAgeMillis > 0; without
	 * this extra, onHandleIntent uses a one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio558674_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or failed, when the file is stale or not found, or
	 * on an IOException; a failed loader leaves the status at LOADING. Example: with a max age of
	 * 86,400,000 and a file timestamp 90,000,000 ms old, the age exceeds the limit, so the status
	 * becomes STALE and nothing is read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.open(this, filename);

				if (loader.isCancelled() || loader.isFailed()) {
					// nothing loaded
				} else {
					long playlistAge = now - loader.timestamp;

					// A negative age, meaning the timestamp is later than now, also counts as
					// stale.
					if (maxAgeMillis > 0
							&& (playlistAge < 0L || playlistAge > maxAgeMillis)) {
						setStatus(LoadStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told before the LOADED broadcast is sent from
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Expected - no log
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the same prefs file that setStatus writes and returns UNKNOWN if no status has been
	 * stored yet; valueOf throws IllegalArgumentException if the stored text is not a LoadStatus
	 * name.
	 */
	static LoadStatus readStatus(ContextWrapper ctx) {
		LoadStatus status = LoadStatus.UNKNOWN;

		SharedPreferences sp = ctx.getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);

		if (sp != null && sp.contains(PREF_STATUS)) {
			String statusStr = sp.getString(PREF_STATUS,
					LoadStatus.UNKNOWN.name());
			status = LoadStatus.valueOf(statusStr);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Runs at once on the main thread, whereas onHandleIntent would see a cancel only after the
     * current job ends; the cancel intent is still passed to super and queued, where it does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if(expander != null)
					expander.cancel();

				stopSelf();
			}
        }
		
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone here, so a save in progress is not marked
		// cancelled.
		if (status != LoadStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();

	}

	/**
	 * Persists the status right away, so readStatus in other components sees each change as it
	 * happens.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, LoadStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread; its boolean result is not
				// checked.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the failure reason from the status at the moment of sending.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING without writing; otherwise
	 * the loader field is replaced by one wrapping the playlist, and the outcome is SAVED with a
	 * SAVED broadcast or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;

		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}

		if (error) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set first, so isLoadingOrExpanding reports true while the file is read.
				setStatus(LoadStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before
				// being widened to long.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins over a playlist that was loaded, so the result is
					// discarded and an error is broadcast.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bi = new Intent();
							bi.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before sending, so a receiver that calls getLoadedPlaylist
							// sees the new playlist.
							loadedPlaylist = playlist;

							bi.putExtra(EXTRA_FILENAME, filename);
							bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bi);
						}
					} else {
						Intent bi = new Intent();
						bi.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader failed without throwing.
						bi.putExtra(EXTRA_STATUS, status.name());
						bi.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bi);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;

				setStatus(LoadStatus.EXPANDING);

				// Copied to a local so a concurrent setLoadedPlaylist cannot swap the base partway
				// through.
				Playlist basePlaylist = loadedPlaylist;

				if (basePlaylist != null) {
					String id = basePlaylist.id;
					// A missing extra gives 0, which is not a valid resource id, so getStringArray
					// below would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion starts stops it without building
					// anything.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = this.getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id,
									basePlaylist.title);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// The id and title go to the constructor; the remaining metadata
								// is copied so the expanded playlist keeps it.
								expander.author = basePlaylist.author;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.album = basePlaylist.album;
								expander.genre = basePlaylist.genre;
								expander.playlistId = basePlaylist.playlistId;

								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// As with loading, cancellation takes precedence over a playlist that was
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent bi = new Intent();
							bi.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = playlist;

							bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bi);
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no loaded playlist there is nothing to expand, and the error carries no
					// id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when
				// they are not.
				setStatus(LoadStatus.SAVING);

				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
		}
	}
}
