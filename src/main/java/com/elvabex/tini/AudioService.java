/*
 * Plays one source at a time in a foreground service driven by action intents. onStartCommand
 * dispatches each action. play and skip pick tracks from the static playlist through getPlaylist,
 * start hands a source to the MediaController, and onPrepared and onCompletion move playerState
 * on. Every state change ends in showStatus or onProgressUpdated, which rebuild the foreground
 * notification whose buttons send those same actions back. The playlist fields are static, so
 * every instance shares them and they outlive the service; the rest of the state lives in the
 * running instance.
 */
package com.elvabex.tini;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import java.io.IOException;

/**
 * The app's player service.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * onStartCommand ignores any other action; PAUSE_IF_PLAYING and PLAY_IF_PAUSED only act in the
     * matching state.
     */
    static final String ACTION_PLAY = "com.elvabex.tini.action.PLAY";
    static final String ACTION_PAUSE = "com.elvabex.tini.action.PAUSE";
    static final String ACTION_STOP = "com.elvabex.tini.action.STOP";
    static final String ACTION_SKIP = "com.elvabex.tini.action.SKIP";
    static final String ACTION_REWIND = "com.elvabex.tini.action.REWIND";
    static final String ACTION_URL = "com.elvabex.tini.action.URL";
    static final String ACTION_PAUSE_IF_PLAYING = "com.elvabex.tini.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = "com.elvabex.tini.action.PLAY_IF_PAUSED";
    /**
     * PLAY's extra: the index of the current playlist's track to play.
     */
    static final String EXTRA_TRACK_INDEX = "com.elvabex.tini.extra.TRACK_INDEX";
    /**
     * URL's extra: the URI or path to play.
     */
    static final String EXTRA_URL = "com.elvabex.tini.extra.URL";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /**
     * In milliseconds: the notification shows the position once a second while playing.
     */
    private static final long PROGRESS_INTERVAL = 1000;

    enum PlayerState { Stopped, Playing, Paused }

    enum FocusState { NoFocus, Focused }

    private static Playlist playlist;
    /**
     * Non-null while an expansion of it is pending; getPlaylist then switches to PlaylistManager's
     * current playlist once that differs.
     */
    private static Playlist expandedFrom;

    PlayerState playerState = PlayerState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    /**
     * The player, created when something is played and released (null) by stop.
     */
    MediaController playback;
    AudioFocusManager focusManager;

    /**
     * -1 when the source did not come from the playlist, so skip then starts at track 0, since (-1
     * + 1) % n is 0.
     */
    private int trackIndex = -1;
    private String title;
    /**
     * The URI or path last played; a resume with no prepared player plays it again.
     */
    private String source;
    private String notificationText = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            if (playback != null) {
                onProgressUpdated(getTitle(), playback.getCurrentPosition());
            }
            // The runnable reposts itself; only setPlayerState's removeCallbacks ends the loop.
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    /**
     * Makes the given playlist the player's current one.
     */
    static void setPlaylist(Playlist playlist) {
        AudioService.playlist = playlist;
        // A pending expansion from the old playlist no longer applies.
        expandedFrom = null;
    }

    /**
     * The given playlist was expanded: once PlaylistManager makes the expanded playlist current,
     * the player plays that one.
     */
    static void notifyPlaylistExpanded(Playlist playlist) {
        // An expansion of some other playlist while one is current is ignored.
        if (AudioService.playlist == null || AudioService.playlist == playlist) {
            expandedFrom = playlist;
        }
    }

    /**
     * The playlist the player plays from.
     */
    static Playlist getPlaylist() {
        final Playlist current = PlaylistManager.getCurrentPlaylist();
        // Example: P is current and expanded, so expandedFrom is P. While PlaylistManager still
        // returns P nothing changes, and the first call after it returns Q makes Q the playlist
        // and clears expandedFrom.
        if (expandedFrom != null && current != expandedFrom) {
            playlist = current;
            expandedFrom = null;
        }
        return playlist;
    }

    /**
     * updateNotification builds its buttons from these getters, so an override changes what the
     * buttons send.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    int getNotificationId() {
        return 2;
    }

    int getForegroundType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    /**
     * Shared by the focus request and, on Lollipop and later, the player.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /**
     * Only called on O and later.
     */
    AudioFocusRequest buildFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusManager).build();
    }

    void requestAudioFocus() {
        // Short-circuits while already Focused, so no second request is made; focusState changes
        // only when the request is granted.
        if (focusState != FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusManager.requestFocus(buildFocusRequest())
                : focusManager.requestStreamFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.Focused;
        }
    }

    void releaseAudioFocus() {
        // Mirrors requestAudioFocus: abandons only while Focused, and clears the state only when
        // the abandon is granted.
        if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusManager.abandonFocusRequest(buildFocusRequest())
                : focusManager.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new AudioFocusManager(this);
    }

    @Override
    public void onDestroy() {
        // stop runs first, so the player, focus and foreground are released before the service
        // goes.
        stop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; START_NOT_STICKY keeps the system from
        // restarting the service with a null intent.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause(false);
        } else if (ACTION_SKIP.equals(action)) {
            skip();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_REWIND.equals(action)) {
            rewind();
        } else if (ACTION_URL.equals(action)) {
            playUrl(intent);
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            pauseIfPlaying();
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            playIfPaused(intent);
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the current playlist's track named by EXTRA_TRACK_INDEX, unless it is the one already
     * playing; with no index, or that track's, resumes the player if it is not playing. An index
     * out of the playlist is ignored.
     */
    void play(Intent intent) {
        // Example with tracks a, b, c and a playing: index 1 starts b, and index 0 or no index
        // resumes when not Playing. Index 5 is out of range and does nothing, because track is
        // null and the index is not negative.
        final int index = intent == null ? -1 : intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final AudioItem track = getTrack(index);
        // A null source never equals the location, so the first play always starts.
        if (track != null && !track.location.equals(source)) {
            trackIndex = index;
            start(track.title, track.location);
        } else if ((track != null || index < 0) && playerState != PlayerState.Playing) {
            resume();
        }
    }

    void playUrl(Intent intent) {
        final String url = intent.getStringExtra(EXTRA_URL);
        if (url != null) {
            // The URL doubles as the title shown in the notification, and a skip afterwards starts
            // the playlist at track 0.
            trackIndex = -1;
            start(url, url);
        }
    }

    /**
     * Plays the current playlist's next track, the first after the last.
     */
    void skip() {
        final Playlist list = getPlaylist();
        if (list != null && !list.tracks.isEmpty()) {
            // Wraps: with 3 tracks, index 2 goes to 0.
            trackIndex = (trackIndex + 1) % list.tracks.size();
            start(list.tracks.get(trackIndex).title, list.tracks.get(trackIndex).location);
        }
    }

    void rewind() {
        // Only seeks when the player reports the SEEK_TO action; otherwise rewind does nothing.
        if (playback != null && playback.supportsAction(MediaController.PlaybackState.SEEK_TO)) {
            playback.seekTo(0);
        }
    }

    /**
     * Pauses the player. While stopped, the pause is ignored if ignoreIfStopped is set or nothing
     * was played; otherwise the player is left paused at its last source, which a resume plays.
     */
    void pause(boolean ignoreIfStopped) {
        // Example: after stop with a last source, pause(false) moves to Paused without a player,
        // and a later play resumes by starting that source again.
        if (playerState == PlayerState.Stopped && (ignoreIfStopped || source == null)) {
            return;
        }
        // The player is paused only when it is playing; from Paused or Stopped, only the state and
        // notification change.
        if (playerState == PlayerState.Playing) {
            playback.pause();
        }
        setPlayerState(PlayerState.Paused);
        onPlaybackPaused();
    }

    void pauseIfPlaying() {
        if (playerState == PlayerState.Playing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            // The PLAY_IF_PAUSED intent may carry a track index, which play then honours.
            play(intent);
        }
    }

    /**
     * Stops playback, releases the player and audio focus and leaves the foreground.
     */
    void stop() {
        if (playback != null) {
            playback.release();
            // Cleared so the next start creates a new player.
            playback = null;
        }
        setPlayerState(PlayerState.Stopped);
        onPlaybackReleased();
        releaseAudioFocus();
        stopForeground(true);
    }

    /**
     * The current playlist's track at index, or null.
     */
    private static AudioItem getTrack(int index) {
        final Playlist list = getPlaylist();
        // Returns null with no playlist or with an index outside 0 to size - 1.
        return list != null && index >= 0 && index < list.tracks.size() ? list.tracks.get(index) : null;
    }

    /**
     * Restarts a prepared player where it was; with none, plays the last source again.
     */
    private void resume() {
        // A player without SEEK_TO is not restarted in place but replayed from its source.
        if (playback != null && playback.supportsAction(MediaController.PlaybackState.SEEK_TO)) {
            requestAudioFocus();
            playback.start();
            setPlayerState(PlayerState.Playing);
            onPlaybackResumed();
        } else if (source != null) {
            start(title, source);
        }
    }

    /**
     * Prepares the given source; the player starts once it is prepared (onPrepared). A source
     * that cannot be opened stops the player.
     */
    private void start(String title, String source) {
        // title and source are kept even when preparing fails, so a later resume tries the same
        // source again.
        this.title = title;
        this.source = source;
        if (playback == null) {
            // One player is reused across starts until stop releases it; attributes are passed
            // only on Lollipop and later.
            playback = new MediaController(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? getAudioAttributes() : null, this, this);
        }
        // The focus result is not checked, so preparing goes on even when focusState stays
        // NoFocus.
        requestAudioFocus();
        try {
            playback.prepare(this, source);
        } catch (IOException e) {
            // Any opening failure stops, releasing the player and focus and leaving the
            // foreground.
            stop();
        }
    }

    /**
     * The player has started the prepared source.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing starts the progress loop, and onTrackChanged shows the new title.
        setPlayerState(PlayerState.Playing);
        onTrackChanged(getTitle());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is kept rather than released, so a later resume can start it again when it
        // reports SEEK_TO.
        setPlayerState(PlayerState.Stopped);
        onPlaybackCompleted();
    }

    /**
     * Sets the state; progress updates run while it is Playing.
     */
    void setPlayerState(PlayerState state) {
        playerState = state;
        // Removing first keeps at most one update pending, so setting Playing twice does not
        // double the rate.
        handler.removeCallbacks(progressUpdate);
        if (state == PlayerState.Playing) {
            handler.postDelayed(progressUpdate, PROGRESS_INTERVAL);
        }
    }

    String getTitle() {
        return title;
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    protected void onTrackChanged(String title) {
        showStatus(title, R.string.audio_notification_playing);
    }

    protected void onPlaybackPaused() {
        showStatus(getTitle(), R.string.audio_notification_paused);
    }

    protected void onPlaybackResumed() {
        showStatus(getTitle(), R.string.audio_notification_playing);
    }

    protected void onPlaybackCompleted() {
        showStatus(getTitle(), R.string.audio_notification_finished);
    }

    /**
     * The player was released; its notification is gone with the foreground.
     */
    protected void onPlaybackReleased() {
    }

    protected void onProgressUpdated(String title, long position) {
        // position is in milliseconds: 75000 becomes 75 seconds and "01:15".
        setNotificationText(title + " (" + DateUtils.formatElapsedTime(position / 1000) + ")");
        updateNotification();
    }

    private void showStatus(String title, int status) {
        setNotificationText(title + " (" + getString(status) + ")");
        updateNotification();
    }

    /**
     * Shows the notification with the current text as the foreground one. Its buttons send this
     * service's actions to its own class.
     */
    void updateNotification() {
        // Creating a channel that already exists with the same values does nothing, so this is
        // repeated on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL,
                            getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // playing decides whether the notification can be swiped away and whether the middle
        // button pauses or plays.
        final boolean playing = playerState == PlayerState.Playing;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(playing)
                .addAction(action(android.R.drawable.ic_media_rew, R.string.audio_notification_rewind, getRewindAction()))
                .addAction(playing
                        ? action(android.R.drawable.ic_media_pause, R.string.audio_notification_pause, getPauseAction())
                        : action(android.R.drawable.ic_media_play, R.string.audio_notification_play, getPlayAction()))
                .addAction(action(android.R.drawable.ic_media_next, R.string.audio_notification_skip, getSkipAction()))
                .addAction(action(android.R.drawable.ic_menu_close_clear_cancel, R.string.audio_notification_stop, getStopAction()));
        // From Q on, the media-playback type is passed with the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(getNotificationId(), builder.build(), getForegroundType());
        } else {
            startForeground(getNotificationId(), builder.build());
        }
    }

    private NotificationCompat.Action action(int icon, int label, String action) {
        // Every button uses request code 0, but their intents differ in action, so the system
        // keeps separate PendingIntents. getClass() targets the running class, even a subclass.
        return new NotificationCompat.Action(icon, getString(label), PendingIntent.getService(this, 0,
                new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE));
    }
}
