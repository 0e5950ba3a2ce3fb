package com.albelia.ringtonesminionoffline;

/**
 * Told about every state change of a cache entry, on the thread that made the change.
 */
public interface CacheListener {

    void onStatusChanged(String key, CacheItem.CacheState status);
}
