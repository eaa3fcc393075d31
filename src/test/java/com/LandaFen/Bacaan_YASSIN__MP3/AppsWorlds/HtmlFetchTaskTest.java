/*
 * Runs HtmlFetchTask against a ContentServer on a free local port, with AsyncTasks made
 * synchronous, and records every callback as a string in heard. One assertion on heard then checks
 * both the order and the content of the callbacks. A test writes 7.html into the served folder,
 * calls fetch, and idles the main looper so the task's results reach the listener.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * How HtmlFetchTask reads a stream's status page (/7.html on the stream's server) and reports
 * what it could not read.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    private ContentServer server;
    private String streamUrl;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Binding port 0 yields a free port, and the socket is closed so the server can take that
        // port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        server = ContentServer.start(root.getRoot(), port);
        streamUrl = "http://127.0.0.1:" + port + "/live/stream";
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void readsTheFiguresOfAShoutcastStatusPage() throws IOException {
        statusPage("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "7,1,20,500,5,64,Surah Yasin, verses 1-12</body></html>");
        fetch();
        // The seven comma fields map to currentListeners 7, status 1, peak 20, max 500, unique 5
        // and bitrate 64, and everything after them, commas included, is the title.
        assertEquals("[7 1 20 500 5 64 Surah Yasin, verses 1-12]", heard.toString());
    }

    @Test
    public void reportsTheErrorThenNoFigures() throws IOException {
        // The first fetch gets a 404.
        fetch(); // no 7.html: 404
        statusPage("<html><body>Server is full</body></html>");
        fetch();
        // Each failed fetch gives two entries, the error with its code and then null; the 404 ends
        // with -2, and a page that exists but holds no figures ends with -3.
        assertEquals("[error " + streamUrl + " -2, null, error " + streamUrl + " -3, null]", heard.toString());
    }

    private void statusPage(String body) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(root.getRoot(), "7.html"));
        // Written as UTF-8 bytes, so the page's text reaches the task unchanged.
        out.write(body.getBytes("UTF-8"));
        out.close();
    }

    private void fetch() {
        new HtmlFetchTask(new HtmlFetchTask.AudioListener() {
            @Override
            public void onMetadata(StreamMetadata m) {
                // A null record is kept distinct from metadata whose fields are empty.
                heard.add(m == null ? "null" : m.currentListeners + " " + m.status + " " + m.peakListeners + " "
                        + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getSongTitle());
            }

            @Override
            public void onError(String url, int code) {
                heard.add("error " + url + " " + code);
            }
        }).execute(streamUrl);
        // The background work already ran inside execute, and idling the main looper delivers the
        // posted result to the listener.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
