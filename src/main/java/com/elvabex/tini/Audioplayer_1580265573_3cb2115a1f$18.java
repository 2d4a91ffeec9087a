/*
 * Opens the info dialog for the captured item without any metadata. It closes dialog 3, blanks
 * title, artist, album and comment, records the item's location and id, and shows dialog 2.
 */
package com.elvabex.tini;

final class Audioplayer_1580265573_3cb2115a1f$18 implements Runnable {
    final Audioplayer_1580265573_3cb2115a1f this$0;
    final AudioItem val$item;

    Audioplayer_1580265573_3cb2115a1f$18(Audioplayer_1580265573_3cb2115a1f paramAudioplayer,
                                         AudioItem paramAudioItem) {
        this$0 = paramAudioplayer;
        val$item = paramAudioItem;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1580265573_3cb2115a1f.access$5300(this$0);
        // Both outer helpers run here before the fields are filled, whereas the result-listener
        // path runs the second one after them.
        Audioplayer_1580265573_3cb2115a1f.access$5500(this$0);
        this$0.infoLocation = val$item.location;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoItemId = val$item.id;
        Audioplayer_1580265573_3cb2115a1f.access$5100(this$0);
        this$0.showingInfoDialog = true;
        this$0.showDialog(2);
    }
}
