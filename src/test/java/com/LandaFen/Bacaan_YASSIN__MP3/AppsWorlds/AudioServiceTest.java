/*
 * Robolectric tests of AudioService playback. ShadowMediaPlayer gives every source a one-second
 * length, binding to the cache service yields a binder holding null, and each test binds a service
 * to a playlist built from the Audio283240 resource arrays. Commands arrive as start intents
 * through send, which idles the main looper so that player callbacks and the STATE_CHANGED and
 * POSITION_CHANGED broadcasts land before the asserts. finishTrack advances the clock one second,
 * so the current track completes. The helpers are static and take no instance state.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.";

    /**
     * Holds every captured broadcast in arrival order; lastExtra reads the newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    /**
     * Every source plays for one second; the cache service is not running.
     */
    static Playlist setUpPlayer(String id) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration 1000 ms and preparation delay 0, so prepare completes on the next
                // looper idle and getDuration returns 1000.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // The bind to AudioCacheService returns a ServiceBinder whose reference is null, so
        // AudioService runs without a cache service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                new ServiceBinder<AudioCacheService>(null));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio283240/playlist_2";
        // A play intent naming a different PLAYLIST_ID makes the service ask for a load, as
        // playOfAnotherPlaylistWaitsForItsLoad shows.
        builder.id = id;
        return builder.addTracks(app, R.array.Audio283240_track_files, R.array.Audio283240_track_titles,
                R.array.Audio283240_track_descriptions, R.array.Audio283240_track_types).build();
    }

    /**
     * Binds as the screens do and hands over the playlist.
     */
    static <T extends AudioService> T bind(ServiceController<T> controller, Playlist playlist) {
        // create() runs onCreate before onBind. The weak reference is read at once, while the
        // controller still holds the service strongly.
        T service = (T) ((ServiceBinder) controller.create().get()
                .onBind(new Intent(P + "audio.action.START"))).serviceRef.get();
        service.setPlaylist(playlist);
        return service;
    }

    static void send(ServiceController<? extends AudioService> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // Idling runs the callbacks and broadcasts that the command posted, so callers can assert
        // right after send.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void finishTrack() {
        // Moves the paused main looper clock 1000 ms, the length of every source, so the playing
        // track completes and end-of-track handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Before
    public void setUp() {
        playlist = setUpPlayer("Audio283240");
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class);
        service = bind(controller, playlist);
    }

    private void send(String action, int index) {
        // Actions that act on the current track are sent with index -1.
        send(controller, new Intent(action).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private String lastExtra(String extra) {
        // String.valueOf turns an absent extra into "null" instead of throwing, and a number into
        // its digits, so 500 becomes "500".
        Object value = broadcasts.get(broadcasts.size() - 1).getExtras().get(P + "extra." + extra);
        return String.valueOf(value);
    }

    @Test
    public void playStartsTheTrackAtIndexPlusStartPosition() {
        // startPosition is added to the intent's index, so index 0 plus 1 plays track 1.
        service.startPosition = 1;
        send(service.getPlayAction(), 0);

        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals("Playing", lastExtra("STATE"));
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void transportActionsMoveThroughThePlaylist() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).getNotificationShouldRemoved());

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Called directly, not by intent, so the looper is idled by hand before the position and
        // SEEK_POSITION broadcast are checked.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getCurrentPosition());
        assertEquals("500", lastExtra("SEEK_POSITION"));

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void endOfTrackFollowsRepeatModeAndStopAfterCurrent() {
        // Track 3 is the last one, as the ALL_TRACKS case below shows by wrapping to 0, so with
        // the default repeat mode its end stops playback.
        send(service.getPlayAction(), 3);
        finishTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Takes precedence over ALL_TRACKS: track 0 ends and the service stops instead of moving
        // on to track 1.
        service.setStopAfterCurrent(true);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStops() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 0);
        Set<Integer> played = new HashSet<>();
        // Each pass records the current track and then ends it. A set as large as the playlist
        // means no track played twice, and after the last one the service stops.
        for (int i = 0; i < playlist.size(); i++) {
            assertTrue(service.isPlaying());
            played.add(playlist.getCurrentIndex());
            finishTrack();
        }
        assertEquals(playlist.size(), played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsLoad() {
        Application app = RuntimeEnvironment.getApplication();
        // An explicit intent to AudioService with action "load". Wrapped in a PendingIntent, it is
        // what the service starts when asked to play a playlist it does not hold.
        Intent load = new Intent("load", null, app, AudioService.class);
        send(controller, new Intent(service.getPlayAction())
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", "other")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0)));
        assertTrue(service.isStopped());
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals("load", started.get(started.size() - 1).getAction());

        Playlist other = setUpPlayer("other");
        // Called statically, it reaches the bound instance. Idling then runs the deferred play of
        // index 2 on the new playlist.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals(2, other.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }
}
