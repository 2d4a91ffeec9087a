/*
 * Closes dialog 3 and tells the user in a toast that the track info could not be obtained.
 */
package com.elvabex.tini;

import android.widget.Toast;

final class Audioplayer_1580265573_3cb2115a1f$19 implements Runnable {
    final Audioplayer_1580265573_3cb2115a1f this$0;

    Audioplayer_1580265573_3cb2115a1f$19(Audioplayer_1580265573_3cb2115a1f paramAudioplayer) {
        this$0 = paramAudioplayer;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
