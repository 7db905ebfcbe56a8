/*
 * Loads, expands and saves a playlist on an IntentService worker thread, driven by action intents,
 * and reports each outcome as a local broadcast. Every step records a LoadStatus both in a field
 * and in private SharedPreferences, so the static helpers can ask for the current phase from any
 * ContextWrapper. A static current playlist links the steps: the loaded and expanded broadcasts
 * set it, and expand and save read it. A cancel intent is handled on the main thread in
 * onStartCommand. It sets volatile flags that the worker checks after loading or expanding.
 */
package com.mivorio.dev331365.app1001184;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio558677_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev331365.app1001184.Audio558677.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev331365.app1001184.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev331365.app1001184.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev331365.app1001184.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev331365.app1001184.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev331365.app1001184.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev331365.app1001184.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev331365.app1001184.PlaylistManager.extra.STATUS";
	/**
	 * The preference file name is the action prefix without its trailing dot.
	 */
	private static final String PREF_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";

	/**
	 * These four are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile LoadStatus status;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance; it is replaced only through
	 * setCurrentPlaylist, which the loaded and expanded broadcasts call.
	 */
	private static Playlist currentPlaylist;

	public Audio558677_PlaylistManager() {
		super("Audio558677_PlaylistManager");
		status = LoadStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age; without this extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio558677_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN until a status has been stored; otherwise the stored enum name is parsed
	 * back with valueOf.
	 */
	static LoadStatus getStatus(ContextWrapper contextWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			status = LoadStatus.valueOf(sp.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio558677_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, because during a save that field holds the loader
		// writing the file.
		if (status != LoadStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(LoadStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is one day, used when the intent carries no max age.
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Checked after loadPlaylist returns, so a cancel that arrived during the load
				// overrides a playlist that was read successfully.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					loadSuccessful(playlist, filename);
				} else {
					loadFailed(filename);
				}
			} else {
				// A null or empty filename is reported as a loading error without touching any
				// file.
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(LoadStatus.EXPANDING);
			final Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist != null) {
				final String currentPlaylistId = currentPlaylist.id;
				// Each resource id defaults to 0 when absent; callers need to supply real
				// string-array ids for getStringArray to resolve.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns this off. A null filename still passes, and
				// savePlaylist then reports ERROR_SAVING; for example, filename null with the flag
				// true leads to ERROR_SAVING after the expand succeeds.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						// The expander copies the current playlist's metadata, then appends tracks
						// from four parallel string arrays read from resources.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.author = currentPlaylist.author;
							expander.link = currentPlaylist.link;
							expander.playlistId = currentPlaylist.playlistId;
							expandedPlaylist = expander.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}
				// Cancellation wins over a built playlist, mirroring the load branch.
				if (expander != null && expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (expandedPlaylist != null) {
					expandingSuccessful(expandedPlaylist, currentPlaylist, saveAfterExpanding, filename);
				} else {
					expandingFailed(currentPlaylistId);
				}
			} else {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(LoadStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist was last loaded or expanded; a null current playlist ends in
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
		}
	}

	/**
	 * Returns null on cancel, failure, stale data or an exception, and leaves the reason in status
	 * for the caller and the not-loaded broadcast. A new loader is stored in the field first so
	 * that cancel and onDestroy can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before open so the age compares against the moment
				// loading began.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				// Example: with a max age of 86400000 and a file stamped 90000000 ms before now,
				// the age exceeds the limit and the result is STALE. A timestamp later than now
				// gives a negative age, which is also stale.
				final long age = now - loader.timestamp;
				// A non-positive maximum age accepts a saved playlist of any age
				if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
					setStatus(LoadStatus.STALE);
					return playlist;
				}
				playlist = loader.read(this);
				setStatus(LoadStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void loadSuccessful(Playlist playlist, String filename) {
		if (playlist != null) {
			broadcastPlaylistLoaded(playlist, filename);
		}
	}

	private void loadFailed(String filename) {
		broadcastPlaylistNotLoaded(filename);
	}

	/**
	 * Status becomes EXPANDED and AudioService is told before the broadcast, which also replaces
	 * the current playlist. An optional save then moves the status on to SAVING and then SAVED or
	 * ERROR_SAVING.
	 */
	private void expandingSuccessful(Playlist expandedPlaylist, Playlist currentPlaylist,
			boolean saveAfterExpanding, String filename) {
		setStatus(LoadStatus.EXPANDED);
		AudioService.onPlaylistExpanded(expandedPlaylist);
		if (expandedPlaylist != null) {
			broadcastPlaylistExpanded(expandedPlaylist);
		}
		if (saveAfterExpanding) {
			savePlaylist(expandedPlaylist, filename);
		}
	}

	private void expandingFailed(String currentPlaylistId) {
		setStatus(LoadStatus.ERROR_EXPANDING);
		broadcastError(null, currentPlaylistId);
	}

	/**
	 * Wraps the playlist in a new loader stored in the shared field, so a cancel during the save
	 * targets this writer.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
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
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status so receivers can tell NOT_FOUND, STALE, ERROR_LOADING and
		// cancellation apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is set before sending, so receivers that call getCurrentPlaylist see
		// the new one.
		Audio558677_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Audio558677_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers can infer which
	 * operation failed from the extras present.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast helpers read the status field, so setStatus has to run before each broadcast it
	 * describes.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		putPreference(PREF_FILE, PREF_STATUS, status);
	}

	private void putPreference(String preferenceFile, String key, LoadStatus value) {
		SharedPreferences sp = getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		final SharedPreferences.Editor editor = sp.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, value.name());
		// commit writes synchronously, so the stored status is already visible to getStatus when
		// the following broadcast is delivered.
		editor.commit();
	}
}
