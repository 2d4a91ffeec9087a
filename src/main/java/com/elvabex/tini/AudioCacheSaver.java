/*
 * Saves one registered cache map per request, on the AudioCacheWorker thread and as a foreground
 * service (the true passed to super). handle takes the map from AudioCacheService by filename and
 * writes it with writeTo. A name with no registered map is answered with ERROR rather than written
 * as an empty file. Replies carry only FILENAME.
 */
package com.elvabex.tini;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app's private file of that
 * name. Replies SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    static final String BROADCAST_SAVED = "com.elvabex.tini.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.elvabex.tini.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.elvabex.tini.AudioCacheSaver.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.elvabex.tini.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver", BROADCAST_CANCELLED, true);
    }

    @Override
    void handle(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        if (cache == null) {
            reply(BROADCAST_ERROR, intent);
            return;
        }
        try {
            cache.writeTo(this, filename);
            reply(BROADCAST_SAVED, intent);
        } catch (IOException | JSONException e) {
            reply(BROADCAST_ERROR, intent);
        }
    }

    @Override
    Intent createReply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
        return intent;
    }
}
