/*
 * Runs playlist loading, expansion and saving as queued requests on the single worker thread of an
 * IntentService, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the intent action to loadPlaylist, the inline expansion step or savePlaylist. Each step records
 * its progress with setStatus, which sets the volatile field and also commits it to private shared
 * preferences, so the static helpers can read it without a service instance. The static
 * currentPlaylist is the shared hand-off: a successful load or expansion stores its result there,
 * and the expand and save actions read it. Cancel requests are caught in onStartCommand on the
 * main thread and set flags that the worker checks after its long steps.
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

/**
 * Loads, saves and expands playlists in a background thread.
 */
public class Audioplayer_1592380569_4f1fc774b7_PlaylistManager extends IntentService {
    /**
     * Shared across instances and threads. broadcastPlaylistLoaded and broadcastPlaylistExpanded
     * replace it, and the expand and save actions read it, so a load or expansion must have run
     * before those actions have input.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last status written to preferences. It is volatile because onDestroy and
     * onStartCommand read it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the file object of the most recent load or save, so that a cancel request or onDestroy
     * can mark it CANCELLED from the main thread.
     */
    private volatile com.elvabex.tini.Playlist.PlaylistFile playlistFile;
    private volatile com.elvabex.tini.Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel request and not reset anywhere in this class. Once set, every later load in
     * this instance reports CANCELLED_LOADING, and every later expand stops before building.
     */
    private volatile boolean cancelled;

    public Audioplayer_1592380569_4f1fc774b7_PlaylistManager() {
        super("Audioplayer_1592380569_4f1fc774b7_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1592380569_4f1fc774b7_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1592380569_4f1fc774b7_PlaylistManager.currentPlaylist;
    }

    /**
     * Builds a load request with a maximum age of 0. loadPlaylist runs its staleness check only
     * for a positive limit, so this request skips that check.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1592380569_4f1fc774b7_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    /**
     * Reads the persisted status rather than the field, so callers get an answer even when no
     * service instance exists; the value can be left over from an earlier request.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusAsString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // A missing key yields UNKNOWN, while a stored name that is not a PlaylistStatus
            // constant makes valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(statusAsString);
        }
        return result;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal. The
     * broadcasts that carry EXTRA_STATUS read the field, so setStatus must run before them.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers must treat the filename and playlist id as optional, because each is added only
     * when it is non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // don't cancel while saving
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isDone())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent, because queued requests wait behind the
            // one that is running. The intent still goes to super and is queued, and
            // onHandleIntent then does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which applies its own cancel rules to the file and
                // the expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long millisecsLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails at once, without creating a file object.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, millisecsLimit);

                    // Cancellation is checked before the result, so a playlist that was read in
                    // full is still reported as cancelled if a cancel arrived in the meantime.
                    if (cancelled || (playlistFile != null && playlistFile.isBusy()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        broadcastPlaylistLoaded(result, filename);
                    } else {
                        // A null result without cancellation carries whatever status loadPlaylist
                        // left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;
                Playlist unexpandedList = getCurrentPlaylist();
                if (unexpandedList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String unexpandedPlaylistId = unexpandedList.id;

                // These are string-array resource ids, and each defaults to 0 when its extra is
                // absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test; in that case savePlaylist reports
                // ERROR_SAVING after a successful expansion.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedList.id);
                    return;
                } else if (unexpandedList != null) {
                    // expand the playlist with the given resource arrays
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(unexpandedList.id, unexpandedList.title);
                        if (playlistExpander != null) {
                            String[] arrayFiles = resources.getStringArray(filesResId);
                            String[] arrayTitles = resources.getStringArray(titlesResId);
                            String[] arrayDescriptions = resources.getStringArray(descriptionsResId);
                            String[] arrayTrackTypes = resources.getStringArray(trackTypesResId);

                            // The expander starts from the current playlist's own files, titles,
                            // descriptions and track types, receives the four resource arrays
                            // through setArrays, and build returns the result.
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.files = unexpandedList.files;
                            expander.descriptions = unexpandedList.descriptions;
                            expander.titles = unexpandedList.titles;
                            expander.trackTypes = unexpandedList.trackTypes;
                            result = expander.setArrays(arrayFiles, arrayTitles, arrayDescriptions, arrayTrackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that reached the expander during build takes precedence over any
                // result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the unexpanded list before broadcastPlaylistExpanded
                    // replaces currentPlaylist with the expanded one.
                    AudioService.onPlaylistExpanded(unexpandedList);
                    broadcastPlaylistExpanded(result);
                    if (saveAfterExpanding) {
                        // The save runs in the same worker call, so after EXPANDED the status
                        // moves on to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist aList = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment. If no load or expansion has
                // stored a playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(aList, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns the playlist only when the load completes, the file is within the age limit and the
     * read succeeds. Other paths return null, and most of them record the reason in the status
     * first.
     */
    private Playlist loadPlaylist(String filename, long millisecsLimit) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }
        try {
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);

