/*
 * One callback, given the entry's key and its new status.
 */
package com.elvabex.tini;

/**
 * Told of every status change of an AudioCacheMap entry.
 */
public interface StatusListener {
    void setEntryState(String key, CacheItem.Status state);
}
