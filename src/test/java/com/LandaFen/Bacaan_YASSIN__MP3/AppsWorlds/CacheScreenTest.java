/*
 * Runs the same four scenarios against each of five screen activities. Each test long-presses the
 * third row of the screen's recycler and picks a context-menu entry by its group id. DeviceHost
 * then delivers the service intents that the choice started, and the test checks the shared
 * AudioCacheService, the AudioService player and the row's status text. setUp points
 * java.io.tmpdir at a per-test folder and registers the cache file again before the host starts;
 * tearDown restores the property and stops the host. The choose, rowStatus and label helpers read
 * the live views, so they only work after setUp has launched the screen.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The cache entries (groups 11 to 19) of the third row's context menu, the remote file, on each
 * screen: what they do to the shared cache and the player, and what the row then shows.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheScreenTest {
    /**
     * Adapter position of the row under test, the recycler's third child; setUp reads the row's
     * url from this same position.
     */
    private static final int ROW = 2;

    /**
     * Each inner array is one constructor call, so every test runs once per screen class, and the
     * run is named after that class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio283239.class}, {Audio283240.class}, {Audio283241.class}, {Audio42112.class}, {Audio283243.class}});
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Class<? extends Activity> screenClass;
    private DeviceHost host;
    private String tmpDir;
    private Activity screen;
    private AudioCacheService cache;
    private AudioService player;
    private String url;

    public CacheScreenTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        // the downloads go to java.io.tmpdir/audio_cache, and the shared cache map outlives a test
        tmpDir = System.getProperty("java.io.tmpdir");
        // Set before the host starts and the screen launches, so every download in this test lands
        // under the rule's folder, which is deleted afterwards.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        // Must come before DeviceHost.start and the launch, because those create the services that
        // use the cache map.
        AudioCacheService.registerCache(PlaylistAdapter.AUDIO_CACHE_FILE, null);
        host = new DeviceHost().start();
        screen = host.launch(screenClass).get();
        cache = host.service(AudioCacheService.class);
        player = host.service(AudioService.class);
        // The URL of the row under test is the key that every cache and player check below uses.
        url = ((PlaylistAdapter) rows().getAdapter()).getItem(ROW).url;
    }

    @After
    public void tearDown() {
        // Restored so that later tests in the same JVM write to the real temp directory again.
        System.setProperty("java.io.tmpdir", tmpDir);
        // host is null when setUp failed before it was started.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCache() {
        // Group 11 both downloads and plays, and one pump runs the cache and player intents to the
        // end.
        choose(11);
        host.pump();

        CacheItem item = cache.getCacheItem(url);
        assertTrue(item.downloaded);
        assertTrue(new File(item.fileName).exists());
        assertTrue(player.isPlaying());
        // Not streaming means the player reads the cached file instead of the URL.
        assertFalse(player.isStreaming());
        assertEquals(url, player.getCurrentItem().url);
    }

    @Test
    public void cacheCancelAndDeleteShowInTheRow() {
        // Group 12 only queues the download here, so with no pump the row must already show the
        // QUEUED label.
        choose(12);
        assertEquals(label(CacheItem.CacheStatus.QUEUED), rowStatus());
        choose(13);
        // pumpQueued hands the cancel to the downloader before it works on the queued download, so
        // the entry ends CANCELLED and no file is written.
        host.pumpQueued();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getCachePath(url)).exists());
        assertEquals(label(CacheItem.CacheStatus.CANCELLED), rowStatus());

        // Caching again after a cancel must start a fresh download that ends DOWNLOADED.
        choose(12);
        host.pump();
        // The path is kept here so the file can still be checked after the delete.
        String path = cache.getCachePath(url);
        assertTrue(cache.isCached(url));
        assertTrue(new File(path).exists());
        assertEquals(label(CacheItem.CacheStatus.DOWNLOADED), rowStatus());

        choose(19);
        host.pump();
        assertFalse(cache.isCached(url));
        assertFalse(new File(path).exists());
        // An empty string means the status view is hidden, as rowStatus reports it.
        assertEquals("", rowStatus());
    }

    @Test
    public void restartRewindsThePlayingTrackOrForgetsTheKeptPosition() {
        // A kept position of 1500 ms while nothing plays, so group 18 only has to reset progress
        // to 0.
        cache.setItemProgress(url, 1500);
        choose(18);
        host.pump();
        assertEquals(0, cache.getCacheItem(url).progress);

        // A plain click starts playback, and the main looper is then moved one second into the
        // two-second length that DeviceHost gives every source.
        rows().getChildAt(ROW).performClick();
        host.pump();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        int played = player.getCurrentPosition();
        assertTrue(played >= 1000);
        choose(18);
        host.pump();
        // back at the start (the host's clock moves a few ms while it works)
        assertTrue(player.getCurrentPosition() < played - 900);
        assertTrue(player.isPlaying());
    }

    @Test
    public void playPauseResumeAndStopFromTheRowMenu() {
        // The track is cached first, so the later play must read the file, which isStreaming being
        // false confirms.
        choose(12);
        host.pump();

        // Groups 14, 16, 15 and 17 are play, pause, resume and stop in this sequence, and each is
        // pumped so the player's state is final before the check.
        choose(14);
        host.pump();
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals(url, player.getCurrentItem().url);

        choose(16);
        host.pump();
        assertTrue(player.isPaused());

        choose(15);
        host.pump();
        assertTrue(player.isPlaying());

        choose(17);
        host.pump();
        assertTrue(player.isStopped());
    }

    private RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * Long-presses the row and picks the entry of the group from the context menu shown.
     */
    private void choose(int group) {
        // getChildAt returns null when fewer than three rows are laid out, and the test then ends
        // here with a NullPointerException.
        assertTrue(rows().getChildAt(ROW).performLongClick());
        // Only the newest dialog counts, so each choose reads the menu that its own long press
        // opened.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            MenuItem entry = (MenuItem) entries.getItem(i);
            if (entry.getGroupId() == group) {
                // Clicks the first entry of the group; any later entry with the same group id is
                // never reached.
                menu.getListView().performItemClick(null, i, i);
                return;
            }
            groups.add(entry.getGroupId());
        }
        // The failure lists the group ids that were offered, so a changed menu is easy to see.
        fail("row menu without group " + group + ", offers " + groups);
    }

    private String rowStatus() {
        // Lets the row rebind on the main looper, up to 100 ms of its clock, before the status
        // view is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TextView status = rows().getChildAt(ROW).findViewById(R.id.row_status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    private String label(CacheItem.CacheStatus status) {
        // The labels are indexed by enum ordinal, so the array's order must match CacheStatus's
        // declaration; ordinal 0 takes the first label.
        return screen.getResources().getStringArray(R.array.cache_status_labels)[status.ordinal()];
    }
}
