/*
 * Closes the loading dialog and drops the activity's pending request. It then fills the activity's
 * info fields from the item alone and opens the track-info dialog.
 */
package com.elvabex.tini;

/**
 * Runnable for showing info dialog.
 */
final class ShowInfoDialogRunnable implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;

	ShowInfoDialogRunnable(AudioplayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the fields as if no track info was found. Every field except the title and
		// description is emptied before the dialog is shown.
		this.outer.removeDialog(AudioplayerActivity.DIALOG_LOADING_INFO);
		this.outer.clearPendingRequest();
		// The UI is refreshed here, after the pending request is cleared but before any info field
		// changes.
		this.outer.updateUi();
		this.outer.infoTitle = this.item.title; 
		this.outer.infoArtist = ""; 
		this.outer.infoAlbum = ""; 
		this.outer.infoYear = ""; 
		this.outer.infoComment = ""; 
		this.outer.infoDescription = this.item.description;
		this.outer.applyTrackInfo();
		// Raised only after applyTrackInfo and before showDialog.
		this.outer.infoUpdated = true;
		this.outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
