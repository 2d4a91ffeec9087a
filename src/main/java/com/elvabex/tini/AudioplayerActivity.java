/*
 * Shows the saved playlist in a grid and runs two flows through other components. On create it
 * registers a local receiver for PlaylistManager's loaded, not-loaded and expanded broadcasts,
 * then asks PlaylistManager to load the playlist file. A not-loaded broadcast makes it seed a
 * playlist from resources and request an expand-and-save; the other two refresh the grid from
 * PlaylistManager's current playlist. A tap starts AudioService on the tapped index. A long press
 * runs TrackInfoLoader, whose result comes back through ItemLoadForwarder into handleLoadResult
 * and then possibly a TagReader, while pendingRequest tracks the latest task so a new request or
 * onDestroy can cancel it.
 */
package com.elvabex.tini;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * The app's start: loads the playlist through PlaylistManager and shows its tracks in a grid. A
 * tap on a track plays it; a long press shows its info.
 */
public class AudioplayerActivity extends Activity {
	private static final String TAG = "AudioplayerActivity";

	/** The track info dialog. */
	static final int DIALOG_TRACK_INFO = 2;
	/** Shown while a track's info loads. */
	static final int DIALOG_LOADING_INFO = 3;
	/** Columns of the grid; on a tablet ColumnGridLayoutManager may fit more. */
	private static final int COLUMNS = 2;

	/**
	 * The receiver's filter matches only these exact strings; ACTION_EXPAND is sent to the
	 * service, and the other three are only received.
	 */
	private static final String ACTION_EXPAND = PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_PLAYLIST_LOADED =
			PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Unlike the actions, this prefix is a fixed string rather than one taken from
	 * PlaylistManager; the extra keys are this prefix plus a name, e.g. EXTRA + "FILENAME".
	 */
	private static final String EXTRA = "com.elvabex.tini.PlaylistManager.extra.";

	// The track info dialog's fields, filled by the listeners of a long press
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	/** The fields hold values the info dialog has not shown yet. */
	boolean infoUpdated;
	/** Why the last item failed to load. */
	String itemLoadMessage;

	/**
	 * Visible until a non-empty playlist is shown; updateUi fades it only while it is still
	 * VISIBLE, so it fades once.
	 */
	private SlidingPanel loadingPanel;
	/**
	 * Owns the list the grid shows; updateUi replaces its tracks, and the holders index into that
	 * same list.
	 */
	private final TrackAdapter adapter = new TrackAdapter();
	private View infoView;
	/** The task loading a track's info, until it ends. */
	private AsyncTask<Void, Void, ?> pendingRequest;
	/**
	 * A single instance, so onDestroy unregisters the very object onCreate registered.
	 */
	private final PlaylistReceiver receiver = new PlaylistReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		loadingPanel = findViewById(R.id.loading_panel);
		final RecyclerView grid = findViewById(R.id.track_grid);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
		grid.setAdapter(adapter);

