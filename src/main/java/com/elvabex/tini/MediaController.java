/*
 * Wraps one MediaPlayer and tracks through prepared whether a source is ready. prepare resets the
 * player and loads asynchronously; onPrepared, called later by the player, sets the flag, starts
 * playback and then forwards to the caller's listener, so callers need not call start after
 * preparing. pause, getCurrentPosition and supportsAction consult the flag, while start and seekTo
 * call the player directly.
 */
package com.elvabex.tini;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Playback of one source at a time on a MediaPlayer. A prepared source starts playing, then the
 * prepared listener is told.
 */
class MediaController implements MediaPlayer.OnPreparedListener {
    /**
     * Actions playback may support.
     */
    enum PlaybackState { SEEK_TO }

    /**
     * Package-visible; calls made on it directly bypass the prepared flag.
     */
    final MediaPlayer player = new MediaPlayer();
    private final MediaPlayer.OnPreparedListener preparedListener;
    private boolean prepared;

    /**
     * attributes may be null (before Lollipop): the player then uses the music stream.
     */
    MediaController(AudioAttributes attributes, MediaPlayer.OnPreparedListener preparedListener,
                    MediaPlayer.OnCompletionListener completionListener) {
        this.preparedListener = preparedListener;
        if (attributes != null) {
            player.setAudioAttributes(attributes);
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // The controller listens itself, so prepared is set and playback started before the
        // caller's listener runs.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(completionListener);
    }

    /**
     * Starts preparing the given URI or path, dropping any source before it.
     */
    void prepare(Context context, String source) throws IOException {
        // Cleared before reset, so while preparing, pause is skipped and the position reads 0.
        prepared = false;
        player.reset();
        player.setDataSource(context, Uri.parse(source));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        preparedListener.onPrepared(mp);
    }

    /**
     * Seeking needs a prepared source.
     */
    boolean supportsAction(PlaybackState action) {
        return action == PlaybackState.SEEK_TO && prepared;
    }

    void start() {
        player.start();
    }

    void pause() {
        if (prepared) {
            player.pause();
        }
    }

    void seekTo(int position) {
        player.seekTo(position);
    }

    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    void release() {
        // After release the player cannot be reused; the cleared flag keeps pause and
        // getCurrentPosition from touching it.
        prepared = false;
        player.release();
    }
}
