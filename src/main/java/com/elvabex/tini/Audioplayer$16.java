/*
 * Relays one AudioItem's load outcome to its Audioplayer: results go on with the item, while
 * errors only record their message.
 */
package com.elvabex.tini;

final class Audioplayer$16 implements ItemLoader.ItemLoadListener
{
    final Audioplayer player;
    final AudioItem item;

    @Override
    public final void onItemLoaded(LoadResult loadresult)
    {
        Audioplayer.access$3300(player, item, loadresult);
    }

    @Override
    public final void onItemError(String s, int i)
    {
        // only these error codes keep their message
        if(i == -3 || i == -1)
            player.lastItemError = s;
    }

    Audioplayer$16(Audioplayer audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }
}
