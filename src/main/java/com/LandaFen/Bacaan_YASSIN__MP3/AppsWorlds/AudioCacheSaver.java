/*
 * Saves a registered cache map to disk on a worker thread. onStartCommand first moves the service
 * into the foreground and then lets IntentService queue the intent. onHandleIntent looks the map
 * up with AudioCacheService.getCache, writes it through save, and sends a local broadcast whose
 * action ends in SAVED or ERROR. AudioCacheUpdater also calls save directly.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app-private file of that name, then broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground on O+. The
     * notification goes to the cache service's channel.
     */
    static void enterForeground(Service service, int id)
    {
        // Below O no notification is posted and the service stays in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
    }

    /**
     * Writes the map as AudioCacheMap.toJson text. Synchronized, because the updater saves too.
     */
    static synchronized void save(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException
    {
        // The lock is AudioCacheSaver.class, so two saves never write at once. The text is built
        // before the file is opened, because openFileOutput without MODE_APPEND truncates the
        // file; a JSONException from toJson therefore leaves the old file as it was.
        byte[] data = cache.toJson().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            out.write(data);
        }
        finally
        {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // 1 here and 2 in the updater: small ids never clash with the download notification's resource id
        enterForeground(this, 1);
        // super.onStartCommand queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // getCache returns null when nothing is registered under filename, which is reported as
        // ERROR without writing anything.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String event = "ERROR";
        if (cache != null)
        {
            try
            {
                save(this, filename, cache);
                event = "SAVED";
            }
            catch (IOException | JSONException e)
            {
                // reported as ERROR
            }
        }

        // For example PREFIX + "AudioCacheSaver.broadcast.SAVED".
        Intent result = new Intent(PREFIX + "AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
