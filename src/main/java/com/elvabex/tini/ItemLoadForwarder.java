/*
 * Passes TrackInfoLoader's callbacks on to AudioplayerActivity: failure messages go into the
 * activity's itemLoadMessage, and the final result goes to handleLoadResult along with the
 * long-pressed item. Because only failure messages are kept, the warning in handleLoadResult shows
 * the most recent failure message recorded.
 */
package com.elvabex.tini;

/**
 * <code>ItemLoadListener</code> for loading an item that is to be displayed in the player 
 * activity: forwards results to the activity.
 */
final class ItemLoadForwarder implements TrackInfoLoader.ItemLoadListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	ItemLoadForwarder(AudioplayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(LoadResult loadResult) {
		// Passes the item given at construction along with the result, rather than anything taken
		// from loadResult.
		this.outer.handleLoadResult(this.item, loadResult);
	}

	@Override
	public final void onLoadStatus(String loadMessage, int loadStatus) {
		// Keep the message only for the NOT_FOUND and ERROR statuses
		if ((loadStatus == TrackInfoLoader.NOT_FOUND) || (loadStatus == TrackInfoLoader.ERROR)) {
			// Any other status code leaves an earlier message in place.
			this.outer.itemLoadMessage = loadMessage;
		}
	}
}
