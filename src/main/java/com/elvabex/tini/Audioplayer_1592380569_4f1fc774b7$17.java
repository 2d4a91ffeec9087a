/*
 * Once a DialogListener result arrives, fills the player's track-info fields for val$item, then
 * removes dialog 3 and shows dialog 2. The title and location always come from the item. Artist,
 * album and year come from trackInfo, or become empty strings when it is null, and the comment is
 * always cleared. showingTrackInfo is set before updateUi runs, and the dialog is shown last.
 */
package com.elvabex.tini;

final class Audioplayer_1592380569_4f1fc774b7$17 implements DialogListener {
    final /* synthetic */ Audioplayer_1592380569_4f1fc774b7 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1592380569_4f1fc774b7$17(Audioplayer_1592380569_4f1fc774b7 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1592380569_4f1fc774b7.clearPendingRequest(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.location;
        Audioplayer_1592380569_4f1fc774b7.applyTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1592380569_4f1fc774b7.updateUi(this.this$0);
        this.this$0.showDialog(2);
    }
}
