/*
 * Handles a metadata result for the captured item. It closes dialog 3, fills the outer activity's
 * info fields and opens dialog 2.
 */
package com.elvabex.tini;

final class Audioplayer_1580265573_3cb2115a1f$17 implements ResultListener {
    final Audioplayer_1580265573_3cb2115a1f this$0;
    final AudioItem val$item;

    Audioplayer_1580265573_3cb2115a1f$17(Audioplayer_1580265573_3cb2115a1f paramAudioplayer,
                                         AudioItem paramAudioItem) {
        this$0 = paramAudioplayer;
        val$item = paramAudioItem;
    }
    
    @Override
    public final void onResult(TrackMetadata paramTrackMetadata)
    {
        this$0.removeDialog(3);
        Audioplayer_1580265573_3cb2115a1f.access$5300(this$0);
        this$0.infoLocation = val$item.location;
        // Both branches overwrite title, artist and album. Null metadata gives empty strings, so
        // the dialog never shows values left over from an earlier item.
        if (paramTrackMetadata != null)
        {
            this$0.infoTitle = paramTrackMetadata.title;
            this$0.infoArtist = paramTrackMetadata.artist;
            this$0.infoAlbum = paramTrackMetadata.album;
        }
        else
        {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        // The comment field is blank in both cases.
        this$0.infoComment = "";
        this$0.infoItemId = val$item.id;
        Audioplayer_1580265573_3cb2115a1f.access$5100(this$0);
        // The flag is set after the first helper call and before the second helper and
        // showDialog(2).
        this$0.showingInfoDialog = true;
        Audioplayer_1580265573_3cb2115a1f.access$5500(this$0);
        this$0.showDialog(2);
    }
}
