/*
 * Callbacks that update one cache entry by key; setEntryProgressState sets progress and status in
 * one call, and setEntryFlag sets a boolean.
 */
package com.elvabex.tini;

/**
 * Sets the state of one cache entry, keyed by its URI.
 */
public interface CacheListener {
    void setEntryState(String key, CacheItem.Status state);

    void setEntryProgress(String key, int progress);

    void setEntryProgressState(String key, int progress, CacheItem.Status state);

    void setEntryFlag(String key, boolean value);
}
