/*
 * Background IntentService that loads a playlist file, expands the loaded playlist with tracks
 * from string-array resources, and saves it, handling one intent at a time on its worker thread.
 * Every step records a PlaylistStatus both in a volatile field and in shared preferences, so other
 * components can poll progress through readStatus and the isXxx helpers. Results go out as local
 * broadcasts carrying a filename, a playlist id or a status name, and the current playlist sits in
 * a static field shared with other components. A cancel intent is caught in onStartCommand on the
 * main thread, which sets a flag and cancels the active loader and expander; onHandleIntent checks
 * that flag after loading and before and after expanding.
 */
package com.elvabex.tini;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService 
{
   // Actions supported by the IntentService of this class
   private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
   /**
    * These static initializers call getActionPrefix() before it is declared, which works because
    * it returns a literal and reads no static fields; receivers must build their filters from the
    * same prefixed strings.
    */
   private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
   private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
   private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
   
   // Name of the SharedPreferences where data will be stored
   private static final String sharedPrefrsName = "com.elvabex.tini.Audioplayer_1580262177_c658e5994f.PlaylistManager";

   // Keys for reading/storing shared preference values
   private static final String KEY_STATUS = "STATUS"; // Values are of type PlaylistStatus

   // Each lister for broadcasts uses an IntentFilter,
   // which is based on a certain action keyword
   private static final String BROADCAST_PLAYLIST_LOADED       = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED   = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED     = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED        = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR                 = getActionPrefix() + "broadcast.ERROR";

   // Extra keys
   static final String EXTRA_PLAYLIST_ID           = "com.elvabex.tini.PlaylistManager.extra.PLAYLIST_ID";
   static final String EXTRA_FILENAME              = "com.elvabex.tini.PlaylistManager.extra.FILENAME";
   /**
    * The four resource-id extras must each name a string-array resource; a missing one yields 0,
    * for which Resources.getStringArray throws Resources.NotFoundException.
    */
   private static final String EXTRA_FILES_RES_ID  = "com.elvabex.tini.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.elvabex.tini.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvabex.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.elvabex.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /**
    * Maximum playlist age in milliseconds; 0 or less accepts a file of any age, and if the extra
    * is absent ACTION_LOAD uses AlarmManager.INTERVAL_DAY.
    */
   static final String EXTRA_MAX_AGE_MILLISECS           = "com.elvabex.tini.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /**
    * Only honoured when the filename extra is not an empty string.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvabex.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Holds PlaylistStatus.name() in PLAYLIST_NOT_LOADED and ERROR broadcasts, so receivers can
    * tell why an action did not succeed.
    */
   private static final String EXTRA_STATUS        = "com.elvabex.tini.PlaylistManager.extra.STATUS";
   
   // Singleton instance of local broadcast manager
   private LocalBroadcastManager broadcaster;

   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * runs on the worker thread; updateStatus keeps it in step with the stored copy.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Serves both loading and saving; kept in a field so cancellation and onDestroy can set its
    * state to CANCELLED while it runs.
    */
   private volatile Playlist.PlaylistFile loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a cancel intent and never cleared here, so once set every later load or expand on
    * this instance ends as cancelled.
    */
   private volatile boolean cancelled;

   // A helper method to create an intent, designed to load a playlist.
   static Intent createLoadIntent(Context context, String filename) 
   {    
      Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns the age check off, so a saved playlist of any age is accepted.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
      return intent;
   }

   /**
    * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. If
    * hasFailed() is true and no exception is thrown, the status is set to ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAge) 
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistFile();
      if (loader != null) 
      {
         try 
         {
            // Taken before load() so the age is measured against the stored timestamp without the
            // time spent reading the file.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // Only use the result if loading was neither cancelled nor failed
            if (!loader.isCancelled() && !loader.hasFailed()) 
            {
               long age = now - loader.timestamp;
               // If maximum required age of playlist is specified,
               // check if it is still okay
               if (   maxAge <= 0
                   || (age >= 0 && age <= maxAge) ) 
               {
                  playlist = loader.createPlaylist(this);
                  updateStatus(PlaylistStatus.FRESH);

                  AudioService.PlayerState(playlist);
               }
               else
                  updateStatus(PlaylistStatus.STALE);
            }
            else if (loader.hasFailed())
            {
               updateStatus(PlaylistStatus.ERROR_LOADING);
            }
         } 
         catch (FileNotFoundException e) 
         {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // map a missing file to NOT_FOUND rather than ERROR_LOADING.
            updateStatus(PlaylistStatus.NOT_FOUND);
         } 
         catch (IOException e) 
         {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   // A helper method to read from (shared preferences) the data
   // regarding this service's status.
   // It is static so it can be called from outside
   // this class.
   static PlaylistStatus readStatus(ContextWrapper context) 
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = context.getSharedPreferences(sharedPrefrsName, 0);
      // Mode 0 is MODE_PRIVATE, matching storeStatus; a stored name that matches no PlaylistStatus
      // constant makes valueOf throw IllegalArgumentException.
      if ( sp != null )
         if ( sp.contains(KEY_STATUS) )
            status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS,
            PlaylistStatus.UNKNOWN.name()));

      return status;
   }


   // Prefix for the names of the actions and broadcasts of this service
   public static String getActionPrefix() 
   { 
      return "com.elvabex.tini.Audioplayer_1580262177_c658e5994f.PlaylistManager.";
   }


   // Most recently loaded or expanded playlist,
   // shared with other components.
   private static Playlist loadedPlaylist;
   /**
    * Written after a successful load or expand and read by ACTION_EXPAND and ACTION_SAVE, so those
    * actions need a load or a setLoadedPlaylist call first in the same process.
    */
   static Playlist getLoadedPlaylist() { return loadedPlaylist; }
   static void setLoadedPlaylist(Playlist playlist) 
   { 
      loadedPlaylist = playlist; 
   }

   /**
    * These helpers read the status stored by updateStatus, not the instance field, so any
    * component with a ContextWrapper can check progress.
    */
   static boolean isExpanding(ContextWrapper context) 
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }
   static boolean isLoadingOrExpanding(ContextWrapper context) 
   {
      PlaylistStatus status = readStatus(context);
      return    status == PlaylistStatus.LOADING
             || status == PlaylistStatus.EXPANDING;
   }
   static boolean isSavingOrExpanding(ContextWrapper context) 
   {
      PlaylistStatus status = readStatus(context);
      return    status == PlaylistStatus.SAVING
             || status == PlaylistStatus.EXPANDING;
   }

   public AudioplayerPlaylistManager() 
   {
      // The name is given to the IntentService's worker thread.
      super("Audioplayer_1580262177_c658e5994f_PlaylistManager");
   }

   @Override
   public void onCreate() 
   {
      super.onCreate();
      // Obtained here so it exists before onHandleIntent or any broadcast helper uses it.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() 
   {
      // Stop playlist file loading unless saving is in progress
      if (   status != PlaylistStatus.SAVING
          && loader != null )
         if (loader.isPending() || loader.isRunning())
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

      // Stop expanding a playlist
      if (   expander != null
          && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) 
   {
      // Nothing to do without an intent
      if (intent == null)
         return;

      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) 
      {
         // Stored before the filename is checked, so isLoadingOrExpanding turns true as soon as
         // the intent is handled.
         updateStatus(PlaylistStatus.LOADING);

         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                               AlarmManager.INTERVAL_DAY);
         // An empty filename is broadcast as "", while a null one is left out of the error intent
         // by broadcastError.
         if (filename == null || "".equals(filename)) 
         {
            updateStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }

         // Load the playlist, then check whether loading was cancelled
         // in the meantime.
         Playlist playlist = loadPlaylist(filename, maxAge);

         // Checked after loading, so a cancel arriving mid-load overrides whatever status
         // loadPlaylist stored, even FRESH, and the loaded playlist is dropped without being
         // published.
         if ( cancelled == true ) 
         {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }
         if ( ( loader != null && loader.isCancelled() ) 
                || ( expander != null && expander.isCancelled() ) ) 
         {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }

         // Broadcast the loaded playlist,
         // or the reason why it could not be loaded.
         if (playlist != null) 
         {
            if (playlist != null) 
            {
               // Broadcast the id of the loaded playlist
               Intent intentLoaded = new Intent();
               intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
               intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

               // Published before broadcasting so a receiver calling getLoadedPlaylist on
               // PLAYLIST_LOADED gets this playlist.
               setLoadedPlaylist(playlist);

               intentLoaded.putExtra(EXTRA_FILENAME, filename);
               intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               broadcaster.a(intentLoaded);
            }
         }
         else 
         {
            // "playlist == null",
            // which means that the playlist is not available.

            Intent intentNotLoaded = new Intent();

            // The status sent here is whatever loadPlaylist stored, for example STALE when the
            // file is older than maxAge or NOT_FOUND when it is missing.
            intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

            // Indicate reason for not loading playlist.
            // Subscribers can determine how to respond by checking the
            // playlist status
            intentNotLoaded.putExtra(EXTRA_STATUS, status.name());

            intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
            broadcaster.a(intentNotLoaded);
         }
      } 
      else if (ACTION_EXPAND.equals(action)) 
      {
         updateStatus(PlaylistStatus.EXPANDING);

         final Playlist playlist = getLoadedPlaylist();
         if (   playlist == null ) 
         {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         // Kept in a local so the error broadcasts below can name the playlist even after
         // loadedPlaylist is replaced.
         final String playlistId = playlist.id;

         final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // An empty filename turns saving off; with a null filename and the flag set, savePlaylist
         // still runs and reports ERROR_SAVING.
         final boolean saveAfterExpanding =    !"".equals(filename)
                                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                false);
   
         Playlist expandedPlaylist = null;
         // Do not expand if the service was cancelled
         if ( cancelled == true ) 
         {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
         }
         else if (playlist != null) 
         {
            final Resources resources = getResources();
            if (resources != null) 
            {
               // Stored in the field rather than a local so a cancel intent or onDestroy can call
               // cancel() on it while tracks are added.
               expander = new Playlist.PlaylistExpander(playlist.id,
                                               playlist.name);
               if (expander != null) 
               {
                  final String[] files = resources.getStringArray(filesResId);
                  final String[] titles = resources.getStringArray(titlesResId);
                  final String[] descriptions = resources.getStringArray(descriptionsResId);
                  final String[] trackTypes = resources.getStringArray(trackTypesResId);
   
                  // Carries the playback state of the loaded playlist (current track, repeat,
                  // position, shuffle) over to the expander.
                  expander.currentTrack  = playlist.currentTrack;
                  expander.repeat = playlist.repeat;
                  expander.position  = playlist.position;
                  expander.shuffle = playlist.shuffle;
                  expandedPlaylist =
                  expander.addTracks(files, titles, descriptions, trackTypes).build();
               }        
            }        
         }    
      
         // Report if the expander has been cancelled
         if (    expander != null 
                  && expander.isCancelled())
         {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }
         if (expandedPlaylist != null) 
         {
            updateStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);

            if (expandedPlaylist != null) 
            {
               // Broadcast the id of the expanded playlist
               Intent intentExpanded = new Intent();
               intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
               intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

               // As with loading, the playlist is published before the broadcast so receivers of
               // PLAYLIST_EXPANDED can fetch it.
               setLoadedPlaylist(expandedPlaylist);

               intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
               broadcaster.a(intentExpanded);
            }

            // Save playlist if so requested
            if (saveAfterExpanding) 
               savePlaylist(expandedPlaylist, filename);
         }
         else 
         {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
         }
      } 
      else if (ACTION_SAVE.equals(action)) 
      {
         updateStatus(PlaylistStatus.SAVING);

         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Saves whatever playlist is currently published; if none has been loaded, savePlaylist
         // reports ERROR_SAVING.
         savePlaylist(getLoadedPlaylist(), filename);
      }
   }     
   
   @Override
   public int onStartCommand(Intent intent,
                              int flags,
                              int startId) 
   {
       // Runs on the main thread before the intent is queued, so a cancel takes effect at once
       // instead of waiting behind the job in onHandleIntent.
       if (intent != null) 
       {
          final String action = intent.getAction();
          if (ACTION_CANCEL.equals(action)) 
          {
             cancelled = true;
             if (loader != null)
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
             if (expander != null)
                expander.cancel();
             // Stopping the service also triggers onDestroy, which cancels the loader and expander
             // as well.
             stopSelf();
          }
       }
      // The cancel intent is still queued, but onHandleIntent has no branch for its action and
      // does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }


   private void savePlaylist(Playlist playlist, String filename) 
   {
      // Any missing input ends as ERROR_SAVING with an error broadcast; the filename is added to
      // it only when not null.
      if (   playlist == null
          || filename == null
          || "".equals(filename) )
      {
         updateStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      // Save active playlist
      updateStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one built around the playlist to write, so onDestroy and
      // cancellation now refer to this save.
      loader = new Playlist.PlaylistFile(playlist);
      if (loader == null)
         return;
      try 
      {
         loader.save(this, filename);
         updateStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(filename);
      } 
      catch (IOException e) 
      {
         e.printStackTrace();
         updateStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * The field feeds broadcasts from this instance, while the stored copy feeds readStatus in
    * other components; both must change together.
    */
   private void updateStatus(PlaylistStatus status) 
   {
      this.status = status;
      storeStatus(KEY_STATUS, status);
   }

   private void storeStatus(String key, PlaylistStatus status) 
   {
      SharedPreferences sp = this.getSharedPreferences(sharedPrefrsName, MODE_PRIVATE);
      if (sp != null) 
      {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) 
         {
            editor.putString(key, status.name());
            // commit() writes synchronously, so readStatus elsewhere sees the new status as soon
            // as updateStatus returns.
            editor.commit();
         }
      }
   }

   private void broadcastPlaylistSaved(String filename) 
   {
      // Broadcast the name of the file the playlist was saved to
      Intent intentSaved = new Intent();
      intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
      intentSaved.addCategory(Intent.CATEGORY_DEFAULT);

      intentSaved.putExtra(EXTRA_FILENAME, filename);
      // Receivers get only the filename; the saved playlist itself remains available through
      // getLoadedPlaylist.
      broadcaster.a(intentSaved);
   }
   // Broadcasts the current status as an error.
   // "filename" and "playlistId" may each be null;
   // only the values that are not null are added to the broadcast.
   private void broadcastError(String filename,
                                  String playlistId) 
   {
      Intent intentSaved = new Intent();
      intentSaved.setAction(BROADCAST_ERROR);
      intentSaved.addCategory(Intent.CATEGORY_DEFAULT);

      // Sending the status name lets one ERROR broadcast cover loading, expanding and saving
      // failures as well as cancellations.
      intentSaved.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intentSaved.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intentSaved.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcaster.a(intentSaved);
   }
}
