/*
 * Robolectric tests that drive AudioCacheService through intents and direct calls against a local
 * ContentServer on a free port. They check the cache item state, the files on disk and the local
 * broadcasts collected in received. The service starts worker services: runWorkers feeds all their
 * intents to one controller per class, then runs their paused loopers and the main looper,
 * repeating while new starts appear. setUp moves java.io.tmpdir into a TemporaryFolder and
 * tearDown restores it, drains and destroys every worker and stops the server, so each test begins
 * with an empty download folder.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache jobs through AudioCacheService, with the worker services it starts run as the system
 * would (one instance per class, intents in order) and the content server stand-in as remote host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, extra and broadcast name used here is this prefix plus a suffix, for example P
     * + "extra.FROM_URI".
     */
    private static final String P = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.";
    /**
     * Relative to stubs/content, which the server serves; the download test compares the cached
     * file's length with that file's.
     */
    private static final String TRACK = "tracks/playlist_0_track_3.wav";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    /**
     * Keyed by worker class name in first-start order, so a later intent for the same class reuses
     * its controller and tearDown visits workers in a stable order.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new LinkedHashMap<>();
    private String tmpDir;
    private ContentServer server;
    private String url;

    @Before
    public void setUp() throws IOException {
        // the download folder is java.io.tmpdir/audio_cache: keep it inside this test
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        // The port is found free and then released, so the server can bind it right after; url
        // points at the track on that server.
        int port = freePort();
        server = ContentServer.start(new File("stubs/content"), port);
        url = "http://127.0.0.1:" + port + "/" + TRACK;
        NetworkUtils.init(app);

        IntentFilter filter = new IntentFilter();
        // Only the suffix after "AudioCache.broadcast." is recorded, for example "DOWNLOADED", so
        // the tests check it with received.contains.
        for (String event : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        // A filter matches only intents whose categories it all lists, so DEFAULT must be here for
        // the service's broadcasts to arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> worker : workers.values()) {
            // runWorkers left each worker looper paused; unpausing lets any queued messages run
            // before the service is destroyed.
            shadowOf(looperOf(worker)).unPause();
            worker.destroy();
        }
        server.stop();
        // Restored so later tests in the same JVM do not write into a folder that the rule
        // deletes.
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    @Test
    public void downloadIntentCachesTheFile() {
        // Only onCreate runs here; the download is started through onStartCommand with the
        // DOWNLOAD action and the url in FROM_URI.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url))
                .startCommand(0, 1);
        runWorkers();

        AudioCacheService service = controller.get();
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(new File("stubs/content", TRACK).length(), new File(item.fileName).length());
        assertTrue(received.contains("DOWNLOADED"));
        // With no download left, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, it is already there: nothing is queued and the service stays in background
        assertTrue(service.download(url, false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheDownload() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        service.download(url, false, false, null);
        runWorkers();
        // Read while the file still exists, so the test can later check that this exact file is
        // gone.
        String path = service.getCachePath(url);
        // Deleting a local file needs no network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // AsyncTasks now run on the calling thread, and idling the main looper afterwards delivers
        // their results, so the deletion is complete before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url))
                .startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // A deleted entry stays in the map with READY status instead of being removed.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(url).status);
        assertTrue(received.contains("DELETED"));
    }

    @Test
    public void downloadIsStillKnownAfterRestart() {
        String cacheFile = "test_audio_cache.dat";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().setCurrentFile(cacheFile);
        first.get().download(url, false, false, null);
        runWorkers(); // loader (no file yet), downloader, then the saver started when the download ended
        assertTrue(received.contains("SAVED"));
        // The map file written by the saver outlives this service.
        first.destroy();
        // forget the map kept in memory, so the next service has to read the file
        AudioCacheService.registerCache(cacheFile, null);

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        // Choosing the same file name makes the new service start a loader, which reads the saved
        // map and broadcasts LOADED.
        second.setCurrentFile(cacheFile);
        runWorkers();

        assertTrue(received.contains("LOADED"));
        CacheItem item = second.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(new File(item.fileName).exists());
    }

    @Test
    public void downloadsMadeBeforeACacheFileIsChosenAreKeptInIt() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.download(url, false, false, null);
        runWorkers();
        // The file is chosen only after the download has finished; the download must still be
        // counted under the newly chosen file.
        service.setCurrentFile("first_audio_cache.dat");
        runWorkers();

        assertTrue(service.isCached(url));
    }

    @Test
    public void downloadFromAbsentServerEndsInError() throws IOException {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // A port released by freePort has nothing listening, so the connection is refused and the
        // item ends in ERROR.
        String absent = "http://127.0.0.1:" + freePort() + "/" + TRACK;
        service.download(absent, false, false, null);
        runWorkers();

        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(absent).status);
        assertFalse(service.isCached(absent));
        assertTrue(received.contains("ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsAQueuedDownload() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.download(url, false, false, null);
        // Cancelled before any worker has run, so runWorkers must find the download already
        // cancelled and write no file.
        service.cancelDownload(url);
        runWorkers();

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(url).status);
        assertFalse(new File(service.getCachePath(url)).exists());
        assertFalse(received.contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Hands every started service intent to one instance per worker class, all intents before any
     * runs (their loopers are paused), then runs the worker loopers and the main looper, until no
     * more services are started.
     */
    @SuppressWarnings("unchecked")
    private void runWorkers() {
        Intent intent;
        // The outer loop ends only after a full round in which no new service was started, such as
        // a saver started when a download ends.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            do {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> worker = workers.get(name);
                if (worker == null) {
                    // Workers are started by explicit intents, so their class is loaded by the
                    // name in the intent's component.
                    worker = Robolectric.buildService(
                            (Class<? extends Service>) ReflectionHelpers.loadClass(getClass().getClassLoader(), name)).create();
                    // Paused right after create, so startCommand only queues the intent on the
                    // worker looper and nothing runs until every pending intent has been handed
                    // over.
                    shadowOf(looperOf(worker)).pause();
                    workers.put(name, worker);
                }
                worker.withIntent(intent).startCommand(0, 1);
            } while ((intent = shadowOf(app).getNextStartedService()) != null);

            // Each worker runs its queued intents in arrival order; results posted to the main
            // thread wait for the main looper idle below.
            for (ServiceController<? extends Service> worker : workers.values()) {
                shadowOf(looperOf(worker)).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Looper looperOf(ServiceController<? extends Service> worker) {
        // Reads IntentService's private looper field by reflection, which only works for workers
        // that extend IntentService.
        return ReflectionHelpers.getField(worker.get(), "mServiceLooper");
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick any free port. The socket is closed so the port can be
        // reused, and it stays unused only until something else binds it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
