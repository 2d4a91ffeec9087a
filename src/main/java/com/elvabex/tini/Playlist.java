/*
 * Holds a playlist's id, name, four root strings and track list, and offers two ways to produce
 * one. PlaylistFile reads and writes it as a JSON object with id, name, the four roots and a
 * tracks array of title, description, location and trackType; PlaylistBuilder makes one from four
 * parallel string arrays. Both let another thread stop the work between tracks, through a volatile
 * state or flag checked once per track. Both fill the final tracks list in place before handing
 * out the Playlist.
 */
package com.elvabex.tini;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, with the roots its resource entries are resolved against.
 */
public class Playlist {
    String playlistId;
    String playlistName;
    String filesRoot;
    String descriptionsRoot;
    String titlesRoot;
    String trackTypesRoot;
    /**
     * Final and filled in place; AudioplayerActivity's adapter holds this very list, so changes to
     * it appear in the grid on its next refresh.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String playlistId, String playlistName) {
        this.playlistId = playlistId;
        this.playlistName = playlistName;
    }

    /**
     * A playlist in the app's private file of a given name, as JSON. Loading and saving run on
     * the caller's thread; setting state to CANCELLED from another thread stops a running load.
     */
    static class PlaylistFile {
        enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile so a CANCELLED written by another thread is seen by the per-track check in
         * load.
         */
        volatile State state = State.IDLE;
        /**
         * The file's modification time, read by load.
         */
        long lastModified;
        /**
         * Set by the constructor for saving or by a finished load; build returns it.
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist. Throws FileNotFoundException when the file is absent, and
         * IOException when it can't be read or parsed.
         */
        void load(Context context, String filename) throws IOException {
            // A file cancelled before load starts is never read, and the state stays CANCELLED.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.LOADING;
            try {
                final File file = context.getFileStreamPath(filename);
                // Read before opening; File.lastModified returns 0 when the file is absent.
                lastModified = file.lastModified();
                // openFileInput throws FileNotFoundException, an IOException, when the file is
                // absent; the catch below sets FAILED and rethrows it unchanged.
                final JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                final Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                // The null fallback keeps an absent root null rather than an empty string,
                // matching save, where putting a null value leaves the key out.
                loaded.filesRoot = json.optString("filesRoot", null);
                loaded.descriptionsRoot = json.optString("descriptionsRoot", null);
                loaded.titlesRoot = json.optString("titlesRoot", null);
                loaded.trackTypesRoot = json.optString("trackTypesRoot", null);
                // getJSONArray and getString throw JSONException on a missing key, so one
                // incomplete track fails the whole load.
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancelled load returns without setting playlist, leaving any earlier
                    // playlist in place.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    final JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.getString("title"),
                            track.getString("description"), track.getString("location"),
                            track.getString("trackType")));
                }
                // Kept even when a cancel arrives after the last track; only the state stays
                // CANCELLED.
                playlist = loaded;
                if (state != State.CANCELLED) {
                    state = State.LOADED;
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist given at construction, replacing the file.
         */
        void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                final JSONObject json = new JSONObject();
                json.put("id", playlist.playlistId);
                json.put("name", playlist.playlistName);
                // JSONObject.put removes the key for a null value, so null roots are left out of
                // the file.
                json.put("filesRoot", playlist.filesRoot);
                json.put("descriptionsRoot", playlist.descriptionsRoot);
                json.put("titlesRoot", playlist.titlesRoot);
                json.put("trackTypesRoot", playlist.trackTypesRoot);
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title)
                            .put("description", item.description).put("location", item.location)
                            .put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier content; try-with-resources closes the stream
                // even when write fails, and SAVED is set only after the close.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.SAVED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unwritable playlist " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * The playlist that load read.
         */
        Playlist build(Context context) {
            // The context is not used; before a load finishes this returns the playlist given at
            // construction, or null.
            return playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        /**
         * Reads the whole stream as UTF-8 text, then closes it.
         */
        static String readText(InputStream in) throws IOException {
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
                // Decoded once at the end, so a multi-byte character split across two buffers
                // stays whole.
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }

    /**
     * Builds a playlist from resource arrays: one track per entry of files, each entry resolved
     * against its root when that root is set. cancel() from another thread stops build().
     */
    static class PlaylistBuilder {
        private enum State { IDLE, BUILDING, DONE }

        String filesRoot;
        String descriptionsRoot;
        String titlesRoot;
        String trackTypesRoot;
        private final String playlistId;
        private final String playlistName;
        /**
         * Empty by default, so build gives a playlist with no tracks when withResources was never
         * called.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];
        private volatile State state = State.IDLE;
        /**
         * Separate from state and never reset: once cancelled, every later build with at least one
         * file returns null at its first track.
         */
        private volatile boolean cancelled;

        PlaylistBuilder(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        /**
         * The arrays are kept, not copied; files sets the track count, and shorter arrays give ""
         * for missing entries.
         */
        PlaylistBuilder withResources(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns the new playlist, or null when cancelled.
         */
        Playlist build() {
            state = State.BUILDING;
            final Playlist playlist = new Playlist(playlistId, playlistName);
            playlist.filesRoot = filesRoot;
            playlist.descriptionsRoot = descriptionsRoot;
            playlist.titlesRoot = titlesRoot;
            playlist.trackTypesRoot = trackTypesRoot;
            // E.g. files {"a.mp3", "b.mp3"} with titles {"A"} give two tracks, the second titled
            // "".
            for (int i = 0; i < files.length; i++) {
                // Checked per track; the partial playlist is dropped and the state goes back to
                // IDLE rather than DONE.
                if (cancelled) {
                    state = State.IDLE;
                    return null;
                }
                // AudioItem takes title, description, location and track type in that order; files
                // fill the location.
                playlist.tracks.add(new AudioItem(resolve(titlesRoot, titles, i),
                        resolve(descriptionsRoot, descriptions, i), resolve(filesRoot, files, i),
                        resolve(trackTypesRoot, trackTypes, i)));
            }
            state = State.DONE;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isBuilding() {
            return state == State.BUILDING;
        }

        boolean isDone() {
            return state == State.DONE;
        }

        /**
         * The entry at index, prefixed with root when both are set; "" past the array's end.
         */
        private static String resolve(String root, String[] entries, int index) {
            final String entry = index < entries.length ? entries[index] : "";
            // E.g. root "music/" and "a.mp3" give "music/a.mp3"; no separator is added, and an
            // empty entry stays "" even with a root.
            return (root == null || root.isEmpty() || entry.isEmpty()) ? entry : root + entry;
        }
    }
}
