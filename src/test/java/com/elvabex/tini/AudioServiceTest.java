/*
 * Drives AudioService and SoundboardService under Robolectric with a three-track static playlist.
 * Each test checks what an intent action does to the shadow MediaPlayer, the foreground
 * notification text, the player and focus state fields, and the audio focus requests. Services are
 * built and started once through start, later commands go through send, and idle advances the
 * paused main looper, which is what moves playback positions and fires completion. The player
 * shadow is read from service.playback, so it must be taken before any action that clears
 * playback.
 */
package com.elvabex.tini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the soundboard actions; tests append names such as PLAY and STOP to it.
     */
    private static final String SOUNDBOARD = "com.elvabex.tini.soundboard.action.";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The playlist is static on AudioService and also used by SoundboardService, so it is
        // replaced before every test; tracks sit at indexes 0 to 2 and their titles feed the
        // notification text.
        final Playlist list = new Playlist("t", "T");
        for (int i = 0; i < 3; i++) {
            list.tracks.add(new AudioItem("Track " + i, "", source("file:///music/" + i + ".mp3"), ""));
        }
        AudioService.setPlaylist(list);
    }

    private static String source(String src) {
        // Registers a 60 000 ms duration and zero preparation delay with the shadow player for
        // this source; that 60 s length is what the completion test idles past.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return src;
    }

    private static Intent intent(String action, int index) {
        // Puts the track index extra on the action; actions sent without it, such as the
        // index-less PLAY after stop, leave the choice of track to the service.
        return new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }

    /** Creates the service and starts it with the intent, as Android does. */
    private <T extends AudioService> T start(Class<T> cls, Intent intent) {
        // Creation followed by startCommand with start id 1 is the first start; the idle then runs
        // what the service posted to the main looper, such as preparation callbacks.
        final T service = Robolectric.buildService(cls, intent.setClass(app, cls)).create().startCommand(0, 1).get();
        idle(0);
        return service;
    }

    private static void send(AudioService service, Intent intent) {
        // Later commands go straight to onStartCommand with start id 2 on the same instance, as a
        // running service would receive them.
        service.onStartCommand(intent, 0, 2);
        idle(0);
    }

    private static void idle(long ms) {
        // Advancing the looper clock runs every task due within that span; with 0 only already-due
        // tasks run, while larger spans move the shadow player's position and the notification's
        // progress text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ShadowMediaPlayer player(AudioService service) {
        // Throws once playback has become null, as after a stop or a failed source.
        return shadowOf(service.playback.player);
    }

    private static String text(AudioService service) {
        final Notification n = shadowOf(service).getLastForegroundNotification();
        // Null when the service has never gone into the foreground; otherwise the notification's
        // text line, e.g. "Track 0 (playing)".
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void assertPlaying(AudioService service, String src, String text) {
        assertEquals(DataSource.toDataSource(src), player(service).getDataSource());
        assertEquals(State.STARTED, player(service).getState());
        assertEquals(text, text(service));
    }

    private ShadowAudioManager audio() {
        // Exposes the focus requests and abandonments recorded by the shadow AudioManager.
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playStartsPlaylistTrackInForeground() {
        // Index 1 picks the second of the three tracks.
        final AudioService service = start(AudioService.class, intent(AudioService.ACTION_PLAY, 1));
        assertPlaying(service, "file:///music/1.mp3", "Track 1 (playing)");
        // The id this service uses for its foreground notification; the soundboard test pins 1 for
        // its own.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertSame(AudioService.FocusState.Focused, service.focusState);
    }

    @Test
    public void progressPauseResumeAndRewind() {
        final AudioService service = start(AudioService.class, intent(AudioService.ACTION_PLAY, 0));
        // Two seconds in, the text shows the position as minutes and seconds instead of
        // "(playing)".
        idle(2000);
        assertEquals("Track 0 (00:02)", text(service));

        send(service, new Intent(AudioService.ACTION_PAUSE));
        assertEquals(State.PAUSED, player(service).getState());
        assertEquals("Track 0 (paused)", text(service));
        // Time passing while paused must not move the position, so the resume below is checked to
        // continue at exactly 2000 ms.
        idle(3000);
        send(service, intent(AudioService.ACTION_PLAY_IF_PAUSED, 0));
        assertEquals(State.STARTED, player(service).getState());
        assertEquals(2000, player(service).getCurrentPositionRaw());
        assertEquals("Track 0 (playing)", text(service));

        // Rewind returns the playing track to 0 ms.
        send(service, new Intent(AudioService.ACTION_REWIND));
        assertEquals(0, player(service).getCurrentPositionRaw());
    }

    @Test
    public void skipPlaysNextTrackAndWrapsAfterLast() {
        final AudioService service = start(AudioService.class, intent(AudioService.ACTION_PLAY, 1));
        // From index 1 a skip goes to 2, and a skip from the last index wraps round to 0.
        send(service, new Intent(AudioService.ACTION_SKIP));
        assertPlaying(service, "file:///music/2.mp3", "Track 2 (playing)");
        send(service, new Intent(AudioService.ACTION_SKIP));
        assertPlaying(service, "file:///music/0.mp3", "Track 0 (playing)");
    }

    @Test
    public void stopReleasesAndLeavesForegroundThenPlayReplays() {
        final AudioService service = start(AudioService.class, intent(AudioService.ACTION_PLAY, 0));
        // Kept before STOP because stop sets playback to null; END on this shadow shows the old
        // player was released.
        final ShadowMediaPlayer released = player(service);
        send(service, new Intent(AudioService.ACTION_STOP));
        assertEquals(State.END, released.getState());
        assertNull(service.playback);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertSame(AudioService.FocusState.NoFocus, service.focusState);
        // The focus taken when playing began must be abandoned on stop.
        assertTrue(audio().getLastAbandonedAudioFocusRequest() != null);

        // A PLAY without an index after stop builds a new player and starts track 0.
        send(service, new Intent(AudioService.ACTION_PLAY));
        assertPlaying(service, "file:///music/0.mp3", "Track 0 (playing)");
    }

    @Test
    public void urlPlaysThatUrl() {
        // An arbitrary URL needs its own media info registered, like the playlist tracks.
        final String url = source("http://127.0.0.1:8080/clip.mp3");
        final AudioService service = start(AudioService.class,
                new Intent(AudioService.ACTION_URL).putExtra(AudioService.EXTRA_URL, url));
        assertPlaying(service, url, url + " (playing)");
    }

    @Test
    public void completedTrackStopsAndOnlyPlainPauseLeavesItResumable() {
        // A PAUSE with nothing playing must not put the service into the foreground, so no
        // notification text exists yet.
        final AudioService service = start(AudioService.class, new Intent(AudioService.ACTION_PAUSE));
        assertNull(text(service));
        send(service, intent(AudioService.ACTION_PLAY, 0));
        // 61 s passes the 60 s registered duration, so the completion path runs and the text
        // reports "finished".
        idle(61000);
        assertSame(AudioService.PlayerState.Stopped, service.playerState);
        assertEquals("Track 0 (finished)", text(service));

        // Neither conditional action changes a finished track; only an explicit PAUSE marks it
        // paused, after which PLAY_IF_PAUSED starts it again.
        send(service, new Intent(AudioService.ACTION_PAUSE_IF_PLAYING));
        send(service, new Intent(AudioService.ACTION_PLAY_IF_PAUSED));
        assertSame(AudioService.PlayerState.Stopped, service.playerState);
        send(service, new Intent(AudioService.ACTION_PAUSE));
        assertEquals("Track 0 (paused)", text(service));
        send(service, new Intent(AudioService.ACTION_PLAY_IF_PAUSED));
        assertPlaying(service, "file:///music/0.mp3", "Track 0 (playing)");
    }

    @Test
    public void unplayableRequestsLeaveThePlayerStopped() {
        final AudioService service = start(AudioService.class, intent(AudioService.ACTION_PLAY, 0));
        send(service, new Intent(AudioService.ACTION_PAUSE));
        // Index 9 is outside the three tracks, so the request is ignored and the paused player
        // stays as it was.
        send(service, intent(AudioService.ACTION_PLAY, 9));
        assertEquals(State.PAUSED, player(service).getState());

        final String bad = "file:///music/missing.mp3";
        // The shadow throws this IOException when the source is set, so adding it as index 3 gives
        // a track that cannot be prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("missing"));
        AudioService.getPlaylist().tracks.add(new AudioItem("Missing", "", bad, ""));
        send(service, intent(AudioService.ACTION_PLAY, 3));
        // The failure also discards the paused player from before, so no playback, foreground
        // notification or focus remains.
        assertSame(AudioService.PlayerState.Stopped, service.playerState);
        assertNull(service.playback);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertSame(AudioService.FocusState.NoFocus, service.focusState);
    }

    @Test
    public void focusLossPausesAndTransientGainResumes() {
        final AudioService service = start(AudioService.class, intent(AudioService.ACTION_PLAY, 0));
        // The listener the service passed with its last focus request, called directly to simulate
        // focus changes.
        final AudioManager.OnAudioFocusChangeListener listener = audio().getLastAudioFocusRequest().listener;

        // A transient loss pauses but keeps the service expecting focus back, so the following
        // gain resumes playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, player(service).getState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, player(service).getState());

        // A permanent loss pauses and sets NoFocus, and a later gain then leaves the player
        // paused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(State.PAUSED, player(service).getState());
        assertSame(AudioService.FocusState.NoFocus, service.focusState);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.PAUSED, player(service).getState());
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsAtZeroAndButtonsSendSoundboardActions() {
        // SoundboardService answers its own action prefix but plays from the same static playlist.
        final SoundboardService service = start(SoundboardService.class, intent(SOUNDBOARD + "PLAY", 0));
        idle(3000);
        assertEquals(3000, player(service).getCurrentPositionRaw());
        // Unlike a resume, PLAY of the same index while playing restarts the track at 0 ms.
        send(service, intent(SOUNDBOARD + "PLAY", 0));
        assertEquals(0, player(service).getCurrentPositionRaw());
        assertPlaying(service, "file:///music/0.mp3", "Track 0 (playing)");
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());

        // Second action button of the notification; its saved PendingIntent must target
        // SoundboardService so the press reaches this service and pauses it.
        final Intent pause = shadowOf(shadowOf(service).getLastForegroundNotification().actions[1].actionIntent)
                .getSavedIntent();
        assertEquals(SoundboardService.class.getName(), pause.getComponent().getClassName());
        send(service, pause);
        assertEquals(State.PAUSED, player(service).getState());
    }

    @Test
    public void noisyBroadcastPausesSoundboardOnlyWhilePlaying() {
        final SoundboardService service = start(SoundboardService.class, intent(SOUNDBOARD + "PLAY", 2));
        // The noisy broadcast reaches the service's receiver only once the looper runs, hence the
        // idle that follows.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(State.PAUSED, player(service).getState());
        assertSame(AudioService.PlayerState.Paused, service.playerState);

        send(service, new Intent(SOUNDBOARD + "STOP"));
        // After STOP the same broadcast must leave the player Stopped and the service out of the
        // foreground.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertSame(AudioService.PlayerState.Stopped, service.playerState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
