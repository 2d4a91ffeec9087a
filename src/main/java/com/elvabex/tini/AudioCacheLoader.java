/*
 * Loads one saved cache file per request on the AudioCacheWorker thread. handle checks that the
 * private file exists and fills a fresh AudioCacheMap of the default size, with no delete
 * listener. Only after the whole read succeeds does it register the map with AudioCacheService, so
 * a failed read registers nothing. createReply copies FILENAME and MERGE_AND_DELETE into every
 * reply, including the CANCELLED one the base class sends for requests dropped on destroy.
 */
package com.elvabex.tini;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it with AudioCacheService
 * under that name. Replies LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and
 * MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    static final String BROADCAST_LOADED = "com.elvabex.tini.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.elvabex.tini.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.elvabex.tini.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.elvabex.tini.AudioCacheLoader.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.elvabex.tini.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.elvabex.tini.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader", BROADCAST_CANCELLED, false);
    }

    @Override
    void handle(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // getFileStreamPath resolves the name in the same private folder that openFileInput reads,
        // so a missing file is reported apart from a read error.
        if (!getFileStreamPath(filename).exists()) {
            reply(BROADCAST_FILE_NOT_FOUND, intent);
            return;
        }
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            cache.readFrom(this, filename);
            AudioCacheService.registerCache(filename, cache);
            reply(BROADCAST_LOADED, intent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            reply(BROADCAST_ERROR, intent);
        }
    }

    @Override
    Intent createReply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        return intent;
    }
}
