/*
 * Callback for a track-info request on pItem: a result is passed with the item to access$3300,
 * while only error codes -3 and -1 record the message in trackInfoError.
 */
package com.elvabex.tini;

final class Audioplayer$16 implements TrackInfoRequest.ItemCallback 
{
   final Audioplayer audioplayer;
   final AudioItem pItem;

   Audioplayer$16(Audioplayer outer, AudioItem item) 
   {
      audioplayer = outer;
      pItem = item;
   }

   @Override
   public final void onError(String message, int code) 
   {
      if ((code == -3) || (code == -1))
         audioplayer.trackInfoError = message;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo) { Audioplayer.access$3300(audioplayer, pItem, trackinfo); }
}
