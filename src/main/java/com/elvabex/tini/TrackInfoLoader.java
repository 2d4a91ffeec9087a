/*
 * Holds two background tasks. The loader turns an item's location into a Uri and checks that the
 * Uri can be opened; TagReader reads artist, album and year from a Uri with
 * MediaMetadataRetriever. Both tasks do their work in doInBackground and report in onPostExecute,
 * so their listeners run on the UI thread. The loader's LoadResult carries a status code, a
 * message and, only on LOADED, the Uri it checked.
 */
package com.elvabex.tini;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a track's item in the background: finds its source and checks that it can be read. The
 * listener gets the status and then the result on the UI thread.
 */
final class TrackInfoLoader extends AsyncTask<Void, Void, LoadResult> {
	/** The source can be read. */
	static final int LOADED = 0;
	/** The item has no location. */
	static final int NO_SOURCE = 1;
	/** The source exists but could not be read. */
	static final int ERROR = -1;
	/** There is nothing at the item's location. */
	static final int NOT_FOUND = -3;

	/**
	 * Told how loading an item ended.
	 */
	interface ItemLoadListener {
		void onItemLoaded(LoadResult loadResult);

		/**
		 * @param loadMessage why loading failed; null when it did not
		 * @param loadStatus one of the statuses above
		 */
		void onLoadStatus(String loadMessage, int loadStatus);
	}

	private final ContentResolver resolver;
	private final AudioItem item;
	private final ItemLoadListener listener;

	TrackInfoLoader(Context context, AudioItem item, ItemLoadListener listener) {
		// Only the content resolver is kept from the context.
		this.resolver = context.getContentResolver();
		this.item = item;
		this.listener = listener;
	}

	@Override
	protected LoadResult doInBackground(Void... params) {
		final String location = item.location;
		// A null or empty location ends the task with NO_SOURCE and no Uri, before any parsing.
		if ((location == null) || location.isEmpty()) {
			return new LoadResult(NO_SOURCE, null, null);
		}
		Uri uri = Uri.parse(location);
		final String scheme = uri.getScheme();
		// A path such as /sdcard/a.mp3 parses to a Uri with no scheme, so it is rebuilt as a file
		// Uri that the resolver can open.
		if (scheme == null) {
			// a plain file path
			uri = Uri.fromFile(new File(location));
		} else if ("http".equals(scheme) || "https".equals(scheme)) {
			// a remote source: the metadata retriever opens it itself
			return new LoadResult(LOADED, null, uri);
		}
		// Any other scheme, and a rebuilt file path, is tested by opening a stream.
		// Try-with-resources closes the stream at once, so success proves only that the source
		// opens, not that it holds audio.
		try (InputStream in = resolver.openInputStream(uri)) {
			return new LoadResult(LOADED, null, uri);
		} catch (FileNotFoundException e) {
			// A missing file or content entry gives NOT_FOUND with the exception's message. Other
			// I/O or permission failures give ERROR with the exception's toString text.
			return new LoadResult(NOT_FOUND, e.getMessage(), null);
		} catch (IOException | SecurityException e) {
			return new LoadResult(ERROR, e.toString(), null);
		}
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		listener.onLoadStatus(result.message, result.status);
		listener.onItemLoaded(result);
	}

	/**
	 * Reads a loaded source's tags in the background and hands them to its listener on the UI
	 * thread: null when the source has none (or is no media the retriever can read).
	 */
	static final class TagReader extends AsyncTask<Void, Void, TrackInfo> {
		private final Context context;
		private final Uri source;
		private final DialogListener listener;

		TagReader(Context context, Uri source, DialogListener listener) {
			// Only the application context is kept, not the context passed in.
			this.context = context.getApplicationContext();
			this.source = source;
			this.listener = listener;
		}

		@Override
		protected TrackInfo doInBackground(Void... params) {
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(context, source);
				final String artist =
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				final String album =
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				final String year =
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				// Null is returned only when all three tags are missing. If any one tag is
				// present, the missing ones become empty strings; for example, an artist alone
				// gives (artist, "", "").
				if ((artist == null) && (album == null) && (year == null)) {
					return null;
				}
				return new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(year));
			} catch (RuntimeException e) {
				return null;
			} finally {
				try {
					// The finally block runs on every path, so release also runs after the early
					// null return.
					retriever.release();
				} catch (IOException e) {
					// nothing left to free
				}
			}
		}

		@Override
		protected void onPostExecute(TrackInfo trackInfo) {
			listener.onTrackInfo(trackInfo);
		}

		private static String orEmpty(String tag) {
			return (tag != null) ? tag : "";
		}
	}
}
