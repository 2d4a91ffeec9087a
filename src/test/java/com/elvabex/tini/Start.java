/*
 * Runs the app once without assertions and prints its state to standard output. Started services
 * are drained from the queue in a loop, but only PlaylistManager intents are handled; others are
 * just printed. The long press on the first track then waits for either the info dialog or a
 * toast, whichever comes first, and the activity is destroyed at the end.
 */
package com.elvabex.tini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): launches AudioplayerActivity with Robolectric as the host, gives the
 * services it starts their intents as Android would, and prints what the screen shows: the grid's
 * track titles, then the info dialog of the first track after a long press on it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<AudioplayerActivity> controller =
                Robolectric.buildActivity(AudioplayerActivity.class).setup();
        AudioplayerActivity activity = controller.get();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // getShortClassName starts with a dot for classes in the app package, which
            // substring(1) drops; the action is cut to its last dotted segment.
            System.out.println("Started " + intent.getComponent().getShortClassName().substring(1)
                    + " " + intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            if (PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            }
            // A full second of looper time per intent lets broadcasts, grid updates and timed
            // tasks settle before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        RecyclerView grid = activity.findViewById(R.id.track_grid);
        System.out.println("Tracks:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        }

        // The device holds the first track's file (untagged): Android's storage answers for it.
        Uri first = Uri.parse(PlaylistManager.getCurrentPlaylist().tracks.get(0).location);
        // An empty stream lets the lookup open the track, and it carries no tags.
        shadowOf(app.getContentResolver()).registerInputStream(first, new ByteArrayInputStream(new byte[0]));
        grid.getChildAt(0).performLongClick();
        Dialog info = null;
        // Up to about five seconds; the loop ends early once the dialog exists or a toast has been
        // shown.
        for (int i = 0; i < 1000 && info == null && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            info = shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_TRACK_INFO);
        }
        // With no dialog this prints the toast text, which is "null" if neither appeared in time.
        if (info == null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        } else {
            System.out.println("Track info (long press on the first track):");
            String[] names = {"Title", "Artist", "Album", "Year", "Comment", "Description"};
            int[] ids = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_year,
                    R.id.info_comment, R.id.info_description};
            for (int i = 0; i < ids.length; i++) {
                System.out.println("  " + names[i] + ": " + ((TextView) info.findViewById(ids[i])).getText());
            }
        }
        // Destroying the activity releases its broadcast receiver.
        controller.destroy();
    }
}
