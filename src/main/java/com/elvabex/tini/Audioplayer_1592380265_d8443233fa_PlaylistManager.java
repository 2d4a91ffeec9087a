/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread. Each outcome is reported as an Intent whose action is one of the BROADCAST_* strings,
 * passed to the LocalBroadcastManager's a method. onHandleIntent dispatches on the action: LOAD
 * reads a file through loadPlaylist into the static currentPlaylist, EXPAND rebuilds that playlist
 * with tracks from four string-array resources and may then save it, and SAVE writes
 * currentPlaylist through savePlaylist. Each job records its progress through setStatus, which
 * keeps the status in a field and in shared preferences, so the static readStatus and is* helpers
 * work without a service instance. A CANCEL intent is acted on in onStartCommand on the main
 * thread, which flags the running loader or expander through the volatile fields.
 */
package com.elvabex.tini;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592380265_d8443233fa_PlaylistManager extends IntentService {
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elvabex.tini.Audioplayer_1592380265_d8443233fa.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elvabex.tini.Audioplayer_1592380265_d8443233fa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elvabex.tini.Audioplayer_1592380265_d8443233fa.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elvabex.tini.Audioplayer_1592380265_d8443233fa.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.elvabex.tini.Audioplayer_1592380265_d8443233fa.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.elvabex.tini.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.elvabex.tini.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elvabex.tini.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvabex.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvabex.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.elvabex.tini.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.elvabex.tini.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvabex.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elvabex.tini.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Preferences file whose only key in this class is STATUS_PREF, written by saveStatusPref and
     * read by readStatus.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREF = "com.elvabex.tini.Audioplayer_1592380265_d8443233fa.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    private static final String ACTION_PREFIX = "com.elvabex.tini.Audioplayer_1592380265_d8443233fa.PlaylistManager.";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is shared
     * with callers of getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE both start from
     * it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker thread in onHandleIntent,
     * hence volatile; nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * File object of the current job: the reader during LOAD, or a wrapper around the playlist
     * being written during SAVE; onStartCommand and onDestroy mark it CANCELLED from another
     * thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder of the latest EXPAND; it is null until the first expand and is then kept until the
     * next expand replaces it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status set on this instance; every broadcast reads its name, so setStatus has to run
     * before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1592380265_d8443233fa_PlaylistManager() {
        super("Audioplayer_1592380265_d8443233fa_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept the file whatever its timestamp, whereas a LOAD
     * intent without this extra falls back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592380265_d8443233fa_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets any component read the status that setStatus persisted, without a service instance; the
     * result is UNKNOWN when nothing was ever stored. The stored string must be a PlaylistStatus
     * constant name, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF, 0);
        if ((prefs != null) && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix that all four private action strings start with, for example
     * ACTION_PREFIX + "action.SAVE".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as well, since an expand sent with EXTRA_SAVE_AFTER_EXPANDING ends by
     * saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here; every broadcast goes through this field, so none can be sent before
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, loader wraps the playlist being written, so destroying the service does
        // not mark a save as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 1000*60*60*24 = 86,400,000 ms, one day;
                // createLoadIntent passes 0, which turns the age check off.
                long ignoreIfOlderThanMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, ignoreIfOlderThanMilliseconds);
                    // Any cancellation seen after loading overrides the result: the CANCEL flag, a
                    // loader marked CANCELLED or a cancelled expander all give CANCELLED_LOADING,
                    // even when loadPlaylist already set FRESH.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the message goes out, so getCurrentPlaylist already
                            // returns this playlist when the EXTRA_PLAYLIST_ID it carries is
                            // received.
                            Audioplayer_1592380265_d8443233fa_PlaylistManager.currentPlaylist = playlist;
                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.a(msg);
                        } else {
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING. A failure the file reported without throwing
                            // also gives ERROR_LOADING.
                            msg.putExtra(EXTRA_STATUS, status.name());
                            msg.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.a(msg);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename skips loading altogether; when the filename is
                    // null, the error message carries no EXTRA_FILENAME.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already held in currentPlaylist, from an earlier LOAD
                // or from setCurrentPlaylist; without one the request ends in ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so the caller must supply all four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename still sets the
                    // flag, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    String[] files;
                    String[] titles;
                    String[] descs;
                    String[] trackTypes;
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point ends the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descs = resources.getStringArray(descsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // Track index, shuffle mode, repeat mode and track position are
                                // copied, so the expanded playlist resumes at the same playback
                                // place.
                                expander.currentTrack = playlist.currentTrack;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.trackPosition = playlist.trackPosition;
                                expandedPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, because expander.cancel() from onStartCommand can
                    // land while addTracks or build runs; a cancelled build is reported as
                    // cancelled even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed or
                            // cancelled expand leaves the previously loaded playlist in place.
                            Audioplayer_1592380265_d8443233fa_PlaylistManager.currentPlaylist = expandedPlaylist;
                            msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.a(msg);
                        }
                        // The save runs on the same worker thread and moves the status on from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null the save ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /**
                 * Nop here as cancel is done in onStartCommand
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent would see this intent only
            // after the running job finishes; it still goes to super, so it is also queued and
            // handled there as a no-op.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long ignoreIfOlderThanMilliseconds) {
        Playlist ret = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // now is taken before load, so time spent reading the file does not count toward
                // its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // For example, a timestamp two hours old gives an age of 7,200,000 ms, within
                    // the one-day default of 86,400,000, so the result is FRESH. A limit of 0 or
                    // less skips the check, and a negative age (timestamp later than now) counts
                    // as STALE.
                    long age = now - loader.timestamp;
                    if ((ignoreIfOlderThanMilliseconds <= 0) ||
                            ((age >= 0) && (age <= ignoreIfOlderThanMilliseconds))) {
                        // AudioService.onPlaylistLoaded is called only for fresh playlists; a
                        // stale one leaves ret null, so onHandleIntent reports
                        // PLAYLIST_NOT_LOADED.
                        ret = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loader, which is why onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns early so that the shared error path below runs only for rejected input
                // or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when playlist is null, filename is null or empty, or save threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        saveStatusPref(STATUS_PREF, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.a(msg);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Status comes from the field, so callers set it first; filename and playlist id are added
        // only when they are non-null.
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.a(msg);
    }

    private void saveStatusPref(String prefName, PlaylistStatus pref) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF,
                0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, pref.name());
                // commit writes synchronously, so readStatus called from another component sees
                // the new value as soon as this returns.
                editor.commit();
            }
        }
    }
}
