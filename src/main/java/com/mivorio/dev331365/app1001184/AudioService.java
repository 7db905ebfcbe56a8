package com.mivorio.dev331365.app1001184;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: bundled assets (in the playlist's folder), local files, http
 * files and live streams. The pages bind it (action START), hand it their playlist and start it
 * with the actions getPlayAction() and its siblings return. Each change of state, track, position
 * and now-playing text goes out as a local broadcast, which the pages' AudioServiceReceiver
 * handles. While a track is prepared, playing or paused, the service runs in the foreground with a
 * notification. A PLAY intent for a playlist the service does not hold (sent by AudioCacheService
 * when a download finishes) asks the playlist's manager to load it, and playback starts when the
 * manager hands it over through onPlaylistLoaded. A track that the offline cache holds plays from
 * its file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.mivorio.dev331365.app1001184.audio.action.";
    private static final String EXTRA = "com.mivorio.dev331365.app1001184.extra.";
    private static final String BROADCAST = "com.mivorio.dev331365.app1001184.broadcast.";

    /** The running service, which the playlist managers hand loaded playlists to. */
    private static volatile AudioService instance;

    /** Where the next track starts, in ms; used once, then back to 0. */
    public int startPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private int notificationId;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    // Where the current track plays from: its url, or its file when the offline cache holds it.
    private String source;
    private String nowPlayingText = "";
    private int playerType;
    // A PLAY intent waiting for its playlist: the playlist's id and the track to play.
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationId = NotificationIds.nextId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            onPlayIntent(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip(true);
        } else if (getPreviousAction().equals(action)) {
            skip(false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        stopListeningToManager();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Called by a playlist manager's worker thread when it has read a saved playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handToService(playlist);
    }

    /** Called by a playlist manager's worker thread when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handToService(playlist);
    }

    private static void handToService(final Playlist playlist) {
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (service.awaits(playlist)) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The service plays from this playlist from now on; a PLAY waiting for it starts. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (awaits(playlist)) {
            stopListeningToManager();
            autoPlay = false;
            pendingPlaylistId = null;
            play(pendingTrackIndex);
        }
    }

    /** Whether a PLAY waiting for its playlist starts once the playlist arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingPlaylistId = null;
            stopListeningToManager();
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Whether a track is ready, so its position and duration are known. */
    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** Whether the current track comes over the network. */
    public boolean isStreaming() {
        if (state == PlayerState.Stopped || currentItem == null || source == null) {
            return false;
        }
        String scheme = Uri.parse(source).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The position in the current track in ms, -1 when unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in ms, -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        } else if (state == PlayerState.Preparing) {
            startPosition = millis;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    private boolean awaits(Playlist playlist) {
        return autoPlay && playlist != null && pendingPlaylistId != null
                && pendingPlaylistId.equals(playlist.id) && playlist.size() > 0;
    }

    /**
     * Plays the intent's track. A playlist id the service does not hold makes it wait for that
     * playlist and ask its manager to load it.
     */
    private void onPlayIntent(Intent intent) {
        int trackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
            play(trackIndex);
            return;
        }
        autoPlay = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        String managerPrefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (managerPrefix != null) {
            listenToManager(managerPrefix);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                givePlaylistUp();
            }
        }
    }

    /** Gives a waiting PLAY up when the playlist's manager reports that it could not load it. */
    private void listenToManager(String managerPrefix) {
        stopListeningToManager();
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                givePlaylistUp();
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(managerReceiver, filter);
    }

    private void stopListeningToManager() {
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void givePlaylistUp() {
        setAutoPlay(false);
        sendError(getString(R.string.error_playlist_not_loaded));
        if (isStopped()) {
            stopSelf();
        }
    }

    /**
     * Plays a track of the playlist; an invalid index plays the current track, or the first. The
     * paused current track resumes.
     */
    private void play(int trackIndex) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_playlist_not_loaded));
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (state == PlayerState.Paused && trackIndex == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(playlist.getItem(trackIndex), currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        startTrack(trackIndex);
    }

    private void startTrack(int trackIndex) {
        releasePlayer();
        playlist.setCurrentIndex(trackIndex);
        currentItem = playlist.getItem(trackIndex);
        String cachedFile = AudioCacheService.getCachedFile(currentItem.url);
        source = cachedFile != null ? cachedFile : currentItem.url;
        setNowPlayingText(currentItem.title != null && !currentItem.title.isEmpty()
                ? currentItem.title : currentItem.url);
        send(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", trackIndex));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor file = getAssets().openFd(
                        folder == null || folder.isEmpty() ? currentItem.url : folder + "/" + currentItem.url);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else {
                player.setDataSource(source);
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failTrack();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist moves on by its repeat mode: repeat-one plays the track again,
     * otherwise the next track plays; after the last one, repeat-all starts from the first and no
     * repeat stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist == null) {
            stop();
            return;
        }
        int trackIndex = playlist.getCurrentIndex();
        playlist.moveNext(Playlist.TrackAdvance.AUTOMATIC);
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else if (playlist.getCurrentIndex() == trackIndex) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
        } else {
            startTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failTrack();
        return true;
    }

    private void failTrack() {
        String title = nowPlayingText;
        releasePlayer();
        setState(PlayerState.Stopped);
        sendError(getString(R.string.error_playing_track, title));
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        setAutoPlay(false);
        releasePlayer();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /** Next or previous track, from the current one. */
    private void skip(boolean next) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (next) {
            playlist.moveNext(Playlist.TrackAdvance.MANUAL);
        } else {
            playlist.previous();
        }
        startTrack(playlist.getCurrentIndex());
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        if (text.equals(nowPlayingText)) {
            return;
        }
        nowPlayingText = text;
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
        if (!isStopped()) {
            updateNotification();
        }
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** In the foreground with the now-playing text while a track is in play; else not. */
    private void updateNotification() {
        if (state == PlayerState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.playlistId != null) {
            Intent page = new Intent().setClassName(this, playlist.playlistId).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, notificationId, page,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(notificationId, builder.build());
    }
}
