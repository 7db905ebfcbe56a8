/*
 * Shows an audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with an AudioCacheService bound alongside for downloads and per-track cache state. The playlist
 * is either built at once from resource arrays or loaded or expanded by the playlist manager
 * service, whose results arrive as local broadcasts; each arriving list is synced into the audio
 * service so the playing track keeps its place. Player state, position and now-playing text come
 * back through AudioServiceReceiver and drive the controls, the seek bar and the blinking time.
 * Shuffle and repeat modes are persisted in shared preferences, and those stored values win over
 * the playlist's or the service's own. Context menu entries lead to a track info dialog, sharing,
 * cache actions and setting a track as a ringtone, notification or alarm sound after permission
 * checks. Both bindings and all three receivers are made in onStart and undone in onStop.
 */
package com.mivorio.dev331365.app1001184;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 Lists the tracks of an audio playlist and controls their playback.
 */
public class Audio558659 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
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

    /**
     * Delegates to the shared static checker, passing this activity and a fixed key string.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static boolean trackInfoEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The cache check that is running now. startCacheSync replaces it and onStop cancels it, so a
     * task never outlives the visible screen.
     */
    private Audio558659.CacheSyncTask cacheTask;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo. It is only passed on to
	 * AppInfo.getAppName when building the fallback share text.
	 */
	int accentColor = -1;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
	 * view and onPrepareDialog scrolls back to it, so a dialog rebuilt after rotation keeps its
	 * place.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. A null or empty value hides that section's heading,
	 * divider and text. showTrackInfo sets album, artist and year to empty strings, so those three
	 * sections stay hidden when a dialog comes from a fresh fetch.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True while the track info dialog is open. Its OK button and cancel clear it. It is saved
	 * across recreation, and onPrepareDialog fills nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched, or null when none is. showTrackInfo clears it so the
	 * same track can be asked for again. It is saved as a parcelable so a recreated activity knows
	 * a fetch was under way.
	 */
	AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch: a Downloader for live streams, a MetadataLoadTask for assets, or a
     * LocalTrackInfoTask otherwise. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;

	// The last URL whose metadata check failed, so that it is not checked again.
	volatile String lastBadHtml;
	/**
	 * A sound-setting request parked while permissions are asked for: 1 ringtone, 2 notification,
	 * 3 alarm. Together with pendingTrackIndex it lets the permission callbacks resume the right
	 * action. -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reread from PodcastPreferences in each onStart, because the preference may change while the
	 * activity is stopped.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Made on first use by showToast and reused after that, so each new message sets the text of
	 * this same toast.
	 */
	private Toast toast = null;
	// Tint of the player controls and of an enabled shuffle/repeat indicator.
	private int activeTint = 0xdfffffff;
	// Tint of a disabled shuffle/repeat indicator.
	private int defaultTint = 0xdfffffff;
    /**
     * Background colour of the music controls, taken from the toolbar swatch's primary colour.
     */
    private int toolbarColor;
	/**
	 * True when the track resources need expansion by the playlist manager. It decides whether
	 * onStop saves the list and whether onRestart reloads or expands it. It is kept across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the list plays from track 0 once both the list and the service are ready.
	 * refreshPlaylistAdapter and the service connection each clear it after acting on it.
	 */
	private boolean pendingAutoStart;
    private boolean retainingInstance;

	/**
	 * Whether the options menu keeps its refresh item. It is kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show refresh progress that came before the options menu existed.
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The refresh item of the options menu. It is null before the menu is created and whenever the
	 * refresh item was removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * serviceBinding is set when a bind is requested and serviceBound once the connection arrives.
	 * onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These three flags gate the ringtone, notification and alarm entries of the track context
	 * menu. onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	// These are for the options only menu. The context menu looks after itself.
	private boolean shareAllowed = false;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the toolbar.
	 */
	private boolean shareMenuEnabled = false;

	// Keep track of where blinking is to have it work right.
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread. Callbacks use it
	 * to move dialog work onto that thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" launch extra, or -1. It is played once, as soon as both
	 * the playlist and the service are available.
	 */
	private int autoPlayTrack = -1;

	/// Properties

	private Playlist playlist;
	/**
	 * Taken from the binder's weak reference when the service connects. It stays null before that,
	 * and onDestroy clears it so the handlers' null checks skip service work afterwards.
	 */
	private AudioService audioService;
    /**
     * Set when the cache service connects. While it is null, the cache actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * startCacheSync runs only while this is true. The cache connection callbacks set and clear
     * it.
     */
    private boolean cacheServiceBound;
	private PlaylistLoadTask playlistLoadTask;

	/**
	 * Ids for the managed dialogs shown with showDialog, which onCreateDialog and onPrepareDialog
	 * switch on.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_METADATA = 3;

	/// Views

	private SeekBar seekBar;
	/**
	 * Looked up lazily on first use. onStop and playTrack clear trackTitleView and seekBar so the
	 * next use finds them again.
	 */
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Builds the share text for one track as "title (album, artist, year)" with only the non-empty
	 * parts. It appends the URL when the item allows sharing it and falls back to the bare URL
	 * when there is no title. The result always goes through the listening_to format string.
	 */
	private String describeItem(AudioItem item) {
		String itemDescription = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					// Example: title "Song", no album, artist "Band", year "1999" goes down the
					// hasArtist branch and gives "Song (Band, 1999)". With nothing but the title,
					// the brackets are left off entirely.
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist)
							details += ", " + artist;
						if (hasYear)
							details += ", " + year;
					} else if (hasArtist) {
						details += artist;
						if (hasYear)
							details += ", " + year;
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (item.isUrlShareable()) {
					itemDescription = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					itemDescription = title;
				}
			} else {
				// No title: the URL alone describes the track. If the URL is empty too, the format
				// string gets an empty argument.
				String url = item.url;
				if (url != null && url.length() > 0)
					itemDescription = item.url;
			}
		}
		return getString(R.string.listening_to, itemDescription);
	}
	
	/**
	 * Parks the request first, so the permission callbacks can finish it later. Without the
	 * storage permission it either shows a rationale dialog or asks directly. The request code 1,
	 * 2 or 3 is reused as the permission request code, so onRequestPermissionsResult can map it
	 * back to a sound type.
	 */
	private void startSetSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks for the permission only on OK. Cancel, any other button or
            // dismissing the dialog clears the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio558659.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Returns with the request still parked, so the permission result knows which track
            // and sound type to use.
            return;
        }

        // Maps the request code to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
        // Any other code does nothing here but still clears the parked request below.
        switch (requestCode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Finishes a request started by startSetSound once the storage permission is granted, using
	 * the track index parked before asking. A denied or cancelled request only clears the parked
	 * values.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				// Codes other than 1 to 3 belong to the base class. The parked request is cleared
				// for them as well.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Runs after every branch, so a parked request is used at most once, whether it succeeded
		// or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Handles the return from the system write-settings screen opened with request code 50 by
	 * requestWriteSettingsPermission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system screen that grants the write settings permission.
		if (requestCode == 50) {
			// With write access granted, startSetSound runs again from the start, and may still
			// stop to ask for the storage permission.
			if (canWriteSettings()) {
				// Both parked values must be present; -1 in either means the request was already
				// cleared.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					startSetSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// The base class gets every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The maxAgeMillis extra
	 * limits how old a saved file may be. When no list can be loaded, PlaylistManagerReceiver's
	 * NOT_LOADED branch starts an expansion from the resource arrays instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        // Try to load from saved file.
        Intent loadIntent = new Intent("com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager.action.LOAD",
                null, this, Audio558659_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME", "Audio558659_playlist.json");
        loadIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Returns the label used in the "unable to set" toasts. Any type other than the three
	 * RingtoneManager types throws IllegalArgumentException, so callers must pass one of them.
	 */
	private String getSoundTypeName(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			// Reaching this branch means a caller passed a type the three cases above do not
			// cover.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}


	/**
	 * Called by the info fetch listeners. The fetch state is cleared first so a new request can
	 * start. The dialog work is posted to mainHandler so it runs on the main thread, whichever
	 * thread the listener calls from.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Allow GC
        trackInfoTask = null;

        // Allow retry.
        gettingTrackInfoItem = null;

        if (mainHandler == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_METADATA);
                String nl = System.getProperty("line.separator");
                String shoutcastInfo;
                // A null result, or the DownloadResult.empty() instance (compared by reference),
                // means there is no stream metadata: the title stays bare and the stream section
                // is hidden.
                if (result == null || (result == DownloadResult.empty())) {
                    trackInfoTitle = item.title;
                    shoutcastInfo = "";
                } else {
                    // A known song title goes under the track title after a blank line. Example:
                    // item "Radio X" playing "Hit" gives "Radio X", an empty line, then "Hit".
                    if (result.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                    else
                        trackInfoTitle = item.title;
                    // A non-zero streamStatus reads as online. Then come current and unique
                    // listeners, peak and maximum listeners, and bitrate, one line each.
                    shoutcastInfo = getString(result.streamStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, result.bitrate);
                }
                trackInfoShoutcast = shoutcastInfo;
                // Cleared so the dialog shows only title, stream info and description, and no
                // stale values from an earlier dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new dialog starts at the top. Only a restored dialog reuses a saved scroll
                // offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isHtmlChanged(item.url);
            }
        });
    }

	/**
	 * True when the URL is non-null and differs from the last URL whose metadata fetch returned
	 * nothing. onPrepareDialog uses it to skip fetching a stream that just failed. A null URL
	 * counts as unchanged.
	 */
	private boolean isHtmlChanged(String htmlUrl) {
		return (htmlUrl != null && !htmlUrl.equals(lastBadHtml));
	}

	/**
	 Update the ShuffleIndicator button
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// The controls may not be inflated; then there is nothing to tint.
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator == null) {
			return;
		}

		switch (shuffleMode) {
			// SHUFFLE only retints the current drawable. The other modes also reset the icon to
			// the plain shuffle drawable.
			case SHUFFLE:
				indicator.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * The value stored in preferences wins. The playlist's mode, then the service's mode, then
	 * SEQUENTIAL are used only when the preferences cannot be opened, which is the only case where
	 * loadShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, refreshes the rows and
	 * the indicator, persists the mode, and shows the message if there is one. The local list is
	 * shuffled first; the service list is shuffled only when its order differs from the local
	 * list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode
									shuffleMode, String message) {
		Playlist serviceList = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		// The service may hold no playlist yet; then only the local list is changed.
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist != null) {
					if (!serviceList.hasSameOrder(playlist))
						serviceList.shuffle();
				} else {
					serviceList.shuffle();
				}
		}
		// Rows are redrawn because shuffling changes the order in which the tracks are shown.
		RecyclerView.Adapter adapter = recycler.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		updateShuffleIndicator(shuffleMode);

		// Saved under PLAYLIST_MODE, which loadShuffleMode reads, so the choice survives restarts
		// and overrides the mode stored with a loaded list.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		// Toggles from the indicator pass a message; the options menu passes null and stays
		// silent.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same order of sources as getShuffleMode: preferences first, then the playlist, then the
	 * service, and finally OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Sends the mode to the service and sets it on the local list, then updates the indicator. It
	 * stores the mode under REPEAT_MODE so later reads through getRepeatMode return it.
	 */
	private void setRepeatMode(Playlist.RepeatMode
								   repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF shows the plain repeat icon in the dimmed tint. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active tint. A missing view is skipped.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		android.widget.ImageView indicator =
				(android.widget.ImageView) findViewById(R.id.indicator_repeat);
		if (indicator == null)
			return;

		switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(
                        defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(
                        defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Returns null only when the preferences cannot be opened, and SEQUENTIAL when the key is
	 * absent. A stored name that is not a constant of the enum makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

	/**
	 * Same contract as loadShuffleMode, with OFF as the default for a missing key.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

	/**
	 * OK and Cancel share one listener, which tells them apart by the button argument. Dismissing
	 * the dialog with back or an outside tap goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 Show play/pause buttons appropriate to the state of the player.
	 @param isPlaying If true, pause is shown when the playing playlist is the one
	 shown here. Otherwise play is shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// when viewing the main list page, show the pause button only if the media player is playing
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		// now show or hide the play / pause buttons
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		// Exactly one of play and pause is visible. The buttons are found lazily because the
		// controls come from an inflated stub.
		if (playButton != null)
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
	}

	/**
	 * Parks the request, then explains why write access is needed. OK opens the system screen that
	 * manages write-settings access for this package, and its return arrives in onActivityResult
	 * under request code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev331365.app1001184"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}

					}
				}, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }

	/**
	 * Empty or null messages are ignored, so callers can pass an optional message straight
	 * through.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast == null) {
			return;
		}

		toast.setText(message);
		toast.show();
	}

	/**
	 Called when the toolbar colors are known.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int primaryDark) {
		// -1 means no primary colour is known; the controls then keep their background.
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(primaryDark);
	}

	/**
	 * Sets the two tints and applies them to every control. With -1 the active tint comes from the
	 * control colour of the theme's toolbar_theme, if that attribute resolves; otherwise it keeps
	 * its current value. The default tint is the active tint, dimmed when a toolbar theme exists.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeTint = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			activeTint = color;
		}
		// Without a toolbar theme both tints are equal, so enabled and disabled indicators look
		// the same.
		defaultTint = activeTint;

		// If the theme has a toolbar theme, the indicators get a dimmed version of the color.
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			defaultTint = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeTint);
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		TextView labelView = (TextView) findViewById(R.id.track_title);
		if (labelView != null)
			labelView.setTextColor(activeTint);
		labelView = (TextView) findViewById(R.id.time_current);
		if (labelView != null)
			labelView.setTextColor(activeTint);
		img = (ImageView) findViewById(R.id.prev);
		if (img != null)
			img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.next);
		if (img != null)
			img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		// The indicators start in the default tint. updateShuffleIndicator and
		// updateRepeatIndicator later switch them to the active tint when a mode is on.
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null)
			img.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null)
			img.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		labelView = (TextView) findViewById(R.id.time_total);
		if (labelView != null)
			labelView.setTextColor(activeTint);
	}

	/**
	 * Registered in onStart and unregistered in onStop for the set-ringtone service's result
	 * actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev331365.app1001184.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev331365.app1001184.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Checks each condition before handing the track to SetRingtoneService: external storage is
	 * mounted, a playlist exists, the index is valid, the track is not a live stream, and a phone
	 * radio is present when the type is ringtone. Each failed check shows a long toast instead.
	 */
	private void setRingtone(int position, final int ringtoneType) {
		if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist != null) {
            AudioItem item = null;
            // An invalid index leaves item null and leads to the "could not get selected item"
            // toast.
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs a phone radio. Notification and alarm sounds are
                // allowed on devices without one.
                if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The service receives the item, the playlist's folder and the RingtoneManager
                // type.
                Intent service = new Intent(this, SetRingtoneService.class);
                service.putExtra("com.mivorio.dev331365.app1001184.SetRingtoneService.AUDIO_ITEM", item);
                service.putExtra("com.mivorio.dev331365.app1001184.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
				service.putExtra("com.mivorio.dev331365.app1001184.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(service);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE reports that there is
	 * no phone radio.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager tm =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED install the new list; NOT_LOADED
	 * starts an expansion; an ERROR with ERROR_EXPANDING status hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no list
                // or plays the list this screen showed until now.
                boolean doAutoStart = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Preserve repeat mode because it is saved to preferences when changed.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Preserve shuffle mode because it is saved to preferences when changed.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the list over through a static field rather than an intent
				// extra. A null result leaves the current list in place.
				Playlist newList = Audio558659_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
                    // The repeat and shuffle modes read above are applied to the new list, so
                    // modes stored with the file cannot override the user's saved choice.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    // The list goes to the service first, so the playing track's index is carried
                    // over before the rows are rebuilt.
                    syncPlaylist(playlist);

					refreshPlaylistAdapter();
					startCacheSync();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved back with the preferred modes applied.
					savePlaylist();

					if (doAutoStart) {
                        // Need to set the updated list
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
					}

					updateUi();

                    // A paused service still playing this list gets its blinking time back, since
                    // the view state was rebuilt.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so the list is built by expanding the resource
				// arrays.
				startPlaylistExpand();
			} else if ("com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch, except for saving: the expand intent already
                // asked the manager to save after expanding.
                boolean doAutoStart = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Preserve repeat mode because it is saved to preferences when changed.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Preserve shuffle mode because it is saved to preferences when changed.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audio558659_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshPlaylistAdapter();
					startCacheSync();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (doAutoStart) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh progress is hidden even when no list came back.
				hideRefreshButton();
			} else if (!"com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts reach this branch; SAVED is ignored. The STATUS extra is
				// parsed with valueOf, so an unknown name would throw.
				String statusString = intent.getStringExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					LoadStatus status = LoadStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;
						default:
							break;
                    }
                }
            }
        }
    }

    /**
     * Gives newList to the service while keeping the playing track current. If the service's list
     * is a different playlist, the service keeps it and nothing changes. Otherwise the playing
     * track is looked up in the new list at its old index, then by item, then by URL.
     */
    private void syncPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            // Make sure we keep playing the current track
            Playlist oldList = audioService.getPlaylist();
            // A service with no list simply gets the new one.
            if (oldList != null) {
                Playlist.ensureInitialized();
                // Compares with the playlist field, which both callers have already set to
                // newList.
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }

                    // Find where the playing track belongs in the new list.
                    int trackIndex = oldList.getCurrentIndex();
                    // Example: the old list is playing index 3, "b.mp3". If the new list holds
                    // another track at 3 but "b.mp3" at 5, the search finds 5. Index 3 is kept
                    // only when the same track sits there.
                    if (trackIndex == -1 ||
                            !AudioItem.isSameTrack(newList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOf(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

					// A track that was not found gives -1, and the new list then keeps its own
					// current index.
					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
                }
                // The player state is copied so the new list's rows show playing or paused
                // correctly.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

	/**
	 * Asks the manager service to expand the resource arrays into a playlist and save it to the
	 * JSON file. First it publishes a playlist built from the expander's id, source, modes and
	 * class name as the manager's current list; the track arrays travel as intent extras. Refresh
	 * progress shows until the manager reports back.
	 */
	private void startPlaylistExpand() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio558659_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio558659/playlist_0";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.playlistId = getClass().getName();
		Audio558659_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio558659_track_files);
		expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio558659_track_titles);
		expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio558659_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio558659_track_types);
		expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME", "Audio558659_playlist.json");
		// Tells the manager to save after expanding, which is why the EXPANDED branch does not
		// save.
		expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshButton();
	}

    /*
     Sets the adapter, or hands the current playlist to the existing one,
     and starts a pending auto play.
     */

	private void refreshPlaylistAdapter() {
		// Nothing can be shown until onCreate has set up the recycler.
		if (recycler == null) {
			return;
		}

		// Keep the existing adapter when possible and only hand it the new playlist.
		if (recycler.getAdapter() == null) {
			// The first list creates the adapter; later lists reuse it so the list view is not
			// rebuilt.
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio558659));
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row saved by saveListPosition.
		restoreListPosition();

		// Auto play needs both the list and the service. Pending requests stay set for the service
		// connection to handle.
		if (playlist == null || audioService == null) {
			return;
		}

		final Playlist newList = playlist;

		// The launch track plays only if the service is stopped, or paused on a different
		// playlist, so playback already running is never cut off. The request is used up either
		// way.
		if (autoPlayTrack >= 0) {
			boolean sameAsAudioServicePlaylist = newList.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !sameAsAudioServicePlaylist)) {

				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (pendingAutoStart) {
			boolean sameAsAudioServicePlaylist = newList.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !sameAsAudioServicePlaylist)) {

				playTrack(0);
			}
		} else {
			// Nothing was pending, so there is nothing to clear.
			return;
		}
		pendingAutoStart = false;
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION, are ignored. Each accepted tap plays the
	 * track and logs an "Audio"/"Play" analytics event.
	 */
	@Override
	public final void onTrackSelected(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio558659");
	}

	/**
	 * The group id says which action an entry stands for, and the item id carries the track's
	 * position; onContextItemSelected decodes both. Groups: 6 info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share. An invalid position leaves the menu empty.
	 */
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

            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(/* groupId */ 1,
                        /* the ID of the item */
                        position,
                        /* order */ 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(/* groupId */ 2,
                        /* the ID of the item */
                        position,
                        /* order */ 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(/* groupId */ 3,
                        /* the ID of the item */
                        position,
                        /* order */ 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(/* groupId */ 4,
                        /* the ID of the item */
                        position,
                        /* order */ 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * Decodes the group id as the action and the item id as the track position. Id -1 and unknown
	 * groups go to the base class; every other group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					// The progress dialog's onPrepareDialog reads this field and starts the actual
					// fetch.
					gettingTrackInfoItem = selectedItem;
					showDialog(DIALOG_GETTING_METADATA);
				}
			}
			return true;
		}

		switch (groupId) {
			// Groups 1 to 3 need write-settings access first; without it the system screen is
			// shown and onActivityResult resumes the request. Storage permission is checked
			// afterwards in startSetSound.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						startSetSound(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						startSetSound(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						startSetSound(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					// Shares describeItem's text as a plain-text ACTION_SEND; if no track can be
					// found, only a toast is shown.
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String musicText = describeItem(selectedItem);
							if (musicText.length() == 0) {
								musicText = getString(R.string.listening_to,
										AppInfo.getAppName(this, accentColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, musicText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// Group 11 builds a pending PLAY request for the service and hands it to the cache
			// service, which fires it when the download completes. The play intent carries the
			// track index, the playlist id, the manager prefix, the title, and a pending intent
			// that reloads the saved playlist.
			case 11: {
				// Download the track and play it when done.
				if (playlist == null) {
					break;
				}
				AudioItem selectedItem = playlist.getItem(itemId);
				// Tracks that cannot be cached and live streams are refused without feedback.
				if (selectedItem == null || !selectedItem.isCacheable() || selectedItem.trackType.isLiveStream()) {
					break;
				}
				// The play and load PendingIntents each take a fresh request code from
				// NotificationIds.nextId(). PendingIntents for the same component and request code
				// would otherwise be matched and reused, so both would share one set of extras.
				int playRequestCode = NotificationIds.nextId();
				Playlist currentList = playlist;
				String title = selectedItem.title;
				Intent playIntent = new Intent("com.mivorio.dev331365.app1001184.audio.action.PLAY",
						null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev331365.app1001184.extra.TRACK_INDEX", itemId);
				playIntent.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYER_TYPE", 0);
				if (currentList != null) {
					playIntent.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYLIST_ID", currentList.id);
				}
				playIntent.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYLIST_MANAGER_PREFIX",
						Audio558659_PlaylistManager.getPackagePrefix());
				if (title != null && !title.isEmpty()) {
					playIntent.putExtra("com.mivorio.dev331365.app1001184.extra.TITLE", title);
				}
				Intent loadIntent = Audio558659_PlaylistManager.createLoadIntent(this, "Audio558659_playlist.json");
				playIntent.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
				PendingIntent pendingPlay = PendingIntent.getService(this, playRequestCode, playIntent, 0);
				// A missing pending intent means playback could not be arranged, so nothing is
				// downloaded.
				if (pendingPlay == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					break;
				}
				// A bound cache service is called directly. Otherwise the service is started with
				// an intent carrying the same URL and pending play.
				if (audioCacheService != null) {
					audioCacheService.download(selectedItem.url, false, true, pendingPlay);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev331365.app1001184.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI", selectedItem.url);
					downloadIntent.putExtra("com.mivorio.dev331365.app1001184.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.mivorio.dev331365.app1001184.extra.AUTOPLAY_INTENT", pendingPlay);
					startService(downloadIntent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio558659");
				break;
			}
			// Group 12 downloads the track without playing it, either by enqueueing it on the
			// bound service or by a DOWNLOAD intent with autoplay off.
			case 12: {
				// Download the track.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev331365.app1001184.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI", selectedItem.url);
							downloadIntent.putExtra("com.mivorio.dev331365.app1001184.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.enqueueDownload(selectedItem.url);
						}
					}
				}
				break;
			}
			// Group 13 cancels a download. It needs the bound service; with no binding it does
			// nothing.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.url);
					}
				}
				break;
			}
			// Groups 14 and 15 both play the chosen track and log it the same way as a tap.
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio558659");
				break;
			// Group 16 pauses only when the chosen row is the current track of the list the
			// service plays. Auto play is turned off so the pause is kept.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			// Group 17 stops, under the same conditions as pause.
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Rewinding the playing track seeks the service to 0 and also resets its saved cache
			// progress. Any other row only has its cache progress reset, which needs the bound
			// cache service.
			case 18:
				// Rewind the track to its start.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
						changed = true;
					}
					// Rows are redrawn only if something changed, so their progress display
					// updates.
					if (changed) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached file, directly through the bound service or with a
			// DELETE intent.
			case 19: {
				// Delete the cached file.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev331365.app1001184.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI", selectedItem.url);
							startService(deleteIntent);
						} else {
							audioCacheService.delete(selectedItem.url);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}


	/**
	 * The file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the getPreferences
	 * file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev331365.app1001184.AudioActivity", MODE_PRIVATE);
	}

    /**
     * Stops the blinker and forces the time visible, so it is never left hidden halfway through a
     * blink.
     */
    private void stopBlinking() {
        if (blinker == null || currentTimeView == null)
            return;
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Saves what onCreate restores: the fetch in progress, the last failed stream URL, the dialog
     * state and texts, the refresh flags and the status text. The keys must match the ones
     * onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view and saved only while the dialog is
		// showing; otherwise onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Allow the status text to persist across a config change.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Scrolls to the "listIndex" stored by saveListPosition, or to row 0 if none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 Saves the list position and the playlist state.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// Saves the first fully visible row. NO_POSITION, which comes for an empty list or when no
		// row is wholly visible, is stored as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		
		if (index == RecyclerView.NO_POSITION)
			index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
				edit.putInt("listIndex", index);

                // The player state and current index are saved along with the scroll position.
                if (playlist != null) {
                    edit.putString("playerState", playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio558659_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The activity classes listed in this resource array are the ones treated as parents.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * The share item stays as a toolbar action only when enabled. The refresh item stays only when
	 * needRefreshAction is set, and a progress request made before the menu existed is replayed
	 * now. The base class's overload finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Loads the ad into the content ad layout once the base class reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this,
				(LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info fetch and drops the references, so callbacks arriving later find
	 * nothing to act on.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill.
	 * The metadata dialog is an indeterminate progress dialog; cancelling it stops the fetch and
	 * discards the dialog so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup happens only if a fetch task exists; cancelling with no task
                        // leaves the state untouched.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // removeDialog, unlike dismiss, discards the managed dialog, so
                            // onCreateDialog runs again next time.
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
                return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs on every showDialog. For track info it fills each section from the saved strings. For
	 * the progress dialog it starts the fetch for gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Nothing is filled unless the info state is live and the view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView text;
				View headingView, lineView;

				// An empty or null title shows the "no title" text instead.
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null)
					// Set the title for the track.
					text.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0 ?
									trackInfoTitle : getString(R.string.track_has_no_title));

				// Each section's heading, divider and text are shown or hidden together, depending
				// on whether its string is empty.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has been laid out. It
						// is only restored when a description is shown.
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				break;

        case DIALOG_GETTING_METADATA:
            // Without a track there is nothing to fetch. Removing the progress dialog is posted so
            // it runs after this prepare call has returned.
            final AudioItem item = gettingTrackInfoItem;
            if (item == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    });
                }
                return;
            }

            String path = item.url;
            // Live streams fetch stream metadata with a Downloader, unless the last fetch for this
            // URL returned nothing.
            if (item.trackType.isLiveStream()) {
				// Skip the check when the previous check of this url has failed.
				if (!isHtmlChanged(path)) {
					showTrackInfo(item, DownloadResult.empty());
					return;
				}

				gettingTrackInfoItem = item;
				Downloader.DownloadListener streamListener = new Downloader.DownloadListener() {
					@Override
					public void onDownloadError(String url, int code) {
					}

					@Override
					public void onDownloadComplete(DownloadResult result) {
						// An empty result records the URL so reopening skips the fetch; a real
						// result clears the record.
						if (result == null || result == DownloadResult.empty()) {
							lastBadHtml = item.url;
						} else {
							lastBadHtml = null;
						}
						showTrackInfo(item, result);
					}
				};

                trackInfoTask = new Downloader(streamListener);
                ((Downloader)trackInfoTask).execute(new String[]{path});
                return;
            }

            gettingTrackInfoItem = item;
            // The TrackInfo passed in is not used: file tracks show the item's title and
            // description with an empty stream result.
            TrackInfoCallback listener = new TrackInfoCallback() {
                @Override
                public void onTrackInfo(TrackInfo info) {
                    showTrackInfo(item, DownloadResult.empty());
                }
            };

            // Assets are opened relative to playlist.folder. Example: folder "tracks" and path
            // "a.mp3" open "tracks/a.mp3". openFd throws IOException when the asset cannot be
            // opened.
            if (item.isAsset()) {
                trackInfoTask = new MetadataLoadTask(listener);
                try {
                    String filePath = path;
                    String basePath = playlist.folder;
                    if (basePath != null && !"".equals(basePath)) {
                        filePath = basePath + "/" + filePath;
                    }
                    AssetFileDescriptor afd = getAssets().openFd(filePath);
                    ((MetadataLoadTask) trackInfoTask).execute(new AssetFileDescriptor[]{afd});
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    gettingTrackInfoItem = null;

                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The fetch state was cleared above, so the dialog is removed
                                // unless a new request for this same item has started since.
                                if (gettingTrackInfoItem != item) {
                                    removeDialog(DIALOG_GETTING_METADATA);
                                }
                            }
                        });
                    }
                }
                return;
            }

            // All other tracks are read by path with a LocalTrackInfoTask.
            trackInfoTask = new LocalTrackInfoTask(listener);
            ((LocalTrackInfoTask)trackInfoTask).execute(new String[]{path});
            break;
        }
	}

    /**
     * Handles the toolbar items. Refresh saves the scroll position and expands the list again. The
     * repeat items need a loaded playlist. Share describes what plays now, or the highlighted
     * track, or else names the app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // Scrolls to the current track, or shows a toast when there is none. Either way the
            // item counts as handled.
            case R.id.goto_current_track: {
				if (playlist != null && playlist.getCurrentItem() != null) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
					return true;
				}
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				return true;
			}
            case R.id.refresh:
				saveListPosition();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio558659");
                processed = true;
                break;
            case R.id.shuffle_mode_on:
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
            case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			}
			case R.id.share: {
				String musicText = "";

				//If we are currently playing something, let's share it
				if (audioService != null && audioService.isPrepared()) {
					// A prepared service supplies its now-playing text; the placeholder "no track"
					// text is not shared.
					String titleText = audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0
							&& !titleText.equals(getString(R.string.no_track))) {
						musicText = getString(R.string.listening_to, titleText);
					}

					AudioItem currentTrack =
							audioService.getCurrentItem();
					// The URL is added only when the item allows sharing it, after a space when
					// text is already there.
					if (currentTrack != null) {
						if (currentTrack.isUrlShareable()) {
							if (musicText.length() > 0)
								musicText += " ";
							musicText += currentTrack.url;
						}
					}
				} else if (playlist != null) {
					// Without a prepared service, the playlist's highlighted track is shared, if
					// one is highlighted.
					int trackIndex = playlist.getCurrentIndex();
					// if no playlist index item is highlighted, don't send
					if (trackIndex != -1) {
						AudioItem currentTrack = playlist.getCurrentItem();
						musicText = describeItem(currentTrack);
					}
				}
				// Example: nothing playing and nothing highlighted gives the listening_to text
				// with the app's name.
				if (musicText.length() == 0) {
					String appName = AppInfo.getAppName(this, accentColor);
					musicText = getString(R.string.listening_to, appName);
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, musicText);
				startActivity(sendIntent);
				processed = true;
				break;
			}
			default:
				break;
		}
        if (processed)
            return true;
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes, each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu itemChild = menuItem.getSubMenu();
			if (itemChild != null) {
				int resourceId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedMenuItem = itemChild.findItem(resourceId);
				if (selectedMenuItem != null) {
					selectedMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu itemChild = menuItem.getSubMenu();
			if (itemChild != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any mode other than ALL_TRACKS and ONE_TRACK ticks the "off" entry.
				int resourceId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						resourceId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						resourceId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem repeatMenuItem = itemChild.findItem(resourceId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onPause() {
		super.onPause();

		// Saved here because the activity may be killed once it is paused.
		saveListPosition();
        retainingInstance = false;
    }

    /**
     * Only expandable lists react to a restart, after the manager's saved status is read. EXPANDED
     * starts a new expansion; SAVED loads the file with a limit of 24*60*60*1000 = 86,400,000 ms.
     * Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();

            LoadStatus status = Audio558659_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == LoadStatus.SAVED) {

				// Load the playlist we just saved.
				loadPlaylist(24*60*60*1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Rereads the player type, binds both services once, registers the three local receivers and
     * refreshes the controls. The UI refresh at the end shows the idle state until the service
     * connects.
     */
    @Override
    public void onStart() {
        super.onStart();

		// Playback type may have changed.
		playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Set before binding, so a second onStart before onStop does not bind twice.
            serviceBinding = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev331365.app1001184.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service binding shares the serviceBinding flag, and onStop relies on that
            // to unbind both.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

		// Each receiver is registered only when its field is null, and onStop clears the field
		// when unregistering, so registration and unregistration stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev331365.app1001184.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev331365.app1001184.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev331365.app1001184.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev331365.app1001184.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev331365.app1001184.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev331365.app1001184.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev331365.app1001184.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateUi();
	}
	
	/**
	 * Saves an expandable list unless the manager is still saving or expanding, cancels the cache
	 * check, unbinds both services, unregisters the receivers and hides the refresh progress.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			boolean saving = Audio558659_PlaylistManager.isSavingOrExpanding(this);
			if (!saving) {
				savePlaylist();
			}
		}

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding is undone whether or not it has connected yet: serviceBinding is set where
        // onStart binds both services. It is reset after both so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (cacheServiceBound || serviceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        serviceBinding = false;

        if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// Cleared so the next setTrackTitle and updateUi look the views up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls and wires their clicks, sets up the list, restores saved state and
     * reads the launch extras. It then picks the playlist source: wait for a manager already busy,
     * build the list from resources at once, or load the saved file.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);


		setToolbarTitle(R.string.Audio558659_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id it declares itself.
            stub.setInflatedId(View.NO_ID);
            // inflate!
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the recycler's size, so it can skip some layout passes.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

		// True when a track info dialog was open or a fetch was under way before recreation. It
		// selects the age limit used to load the saved list.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A track info request may have been running.
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The status text is restored now, before the service connects, so the title does not
            // flash the placeholder.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
			}
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // "AutoPlayTrack" names a row to play once the service is ready; -1 means none.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoStart = false;

		// A manager already loading or expanding is not asked again. Its broadcast will bring the
		// list.
		if (Audio558659_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
                // Only a fresh start computes expandability; a recreated activity keeps the flags
                // it saved.
                playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio558659_track_types,
						R.array.Audio558659_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio558659_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		} else {
			// Not expandable: the list is built right away from the resource arrays and shown.
			// Expandable: the saved file is loaded instead, and the refresh action is offered.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio558659_track_types,
					R.array.Audio558659_track_files);
			if (!playlistExpandable) {
				// Nothing to expand, so the playlist is created right away.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.id = "Audio558659/playlist_0";
				expander = expander.fromResources(
						this,
						R.array.Audio558659_track_files,
						R.array.Audio558659_track_titles,
						R.array.Audio558659_track_descriptions,
						R.array.Audio558659_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			} else {
				needRefreshAction = true;
				// When track info is shown, the saved playlist is used whatever its age;
				// otherwise it may be up to 24 hours old.
				loadPlaylist(
                        (showingTrackInfo || trackInfoPending) ?
                                0 : 24 * 60 * 60 * 1000L
                );
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

		// -1 makes the tints come from the theme until the toolbar swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Play hands the local list to the service and plays its current track. Previous and next go
	 * to the service when it plays this list; otherwise they only move the local highlight.
	 * Shuffle toggles on and off; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
    public void onClick(View target) {
        if (target == null) {
            return;
        }
        
        switch (target.getId()) {

			// handle player-related menu button clicks
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					intent.putExtra("com.mivorio.dev331365.app1001184.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio558659");
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveNext(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter =
							recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;

            // Example: shuffle SEQUENTIAL becomes SHUFFLE with the "shuffle is on" toast; any
            // other mode becomes SEQUENTIAL.
            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
				}
				break;
			}

			case R.id.indicator_repeat: {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			}
		}
	}

	/**
	 * False when either side is missing. Broadcasts and controls use it so another screen's
	 * playback is not shown here.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /**
     * Before Android M, write-settings access is granted at install time, so it counts as
     * available.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * False while the cache service is unbound or the name is empty; otherwise it checks whether
     * the file exists at the path the service reports.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
	
	/**
	 Blinks the current time while playback is paused.
	 */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
        	if (currentTimeView == null) {
        		return;
        	}
        	// Every tick flips the state, so successive ticks alternate between visible and
        	// invisible.
        	if (blinkVisible) {
        		currentTimeView.setVisibility(View.VISIBLE);
        	} else {
        		currentTimeView.setVisibility(View.INVISIBLE);
        	}
        	blinkVisible = !blinkVisible;
        }
    });
    
    /**
     * Redraws the seek bar and the current time, then reschedules itself after 1000 ms while the
     * service is playing. It stops on pause or stop, and updateUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
            }

            if (seekBar == null) {
                return;
            }

			int progress = audioService.getCurrentPosition();
			// -1 means no position is known, and the time label is reset to "0:00".
			if (progress != -1) {
				seekBar.setProgress(progress);
				
				// whenever there is a progress update, we want to make sure the time is also updated
				setCurrentTime(TimeFormat.format(progress));
			} else {
				seekBar.setProgress(progress);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Finds the seek bar if it was dropped, then zeroes the bar and the time label.
	 */
	private void resetProgressDisplay() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * The manager reads the list from its static field, so it must be set before the service
	 * starts. The intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev331365.app1001184.Audio558659.PlaylistManager.action.SAVE",
				null, this, Audio558659_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME", "Audio558659_playlist.json");
		Audio558659_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, final Intent intent) {
		}
	}

	/**
	 * Applies player broadcasts to the controls, but only while the service plays the list shown
	 * here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();

			// Ignore all broadcasts from playlists that are not shown here.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev331365.app1001184.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.STATE");
				intent.getIntExtra("com.mivorio.dev331365.app1001184.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

				switch (state) {
					// Preparing: shows the new title and the pause button, and resets the progress
					// display.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetProgressDisplay();
						updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears a real track title but keeps the "no track" placeholder.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

					case Playing:
						updateUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused: the play button returns and the current time starts blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					default:
						break;
				}
				// Rows are redrawn after every state change, so their playing marks follow the
				// player.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev331365.app1001184.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev331365.app1001184.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
            } else if ("com.mivorio.dev331365.app1001184.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText =
                        intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped) {

                    if (Audio558659.this.statusText != null &&
                            !Audio558659.this.statusText.equals(
                                    getString(R.string.no_track))) {

                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
			} else if (!"com.mivorio.dev331365.app1001184.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev331365.app1001184.broadcast.ERROR".equals(action)) {
				// ERROR shows its message in the title line; TRACK_CHANGED is ignored here.
				String errorMessage =
						intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Looks up the seek bar again and redraws the whole control strip. When the service does not
	 * play this list, everything resets to the idle state. Otherwise the bar, the times and the
	 * title follow the service, the updater restarts while playing, and a seek listener is
	 * attached.
	 */
	private void updateUi() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter =
                        recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
				seekBar.setEnabled(true);
				
				// if the player is already playing something, the seekbar needs
				// to be updated and the progressUpdater must be re-launched
				if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, in the same unit that
                    // getCurrentPosition reports.
                    seekBar.setMax(audioService.getDuration());
					// The service's now-playing text is used only when no real title is shown yet.
					if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					if (progress == -1) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					} else {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.format(progress));
					}
					// -1 means the duration is unknown, so "0:00" is shown.
					int duration = audioService.getDuration();
					if (duration == -1) {
						setTotalTime("0:00");
					} else {
						setTotalTime(TimeFormat.format(duration));
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only user drags seek, and only while the service plays this list. The
						// time label follows the drag in every case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

    /**
     * On connect: take the service, refresh the controls, and restart blinking if it is paused on
     * this list. Then bring the two sides onto one list: an empty service gets the local list, and
     * the same playlist makes the screen adopt the service's list object. Finally run any pending
     * auto play and redraw the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is assumed to be a ServiceBinder; its reference may yield null, which every
			// use below checks.
			audioService =
					(AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateUi();

			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

            // The service and this activity have to end up with the same playlist.
            if (playlist != null && audioService != null) {
                Playlist playlistToReplace = audioService.getPlaylist();
                // A service with no tracks simply takes this screen's list, with auto play off.
                if (playlistToReplace == null || playlistToReplace.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
					audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(playlistToReplace)) {

                        // The service's own list object is adopted, since it carries the live
                        // current index and state.
                        playlist = playlistToReplace;
                        audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter =
                                (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistToReplace);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoStart = false;
				} else if (pendingAutoStart) {
					playTrack(0);
                    pendingAutoStart = false;
                }
            }

            // Redrawn here because getShuffleMode and getRepeatMode may now fall back to the
            // service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

		// Only the flag is cleared; audioService keeps its reference.
		@Override
		public void onServiceDisconnected(ComponentName className) {
            // keep track that we are disconnected
            serviceBound = false;
        }
    };

    /**
     * On connect it selects "audio_cache.dat", then calls mergeAndDelete with this screen's cache
     * file name, then starts the cache check. The disconnect callback clears the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService =
					(AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.select("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio558659_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// With the flag cleared, startCacheSync skips further checks until the service
			// connects again.
			cacheServiceBound = false;
			playlistLoadTask = null;
		}
	};

	/**
	 * Checks the cache entries of the shown playlist against their files, once the cache service
	 * is bound: when it connects and whenever a loaded or expanded playlist arrives.
	 */
	private void startCacheSync() {
		if (!cacheServiceBound)
			return;
		// A new task replaces the field each time, and it reads the activity's fields from its
		// background thread.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * "no track" placeholder.
     */
    private String statusText;

    /**
     Set the text to show the player status.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not created yet, the
     * request is remembered instead.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet, so this is done when it is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a remembered request, so a menu created later does not show the progress.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Makes trackIndex current locally, then asks the service to play it with the local list. It
     * does nothing if the adapter has no item at that index or the service is not connected. If
     * the binding is gone it binds again with the play intent; otherwise the controls refresh.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem =
                adapter != null ?
                        adapter.getItem(trackIndex) : null;

        if (audioItem == null)
            return;

        if (audioService == null)
            return;

        audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev331365.app1001184.extra.TRACK_INDEX", trackIndex);
        startService(intent);

		// Cleared so the next title update looks the view up again.
		trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateUi();
        }
    }

    /**
     * Runs in the background and reconciles the cache entries of the shown list with the files on
     * disk and with the player. It returns whether rows need redrawing, and onPostExecute does the
     * redraw on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio558659 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean notify = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isAvailable();
                boolean cachingAvailable = NetworkState.isCachingAvailable();

                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list plays, a placeholder item stands in for the playing track.
                    // isCurrentTrack is acted on only together with playlistPlaying.
                    AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    for (int i = 0; (i < len) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String originalUrl = item.url;
                        boolean isCurrentTrack = item.matches(playingItem);
                        // Only URLs the cache service tracks have an entry to check.
                        if (activity.audioCacheService.isTracked(originalUrl)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(originalUrl);

                            // Fix up items whose cached file has gone missing.
                            if (cacheItem.flagged) {
                                // A flagged entry is unflagged when the network is down or its
                                // file is missing.
                                if (!(networkAvailable && activity.isCacheFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(originalUrl, false);
                                    notify = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                // A downloaded, unflagged entry is flagged when its file exists
                                // and the network is up; otherwise it is reset to NONE.
                                if (networkAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(originalUrl, true);
                                } else {
                                    activity.audioCacheService.setItemState(originalUrl, CacheItem.State.NONE);
                                }
                                notify = true;
                            }

                            CacheItem.State originalState = cacheItem.state;
                            // Queued downloads are enqueued again when caching is available, but
                            // only for cacheable tracks that are not live streams.
                            if (cachingAvailable && originalState == CacheItem.State.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.url);
                                }
                            } else if ((originalState == CacheItem.State.PLAYING ||
                                    originalState == CacheItem.State.STREAMING) &&
                                    (!playlistPlaying || !isCurrentTrack)) {
                                // A PLAYING or STREAMING mark left on a row that is not the
                                // current track is turned into STOPPED.
                                activity.audioCacheService.setItemState(
                                        originalUrl, CacheItem.State.STOPPED);
                                notify = true;
                            }
                        }
                        // Mark the current song with the player state.
                        if (playlistPlaying && isCurrentTrack) {
                            // The current row gets STREAMING, PLAYING or PAUSED from the service's
                            // state. Other service states leave its mark as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(originalUrl, CacheItem.State.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(originalUrl, CacheItem.State.PLAYING);
                                }
                                notify = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(originalUrl, CacheItem.State.PAUSED);
                                notify = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and file checks run, with no player states.
                    int len = activity.playlist.size();
                    for (int i = 0; (i < len) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String originalUrl = item.url;
                        if (activity.audioCacheService.isTracked(originalUrl)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(originalUrl);
                            if (cacheItem.flagged) {
                                if (networkAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(originalUrl, false);
                            } else {
                                // An unflagged entry is checked only once it is DOWNLOADED.
                                if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                    continue;
                                }
                                if (networkAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(originalUrl, true);
                                } else {
                                    activity.audioCacheService.setItemState(originalUrl, CacheItem.State.NONE);
                                }
                            }
                            notify = true;
                        }
                    }
                }
            }
            return notify;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean notify = (Boolean)result;
            // A cancelled task, or a recycler that is already gone, skips the redraw.
            if (!isCancelled() && notify && activity.recycler != null) {
                RecyclerView.Adapter adapter =
                        activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
