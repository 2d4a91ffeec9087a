/*
 * Receives track-info callbacks for one captured audio item and passes them to the outer activity.
 */
package com.elvabex.tini;

final class Audioplayer_1580265573_3cb2115a1f$16 implements TrackInfoLoader.ItemCallback {
    final Audioplayer_1580265573_3cb2115a1f this$0;
    final AudioItem val$item;

    Audioplayer_1580265573_3cb2115a1f$16(Audioplayer_1580265573_3cb2115a1f paramAudioplayer,
                                         AudioItem paramAudioItem) {
        this$0 = paramAudioplayer;
        val$item = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        // The track info goes, together with the captured item, to a static helper of the outer
        // class.
        Audioplayer_1580265573_3cb2115a1f.access$3300(this$0, val$item, paramTrackInfo);
    }
    
    @Override
    public final void onItemStatus(String hexId, int pos)
    {
        // Only positions -3 and -1 store the hex id in trackHexId; other positions are ignored.
        if ((pos == -3) || (pos == -1)) {
            this$0.trackHexId = hexId;
        }
    }
}
