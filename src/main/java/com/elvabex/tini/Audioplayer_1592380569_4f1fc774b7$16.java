/*
 * Passes the results of an item load for val$item back to the owning
 * Audioplayer_1592380569_4f1fc774b7 instance: a loaded result goes to its handleLoadResult, and a
 * message with code -3 or -1 is kept as its errorMessage, while other codes are dropped.
 */
package com.elvabex.tini;

final class Audioplayer_1592380569_4f1fc774b7$16 implements ItemLoader.ItemLoadListener {
    final /* synthetic */ Audioplayer_1592380569_4f1fc774b7 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1592380569_4f1fc774b7$16(Audioplayer_1592380569_4f1fc774b7 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMessage(String message, int code) {
        if (code == -3 || code == -1) {
            this.this$0.errorMessage = message;
        }
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1592380569_4f1fc774b7.handleLoadResult(this.this$0, this.val$item, result);
    }
}
