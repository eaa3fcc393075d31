/*
 * Loads a cache file on a worker thread and tells the app how it went. onHandleIntent reads
 * FILENAME and lets load turn the file's JSON text into an AudioCacheMap. It registers that map
 * with AudioCacheService and then sends a local broadcast whose action ends in the outcome.
 * AudioCacheUpdater also calls load directly and handles FileNotFoundException itself.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private file FILENAME into a new map and registers it under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Prefix of both the extra names and the broadcast actions, e.g. the action PREFIX +
     * "AudioCacheLoader.broadcast.LOADED".
     */
    private static final String PREFIX = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when the file is absent.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException
    {
        // The whole file is collected first, since putJson parses one complete string.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                data.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }

        // The map gets the default capacity and no delete callback, and putJson adds every stored
        // item without trimming.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        cache.putJson(data.toString("UTF-8"));
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent sends no broadcast at all.
        if (intent == null)
        {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String event;
        try
        {
            // registered before LOADED goes out: the service fetches it by name
            AudioCacheService.registerCache(filename, load(this, filename));
            event = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            // Nothing is registered in this case.
            event = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            // unreadable, or an unknown status name
            event = "ERROR";
        }

        Intent result = new Intent(PREFIX + "AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE is only echoed back, false when absent; the loader itself neither
        // merges nor deletes.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