		// PlaylistManager's broadcasts carry the default category
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_PLAYLIST_LOADED);
		filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
		filter.addAction(ACTION_PLAYLIST_EXPANDED);
		// An IntentFilter matches only if every category of the intent is in the filter, so
		// without this the categorised broadcasts would never arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before startService below, so a result broadcast sent soon after the load
		// starts is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// The same resource filename is used by seedPlaylist's save, so a playlist seeded on one
		// start is the file this load reads on the next.
		startService(PlaylistManager.createLoadIntent(this, getString(R.string.playlist_filename)));
	}

	@Override
	protected void onDestroy() {
		// Unregistered first, so no playlist broadcast reaches an activity that is going away.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		if (pendingRequest != null) {
			// cancel(false) lets a running background step finish but makes AsyncTask call
			// onCancelled instead of onPostExecute.
			pendingRequest.cancel(false);
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and reused; onPrepareDialog runs before every
		// show.
		if (id == DIALOG_TRACK_INFO) {
			// Kept so applyTrackInfo can fill the views later; until this runs infoView is null
			// and applyTrackInfo does nothing.
			infoView = getLayoutInflater().inflate(R.layout.track_info, null);
			// A null listener on OK means the button only dismisses the dialog.
			return new AlertDialog.Builder(this).setView(infoView)
					.setPositiveButton(android.R.string.ok, null).create();
		} else if (id == DIALOG_LOADING_INFO) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		// Other ids fall through to Activity, which builds no dialog for them.
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Views are rewritten only when new values arrived since the last show; reopening the
		// dialog otherwise keeps its current text.
		if ((id == DIALOG_TRACK_INFO) && infoUpdated) {
			applyTrackInfo();
			infoUpdated = false;
		}
	}

	/**
	 * No saved playlist (the first start): seeds an empty one from the app's resources and has
	 * PlaylistManager expand it with the resource arrays and save it, so that later starts load it.
	 */
	private void seedPlaylist() {
		// setCurrentPlaylist runs before startService, so this playlist and its roots are already
		// in place when the expand request is sent.
		final Playlist playlist =
				new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
		playlist.filesRoot = getString(R.string.playlist_files_root);
		playlist.titlesRoot = getString(R.string.playlist_titles_root);
		playlist.descriptionsRoot = getString(R.string.playlist_descriptions_root);
		playlist.trackTypesRoot = getString(R.string.playlist_track_types_root);
		PlaylistManager.setCurrentPlaylist(playlist);

		// An explicit intent to the PlaylistManager component, carrying array resource ids rather
		// than the arrays themselves.
		final Intent intent = new Intent(ACTION_EXPAND, null, this, PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(EXTRA + "FILENAME", getString(R.string.playlist_filename));
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/**
	 * Has the player play the current playlist's track at the given index.
	 */
	private void play(int index) {
		final Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
		// The index is the adapter position, which equals the index in the current playlist's
		// tracks because updateUi shows that very list.
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		startService(intent);
	}

	/**
	 * Shows dialog 3 and loads the item; handleLoadResult takes it from there.
	 */
	private void showTrackInfo(AudioItem item) {
		// Tells any earlier info task to stop before starting another, so only one task is tracked
		// at a time.
		if (pendingRequest != null) {
			pendingRequest.cancel(false);
		}
		showDialog(DIALOG_LOADING_INFO);
		final TrackInfoLoader loader =
				new TrackInfoLoader(this, item, new ItemLoadForwarder(this, item));
		// Stored before execute, so onDestroy or the next long press can cancel it;
		// handleLoadResult later replaces it with the tag reader.
		pendingRequest = loader;
		loader.execute();
	}

	/**
	 * On the UI thread: a failed load shows the toast; a source that can be read has its tags
	 * read in the background for the info dialog; an item with no source shows it without tags.
	 */
	void handleLoadResult(AudioItem item, LoadResult result) {
		if (result.isFailed()) {
			// itemLoadMessage is whatever ItemLoadForwarder last kept on a NOT_FOUND or ERROR
			// status, not result.message.
			Log.w(TAG, "Unable to load " + item.location + ": " + itemLoadMessage);
			// runOnUiThread runs the action at once when already on the UI thread, or posts it
			// otherwise.
			runOnUiThread(new TrackInfoNotRetrievedRunnable(this));
		} else if (result.source != null) {
			final TrackInfoLoader.TagReader reader = new TrackInfoLoader.TagReader(this,
					result.source, new TrackInfoListener(this, item));
			// The tag reader replaces the finished loader as the task that onDestroy or a new long
			// press cancels.
			pendingRequest = reader;
			reader.execute();
		} else {
			runOnUiThread(new ShowInfoDialogRunnable(this, item));
		}
	}

	/**
	 * Writes the info fields into the track info dialog, once it exists.
	 */
	void applyTrackInfo() {
		// infoView is null until onCreateDialog has built the info dialog; values that arrive
		// earlier are applied by onPrepareDialog, provided infoUpdated is set.
		if (infoView != null) {
			((TextView) infoView.findViewById(R.id.info_title)).setText(infoTitle);
			((TextView) infoView.findViewById(R.id.info_artist)).setText(infoArtist);
			((TextView) infoView.findViewById(R.id.info_album)).setText(infoAlbum);
			((TextView) infoView.findViewById(R.id.info_year)).setText(infoYear);
			((TextView) infoView.findViewById(R.id.info_comment)).setText(infoComment);
			((TextView) infoView.findViewById(R.id.info_description)).setText(infoDescription);
		}
	}

	/**
	 * Drops the reference without cancelling anything.
	 */
	void clearPendingRequest() {
		pendingRequest = null;
	}

	/**
	 * Shows the current playlist's tracks; the loading panel fades out once there are some.
	 */
	void updateUi() {
		final Playlist playlist = PlaylistManager.getCurrentPlaylist();
		// With no current playlist the grid is emptied rather than left on old tracks; the adapter
		// holds the playlist's own list, not a copy.
		adapter.tracks = (playlist != null) ? playlist.tracks : Collections.<AudioItem>emptyList();
		adapter.notifyDataSetChanged();
		// The VISIBLE check keeps a later refresh from starting the fade a second time.
		if (!adapter.tracks.isEmpty() && (loadingPanel.getVisibility() == View.VISIBLE)) {
			loadingPanel.fadeOut();
		}
	}

	/**
	 * PlaylistManager's results: a loaded or expanded playlist is shown; none loaded seeds one.
	 */
	final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every other action the filter lets through, loaded or expanded, refreshes the grid.
			if (ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				seedPlaylist();
			} else {
				updateUi();
			}
		}
	}

	/**
	 * The grid's cells: one per track, showing its title.
	 */
	final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		/**
		 * Starts empty, so getItemCount is 0 before any playlist is shown.
		 */
		List<AudioItem> tracks = Collections.emptyList();

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot is false because RecyclerView adds the view to the parent itself.
			return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
		}

		/**
		 * The cast requires the cell layout's root view to be a TextView.
		 */
		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			((TextView) holder.itemView).setText(tracks.get(position).title);
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	/**
	 * A track's cell: a tap plays the track, a long press shows its info.
	 */
	final class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener {
		TrackHolder(View view) {
			super(view);
			// The holder is its own listener, so each event reads the cell's position at the
			// moment it happens.
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// NO_POSITION while the item is being removed or the data changed and has not yet been
			// laid out; taps then are ignored.
			final int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				play(position);
			}
		}

		@Override
		public boolean onLongClick(View view) {
			final int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				showTrackInfo(adapter.tracks.get(position));
			}
			// Returns true even without a position, so a long press is never also handled as a
			// tap.
			return true;
		}
	}
}
