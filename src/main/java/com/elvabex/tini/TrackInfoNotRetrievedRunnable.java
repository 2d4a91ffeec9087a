/*
 * Closes the loading dialog and shows a failure toast. Unlike the other info runnables, it leaves
 * the pending request in place and opens no dialog.
 */
package com.elvabex.tini;

import android.widget.Toast;

/**
 * Runnable for notifying user that track info was not retrieved.
 */
final class TrackInfoNotRetrievedRunnable implements Runnable {
	final AudioplayerActivity outer;

	TrackInfoNotRetrievedRunnable(AudioplayerActivity activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		// Only removes the loading dialog and shows a long toast. The info fields are left
		// unchanged.
		this.outer.removeDialog(AudioplayerActivity.DIALOG_LOADING_INFO);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();									
	}
}
