/*
 * Declares the offline cache's operations: picking or merging a cache file by name, queuing,
 * starting, cancelling and deleting downloads by url, and reading or setting each entry's state,
 * progress, flag and file path.
 */
package com.mivorio.dev331365.app1001184;

import android.app.PendingIntent;

/**
 * What the pages ask of the offline cache (AudioCacheService).
 */
public interface CacheApi {
    void select(String filename);

    void mergeAndDelete(String filename);

    boolean enqueueDownload(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String url);

    boolean delete(String url);

    void setItemState(String file, CacheItem.State state);

    void setItemProgress(String file, int progress);

    void setItemFlag(String file, boolean value);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    String getFilePath(String key);
}
