/*
 * Handles only SET_DOWNLOADED; any other action is dropped with no reply. handle picks the map
 * that AudioCacheService has registered under the filename, or else a fresh one read from that
 * file when it exists. It sets the key's path, downloaded flag and status, then writes the whole
 * map back. Its SAVED reply is built by createReply and then given every extra of the request.
 */
package com.elvabex.tini;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one. SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in that
 * file) and saves it to that file. Replies SAVED (with every extra received, KEY and PATH),
 * CANCELLED or ERROR with KEY.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    static final String ACTION_SET_DOWNLOADED = "com.elvabex.tini.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String BROADCAST_SAVED = "com.elvabex.tini.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.elvabex.tini.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.elvabex.tini.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elvabex.tini.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.elvabex.tini.extra.KEY";
    static final String EXTRA_PATH = "com.elvabex.tini.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", BROADCAST_CANCELLED, true);
    }

    @Override
    void handle(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        try {
            // A registered map is changed in place, so its owner and status listener see the
            // download without reloading the file.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file leaves the new map empty, and writeTo then creates the file with
                // this one entry.
                if (getFileStreamPath(filename).exists()) {
                    cache.readFrom(this, filename);
                }
            }
            cache.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            cache.setDownloaded(key, true);
            // Status is set last, so a listener notified by setStatus finds the path and flag
            // already set.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.writeTo(this, filename);

            Intent saved = createReply(BROADCAST_SAVED, intent);
            saved.putExtras(intent);
            // Sent directly, since reply would build a new intent without the copied extras.
            broadcastManager.sendBroadcast(saved);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            reply(BROADCAST_ERROR, intent);
        }
    }

    @Override
    Intent createReply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY, request.getStringExtra(EXTRA_KEY));
        return intent;
    }
}
