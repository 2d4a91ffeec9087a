/*
 * Runs playlist work off the main thread: load reads a playlist file and checks its age, expand
 * builds a larger playlist from the current one plus four string-array resources, and save writes
 * the current playlist to a file. Each request sets a status that is kept both in a field and in
 * private preferences, so the static query methods can read it from any component. Results go out
 * as local broadcasts keyed by the shared prefix, and the produced playlist is kept in a static
 * field that callers read through the getter. A cancel request is handled on arrival and flags the
 * running loader or builder.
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

/**
 * An {@link IntentService} subclass for handling load, expand, save and cancel 
 * operations for a {@link Playlist}. 
 */
public class AudioplayerPlaylistManager extends IntentService {
    
    /**
     * Volatile because the cancel and destroy callbacks read it on the main thread while requests
     * run on the worker thread; error broadcasts send its value at the time of the call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Holds the file object of the request in progress, whether loading or saving, so a cancel or
     * destroy can mark it cancelled mid-operation.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Shared by every instance of the service and by callers through the static accessors; a
     * successful load or expansion replaces it, and save and expand both read it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Set in onCreate, so every broadcast goes only to receivers registered in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    public AudioplayerPlaylistManager() {
        super("Audioplayer_1580266300_890e920518_PlaylistManager");
    }

    /**
     * Helper method that builds an intent to load a playlist file via a
     * Playlist Manager {@link IntentService}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final String ACTION_LOAD = getKeyPrefix() + "action.LOAD";
        final String EXTRA_FILENAME = "com.elvabex.tini.PlaylistManager.extra.FILENAME";
        final String EXTRA_MAX_AGE_MILLISECS = "com.elvabex.tini.PlaylistManager.extra.MAX_AGE_MILLISECS";
        
        // Naming the service class makes the intent explicit, so it is delivered to this service
        // and queued for onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Playlist Manager {@link IntentService} method that loads a playlist file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long startTs = System.currentTimeMillis();
                // Runs on the worker thread; because the loader is already in the field, a cancel
                // arriving now can mark it while this call blocks.
                loader.load(this, filename);
                // On a cancelled load no status is set here, and a failed load sets ERROR_LOADING.
                // Either way null is returned.
                if (!loader.isCancelled() 
                        && !loader.hasFailed()) {
                    long fileAge = startTs - loader.timestamp;
                    // With a positive limit, a file is stale if its timestamp lies in the future
                    // or past the limit: started at 10,000 with a file stamped 4,000 gives an age
                    // of 6,000, which is stale for a limit of 5,000 but fresh for 7,000.
                    if (maxAgeMillis > 0
                            && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        // A stale file yields a null playlist, which the caller reports as not
                        // loaded with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is told only about fresh playlists; the static current
                        // playlist is set later by the caller.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // Missing files are reported as NOT_FOUND rather than as a loading error, and get
                // no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Retrieves the status of the most recently executed 
     * {@link IntentService} command. Possible statuses include 
     * {@link PlaylistStatus#NOT_FOUND}, {@link PlaylistStatus#FRESH} 
     * {@link PlaylistStatus#STALE} or {@link PlaylistStatus#UNKNOWN}.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when nothing has been saved yet under the status key.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        final String PREFERENCES_NAME = "com.elvabex.tini.Audioplayer_1580266300_890e920518.PlaylistManager";
        final String KEY_STATUS = "STATUS";
        // The preferences name must match the one written in saveStatus, or queries will never see
        // a status.
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, 
                Context.MODE_PRIVATE);
        if (prefs != null 
                && prefs.contains(KEY_STATUS)) {
            currentStatus = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * Getter for the prefix of this Playlist Manager's action and broadcast
     * names.
     */
    public static String getKeyPrefix() {
        return "com.elvabex.tini.Audioplayer_1580266300_890e920518.PlaylistManager.";
    }

    
    /**
     * Save a playlist using a Playlist Manager {@link IntentService}.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to the error path.
        if (playlist != null 
                && filename != null 
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field; onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename); 
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on rejected input or on an IOException; status is set first so the broadcast
        // carries ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }
    
    /**
     * The field and the stored copy are written together so the in-service value and the static
     * queries agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void sendSavedBroadcast(String filename) {
        final String BROADCAST_PLAYLIST_SAVED = getKeyPrefix() + "broadcast.PLAYLIST_SAVED";
        final String EXTRA_FILENAME = "com.elvabex.tini.PlaylistManager.extra.FILENAME";
        
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast
            .addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.elvabex.tini.Audioplayer_1580266300_890e920518.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus made right after this returns sees
                // the new status.
                editor.commit();
            }
        }
    }
    
    private void sendErrorBroadcast(String filename, String playlistId) {
        final String BROADCAST_ERROR = getKeyPrefix() + "broadcast.ERROR";
        final String EXTRA_FILENAME = "com.elvabex.tini.PlaylistManager.extra.FILENAME";
        final String EXTRA_PLAYLIST_ID = "com.elvabex.tini.PlaylistManager.extra.PLAYLIST_ID";
        final String EXTRA_STATUS = "com.elvabex.tini.PlaylistManager.extra.STATUS";
        
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast
            .addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers must call setStatus before this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
    
    /**
     * Returns the playlist left by the last successful load or expansion, or one set by a caller;
     * null until then.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These checks read the stored status rather than the field, so they work without a reference
     * to a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request can be handled, since onHandleIntent runs only after
        // onCreate.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; a pending or running load and any unfinished
        // expansion are cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null 
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Handles a cancel request as soon as it arrives, before any queued
     * request is executed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while an
        // earlier request is still blocking the worker thread.
        if (intent != null) {
            final String ACTION_CANCEL = getKeyPrefix() + "action.CANCEL";

            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still passed to the superclass and queued, but onHandleIntent
                // matches no action for it and does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Executes a load, expand or save request in this {@link IntentService}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests are handled one at a time in arrival order; an unknown action or a null intent
        // leaves the status unchanged.
        if (intent != null) {
            final String ACTION_LOAD = getKeyPrefix() + "action.LOAD";
            final String ACTION_SAVE = getKeyPrefix() + "action.SAVE";
            final String ACTION_EXPAND = getKeyPrefix() + "action.EXPAND";
            final String BROADCAST_PLAYLIST_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_LOADED";
            final String BROADCAST_PLAYLIST_NOT_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
            final String BROADCAST_PLAYLIST_EXPANDED = getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";
            final String EXTRA_FILENAME = "com.elvabex.tini.PlaylistManager.extra.FILENAME";
            final String EXTRA_FILES_RES_ID = "com.elvabex.tini.PlaylistManager.extra.FILES_RES_ID";
            final String EXTRA_TITLES_RES_ID = "com.elvabex.tini.PlaylistManager.extra.TITLES_RES_ID";
            final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvabex.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
            final String EXTRA_TRACK_TYPES_RES_ID = "com.elvabex.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID";
            final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvabex.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
            final String EXTRA_MAX_AGE_MILLISECS = "com.elvabex.tini.PlaylistManager.extra.MAX_AGE_MILLISECS";
            final String EXTRA_PLAYLIST_ID = "com.elvabex.tini.PlaylistManager.extra.PLAYLIST_ID";
            final String EXTRA_STATUS = "com.elvabex.tini.PlaylistManager.extra.STATUS";

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load playlist
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0, which turns the check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        // Set playlist to stale if older than 1 day
                        1000 * 60 * 60 * 24);
                // An empty or missing filename is rejected before any file access, with
                // ERROR_LOADING and an error broadcast.
                if (filename == null 
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checks the service flag and both workers, so a cancel aimed at either one
                    // makes this load report CANCELLED_LOADING.
                    if (!cancelled
                        && (loader == null 
                            || !loader.isCancelled())
                        && (expander == null 
                                || !expander.isCancelled())) {
                        // Not cancelled during or after loading
                        if (playlist != null) {
                            // Only broadcast success with non-null playlist
                            if (playlist != null) {
                                // Broadcast success
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, STALE or ERROR_LOADING; a failed load
                            // sets ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // loadPlaylist sets no status for a cancelled load, so LOADING is replaced
                        // here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion always starts from the stored playlist; with none stored it ends in
                // ERROR_EXPANDING and an error broadcast with no extras.
                final Playlist sourcePlaylist = currentPlaylist;
                final String playlistId;
                Playlist expandedPlaylist = null;

                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes the empty-string check, but savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean savePlaylistAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    // A cancel received before this request began stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.id);
                        return;
                        
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new builder keeps the source id and title and copies the
                            // description, author, image and link, so only the tracks differ.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.image = sourcePlaylist.image;
                                expander.link = sourcePlaylist.link;

                                // The four arrays are read from the resource ids passed in the
                                // intent; an id that is not given defaults to 0.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                        
                    }
                    // A cancel during building takes priority over any result that build returned.
                    if (expander != null
                            && expander.isCancelled()) {
                        // Playlist expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    
                    } else if (expandedPlaylist != null) {
                        // Playlist expansion was a success
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast success
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the stored playlist with the expanded one before
                            // broadcasting, so a later save or expand uses the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        
                        // Saving happens after the expanded broadcast, so receivers see EXPANDED
                        // before SAVING, then SAVED or ERROR_SAVING.
                        if (savePlaylistAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    
                    } else {
                        // Playlist expansion error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                
                } else {
                    // Playlist expansion error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            
            } else if (ACTION_SAVE.equals(action)) {
                // Save playlist
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever playlist is stored at this moment; with none stored, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, 
                        intent.getStringExtra(EXTRA_FILENAME));
                
            }
        }
    }
}
