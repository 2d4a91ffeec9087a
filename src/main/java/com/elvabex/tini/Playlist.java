package com.elvabex.tini;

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
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String playlistId, String playlistName) {
        this.playlistId = playlistId;
        this.playlistName = playlistName;
    }

    // WIP: signatures only, filled in by the playlist work.
    static class PlaylistFile {
        enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        volatile State state = State.IDLE;
        long lastModified;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
        }

        void load(android.content.Context context, String filename) throws java.io.IOException {
            throw new java.io.FileNotFoundException(filename);
        }

        void save(android.content.Context context, String filename) throws java.io.IOException {
            throw new java.io.IOException(filename);
        }

        Playlist build(android.content.Context context) {
            return null;
        }

        boolean isCancelled() { return state == State.CANCELLED; }
        boolean isFailed() { return state == State.FAILED; }
        boolean isLoading() { return state == State.LOADING; }
        boolean isSaving() { return state == State.SAVING; }
    }

    static class PlaylistBuilder {
        String filesRoot;
        String descriptionsRoot;
        String titlesRoot;
        String trackTypesRoot;

        PlaylistBuilder(String playlistId, String playlistName) {
        }

        PlaylistBuilder withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return this;
        }

        Playlist build() { return null; }
        void cancel() { }
        boolean isCancelled() { return false; }
        boolean isBuilding() { return false; }
        boolean isDone() { return false; }
    }
}
