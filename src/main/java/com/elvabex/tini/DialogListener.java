package com.elvabex.tini;

/**
 * Receives a track's tags, on the UI thread, for the info dialog.
 */
interface DialogListener {
	/**
	 * @param trackInfo the tags, or null when the track has none
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
