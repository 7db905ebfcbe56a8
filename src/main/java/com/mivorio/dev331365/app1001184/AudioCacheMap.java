package com.mivorio.dev331365.app1001184;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The offline cache's entries, keyed by track URL. It holds at most maxSize entries: adding one
 * more drops the entry used least recently and deletes its file, reported through deleteCallback.
 * Every change of an entry's state or flag is reported to statusListener. The methods are
 * synchronized because the savers and the pages' sync tasks read it off the main thread.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean isTracked(String url) {
        return url != null && items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = (url != null) ? items.get(url) : null;
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String url) {
        return getItem(url).state;
    }

    public synchronized void setState(String url, CacheItem.State state) {
        CacheItem item = itemFor(url);
        if (item != null && item.state != state) {
            item.state = state;
            changed(url, item);
        }
    }

    public synchronized void setProgress(String url, int progress) {
        CacheItem item = itemFor(url);
        if (item != null) item.progress = progress;
    }

    public synchronized void setProgressState(String url, int progress, CacheItem.State state) {
        setProgress(url, progress);
        setState(url, state);
    }

    /**
     * The flag tells that the entry's file was downloaded and found on disk.
     */
    public synchronized void setFlag(String url, boolean value) {
        CacheItem item = itemFor(url);
        if (item != null && item.flagged != value) {
            item.flagged = value;
            changed(url, item);
        }
    }

    public synchronized boolean hasFile(String url) {
        return getItem(url).fileName.length() > 0;
    }

    public synchronized String getFileName(String url) {
        return getItem(url).fileName;
    }

    /**
     * The entry keeps only the file's name; its folder is getDirectory().
     */
    public synchronized void setFilePath(String url, String path) {
        CacheItem item = itemFor(url);
        if (item != null) item.fileName = (path != null) ? new File(path).getName() : "";
    }

    /**
     * The full path of a URL's file, or "" without one. A key that is not tracked and holds no
     * '/' is taken as a file name in the cache folder (the pages pass CacheItem.fileName).
     */
    public synchronized String getFilePath(String key) {
        String name = isTracked(key) ? getFileName(key)
                : (key != null && key.indexOf('/') < 0) ? key : "";
        return (name.length() > 0) ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * The folder "audio_cache" in the app's files. The map has no Context of its own (the service
     * makes it before it has one), so it asks for the running application.
     */
    public String getDirectory() {
        return new File(NetworkState.appContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A new path in the cache folder for url: its name from the URL, made unique by the URL's hash.
     */
    public String createFilePath(String url) {
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Copies the entries of other into this map; on the same URL, other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void writeTo(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                        .put("file", item.fileName).put("flagged", item.flagged).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) throw new IOException("Unable to write " + file);
    }

    /**
     * Reads a map written by writeTo, with no listener or callback attached.
     */
    public static AudioCacheMap readFrom(File file, int maxSize) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int count = in.read(bytes, read, bytes.length - read);
                if (count < 0) break;
                read += count;
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        try {
            JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String url = keys.next();
                JSONObject entry = json.getJSONObject(url);
                CacheItem item = new CacheItem();
                item.state = CacheItem.State.valueOf(entry.getString("state"));
                item.fileName = entry.getString("file");
                item.flagged = entry.getBoolean("flagged");
                item.progress = entry.getInt("progress");
                map.put(url, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem itemFor(String url) {
        if (url == null || url.length() <= 0) return null;
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            put(url, item);
        }
        return item;
    }

    private void put(String url, CacheItem item) {
        items.put(url, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxSize && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            if (entry.getKey().equals(url)) continue;
            eldest.remove();
            drop(entry.getKey(), entry.getValue());
        }
    }

    private void drop(String url, CacheItem item) {
        if (item.fileName.length() <= 0) return;
        File file = new File(getDirectory(), item.fileName);
        boolean deleted = file.delete() || !file.exists();
        if (deleteCallback != null) deleteCallback.onDeleted(url, file.getPath(), deleted);
    }

    private void changed(String url, CacheItem item) {
        if (statusListener != null) statusListener.onStatusChanged(url, item.state);
    }
}
