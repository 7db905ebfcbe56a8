package com.mivorio.dev331365.app1001184;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache map of AUDIO_CACHE_FILENAME (the
 * registered map, else the one in its file, else a new one) and saves that map. It answers SAVED
 * or ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private final int notificationId = NotificationIds.nextId();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(notificationId, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev331365.app1001184.extra.PATH");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.defaultCacheSize())
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                map.setFilePath(key, path);
                map.setFlag(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);
                map.writeTo(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.mivorio.dev331365.app1001184.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
