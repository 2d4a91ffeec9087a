/*
 * Runnable that opens the info dialog for pItem without metadata: it closes dialog 3, sets only
 * title and path from the item, blanks artist, album, year and comment, and sets trackInfoShown
 * before showing dialog 2.
 */
package com.elvabex.tini;

final class Audioplayer$18 implements Runnable 
{
   final Audioplayer audioplayer;
   final AudioItem pItem;

Audioplayer$18(Audioplayer outer, AudioItem item) 
{
    audioplayer = outer;
    pItem = item;
}

@Override
public final void run() 
{
    audioplayer.removeDialog(3);
    Audioplayer.access$5300(audioplayer);
    Audioplayer.access$5500(audioplayer);
    audioplayer.infoTitle = pItem.title;
    audioplayer.infoArtist = "";
    audioplayer.infoAlbum = "";
    audioplayer.infoYear = "";
    audioplayer.infoComment = "";
    audioplayer.infoPath = pItem.path;
    Audioplayer.access$5100(audioplayer);
    audioplayer.trackInfoShown = true;
    audioplayer.showDialog(2);
 }
}
