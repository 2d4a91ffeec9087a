/*
 * Keeps one active AudioCacheMap for the filename now in use and drives the loader, saver,
 * downloader and updater services with intents, reacting to their local-broadcast replies through
 * four inner receivers. Public methods and start commands change the active map, and each status
 * change it reports stamps lastChangeTime, so saves are only started when something changed since
 * the last confirmed save. A static registry holds maps by filename; a map is put there before the
 * saver is started with just that filename. Each started download counts one foreground slot, and
 * the service leaves the foreground and saves once every slot has been given back.
 */
package com.elvabex.tini;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every public query and setter reads currentCache, which becomes null only in onDestroy; before
 * then every path that replaces it assigns a non-null map.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Empty means no file is active yet; setActiveFilename then adopts the new file's map and
     * merges the entries gathered so far into it instead of saving them under a name.
     */
    private String currentFilename = "";
    private AudioCacheMap currentCache;
    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy; null until
     * the first registerCache with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Unsaved means lastChangeTime > lastSaveTime. For example, a save starts at 1000 and a status
     * change lands at 1200; when SAVED arrives lastSaveTime becomes 1000, and 1200 > 1000 keeps
     * the change pending for the next save.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * When the running save started. Changes after it are not in that save.
     */
    private long saveStartTime;

    /**
     * Name of the save in flight, or empty; startSaver will not start a second save for the same
     * name, and saver replies for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the plain load in flight, or empty. Merge loads started by requestLoad are not
     * tracked here.
     */
    private String loadingFilename;
    /**
     * When non-empty, a load for this name is started as soon as the running save ends, whether it
     * was saved, cancelled or failed.
     */
    private String queuedFilename = "";
    /**
     * Number of foreground slots still held; each release clamps it at zero so extra releases
     * cannot drive it negative.
     */
    private int foregroundCount;

    /**
     * URIs whose downloads this service is waiting on; set back to null whenever it becomes empty,
     * which isPendingDownload treats as "not pending".
     */
    private Set<String> pendingDownloads;

    /**
     * Attached to every map this service adopts, so file removals the map performs are reported as
     * DELETED or as ERROR with a message naming the path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorWithMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Set in onCreate before any receiver is registered; every broadcast here stays inside the app
     * process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created on first use and shared by the foreground and progress notifications; each caller
     * overwrites its content text before building.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is registered in onCreate only while its field is null, and unregistered and
     * nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When non-null, it gets each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener statusListener;
    /**
     * Attached to every adopted map. Stamping lastChangeTime first is what makes hasUnsavedChanges
     * true, so the next slot release or onDestroy starts a save.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void setEntryState(String key, CacheItem.Status state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.elvabex.tini.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elvabex.tini.extra.STATUS", state.name());
            intent.putExtra("com.elvabex.tini.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.setEntryState(key, state);
            }
        }
    };

    /**
     * Size argument for every map this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The same notification id is used on every call, so repeated calls keep one notification on
     * screen while the counter still grows by one each time.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * At zero the pending changes are saved before the notification is removed. The receivers
     * repeat this same sequence inline.
     */
    private void releaseForegroundSlot() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * A null or empty filename is ignored; a null map removes the entry for that name instead.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name has no
     * entry.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Writes notfound_<filename> to the service's private preferences; requestLoad reads the same
     * key and skips the loader for such names. apply writes in the background.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences cacheServicePrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (cacheServicePrefs != null) {
                final SharedPreferences.Editor prefsEditor = cacheServicePrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * The map is registered before the saver starts because the intent carries only the filename.
     * Starting a save for a different name while one runs replaces savingFilename, so replies for
     * the earlier save are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFilename)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.elvabex.tini.extra.FILENAME", filename);
                savingFilename = filename;
                // Recorded at start, so a later SAVED can stamp lastSaveTime with it and leave
                // changes made during the save counted as unsaved.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no registered map, a fresh empty map becomes current, is registered and a plain load
     * starts; the previous map is dropped without merging. With a registered map, it gets both
     * listeners and, when saveCurrent is true and it is a different object, absorbs the previous
     * current map's entries.
     */
    private void switchToCache(String filename, boolean saveCurrent) {
        AudioCacheMap cache = getRegisteredCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteCallback);
            currentCache.statusListener = cacheStatusListener;
            AudioCacheService.registerCache(filename, currentCache);
            // When LOADED arrives for this name while it is still current, switchToCache runs
            // again for it.
            startLoader(filename);
        } else {
            cache.fileDeleteListener = fileDeleteCallback;
            cache.statusListener = cacheStatusListener;
            if (saveCurrent && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Saves under currentFilename; startSaver does nothing when that name is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.elvabex.tini.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvabex.tini.extra.FROM_URI", from);
        intent.putExtra("com.elvabex.tini.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save start counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Channel id "audio_cache" is the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A set, so a URI added by startDownload and again by the DOWNLOADING reply is held only once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Always saves the current map, even when filename names a different file.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Downloader events. Each branch acts only when the key is non-empty and the event concerns
     * the active file or a key the current map holds. A cancelled or failed download still
     * pending here gives back its foreground slot either way.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // True only when the reply names the file that is active now; a reply for a download
            // started under an earlier active file is false here.
            boolean isForeground = false;
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.elvabex.tini.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFilename)) {
                isForeground = true;
            }

            if ("com.elvabex.tini.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elvabex.tini.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // currentCache is non-null here because the receiver is unregistered in
                    // onDestroy before the map is cleared.
                    if (isForeground || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.elvabex.tini.extra.TO_PATH");

                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // A DOWNLOADING reply for a key of the current map marks it pending even
                        // if it was started under another file, so its later reply gives back a
                        // slot.
                        addPendingDownload(fromUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.elvabex.tini.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.elvabex.tini.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.elvabex.tini.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.elvabex.tini.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elvabex.tini.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForeground || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.elvabex.tini.extra.TO_PATH");

                        // Both the flag and the status are set; the status change stamps
                        // lastChangeTime, so the downloaded flag gets saved too.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.elvabex.tini.extra.AUTOPLAY", false)) {
                            // The downloader supplies the PendingIntent it was given in the
                            // download request; a cancelled one is skipped.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.elvabex.tini.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    /* fail silently */
                                }
                            }
                        }

                        // Read before the key leaves pendingDownloads, since removal would make
                        // isPendingDownload false.
                        boolean releaseForeground = isForeground || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // At zero the current map is saved before leaving the foreground, so the
                        // new downloaded flag is written out.
                        if (releaseForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This also runs when the block above already updated the current map because
                    // it holds the key, so such a download is recorded both there and in its own
                    // file.
                    if (!isForeground) {
                        String toPath = intent.getStringExtra("com.elvabex.tini.extra.TO_PATH");

                        // Record the download in the cache file it was started for.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // All downloader extras are copied first, then the cache filename, key
                            // and path are set explicitly for the updater.
                            Intent msgIntent = new Intent("com.elvabex.tini.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            msgIntent.putExtras(intent.getExtras());
                            msgIntent.putExtra("com.elvabex.tini.extra.AUDIO_CACHE_FILENAME", filename);
                            msgIntent.putExtra("com.elvabex.tini.extra.KEY", fromUri);
                            msgIntent.putExtra("com.elvabex.tini.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, msgIntent);
                        }
                    }
                }
            } else if ("com.elvabex.tini.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elvabex.tini.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForeground || currentCache.contains(fromUri)) {
                        // Both values default to 0 when missing and are cast to int for the
                        // progress bar.
                        long progress = intent.getLongExtra("com.elvabex.tini.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.elvabex.tini.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.elvabex.tini.extra.TO_PATH");
                        String filteredText = "";
                        // Shows only the last path segment, trying '/' before '\\'. For example
                        // "/music/a/b.mp3" gives "b.mp3", "x\\y.ogg" gives "y.ogg", a path with no
                        // separator is shown whole, and a null path shows "".
                        if (toPath != null) {
                            filteredText = toPath;
                            int lastPathSeparator = toPath.lastIndexOf('/');
                            if (lastPathSeparator < 0) {
                                lastPathSeparator = toPath.lastIndexOf('\\');
                            }
                            if (lastPathSeparator >= 0) {
                                filteredText = toPath.substring(lastPathSeparator + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filteredText)
                                .setProgress((int) size, (int) progress, false)
                                .build();
                        // Same id as the foreground notification, so progress updates it in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.elvabex.tini.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elvabex.tini.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The status is set only for the active file's downloads or keys the current
                    // map holds.
                    if (isForeground || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }

                    // Only downloads for the active file, or ones still pending here, give back a
                    // foreground slot, whether or not the current map holds the key.
                    if (isForeground || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Gives back the slot that startDownload counted for this download.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elvabex.tini.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elvabex.tini.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForeground || currentCache.contains(fromUri)) {
                        // The status change stamps lastChangeTime, so the ERROR status is saved at
                        // the next slot release.
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.elvabex.tini.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction("com.elvabex.tini.AudioCache.broadcast.ERROR");
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // A non-empty downloader message is forwarded in the ERROR_MESSAGE
                            // extra. Otherwise broadcastError sends an empty FILE.
                            msgIntent.putExtra("com.elvabex.tini.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(msgIntent);
                        } else {
                            // No message is forwarded in this case.
                            broadcastError();
                        }
                    }

                    // Same release rule as for CANCELLED.
                    if (isForeground || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each of the three replies clears savingFilename and starts any queued load. Only SAVED moves
     * lastSaveTime, so after a cancelled or failed save the changes stay unsaved and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elvabex.tini.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elvabex.tini.extra.FILENAME");
                // Replies for a save that is no longer tracked are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the save with its start time makes hasUnsavedChanges false until
                    // the next status change, and keeps changes made during the save unsaved.
                    lastSaveTime = saveStartTime;

                    Intent msgIntent = new Intent();
                    msgIntent.setAction("com.elvabex.tini.AudioCache.broadcast.SAVED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra("com.elvabex.tini.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(msgIntent);

                    // Cleared only after the broadcast, so startSaver can again accept this name.
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.elvabex.tini.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save broadcasts CANCELLED with the filename but leaves the changes
                // unsaved.
                String filename = intent.getStringExtra("com.elvabex.tini.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.elvabex.tini.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save broadcasts ERROR with an empty FILE.
                String filename = intent.getStringExtra("com.elvabex.tini.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: plain loads from startLoader, tracked by loadingFilename, and
     * merge loads from requestLoad, which carry MERGE_AND_DELETE and are never tracked.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvabex.tini.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elvabex.tini.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path, for example with current "a" and loaded "b": b's registered map
                    // absorbs a's entries, becomes current and is registered as "a"; file b is
                    // deleted, notfound_b is set and b's registry entry is removed.
                    if (intent.getBooleanExtra("com.elvabex.tini.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache with the current one.
                        boolean switchedCache = false;
                        // A merge load for the file already active does nothing and broadcasts
                        // nothing.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
                            if (cache != null) {
                                cache.fileDeleteListener = fileDeleteCallback;
                                cache.statusListener = cacheStatusListener;
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                // Registers the merged map under the active name, so later saves
                                // and lookups for that name use it.
                                AudioCacheService.registerCache(currentFilename, currentCache);

                                // Also delete the merged cache file.
                                File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    // The deletion result is not acted on.
                                    FileDeleteTask asyncTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    });

                                    asyncTask.execute(path);
                                }

                                // Prevents requestLoad from starting another merge load for the
                                // absorbed file.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                switchedCache = true;
                            }
                        }

                        // Status changed
                        if (switchedCache) {
                            // Stamped so the merged entries count as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Only switch to the loaded cache if it is still the current file.
                        if (filename.equals(currentFilename)) {
                            // saveCurrent is true, so entries put into the placeholder map while
                            // the load ran are merged into the loaded map. If the registry has no
                            // map for this name, switchToCache starts a fresh map and another
                            // load.
                            switchToCache(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after the switch, so a LOAD_CACHE for this name in
                            // between is not started twice.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.elvabex.tini.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elvabex.tini.extra.FILENAME");
                // Only the tracked plain load broadcasts CANCELLED.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.elvabex.tini.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elvabex.tini.extra.FILENAME");
                // Merge loads only record the missing file. Plain loads report an error only if
                // they are still tracked.
                if (intent.getBooleanExtra("com.elvabex.tini.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.elvabex.tini.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elvabex.tini.extra.FILENAME");
                // Errors from merge loads are ignored entirely.
                if (!intent.getBooleanExtra("com.elvabex.tini.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives replies from the updater service, started when a download finished for a file that
     * was not active.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvabex.tini.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elvabex.tini.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elvabex.tini.extra.PATH");
                    // A key the current map holds and no longer pending was handled, autoplay and
                    // DOWNLOADED included, when the downloader's DOWNLOADED arrived.
                    boolean announced = !isPendingDownload(key) && currentCache.contains(key);

                    // Autoplay runs here only if the downloader's DOWNLOADED reply did not already
                    // run it.
                    if (!announced && intent.getBooleanExtra("com.elvabex.tini.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.elvabex.tini.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                /* fail silently */
                            }
                        }
                    }

                    // Only a key still pending here frees a foreground slot. DOWNLOADED is
                    // broadcast either way, unless it was already.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast before the slot is released, so listeners hear DOWNLOADED
                        // before any save starts.
                        broadcastDownloaded(key, path);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else if (!announced) {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.elvabex.tini.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elvabex.tini.extra.KEY");
                // Cancelled or failed updates only give back the slot of a pending key; nothing is
                // broadcast.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.elvabex.tini.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elvabex.tini.extra.KEY");
                // Same rule as for CANCELLED above.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Runs before onCreate; the status listener is attached there, since receivers and the
     * broadcast manager do not exist yet.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: the receiver registrations and every broadcast below use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O on; low importance, no lights, vibration or badge,
        // and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Notification channel for the notification manager
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a null map or the shared EMPTY map, so the listener below is never attached to
        // EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteCallback);
        }
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderReceiverFilter = new IntentFilter("com.elvabex.tini.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilter.addAction("com.elvabex.tini.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverFilter.addAction("com.elvabex.tini.FileDownloader.broadcast.PROGRESS");
            downloaderReceiverFilter.addAction("com.elvabex.tini.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilter.addAction("com.elvabex.tini.FileDownloader.broadcast.ERROR");
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderReceiverFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverReceiverFilter = new IntentFilter("com.elvabex.tini.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("com.elvabex.tini.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.elvabex.tini.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
            // Starts with no save tracked, so the first startSaver for any name goes ahead.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderReceiverFilter = new IntentFilter("com.elvabex.tini.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("com.elvabex.tini.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction("com.elvabex.tini.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.elvabex.tini.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
            // Starts with no plain load tracked.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter("com.elvabex.tini.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("com.elvabex.tini.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("com.elvabex.tini.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply can touch the map while it is being detached
        // below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was cleared just above, so this save starts for any name with changes,
        // but its SAVED reply is not received because the saver receiver is already gone.
        saveIfChanged();
        // The map may stay in the static registry, so its listeners are cleared to stop it calling
        // back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.fileDeleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when the overall system is running low on memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called each time a client explicitly starts the service
     * through {@code Context#startService}, providing the arguments it
     * supplied and a unique integer token representing the start request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is compared by exact string. START and SET_ITEM only start the service and do
        // nothing else here.
        String action = intent.getAction();
        if (action.equals("com.elvabex.tini.AudioCache.action.START")) {
            // Empty
        } else if (action.equals("com.elvabex.tini.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the active file. With ONLY_IF_CHANGED
            // false the save runs even with no changes; with it true and nothing changed, nothing
            // starts.
            String filename = intent.getStringExtra("com.elvabex.tini.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            if (!intent.getBooleanExtra("com.elvabex.tini.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.elvabex.tini.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE; startLoader ignores an empty result and a name already
            // loading.
            String filename = intent.getStringExtra("com.elvabex.tini.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.elvabex.tini.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elvabex.tini.AudioCache.action.DOWNLOAD")) {
            // A missing AUTOPLAY_INTENT yields null, which startDownload leaves out of the
            // downloader request.
            String fromUri = intent.getStringExtra("com.elvabex.tini.extra.FROM_URI");
            PendingIntent pendingIntent = intent.getParcelableExtra("com.elvabex.tini.extra.AUTOPLAY_INTENT");
            startDownload(
                    fromUri,
                    intent.getBooleanExtra("com.elvabex.tini.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elvabex.tini.extra.AUTOPLAY", false),
                    pendingIntent
            );
        } else if (action.equals("com.elvabex.tini.AudioCache.action.DELETE")) {
            // The return value of deleteCachedFile is not used here.
            String fromUri = intent.getStringExtra("com.elvabex.tini.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Starts a plain load without MERGE_AND_DELETE, so LOADED replaces the placeholder map when
     * the name is still active. A matching queued name is cleared because this load covers it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elvabex.tini.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Starts a merge load for another file, whose entries are folded into the active map and whose
     * file is then deleted. Names flagged not found and the active file are skipped. The load is
     * not tracked in loadingFilename.
     */
    public final void requestLoad(String filename) {
        if (filename.length() > 0) {
            boolean isNotFound;
            SharedPreferences cacheServicePrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (cacheServicePrefs != null) {
                isNotFound = cacheServicePrefs.getBoolean("notfound_" + filename, false);
            } else {
                isNotFound = false;
            }

            // If the file is marked not found, it wasn't found when last scanned.
            // This saves loader cycles.
            if (!isNotFound) {
                if (!filename.equals(currentFilename)) {
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.elvabex.tini.extra.FILENAME", filename);
                    intent.putExtra("com.elvabex.tini.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * This setter and the three below forward to the current map and do nothing after onDestroy.
     */
    public final void setEntryState(String key, CacheItem.Status state) {
        if (currentCache != null) {
            currentCache.setStatus(key, state);
        }
    }

    public final void setEntryProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setEntryProgressState(String key, int progress, CacheItem.Status state) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, state);
        }
    }

    public final void setEntryFlag(String key, boolean value) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, value);
        }
    }

    /**
     * Three cases: the same name does nothing; with a previous name, the old map is registered and
     * saved under it and the new map is adopted without merging; with no previous name, entries
     * gathered so far are merged into the new file's map.
     */
    public final void setActiveFilename(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename != null && currentFilename.length() > 0) {
                    // Persist the current cache
                    registerCache(currentFilename, currentCache);
                    saveCache(currentFilename);
                } else {
                    switchToCache(filename, true);
                    return;
                }
            }

            // Also reached when currentCache is null after onDestroy; a fresh or registered map
            // then becomes current.
            switchToCache(filename, false);
        }
    }

    /**
     * Null-tolerant for both the set and the URI.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * No overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadCache(final String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when a download is pending, already cached or started, and false otherwise. An
     * already pending URI returns at once without counting a slot, so each pending download holds
     * exactly one slot.
     */
    public final boolean startDownload(
            final String fromUri,
            boolean overwriteExisting,
            boolean autoplay,
            final PendingIntent autoplayIntent
    ) {
        if (isPendingDownload(fromUri)) {
            return true;
        }

        // The notification is posted, and a slot counted, before the cache and network checks
        // below. A request that starts no download gives the slot back.
        showForegroundNotification(
                getNotificationBuilder()
                        .setContentText("")
                        .build());

        // A null or empty URI, or a destroyed service, skips to the slot release below and returns
        // false.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // overwriteExisting only skips this shortcut. A downloaded flag whose file has
            // disappeared falls through and downloads again.
            if (!overwriteExisting && currentCache.isDownloaded(fromUri)) {
                // If the file is already in the proper location, mark it as ready.
                final String path = currentCache.getFilePath(fromUri);
                final File audioFile = new File(path);
                if (audioFile.exists()) {
                    // Example: a URI flagged downloaded whose file exists becomes READY,
                    // ALREADY_IN_CACHE is broadcast, and the slot is given back at once, so the
                    // count ends where it started.
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);

                    broadcastAlreadyInCache(fromUri, path);
                    releaseForegroundSlot();

                    return true;
                }
            }

            // With no network the status is left unchanged and the method returns false after
            // giving back its slot.
            if (NetworkState.isAvailable()) {
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

                (new File(currentCache.getDirectory())).mkdirs();
                // The generated path is stored in the map and read back for the intent, so the
                // downloader writes to the path the map records.
                String downloadPath = currentCache.generateFilePath(fromUri);

                currentCache.setFilePath(fromUri, downloadPath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elvabex.tini.extra.FROM_URI", fromUri);
                intent.putExtra("com.elvabex.tini.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.elvabex.tini.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elvabex.tini.extra.AUTOPLAY", autoplay);
                // Lets the replies tell whether they concern the file active when they arrive; if
                // the active file changes meanwhile, DOWNLOADED is routed to the updater for this
                // file.
                intent.putExtra("com.elvabex.tini.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.elvabex.tini.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.elvabex.tini.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets false here, whatever overwriteExisting was.
                intent.putExtra("com.elvabex.tini.extra.OVERWRITE", false);  // Default to don't overwrite files
                ArrayList<String> otherTypes = new ArrayList<>();
                otherTypes.add("text/html");  // Default to throwing out files that come back as html pages.
                intent.putStringArrayListExtra("com.elvabex.tini.extra.UNACCEPTABLE_MIME_TYPES", otherTypes);
                startService(intent);

                // From here the slot stays held until a DOWNLOADED, CANCELLED or ERROR reply, or
                // an updater reply, for this URI.
                addPendingDownload(fromUri);

                return true;
            }
        }
        // No download was started, so the slot counted above is given back.
        releaseForegroundSlot();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries send a cancel request; the slot is given back later when
     * the CANCELLED reply arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status state = currentCache.getStatus(fromUri);
            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                final Intent intent = new Intent("com.elvabex.tini.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.elvabex.tini.extra.FROM_URI", fromUri);
                intent.putExtra("com.elvabex.tini.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elvabex.tini.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String fromUri) {
        // Every condition must hold, including network availability; otherwise nothing changes and
        // false is returned.
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkState.isAvailable() && currentCache.isDownloaded(fromUri)) {
            final String path = currentCache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                final File audioFile = new File(path);
                if (audioFile.exists()) {
                    FileDeleteTask asyncTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            // Runs once the background delete finishes; success clears the flag
                            // and sets READY before DELETED is broadcast.
                            if (success) {
                                currentCache.setDownloaded(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorWithMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    asyncTask.execute(path);
                } else {
                    // A missing file only clears the flag and sets READY; nothing is broadcast.
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            // Also true when the stored path is null or empty, though nothing is changed then.
            return true;
        }
        return false;
    }

    /**
     * After onDestroy this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasCacheEntry(String key) {
        return currentCache != null && currentCache.contains(key);
    }

    public final boolean isCached(String key) {
        return currentCache != null && currentCache.isDownloaded(key);
    }

    /**
     * This getter and the two below return "" after onDestroy.
     */
    public final String getCachedFilePath(String key) {
        return (currentCache != null) ? currentCache.getFilePath(key) : "";
    }

    public final String getPartialFilePath(String key) {
        return (currentCache != null) ? currentCache.getPartialFilePath(key) : "";
    }

    public final String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elvabex.tini.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvabex.tini.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elvabex.tini.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvabex.tini.extra.FROM_URI", fromUri);
        intent.putExtra("com.elvabex.tini.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elvabex.tini.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvabex.tini.extra.FROM_URI", fromUri);
        intent.putExtra("com.elvabex.tini.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorWithMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elvabex.tini.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvabex.tini.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorWithMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elvabex.tini.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvabex.tini.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elvabex.tini.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers for cancelled saves and plain loads.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elvabex.tini.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvabex.tini.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
