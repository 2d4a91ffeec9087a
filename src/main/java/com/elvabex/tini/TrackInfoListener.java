/*
 * Receives a TagReader result and copies it, with the item's title and description, into the
 * activity's info fields, then opens the track-info dialog. The comment field is emptied in both
 * branches. The loading dialog and pending request are dropped before any field is written,
 * whether or not tags were found.
 */
package com.elvabex.tini;

/**
 * <p>Listener for asynchronously loading track info.</p>
 * <p>Updates the corresponding member variables in the <code>AudioplayerActivity</code> with the
 * info, and calls its showDialog() method. If no info is found, the corresponding member
 * variables are cleared before calling showDialog().</p>
 */
final class TrackInfoListener implements DialogListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	TrackInfoListener(AudioplayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(AudioplayerActivity.DIALOG_LOADING_INFO);
		this.outer.clearPendingRequest();
		this.outer.infoTitle = this.item.title; 
		// Without track info, artist, album and year become empty strings, so the dialog shows no
		// values left from a previous item.
		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoYear = trackInfo.year;
		} else {
			this.outer.infoArtist = ""; 
			this.outer.infoAlbum = ""; 
			this.outer.infoYear = "";  
		}
		this.outer.infoComment = ""; 
		this.outer.infoDescription = this.item.description;
		this.outer.applyTrackInfo();
		// Set before the dialog is shown, after the applyTrackInfo call.
		this.outer.infoUpdated = true;
		// The UI is refreshed after the fields and the flag are set, so it reflects the new values
		// before the dialog opens.
		this.outer.updateUi();
		this.outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
