package com.mivorio.dev331365.app1001184;

/**
 * Told by an AudioCacheMap whenever one of its entries changes.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.State status);
}
