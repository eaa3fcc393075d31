/*
 * Runs every test once for each screen class in screens(), launching that Activity in a fresh
 * DeviceHost. Before each test java.io.tmpdir is pointed at a per-test TemporaryFolder, and the
 * audio cache registration is cleared before and after. Each test long-presses a playlist row
 * through choose(), picks a menu entry by its group id and pumps the host, then reads the showing
 * track info dialog through text() and assertHidden(), which also check visibility. Tags come from
 * ShadowMediaMetadataRetriever, keyed by the data source the fetch should use. holdFetches() swaps
 * the AsyncTask executor, so fetches can be counted or run by hand.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * The row menu's "track info" on each screen: the progress dialog (id 3) starts the fetch, and the
 * track info dialog (id 2) shows what it found.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Menu group ids of the row menu's track info and download entries. choose() matches an entry
     * by getGroupId, not by its position in the menu.
     */
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD = 12;
    /**
     * Managed dialog ids, as passed to showDialog and read back through getDialogById.
     */
    private static final int INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Row positions shared by all five screens: 0 is an asset track, 2 a remote file and 3 the
     * live stream. Every screen must list its rows in this order.
     */
    private static final int ASSET_ROW = 0;
    private static final int REMOTE_ROW = 2;
    private static final int STREAM_ROW = 3;
    /**
     * Used to build the expected stream title, which has two line separators between the row title
     * and the stream name.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * name = {0} labels each run with its screen class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio283239"}, {"Audio283240"}, {"Audio283241"},
                {"Audio42112"}, {"Audio283243"}});
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final String screen;
    private String tmpDir;
    private DeviceHost host;
    private Activity activity;

    /**
     * Receives one screens() entry, a simple class name resolved within this package in setUp.
     */
    public TrackInfoTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // downloads go to java.io.tmpdir/audio_cache, and the shared cache map outlives a test
        tmpDir = System.getProperty("java.io.tmpdir");
        // Set before the host starts and the screen launches, then restored in tearDown, so later
        // tests in the same JVM see the saved value.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        // Registers null for AUDIO_CACHE_FILE so that no cache map from an earlier test, with its
        // old tmpdir, carries into this one.
        AudioCacheService.registerCache(PlaylistAdapter.AUDIO_CACHE_FILE, null);
        host = new DeviceHost().start();
        activity = host.launch(Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class)).get();
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpDir);
        host.stop();
        AudioCacheService.registerCache(PlaylistAdapter.AUDIO_CACHE_FILE, null);
    }

    @Test
    public void showsTheTagsOfAnAssetTrackAndOfARemoteFile() throws Exception {
        // AssetFetchTask reads setDataSource(fd, offset, length): key the tags by the asset's offset
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            // Keys an asset descriptor as asset@ plus its start offset, so only the offset has to
            // match, not which FileDescriptor object the task opens.
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        AudioItem asset = item(ASSET_ROW);
        // The asset is opened here only to learn the offset and length the fetch will pass. The
        // descriptor is closed once the key is built.
        AssetFileDescriptor afd = activity.getAssets().openFd(asset.url);
        DataSource assetSource = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ya-Sin");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mishary Alafasy");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz 22");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        AudioItem remote = item(REMOTE_ROW);
        // The remote row is keyed by its plain URL string, unlike the asset, and gets only an
        // artist tag, so its album and year rows must be hidden below.
        ShadowMediaMetadataRetriever.addMetadata(remote.url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Abdul Basit");

        requestTrackInfo(ASSET_ROW);
        // By the time choose() returns, the fetch has already run and closed the progress dialog,
        // since tasks run at once unless holdFetches() was called.
        assertNull(shadowOf(activity).getDialogById(PROGRESS_DIALOG));
        // only Audio283239 puts the title tag in place of the row's title
        assertEquals(screen.equals("Audio283239") ? "Ya-Sin" : asset.title, text(R.id.title_text));
        assertEquals("Mishary Alafasy", text(R.id.artist_text));
        assertEquals("Juz 22", text(R.id.album_text));
        assertEquals("2010", text(R.id.year_text));
        assertEquals(asset.description, text(R.id.description_text));
        // An asset has no stream figures, so the whole shoutcast block (heading, line and text)
        // must be GONE.
        assertHidden(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);

        // The info dialog is closed and dropped first, so the next request builds and prepares it
        // again.
        closeInfoDialog();
        requestTrackInfo(REMOTE_ROW);
        assertNull(shadowOf(activity).getDialogById(PROGRESS_DIALOG));
        assertEquals(remote.title, text(R.id.title_text));
        assertEquals("Abdul Basit", text(R.id.artist_text));
        assertHidden(R.id.album_heading, R.id.album_line, R.id.album_text,
                R.id.year_heading, R.id.year_line, R.id.year_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        assertEquals(remote.description, text(R.id.description_text));
    }

    @Test
    public void showsTheStreamFiguresAndRemembersAStatusPageThatGaveNothing() {
        AudioItem stream = item(STREAM_ROW);
        requestTrackInfo(STREAM_ROW);
        // For a stream the title is the row title, a blank line, then the stream name from the
        // status page.
        assertEquals(stream.title + NL + NL + "Surah Yasin", text(R.id.title_text));
        // 7.html: 3 current, status 1, peak 10, max 100, 2 unique, 128 kbps
        String figures = text(R.id.shoutcast_text);
        // Each line is checked with contains, so neither order nor extra lines matter. The current
        // listeners string takes two numbers: current (3) and unique (2).
        for (String line : new String[]{activity.getString(R.string.metadata_status_online),
                activity.getString(R.string.metadata_current_listeners, 3, 2),
                activity.getString(R.string.metadata_peak_listeners, 10),
                activity.getString(R.string.metadata_max_listeners, 100),
                activity.getString(R.string.metadata_bitrate, 128)}) {
            assertTrue(figures, figures.contains(line));
        }
        // Only the stream figures fill the dialog here, so the tag headings stay GONE.
        assertHidden(R.id.artist_heading, R.id.album_heading, R.id.year_heading);
        assertEquals(stream.description, text(R.id.description_text));

        closeInfoDialog();
        // With the server stopped the status page cannot be read, so the dialog falls back to the
        // plain row title with no figures.
        host.stopServer();
        requestTrackInfo(STREAM_ROW);
        assertEquals(stream.title, text(R.id.title_text));
        assertHidden(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);

        closeInfoDialog();
        // Fetches are held from here on. The third request must queue none and show no progress
        // dialog, so the empty result of the failed status page is reused without a new fetch.
        List<Runnable> fetches = holdFetches();
        requestTrackInfo(STREAM_ROW);
        assertEquals(0, fetches.size());
        assertNull(shadowOf(activity).getDialogById(PROGRESS_DIALOG));
        assertEquals(stream.title, text(R.id.title_text));
        assertHidden(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void aFailedFetchClosesTheProgressDialog() {
        AudioItem remote = item(REMOTE_ROW);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote.url), new IllegalArgumentException());
        requestTrackInfo(REMOTE_ROW);
        // A retriever that throws still leaves the progress dialog closed, and the info dialog
        // shows only the row's title and description.
        assertNull(shadowOf(activity).getDialogById(PROGRESS_DIALOG));
        assertEquals(remote.title, text(R.id.title_text));
        assertHidden(R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading);
        assertEquals(remote.description, text(R.id.description_text));

        // the progress dialog shown again by the system, with no pending item (a restore without it)
        int toasts = ShadowToast.shownToastCount();
        // With no pending item, the progress dialog must be closed again as soon as the host
        // pumps.
        activity.showDialog(PROGRESS_DIALOG);
        host.pump();
        assertNull(shadowOf(activity).getDialogById(PROGRESS_DIALOG));
        // Audio283239 only closes it, the others also say so
        boolean toasted = !screen.equals("Audio283239");
        // Counted against the value taken before, so earlier toasts don't matter. For example, 2
        // before means 3 expected on every screen but Audio283239, which stays at 2.
        assertEquals(toasts + (toasted ? 1 : 0), ShadowToast.shownToastCount());
        if (toasted) {
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        // Holding the fetch lets the progress dialog be cancelled before the task has run.
        List<Runnable> fetches = holdFetches();
        requestTrackInfo(REMOTE_ROW);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertEquals(1, fetches.size());

        progress.cancel();
        host.pump();
        // The held runnable is run only after the cancel. It is the task's Future, so isCancelled
        // shows the cancel took effect, and no info dialog follows.
        fetches.get(0).run();
        host.pump();
        assertTrue(((Future<?>) fetches.get(0)).isCancelled());
        assertNull(shadowOf(activity).getDialogById(PROGRESS_DIALOG));
        assertNull(shadowOf(activity).getDialogById(INFO_DIALOG));
        // No dialog was shown after the progress dialog, so the info dialog was never even
        // created.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void readsTheTagsOfADownloadedFileFromTheCache() {
        AudioItem remote = item(REMOTE_ROW);
        // Downloads the remote row into the cache under the per-test tmpdir before asking for its
        // info.
        choose(REMOTE_ROW, DOWNLOAD);
        String file = host.service(AudioCacheService.class).getCachePath(remote.url);
        assertTrue(new File(file).exists());
        // Tags are keyed by the cached file's path, not by the URL, so this artist can only appear
        // if the fetch reads the downloaded copy.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Saad Al-Ghamdi");

        requestTrackInfo(REMOTE_ROW);
        assertEquals("Saad Al-Ghamdi", text(R.id.artist_text));
    }

    private AudioItem item(int row) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    private void requestTrackInfo(int row) {
        choose(row, TRACK_INFO);
    }

    /**
     * Long-presses the row and picks the entry of the group (the action) from the menu shown.
     */
    private void choose(int row, int group) {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Scrolls, then measures and lays out by hand at the current size, so the row's view
        // holder exists before it is looked up. Without the layout,
        // findViewHolderForAdapterPosition can return null for a row off screen.
        rows.scrollToPosition(row);
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        // performLongClick returns true only when a listener handled the press, so a row without a
        // menu fails here.
        assertTrue(rows.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The row menu is a framework AlertDialog, unlike the support AlertDialog used for track
        // info. Its list entries are MenuItems.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                // Clicks entry i with a null view and id i. The pump lets the chosen action, and
                // any fetch it starts, finish before choose() returns.
                menu.getListView().performItemClick(null, i, i);
                host.pump();
                return;
            }
        }
        // Reached only when no entry carries the group, such as a row that offers no download.
        fail("row " + row + " offers no group " + group);
    }

    /**
     * Closes the track info dialog with OK. Android prepares a managed dialog on every showDialog,
     * Robolectric only when it creates it, so the dialog is also dropped to be prepared again.
     */
    private void closeInfoDialog() {
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(INFO_DIALOG);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click dismisses through the main looper, so the looper is idled before isShowing
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        activity.removeDialog(INFO_DIALOG);
    }

    /**
     * From now on fetch tasks wait in the returned list instead of running at once.
     */
    private List<Runnable> holdFetches() {
        final List<Runnable> held = new ArrayList<>();
        // The override stays in effect for the rest of the test. Every task executed from then on
        // is added to the list and never run by itself.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                held.add(command);
            }
        });
        return held;
    }

    private View infoView(int id) {
        // Asserts that the info dialog is showing, so reading any field fails if the dialog was
        // never shown or is already closed.
        Dialog dialog = shadowOf(activity).getDialogById(INFO_DIALOG);
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    private String text(int id) {
        TextView view = (TextView) infoView(id);
        // Fails with the id's entry name as the message when the field is not VISIBLE, so a hidden
        // field is never read as empty text.
        assertEquals(activity.getResources().getResourceEntryName(id), View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private void assertHidden(int... ids) {
        for (int id : ids) {
            // Requires GONE, not INVISIBLE, and names the failing id in the message.
            assertEquals(activity.getResources().getResourceEntryName(id), View.GONE, infoView(id).getVisibility());
        }
    }
}
