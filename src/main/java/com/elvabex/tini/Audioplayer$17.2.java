/*
 * Handles metadata returned for pItem by closing dialog 3, filling the player's info fields and
 * opening dialog 2 with trackInfoShown set.
 */
package com.elvabex.tini;

final class Audioplayer$17 implements ResultListener 
{
   final Audioplayer audioplayer;
   final AudioItem pItem;

   Audioplayer$17(Audioplayer outer, AudioItem item) 
   {
      audioplayer = outer;          
      pItem = item;
   }

   @Override
   public final void onResult(TrackMetadata data) 
   {
      audioplayer.removeDialog(3);
      Audioplayer.access$5300(audioplayer);
      audioplayer.infoTitle = pItem.title;
      // A null result still opens the dialog: title and path come from the item, and artist, album
      // and year become empty strings.
      if (data != null) 
      {
         audioplayer.infoArtist = data.artist;
         audioplayer.infoAlbum = data.album;
         audioplayer.infoYear = data.year;
      }
      else 
      {
         audioplayer.infoArtist = "";
         audioplayer.infoAlbum = "";
         audioplayer.infoYear = "";
      }
      audioplayer.infoComment = "";
      audioplayer.infoPath = pItem.path;
      Audioplayer.access$5100(audioplayer);
      audioplayer.trackInfoShown = true;
      Audioplayer.access$5500(audioplayer);
      audioplayer.showDialog(2);
   }
}
