/*
 * Parameterized Robolectric tests that drive each of the five playlist screens the way a user
 * would, against the AudioService obtained from a DeviceHost. Each test starts the host, opens the
 * screen, either plainly or with the "AutoPlayTrack" extra, and acts through clicks, options menu
 * items, row context menus and lifecycle steps. It pumps the host after each action so that
 * service work and screen updates settle. It then checks the visible widgets, the service's state,
 * the stored shuffle and repeat preferences, local playlist broadcasts, and private blink-timer
 * fields read by reflection.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Drives each of the five playlist screens as a user would, on the device host: launcher entry,
 * row taps, control buttons, options and row menus.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Package prefix shared by the preference file name, the playlist broadcast actions and the
     * intent extras that the tests match.
     */
    private static final String P = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each run pairs a screen with the title string its action bar must show.
        return Arrays.asList(new Object[][]{
                {Audio283239.class, R.string.Audio283239_activity_title},
                {Audio283240.class, R.string.Audio283240_activity_title},
                {Audio283241.class, R.string.Audio283241_activity_title},
                {Audio42112.class, R.string.Audio42112_activity_title},
                {Audio283243.class, R.string.Audio283243_activity_title}});
    }

    private final Class<? extends Activity> screen;
    private final int titleRes;
    private DeviceHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private AudioService service;

    public ScreenTest(Class<? extends Activity> screen, int titleRes) {
        this.screen = screen;
        this.titleRes = titleRes;
    }

    @Before
    public void setUp() throws Exception {
        host = new DeviceHost().start();
        // The host's AudioService instance, which the assertions query for playback state, modes
        // and the current item.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void open() {
        controller = host.launch(screen);
        activity = controller.get();
    }

    /**
     * Starts the screen from its launcher entry with the "AutoPlayTrack" extra.
     */
    private void openToPlay(int track) {
        // Uses the screen's launcher intent with the extra added. Track 1 is the second row,
        // "Recitation 2".
        controller = host.launch(screen, host.launcher(screen).putExtra("AutoPlayTrack", track));
        activity = controller.get();
    }

    private RecyclerView rows() {
        return activity.findViewById(R.id.recycler);
    }

    private void click(View view) {
        view.performClick();
        // Pumping after every click lets the service and screen updates settle before the next
        // assertion.
        host.pump();
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.pump();
    }

    /**
     * Long-presses the row and picks the entry of the given group from the menu shown.
     */
    private void rowMenu(int row, int group) {
        // getChildAt indexes attached children, which match adapter positions only while the list
        // is scrolled to the top, as it is in these tests.
        rows().getChildAt(row).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItemAtPosition(i)).getGroupId() == group) {
                shadowOf(entries).performItemClick(i);
                host.pump();
                return;
            }
        }
        // Unlike the row menu helper in RingtoneScreenTest, a missing entry fails the test here.
        fail("no row menu entry of group " + group);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String sharedText() {
        // getNextStartedActivity takes the intent off the started queue, so each call checks the
        // next share.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void assertModes(String shuffle, String repeat) {
        // Absent keys read as SEQUENTIAL and OFF, the same defaults the modes start with. Each
        // mode is checked both as stored and as the service now holds it.
        SharedPreferences modes = activity.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals(shuffle, modes.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        assertEquals(repeat, modes.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        assertEquals(shuffle, service.getShuffleMode().name());
        assertEquals(repeat, service.getRepeatMode().name());
    }

    @Test
    public void opensFromItsLauncherEntryWithTitleRowsAndControls() {
        open();

        assertEquals(activity.getString(titleRes), ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // Six rows once the playlist is expanded. The expandable-playlist test finds the expanded
        // tracks at positions 4 and 5.
        assertEquals(6, rows().getAdapter().getItemCount());
        assertEquals("Recitation 1", ((TextView) rows().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // Before anything plays, the title shows the no-track text, not an empty string.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void rowTapPlaysTheTrackAndTheControlsDriveTheService() {
        open();

        click(rows().getChildAt(1));
        assertTrue(service.isPlaying());
        assertEquals("Recitation 2", service.getCurrentItem().title);
        assertEquals("Recitation 2", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // Progress 500 is applied as a user change, and the service is expected to seek to 500
        // once tracking stops.
        drag.onProgressChanged(seekBar, 500, true);
        drag.onStopTrackingTouch(seekBar);
        host.pump();
        assertEquals(500, service.getCurrentPosition());

        click(R.id.next);
        assertEquals("Recitation 3", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Recitation 2", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // A stop from the options menu leaves the title empty, not the no-track text shown at
        // launch.
        assertEquals("", text(R.id.track_title));
    }

    /**
     * A stopped screen lets go of the services, even of a binding whose connection has not come
     * yet, and a paused track's time blinks only while the screen is shown.
     */
    @Test
    public void aStoppedScreenUnbindsAndStopsBlinking() {
        // The screen is created and started, then stopped before any pump, so its service binding
        // can still be waiting for its connection.
        ActivityController<? extends Activity> early = Robolectric.buildActivity(screen, host.launcher(screen)).create().start();
        early.stop();
        host.pump();
        // No remaining bound connection may belong to a class nested in the screen; that holds
        // only if the stopped screen unbound even the pending binding.
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            assertNotSame(screen, connection.getClass().getEnclosingClass());
        }
        early.destroy();

        open();
        click(rows().getChildAt(1));
        click(R.id.pause);
        assertTrue(blinking());
        // A paused track blinks. Stopping the screen must remove the queued tick, and restarting
        // and resuming must queue it again.
        controller.pause().stop();
        assertFalse(blinking());
        controller.restart().resume();
        host.pump();
        assertTrue(blinking());
    }

    private boolean blinking() {
        // Reads the private blinkTimer, handler and tick fields; blinking means the tick runnable
        // is queued on that handler.
        BlinkTimer timer = ReflectionHelpers.getField(activity, "blinkTimer");
        Handler handler = ReflectionHelpers.getField(timer, "handler");
        return handler.hasCallbacks(ReflectionHelpers.<Runnable>getField(timer, "tick"));
    }

    @Test
    public void shuffleAndRepeatAreToggledStoredAndGivenToTheService() {
        open();

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each toggle must show its toast, write the preference and reach the service. Repeat
        // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        assertModes("SHUFFLE", "OFF");
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertModes("SEQUENTIAL", "OFF");

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertModes("SEQUENTIAL", "ONE_TRACK");
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertModes("SEQUENTIAL", "ALL_TRACKS");
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertModes("SEQUENTIAL", "OFF");

        // Setting the modes from the options menu shows no toasts, so the count must not change
        // across these steps.
        int toasts = ShadowToast.shownToastCount();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertModes("SHUFFLE", "ONE_TRACK");
        menu(R.id.repeat_mode_all);
        assertModes("SHUFFLE", "ALL_TRACKS");
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertModes("SEQUENTIAL", "OFF");
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void shareSendsTheTrackAsText() {
        open();

        // Group 4 of row 2's menu shares that row's track, "Recitation 3". The options menu share
        // sends the track that is playing.
        rowMenu(2, 4);
        assertTrue(sharedText().contains("Recitation 3"));

        click(rows().getChildAt(1));
        menu(R.id.share);
        assertTrue(sharedText().contains("Recitation 2"));
    }

    @Test
    public void autoPlayTrackPlaysOnceThePlaylistAndServiceAreReady() {
        openToPlay(1);

        assertTrue(service.isPlaying());
        assertEquals("Recitation 2", service.getCurrentItem().title);
        assertEquals("Recitation 2", text(R.id.track_title));
        assertTrue(shown(R.id.pause));

        // Used once: a stop and a return to the screen do not play it again.
        menu(R.id.stop);
        // A full pause, stop, restart and resume cycle; the extra must not play again after it.
        controller.pause().stop().restart().resume();
        host.pump();
        assertTrue(service.isStopped());
    }

    @Test
    public void expandablePlaylistIsExpandedRefreshedSavedAndReloaded() {
        final List<Intent> results = new ArrayList<>();
        // For Audio283239, the loaded action is P +
        // "Audio283239.PlaylistManager.broadcast.PLAYLIST_LOADED".
        String prefix = P + screen.getSimpleName() + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        // With the default category in the filter, broadcasts sent with that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);

        open();
        // On a first open there is no saved playlist, so NOT_LOADED with status NOT_FOUND comes
        // first, then the expansion.
        assertEquals(prefix + "PLAYLIST_NOT_LOADED", results.get(0).getAction());
        assertEquals("NOT_FOUND", results.get(0).getStringExtra(P + "PlaylistManager.extra.STATUS"));
        assertEquals(prefix + "PLAYLIST_EXPANDED", results.get(1).getAction());
        PlaylistAdapter adapter = (PlaylistAdapter) rows().getAdapter();
        assertEquals("Recitation 4", adapter.getItem(4).title);
        assertEquals("Recitation 5", adapter.getItem(5).title);

        Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        results.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while refreshing and collapses once the
        // pumped work is done.
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(prefix + "PLAYLIST_EXPANDED", results.get(0).getAction());

        // Saved again when the screen stops, and loaded (fresh) when it comes back.
        File saved = activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        // Deleting the file first proves that the stop below writes it again, under the screen's
        // name plus "_playlist.json".
        assertTrue(saved.delete());
        controller.pause().stop();
        host.pump();
        assertTrue(saved.exists());

        results.clear();
        controller.restart().resume();
        host.pump();
        // Coming back reads the saved file, so a LOADED broadcast arrives and the row count is the
        // same six.
        assertEquals(prefix + "PLAYLIST_LOADED", results.get(0).getAction());
        assertEquals(6, rows().getAdapter().getItemCount());
    }

    @Test
    public void whileAnotherPlaylistPlaysTheScreenLeavesItAlone() {
        Application app = RuntimeEnvironment.getApplication();
        // A separate playlist, built from another screen's track arrays under its own id, is
        // handed to the service and started at index 0.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "another screen";
        Playlist other = builder.addTracks(app, R.array.Audio283240_track_files, R.array.Audio283240_track_titles,
                R.array.Audio283240_track_descriptions, R.array.Audio283240_track_types).build();
        service.setPlaylist(other);
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0));
        host.pump();

        // The auto-play waits: it never interrupts another list's playback.
        openToPlay(1);
        assertSame(other, service.getPlaylist());
        // The auto-play does not take over: the other list keeps track 0 playing, and the screen
        // still shows no track and the play button.
        assertEquals(0, other.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));

        // Next only moves this list's own cursor.
        click(R.id.next);
        // Next moves this screen's own cursor to row 1, leaving the other list's index and the
        // play button unchanged.
        assertEquals(0, other.getCurrentIndex());
        assertTrue(rows().getChildAt(1).isActivated());
        assertTrue(shown(R.id.play));

        // A row tap takes the player over.
        click(rows().getChildAt(2));
        assertEquals("Recitation 3", service.getCurrentItem().title);
        assertEquals("Recitation 3", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    /**
     * The player reports the error and stops; the stop must not blank the error it shows.
     */
    @Test
    public void aTrackThatCannotPlayLeavesItsErrorAsTheTitle() {
        open();
        // Setting the data source for that row's url now throws, so playback of row 2 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(((PlaylistAdapter) rows().getAdapter()).getItem(2).url),
                new IOException("unreachable"));

        click(rows().getChildAt(2));
        assertTrue(service.isStopped());
        // The title keeps the error message built with the track's title, even though the player
        // has stopped.
        assertEquals(activity.getString(R.string.audio_error_unable_to_play, "Recitation 3"), text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void gotoCurrentTrackSaysNoTrackIsPlaying() {
        open();

        // Nothing has played yet, so asking for the current track only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
