/*
 * Removes dialog 3 and shows a long toast that track info could not be fetched.
 */
package com.elvabex.tini;

import android.widget.Toast;

final class TrackInfoErrorRunnable 
implements Runnable {

    TrackInfoErrorRunnable(AudioplayerActivity listener) {
        this.outer = listener;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final private AudioplayerActivity outer;

}
