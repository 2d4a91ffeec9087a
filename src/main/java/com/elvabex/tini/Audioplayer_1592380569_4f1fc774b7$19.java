/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using this$0
 * as the Context.
 */
package com.elvabex.tini;

import android.widget.Toast;

final class Audioplayer_1592380569_4f1fc774b7$19 implements Runnable {
    final /* synthetic */ Audioplayer_1592380569_4f1fc774b7 this$0;

    Audioplayer_1592380569_4f1fc774b7$19(Audioplayer_1592380569_4f1fc774b7 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
