/*
 * Runs playlist load, expand and save requests on the IntentService worker thread. Each phase is
 * recorded as a LoadStatus, both in a field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving helpers can report progress to other components. A load can
 * reject a file as stale by its age and makes the result the static current playlist. Expand and
 * save then work on that current playlist, and every outcome goes out as a local broadcast
 * carrying the status name, file name or playlist id. Cancel requests are caught on the main
 * thread in onStartCommand, so they can flag the running loader or expander before the queued work
 * reaches them.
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

/**
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */

@SuppressWarnings("unused")

public class Audio561049_PlaylistManager extends
		IntentService {

	/**
	 * Actions and broadcasts share this prefix, while extras use EXTRA_PREFIX, which lacks the
	 * Audio561049 segment, so the two sets of names differ.
	 */
	public final static String ACTION_PREFIX = "com.mivorio.dev331365.app1001184.Audio561049.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev331365.app1001184.PlaylistManager.extra.";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent, onHandleIntent uses 24 hours.
	 */
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public final static String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private final static String PREFERENCES_NAME = "com.mivorio.dev331365.app1001184.Audio561049.PlaylistManager";
	private final static String PREFERENCES_STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last status written to preferences, and onDestroy reads it on the main thread to
	 * decide whether the loader may keep running.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Replaced by each load and save; cancel handling on the main thread marks whichever loader is
	 * stored here as CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;

	/* Required empty constructor */
	public Audio561049_PlaylistManager() {
		super("Audio561049_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status was ever written, otherwise the enum constant whose name
	 * writeStatus stored.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus loadStatus = LoadStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCES_STATUS_KEY)) {
				String loadStatusName = preferences.getString(
						PREFERENCES_STATUS_KEY, LoadStatus.UNKNOWN.name());
				loadStatus = LoadStatus.valueOf(loadStatusName);
			}
		}
		return loadStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		LoadStatus loadStatus = readStatus(contextWrapper);
		return loadStatus == LoadStatus.LOADING
				|| loadStatus == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts here, because an expand request can end in savePlaylist.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		LoadStatus loadStatus = readStatus(contextWrapper);
		return loadStatus == LoadStatus.SAVING
				|| loadStatus == LoadStatus.EXPANDING;
	}

	/**
	 * The literal strings equal ACTION_LOAD and the FILENAME and MAX_AGE_MILLISECS extras built
	 * from the prefixes, and the max age of 0 means loadPlaylist never marks the file STALE.
	 */
	static Intent createLoadIntent(final Context context,
			final String fileName) {
		final Intent loadIntent = new Intent(
				"com.mivorio.dev331365.app1001184.Audio561049.PlaylistManager.action.LOAD",
				null, context, Audio561049_PlaylistManager.class);
		loadIntent.putExtra(
				"com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME",
				fileName);
		loadIntent
				.putExtra(
						"com.mivorio.dev331365.app1001184.PlaylistManager.extra.MAX_AGE_MILLISECS",
						0L);
		return loadIntent;
	}

	/**
	 * The field and the preferences are updated together, and commit writes synchronously, so
	 * readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		writeStatus(PREFERENCES_STATUS_KEY, status);
	}

	/**
	 * Returns null when the load is cancelled, fails, finds a stale file, a missing file or an I/O
	 * error; status records which one, or stays LOADING when the loader only reports failure or
	 * cancellation. For example, with maxAge 86400000 and a timestamp 30 hours old, age is
	 * 108000000, which is above maxAge, so the result is STALE and nothing is read; a timestamp in
	 * the future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		// The loader is stored in the field before open, so a cancel arriving through
		// onStartCommand can mark it while it is working.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Age is measured from before open, so time spent opening does not add to it.
				final long now = System.currentTimeMillis();
				playlistStore.open(this, fileName);
				if (!playlistStore.isCancelled()) {
					if (!playlistStore.isFailed()) {
						final long age = now - playlistStore.timestamp;
						if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
							setStatus(LoadStatus.STALE);
						} else {
							playlist = playlistStore.read(this);
							setStatus(LoadStatus.FRESH);
							// AudioService hears only about playlists that were actually read as
							// fresh.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to map a missing file to NOT_FOUND rather than ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. A cancel can therefore
	 * flag the work that is already running. The cancel intent is still queued by super and later
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The loader is cancelled only when the status is not SAVING, so a save in progress can
	 * finish; the expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// cancel background tasks immediately if not saving
		if (status != LoadStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isRunning() || playlistStore.isPending()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Stores the enum's name as a string, which readStatus turns back into a constant with
	 * valueOf.
	 */
	private void writeStatus(final String fieldName, LoadStatus status) {
		final SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(fieldName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Static, so it outlives this service instance. It is set by successful loads and expands or
	 * by setCurrentPlaylist, and read by expand and save requests.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
	 * without writing anything; otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(LoadStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status first; the file name and id are
	 * added only when they are not null.
	 */
	private void broadcastError(String fileName, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default is 86400000 ms and applies only when the extra is missing.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000); // default 24
															// hours

				if ((fileName == null) || "".equals(fileName)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				// Any of the three cancel signals turns the outcome into CANCELLED_LOADING, even
				// when a playlist was read.
				if (cancelled
						|| (playlistStore != null && playlistStore.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (playlist == null) {
						// Receivers learn the reason from the status name, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastNotLoaded = new Intent();
						broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
						broadcastNotLoaded.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastNotLoaded);
					} else {
						if (playlist != null) {
							Intent broadcastLoaded = new Intent();
							broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored as the current playlist so later expand and save requests
							// operate on it.
							currentPlaylist = playlist;
							broadcastLoaded.putExtra(EXTRA_FILENAME, fileName);
							broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastLoaded);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				Playlist expanded = null;

				if (playlist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String id = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs EXTRA_SAVE_AFTER_EXPANDING set and a file name that is not empty; a
				// null name still passes here, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(saveFileName) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				// A cancel that arrived earlier stops the request before any resources are read.
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {

						// Stored in the field before building, so a cancel on the main thread can
						// reach the expander while tracks are added.
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.title);

						if (expander != null) {
							String[] trackHrefs = resources
									.getStringArray(filesResId);
							String[] trackTitles = resources
									.getStringArray(titlesResId);
							String[] trackDescriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(typesResId);

							// Metadata is copied from the current playlist, while the tracks come
							// only from the four resource arrays.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.genre = playlist.genre;
							expander.playlistId = playlist.playlistId;
							expanded = expander.addTracks(trackHrefs, trackTitles,
									trackDescriptions, trackTypes).build();
						}
					}
				}

				// A cancellation during the build takes precedence over any playlist it produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expanded != null) {
					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null) {
						Intent broadcastExpanded = new Intent();
						broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later ACTION_SAVE
						// writes the expanded version.
						currentPlaylist = expanded;
						broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID,
								expanded.id);

						broadcastManager.sendBroadcast(broadcastExpanded);
					}

					// Saving runs within the same request after the expanded broadcast, so the
					// status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, saveFileName);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// already handled
			}
		}
	}

}
