/*
 * Runs playlist loading, expanding and saving as jobs that IntentService queues and handles one at
 * a time on its worker thread. Each job records its progress through setStatus, which keeps the
 * status in a volatile field and also in private SharedPreferences, so the static helpers can read
 * it from any ContextWrapper. Results go out as local broadcasts whose extras carry filename,
 * playlist ID or status name. A successful load or expand replaces the static current playlist
 * before its broadcast is sent. A cancel intent is acted on at once in onStartCommand instead of
 * waiting in the queue, by flagging the running loader or builder.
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

import static com.elvabex.tini.PlaylistStatus.*;

public class PlaylistManager extends IntentService {

	//
	// Constants
	//
	private static final String ACTION_LOAD =
			"com.elvabex.tini.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.elvabex.tini.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.elvabex.tini.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.elvabex.tini.PlaylistManager.action.CANCEL";

	/**
	 * These broadcasts go through LocalBroadcastManager, so only receivers inside this process get
	 * them.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			"com.elvabex.tini.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.elvabex.tini.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.elvabex.tini.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.elvabex.tini.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			"com.elvabex.tini.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.elvabex.tini.PlaylistManager.extra.FILENAME";
	/**
	 * Age limit in milliseconds for a load; a value of 0 or less turns the staleness check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.elvabex.tini.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.elvabex.tini.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elvabex.tini.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.elvabex.tini.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elvabex.tini.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.elvabex.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.elvabex.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.elvabex.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Keeps the name that stored statuses are filed under.
	private static final String STATUS_SHARED_PREFS_FILE =
			"com.elvabex.tini.Audioplayer_1580261490_7ef874e851.PlaylistManager";
	private static final String STATUS_VALUE = "STATUS";

	//
	// Members
	//
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Loader and expander are volatile because onStartCommand and onDestroy run on the main thread
	 * and mark them cancelled while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent; the load and expand branches check it.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance; expand and save work on it, and load and
	 * expand replace it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	//
	// static methods
	//
	static Intent createLoadIntent( Context context, String filename ) {
		// A max age of 0 disables the staleness check in loadPlaylist, so this load accepts a file
		// of any age.
		Intent intent = new Intent( ACTION_LOAD, null, context, PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

		return intent;
	}

	/**
	 * These checks read the stored status, not the field, so callers need no service instance; a
	 * stored status remains until the service sets another, even after the service stops.
	 */
	static boolean isExpanding( ContextWrapper context ) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return ( status == LOADING ) || ( status == EXPANDING );
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return ( status == SAVING ) || ( status == EXPANDING );
	}

	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences preferences =
				context.getSharedPreferences( STATUS_SHARED_PREFS_FILE, MODE_PRIVATE );
		// A missing entry gives UNKNOWN; a stored name that matches no PlaylistStatus constant
		// makes valueOf throw.
		if ( ( preferences != null ) && ( preferences.contains( STATUS_VALUE ) ) ) {
			status = PlaylistStatus
					.valueOf( preferences.getString( STATUS_VALUE, UNKNOWN.name() ) );
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	//
	// constructor
	//
	public PlaylistManager() {
		super( "PlaylistManager" );
	}

	//
	// Lifecycle
	//
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	//
	// Lifecycle
	//
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Handled here because IntentService would run a queued cancel only after the current job;
		// the running job checks these flags.
		if ( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) ) {
			cancelled = true;
			if ( loader != null ) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent has no branch for its action, so
		// there it does nothing.
		return super.onStartCommand( intent, flags, startId );
	}

	//
	// Lifecycle
	//
	@Override
	public void onDestroy() {
		// cancel unfinished file work when the service goes away
		if ( ( status != SAVING ) && ( loader != null ) && ( loader.isLoading() || loader
				.isSaving() ) ) { // not while saving
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if ( expander != null ) {
			if ( expander.isBuilding() || expander.isDone() ) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	//
	// IntentService
	//
	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				setStatus( LOADING );

				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Without the extra the limit is one day: 24*60*60*1000 = 86,400,000 ms, which
				// fits in int arithmetic.
				final long maxAgeMillis =
						intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 );

				if ( ( filename == null ) || "".equals( filename ) ) {
					setStatus( ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}

				Playlist playlist = loadPlaylist( filename, maxAgeMillis );
				// Cancellation from any source wins over the result, including a builder left from
				// an earlier expand; a cancelled load arrives here with status still LOADING.
				if ( cancelled || ( ( loader != null ) && loader.isCancelled() ) || (
						( expander != null ) && expander.isCancelled() ) ) {
					setStatus( CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
				if ( playlist != null ) {

					// broadcast existence of fresh playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( ACTION_PLAYLIST_LOADED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

					// Replaced before the broadcast so receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;

					// Add extended data to the intent.
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.playlistId );
					broadcastManager.sendBroadcast( broadcastIntent );

				} else {
					// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, also
					// when the loader reported failure without throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

					// Add extended data to the intent.
					broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( broadcastIntent );

				}
			} else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( EXPANDING );

				// Expansion always starts from the current playlist; without one it fails at once.
				final Playlist fromPlaylist = currentPlaylist;
				if ( fromPlaylist == null ) {
					setStatus( ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				String fromPlaylistId = fromPlaylist.playlistId;
				Playlist toPlaylist = null;
				// Each ID must name a string-array resource; the default 0 names none, so
				// getStringArray throws Resources.NotFoundException when an extra is absent.
				final int filesResId =
						intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int titlesResId =
						intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int descriptionsResId = intent
						.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int trackTypesResId =
						intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String toFilename = intent.getStringExtra( EXTRA_FILENAME );
				// A null filename passes the empty check, so with the flag set savePlaylist is
				// still called and ends in ERROR_SAVING.
				final boolean saveToFile = !"".equals( toFilename )
						&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

				// Checked before resources are read, so a cancel that came earlier skips the
				// build.
				if ( cancelled ) {
					setStatus( CANCELLED_EXPANDING );
					broadcastError( null, fromPlaylistId );
					return;
				} else {
					final Resources res = getResources();
					if ( res != null ) {
						expander = new Playlist.PlaylistBuilder( fromPlaylist.playlistId,
								fromPlaylist.playlistName );
						final String[] files = res.getStringArray( filesResId );
						final String[] titles = res.getStringArray( titlesResId );
						final String[] descriptions =
								res.getStringArray( descriptionsResId );
						final String[] trackTypes =
								res.getStringArray( trackTypesResId );

						expander.filesRoot = fromPlaylist.filesRoot;
						expander.descriptionsRoot = fromPlaylist.descriptionsRoot;
						expander.titlesRoot = fromPlaylist.titlesRoot;
						expander.trackTypesRoot = fromPlaylist.trackTypesRoot;

						toPlaylist = expander
								.withResources( files, titles, descriptions, trackTypes )
								.build();

					}
				}
				// A builder cancelled during build takes precedence over any playlist it returned.
				if ( ( expander != null ) && expander.isCancelled() ) {
					setStatus( CANCELLED_EXPANDING );
					broadcastError( null, fromPlaylistId );
				} else if ( toPlaylist != null ) {
					setStatus( EXPANDED );
					// AudioService is told about the source playlist, before currentPlaylist
					// switches to the result.
					AudioService.notifyPlaylistExpanded( fromPlaylist );

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( ACTION_PLAYLIST_EXPANDED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

					currentPlaylist = toPlaylist;

					// Add extended data to the intent.
					broadcastIntent
							.putExtra( EXTRA_PLAYLIST_ID, toPlaylist.playlistId );
					broadcastManager.sendBroadcast( broadcastIntent );

					// Saving follows the expanded broadcast, so the status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if ( saveToFile ) {
						savePlaylist( toPlaylist, toFilename );
					}

				} else {
					// Reached when getResources returned null or the build gave no playlist.
					setStatus( ERROR_EXPANDING );
					broadcastError( null, fromPlaylistId );
				}
			} else if ( ACTION_SAVE.equals( action ) ) {
				setStatus( SAVING );
				// Saves whatever playlist is current when this intent runs, which may come from a
				// load or expand queued earlier.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra( EXTRA_FILENAME );

				savePlaylist( playlist, filename );
			}
		}
	}

	private void savePlaylist( Playlist playlist, String filename ) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if ( ( playlist != null ) && ( filename != null ) && !"".equals( filename ) ) {
			// Set again because the expand path arrives with status EXPANDED; SAVING also stops
			// onDestroy from cancelling this write.
			setStatus( SAVING );
			loader = new Playlist.PlaylistFile( playlist );
			try {
				loader.save( this, filename );
				setStatus( SAVED );
				broadcastPlaylistSaved( filename );
				// Returning skips the error status below; an IOException is printed and falls
				// through to it.
				return;
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		setStatus( ERROR_SAVING );
		broadcastError( filename, null );

	}

	/**
	 * Keeps the field for this instance and the stored copy for the static getters in step.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		saveStatus( STATUS_VALUE, status );
	}

	private void saveStatus( String key, PlaylistStatus status ) {
		SharedPreferences settings =
				getSharedPreferences( STATUS_SHARED_PREFS_FILE, Context.MODE_PRIVATE );
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString( key, status.name() );
				// commit is synchronous, so a getStatus call made after setStatus returns sees the
				// new value.
				editor.commit();
			}

		}
	}

	private void broadcastPlaylistSaved( String filename ) {

		// Sends the intent to any receivers that are listening.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( ACTION_PLAYLIST_SAVED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

		// Add extended data to the intent.
		broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( broadcastIntent );

	}

	private void broadcastError( String filename, String playlistId ) {

		// Sends the intent to any receivers that are listening.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( ACTION_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

		// Add extended data to the intent.
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		// Filename and playlist ID are added only when given, so receivers must treat both as
		// optional.
		if ( filename != null ) {
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( broadcastIntent );

	}

	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		try {
			// Time is taken before loading, so the load's own duration does not add to the file's
			// age.
			final long timeNow = System.currentTimeMillis();
			loader.load( this, filename );

			// A cancelled load returns null without setting a status; a failed one records
			// ERROR_LOADING.
			if ( loader.isCancelled() || loader.isFailed() ) {
				if ( loader.isFailed() ) {
					setStatus( ERROR_LOADING );
				}
				return playlist;
			}
			long fileAge = timeNow - loader.lastModified;
			// A modification time in the future also counts as stale. Example: with a limit of
			// 86,400,000 ms, a file changed 25 hours earlier is 90,000,000 ms old, so STALE.
			if ( ( maxAgeMillis > 0 ) && ( ( fileAge < 0 ) || ( fileAge > maxAgeMillis ) ) ) {
				setStatus( STALE );
				return playlist;
			} else {
				playlist = loader.build( this );
				setStatus( FRESH );
				// AudioService receives the playlist here, before onHandleIntent sets
				// currentPlaylist and broadcasts.
				AudioService.setPlaylist( playlist );

			}

		} catch ( FileNotFoundException e ) {
			// A missing file is told apart from other read errors, which become ERROR_LOADING
			// below.
			setStatus( NOT_FOUND );
		} catch ( IOException ex ) {
			ex.printStackTrace();
			setStatus( ERROR_LOADING );
		}
		return playlist;
	}

	/**
	 * Every ACTION_ string and EXTRA_ key starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.elvabex.tini.PlaylistManager.";
	}
}
