/*
 * Shows the track-info dialog for val$item without any looked-up details. It removes dialog 3,
 * clears the pending request, and fills only title and location, leaving artist, album, year and
 * comment empty. Unlike the $17 listener, it calls updateUi before the fields are set.
 */
package com.elvabex.tini;

final class Audioplayer_1592380569_4f1fc774b7$18 implements Runnable {
    final /* synthetic */ Audioplayer_1592380569_4f1fc774b7 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1592380569_4f1fc774b7$18(Audioplayer_1592380569_4f1fc774b7 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1592380569_4f1fc774b7.clearPendingRequest(this.this$0);
        Audioplayer_1592380569_4f1fc774b7.updateUi(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.location;
        Audioplayer_1592380569_4f1fc774b7.applyTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
