package com.elvabex.tini;

/**
 * <code>ItemLoadListener</code> for loading an item that is to be displayed in the player 
 * activity: forwards results to the activity.
 */
final class AudioplayerActivity$16 implements TrackInfoLoader.ItemLoadListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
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
		// Keep the message only for status codes -3 and -1
		if ((loadStatus == -3) || (loadStatus == -1)) {
			// Any other status code leaves an earlier message in place.
			this.outer.itemLoadMessage = loadMessage;
		}
	}
}
