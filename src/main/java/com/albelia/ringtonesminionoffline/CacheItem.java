package com.albelia.ringtonesminionoffline;

/**
 * One entry of the audio cache.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** A downloaded file exists for this entry. */
    public boolean cached;
    /** Never null. */
    public CacheState state = CacheState.NONE;
    /** The stored resume position in ms. */
    int progress;
    String filePath = "";

    /**
     * A new blank item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.state = state;
        item.progress = progress;
        item.filePath = filePath;
        return item;
    }
}
