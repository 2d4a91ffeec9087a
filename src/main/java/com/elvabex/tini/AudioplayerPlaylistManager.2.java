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
 * <p>An {@link IntentService} subclass for managing a playlist. To keep track of the playlist, an
 * Intent is broadcast to local subscribers within the app whenever a change occurs (e.g., when a
 * playlist is loaded, expanded or saved, or when an error occurs).</p>
 * <p>Helper methods are provided for performing the various tasks for which the service is used.</p>
 */

public class AudioplayerPlaylistManager extends IntentService {
	/**
	 * Evaluated during class initialisation, before the constants below that build on it. The
	 * trailing dot is what PREFS_FILE_NAME strips off.
	 */
	private static final String PREFIX = getActionPrefix();
	private static final String EXTRA_PREFIX = "com.elvabex.tini.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * The action prefix without its final dot, e.g.
	 * "com.elvabex.tini.Audioplayer_1580265573_3cb2115a1f.PlaylistManager".
	 */
	private static final String PREFS_FILE_NAME = PREFIX.substring(0, PREFIX.length() - 1);
	private static final String STATUS = "STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the playlist outlives each service instance and static getCurrentPlaylist() can
	 * read it without a service reference.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the worker thread that runs onHandleIntent() and read on the
	 * main thread in onStartCommand() and onDestroy(), hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistBuilder expander;

