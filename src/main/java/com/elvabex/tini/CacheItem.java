/*
 * Holds the changeable download state of one cache entry; copy gives a separate object with the
 * same four values, so later changes to one do not show in the other.
 */
package com.elvabex.tini;

/**
 * One entry of an AudioCacheMap: the state of one URI's download and where its file is.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * A new entry is READY with progress 0, not downloaded and with an empty path.
     */
    Status status = Status.READY;
    /**
     * Progress of the download, as the caller counts it.
     */
    int progress;
    /**
     * True once the file at filePath holds the whole download.
     */
    boolean downloaded;
    String filePath = "";

    /**
     * A new READY entry with no file, for keys that have no entry.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The fields are primitives, an enum and an immutable String, so copying them one by one gives
     * a full copy.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.downloaded = downloaded;
        item.filePath = filePath;
        return item;
    }
}
