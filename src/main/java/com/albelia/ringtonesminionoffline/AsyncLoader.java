package com.albelia.ringtonesminionoffline;

/**
 * The audio cache: per-key download state, file path and resume position.
 */
public interface AsyncLoader {

    /** A snapshot of the entry, or a blank item; never null. */
    CacheItem getItem(String key);

    /** The absolute cache directory; never null. */
    String getCacheDirectory();

    /** Null clears the listener. */
    void setListener(CacheListener listener);

    void setProgress(String key, int progress);

    void setItemState(String key, int progress, CacheItem.CacheState state);

    void setState(String key, CacheItem.CacheState state);

    void setFilePath(String key, String filePath);

    void setDownloaded(String key, boolean downloaded);

    boolean contains(String key);

    boolean isDownloaded(String key);

    /** NONE when absent. */
    CacheItem.CacheState getState(String key);

    /** "" when absent. */
    String getFilePath(String key);

    /** The last segment of the file path, or "". */
    String getFileName(String key);

    /** A new unique path inside the cache directory, with the key's extension. */
    String generatePath(String key);
}
