/*
 * Drives a SoundboardService bound to the playlist returned by AudioServiceTest.setUpPlayer for
 * Audio283240, by sending it intents whose action is ACTION plus a command name. After each
 * command the test checks the player state, the playlist index and the audio focus. setUp builds
 * the playlist, then the controller, and binds the two, so every test starts with a freshly bound
 * service.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = AudioServiceTest.P + "soundboard.action.";

    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        playlist = AudioServiceTest.setUpPlayer("Audio283240");
        controller = Robolectric.buildService(SoundboardService.class);
        service = AudioServiceTest.bind(controller, playlist);
    }

    /**
     * Every command carries the same extras, track index 0 and the playlist_2/track_2.wav URL, so
     * two commands differ only by their action name.
     */
    private void send(String action) {
        AudioServiceTest.send(controller, new Intent(ACTION + action)
                .putExtra(AudioServiceTest.P + "extra.TRACK_INDEX", 0)
                .putExtra(AudioServiceTest.P + "extra.URL", "Audio283240/playlist_2/track_2.wav"));
    }

    @Test
    public void eachActionDrivesThePlayer() {
        send("PLAY");
        assertTrue(service.isPlaying());
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        // Seeking to 500 and sending PLAY again must bring the position back to 0, so PLAY on a
        // playing service restarts rather than resumes.
        service.seekTo(500);
        send("PLAY");
        assertEquals(0, service.getCurrentPosition());

        send("PAUSE");
        assertTrue(service.isPaused());
        send("PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send("PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        // REWIND from the paused state both restarts playback and returns the position to 0.
        send("REWIND");
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());

        // SKIP moves the playlist from index 0 to 1. The URL command afterwards leaves it at 1,
        // even though its extra names index 0.
        send("SKIP");
        assertEquals(1, playlist.getCurrentIndex());
        send("PLAY");
        send("URL");
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // STOP must also drop the audio focus that the first PLAY took.
        send("STOP");
        assertTrue(service.isStopped());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
    }

    @Test
    public void becomingNoisyPauses() {
        send("PLAY");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The broadcast is delivered on the main looper, so the looper is idled before the pause
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
    }
}
