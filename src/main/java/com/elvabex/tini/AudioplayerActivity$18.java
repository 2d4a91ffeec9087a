package com.elvabex.tini;

/**
 * Runnable for showing info dialog.
 */
final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the fields as if no track info was found. Every field except the title and
		// description is emptied before showDialog(2).
		this.outer.removeDialog(3);
		AudioplayerActivity.access$5300(this.outer);
		AudioplayerActivity.access$5500(this.outer);
		this.outer.infoTitle = this.item.title; 
		this.outer.infoArtist = ""; 
		this.outer.infoAlbum = ""; 
		this.outer.infoYear = ""; 
		this.outer.infoComment = ""; 
		this.outer.infoDescription = this.item.description;
		AudioplayerActivity.access$5100(this.outer);
		this.outer.infoUpdated = true;
		this.outer.showDialog(2);						
	}
}
