/*
 * Wraps AudioManager for AudioService. The AudioFocusRequest methods are for O and later, and the
 * stream methods register this object as the listener on older versions; AudioService picks
 * between them. onAudioFocusChange writes service.focusState and calls the service's pause, resume
 * and release methods.
 */
package com.elvabex.tini;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for a player service, and pauses or resumes it as focus is
 * lost and gained. Each request or abandon returns whether it was granted.
 */
class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;
    /**
     * Set when a transient loss paused playback, so that regaining focus resumes it.
     */
    private boolean resumeOnGain;

    AudioFocusManager(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestStreamFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocusRequest(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Any loss pauses; a transient one resumes on the next gain, a permanent one gives focus up.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.focusState = AudioService.FocusState.Focused;
            if (resumeOnGain) {
                resumeOnGain = false;
                // playIfPaused does nothing unless the service is still Paused, so a stop during
                // the loss is not undone. With a null intent, play resumes the last source.
                service.playIfPaused(null);
            }
        } else {
            // Example: AUDIOFOCUS_LOSS_TRANSIENT while Playing sets the flag and pauses, and the
            // next AUDIOFOCUS_GAIN resumes. A transient loss while already paused leaves the flag
            // unset, so gaining focus does not start playback.
            resumeOnGain = focusChange != AudioManager.AUDIOFOCUS_LOSS
                    && service.playerState == AudioService.PlayerState.Playing;
            service.pauseIfPlaying();
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // focusState stays Focused until releaseAudioFocus gets its abandon granted.
                service.releaseAudioFocus();
            }
        }
    }
}
