/*
 * Launches AudioplayerActivity under Robolectric, runs the PlaylistManager intents it starts on
 * the test thread, and checks the resulting track grid, saved playlist file, play intents and
 * track info dialogs. Static playlists are cleared before each test and the activity is destroyed
 * after it. Work the activity does off the main thread is awaited by waitFor, which sleeps and
 * idles the main looper until a condition holds.
 */
package com.elvabex.tini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private Application app;
    private ActivityController<AudioplayerActivity> controller;
    private AudioplayerActivity activity;
    /**
     * Last dotted segment of each handled PlaylistManager action, in order, e.g. LOAD then EXPAND
     * on a first start.
     */
    private final List<String> handled = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both playlists are static, so they are reset to keep one test's playlist from reaching
        // the next.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.setPlaylist(null);
    }

    /** LocalBroadcastManager outlives the test: its receiver goes with the activity. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Launches the activity and runs the PlaylistManager intents it starts, as Android would. */
    private void start() {
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        activity = controller.get();
        Intent intent;
        // Handling one intent can make the activity start another, so the queue is drained until
        // empty; every started service must be PlaylistManager.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(PlaylistManager.class.getName(), intent.getComponent().getClassName());
            handled.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            // onHandleIntent runs synchronously here, and the 100 ms idle then delivers its
            // broadcasts and lets the activity fill the grid.
            Robolectric.buildService(PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Starts with a saved playlist of the given tracks. */
    private void startWith(AudioItem... tracks) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.addAll(Arrays.asList(tracks));
        // Writing the file under the name the activity loads makes start take the LOAD path
        // instead of seeding from resource arrays.
        new Playlist.PlaylistFile(playlist).save(app, app.getString(R.string.playlist_filename));
        start();
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.track_grid);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            // Each grid child is expected to be a TextView holding one track title.
            titles.add(((TextView) grid().getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 rounds of 5 ms, about five seconds, idling the looper each round so
        // results posted from background threads get delivered; the final assert fails if the
        // condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Long-presses the track at index and returns the info dialog's six fields once it shows. */
    private List<String> longPressInfo(int index) throws InterruptedException {
        grid().getChildAt(index).performLongClick();
        waitFor(() -> shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_TRACK_INFO) != null
                && shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_TRACK_INFO).isShowing());
        Dialog dialog = shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_TRACK_INFO);
        List<String> fields = new ArrayList<>();
        for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album,
                R.id.info_year, R.id.info_comment, R.id.info_description}) {
            fields.add(((TextView) dialog.findViewById(id)).getText().toString());
        }
        // Dismissing makes isShowing false, so the next long press waits for the dialog to be
        // shown again instead of passing on the old one.
        dialog.dismiss();
        return fields;
    }

    private File file(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // Opening and closing the stream creates an empty file at that path.
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void firstStartSeedsFromArraysAndShowsTheirTitles() {
        start();

        // With no playlist file the LOAD finds nothing, so the activity follows with EXPAND of the
        // resource arrays, and the result is saved to the playlist file.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), handled);
        assertEquals(Arrays.asList("Morning", "Rain", "Night"), titles());
        assertEquals("file:///sdcard/Music/Tini/morning.mp3",
                PlaylistManager.getCurrentPlaylist().tracks.get(0).location);
        assertTrue(app.getFileStreamPath(app.getString(R.string.playlist_filename)).exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of looper time the loading panel must be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_panel).getVisibility());
    }

    @Test
    public void laterStartLoadsTheFileTheFirstSaved() {
        start();
        // Destroying the first activity and clearing the static playlist forces the second launch
        // to read the saved file, which needs only LOAD.
        controller.destroy();
        PlaylistManager.setCurrentPlaylist(null);
        handled.clear();

        start();

        assertEquals(Arrays.asList("LOAD"), handled);
        assertEquals(Arrays.asList("Morning", "Rain", "Night"), titles());
    }

    @Test
    public void tapStartsPlayForThatTrack() {
        start();

        grid().getChildAt(1).performClick();

        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        // -1 marks a missing extra; the tapped child at position 1 must send index 1.
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
    }

    @Test
    public void longPressShowsTagsAndBlanksThemForTracksWithoutTagsOrLocation() throws Exception {
        File tagged = file("tagged.mp3");
        // The tags are keyed by the file's Uri while the track stores a bare path, so the first
        // track shows them only if the activity reaches that same Uri from the path.
        DataSource source = DataSource.toDataSource(app, Uri.fromFile(tagged));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // The second file has no registered tags and the third track has no location; both show
        // blank tag fields but keep title and description, and the comment field stays blank for
        // all three.
        startWith(new AudioItem("Tagged", "With tags", tagged.getPath(), "audio/mpeg"),
                new AudioItem("Plain", "No tags", Uri.fromFile(file("plain.mp3")).toString(), "audio/mpeg"),
                new AudioItem("Nowhere", "No file", "", "audio/mpeg"));

        assertEquals(Arrays.asList("Tagged", "Ann", "Dawn", "2019", "", "With tags"), longPressInfo(0));
        assertEquals(Arrays.asList("Plain", "", "", "", "", "No tags"), longPressInfo(1));
        assertEquals(Arrays.asList("Nowhere", "", "", "", "", "No file"), longPressInfo(2));
    }

    @Test
    public void unreadableTrackShowsTheToast() throws Exception {
        // gone.mp3 is never created, so reading its information fails.
        startWith(new AudioItem("Gone", "", new File(app.getFilesDir(), "gone.mp3").getPath(), ""));

        grid().getChildAt(0).performLongClick();
        // The loading dialog is already showing right after the long press, before the lookup
        // ends.
        assertTrue(shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_LOADING_INFO).isShowing());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The failure path removes the loading dialog, keeps a load message and never fills the
        // info title.
        assertNull(shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_LOADING_INFO));
        assertNotNull(activity.itemLoadMessage);
        assertNull(activity.infoTitle);
    }

    /**
     * The smallest-width 720dp qualifiers give a tablet configuration, where the grid must use
     * more than two columns.
     */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void tabletGridHasMoreColumns() {
        start();

        assertTrue(((GridLayoutManager) grid().getLayoutManager()).getSpanCount() > 2);
    }
}
