/*
 * Soundboard playback service built on AudioService. onStartCommand turns each intent's action
 * into a player call. A receiver registered in onCreate sends headphone-unplug events into that
 * same path as a pause. Audio focus uses a cached request on API 26 and later, or stream focus on
 * older releases, and tracks the result in focusState. play moves a clip that is already playing
 * back to the start before the base play runs. The playback event hooks do nothing here.
 */
package com.elvabex.tini;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Soundboard variant of AudioService with its own action strings, notification id 1 and the media
 * playback foreground type.
 */
public class SoundboardService extends AudioService {

    protected AudioFocusRequest focusRequest = null;

    /**
     * ACTION_AUDIO_BECOMING_NOISY fires when output is about to fall back to the speaker, for
     * example on headphone unplug. Calling onStartCommand directly pauses at once, without going
     * through startService.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent i = new Intent("com.elvabex.tini.soundboard.action.PAUSE", null, context, AudioService.class);
                i.putExtra("com.elvabex.tini.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    public final String getPlayAction() {
        return "com.elvabex.tini.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.elvabex.tini.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.elvabex.tini.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.elvabex.tini.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.elvabex.tini.soundboard.action.REWIND";
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // Built lazily and cached so the same request object goes to requestFocus and
        // abandonFocusRequest. With willPauseWhenDucked the system does not duck this audio
        // itself; focusManager is told of the duck instead.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusManager).build();
        }

        return focusRequest;
    }

    @Override
    final int getForegroundType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    @Override
    final void play(Intent intent) {
        // All three checks must pass. A second play request during playback then moves the clip
        // back to position 0 before super.play runs.
        if (playerState == PlayerState.Playing && playback != null &&
                playback.supportsAction(MediaController.PlaybackState.SEEK_TO)) {
            // If the MediaPlayer is already running, rewind to beginning of clip
            playback.seekTo(0);
        }
        super.play(intent);
    }

    /**
     * This hook and the five after it are empty, so these playback events cause no
     * soundboard-specific work.
     */
    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onTrackChanged(String title) {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackReleased() {
    }

    @Override
    protected final void onProgressUpdated(String title, long position) {
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Return the communication channel to the service.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context and unregistered on the same context in
            // onDestroy. Failures are swallowed so that neither lifecycle step crashes the
            // service.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which this catch absorbs.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Marks the player as playing once the MediaPlayer is prepared. The notification reads the
        // title plus the localized playing label in parentheses, e.g. "Bell (<playing text>)".
        setPlayerState(PlayerState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is skipped, and unmatched actions fall through with no effect.
        if (intent != null) {

            String action = intent.getAction();

            if ("com.elvabex.tini.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.elvabex.tini.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.elvabex.tini.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.elvabex.tini.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.elvabex.tini.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.elvabex.tini.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.elvabex.tini.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.elvabex.tini.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }

        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    final void requestAudioFocus() {
        // On API 26 and later, focus goes through the cached AudioFocusRequest; older releases
        // request focus for STREAM_MUSIC. focusState becomes Focused only when the request is
        // granted, and no new request is made while already Focused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.Focused && focusManager != null &&
                    focusManager.requestFocus(buildFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            if (focusState != FocusState.Focused && focusManager != null &&
                    focusManager.requestStreamFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandons with the same cached request that was used to gain focus. focusState
            // returns to NoFocus only if the abandon call reports success.
            if (focusState == FocusState.Focused && focusManager != null &&
                    focusManager.abandonFocusRequest(buildFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else {
            if (focusState == FocusState.Focused && focusManager != null && focusManager.abandonFocus()) {
                focusState = FocusState.NoFocus;
            }
        }
    }
}
