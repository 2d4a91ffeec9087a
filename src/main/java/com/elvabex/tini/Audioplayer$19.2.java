/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.elvabex.tini;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable 
{
   final Audioplayer audioplayer;

   Audioplayer$19(Audioplayer outer) 
   {
      audioplayer = outer;
   }

   @Override
   public final void run() 
   {
      audioplayer.removeDialog(3);
      Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
   }
}
