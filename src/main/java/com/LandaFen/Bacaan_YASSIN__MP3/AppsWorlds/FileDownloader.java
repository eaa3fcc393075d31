/*
 * Runs as an IntentService: intents queue and are handled in order on one worker thread, so each
 * download holds up the requests behind it. A plain request names the source, target, Accept
 * header, refused MIME types, cache file name and autoplay extras. CANCEL requests work through
 * the shared cancelled set: onStartCommand records the url at once on the main thread, and
 * download checks the set before it starts and before each write.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url per request (an intent without action), one at a time on a worker thread, and
 * reports DOWNLOADING, PROGRESS and exactly one of DOWNLOADED, ERROR or CANCELLED as local
 * broadcasts. The file is written next to its target and renamed once complete.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    /**
     * Urls to cancel, added on the main thread by onStartCommand. A download of such a url that is
     * running or queued before the cancel request stops; the cancel request itself, once reached,
     * drops the url, so later downloads of it are not affected.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Set in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // The url is added before super queues the intent, so a running download sees it at
            // its next read.
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        // Intents with any other action are ignored.
        if (intent.getAction() == null)
        {
            download(intent);
        }
        else if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // nothing left to cancel: the download ended before the request came
            cancelled.remove(intent.getStringExtra(EXTRA_FROM_URI));
        }
    }

    private void download(Intent request)
    {
        final String fromUrl = request.getStringExtra(EXTRA_FROM_URI);
        final String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // The list must hold bare, lower-case types; null accepts every type.
        final ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");

        // A cancel recorded while this request waited in the queue ends it here, before
        // connecting, and uses up the set entry.
        if (cancelled.remove(fromUrl))
        {
            broadcast(request, "CANCELLED");
            return;
        }

        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUrl).openConnection();
            // 15 s to connect and 30 s for each read; a timeout raises an IOException and ends as
            // ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));

            int code = connection.getResponseCode();
            // Any code outside 200-299, for example 404, becomes ERROR "HTTP 404" before any file
            // is created.
            if (code < 200 || code > 299)
            {
                broadcastError(request, "HTTP " + code);
                return;
            }

            // e.g. "text/html; charset=utf-8" is refused as "text/html"
            String type = connection.getContentType();
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                broadcastError(request, "Unacceptable content type " + type);
                return;
            }

            // DOWNLOADING is sent only after the status and content type have passed.
            broadcast(request, "DOWNLOADING");

            // an unknown length (-1) goes out as 0, which shows no bar
            long total = Math.max(connection.getContentLength(), 0);
            long progress = 0;
            long lastReport = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            // FileOutputStream truncates any .part file left from an earlier attempt.
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // The check comes before the write, so the chunk just read is discarded.
                    if (cancelled.remove(fromUrl))
                    {
                        stopped = true;
                        break;
                    }

                    out.write(buffer, 0, count);
                    progress += count;

                    // at most two progress reports a second
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports; after a report at
                    // time t, the next comes no earlier than t + 500 ms.
                    if (now - lastReport >= 500)
                    {
                        lastReport = now;
                        Intent intent = newBroadcast(request, "PROGRESS");
                        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress);
                        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        broadcaster.sendBroadcast(intent);
                    }
                }
            }
            finally
            {
                // An IOException from either close reaches the catch below, which deletes the part
                // file and sends ERROR.
                out.close();
                in.close();
            }

            // reported only now: a failing close must not add an ERROR to the CANCELLED
            if (stopped)
            {
                part.delete();
                broadcast(request, "CANCELLED");
                return;
            }

            // The target appears only through this rename, so TO_PATH never holds a partial body.
            if (!part.renameTo(new File(toPath)))
            {
                part.delete();
                broadcastError(request, "Unable to write " + toPath);
                return;
            }

            Intent intent = newBroadcast(request, "DOWNLOADED");
            // AUTOPLAY defaults to false; the autoplay intent is passed on only when the request
            // had one.
            intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null)
            {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            broadcaster.sendBroadcast(intent);
        }
        catch (IOException e)
        {
            // Covers bad urls, connect and read failures, timeouts and failing closes. The part
            // file may not exist yet, in which case delete just returns false.
            part.delete();
            broadcastError(request, e.toString());
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every path, including the early returns after a bad status or refused
                // type.
                connection.disconnect();
            }
        }
    }

    /**
     * FileDownloader.broadcast.<event> with the request's FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME, which the service needs to match the result.
     */
    private Intent newBroadcast(Intent request, String event)
    {
        // Example: the event "DOWNLOADED" gives the action PREFIX +
        // "FileDownloader.broadcast.DOWNLOADED".
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(Intent request, String event)
    {
        broadcaster.sendBroadcast(newBroadcast(request, event));
    }

    private void broadcastError(Intent request, String message)
    {
        Intent intent = newBroadcast(request, "ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }
}
