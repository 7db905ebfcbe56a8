package com.mivorio.dev331365.app1001184;

/**
 * One entry of an AudioCacheMap: the download and play state of a track, the name of its file in
 * the cache folder, whether that file was confirmed present, and the saved playback position.
 */
public class CacheItem {

    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    public State state = State.NONE;
    public String fileName = "";
    public boolean flagged;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.flagged = flagged;
        item.progress = progress;
        return item;
    }
}
