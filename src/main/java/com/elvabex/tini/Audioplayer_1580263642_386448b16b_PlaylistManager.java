/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every state change goes through
 * setStatus, which keeps the volatile field and a SharedPreferences entry in step, so other
 * components can poll progress with readStatus and the is... helpers without a service instance.
 * Loaded or expanded playlists become the static current playlist, which the EXPAND and SAVE
 * actions then read. A CANCEL intent is handled in onStartCommand on the main thread: it flags the
 * shared loader and expander, and once the work in onHandleIntent returns, that code reports the
 * cancellation.
 */
package com.elvabex.tini;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580263642_386448b16b_PlaylistManager extends IntentService {

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value persisted by setStatus; error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander are shared between the worker thread and the main-thread callbacks
     * onStartCommand and onDestroy, so a cancel can reach whichever job is currently running.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1580263642_386448b16b_PlaylistManager() {
        super("Audioplayer_1580263642_386448b16b_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist; an intent built elsewhere without
     * this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent newLoadIntent(Context context, String playlistPath) {
        Intent ret = new Intent(
                "com.elvabex.tini.Audioplayer_1580263642_386448b16b.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1580263642_386448b16b_PlaylistManager.class);
        ret.putExtra("com.elvabex.tini.PlaylistManager.extra.FILENAME",
                playlistPath);
        ret.putExtra("com.elvabex.tini.PlaylistManager.extra.MAX_AGE_MILLISECS", ((long) 0));
        return ret;
    }

    /**
     * Returns the read playlist, or null on cancellation, failure, staleness, a missing file or an
     * IO error. Each null case except cancellation also sets a status. The new PlaylistFile is
     * stored in the shared field before open, so a CANCEL arriving mid-load can mark it. On
     * success, AudioService is told before onHandleIntent sends the loaded broadcast.
     */
    private Playlist loadPlaylist(String playlistPath, long maxAgeMilliSeconds) {
        Playlist ret = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return ret;
        }
        try {
            // Taken before open, so the time spent opening does not count toward the playlist's
            // age.
            long bestBefore = System.currentTimeMillis();
            loader.open(this, playlistPath);
            // A cancelled open returns null without touching the status; a failed one sets
            // ERROR_LOADING. The caller then reports cancellation or PLAYLIST_NOT_LOADED.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return ret;
            }
            // a positive maximum age rejects playlists that are too old or dated in the future
            long elapsedMilliSecs = bestBefore - loader.timestamp;
            if (maxAgeMilliSeconds > 0 && (elapsedMilliSecs < 0 || elapsedMilliSecs > maxAgeMilliSeconds)) {
                setStatus(PlaylistStatus.STALE);
                return ret;
            }
            ret = loader.read(this);
            // FRESH is set only after read returns without throwing.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(ret);

        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return ret;
    }

    /**
     * Reads the same prefs file and key that writeStatus writes, so any component can query it.
     * The result is UNKNOWN if no status was ever stored. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.elvabex.tini.Audioplayer_1580263642_386448b16b.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(statusName);
        }
        return ret;
    }

    /**
     * Action and broadcast names share this prefix; the broadcasts append "broadcast." plus an
     * event name.
     */
    public static String getActionPrefix() {
        return "com.elvabex.tini.Audioplayer_1580263642_386448b16b.PlaylistManager.";
    }

    /**
     * Static, so it outlives any single service instance. It is replaced by the loaded and
     * expanded broadcasts and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the wrapping PlaylistFile goes into the shared loader field; because
     * status is SAVING, onDestroy leaves that loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every transition goes through here so the field and the persisted value never drift apart.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers query the persisted status rather than the field, so callers need only a
     * context, not the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    private void writeStatus(String statusKey, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(
                "com.elvabex.tini.Audioplayer_1580263642_386448b16b.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, newStatus.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and the next broadcast is sent.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown, a pending or running load is marked cancelled and an expansion is
        // cancelled, but a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.elvabex.tini.Audioplayer_1580263642_386448b16b.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistPath = intent.getStringExtra("com.elvabex.tini.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.elvabex.tini.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000 /* one day in millisecs */);
                Playlist playlist = null;
                if (playlistPath == null || "".equals(playlistPath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistPath, null);
                } else {
                    playlist = loadPlaylist(playlistPath, maxAge);
                    // Cancellation is checked after loadPlaylist returns and takes precedence: any
                    // playlist already read is discarded and the result is reported as
                    // CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistPath, null);
                    } else if (playlist != null) {
                        // This broadcast also makes the playlist current.
                        broadcastPlaylistLoaded(playlistPath, playlist);
                    } else {
                        // Here loadPlaylist has already stored why it failed, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, and the broadcast carries that status.
                        broadcastPlaylistNotLoaded(playlistPath);
                    }
                }
            } else if ("com.elvabex.tini.Audioplayer_1580263642_386448b16b.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist.PlaylistExpander exp;
                // Expansion works on the static current playlist; with none set, the else branch
                // reports ERROR_EXPANDING with neither filename nor id.
                Playlist playlist, p = getCurrentPlaylist();
                String currentPlaylistId = null;
                if (p != null) {
                    currentPlaylistId = p.id;
                    String fn;
                    boolean saveAfterExpanding;
                    // Each resource id falls back to 0 when its extra is missing; all four arrays
                    // are read from these ids.
                    int filesResId = intent.getIntExtra("com.elvabex.tini.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.elvabex.tini.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.elvabex.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.elvabex.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fn = intent.getStringExtra("com.elvabex.tini.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fn) &&
                            intent.getBooleanExtra("com.elvabex.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title and
                            // also copies its creator, info, annotation and image. It is kept in
                            // the shared field so CANCEL can reach it.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
                                        descriptions = res.getStringArray(descriptionsResId),
                                        types = res.getStringArray(trackTypesResId);
                                exp = expander;
                                exp.creator = p.creator;
                                exp.info = p.info;
                                exp.annotation = p.annotation;
                                exp.image = p.image;
                                // The four arrays are passed together as per-track files, titles,
                                // descriptions and types, and build produces the expanded
                                // playlist.
                                playlist = exp.addTracks(files, titles, descriptions, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancelled expander wins over any playlist that was built, just as in the
                    // load path.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist p. The expanded result goes to
                        // the broadcast, which makes it current, and to the optional save.
                        AudioService.onPlaylistExpanded(p);
                        broadcastPlaylistExpanded(currentPlaylistId, playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fn);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.elvabex.tini.Audioplayer_1580263642_386448b16b.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current to the filename extra; savePlaylist handles a
                // missing playlist or name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.elvabex.tini.PlaylistManager.extra.FILENAME"));
            } else if ("com.elvabex.tini.Audioplayer_1580263642_386448b16b.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Always sends the current status name, so receivers can tell which operation failed; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String playlistPath, String currentPlaylistId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elvabex.tini.PlaylistManager.extra.STATUS", status.name());
        if (playlistPath != null) {
            i.putExtra("com.elvabex.tini.PlaylistManager.extra.FILENAME", playlistPath);
        }
        if (currentPlaylistId != null) {
            i.putExtra("com.elvabex.tini.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void broadcastPlaylistNotLoaded(String playlistPath) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elvabex.tini.PlaylistManager.extra.STATUS", status.name());
        i.putExtra("com.elvabex.tini.PlaylistManager.extra.FILENAME", playlistPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sets the current playlist before sending, so a receiver calling getCurrentPlaylist sees the
     * one just loaded.
     */
    private void broadcastPlaylistLoaded(String playlistPath, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra("com.elvabex.tini.PlaylistManager.extra.FILENAME", playlistPath);
            i.putExtra("com.elvabex.tini.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Like the loaded broadcast, this sets the current playlist before sending and sends the
     * expanded playlist's own id.
     */
    private void broadcastPlaylistExpanded(String playlistId, Playlist p) {
        if (p != null) {
            Intent i = new Intent();
            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p;
            i.putExtra("com.elvabex.tini.PlaylistManager.extra.PLAYLIST_ID", p.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistSaved(String playlistPath) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elvabex.tini.PlaylistManager.extra.FILENAME", playlistPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while the worker is still busy. It sets the flag, marks the loader and the expander,
     * and stops the service. Every intent, CANCEL included, is still passed on to IntentService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.elvabex.tini.Audioplayer_1580263642_386448b16b.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
