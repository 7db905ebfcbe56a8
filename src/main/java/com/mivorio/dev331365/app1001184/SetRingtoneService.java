/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent checks the track,
 * openTrack picks the source stream, and store copies it into shared storage and returns its
 * MediaStore uri. That uri then becomes the default for the requested type. Whatever the outcome,
 * a local broadcast goes out carrying all of the request's extras, so the sender can match the
 * answer to its request.
 */
package com.mivorio.dev331365.app1001184;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies AUDIO_ITEM (a bundled tone under AUDIO_FOLDER, a file, or a
 * remote file) to the shared storage folder for that sound type, registers the copy in MediaStore and
 * sets it with RingtoneManager. It answers RINGTONE_SET, or ERROR when the track is a live
 * stream or cannot be read.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Parcelable AudioItem extra; without it, or without a url, the answer is ERROR.
     */
    static final String AUDIO_ITEM = "com.mivorio.dev331365.app1001184.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset subfolder put in front of a bundled track's url; null or empty means the assets root.
     */
    static final String AUDIO_FOLDER = "com.mivorio.dev331365.app1001184.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager type; TYPE_RINGTONE when the extra is missing.
     */
    static final String RINGTONE_TYPE = "com.mivorio.dev331365.app1001184.SetRingtoneService.RINGTONE_TYPE";
    /**
     * The two answer actions; exactly one is broadcast for each handled intent.
     */
    static final String RINGTONE_SET = "com.mivorio.dev331365.app1001184.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.mivorio.dev331365.app1001184.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent; there is no request to answer then.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the default uri was set, so a rejected item and every caught failure
        // both answer ERROR.
        String result = ERROR;
        // A live stream is never copied and answers ERROR straight away.
        if (item != null && item.url != null && !item.trackType.isLiveStream()) {
            try {
                InputStream in = openTrack(item, intent.getStringExtra(AUDIO_FOLDER));
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
                    result = RINGTONE_SET;
                } finally {
                    // The source is closed even when storing or setting the default throws.
                    in.close();
                }
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                // None of these is rethrown; the stack trace is the only record, and result stays
                // ERROR.
                e.printStackTrace();
            }
        }
        // putExtras copies the request's extras into the answer, so AUDIO_ITEM and RINGTONE_TYPE
        // come back with it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).putExtras(intent));
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "tones" and url "a4.mp3" open the asset "tones/a4.mp3"; with no
            // folder, "a4.mp3" itself.
            return getAssets().open((folder == null || folder.isEmpty()) ? item.url : folder + "/" + item.url);
        } else if (item.isUrlShareable()) {
            // A track for which isUrlShareable holds is opened as a URL; anything else is read as
            // a local file path.
            return new URL(item.url).openStream();
        }
        return new FileInputStream(item.url);
    }

    /**
     * Copies the track into the shared folder for the sound type and adds it to MediaStore, marked
     * as a sound of that type; from Android Q on, MediaStore places the file itself.
     */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        String name = Uri.parse(item.url).getLastPathSegment();
        // NOTIFICATION goes to the Notifications folder and ALARM to Alarms; every other type,
        // ringtone included, goes to Ringtones.
        String folder = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // For the three known types exactly one of these flags is true; IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        OutputStream out;
        Uri uri;
        // From Q the entry is inserted first and written through the content resolver; before Q
        // the file is opened directly and registered through its DATA path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A failed insert gives a null uri and so a null stream, which is rejected just below.
            out = (uri != null) ? getContentResolver().openOutputStream(uri) : null;
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            dir.mkdirs();
            File file = new File(dir, name);
            out = new FileOutputStream(file);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        if (out == null) throw new IOException("Unable to store " + name);
        try {
            // Copies in 8 KB chunks until read returns -1.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        } finally {
            out.close();
        }
        // Checked only after the copy: before Q the file is already written when registration
        // fails, and the failure reaches onHandleIntent as an IOException.
        if (uri == null) throw new IOException("Unable to register " + name);
        return uri;
    }
}
