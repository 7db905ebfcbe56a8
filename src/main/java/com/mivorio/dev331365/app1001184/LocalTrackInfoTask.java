package com.mivorio.dev331365.app1001184;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * LocalTrackInfoTask reads the tags of a track that is neither a bundled asset nor a live stream:
 * a file path (or file: URI), or a remote file, of which it asks only the last bytes. It hands
 * them to a TrackInfoCallback (null when the file has none or cannot be read).
 */
public class LocalTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoCallback callback;

    public LocalTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                HttpURLConnection connection = HttpDownloader.openConnection(url, null, null, 30000, 60000);
                // A server that ignores the range sends the whole file, whose end is read instead.
                connection.setRequestProperty("Range", "bytes=-128");
                try {
                    if (connection.getResponseCode() >= 300) return null;
                    return TrackInfo.read(connection.getInputStream(), connection.getContentLength());
                } finally {
                    connection.disconnect();
                }
            }
            File file = new File(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
            InputStream in = new FileInputStream(file);
            try {
                return TrackInfo.read(in, file.length());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
