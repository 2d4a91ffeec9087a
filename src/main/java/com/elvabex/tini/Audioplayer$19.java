/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.elvabex.tini;

import android.widget.Toast;

final class Audioplayer$19
    implements Runnable
{
    final Audioplayer player;

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer$19(Audioplayer audioplayer)
    {
        player = audioplayer;
    }
}
