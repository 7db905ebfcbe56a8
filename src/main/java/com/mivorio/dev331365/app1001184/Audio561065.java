/*
 * Shows an audio playlist drawn from resource arrays, with transport controls and a per-track
 * context menu, and sends playback commands as intents to a bound AudioService and download
 * requests to a bound AudioCacheService. The playlist is either built at once from the arrays or
 * comes from Audio561065_PlaylistManager, whose local broadcasts deliver it to be merged into the
 * audio service, listed, and checked against cached files by CacheSyncTask. onStart binds both
 * services and registers the receivers; onStop may save, then cancels the sync, unbinds and
 * unregisters. Shuffle and repeat modes persist in shared preferences. Sound-setting requests pass
 * through write-settings and storage-permission steps, carried by pendingType and pendingIndex.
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
 * Acts as its own click listener for the control buttons and as the track-tap and context-menu
 * listener of the PlaylistAdapter built in refreshList, which receives this instance three times.
 * Most UI updates assume recyclerView is already set, so onCreate must run before any callback
 * that reaches getAdapter.
 */
public class Audio561065 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about reachability with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with R.string.no_track to decide whether a new now-playing text may replace it,
     * and it survives recreation through the "StatusText" instance-state key.
     */
    private String statusText;
    private int themeColor;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. It stays null until that
     * dialog is first created, so onPrepareDialog and onSaveInstanceState check it before looking
     * up child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info ScrollView. onSaveInstanceState captures it from the live
     * view and onPrepareDialog reapplies it through a posted scrollTo, but only when a description
     * section is shown; showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what the track-info dialog displays: fillTrackInfo writes them,
     * onPrepareDialog shows a section for each non-empty one, and each is saved and restored under
     * its own instance-state key so a recreated activity can rebuild the dialog without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoGenre;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. It gates filling the
     * dialog in onPrepareDialog and capturing its scroll on save, and when restored as true it
     * makes onCreate ask the playlist manager for the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate reads the accent colour.
     */
    int accentColor = -1;
    /**
     * Non-null while a track-info fetch is pending. It is saved as a parcelable under
     * "GettingTrackInfo", and finding it on restore also forces a max-age-0 playlist load;
     * showTrackInfo, clearTrackInfoRequest, cancelling the progress dialog and onDestroy set it
     * back to null.
     */
    AudioItem pendingItem; // Item that we're getting track info for
    /**
     * The background task fetching track info, one of Downloader, MetadataLoadTask or
     * LocalTrackInfoTask, chosen in onPrepareDialog. Cancelling the progress dialog or destroying
     * the activity cancels it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * The stream location isNewBadHtml compares against; a live stream whose location equals it
     * gets an empty result at once instead of a new download. It is carried across recreation
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource track list needs expansion by the playlist manager. When true the
     * playlist arrives by broadcast, onRestart may reload or re-expand it and onStop may save it;
     * when false onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * pendingType holds the context-menu group id of a sound request waiting on a permission,
     * pendingIndex the track position; -1 in either means nothing is pending. The type is also
     * used as the permission request code so onRequestPermissionsResult can map the answer back to
     * a sound type.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared on
     * each onPause.
     */
    private boolean retaining;

    /**
     * Set in onCreate and assumed non-null by most methods that call getAdapter; refreshList and
     * CacheSyncTask.onPostExecute are the places that check it for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, captured in onCreateOptionsMenu when needRefreshAction is true and
     * null otherwise or before the menu exists; showRefreshAction and hideRefreshAction expand or
     * collapse its action view to show progress.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before refreshItem existed; onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate derives it from
     * playlistExpandable on a fresh start, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * When true, track 0 starts playing once both the service and the playlist are available, in
     * onServiceConnected or in refreshList, and each clears it once handled. onCreate starts it at
     * false.
     */
    private boolean pendingAutoStart;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, after which this field and the service refer
     * to one object.
     */
    private Playlist playlist;
    private CacheApi cacheApi;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder's serviceRef when playerConnection connects; null before that and
     * after onDestroy. onServiceDisconnected clears serviceBound but leaves this reference in
     * place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True while cacheConnection is connected; startCacheSync does nothing when it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Views looked up lazily by id and cached. onStop nulls titleView and seekBar, and playTrack
     * nulls titleView, so the next access looks them up again; refreshPlayerView also treats a
     * null titleView as a reason to rewrite the title.
     */
    private SeekBar seekBar;
    private TextView titleView, timeCurrent, timeTotal;
    private ImageButton playButton, pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * serviceBinding is true from a bindService call until onStop; serviceBound is true between
     * connection and disconnection or onStop. onStart binds only when both are false, which keeps
     * a second binding from starting while one is still connecting.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each of these gates one context-menu entry and its handler in onContextItemSelected; all
     * start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;

    /**
     * The visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the
     * track-info display, run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    // Theme-related
    private int activeColor = -536870913; // Active icons and text
    private int inactiveColor = -536870913; // Inactive icons and text

    // Play this track immediately
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for a track. The title is followed by whichever of album, artist and
     * year are present, in that order, comma-separated in brackets. Streams also get their
     * location, and with no title only the location is used. The result always goes through
     * R.string.listening_to. Example: title "Intro", no album, artist "Band", year "1999" gives
     * "Intro (Band, 1999)"; as a stream at location L it gives "Intro (Band, 1999) L".
     */
    private String describeItem(AudioItem item) {
        // Starts empty so a null item, or one with neither title nor location, still reaches the
        // formatting step with an empty argument.
        String description = "";

        if (item != null) {
            String title = item.title;
            // An empty title counts as missing and falls to the location-only branch below.
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";

                    // Example: album "A", no artist and year "2001" append " (A, 2001)" to the
                    // title; album with artist and year gives " (A, B, 2001)".
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) title += ", " + year;
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                description = title;
                // isUrlShareable decides whether the location is appended; description is
                // non-empty here because the title is, so a space always separates the two.
                if (item.isUrlShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.url;
                }
            } else {
                String location = item.url;
                if (location != null && location.length() > 0) {
                    description = item.url;
                }
            }
        }

        description = getString(R.string.listening_to, description);

        return description;
    }

    // Request storage permission for set ringtone/notification/alarm
    private void requestStoragePermission(final int type, int index) {
        // Recorded first because the rationale dialog's listeners and onRequestPermissionsResult
        // read these fields later, not the parameters.
        pendingType = type;
        pendingIndex = index;

        // Without the storage permission, either a rationale dialog or a direct request follows;
        // in both cases the sound is set later in onRequestPermissionsResult, keyed by the type
        // passed as request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we display a message?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // OK repeats the permission request using pendingType as request code; any other
                // button abandons the request by resetting both pending fields.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Try requesting the permission
                                ActivityCompat.requestPermissions(Audio561065.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User doesn't want to give us permission; cancel
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Dialog cancelled; cancel the operation
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        };

                // Ask the user to grant permission
                String message = getString(R.string.file_save_permission_request);
                showConfirm(message, listener, cancelListener);

            } else {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: set the sound right away. Types other than the three sound
            // groups fall through and only clear the pending state.
            switch (type) {
                case TRACK_RINGTONE_GROUP_ID:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case TRACK_NOTIFICATION_SOUND_GROUP_ID:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case TRACK_ALARM_SOUND_GROUP_ID:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMilliSecs
     * as the maximum-age extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers an expand. onCreate passes a day or 0, onRestart a day.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev331365.app1001184.Audio561065.PlaylistManager.action.LOAD",
                null, this, Audio561065_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME",
                "Audio561065_playlist.json");
        loadIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(loadIntent);
    }

    /**
     * Builds the analytics event name by lowercasing "Audio" and appending "_event", giving
     * "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * External storage counts as usable only in the MEDIA_MOUNTED state; read-only and unmounted
     * states fail the comparison.
     */
    private static boolean canUseStorage() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Runs checks in order and shows a long toast for the first that fails: storage mounted,
     * playlist present, position valid, track not a live stream, and for ringtones a phone radio.
     * Only when all pass does SetRingtoneService receive the item, the playlist folder and the
     * RingtoneManager type. Example: a ringtone request on a device reporting PHONE_TYPE_NONE ends
     * with the Wi-Fi message.
     */
    private void setSound(int position, int type) {
        if (!canUseStorage()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            soundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev331365.app1001184.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev331365.app1001184.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev331365.app1001184.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            } else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException, so callers must pass one of the three handled types.
     */
    private String soundTypeName(int type) {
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

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Each tick applies blinkVisible and then flips it, so the current time alternates between
     * shown and hidden. blinkVisible starts false, so the first tick hides the time. resetBlink
     * stops it and forces the time visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;

                timeCurrent.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the position once per run, shows it on the seek bar and as text, and reposts itself
     * every 1000 ms while the service reports playing; once playback stops it stops rescheduling.
     * A position of -1 is passed to the seek bar and shown as "0:00". refreshPlayerView starts the
     * cycle.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionText = TimeFormat.format(position);
                        setCurrentTime(positionText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection to AudioService. On connect it reconciles playlists, refreshes the controls,
     * restarts blinking for a player paused on this playlist, and performs any pending auto-play;
     * the shuffle and repeat icons are refreshed last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerView();

            // Blink the current time while the player is paused on our playlist
            if (audioService != null && isServicePlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) blinker.start();
            }

            // Three cases: the service already plays the same playlist, so its instance is adopted
            // here and in the adapter; the service has no playlist or an empty one, so this one is
            // handed over; or it plays a different playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Nothing set yet; set playlist and startPosition
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Should we auto-play?
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoStart = false;
                } else if (pendingAutoStart) {
                    playTrack(0);
                    pendingAutoStart = false;
                }
            }

            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Checks the cache entries of the shown playlist against their files, once the cache service
     * is bound: when it connects and whenever a loaded or expanded playlist arrives.
     */
    private void startCacheSync() {
        // Each call starts a new task and stores it in cacheSyncTask, so onStop cancels the most
        // recent one.
        if (!cacheBound) {
            return;
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Connection to AudioCacheService. select runs before mergeAndDelete, and both before the
     * first startCacheSync. Disconnection clears cacheBound, so later sync requests are skipped,
     * and clears cacheApi.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            audioCacheService.select("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio561065_cache.dat");

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * The item title gains the stream's song title after a blank line. Example: item "Radio X"
     * with song "Tune" gives "Radio X", two line separators, then "Tune". The status block lists
     * online or offline (a non-zero streamStatus means online), then listeners, peak, maximum and
     * bitrate. Artist, album and year are always emptied, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;

        // Both null and the value of DownloadResult.empty() take the plain branch; the comparison
        // with empty() is by reference.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;

            // Example: streamStatus 1 with 12 current and 10 unique listeners, peak 40, maximum
            // 100 and bitrate 128 gives five lines: the online text, then the four formatted
            // counts.
            shoutcast = getString(result.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Package-visible; onPrepareDialog also calls it with DownloadResult.empty() for a stream it
     * will not fetch. Request state is cleared at once, but the dialog work is posted to the
     * handler, so removing the progress dialog, filling the fields and showing the info dialog run
     * on the main thread in that order. showingTrackInfo is set before showDialog because
     * onPrepareDialog fills views only when it is true.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling each for
     * SHUFFLE, then redraws the list and icon and commits the mode under "PLAYLIST_MODE", which
     * currentShuffleMode reads first. A null or empty message skips the toast, as the options-menu
     * path uses.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // When hasSameOrder reports the service list is the local one, it was already shuffled above and
        // is not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only tints the current drawable with the active colour; SEQUENTIAL and any other
     * mode reset the plain shuffle drawable and tint it with the dimmed colour. A missing
     * indicator view makes this a no-op.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // No top-level shuffle button; look for indicator
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Passes the mode to the service through its setter and to the local playlist field, updates
     * the indicator, and commits it under "REPEAT_MODE" so currentRepeatMode returns it from then
     * on. As with shuffle, a null message suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF, ALL_TRACKS and unknown modes use the plain
     * repeat drawable. OFF and unknown modes end tinted with the dimmed colour, the other two with
     * the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // No top-level repeat button; look for indicator
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Used before the storage step when the app may not write system settings. OK opens the system
     * write-settings screen for this package with WRITE_SETTINGS_REQUEST_CODE, and
     * onActivityResult resumes with requestStoragePermission if access was granted; any other
     * answer or cancelling clears the pending request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        // Ask the user to grant permission
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Try requesting the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev331365.app1001184");
                        intent.setData(uri);
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User doesn't want to give us permission; cancel
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Dialog cancelled; cancel the operation
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showConfirm(message, listener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by whichButton; dismissing the
     * dialog without a button reaches cancelListener instead.
     */
    private void showConfirm(String message,
                             DialogInterface.OnClickListener listener,
                             DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Looks the view up on first use and caches it; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String timeText) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(timeText);
        }
    }

    /**
     * Same lazy lookup and caching for the total-time view.
     */
    private void setTotalTime(String timeText) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotal != null) {
            timeTotal.setText(timeText);
        }
    }

    /**
     * The pause button shows only while the service is playing from this activity's playlist;
     * otherwise the play button shows, so when both views exist exactly one is visible. Example:
     * the service playing another playlist with isPlaying true still shows play here.
     */
    private void updatePlayPause(boolean isPlaying) {
        boolean playing = isPlaying && isServicePlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text can be saved and
     * restored after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Moves the local cursor to index, then fetches the item from the adapter and stops if there
     * is none. With a service it hands over the playlist, sends the play action with the index as
     * TRACK_INDEX, and binds if no connection is up; when already bound it refreshes the controls
     * directly. Without a service only the local cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev331365.app1001184.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear title until we get a onServiceNowPlayingTextChanged call
            titleView = null;

            // Bind to service if necessary
            if (!serviceBound) {
                // serviceBinding marks the bind in progress so onStart does not start another.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Otherwise, update UI
                refreshPlayerView();
            }
        }
    }

    /**
     * Publishes a playlist built from an expander carrying the id, current modes and class name as
     * the manager's current playlist, then asks the manager to expand the resource arrays and save
     * the result under the playlist file. PLAYLIST_EXPANDED hides the progress shown here, as does
     * an ERROR broadcast with status ERROR_EXPANDING.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev331365.app1001184.Audio561065.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio561065_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio561065/playlist_7";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.playlistId = getClass().getName();

        // Set as the "current" playlist
        Audio561065_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio561065_track_files);
        expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio561065_track_titles);
        expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio561065_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio561065_track_types);
        expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME",
                "Audio561065_playlist.json");
        expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Sets the local playlist as the manager's current playlist before starting the SAVE action
     * for the same file name that load and expand use; the intent itself carries only the file
     * name.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev331365.app1001184.Audio561065.PlaylistManager.action.SAVE",
                null, this, Audio561065_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME",
                "Audio561065_playlist.json");

        Audio561065_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is created on first use with
     * empty text and then updated.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the service gives exists. It runs on the sync task's background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hand the loaded playlist to the audio service, keeping the playing position
    private void mergeServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing unless the service is bound and a playlist was loaded. When the service
        // already has a playlist, the index repair below runs only if that playlist does not match
        // the current local one but is the same playlist as the loaded one; a different playlist
        // returns early without handing anything over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // Retain currently playing index (if playing or paused)
                    int playingIndex = servicePlaylist.getCurrentIndex();

                    // If current index doesn't match the current track,
                    // find the playing track in the loaded playlist.
                    if (playingIndex == -1 ||
                            !AudioItem.isSameTrack(loadedPlaylist.getItem(playingIndex),
                                    audioService.getCurrentItem())) {
                        // The index is -1, or the loaded list holds another track there than
                        // the player. Look that track up in the loaded list by item first, then by
                        // location. With no current item the index stays -1.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playingIndex = loadedPlaylist.indexOf(item);
                            if (playingIndex == -1) {
                                playingIndex = loadedPlaylist.indexOf(item.url);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // If we got a match, set that index in the local playlist.
                    if (loadedPlaylist.isValidIndex(playingIndex)) {
                        // Example: the service is at index 3 but the loaded list now holds that
                        // track at 5; the lookup finds 5, so the loaded playlist's current index
                        // becomes 5. An index of -1 leaves the loaded playlist's index unchanged.
                        loadedPlaylist.setCurrentIndex(playingIndex);
                    }
                }

                // The loaded playlist takes over the player's state, which saveListPosition later
                // writes as "playerState".
                loadedPlaylist.playerState = audioService.getState();
            }

            // Reached after the index merge and also when the service had no playlist. Every
            // hand-over in this class resets startPosition to 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the audio service's local broadcasts and ignores all of them unless the service is
     * playing from this activity's playlist. onStart registers it and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylist()) return;

            if ("com.mivorio.dev331365.app1001184.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.STATE");
                intent.getIntExtra("com.mivorio.dev331365.app1001184.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws for a missing or unknown state name, so STATE_CHANGED must
                // always carry a valid state. After the switch the list is redrawn for every
                // state.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Playing:
                        refreshPlayerView();
                        updatePlayPause(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPause(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        resetBlink();
                        // The title is blanked on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        resetBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev331365.app1001184.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev331365.app1001184.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionText = TimeFormat.format(position);
                    setCurrentTime(positionText);
                }
            } else if ("com.mivorio.dev331365.app1001184.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev331365.app1001184.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev331365.app1001184.broadcast.ERROR".equals(action)) {
                // Display the error message
                String errorMessage = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Nothing to do for either result
            if ("com.mivorio.dev331365.app1001184.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev331365.app1001184.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background reconciliation of the cache service's entries with the files on disk for every
     * track in the activity's playlist. It reads the activity's fields directly and returns a
     * Boolean telling onPostExecute whether to redraw the list. Cancellation is checked before
     * each track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio561065 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // storageReady must hold for a cached file to count as present; downloadAllowed
                // gates starting queued downloads.
                boolean storageReady = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isCachingAvailable();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), and the
                    // isCurrentPlaylist tests below keep any match with it from counting.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged entry keeps its flag only while storage is ready and
                                // its file exists. An unflagged DOWNLOADED entry becomes flagged
                                // if its file exists, or drops back to NONE if not; either outcome
                                // counts as a change.
                                if (cacheItem.flagged) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        // File should have existed, but doesn't!
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        // File exists; mark as flagged
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // File should exist, but doesn't!
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.State cacheItemState = cacheItem.state;

                                // Separately from the flag repair, queued cacheable non-live items
                                // are handed to the download queue when caching is available, and
                                // a PLAYING or STREAMING entry that is not the current track of
                                // this playlist is reset to STOPPED. Example: track 2 left as
                                // PLAYING while the service plays track 5 becomes STOPPED.
                                if (downloadAllowed && cacheItemState == CacheItem.State.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        // Kick off the download
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                } else if ((cacheItemState == CacheItem.State.PLAYING ||
                                        cacheItemState == CacheItem.State.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Marked as playing but it's not the current track
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }

                            // If item matches current item, mirror the player state
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file repair runs. continue skips the
                    // change mark for flagged entries whose file exists and for unflagged entries
                    // not in DOWNLOADED state, so changed becomes true only when an entry was
                    // rewritten.
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.flagged) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // File should have existed, but doesn't!
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        // File exists; mark as flagged
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // File should exist, but doesn't!
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is unboxed here, so doInBackground must always return a Boolean.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts for this activity's playlist: a loaded or
     * expanded playlist replaces the local one, a failed load triggers an expand, and an expand
     * error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev331365.app1001184.Audio561065.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the local playlist is replaced, because isSamePlaylist must
                // compare the service's playlist with the old local one. Example: a service with
                // no playlist gives true, so the new playlist is handed over below.
                boolean replaceServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Read before the swap and written onto the loaded playlist, so a reload keeps the
                // current modes instead of whatever the loaded playlist carries.
                Playlist.RepeatMode existingRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio561065_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    // Replace playlist in audio service if one is loaded
                    mergeServicePlaylist(playlist);

                    // Update playlist UI
                    refreshList();
                    // Runs after refreshList so the sync checks the newly loaded playlist.
                    startCacheSync();

                    // Set updated states on main activity UI
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // Save audio playlist
                    savePlaylistFile();

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerView();

                    // Blink the current time while the player is paused on our playlist
                    if (audioService != null && isServicePlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev331365.app1001184.Audio561065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist isn't loaded. Kick off an expand.
                startPlaylistExpand();
            } else if ("com.mivorio.dev331365.app1001184.Audio561065.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The playlist was successfully expanded
                boolean replaceServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode existingRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio561065_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    // Replace playlist in audio service if one is loaded
                    mergeServicePlaylist(playlist);

                    // Update UI
                    refreshList();
                    startCacheSync();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hidden whether or not a playlist was obtained, ending the progress shown by
                // startPlaylistExpand.
                hideRefreshAction();
            } else if ("com.mivorio.dev331365.app1001184.Audio561065.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev331365.app1001184.Audio561065.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.mivorio.dev331365.app1001184.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // LoadStatus.valueOf throws on an unknown status name; ERROR_EXPANDING is the
                    // one status with an effect.
                    LoadStatus loadStatus = LoadStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The analytics title comes from the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio561065_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Dispatches the control buttons by view id. Play hands the playlist to the service and starts
     * it at the playlist's current index, or 0 without a playlist; prev and next go to the service
     * when it plays this playlist and otherwise only move the local cursor; the shuffle indicator
     * toggles and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev331365.app1001184.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                // Report analytics
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio561065");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isServicePlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveNext(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (currentRepeatMode()) {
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
        }
    }

    /**
     * Context items carry the track position as the item id and the action as the group id, as set
     * up in onCreateTrackContextMenu. Id -1 and unknown groups go to super. Every handled group returns
     * true, even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean reportPlay = false;

        switch (item.getGroupId()) {
            case TRACK_INFO_GROUP_ID:
                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Set pending item
                        pendingItem = audioItem;

                        // Display dialog
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            case TRACK_RINGTONE_GROUP_ID:
                // Without permission to write system settings the write-settings dialog comes
                // first; its result in onActivityResult continues into the storage-permission
                // step.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(TRACK_RINGTONE_GROUP_ID, position);
                    } else {
                        requestWriteSettings(TRACK_RINGTONE_GROUP_ID, position);
                    }
                }
                break;

            case TRACK_NOTIFICATION_SOUND_GROUP_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(TRACK_NOTIFICATION_SOUND_GROUP_ID, position);
                    } else {
                        requestWriteSettings(TRACK_NOTIFICATION_SOUND_GROUP_ID, position);
                    }
                }
                break;

            case TRACK_ALARM_SOUND_GROUP_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(TRACK_ALARM_SOUND_GROUP_ID, position);
                    } else {
                        requestWriteSettings(TRACK_ALARM_SOUND_GROUP_ID, position);
                    }
                }
                break;

            case TRACK_SHARE_GROUP_ID:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // describeItem wraps its text with listening_to, so the app-name
                            // fallback below applies only when that formatted text is empty.
                            String text = describeItem(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case TRACK_DOWNLOAD_AND_PLAY_GROUP_ID: {
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isCacheable() ||
                        audioItem.trackType.isLiveStream()) {
                    break;
                }

                // Two separate request codes are drawn from NotificationIds, one for the play
                // PendingIntent and one for the nested load PendingIntent, so the two are kept as
                // distinct PendingIntents.
                int requestCode = NotificationIds.nextId();

                // Set up the play intent
                Playlist currentPlaylist = playlist;
                String itemTitle = audioItem.title;

                // The play intent names AudioService directly and carries the track index, player
                // type 0, the playlist id, the manager's action prefix, the title when present,
                // and a PendingIntent that loads the playlist file. It is wrapped in a
                // PendingIntent and given to the cache service as its autoplay action.
                Intent playIntentObject = new Intent(
                        "com.mivorio.dev331365.app1001184.audio.action.PLAY",
                        null, this, AudioService.class);

                playIntentObject.putExtra("com.mivorio.dev331365.app1001184.extra.TRACK_INDEX", position);
                playIntentObject.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYER_TYPE", 0);

                if (currentPlaylist != null) {
                    playIntentObject.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }

                playIntentObject.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio561065_PlaylistManager.getActionPrefix());

                if (itemTitle != null && !itemTitle.isEmpty()) {
                    playIntentObject.putExtra("com.mivorio.dev331365.app1001184.extra.TITLE",
                            itemTitle);
                }

                Intent loadIntent = Audio561065_PlaylistManager.buildLoadIntent(this,
                        "Audio561065_playlist.json");
                playIntentObject.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                PendingIntent playIntent = PendingIntent.getService(
                        this, requestCode, playIntentObject, 0);
                if (playIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    break;
                }

                if (audioCacheService != null) {
                    // Queue the download and set the play action
                    audioCacheService.download(audioItem.url, false, true, playIntent);
                } else {
                    // Use an intent, because this needs to survive an activity shutdown.
                    Intent cacheIntent = new Intent(
                            "com.mivorio.dev331365.app1001184.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI",
                            audioItem.url);
                    cacheIntent.putExtra("com.mivorio.dev331365.app1001184.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.mivorio.dev331365.app1001184.extra.AUTOPLAY_INTENT",
                            playIntent);
                    startService(cacheIntent);
                }

                reportPlay = true;
                break;
            }

            case TRACK_DOWNLOAD_TRACK_GROUP_ID:
                // Without a bound cache service the request goes as a DOWNLOAD intent with
                // AUTOPLAY false; with one, the location is enqueued directly. Live streams and
                // non-cacheable items are ignored.
                if (playlist != null) {
                    // Queue the item up...
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent getUriIntent = new Intent(
                                    "com.mivorio.dev331365.app1001184.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            getUriIntent.putExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI",
                                    audioItem.url);
                            getUriIntent.putExtra("com.mivorio.dev331365.app1001184.extra.AUTOPLAY", false);
                            startService(getUriIntent);
                        } else {
                            // Service is running; enqueue item
                            audioCacheService.enqueueDownload(audioItem.url);
                        }
                    }
                }
                break;

            case TRACK_CANCEL_DOWNLOAD_GROUP_ID:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        // Cancel download (or remove item from queue)
                        audioCacheService.cancelDownload(cancelItem.url);
                    }
                }
                break;

            case TRACK_PLAY_GROUP_ID:
            case TRACK_PLAY_NOW_GROUP_ID:
                // Play item immediately
                playTrack(position);
                reportPlay = true;
                break;

            case TRACK_PAUSE_ITEM_GROUP_ID:
                // Pausing applies only to the current track of the playlist the service is
                // playing; any other position is ignored, though the method still returns true.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(position)) {
                    // item is same as current item, same list; pause
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case TRACK_STOP_ITEM_GROUP_ID:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(position)) {
                    // item is same as current item, same list; stop
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case TRACK_RESET_ITEM_GROUP_ID:
                // For the playing track the service seeks to 0 and the cached progress is reset;
                // for other tracks only the cached progress is reset, which needs the cache
                // service. The list is redrawn only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        // item is same as current item, same list; seek to 0:00
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        // reset item cache state progress
                        audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case TRACK_DELETE_CACHED_ITEM_GROUP_ID:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        // As with downloads, deletion goes through an intent when the cache
                        // service is not bound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev331365.app1001184.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI",
                                    deleteItem.url);
                            startService(deleteIntent);
                        } else {
                            // Service is running; delete item
                            audioCacheService.delete(deleteItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Play actions are reported once here, after the switch.
        if (reportPlay) {
            // Report analytics
            eventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio561065");
        }

        return true;
    }

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Builds the controls and list, restores saved state, then obtains the playlist: if the
     * manager is already loading or expanding it waits for that broadcast; otherwise an expandable
     * list is loaded through the manager and a plain one is built from the resource arrays at
     * once. Ad loading, the initial rotation and the theme colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio561065_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file. If inflation
            // yields nothing the stub is hidden.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaced only while still -1.
        if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);

        boolean restoringTrackInfo = false;

        // Keys here must match those written in onSaveInstanceState. A restored pendingItem or an
        // open track-info dialog marks restoringTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent; consumed by onServiceConnected or refreshList.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoStart = false;

        if (Audio561065_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start expandability is computed and copied into needRefreshAction; after
            // recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio561065_track_types,
                        R.array.Audio561065_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio561065_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio561065_track_types,
                    R.array.Audio561065_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a cached playlist up to a day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio561065/playlist_7";

                Playlist.PlaylistExpander resources = expander.fromResources(this,
                        R.array.Audio561065_track_files,
                        R.array.Audio561065_track_titles,
                        R.array.Audio561065_track_descriptions,
                        R.array.Audio561065_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = currentShuffleMode();
                resources.repeatMode = currentRepeatMode();
                resources.playlistId = getClass().getName();

                // A non-expandable list is complete straight from resources, so it is shown at
                // once without the manager.
                playlist = resources.build();

                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 makes applyThemeColor derive colours from the toolbar theme; onToolbarSwatchReady may
        // apply them again later.
        applyThemeColor(-1);
    }

    /**
     * Binds the audio and cache services unless a binding exists or is under way, registers the
     * three local receivers if not already registered, and refreshes the controls, which show the
     * idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.mivorio.dev331365.app1001184.audio.action.START",
                    null, this, AudioService.class);

            serviceIntent.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache binding shares the serviceBinding guard with the audio binding.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev331365.app1001184.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev331365.app1001184.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev331365.app1001184.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev331365.app1001184.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev331365.app1001184.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Listen for ringtone broadcasts
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev331365.app1001184.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev331365.app1001184.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Listen for playlist loaded
            IntentFilter playlistReceiverFilter = new IntentFilter(
                    "com.mivorio.dev331365.app1001184.Audio561065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction(
                    "com.mivorio.dev331365.app1001184.Audio561065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction(
                    "com.mivorio.dev331365.app1001184.Audio561065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction(
                    "com.mivorio.dev331365.app1001184.Audio561065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction(
                    "com.mivorio.dev331365.app1001184.Audio561065.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistReceiverFilter);
            }
        }

        refreshPlayerView();
    }

    /**
     * A bar colour of -1 leaves the controls' background unchanged; the text colour is always
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        if (barColor != -1) {
            themeColor = barColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(themeColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * Sets activeColor from the given colour, or with -1 from the toolbar theme's control colour;
     * if no toolbar theme is defined activeColor keeps its previous value. inactiveColor is the
     * theme's dimmed version of activeColor, or equal to it without a theme. Buttons and texts get
     * activeColor and both indicators inactiveColor, regardless of mode, until updateShuffleIcon
     * or updateRepeatIcon next runs.
     */
    private void applyThemeColor(int toolbarColor) {
        if (toolbarColor == -1) {
            // Derive the text color from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = toolbarColor;
            }
        } else {
            activeColor = toolbarColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // No top-level shuffle or repeat buttons; look for indicators
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list scroll position, player state and current track are written on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retaining = false;
    }

    /**
     * Reloads the playlist when returning from the stopped state: EXPANDED status re-expands,
     * SAVED loads with a one-day maximum age, and other statuses leave the list as it is. Ads are
     * reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            LoadStatus loadStatus = Audio561065_PlaylistManager.readStatus(this);

            if (loadStatus == LoadStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (loadStatus == LoadStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is still saving or expanding, then cancels the sync
     * task, unbinds both services, unregisters the receivers, forgets cached views and hides the
     * refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean isBusy =
                    Audio561065_PlaylistManager.isSavingOrExpanding(this);

            if (!isBusy) {
                // Save current playlist
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service
        if (serviceBound || serviceBinding) {
            // A binding still connecting is undone too. serviceBinding is cleared after both
            // unbinds; onStart binds again only when both are false.
            unbindService(playerConnection);
            serviceBound = false;
        }
        // Guarded by serviceBinding as well, so a cache binding still connecting is also undone.
        if (cacheBound || serviceBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        serviceBinding = false;

        // Detach audio service receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Detach ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Detach playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear UI elems
        titleView = null;
        seekBar = null;

        // Hide the refresh action (if restart, will be re-triggered)
        hideRefreshAction();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * pendingItem and audioService are cleared after the task is cancelled and before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        // If an update is running, will leak context unless we cancel it
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The track-info scroll is taken from the live view only while that dialog shows; otherwise
     * the key is left out and onCreate falls back to 0. pendingItem is written only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);

        // Notice: pendingItem is restored in onCreate, like all other saved ivars
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the ad into the same container as onCreate when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before Android M there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Only needed in Marshmallow or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // True when the audio service is playing from this activity's playlist
    private boolean isServicePlaylist() {
        // Gates the controls, the audio broadcasts and blinking.
        return audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shuffle and repeat modes live in this private preferences file; the list position uses the
     * activity's own preferences instead.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(
                "com.mivorio.dev331365.app1001184.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * savedShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist and service
     * fallbacks apply only if no preferences object is available.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentShuffleMode = savedShuffleMode();

        if (currentShuffleMode == null) {
            currentShuffleMode =
                    playlist != null ? playlist.shuffleMode :
                            audioService != null ? audioService.getShuffleMode() :
                                    Playlist.ShuffleMode.SEQUENTIAL;
        }

        return currentShuffleMode;
    }

    /**
     * Same rule for repeat: the stored mode comes first and defaults to OFF, so the fallbacks
     * apply only without a preferences object.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode currentRepeatMode = savedRepeatMode();

        if (currentRepeatMode == null) {
            currentRepeatMode =
                    playlist != null ? playlist.repeatMode :
                            audioService != null ? audioService.getRepeatMode() :
                                    Playlist.RepeatMode.OFF;
        }

        return currentRepeatMode;
    }

    /**
     * Enum valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            String repeatModeId = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeId);
        }

        return repeatMode;
    }

    /**
     * Enum valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            String shuffleModeId = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeId);
        }

        return shuffleMode;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending = true;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }

        // Remember to show progress once the menu item exists
        startProgressWhenReady = pending;
    }

    /**
     * Also drops any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up afresh each time. With the service playing from this playlist, the bar
     * is enabled, its maximum and the times come from the service once prepared, the title is
     * filled if none or only the no-track text is shown, and the once-a-second updater starts when
     * playing; a seek listener is attached either way. Otherwise the controls reset to the idle
     * state and the list is redrawn.
     */
    private void refreshPlayerView() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isServicePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);

                    position = audioService.getDuration();
                    positionText = position != -1 ?
                            TimeFormat.format(position) : "0:00";
                    setTotalTime(positionText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String positionText = TimeFormat.format(progress);
                            setCurrentTime(positionText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });

                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter once, later just swapping the playlist, and restores the saved scroll
     * position. With both playlist and service present it handles auto-play: autoPlayTrack or, if
     * pendingAutoStart, track 0 starts only when the service is stopped or paused on another
     * playlist. Example: autoPlayTrack 2 while the service plays this playlist starts nothing, yet
     * autoPlayTrack is cleared.
     */
    private void refreshList() {
        // Don't refresh if we don't have a recycler view
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio561065));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            // Can't autoplay anything without a playlist or service
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else {
            if (!pendingAutoStart) {
                return;
            }

            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(0);
            }
        }

        pendingAutoStart = false;
    }

    /**
     * Defaults to the top when no position was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int positionIndex = prefs.getInt("listIndex", 0);

            LinearLayoutManager layoutManager = this.layoutManager;
            if (layoutManager != null) {
                // Seek to the user's position
                layoutManager.scrollToPosition(positionIndex);
            }
        }
    }

    /**
     * NO_POSITION, when no item is completely visible, is stored as 0.
     */
    private void saveListPosition() {
        LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) return;

        playTrack(position);

        // Report analytics
        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio561065");
    }

    /**
     * Each entry uses the track position as its item id and the action as its group id, which
     * onContextItemSelected relies on. The ringtone entry also requires a phone radio, matching
     * the check setSound makes.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                String title = audioItem.title;
                menu.setHeaderTitle(title);
                menu.add(TRACK_INFO_GROUP_ID, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(TRACK_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(TRACK_NOTIFICATION_SOUND_GROUP_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(TRACK_ALARM_SOUND_GROUP_ID, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(TRACK_SHARE_GROUP_ID, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context-menu group ids. The three sound ids double as permission request codes in
     * requestStoragePermission and onRequestPermissionsResult, so they must stay distinct from
     * other request codes reaching that callback.
     */
    private static final int TRACK_RINGTONE_GROUP_ID         = 1;
    private static final int TRACK_NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int TRACK_ALARM_SOUND_GROUP_ID      = 3;
    private static final int TRACK_SHARE_GROUP_ID            = 4;
    private static final int TRACK_INFO_GROUP_ID             = 6;

    // Cache submenu
    private static final int TRACK_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int TRACK_DOWNLOAD_TRACK_GROUP_ID   = 12;
    private static final int TRACK_CANCEL_DOWNLOAD_GROUP_ID  = 13;
    private static final int TRACK_PLAY_GROUP_ID             = 14;
    private static final int TRACK_PLAY_NOW_GROUP_ID         = 15;
    private static final int TRACK_DELETE_CACHED_ITEM_GROUP_ID = 19;

    // Player control items
    private static final int TRACK_PAUSE_ITEM_GROUP_ID       = 16;
    private static final int TRACK_STOP_ITEM_GROUP_ID        = 17;
    private static final int TRACK_RESET_ITEM_GROUP_ID       = 18;

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu is prepared; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int id = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        Playlist.RepeatMode currentRepeatMode = currentRepeatMode();

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (currentRepeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is kept only when shareMenuVisible; the refresh item only when
     * needRefreshAction, in which case it is captured and a remembered progress request is
     * replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * consumed decides whether the base class also gets the item. Shuffle entries leave it false,
     * and repeat entries leave it false without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Save list position; re-expand playlist
                saveListPosition();
                startPlaylistExpand();
                // Report analytics
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio561065");
                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;

            case R.id.share:
                String text = "";
                // Share text: the now-playing text plus a shareable location when the service is
                // prepared, else describeItem of the playlist's current track, else the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Nothing playing; just get the current item on the playlist
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                consumed = true;
                break;

            // Scrolls to the current track, or shows a toast when there is none; both count as
            // consumed.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    consumed = true;
                    break;
                }
                Toast.makeText(Audio561065.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                consumed = true;
                break;

            default:
                break;
        }

        return consumed ? consumed : super.onOptionsItemSelected(item);
    }

    /**
     * Fills managed dialogs before display. The info dialog shows title, artist, album, year,
     * stream status and description, hiding the heading, line and text of each empty section; the
     * getting-info dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // An empty title shows the no-title text.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the view has laid out its
                                // new text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are downloaded unless their location equals lastBadHtml, in
                    // which case an empty result is shown at once. Assets are read through an
                    // asset file descriptor and other tracks by location. Each task reports
                    // through a listener built with this activity and the item.
                    if (item.trackType.isLiveStream()) {
                        if (isNewBadHtml(item.url)) {
                            pendingItem = item;
                            // A failed fetch keeps the stream in lastBadHtml and still opens the
                            // dialog, with no data.
                            Downloader downloader = new Downloader(new Audio561065_TrackDownloadListener(this, item));
                            infoTask = downloader;
                            downloader.execute(new String[]{item.url});
                        } else {
                            // No data
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoCallback listener = new Audio561065_TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                            infoTask = metadataTask;

                            try {
                                // Build the full path
                                String filePath = item.url;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    // Example: folder "music" and location "a.mp3" open
                                    // "music/a.mp3"; an empty folder leaves the location
                                    // unchanged.
                                    filePath = folder + "/" + filePath;
                                }

                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened the request state is cleared and
                                // the dialog is shown through a posted runnable.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio561065_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                            infoTask = localTask;
                            localTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item an error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audio561065_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Continues the sound request only when settings access was granted and a request is pending;
     * a denial clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        // Permission granted; continue
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    // If we didn't get permission to write settings, cancel
                    // the action.
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound's group id from requestStoragePermission; a grant sets the
     * sound for pendingIndex. The pending request is cleared afterwards in every case, including
     * codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case TRACK_RINGTONE_GROUP_ID:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case TRACK_NOTIFICATION_SOUND_GROUP_ID:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case TRACK_ALARM_SOUND_GROUP_ID:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Managed dialogs are created once per id and reused, so onPrepareDialog updates the same
     * trackInfoView each time. Both closing paths of the info dialog clear showingTrackInfo;
     * cancelling the progress dialog cancels the fetch and removes the dialog so a later request
     * builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_INFO:
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(
                        getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Does nothing until timeCurrent has been looked up.
     */
    private void resetBlink() {
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The track-info callbacks' steps: forget the pending request, as showTrackInfo does; empty
     * the year, which fillTrackInfo always empties and they do not fill; and start a new dialog at
     * the top. The genre they fill has no section in the dialog.
     */
    void clearTrackInfoRequest() {
        infoTask = null;
        pendingItem = null;
    }

    void clearTrackInfoYear() {
        trackInfoYear = "";
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Null never counts as new. Example: with lastBadHtml "X", "X" gives false and "Y" true.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
}
