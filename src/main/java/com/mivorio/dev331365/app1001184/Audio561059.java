/*
 * Shows an audio playlist with player controls and drives playback through a bound AudioService,
 * while a bound AudioCacheService records which tracks are downloaded, queued or playing. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio561059_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver, which passes
 * the result to the service and the list. The service reports state, position and title through
 * local broadcasts that AudioServiceReceiver turns into control updates. onStart binds both
 * services and registers the receivers, and onStop undoes both. Shuffle and repeat modes are kept
 * in a private preferences file that every mode lookup reads first.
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
 * Acts as the click listener for every player button and as the PlaylistAdapter's track-click and
 * context-menu listener, so each control path ends in one of this class's methods. Most state
 * lives in fields shared by lifecycle callbacks, service connections, broadcast receivers and the
 * background cache sync.
 */
public class Audio561059 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Used as the id of both the resource-built playlist in onCreate and the bare playlist handed
     * to the manager before an expand, so both paths produce playlists with the same id.
     */
    private static final String PLAYLIST_NAME = "Audio561059/playlist_6";
    /**
     * The file name the playlist manager is given on load, on save and for saving after an
     * expansion. The download path also puts it into a pending load intent, so the player can
     * reload the same file later.
     */
    private static final String PLAYLIST_FILENAME = "Audio561059_playlist.json";
    /**
     * The cache file the cache service selects on every connection, before the other cache file
     * name is passed to mergeAndDelete and before the first sync.
     */
    private static final String TEMP_CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. Passed as the maximum playlist age on a normal start
     * and in onRestart after a SAVED status; a start that restores a track-info dialog passes 0
     * instead.
     */
    private static final long MAX_AGE_ONE_DAY_MILLIS = 86400000L;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Each value must be
     * written and read under the same key, or that state is lost on recreation.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Context menu group ids. The menu item id carries the playlist position, and
     * onContextItemSelected switches on the group. The three SET_AS values also serve as runtime
     * permission request codes, which is how onRequestPermissionsResult tells the sound types
     * apart.
     */
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM_SOUND = 3;
    private static final int SHARE_TRACK = 4;
    private static final int TRACK_INFO = 6;
    private static final int ADD_TO_DOWNLOAD_QUEUE = 11;
    private static final int QUEUE_DOWNLOAD = 12;
    private static final int DELETE_FROM_DOWNLOAD_QUEUE = 13;
    private static final int PLAY_LIST_CONTEXT = 14;
    private static final int PLAY_TRACK_CONTEXT = 15;
    private static final int PAUSE_TRACK_CONTEXT = 16;
    private static final int STOP_TRACK_CONTEXT = 17;
    private static final int RESTART_PLAYBACK_CONTEXT = 18;
    private static final int DELETE_DOWNLOAD_CONTEXT = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Managed dialog ids passed to showDialog and dispatched in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Controls that talk to the
     * service check it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connecting until it disconnects or onStop runs; startCacheSync
     * does nothing while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recently started cache sync, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The track-info fields below are filled by showTrackInfo and read by onPrepareDialog when the
     * info dialog is shown. They are carried across recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is
     * shown and saved as a Parcelable. It is cleared once the info is shown, the asset cannot be
     * opened or the progress dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The URL that hasChangedHtml compares against. A live stream whose URL equals it is shown
     * without a new download. It is saved and restored with the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources. It
     * decides whether onStop saves the playlist and whether onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both playlist and service are present. The service
     * connection or refreshPlaylistView consumes it.
     */
    private boolean needsAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshButton runs before the options menu exists, so onCreateOptionsMenu can
     * start the progress view once it finds the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen. The dialog's OK button and cancelling it
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared together with the cache service when that service disconnects.
     */
    private CacheApi playbackWatcher;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.
     */
    int accentColor = -1;
    /**
     * The sound action and the track waiting for a permission step, with -1 meaning nothing is
     * pending. Every path that ends the wait, by success, refusal or cancel, resets both fields.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound becomes true once the player service connects. bindRequested stays true from
     * the bind call until onStop. It lets onStart skip a second bind while a connection is
     * pending, and lets onStop unbind a connection that has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the matching context-menu entries and their actions; each action checks its flag again
     * when it is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareInToolbar = false;
    /**
     * The visibility that the next blinker tick gives the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so the runnables posted to it run on the thread that
     * created it. The track-info flow posts its dialog work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * The track index from the launching intent's AutoPlayTrack extra; -1 means none. It is played
     * once both the service and the playlist are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service. On connect it refreshes the controls and restores the
     * paused blink. It then reconciles the two playlists and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The binder hands over a reference to the service instance; the null checks below
            // allow for that reference yielding null.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            // Marked bound before anything else runs, so a playTrack call further down takes its
            // already-bound branch.
            serviceBound = true;
            // Runs before the playlist handoff below, so it judges isCurrentPlaylistPlaying
            // against the playlist the service held when it connected.
            updatePlaybackUi();

            if (audioService != null)
            {
                // A service that is already paused on this screen's playlist gets the blinking
                // time display back, as a Paused broadcast would give it.
                if (isCurrentPlaylistPlaying())
                {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist sPlaylist = audioService.getPlaylist();
                // A service with no tracks takes this screen's playlist, from position 0 and
                // without auto-play, so a later play request has something to play.
                if (sPlaylist == null || sPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already runs the same playlist, the screen adopts the
                    // service's instance. Both then share one current index and state, and the
                    // list draws the service's progress. A different playlist in the service is
                    // left untouched.
                    if (playlist.isSamePlaylist(sPlaylist))
                    {
                        playlist = sPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(sPlaylist);
                        }
                    }
                }

                // A track named by the launching intent wins over a plain auto-play request. Both
                // requests are cleared, so a reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                }
                else if (needsAutoPlay)
                {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // The icons follow the saved modes, which getShuffleMode and getRepeatMode read from
            // preferences before they look at any playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Checks the cache entries of the shown playlist against their files, once the cache service
     * is bound: when it connects and whenever a loaded or expanded playlist arrives.
     */
    private void startCacheSync()
    {
        // Each call creates a new task. A task that is already running keeps going, and cacheTask
        // then refers only to the newest one, which is the one onStop cancels.
        if (!cacheBound)
        {
            return;
        }
        // An AsyncTask runs only once, so every sync needs a fresh task. The activity reference is
        // set before execute because doInBackground reads all of its state through it.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Connection to the cache service. On connect it chooses the cache file and starts the first
     * sync of the shown playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            // Both calls run before startCacheSync, so the first sync reads the cache state they
            // leave behind.
            audioCacheService.select(TEMP_CACHE_FILE_NAME);
            audioCacheService.mergeAndDelete("Audio561059_cache.dat");

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // playbackWatcher is dropped together with the cache service when that service
            // disconnects.
            playbackWatcher = null;
        }
    };

    /**
     * Toggles the current-time view on each tick, which makes the time blink while playback is
     * paused. Starting from blinkVisible false, the first tick hides the view and the second shows
     * it again. stopBlinking halts the toggling and forces the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Do what needs to be done on the next tick
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flip the state for next tick
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true, so the loop ends by itself when playback pauses or stops. updatePlaybackUi is what
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Both the service and the seek bar can be gone after onStop or onDestroy; a queued
            // run then just ends.
            if (audioService == null)
            {
                return;
            }
            if (progressBar == null)
            {
                return;
            }

            // The service returns -1 when it has no position, and the time then reads 0:00.
            int progress = audioService.getCurrentPosition();
            if (progress != -1)
            {
                progressBar.setProgress(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            }
            else
            {
                progressBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            // Checked after the update, so the tick that finds playback stopped still draws the
            // last position.
            if (audioService.isPlaying())
            {
                progressBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for one item. Title "Song" with artist "Band" and year "1999" gives
     * "Song (Band, 1999)". The URL is appended after a space when the item reports a shareable
     * URL. With no title the URL alone is used, and with neither the text is empty. The result
     * always passes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracketed part lists the non-empty values of artist, album and year in that
                // order, joined by ", ". For example, only an album "LP" and a year "2001" give
                // "Song (LP, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isUrlShareable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Called by the adapter for a tapped row; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio561059");
    }

    /**
     * Builds the context menu for one row. Every entry's item id is the row position and its group
     * is the action, which is how onContextItemSelected finds both again. Nothing is added for an
     * index outside the playlist.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; a null item only changes
                // the header.
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is left out on devices that hasTelephony reports as having no
            // phone radio.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts. Any other type throws
     * IllegalArgumentException, and the callers here pass only the three RingtoneManager types.
     */
    private String getSoundTypeLabel(int soundType)
    {
        int labelResId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(labelResId);
    }

    /**
     * Last step of the set-as-sound flow, reached after the permission steps. It checks storage,
     * playlist, item, stream type and telephony in that order, and toasts and stops at the first
     * failure. Otherwise it hands the item, the playlist folder and the type to
     * SetRingtoneService, whose outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int position, int soundType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An invalid index and a null item at a valid index give the same error toast.
        if (playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams are refused for every sound type.
        if (item.trackType.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtone requests are refused on devices without telephony, in line with the menu, which
        // leaves that entry out there.
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent service = new Intent(this, SetRingtoneService.class);
        service.putExtra("com.mivorio.dev331365.app1001184.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.mivorio.dev331365.app1001184.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.mivorio.dev331365.app1001184.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(service);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers the back key and touches outside the dialog, which press no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * The item id is the row position set in onCreateTrackContextMenu; -1 marks an item from
     * elsewhere, which goes to super. A handled group returns true even when a guard inside it
     * skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Setting a sound takes two grants: the system write-settings permission first, then
            // storage. If write-settings is already allowed, the flow goes straight to the storage
            // check. Otherwise the user is sent to the settings screen, and onActivityResult
            // resumes the flow.
            case SET_AS_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(SET_AS_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_AS_RINGTONE, position);
                    }
                }
                break;
            case SET_AS_NOTIFICATION_SOUND:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(SET_AS_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case SET_AS_ALARM_SOUND:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(SET_AS_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_AS_ALARM_SOUND, position);
                    }
                }
                break;
            case SHARE_TRACK:
                if (shareEnabled)
                {
                    // intent stays null on any failure, so nothing is started after an error
                    // toast.
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem itemAtIndex = playlist.getItem(position);
                        if (itemAtIndex != null)
                        {
                            String trackText = buildNowPlayingText(itemAtIndex);

                            // When the built text is empty, it falls back to a listening_to text
                            // that names the app.
                            if (trackText.length() == 0)
                            {
                                String appName = AppInfo.getAppName(this, accentColor);
                                trackText = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Playing from the menu behaves like tapping the row, including the analytics event.
            case PLAY_LIST_CONTEXT:
            case PLAY_TRACK_CONTEXT:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio561059");
                break;
            // Pause and stop act only when the service runs this playlist and the chosen row is
            // its current track; for any other row they do nothing.
            case PAUSE_TRACK_CONTEXT:
                if (audioService != null && playlist != null)
                {
                    boolean tracking = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (tracking && playlist.isCurrent(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case STOP_TRACK_CONTEXT:
                if (audioService != null && playlist != null)
                {
                    boolean tracking = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (tracking && playlist.isCurrent(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Resets a track's saved progress to 0. For the service's current track it also seeks
            // the player to 0; for any other row it only clears the cache progress, which needs
            // the cache service bound. handled stays false when neither case applies, and the list
            // is then not redrawn.
            case RESTART_PLAYBACK_CONTEXT:
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;
                    boolean tracking = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (tracking && playlist.isCurrent(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Downloads the track and plays it once the download is done. The play request is
            // wrapped in a PendingIntent that also carries a PendingIntent for reloading this
            // playlist from its file, so the player can rebuild the playlist without this screen.
            // Only cacheable, non-live items qualify.
            case ADD_TO_DOWNLOAD_QUEUE:
                if (playlist != null)
                {
                    AudioItem enqueuedItem = playlist.getItem(position);
                    if (enqueuedItem != null && enqueuedItem.isCacheable() && !enqueuedItem.trackType.isLiveStream())
                    {
                        // A fresh request code for each PendingIntent keeps the system from
                        // matching it to an earlier one with an equal intent and handing that back
                        // instead.
                        int reqCode = NotificationIds.nextId();

                        Playlist pList = playlist;
                        String title = enqueuedItem.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev331365.app1001184.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev331365.app1001184.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYER_TYPE", 0);
                        if (pList != null)
                        {
                            autoPlayIntent.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYLIST_ID", pList.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYLIST_MANAGER_PREFIX", Audio561059_PlaylistManager.getPrefix());
                        if (title != null && !"".equals(title))
                        {
                            autoPlayIntent.putExtra("com.mivorio.dev331365.app1001184.extra.TITLE", title);
                        }

                        // The load intent gets its own fresh request code for the same reason.
                        Intent loadIntent = Audio561059_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        PendingIntent pendingLoad = PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0);
                        autoPlayIntent.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
                        PendingIntent pendingPlay = PendingIntent.getService(this, reqCode, autoPlayIntent, 0);
                        // With the cache service bound the download is requested directly.
                        // Otherwise the service is started with a DOWNLOAD intent that carries the
                        // same URL, the autoplay flag and the pending play intent.
                        if (pendingPlay != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(enqueuedItem.url, false, true, pendingPlay);
                            }
                            else
                            {
                                Intent download = new Intent(
                                        "com.mivorio.dev331365.app1001184.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI", enqueuedItem.url);
                                download.putExtra("com.mivorio.dev331365.app1001184.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev331365.app1001184.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio561059");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the download without auto-play, either through the bound cache service or,
            // when it is unbound, through a DOWNLOAD intent with AUTOPLAY false.
            case QUEUE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem queuedItem = playlist.getItem(position);
                    if (queuedItem != null && queuedItem.isCacheable() && !queuedItem.trackType.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent download = new Intent(
                                    "com.mivorio.dev331365.app1001184.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI", queuedItem.url);
                            download.putExtra("com.mivorio.dev331365.app1001184.extra.AUTOPLAY", false);
                            startService(download);
                        }
                        else
                        {
                            audioCacheService.enqueueDownload(queuedItem.url);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; while it is unbound the request is
            // dropped.
            case DELETE_FROM_DOWNLOAD_QUEUE:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem queuedItem = playlist.getItem(position);
                    if (queuedItem != null)
                    {
                        audioCacheService.cancelDownload(queuedItem.url);
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // it is not bound.
            case DELETE_DOWNLOAD_CONTEXT:
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent delete = new Intent(
                                    "com.mivorio.dev331365.app1001184.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev331365.app1001184.extra.FROM_URI", deleteItem.url);
                            startService(delete);
                        }
                        else
                        {
                            audioCacheService.delete(deleteItem.url);
                        }
                    }
                }
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null)
                    {
                        pendingTrackInfoItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Only MEDIA_MOUNTED passes, so a read-only mount fails the check.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Second permission step of the set-as-sound flow. The request and the row are stored first,
     * because the rationale dialog and the permission prompt answer later. If storage is already
     * granted, the sound is set at once from the stored row and the pending state is cleared.
     * Otherwise the rationale dialog or the system prompt takes over, and
     * onRequestPermissionsResult finishes the flow.
     */
    private void setSoundWithPermission(int requestCode, int position)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The grant result comes back to
                                        // onRequestPermissionsResult under this request code,
                                        // which names the sound type.
                                        ActivityCompat.requestPermissions(Audio561059.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case SET_AS_RINGTONE:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_SOUND:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM_SOUND:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes the storage step for the three sound request codes. An empty grantResults, which
     * the platform reports when a request is interrupted, counts as a refusal. The pending state
     * is cleared after every result, including codes handed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so the
     * check passes.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        else
        {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
     * telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First permission step. Write-settings cannot be requested with a runtime prompt. After the
     * explanation dialog the user is sent to the system screen for this package, and
     * onActivityResult picks up when that screen closes. Refusing or cancelling the explanation
     * clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writePermission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writePermission.setData(Uri.parse("package:com.mivorio.dev331365.app1001184"));
                                Audio561059.this.startActivityForResult(writePermission, CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The settings screen returns no grant result, so canWriteSettings is checked again. If it is
     * allowed and a request is still pending, the flow moves on to the storage step; if not, the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Brings the service's playlist in line with the given playlist, keeping the service's current track.
    private void syncServicePlaylist(Playlist playlist)
    {
        // Does nothing until the service is bound and a playlist is given. When the service holds
        // no playlist, the given one is handed over directly, and startPosition is always reset to 0.
        if (audioService != null && playlist != null)
        {
            Playlist sPlaylist = audioService.getPlaylist();
            if (sPlaylist != null)
            {
                Playlist.ensureInitialized();
                // this.playlist is the field. The receivers assign the field to the argument
                // before they call, so both name the same object here; reconciliation runs only
                // when the service's playlist does not match it.
                if (!sPlaylist.matches(this.playlist))
                {
                    // A different playlist in the service is left as it is and is not replaced.
                    if (!sPlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }
                    // The service's index is kept when the new playlist holds the service's current
                    // item there. Otherwise that item is looked up in the new playlist, first as an
                    // item, then by URL. With no current item the index becomes -1 and is not
                    // applied.
                    int index = sPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(playlist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = playlist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The given playlist takes over the service's player state, which saveListPosition
                // later stores.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts while the screen is started;
     * both are accepted without any change on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev331365.app1001184.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Do nothing...
            }
            else if ("com.mivorio.dev331365.app1001184.SetRingtoneService.ERROR".equals(action))
            {
                // Do nothing...
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev331365.app1001184.Audio561059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before this.playlist is replaced. The bare name playlist here still
                // means the activity field, because the local of the same name is only in scope
                // from its declaration further down. The value is true when the service is bound
                // and holds either no playlist or one that isSamePlaylist the playlist this screen
                // showed until now.
                boolean isPlaylistLoaded = audioService != null
                        && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the playlist field is replaced and are copied onto the
                // new playlist, so a loaded playlist takes the screen's current shuffle and repeat
                // settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio561059_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio561059.this.playlist = playlist;
                    Audio561059.this.playlist.repeatMode = repeatMode;
                    Audio561059.this.playlist.shuffleMode = shuffleMode;
                    // The sync runs first, so the service's current track is set on the new
                    // playlist before the list redraws. The cache sync then marks the download and
                    // play states on the new rows.
                    syncServicePlaylist(Audio561059.this.playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is sent back through savePlaylist, which also makes it the
                    // manager's current playlist again.
                    savePlaylist();

                    // When the service was idle or already on this playlist, it is handed the new
                    // instance with startPosition 0.
                    if (isPlaylistLoaded)
                    {
                        audioService.setPlaylist(Audio561059.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            AudioService.PlayerState state = audioService.getState();
                            if (state == AudioService.PlayerState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev331365.app1001184.Audio561059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no stored playlist, one is built by expanding the resource arrays, and the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev331365.app1001184.Audio561059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same handoff as for a loaded playlist, without a save here, because
                // expandPlaylist already asks the manager to save after expanding. The refresh
                // progress ends whether or not a playlist came back.
                boolean isPlaylistLoaded = audioService != null
                        && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio561059_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio561059.this.playlist = playlist;
                    Audio561059.this.playlist.repeatMode = repeatMode;
                    Audio561059.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio561059.this.playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaylistLoaded)
                    {
                        audioService.setPlaylist(Audio561059.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshButton();
            }
            else if ("com.mivorio.dev331365.app1001184.Audio561059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing. Just accept...
            }
            else if ("com.mivorio.dev331365.app1001184.Audio561059.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on, by stopping the refresh progress.
                // LoadStatus.valueOf throws on a name that is not a constant.
                String statusName = intent.getStringExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    switch (LoadStatus.valueOf(statusName))
                    {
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
     * Turns service broadcasts into control updates. Everything is ignored unless the service is
     * on this screen's playlist, so playback of another playlist never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.mivorio.dev331365.app1001184.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.STATE");
                intent.getIntExtra("com.mivorio.dev331365.app1001184.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant; valueOf throws for a missing
                // or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                    // A new track is loading: the service's title is shown, the pause button
                    // appears, blinking stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi reads the duration and position from the prepared
                        // player and starts the once-a-second updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // onStop nulls progressBar, so it is looked up again.
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked rather than set to no_track, and a title that
                        // already reads no_track is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // The play button returns, and the time blinks until a later state change
                        // calls stopBlinking.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Each state change redraws every row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev331365.app1001184.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar == null)
                {
                    return;
                }
                // The new position is shown at once; the seek bar's maximum was set earlier by
                // updatePlaybackUi.
                int position = intent.getIntExtra("com.mivorio.dev331365.app1001184.extra.SEEK_POSITION", 0);
                progressBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else if ("com.mivorio.dev331365.app1001184.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track. While the service is stopped, a non-empty text is
                // blanked unless the shown title reads no_track. For example, when the service is
                // stopped, "Song" is shown and "Next" arrives, the title becomes empty.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev331365.app1001184.broadcast.TRACK_CHANGED".equals(action))
            {
                // New track has started...
            }
            else if ("com.mivorio.dev331365.app1001184.broadcast.ERROR".equals(action))
            {
                // Set the "now playing" text to the error message...
                String errorMessage = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * False while the cache service is unbound or the name is null or empty. Otherwise it checks
     * for a file at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records for every row of the shown playlist with the files on
     * disk, the network and the player, off the main thread. It reads all state through activity,
     * which startCacheSync sets before execute. It returns whether any record changed, so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio561059 activity;

        @Override
        protected final void onCancelled()
        {
            // Do nothing...
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // isWiFi holds NetworkState.isCachingAvailable(); a kept file counts only while it
                // is true.
                boolean isWiFi = NetworkState.isCachingAvailable();
                boolean isOnline = NetworkState.isAvailable();
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, no row counts as current, because
                    // current is used only together with tracking.
                    boolean tracking = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = tracking
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                        {
                            continue;
                        }
                        String url = playlistItem.url;
                        boolean current = playlistItem.matches(currentTrack);

                        // Rows without a cache record go straight to the play-state step.
                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem item = activity.audioCacheService.getItem(url);
                            // A flagged record is unflagged when caching is unavailable or its
                            // file is gone. An unflagged DOWNLOADED record is flagged when its
                            // file exists on a caching network, and otherwise drops to NONE.
                            // Example: a DOWNLOADED record whose file was deleted is set to NONE,
                            // and that counts as an update.
                            if (item.flagged)
                            {
                                if (!(isWiFi && activity.cachedFileExists(item.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            }
                            else if (item.state == CacheItem.State.DOWNLOADED)
                            {
                                if (isWiFi && activity.cachedFileExists(item.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
                                }

                                updated = true;
                            }

                            // item was read before the changes above, so this is the state the row
                            // had when the iteration began.
                            CacheItem.State state = item.state;
                            // Queued records go back into the download queue only while online,
                            // and only for cacheable, non-live items.
                            if (isOnline && state == CacheItem.State.QUEUED)
                            {
                                if (playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream())
                                {
                                    activity.audioCacheService.enqueueDownload(playlistItem.url);
                                }
                            }
                            else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!tracking || !current))
                            {
                                // A record still marked PLAYING or STREAMING becomes STOPPED
                                // unless it is the service's current track on this playlist.
                                activity.audioCacheService.setItemState(url, CacheItem.State.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track's record follows the player: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused. A stopped player leaves the
                        // record as it is.
                        if (tracking && current)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemState(url, CacheItem.State.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(url, CacheItem.State.PLAYING);
                                }
                                updated = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(url, CacheItem.State.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file and flag checks run, and play states
                    // are left as they are.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                        {
                            continue;
                        }
                        String url = playlistItem.url;

                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem item = activity.audioCacheService.getItem(url);
                            if (item.flagged)
                            {
                                if (!(isWiFi && activity.cachedFileExists(item.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            }
                            else if (item.state == CacheItem.State.DOWNLOADED)
                            {
                                if (isWiFi && activity.cachedFileExists(item.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            // Returned as a boxed Boolean and cast back in onPostExecute.
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            // Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * The overrides below answer the base activity's questions about this screen: analytics title
     * and type, no custom window color, not a detail screen, toolbar on.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio561059_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Stores the scroll position and playlist state each time the screen leaves the foreground, so
     * a later refreshPlaylistView can scroll back.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * The mode settings live in this named file, apart from the activity's own preferences that
     * hold the list position, so the two never share keys.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev331365.app1001184.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Falls back to the SEQUENTIAL name when nothing is stored, so the result is null only when no
     * preferences object comes back. A stored name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        return result;
    }

    /**
     * The saved preference comes first. The playlist, the service and finally SEQUENTIAL are used
     * only when preferences give no value.
     */
    Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Works like the shuffle lookup, with OFF as the default name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatName);
        }
        return result;
    }

    /**
     * Preference first, then the playlist, the service and OFF.
     */
    Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * The adapter is created once and afterwards only handed the new playlist, and the saved
     * scroll position is restored. A pending auto-play runs only when the service is stopped, or
     * paused on another playlist. The request is cleared either way, so it does not repeat.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is given this activity as the context and as both listeners.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio561059));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row that saveListPosition stored, or to row 0.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameAsAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: with autoPlayTrack 2 and the service paused on this playlist, nothing
                // plays, and autoPlayTrack still becomes -1.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsAudioServicePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsAutoPlay = false;
            }
            else if (needsAutoPlay)
            {
                boolean sameAsAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsAudioServicePlaylist))
                {
                    playTrack(0);
                }
                needsAutoPlay = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, storing -1 (no such row) as 0. The playlist's player
     * state and current index go into the same file, and commit writes them before returning.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the saved row, or 0, once a layout manager exists.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The guard used by the controls. It is true only when the service is bound and holds a
     * playlist that isSamePlaylist as this screen's.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the screen in a set order. Control views are inflated before their buttons are looked
     * up, and saved state is restored before the playlist source is chosen. If the manager is
     * already loading, the playlist arrives by broadcast; an expandable playlist is loaded through
     * the manager; any other is built from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio561059_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id given in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // A button stays null when the layout has no such view, so each lookup is checked.
        if ((playButton == null))
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ((playButton != null))
        {
            playButton.setOnClickListener(this);
        }

        if ((pauseButton == null))
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ((pauseButton != null))
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton thisButton = null;
        thisButton = (ImageButton) findViewById(R.id.prev);
        if ((thisButton != null))
        {
            thisButton.setOnClickListener(this);
        }

        thisButton = (ImageButton) findViewById(R.id.next);
        if ((thisButton != null))
        {
            thisButton.setOnClickListener(this);
        }

        thisButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ((thisButton != null))
        {
            thisButton.setOnClickListener(this);
        }
        thisButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if ((thisButton != null))
        {
            thisButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view's own size does not depend on its rows, so adapter changes do not trigger
        // a relayout of its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ((accentColor == -1))
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when a track-info dialog was showing or a track-info fetch was pending before
        // recreation.
        boolean restoringTrackInfo;
        if (icicle != null)
        {
            restoringTrackInfo = icicle.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = icicle.getString(LAST_BAD7_HTML);

            // A pending fetch item survives recreation and also counts as restoring track info.
            pendingTrackInfoItem = icicle.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = icicle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = icicle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = icicle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = icicle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = icicle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = icicle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = icicle.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = icicle.getString(STATUS_TEXT);
            // The last shown title comes back before any data from the service does.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = icicle.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = icicle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack names a track to start once the service connects; it is -1 when
            // absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh screen asks for no auto-play of track 0 here; only the intent's track can start
        // playback.
        needsAutoPlay = false;

        // The manager is already loading. On a fresh start the flags are computed from the
        // resources, on recreation they keep their bundled values, and the refresh progress shows
        // when the load is an expansion.
        if (Audio561059_PlaylistManager.isLoading(this))
        {
            if (icicle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio561059_track_types, R.array.Audio561059_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio561059_PlaylistManager.isExpanding(this))
            {
                showRefreshButton();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio561059_track_types, R.array.Audio561059_track_files);
            if (playlistExpandable)
            {
                // Example: a normal start passes one day as the maximum age, and a start that
                // restores track info passes 0.
                boolean autoLoad = !showingTrackInfo && !restoringTrackInfo;
                long maxAge = autoLoad ? MAX_AGE_ONE_DAY_MILLIS : 0L;
                needRefreshAction = true;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the saved modes and this class's name as its playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_NAME;
                expander = expander.fromResources(this, R.array.Audio561059_track_files, R.array.Audio561059_track_titles, R.array.Audio561059_track_descriptions, R.array.Audio561059_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // The hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the default display's rotation when a display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ((display != null)) lastRotation = display.getRotation();

        // -1 tells applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Colors the control bar. A primaryColor of -1 means the control color is resolved from the
     * toolbar theme; without that theme attribute the previous colors stay. The tint comes from
     * ThemeUtils.getDimmedColor over the primary color and goes to the shuffle and repeat
     * indicators; all other controls get the primary color.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                this.primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, theme));
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        // The tint starts out equal to the primary color, so without a toolbar theme the
        // indicators match the other controls.
        this.tintColor = this.primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            this.tintColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, theme), this.primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Called with the toolbar's colors. A bgColor of -1 means none, and the control bar then keeps
     * its background while its icons are still recolored.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int primaryColor)
    {
        if (bgColor != -1)
        {
            this.toolbarColor = bgColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The share item is either pinned to the toolbar or removed. The refresh item is kept only
     * when needRefreshAction is set, and a progress request that came before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareInToolbar)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshButton();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries for the current modes each time the menu opens. Example: repeat
     * mode ONE_TRACK checks repeat_mode_single, and any mode other than ONE_TRACK or ALL_TRACKS
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int shuffleItemId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleItemId);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expanding the refresh item's action view shows the progress. Before the menu is created
     * refreshMenuItem is null, so the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else { startProgressWhenReady = true; }
    }

    /**
     * Also drops any progress request still waiting for the menu.
     */
    private void hideRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The refresh item saves the scroll position and starts a new expansion. The shuffle items set
     * the mode and still go on to super, while the repeat items return true only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Scrolls to the current track, or shows a toast when there is none.
                if (playlist != null && playlist.getCurrentItem() != null)
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    return true;
                }
                Toast.makeText(Audio561059.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio561059");
                return true;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // With a prepared player, the text is listening_to over the service's now-playing
            // text, leaving out a no_track title, plus the current URL when it is shareable.
            // Otherwise buildNowPlayingText formats the playlist's current item, and the app name
            // is the last fallback. Example: title "Song" with a shareable URL u gives
            // listening_to("Song") + " " + u.
            case R.id.share:
            {
                String trackTitle = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
                    {
                        trackTitle = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable())
                    {
                        if (trackTitle.length() > 0)
                        {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0)
                {
                    String appName = AppInfo.getAppName(this, accentColor);
                    trackTitle = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                return true;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws the controls from the service. When the service is unbound or on another playlist,
     * every control returns to its idle state with the no_track title. With a prepared player, the
     * seek bar takes the duration as its maximum and the current position, and the updater starts
     * while playing. The seek listener is replaced on each call.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call, because onStop nulls the field.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null)
        {
            return;
        }

        if (audioService == null || !isCurrentPlaylistPlaying())
        {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        progressBar.setEnabled(true);
        if (audioService.isPrepared())
        {
            progressBar.setMax(audioService.getDuration());
            // The service title is used only when no title is shown yet or the shown one reads
            // no_track, so a title set by a broadcast is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                String trackTitle = audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
            }

            int progress = audioService.getCurrentPosition();
            if (progress != -1)
            {
                progressBar.setProgress(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            }
            else
            {
                progressBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            // A duration of -1 shows 0:00.
            int duration = audioService.getDuration();
            if (duration != -1)
            {
                setTotalTimeText(TimeFormat.format(duration));
            }
            else
            {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying())
            {
                progressBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            progressBar.setProgress(0);
        }

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The time label follows a user drag even when no seek is sent.
                if (fromUser && audioService != null)
                {
                    // Only seek when the list shows the service's playlist
                    if (isCurrentPlaylistPlaying())
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // The final button state comes from the player; the idle branch above has already
        // returned.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The time and title views are looked up lazily and missing views are ignored, so these
     * setters can run before layout, after onStop or on a layout without controls.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView == null) { return; }

        currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView == null) { return; }

        totalTimeView.setText(time);
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when the view is missing. It is what onSaveInstanceState saves
        // and what the title checks elsewhere compare against.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView == null) { return; }

        trackTitleView.setText(title);
    }

    /**
     * The blinker may have left the time hidden, so the view is made visible again after stopping
     * it.
     */
    private void stopBlinking()
    {
        if (blinker == null) { return; }
        if (currentTimeView == null) { return; }

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows exactly one of play and pause. playing counts only when the service is on this
     * playlist, so playback of another playlist still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plays one row. The playlist's current index is set first, even without a service, so the row
     * is marked; playback itself needs the adapter's item and a bound service. The service gets
     * this playlist and a play intent with the index. If it is not bound yet, the same intent
     * binds it, and the connection callback later refreshes the controls.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev331365.app1001184.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Binds both services once per start, registers the three receivers and redraws the controls.
     * The checks keep a second onStart before onStop from binding or registering twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent(
                    "com.mivorio.dev331365.app1001184.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            // The cache service is bound together with the player under the same flag, which
            // onStop also uses to unbind it.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app1001184.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev331365.app1001184.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev331365.app1001184.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev331365.app1001184.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev331365.app1001184.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app1001184.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev331365.app1001184.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app1001184.Audio561059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev331365.app1001184.Audio561059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev331365.app1001184.Audio561059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev331365.app1001184.Audio561059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev331365.app1001184.Audio561059.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Starts the manager's LOAD action with the playlist file name and maxAgeMillis; the outcome
     * is handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadPlaylist = new Intent("com.mivorio.dev331365.app1001184.Audio561059.PlaylistManager.action.LOAD", null, this, Audio561059_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadPlaylist.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylist);
    }

    /**
     * Rebuilds the playlist from the resource arrays. The manager's current playlist is first set
     * to one built from only the id, source, modes and class name, and the arrays travel in the
     * intent as resource ids. The manager is asked to save after expanding, and the refresh
     * progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev331365.app1001184.Audio561059.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio561059_PlaylistManager.class);
        final boolean saveAfterExpanding = true;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio561059_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILES_RES_ID", R.array.Audio561059_track_files);
        expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio561059_track_titles);
        expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio561059_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio561059_track_types);
        expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
        startService(expandIntent);

        showRefreshButton();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving. The
     * cache sync is cancelled, both services are unbound, the receivers are removed and the cached
     * views are dropped. Unbinding also runs when only a bind was requested, so a pending
     * connection is released as well.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio561059_PlaylistManager.isSaving(this)) savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
        }
        if (cacheBound || bindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        bindRequested = false;

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        hideRefreshButton();
    }

    /**
     * The manager reads the playlist from its static current playlist, so that is set before the
     * SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev331365.app1001184.Audio561059.PlaylistManager.action.SAVE", null, this, Audio561059_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev331365.app1001184.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio561059_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The info dialog's scroll offset is read from the live view only while the dialog shows.
     * Otherwise the bundle holds no TRACK_INFO_SCROLL_Y, and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * On return from a stop, an expandable playlist is refreshed according to the manager's last
     * status. EXPANDED starts a new expansion, SAVED reloads the file with the one-day limit, and
     * any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            LoadStatus status = Audio561059_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == LoadStatus.SAVED)
            {
                loadPlaylist(MAX_AGE_ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Cancels a running info fetch and drops the item and service references before the activity
     * is destroyed.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach it, and both OK and cancel clear showingTrackInfo. Cancelling the progress dialog
     * stops the fetch and removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only an active fetch is cancelled; without one the dialog just closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Each section below has a heading, a line and a text. A null or empty value hides
                // all three and a value shows them, so a section never shows an empty text. A
                // missing title shows track_has_no_title instead of being hidden.
                if (!showingTrackInfo) { break; }
                if (trackInfoView == null) { break; }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the restored offset is applied after the new text has been
                            // laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
            break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Starts the fetch for the pending item. With no item an error runnable is posted.
                // A live stream is fetched by a Downloader unless its URL equals lastBadHtml, in
                // which case ShowTrackInfoRunnable shows the info at once. Assets are opened from
                // the app's assets, and anything else goes to LocalTrackInfoTask.
                final AudioItem item = pendingTrackInfoItem;
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                    break;
                }

                if (item.trackType.isLiveStream())
                {
                    if (hasChangedHtml(item.url))
                    {
                        pendingTrackInfoItem = item;

                        Downloader downloader = new Downloader(new TrackDownloadListener(this, item));
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.url});
                    }
                    else if (handler != null)
                    {
                        handler.post(new ShowTrackInfoRunnable(this, item));
                    }
                    break;
                }

                pendingTrackInfoItem = item;

                TrackInfoLoadedListener callback = new TrackInfoLoadedListener(this, item);

                if (item.isAsset())
                {
                    MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
                    trackInfoTask = metadataTask;
                    try
                    {
                        String url = item.url;
                        String folder = playlist.folder;
                        // Example: folder "audio" and url "one.mp3" give "audio/one.mp3"; a null
                        // or empty folder leaves the url as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException ex)
                    {
                        // An asset that cannot be opened clears the pending fetch before the error
                        // runnable is posted.
                        ex.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new TrackInfoErrorRunnable(this));
                        }
                    }
                }
                else
                {
                    LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                    trackInfoTask = localTask;
                    localTask.execute(new String[]{item.url});
                }
            }
            break;
        }
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // The fetch is over, so its task and item are cleared at once, before the dialog swap is
        // posted.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String extra;
                    // Without data, the dialog shows the title only and an empty stream section.
                    // With data, it shows the title, a blank line and the description, then five
                    // lines (status, listeners, peak, maximum, bitrate) joined with the platform
                    // line separator. A streamStatus other than 0 counts as online.
                    if (result == null || result == DownloadResult.empty())
                    {
                        trackInfoTitle = item.title;
                        extra = "";
                    }
                    else
                    {
                        String NL = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                        {
                            // Example: item title "Radio" and song title "Tune" give "Radio", two
                            // line separators, then "Tune".
                            trackInfoTitle = item.title + NL + NL + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        String status = getString(result.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

                        extra = status + NL
                                + currentListeners + NL
                                + peakListeners + NL
                                + maxListeners + NL
                                + bitrate;
                    }
                    // Artist, album and year are emptied so their sections hide, and the
                    // description comes from the item.
                    trackInfoShoutcast = extra;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills
                    // nothing while it is false.
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.url);
                }
            });
        }
    }

    /**
     * Drops the finished track-info request and the old dialog's scroll offset, as showTrackInfo does.
     */
    void dismissTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The stream section shows without surrounding blank lines; an empty one hides in the dialog.
     */
    void formatShoutcastText()
    {
        trackInfoShoutcast = trackInfoShoutcast.trim();
    }

    /**
     * Sends the service's pause action, as the pause button does, while a track plays.
     */
    void pauseIfPlaying()
    {
        if (audioService != null && audioService.isPlaying())
        {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * True for a non-null URL other than lastBadHtml. Example: with lastBadHtml "u", the URL "u"
     * gives false and any other URL gives true; a null URL always gives false.
     */
    private boolean hasChangedHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Handles every control button. Play hands this playlist to the service and starts its current
     * index, and pause and stop go to the service whatever playlist it runs. Previous and next go
     * to the service only when it runs this playlist; otherwise they just move this playlist's
     * selection and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        switch (view.getId())
        {
            case R.id.play:
                if (audioService == null)
                {
                    break;
                }

                // Each play tap hands this playlist to the service, replacing any other playlist
                // it held.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent;
                intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int startIndex = playlist != null
                        ? playlist.getCurrentIndex()
                        : 0;
                intent.putExtra("com.mivorio.dev331365.app1001184.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.mivorio.dev331365.app1001184.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio561059");
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isCurrentPlaylistPlaying())
                {
                    Intent previousIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else
                {
                    playlist.moveNext(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged from the saved mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, text);
                }
                else
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, text);
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast that
                // names the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace the shown text instead of queuing
     * several toasts. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, shuffling each when shuffle
     * turns on. It then redraws the rows, updates the icon, saves the mode and toasts the given
     * text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // Avoid shuffling the same playlist twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(shuffleMode);

        // The saved mode is what getShuffleMode returns from now on, for this screen and for later
        // starts.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, then updates the icon, saves the mode and
     * shows the toast. commit writes before returning, so getRepeatMode sees the new value at
     * once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the tint color; SHUFFLE keeps the current icon and uses
     * the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon in the tint color. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
