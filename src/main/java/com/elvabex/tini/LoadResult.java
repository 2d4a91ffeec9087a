/*
 * A value made once and never changed, handed to AudioplayerActivity.handleLoadResult, which
 * branches first on isFailed and then on whether source is null.
 */
package com.elvabex.tini;

import android.net.Uri;

/**
 * What loading a track's item found: a TrackInfoLoader status, its message, and the source its
 * tags can be read from (null when there is none to read).
 */
final class LoadResult {
	final int status;
	final String message;
	final Uri source;

	LoadResult(int status, String message, Uri source) {
		this.status = status;
		this.message = message;
		this.source = source;
	}

	/**
	 * The -1 and -3 statuses: the item's source could not be read.
	 */
	boolean isFailed() {
		return (status == TrackInfoLoader.ERROR) || (status == TrackInfoLoader.NOT_FOUND);
	}
}
