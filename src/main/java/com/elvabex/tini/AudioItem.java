/*
 * Holds one track's four values as package-private mutable fields, set once by the constructor.
 */
package com.elvabex.tini;

/**
 * One track of a playlist: what the grid shows and what the player plays.
 */
public class AudioItem {
    String title;
    String description;
    /**
     * Where the track's audio is: a URI or a file path, resolved against the playlist's files
     * root. Empty when the track has no source.
     */
    String location;
    String trackType;

    AudioItem(String title, String description, String location, String trackType) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.trackType = trackType;
    }
}
