/*
 * Receives track metadata, then removes dialog 3, clears the pending request, fills the activity's
 * info fields from the item and the metadata, refreshes the UI and shows dialog 2.
 */
package com.elvabex.tini;

final class TrackInfoDialogListener
implements DialogListener {

    final AudioItem item;

    TrackInfoDialogListener(
            AudioplayerActivity listener,
            AudioItem item) {
        this.outer = listener;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.clearPendingRequest();
        outer.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.applyTrackInfo();
        outer.infoDialogUpdated = true;
        outer.updateUi();
        outer.showDialog(2);
    }

    private final AudioplayerActivity outer;

}
