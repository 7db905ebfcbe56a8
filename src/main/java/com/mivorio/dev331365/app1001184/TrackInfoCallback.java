package com.mivorio.dev331365.app1001184;

/**
 * Receives the tags that MetadataLoadTask or LocalTrackInfoTask read, on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * @param info the file's tags, or null when it carries none or cannot be read
     */
    void onTrackInfo(TrackInfo info);
}
