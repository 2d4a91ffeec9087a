/*
 * IntentService base for the cache workers. onStartCommand records each request in queued before
 * IntentService hands it to the worker thread. onHandleIntent runs handle only for requests it can
 * still take out of queued. onDestroy takes out whatever is left and sends each the
 * cancelledAction reply built by createReply, so a request is either handled or cancelled, never
 * both.
 */
package com.elvabex.tini;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the services that load, save and update cache files for AudioCacheService: one request
 * at a time on a worker thread, replies through local broadcasts. Requests still queued when the
 * service is destroyed are answered with the CANCELLED reply.
 */
abstract class AudioCacheWorker extends IntentService {
    LocalBroadcastManager broadcastManager;

    private final String cancelledAction;
    /**
     * Started with startForegroundService, so each start calls startForeground.
     */
    private final boolean foreground;
    /**
     * Intent does not override equals, so entries are matched by identity and two identical
     * requests are tracked apart.
     */
    private final Set<Intent> queued = Collections.synchronizedSet(new HashSet<Intent>());

    AudioCacheWorker(String name, String cancelledAction, boolean foreground) {
        super(name);
        this.cancelledAction = cancelledAction;
        this.foreground = foreground;
    }

    /**
     * Does the work of one request on the worker thread.
     */
    abstract void handle(Intent intent);

    /**
     * A reply to request, carrying what names it.
     */
    abstract Intent createReply(String action, Intent request);

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheLoader passes false and never calls startForeground.
        if (foreground) {
            // The channel is the one AudioCacheService creates.
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .setOngoing(true)
                            .setShowWhen(false)
                            .build());
        }
        if (intent != null) {
            // Added before super queues it, so the worker thread never dequeues a request that is
            // not yet in the set.
            queued.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // remove fails once onDestroy has cleared the set, which keeps a cancelled request from
        // also being handled.
        if (intent != null && queued.remove(intent)) {
            handle(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ArrayList<Intent> cancelled;
        // Copying iterates the set, which needs the synchronized set's own lock.
        synchronized (queued) {
            cancelled = new ArrayList<>(queued);
            queued.clear();
        }
        for (Intent intent : cancelled) {
            broadcastManager.sendBroadcast(createReply(cancelledAction, intent));
        }
    }

    void reply(String action, Intent request) {
        broadcastManager.sendBroadcast(createReply(action, request));
    }
}
