/*
 * Exercises PlaylistManager's load, save, expand and cancel actions by calling onHandleIntent
 * directly and reading the local broadcasts it sends back. A receiver registered in setUp collects
 * every result broadcast, and handle returns the newest one after idling the main looper. Loaded
 * and expanded playlists are checked in both PlaylistManager and AudioService, since success hands
 * the playlist to the player as well.
 */
package com.elvabex.tini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast." and a name; extras
     * use the EXTRA prefix instead.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.elvabex.tini.PlaylistManager.extra.";

    private Application app;
    private PlaylistManager manager;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.setPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // The five result broadcasts the manager can send.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Every category of a broadcast must be in the filter for it to match, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only created, never started, so no IntentService worker runs; tests feed intents to
        // onHandleIntent themselves.
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
    }

    /** Runs one intent as the IntentService's worker would, and returns the last broadcast. */
    private Intent handle(Intent intent) {
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so without this idle the list
        // would lack the new broadcast; if nothing was sent, the get throws.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent action(String name, String filename) {
        // Explicit intent to PlaylistManager carrying the file name extra; CANCEL passes null for
        // it.
        return new Intent(PREFIX + "action." + name, null, app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private static Playlist playlist(String... titles) {
        Playlist playlist = new Playlist("mix", "Mix");
        for (String title : titles) {
            // Each track gets a distinct location under /music/, e.g. "/music/b", so loading can
            // be checked by location as well as title.
            playlist.tracks.add(new AudioItem(title, title + " notes", "/music/" + title, "audio/mpeg"));
        }
        return playlist;
    }

    private Intent expandIntent() {
        // Expansion reads files, titles, descriptions and track types from resource arrays and is
        // asked to save the result to expanded.json.
        return action("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void savedPlaylistLoadsIntoManagerAndPlayer() {
        PlaylistManager.setCurrentPlaylist(playlist("a", "b"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(action("SAVE", "mix.json")).getAction());
        // Clearing the current playlist makes sure the values checked below come from the file,
        // not from memory.
        PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(PlaylistManager.createLoadIntent(app, "mix.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("b", PlaylistManager.getCurrentPlaylist().tracks.get(1).title);
        assertEquals("/music/b", AudioService.getPlaylist().tracks.get(1).location);
        // The status after this load is FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
    }

    @Test
    public void oldOrMissingFileIsNotLoaded() {
        PlaylistManager.setCurrentPlaylist(playlist("a"));
        handle(action("SAVE", "old.json"));
        // The file is backdated by a minute, past the 1000 ms maximum age the load below allows,
        // so it is reported STALE and nothing is loaded.
        assertTrue(app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 60_000));
        PlaylistManager.setCurrentPlaylist(null);

        Intent stale = handle(action("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertNull(PlaylistManager.getCurrentPlaylist());

        Intent missing = handle(PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void unreadableFileIsAnErrorLoading() throws Exception {
        try (java.io.OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // A JSON object cut off after its first key cannot be parsed, which the manager
            // reports as ERROR_LOADING.
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        Intent result = handle(PlaylistManager.createLoadIntent(app, "bad.json"));
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandResolvesArraysAgainstRootsAndSaves() {
        Playlist seed = new Playlist("first", "First");
        // Expansion resolves the array entries against these roots: file entries get the files
        // root in front, and the empty titles root leaves titles unchanged.
        seed.filesRoot = "file:///music/";
        seed.titlesRoot = "";
        PlaylistManager.setCurrentPlaylist(seed);

        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // EXPANDED comes before SAVED, and it carries the id of the seed playlist.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("first", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        AudioItem rain = PlaylistManager.getCurrentPlaylist().tracks.get(1);
        assertEquals("file:///music/rain.mp3", rain.location);
        assertEquals("Rain", rain.title);
        assertEquals("Rain on a window", rain.description);
        // The expanded playlist also reaches AudioService.
        assertEquals(3, AudioService.getPlaylist().tracks.size());

        PlaylistManager.setCurrentPlaylist(null);
        // Reloading expanded.json shows the resolved locations were saved.
        handle(PlaylistManager.createLoadIntent(app, "expanded.json"));
        assertEquals("file:///music/night.mp3", PlaylistManager.getCurrentPlaylist().tracks.get(2).location);
    }

    @Test
    public void saveOrExpandWithoutCurrentPlaylistFails() {
        // With no current playlist there is nothing to save or expand; each failure is an ERROR
        // broadcast with its own status.
        Intent save = handle(action("SAVE", "mix.json"));
        assertEquals(PREFIX + "broadcast.ERROR", save.getAction());
        assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA + "STATUS"));

        assertEquals("ERROR_EXPANDING", handle(expandIntent()).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        PlaylistManager.setCurrentPlaylist(playlist("a"));
        handle(action("SAVE", "mix.json"));
        // CANCEL goes through onStartCommand rather than the worker, and it marks later loads and
        // expands on this instance as cancelled.
        manager.onStartCommand(action("CANCEL", null), 0, 2);

        Intent load = handle(PlaylistManager.createLoadIntent(app, "mix.json"));
        assertEquals(PREFIX + "broadcast.ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", handle(expandIntent()).getStringExtra(EXTRA + "STATUS"));
        // The cancelled load leaves the earlier playlist in place.
        assertEquals("a", PlaylistManager.getCurrentPlaylist().tracks.get(0).title);
    }
}
