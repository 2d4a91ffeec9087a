package com.elvabex.tini;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * The app's player service.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    static final String ACTION_PLAY = "com.elvabex.tini.action.PLAY";
    /**
     * PLAY's extra: the index of the current playlist's track to play.
     */
    static final String EXTRA_TRACK_INDEX = "com.elvabex.tini.extra.TRACK_INDEX";

    private static Playlist playlist;
    private static Playlist expandedFrom;

    /**
     * Makes the given playlist the player's current one.
     */
    static void setPlaylist(Playlist playlist) {
        AudioService.playlist = playlist;
        expandedFrom = null;
    }

    /**
     * The given playlist was expanded: once PlaylistManager makes the expanded playlist current,
     * the player plays that one.
     */
    static void notifyPlaylistExpanded(Playlist playlist) {
        if (AudioService.playlist == null || AudioService.playlist == playlist) {
            expandedFrom = playlist;
        }
    }

    /**
     * The playlist the player plays from.
     */
    static Playlist getPlaylist() {
        final Playlist current = PlaylistManager.getCurrentPlaylist();
        if (expandedFrom != null && current != expandedFrom) {
            playlist = current;
            expandedFrom = null;
        }
        return playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }
}
