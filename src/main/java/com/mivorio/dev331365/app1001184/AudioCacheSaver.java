/*
 * Each start request first puts the service in the foreground in onStartCommand. The request is
 * then queued for onHandleIntent, which writes the map on the worker thread and broadcasts the
 * outcome locally.
 */
package com.mivorio.dev331365.app1001184;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files, and answers SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Taken from NotificationIds once per service instance, so repeated starts reuse one
     * notification slot.
     */
    private final int notificationId = NotificationIds.nextId();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before super queues the intent, so the service is already in the
        // foreground while the write runs.
        startForeground(notificationId, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    static android.app.Notification savingNotification(android.content.Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.FILENAME");
        // When getCache returns null, nothing is written and the reply is ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // An IOException from writeTo, including a failed rename of its temp file, leaves
                // result at ERROR.
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The reply carries only FILENAME, not the request's other extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.mivorio.dev331365.app1001184.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev331365.app1001184.extra.FILENAME", filename));
    }
}
