/*
 * Shows track info from the item alone: removes dialog 3, clears the pending request, sets the
 * title and URL, blanks the other fields, applies them and shows dialog 2.
 */
package com.elvabex.tini;

final class ShowTrackInfoRunnable 
implements Runnable {

    final AudioItem item;

    ShowTrackInfoRunnable(
            AudioplayerActivity listener, 
            AudioItem item) {
        this.outer = listener;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearPendingRequest();
        outer.updateUi();
        outer.infoTitle = item.title;
        // No metadata source is used here, so artist, album, year and comment are blanked to avoid
        // showing values from an earlier track.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.applyTrackInfo();
        outer.infoDialogUpdated = true;
        outer.showDialog(2);
    }
    
    private final AudioplayerActivity outer;
    
}
