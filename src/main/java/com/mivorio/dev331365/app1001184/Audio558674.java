package com.mivorio.dev331365.app1001184;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.IOException;

/**
 Lists the tracks of an audio playlist and plays them.
 */
public class Audio558674 extends MivorioActivity implements
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_METADATA = 3;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recycler;
	private Playlist playlist;
	private AudioService audioService;
	private boolean serviceBound = false;
	private final Handler mainHandler = new Handler();

	private View trackInfoView;
	String detailsTitle, detailsAlbum, detailsArtist, detailsGenre, detailsComment, detailsDescription;
	boolean showingTrackInfo;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	// The address of the last live stream whose status could not be read, so that it is not
	// asked for again.
	volatile String lastBadHtml;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int primaryDark) {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio558674_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio558674_activity_title);

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		recycler.setLayoutManager(new LinearLayoutManager(this));

		// The saved playlist may be up to 24 hours old; PLAYLIST_NOT_LOADED expands it again.
		loadPlaylist(24 * 60 * 60 * 1000L);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (!serviceBound) {
			Intent startIntent = new Intent(
					"com.mivorio.dev331365.app1001184.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYER_TYPE", 0);
			// The binding is held from here until onStop, whether or not it has connected yet.
			serviceBound = bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev331365.app1001184.Audio558674.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev331365.app1001184.Audio558674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev331365.app1001184.Audio558674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The manager saves an expanded playlist itself, so only a shown one is saved here.
		if (playlist != null && !Audio558674_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		// The metadata task is cancelled so its callback does not post a dialog after the activity
		// is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * maxAgeMillis is how old the saved file may be: 0 for any age.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev331365.app1001184.Audio558674.PlaylistManager.action.LOAD",
				null, this, Audio558674_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME", "Audio558674_playlist.json");
		loadIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The manager gets an empty playlist with the page's id and expands it from the resource
	 * arrays, then saves it under the file name loadPlaylist reads.
	 */
	private void startPlaylistExpand() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev331365.app1001184.Audio558674.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio558674_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio558674/playlist_3";
		playlistExpander.playlistId = getClass().getName();
		// The playlist's artwork, which the track info dialog shows as the album art.
		playlistExpander.imageUrl = "file:///android_asset/artwork/Audio558674.png";
		Audio558674_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio558674_track_files);
		expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio558674_track_titles);
		expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio558674_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio558674_track_types);
		expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME", "Audio558674_playlist.json");
		expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
	}

	/**
	 * The manager saves the playlist set last, so it is set before the service is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev331365.app1001184.Audio558674.PlaylistManager.action.SAVE",
				null, this, Audio558674_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME", "Audio558674_playlist.json");
		Audio558674_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev331365.app1001184.Audio558674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
					|| "com.mivorio.dev331365.app1001184.Audio558674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist newList = Audio558674_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					refreshPlaylistAdapter();
				}
			} else if ("com.mivorio.dev331365.app1001184.Audio558674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				startPlaylistExpand();
			}
		}
	}

	private void refreshPlaylistAdapter() {
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio558674));
		} else {
			((PlaylistAdapter) recycler.getAdapter()).setPlaylist(playlist);
		}
	}

	@Override
	public final void onTrackSelected(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		Analytics.trackEvent("Audio", "Play", "Audio558674");
	}

	/**
	 * Sets the current index on the shown list first, so the row is highlighted even when playback
	 * cannot start.
	 */
	private void playTrack(int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		playlist.setCurrentIndex(trackIndex);
		recycler.getAdapter().notifyDataSetChanged();

		if (audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra("com.mivorio.dev331365.app1001184.extra.TRACK_INDEX", trackIndex);
		startService(intent);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioService = null;
		}
	};

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(/* groupId */ 6,
						/* the ID of the item */
						position,
						/* order */ 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track's list position; group 6 is "Track info". Opening the progress
		// dialog starts the metadata task in onPrepareDialog.
		int itemId = item.getItemId();
		if (itemId == -1 || item.getGroupId() != 6) {
			return super.onContextItemSelected(item);
		}
		if (playlist != null) {
			AudioItem selectedItem = playlist.getItem(itemId);
			if (selectedItem != null) {
				gettingTrackInfoItem = selectedItem;
				showDialog(DIALOG_GETTING_METADATA);
			}
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Closing or cancelling the dialog clears showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				return dialog;
			case DIALOG_GETTING_METADATA:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops a running task, so another track's info can be asked for.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_METADATA);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				updateTrackInfoViews();
				break;

			case DIALOG_GETTING_METADATA:
				final AudioItem item = gettingTrackInfoItem;
				// A dialog cannot be removed while it is being prepared, so a dialog restored with
				// no request behind it is removed by the posted failure.
				if (item == null) {
					mainHandler.post(new TrackInfoErrorRunnable(this));
					return;
				}

				// Live streams are asked for their status page, unless the last check of this
				// address failed.
				if (item.trackType.isLiveStream()) {
					if (!isHtmlChanged(item.url)) {
						showTrackInfo(item, DownloadResult.empty());
						return;
					}
					trackInfoTask = new Downloader(new TrackDownloadListener(this, item));
					((Downloader) trackInfoTask).execute(new String[]{item.url});
					return;
				}

				// Asset tracks are read through an AssetFileDescriptor, in the playlist folder
				// when one is set; any other track is read from its url path.
				if (item.isAsset()) {
					String filePath = item.url;
					if (playlist.folder != null && !"".equals(playlist.folder)) {
						filePath = playlist.folder + "/" + filePath;
					}
					try {
						AssetFileDescriptor afd = getAssets().openFd(filePath);
						trackInfoTask = new MetadataLoadTask(new TrackInfoLoadedListener(this, item));
						((MetadataLoadTask) trackInfoTask).execute(new AssetFileDescriptor[]{afd});
					} catch (IOException e) {
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						mainHandler.post(new TrackInfoErrorRunnable(this));
					}
					return;
				}

				trackInfoTask = new LocalTrackInfoTask(new TrackInfoLoadedListener(this, item));
				((LocalTrackInfoTask) trackInfoTask).execute(new String[]{item.url});
				break;
		}
	}

	/**
	 * Called by the live stream's download listener. A stream with no status shows the item's
	 * own title and description; otherwise its song title and status lines are added. The dialog
	 * work runs on the main thread through mainHandler.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		if (result == null || result == DownloadResult.empty()) {
			mainHandler.post(new ShowTrackInfoRunnable(this, item));
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_METADATA);
				clearTrackInfoRequest();
				String nl = System.getProperty("line.separator");
				if (result.getSongTitle().length() > 0)
					detailsTitle = item.title + nl + nl + result.getSongTitle();
				else
					detailsTitle = item.title;
				detailsArtist = "";
				detailsAlbum = "";
				detailsGenre = "";
				detailsComment = getString(result.streamStatus != 0 ?
						R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
						getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
						getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
						getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
						getString(R.string.metadata_bitrate, result.bitrate);
				detailsDescription = item.description;
				updateTrackInfoViews();
				showingTrackInfo = true;
				prepareTrackInfoDialog();
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	private boolean isHtmlChanged(String htmlUrl) {
		return (htmlUrl != null && !htmlUrl.equals(lastBadHtml));
	}

	/**
	 * The request has been answered: the task is dropped and another track's info may be asked for.
	 */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/**
	 * Shows the fields in the track info dialog's rows (an empty field hides its row) and loads the
	 * playlist's artwork into it through Glide.
	 */
	void updateTrackInfoViews() {
		if (!showingTrackInfo || trackInfoView == null) {
			return;
		}
		TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
		text.setText(detailsTitle != null && detailsTitle.length() > 0 ?
				detailsTitle : getString(R.string.track_has_no_title));
		showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, detailsArtist);
		showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, detailsAlbum);
		showTrackInfoRow(R.id.genre_heading, R.id.genre_line, R.id.genre_text, detailsGenre);
		// This page shows the genre in place of the year.
		showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, null);
		showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, detailsComment);
		showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, detailsDescription);

		ImageView art = (ImageView) trackInfoView.findViewById(R.id.album_art);
		if (playlist != null && playlist.imageUrl != null) {
			art.setVisibility(View.VISIBLE);
			Glide.with(this).load(playlist.imageUrl).into(art);
		} else {
			art.setVisibility(View.GONE);
		}
	}

	private void showTrackInfoRow(int headingId, int lineId, int textId, String value) {
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	/**
	 * A dialog shown again for another track starts at its top.
	 */
	void prepareTrackInfoDialog() {
		if (trackInfoView != null) {
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
		}
	}

	/**
	 * Listener for a download started by Audio558674.
	 */
	static final class TrackDownloadListener implements Downloader.DownloadListener {
		/**
		 * This listener passes the finished download to Audio558674 and keeps the stream's address
		 * for some result codes.
		 */
		final Audio558674 audio;
		final AudioItem item;

		TrackDownloadListener(Audio558674 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onDownloadComplete(DownloadResult result) {
			audio.showTrackInfo(item, result);
		}

		@Override
		public final void onDownloadError(String url, int code) {
			// Remember the stream's address for these two result codes
			if (code == Downloader.ERROR_NOT_STATUS_PAGE || code == Downloader.ERROR_NO_ANSWER) {
				// Addresses passed with other result codes are ignored.
				audio.lastBadHtml = url;
			}
		}
	}

	/**
	 * This callback fills the details fields from the retrieved track info and then shows the track
	 * info dialog.
	 */
	static final class TrackInfoLoadedListener implements TrackInfoCallback {
		final Audio558674 audio;
		final AudioItem item;

		TrackInfoLoadedListener(Audio558674 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {

			// Dismiss the progress dialog before the details are shown.
			audio.removeDialog(DIALOG_GETTING_METADATA);

			audio.clearTrackInfoRequest();

			// Store the just-retrieved details
			audio.detailsTitle = item.title;
			// Without track info, artist, album and genre are emptied rather than left from the
			// previous item.
			if (trackInfo != null) {
				audio.detailsArtist = trackInfo.artist;
				audio.detailsAlbum = trackInfo.album;
				audio.detailsGenre = trackInfo.genre;
			} else {
				audio.detailsArtist = "";
				audio.detailsAlbum = "";
				audio.detailsGenre = "";
			}
			// The comment is always cleared; only artist, album and genre come from the track info.
			audio.detailsComment = "";
			audio.detailsDescription = item.description;

			audio.updateTrackInfoViews();

			// Flag that the track info is showing, and show it.
			audio.showingTrackInfo = true;
			audio.prepareTrackInfoDialog();
			audio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * This runs when no track info is available. It fills the details from the item alone and shows
	 * the track info dialog.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		final Audio558674 audio;
		final AudioItem item;

		ShowTrackInfoRunnable(Audio558674 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {

			// Dismiss the progress dialog before the details are shown.
			audio.removeDialog(DIALOG_GETTING_METADATA);

			audio.clearTrackInfoRequest();
			// Here prepareTrackInfoDialog() runs before the details fields are set.
			audio.prepareTrackInfoDialog();

			// No track info: store the item's details only.
			audio.detailsTitle = item.title;
			// Everything except title and description is emptied, as when the callback receives null
			// track info.
			audio.detailsArtist = "";
			audio.detailsAlbum = "";
			audio.detailsGenre = "";
			audio.detailsComment = "";
			audio.detailsDescription = item.description;

			audio.updateTrackInfoViews();

			// Flag that the track info is showing, and show it.
			audio.showingTrackInfo = true;
			audio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * This reports that track info could not be retrieved.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio558674 audio;

		TrackInfoErrorRunnable(Audio558674 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(DIALOG_GETTING_METADATA);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
