/*
 * Broadcast receiver whose onReceive is empty, so delivered broadcasts are ignored.
 */
package com.elvabex.tini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    public SoundboardIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
