/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through local broadcasts. Every step records a
 * LoadStatus in a volatile field and also in a SharedPreferences file named after ACTION_PREFIX
 * without its trailing dot, so the static isLoading-style helpers can query progress from any
 * context. A successfully loaded or expanded playlist is kept in a static field, which later
 * EXPAND and SAVE requests read. CANCEL intents are caught in onStartCommand on the main thread;
 * it sets flags that the worker checks after each long step.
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

public class Audio558662_PlaylistManager extends IntentService {

	// Actions the service can handle
	private static final String ACTION_PREFIX = "com.mivorio.dev331365.app1001184.Audio558662.PlaylistManager.";
	/**
	 * onHandleIntent matches these strings with equals, so senders must use exactly these values,
	 * as createLoadIntent does.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Intent extras consumed by the service
	private static final String EXTRA_FILENAME =                
		"com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME";
	/**
	 * createLoadIntent sends 0, which loadPlaylist treats as no age limit. An intent without this
	 * extra gets one day instead (see onHandleIntent).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =       
		"com.mivorio.dev331365.app1001184.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These extras hold string-array resource IDs read during expansion. Each one defaults to 0
	 * when absent.
	 */
	private static final String EXTRA_FILES_RES_ID =            
		"com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =           
		"com.mivorio.dev331365.app1001184.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =     
		"com.mivorio.dev331365.app1001184.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =      
		"com.mivorio.dev331365.app1001184.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =    
		"com.mivorio.dev331365.app1001184.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Actions which can be broadcast by the service
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * These are sent only through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Extras which can be sent with broadcasts
	private static final String EXTRA_STATUS =                  
		"com.mivorio.dev331365.app1001184.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =             
		"com.mivorio.dev331365.app1001184.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Set in onCreate. Every broadcast helper below uses it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and change
	 * them while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status. setStatus keeps it in step with the persisted value.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN; 	
	/**
	 * Only ever set to true, so it stays true for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives service instances. It holds the last loaded or expanded playlist, or
	 * one passed to setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;


	public Audio558662_PlaylistManager() {
		super("Audio558662_PlaylistManager");
	}

    /**
     * Create an Intent for the PlaylistManager which will request that a playlist be loaded
     */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio558662_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 disables the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Opens the file with a new loader kept in fileLoader so cancel paths can reach it, then
	 * checks the header timestamp against maxAgeMillis before reading the body. It returns null on
	 * cancel, failure, staleness, a missing file or an I/O error. Only the last three record a
	 * status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) {
			return null;
		}
		
		try {
			// The time is sampled before open, so time spent opening does not add to the measured
			// age.
			long timeNow = System.currentTimeMillis();
			fileLoader.open(this, filename);
			if (fileLoader.isCancelled() || fileLoader.isFailed()) {
				return null;
			}

			// Example: with maxAge 86,400,000 and a file written 90,000,000 ms ago, the age
			// exceeds the limit and the result is STALE. A negative age, meaning a timestamp in
			// the future, is also STALE.
			long playlistAgeMillis = timeNow - fileLoader.timestamp;
			if (maxAgeMillis > 0
					&& (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
				setStatus(LoadStatus.STALE);
				return null;
			}

			// The body is read only after the freshness check passes. AudioService is told before
			// the caller broadcasts.
			playlist = fileLoader.read(this);
			setStatus(LoadStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			// The caller then broadcasts NOT_LOADED carrying this status.
			setStatus(LoadStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}
		return playlist;
	}

    /**
     * Read the saved <code>Playlist</code> load status for a given context.
     */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		// The preferences file name must match the one putStatus writes to, or the helpers will
		// always see UNKNOWN.
		final String prefFilename = getActionPrefix().substring(0, getActionPrefix().length() - 1);
		final SharedPreferences prefs = context.getSharedPreferences(prefFilename, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored value is the enum name() written by putStatus.
			status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return status;
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or an empty filename with ERROR_SAVING and an error broadcast.
	 * Otherwise it saves through a loader wrapping the playlist. An IOException falls through to
	 * the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(LoadStatus.SAVING);
		fileLoader = new Playlist.PlaylistLoader(playlist); 
		if (fileLoader == null) {
			return;
		}
		try {
			fileLoader.save(this, filename);
			setStatus(LoadStatus.SAVED);
			broadcastPlaylistSaved(filename);
			// Returning here skips the error steps below.
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Callers set the status before broadcasting, because broadcastError and the NOT_LOADED
	 * broadcast read this field.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	private void putStatus(String key, LoadStatus status) {
		final String prefFilename = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
		final SharedPreferences prefs = getSharedPreferences(prefFilename, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit(); 
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so static helpers reading the preferences see the
				// new status as soon as this returns.
				prefsEditor.commit();
			}
		}		
	}
	

    /**
     * If <code>filename</code> and <code>playlistId</code> are present, broadcast an error
     * with that information, otherwise only send the last <code>LoadStatus</code> with
     * whatever filename and ID information is available, if any.
     */
	private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Sends whatever status was last recorded, so it must be set before this call.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	
	/**
	 * Reads the persisted status, so the answer reflects the last recorded step even after the
	 * service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final LoadStatus status = readStatus(context);
		return (status == LoadStatus.EXPANDING);
	}
	

	static boolean isLoading(final ContextWrapper context) {
		final LoadStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}
	

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final LoadStatus status = readStatus(context);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every path may broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// Terminate playlist file loading cleanly, taking care not to interrupt a save
		if (status != LoadStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			// The loader is cancelled by writing its state directly. A load in progress then sees
			// isCancelled.
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Terminate XML expansion cleanly
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
			
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOAD path: validate the filename, load, then broadcast LOADED, NOT_LOADED or an
			// error.
			setStatus(LoadStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age is one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

			if (filename == null || "".equals(filename)) {
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked even when a playlist came back, so a cancelled load reports
			// CANCELLED_LOADING rather than LOADED.
			if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {					
			    	Intent broadcastIntent = new Intent();
			    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	// Stored before the broadcast, so receivers calling getLoadedPlaylist see the
			    	// new playlist.
			    	loadedPlaylist = playlist;
			    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    	broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
		    	Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	// Carries the status loadPlaylist recorded, such as STALE or NOT_FOUND. If the
		    	// loader failed or was cancelled without an exception, this is still LOADING.
		    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    	broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		
		else if (ACTION_EXPAND.equals(action)) {
			// EXPAND path: rebuild the loaded playlist with track data from string-array
			// resources, then optionally save it.
			setStatus(LoadStatus.EXPANDING);
			
			// Get playlist ID to be expanded
			final Playlist playlist = getLoadedPlaylist();
			if (playlist == null) {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			
			// Get resource IDs to specify which resources to load before expanding
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// An empty filename turns off saving. A null filename leaves it on, and savePlaylist
			// then reports ERROR_SAVING.
			if ("".equals(filename)) {
				saveAfterExpansion = false;
			}
			
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else {
				if (playlist != null) {
					// Expand the playlist with the track data held in the string array resources
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so a CANCEL arriving in onStartCommand can reach it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {						
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// The expander only takes an ID and title, so the remaining metadata is
							// copied over from the loaded playlist.
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							expander.playlistId = playlist.playlistId;
							
							// The four arrays are passed together to addTracks, and build produces
							// a new Playlist object.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			
			// Checked after building, so a cancel during addTracks reports CANCELLED_EXPANDING
			// even if build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				// Expansion was cancelled
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(LoadStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {					
					// New object was created so update loadedPlaylist
				   	Intent broadcastIntent = new Intent();
			    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	// Replaced before the broadcast, so receivers and later SAVE requests get the
			    	// expanded playlist.
			    	loadedPlaylist = expandedPlaylist;
			    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    	broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving runs in the same request, so the status moves from EXPANDED to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (saveAfterExpansion) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}
		
		else if (ACTION_SAVE.equals(action)) {
			setStatus(LoadStatus.SAVING);
			// Saves the static loadedPlaylist, so a LOAD or EXPAND must have succeeded earlier in
			// the process.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand() - do nothing here
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, so cancellation takes effect
		// during a running request. The CANCEL intent still goes to super, which queues it for
		// onHandleIntent, where it is ignored.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
