/*
 * AudioCacheMap.setStatus calls it under the map's lock, passing the entry's key.
 */
package com.norverex.djspongbob;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
