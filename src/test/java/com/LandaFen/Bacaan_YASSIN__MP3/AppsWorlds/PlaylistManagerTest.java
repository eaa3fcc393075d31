/*
 * Drives each screen's PlaylistManager service, found by reflection from the screen name, with the
 * LOAD, SAVE, EXPAND and CANCEL intents a screen would build. It checks three outputs: the local
 * broadcasts caught by receiver, the STATUS string stored in the manager's shared preferences, and
 * the pending playlist read through the manager's static getter. setUp starts a DeviceHost,
 * registers the receiver for five broadcast actions, and clears the static pending playlist so
 * none leaks between tests. Most tests let host.pump deliver the intents, while the cancel test
 * builds its own controller so a cancel can arrive while a fetch is in flight.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each screen's playlist manager, driven by the intents a screen sends, with the pending playlist
 * handed over through the manager's static setter, as the screens do.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every action, extra and preference name built below.
     */
    private static final String P = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final long DAY = DateUtils.DAY_IN_MILLIS;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // All five screens use the static accessor pair getCurrentPlaylist and setCurrentPlaylist,
        // which the second column names.
        return Arrays.asList(new Object[][]{
                {"Audio283239", "CurrentPlaylist"}, {"Audio283240", "CurrentPlaylist"},
                {"Audio283241", "CurrentPlaylist"}, {"Audio42112", "CurrentPlaylist"},
                {"Audio283243", "CurrentPlaylist"}});
    }

    private final String screen;
    /**
     * The manager's static getter and setter of the pending playlist: get... and set...
     */
    private final String pending;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught, in order of arrival; last() and assertBroadcast look only at the
     * newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Class<? extends Service> manager;
    private String fileName;
    private DeviceHost host;

    public PlaylistManagerTest(String screen, String pending) {
        this.screen = screen;
        this.pending = pending;
    }

    @Before
    public void setUp() throws Exception {
        // asSubclass fails at once if the loaded class is not a Service.
        manager = Class.forName(P + screen + "_PlaylistManager").asSubclass(Service.class);
        fileName = screen + "_playlist.json";
        // Starting the host clears the LocalBroadcastManager instance, so the receiver must be
        // registered after it, on the new instance.
        host = new DeviceHost().start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
        }
        // With this category in the filter, broadcasts that carry the default category also match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The pending playlist is static: none is left from another test
        setPending(null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void loadGivesTheSavedPlaylistUnlessStaleOrMissing() throws Exception {
        Playlist saved = screenPlaylist();
        // Saved with the current timestamp, which ageSavedPlaylist later pushes back.
        new Playlist.PlaylistStore(saved).save(app, fileName);

        // Download and play: the player waits for the screen's playlist while the manager loads it
        app.startService(playWhenLoaded(1));
        // One pump runs the play intent, the LOAD the player starts through its PendingIntent, and
        // the player taking up the loaded playlist.
        host.pump();
        assertBroadcast("PLAYLIST_LOADED", null);
        assertEquals(P + screen, last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", storedStatus());
        Playlist loaded = getPending();
        assertTrue(saved.hasSameTracks(loaded));
        AudioService player = host.service(AudioService.class);
        // assertSame shows the player holds the very object the manager made pending.
        assertSame(loaded, player.getPlaylist());
        // The index from the play intent is applied to the loaded playlist.
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(player.isPlaying());

        // Two days old against a one-day maximum gives STALE, for example a timestamp of now minus
        // 172800000 against a MAX_AGE of 86400000.
        ageSavedPlaylist(2 * DAY);
        app.startService(load(DAY));
        host.pump();
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE");
        assertEquals("STALE", storedStatus());

        app.deleteFile(fileName);
        app.startService(load(0));
        host.pump();
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND");
        assertEquals("NOT_FOUND", storedStatus());

        // A file that holds no playlist is a load error, not a fresh playlist
        OutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE);
        // Valid JSON with a timestamp but no playlist content.
        out.write(("{\"timestamp\":" + System.currentTimeMillis() + "}").getBytes("UTF-8"));
        out.close();
        app.startService(load(0));
        host.pump();
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        assertEquals("ERROR_LOADING", storedStatus());
    }

    @Test
    public void expandAddsTheRemotePlaylistsEntriesAndHandsItToTheWaitingPlayer() throws Exception {
        // Nothing saved yet: the load ends NOT_LOADED, the player keeps waiting, the screen expands
        app.startService(playWhenLoaded(4));
        host.pump();
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND");
        // refresh makes a shell playlist pending and starts EXPAND, which the next pump runs.
        refresh();
        host.pump();

        Playlist expanded = getPending();
        assertEquals(P + screen, expanded.id);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++) {
            titles.add(expanded.getItem(i).title);
        }
        // The screen's four entries followed by two more, Recitation 4 and 5, which come from the
        // remote playlist.
        assertEquals(Arrays.asList("Recitation 1", "Recitation 2", "Recitation 3", "Live recitation",
                "Recitation 4", "Recitation 5"), titles);
        assertEquals(AudioItem.TrackType.REMOTE, expanded.getItem(5).type);
        // The remote tracks point at DeviceHost's content server on CONTENT_PORT.
        assertTrue(expanded.getUri(5).startsWith("http://localhost:8765/tracks/"));
        // EXPANDED is second to last because SAVE_AFTER_EXPANDING makes the save's broadcast the
        // last one.
        assertEquals(P + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                broadcasts.get(broadcasts.size() - 2).getAction());
        // The screens ask for a save after expanding
        assertBroadcast("PLAYLIST_SAVED", null);
        assertEquals("SAVED", storedStatus());

        AudioService player = host.service(AudioService.class);
        assertSame(expanded, player.getPlaylist());
        // The player has been waiting for this playlist id since the first play, so the index 4 it
        // asked for is applied to the expanded playlist.
        assertEquals(4, expanded.getCurrentIndex());
        assertTrue(player.isPlaying());

        // Two refreshes queued before the first is handled give the same tracks, not a second copy
        refresh();
        refresh();
        host.pump();
        // A second copy would double the remote entries, which hasSameTracks would catch.
        assertTrue(expanded.hasSameTracks(getPending()));
    }

    @Test
    public void saveWritesThePendingPlaylistOrReportsThatThereIsNone() throws Exception {
        Playlist playlist = screenPlaylist();
        // SAVE writes whichever playlist is pending, since the intent carries only the file name.
        setPending(playlist);
        app.startService(save());
        host.pump();
        assertBroadcast("PLAYLIST_SAVED", null);
        assertEquals(fileName, last().getStringExtra(EXTRA + "FILENAME"));
        assertEquals("SAVED", storedStatus());
        // Read back through PlaylistStore, the same class the earlier save went through.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, fileName);
        assertTrue(playlist.hasSameTracks(store.createPlaylist(app)));

        // With nothing pending, the save is reported on the ERROR action with status ERROR_SAVING.
        setPending(null);
        app.startService(save());
        host.pump();
        assertBroadcast("ERROR", "ERROR_SAVING");
        assertEquals("ERROR_SAVING", storedStatus());
    }

    /**
     * The cancel reaches an expand while it fetches the remote playlist from a stand-in content
     * server that answers only after the cancel.
     */
    @Test
    public void cancelDuringExpandEndsCancelled() throws Exception {
        // Frees CONTENT_PORT so this test's socket, with address reuse on, can bind it where the
        // remote playlist URL points.
        host.stopServer();
        ServerSocket remote = new ServerSocket();
        remote.setReuseAddress(true);
        // accept gives up after ten seconds, so a manager that never fetches makes the test fail
        // instead of hang.
        remote.setSoTimeout(10000);
        remote.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), DeviceHost.CONTENT_PORT));
        // Built outside DeviceHost so the two startCommand calls and the looper idling happen
        // exactly in this order.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
        try {
            setPending(screenShell());
            controller.withIntent(expand()).startCommand(0, 1);
            // Blocks until the expand, running on the service's worker, opens its connection.
            Socket fetch = remote.accept();
            // The cancel is delivered while the fetch is still waiting for an answer.
            controller.withIntent(request("CANCEL")).startCommand(0, 2);
            // Answered only now, so the expand's fetch returns after the cancel has arrived.
            answerNotFound(fetch);
            // Runs what the worker looper still holds before the main looper delivers the
            // broadcasts.
            shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Destroys the service and frees the port even when accept times out.
            controller.destroy();
            remote.close();
        }
        assertBroadcast("ERROR", "CANCELLED_EXPANDING");
        assertEquals(P + screen, last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("CANCELLED_EXPANDING", storedStatus());
    }

    private Intent request(String action) {
        // An explicit intent: the action carries the screen's prefix and the component is the
        // manager class, so pump routes it to that service.
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager);
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS is passed as a long; the tests use 0 and DAY.
        return request("LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent save() {
        return request("SAVE").putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expand() {
        // The four track arrays are passed as resource ids looked up by name.
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * A screen's refresh: the pending playlist names the screen's playlist, the intent its arrays.
     */
    private void refresh() {
        setPending(screenShell());
        app.startService(expand());
    }

    /**
     * The play intent a screen's download and play sends: the track of the screen's playlist,
     * and the load intent that brings that playlist.
     */
    private Intent playWhenLoaded(int index) {
        // Sent to AudioService, and the PendingIntent wraps a LOAD so the player can start the
        // load itself.
        return new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index)
                .putExtra(P + "extra.PLAYLIST_ID", P + screen)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load(0), 0));
    }

    private int array(String kind) {
        // Looks up names such as <screen>_track_files, so every screen needs all four arrays;
        // getIdentifier returns 0 for a missing one.
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    /**
     * What a screen builds before EXPAND: name, modes and id, no tracks.
     */
    private Playlist.PlaylistBuilder screenBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = screen + "/playlist";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.id = P + screen;
        return builder;
    }

    private Playlist screenShell() {
        return screenBuilder().build();
    }

    private Playlist screenPlaylist() {
        return screenBuilder().addTracks(app, array("files"), array("titles"), array("descriptions"), array("types"))
                .build();
    }

    private void setPending(Playlist playlist) {
        // Called by reflection because the accessor's name comes from the parameter, and
        // ClassParameter carries the Playlist type so a null argument still resolves.
        ReflectionHelpers.callStaticMethod(manager, "set" + pending, ClassParameter.from(Playlist.class, playlist));
    }

    private Playlist getPending() {
        return ReflectionHelpers.callStaticMethod(manager, "get" + pending);
    }

    private String storedStatus() {
        // The manager's own preferences file, named after the screen, where STATUS holds the last
        // outcome.
        return app.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void assertBroadcast(String name, String status) {
        assertEquals(P + screen + ".PlaylistManager.broadcast." + name, last().getAction());
        // A null status means the broadcast carries no STATUS extra.
        assertEquals(status, last().getStringExtra(EXTRA + "STATUS"));
    }

    private void ageSavedPlaylist(long age) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(app.openFileInput(fileName), "UTF-8"));
        // Reads only the first line, so this needs the saved JSON to be on one line.
        JSONObject json = new JSONObject(reader.readLine());
        reader.close();
        // Only the timestamp changes, so the rest of the saved playlist stays as written.
        json.put("timestamp", System.currentTimeMillis() - age);
        OutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
    }

    private static void answerNotFound(Socket socket) throws Exception {
        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
        String line;
        // Reads up to the blank line that ends the HTTP request head.
        while ((line = request.readLine()) != null && line.length() > 0) {
            // the request head is read before the answer
        }
        // Content-Length 0 with Connection: close ends the response here.
        socket.getOutputStream().write(
                "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
        socket.close();
    }
}
