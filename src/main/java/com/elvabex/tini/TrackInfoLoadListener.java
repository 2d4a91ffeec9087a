/*
 * Passes a track load's status and result back to the activity that created it, tying each result
 * to its item.
 */
package com.elvabex.tini;

/**
 * Callback for loading the info of a track.
 */
final class TrackInfoLoadListener 
implements ItemLoader.ItemLoadListener {

    final AudioItem item;

    TrackInfoLoadListener(
            AudioplayerActivity listener, 
            AudioItem item) {
        this.outer = listener;
        this.item = item;
    }

    @Override
    public final void onLoadStatus(String msg, int result) {
        // Only these two result codes store the message as the last load error; any other code is
        // ignored.
        if (result == -3 ||
                result == -1) {
            outer.lastLoadError = msg;
        }
    }

    @Override
    public final void onLoaded(LoadResult result) {
        outer.handleLoadResult(item, result);
    }
    
    
    private final AudioplayerActivity outer;

}
