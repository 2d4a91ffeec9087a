/*
 * Fills the player's track fields for an item with no metadata: closes dialog 3, takes path and
 * description from the item, blanks the other text fields, marks the info ready and shows dialog
 * 2.
 */
package com.elvabex.tini;

final class Audioplayer$18
    implements Runnable
{
    final Audioplayer player;
    final AudioItem item;

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer.access$5300(player);
        Audioplayer.access$5500(player);
        player.trackPath = item.path;
        player.trackTitle = "";
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        Audioplayer.access$5100(player);
        player.trackInfoReady = true;
        player.showDialog(2);
    }

    Audioplayer$18(Audioplayer audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }
}
