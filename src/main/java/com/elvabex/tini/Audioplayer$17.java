/*
 * When a TrackInfo result arrives, closes dialog 3, fills the player's track fields from it and
 * from the item, marks the info ready and shows dialog 2.
 */
package com.elvabex.tini;

final class Audioplayer$17 implements DialogListener
{
    final Audioplayer player;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        Audioplayer.access$5300(player);
        player.trackPath = item.path;
        // A null TrackInfo blanks title, artist and album, so no field keeps a value from an
        // earlier track.
        if(trackinfo != null)
        {
            player.trackTitle = trackinfo.title;
            player.trackArtist = trackinfo.artist;
            player.trackAlbum = trackinfo.album;
        } else
        {
            player.trackTitle = "";
            player.trackArtist = "";
            player.trackAlbum = "";
        }
        player.trackComment = "";
        player.trackDescription = item.description;
        Audioplayer.access$5100(player);
        // The ready flag is set only after every track field has been written.
        player.trackInfoReady = true;
        Audioplayer.access$5500(player);
        player.showDialog(2);
    }

    Audioplayer$17(Audioplayer audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }
}
