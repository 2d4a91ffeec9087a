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
        AudioplayerActivity.access$5300(outer);
        AudioplayerActivity.access$5500(outer);
        outer.infoTitle = item.title;
        // Only title and URL come from the item. The other fields are cleared so no info from an
        // earlier track remains.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        AudioplayerActivity.access$5100(outer);
        outer.infoDialogUpdated = true;
        outer.showDialog(2);
    }
    
    private final AudioplayerActivity outer;
    
}