	public AudioplayerPlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1580265573_3cb2115a1f_PlaylistManager");
	}

	/**
	 * Creates an Intent for loading a playlist from a file, regardless of the file's age.
	 * @param context Context from which this method is called.
	 * @param fileName Name of file from which a playlist is to be loaded.
	 * @return The created Intent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context,
					AudioplayerPlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		// Zero disables the age check. Without this extra, onHandleIntent() falls back to a
		// one-day limit.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * <p>Creates a <code>PlaylistFile</code> and uses it to load the playlist from the specified
	 * file. If <code>maxAgeMillisecs</code> is positive and the file's age is outside of the range
	 * 0 to <code>maxAgeMillisecs</code>, no playlist is loaded and the status is set to
	 * <code>STALE</code>.</p>
	 * @param fileName Name of file from which playlist is to be read.
	 * @param maxAgeMillisecs Maximum age of the file; zero or less for no limit.
	 * @return The playlist, or <code>null</code> if it was not loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;
		
		this.fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the file's age.
				long nowMillisecs = System.currentTimeMillis();
				fileLoader.load(this, fileName);
				// On cancellation the status is left as it was, and on a failure reported without
				// an exception it is set to ERROR_LOADING. Either way null is returned.
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// E.g. now 1,000,000 and timestamp 900,000 give an age of 100,000 ms, so a
					// limit of 60,000 makes the file STALE. A negative age, from a timestamp in
					// the future, is also STALE whenever a limit applies.
					long ageMillisecs = nowMillisecs - fileLoader.timestampMillis;
					if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) ||
						(ageMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = fileLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND rather than ERROR_LOADING because
				// FileNotFoundException is caught before its superclass IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;		
	}

	/**
	 * Gets the current status of playlist manager operations. If a saved status cannot be 
	 * retrieved (e.g., because none has been stored yet), <code>PlaylistStatus.UNKNOWN</code>
	 * is returned.
	 * @return The current status of playlist manager operations.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus available = PlaylistStatus.UNKNOWN;
		
		// Reads the persisted status rather than an instance field, so callers need no service
		// instance.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME,
			Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			available = PlaylistStatus.valueOf(name);
		}
		return available;
	}
	
	/**
	 * Gets the prefix to the <code>PlaylistManager</code> <code>Intent</code> actions.
	 * @return The prefix to the <code>PlaylistManager</code> <code>Intent</code> actions.
	 */
	public static String getActionPrefix() {
		return "com.elvabex.tini.Audioplayer_1580265573_3cb2115a1f.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * @param playlist New current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist.
	 * @param playlist Playlist to be saved.
	 * @param fileName Name of file to which playlist is to be saved.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, a null name or an empty name skips saving and falls through to
		// ERROR_SAVING.
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			this.fileLoader = new Playlist.PlaylistFile(playlist);
			if (this.fileLoader == null)
				return;
			try {
				this.fileLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// Returning here keeps a successful save from reaching the error path below.
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// fileName may be null here. broadcastError() leaves null values out of the intent.
		broadcastError(fileName, null);		
	}

	/**
	 * Sets new playlist operation status.
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// Both copies are updated. The field feeds broadcastError() and onDestroy(), and the
		// stored copy feeds the static queries.
		this.status = status;
		putStatus(STATUS, status);
	}

	/**
	 * Constructs and sends an <code>Intent</code> broadcasting that the specified file was saved.
	 * @param fileName Name of file to which current playlist was saved.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.a(intent);
	}

	/**
	 * Puts a status for the specified key in shared preferences.
	 * @param statusKey Key for status to be stored.
	 * @param status The status.
	 */
	private void putStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit() writes synchronously, so a getStatus() call made after setStatus()
				// returns already sees the new value.
				editor.commit();
			}
		}				
	}

	/**
	 * Constructs and sends an <code>Intent</code> broadcasting the specified error.
	 * @param fileName Name of currently specified playlist file (if any) at time of error (if
	 * applicable).
	 * @param playlistId Local identifier of current playlist (if any).
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so setStatus() must be called before this method.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.a(intent);
	}

	/**
	 * Gets the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks whether current playlist is expanding.
	 * @param contextWrapper Context used to read the stored status.
	 * @return <code>true</code> if the current playlist is expanding; <code>false</code> otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether current playlist is loading or expanding.
	 * @param contextWrapper Context used to read the stored status.
	 * @return <code>true</code> if playlist is loading or expanding; <code>false</code> otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	} 

	/**
	 * Checks whether current playlist is saving or expanding.
	 * @param contextWrapper Context used to read the stored status.
	 * @return <code>true</code> if playlist is saving or expanding; <code>false</code> otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	} 

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending save is not cancelled when the service is destroyed, but a load is.
		if ((this.status != PlaylistStatus.SAVING) && (this.fileLoader != null) && 
			(this.fileLoader.isRunning() || this.fileLoader.isPending())) {
			this.fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}				
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation so that isLoadingOrExpanding() reports true as soon as the
				// request is taken up.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;
				// If the extra is absent, the limit is 86,400,000 ms (24 × 60 × 60 × 1000), which
				// is one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// A cancel overrides whatever status loadPlaylist() set, including FRESH for a
				// playlist that did load.
				if (this.cancelled || ((this.fileLoader != null) && this.fileLoader.isCancelled()) ||
					((this.expander != null) && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before broadcastManager.a() is called, so getCurrentPlaylist()
						// already returns the new playlist at that point.
						AudioplayerPlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.a(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING (also for a reported failure), so
					// receivers can tell why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.a(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing ID defaults to 0, which getStringArray() rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name disables saving. A missing name does not, and the later save
					// then ends in ERROR_SAVING.
					boolean savePlaylist = (!"".equals(fileName)) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Expand the playlist; it is saved afterwards if requested
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the current playlist's id and title.
							// Creator, info, annotation and image are copied below.
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (this.expander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								this.expander.creator = playlist.creator;
								this.expander.info = playlist.info;
								this.expander.annotation = playlist.annotation;
								this.expander.image = playlist.image;
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions,
									trackTypes).build();
							}
						}
					}
					// A cancelled expander takes precedence over any result. Otherwise a null
					// result, e.g. when no resources were available, is an error.
					if ((this.expander == null) || !this.expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before broadcastManager.a() is called, as in the load
								// branch.
								AudioplayerPlaylistManager.currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.a(broadcastIntent);
							}
							// Runs after the EXPANDED status is set. The status then moves on to
							// SAVING and then to SAVED or ERROR_SAVING.
							if (savePlaylist) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as in savePlaylist(), so onDestroy() treats the request as a
				// save from the start.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = AudioplayerPlaylistManager.currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);						
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}					
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onStartCommand() runs on the main thread, while onHandleIntent()
		// processes queued intents one at a time. A cancel queued behind the running job would
		// arrive too late.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.fileLoader != null) {
				this.fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}				
			if (this.expander != null) {
				this.expander.cancel();
			}				
			// Stopping leads to onDestroy(), which also cancels a running or pending expander.
			this.stopSelf();
		}				
	    // The cancel intent is still queued, and onHandleIntent() ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}
}
