package com.elvabex.tini;

import android.widget.Toast;

/**
 * Runnable for notifying user that track info was not retrieved.
 */
final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity outer;

	AudioplayerActivity$19(AudioplayerActivity activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		// Only removes dialog 3 and shows a long toast. The info fields are left unchanged.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();									
	}
}
