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
 * Loads, expands and saves playlists on the service's worker thread. Results
 * are reported through local broadcasts, and the current status is kept in
 * shared preferences so that other components can query it.
 */
public class Audio558663_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts use getPrefix(), but extras use EXTRA_PREFIX. The two strings differ,
	 * so a name built from one prefix will never match a name built from the other.
	 */
	static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getPrefix()
			+ "action.CANCEL";
	static final String BROADCAST_ACTION_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_NOT_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_EXPANDED = getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_SAVED = getPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR = getPrefix()
			+ "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.mivorio.dev331365.app1001184.PlaylistManager.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/** Maximum playlist age used when a load intent doesn't give one (one day). */
	private static final long DEF_CACHE_MAX_AGE_MS = 86400000L;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The current playlist is static, so it is shared by all instances and outlives the service
	 * between starts.
	 */
	private static Playlist currentPlaylist;
	private static final String PREFS_FILE = "com.mivorio.dev331365.app1001184.Audio558663.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";
	private LocalBroadcastManager broadcastManager;

	public Audio558663_PlaylistManager() {
		super(Audio558663_PlaylistManager.class.getSimpleName());
	}

	public static String getPrefix() {
		return "com.mivorio.dev331365.app1001184.Audio558663.PlaylistManager.";
	}

	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c,
				Audio558663_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because only a positive value is compared.
		// The one-day default applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == LoadStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		LoadStatus status = getStatus(cw);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so callers treat an expansion as busy for
	 * either check.
	 */
	static boolean isSaving(ContextWrapper cw) {
		LoadStatus status = getStatus(cw);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Loads the playlist stored under the given file name. Returns null if
	 * loading was cancelled, failed, or the stored playlist is older than
	 * maxAge (when maxAge is positive).
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		// Start loading
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		// Try to load the file. If there's an error, respond with a fail.
		Playlist playlist = null;
		try {
			// The time is read before opening, so the age is measured from when the load started.
			long now = System.currentTimeMillis();
			loader.open(this, filename);

			// If it was cancelled, exit.
			if (loader.isCancelled() || loader.isFailed()) {
				return null;
			}

			// Check the age of the playlist, if necessary
			boolean expired = false;
			long lastModifiedMs = loader.timestamp;
			long ageMs = now - lastModifiedMs;
			// A timestamp in the future (negative age) also counts as stale. Example: with maxAge
			// 86400000 and a file written two days ago, the age is 172800000, so the status
			// becomes STALE and null is returned.
			if (maxAge > 0
					&& (ageMs < 0 || ageMs > maxAge)) {
				expired = true;
				setStatus(LoadStatus.STALE);
			}

			if (!expired) {
				playlist = loader.read(this);
				setStatus(LoadStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}

		} catch (FileNotFoundException fex) {
			setStatus(LoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the Playlist Manager status stored in the shared preferences.
	 * 
	 * @param contextWrapper
	 * 
	 * @return The stored status, or UNKNOWN if none is stored.
	 */
	static LoadStatus getStatus(ContextWrapper contextWrapper) {
		LoadStatus ret = LoadStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_FILE,
				MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS_KEY)) {
			// valueOf throws if the stored string is not a LoadStatus name, so renaming a constant
			// breaks reading a status saved earlier.
			ret = LoadStatus.valueOf(sp.getString(PREF_STATUS_KEY, ret.name()));
		}
		return ret;
	}

	/**
	 * Replaces the currently loaded playlist.
	 * 
	 * @param playlist The playlist to keep as this class's static member.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylistAndBroadcast(Playlist playlistToSave,
			String filename) {
		// A null playlist, or a null or empty file name, skips saving and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlistToSave != null && filename != null
				&& !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached both for invalid input and after an IOException during save.
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(LoadStatus status) {
		this.status = status;
		// The field feeds this instance's broadcasts, while the preference lets other components
		// read the status through getStatus().
		putStatus(PREF_STATUS_KEY, status);
	}

	/**
	 * Sends an ERROR broadcast containing the status and, if given, the file
	 * name and the playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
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
	 * Sends a PLAYLIST_SAVED broadcast containing the file name.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores a status under the given key in the Playlist Manager shared
	 * preferences.
	 * 
	 * @param key
	 * @param status
	 */
	private void putStatus(String key, LoadStatus status) {

		// Store the load status
		SharedPreferences sp = this.getSharedPreferences(PREFS_FILE,
				MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit() writes synchronously, so getStatus() sees the new value as soon as
				// setStatus() returns. That is acceptable because setStatus runs on the worker
				// thread.
				edit.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the loading
		if (status != LoadStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel the expanding
		if (expander != null) {
			if ((expander.isRunning() || expander.isPending())) {
				expander.cancel();
			}
		}

		// Quit
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. Loads, expands or saves a playlist
	 * depending on the intent's action.
	 * <p>
	 * A loaded or expanded playlist becomes the current playlist and is
	 * announced with a broadcast containing its ID. Failures are announced
	 * with a NOT_LOADED or ERROR broadcast.
	 * 
	 * @param intent
	 *            The value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Extract the requested action
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);

				// Get some params from the intent.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS,
						DEF_CACHE_MAX_AGE_MS);
				// A missing or empty file name fails at once with ERROR_LOADING; no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist playlist = loadPlaylist(filename,
							maxAge);

					// Don't broadcast the playlist if cancelled
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_ACTION_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers can already
						// read it through getCurrentPlaylist().
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is whatever loading left behind, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				Playlist playlist = currentPlaylist;
				boolean saveAfter = false;
				String playlistID = null;

				if (playlist != null) {
					playlistID = playlist.id;
					// A missing resource ID stays 0, which getStringArray cannot resolve.
					int fileNamesId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name yields true here, because "".equals(null) is false. With
					// the save flag set, this leads to a save attempt that ends in ERROR_SAVING.
					saveAfter = !"".equals(filename);
					saveAfter &= intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPAND, false);

					// Don't expand if cancelled
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] fileNames = r
										.getStringArray(fileNamesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r
										.getStringArray(descId);
								String[] trackTypes = r
										.getStringArray(trackTypesId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								expander.playlistId = playlist.playlistId;
								expandedPlaylist = expander.addTracks(fileNames,
										titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// A cancel that arrives during expansion is noticed only after build() has
					// returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (expandedPlaylist != null) {
							setStatus(LoadStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_ACTION_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers see the expanded version.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);

							// Saving happens after the EXPANDED broadcast, and its SAVED or
							// ERROR_SAVING status then replaces EXPANDED.
							if (saveAfter) {
								savePlaylistAndBroadcast(expandedPlaylist,
										filename);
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
				// savePlaylistAndBroadcast sets SAVING again only when its input is valid.
				setStatus(LoadStatus.SAVING);
				savePlaylistAndBroadcast(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * A cancel intent stops the running load or expansion and the service
	 * before the intent is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel the operation if this is a cancel intent
		if (intent != null
				&& Audio558663_PlaylistManager.ACTION_CANCEL.equals(intent
						.getAction())) {
			// This runs before the intent is queued, so it can interrupt work already running on
			// the worker thread. The cancel intent itself still reaches onHandleIntent, which
			// ignores it.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels whatever the loader and
			// expander are still doing.
			stopSelf();
		}

		// Now do our thing.
		return super.onStartCommand(intent, flags, startId);
	}
}