            if (playlistFile.isBusy() || playlistFile.isFinished()) {
                return null;
            }
            long timeSinceLoading = now - playlistFile.loadedAt;

            // With the default one-day limit, a loadedAt two days before now gives an age of
            // 172800000, which is over 86400000, so the result is STALE. A loadedAt later than now
            // gives a negative age, which also counts as stale.
            if (millisecsLimit > 0 && (timeSinceLoading < 0 || timeSinceLoading > millisecsLimit)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            } else {
                result = playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the fresh playlist here, before onHandleIntent sends the
                // loaded broadcast.
                AudioService.setPlaylist(result);
            }
        } catch (FileNotFoundException fnfe) {
            // A missing file gets NOT_FOUND rather than ERROR_LOADING, so receivers of
            // PLAYLIST_NOT_LOADED can tell the two cases apart by EXTRA_STATUS.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Rejects a null list, or a null or empty filename, with ERROR_SAVING. Otherwise it writes
     * through a new file object, which also becomes the target of later cancel handling.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(list);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist list, String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Storing the list here makes it the input of later expand and save requests.
        Audioplayer_1592380569_4f1fc774b7_PlaylistManager.currentPlaylist = list;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist newlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // From here on, expand and save requests work on the expanded list instead of the one that
        // was expanded.
        Audioplayer_1592380569_4f1fc774b7_PlaylistManager.currentPlaylist = newlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, newlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared start of the broadcast and action strings below; the extra names use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.elvabex.tini.Audioplayer_1592380569_4f1fc774b7.PlaylistManager.";
    }

    public static final String PLAYLIST_EXPANDED = "com.elvabex.tini.Audioplayer_1592380569_4f1fc774b7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_LOADED = "com.elvabex.tini.Audioplayer_1592380569_4f1fc774b7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.elvabex.tini.Audioplayer_1592380569_4f1fc774b7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = "com.elvabex.tini.Audioplayer_1592380569_4f1fc774b7.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ERROR = "com.elvabex.tini.Audioplayer_1592380569_4f1fc774b7.PlaylistManager.broadcast.ERROR";

    public static final String ACTION_EXPAND = "com.elvabex.tini.Audioplayer_1592380569_4f1fc774b7.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.elvabex.tini.Audioplayer_1592380569_4f1fc774b7.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.elvabex.tini.Audioplayer_1592380569_4f1fc774b7.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.elvabex.tini.Audioplayer_1592380569_4f1fc774b7.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.elvabex.tini.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elvabex.tini.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.elvabex.tini.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = "com.elvabex.tini.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elvabex.tini.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvabex.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvabex.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvabex.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.elvabex.tini.PlaylistManager.extra.STATUS";

    /**
     * Key and preferences file under which setStatus stores the status name and readStatus finds
     * it.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String STATE_PREFERENCES = "com.elvabex.tini.Audioplayer_1592380569_4f1fc774b7.PlaylistManager";
}
