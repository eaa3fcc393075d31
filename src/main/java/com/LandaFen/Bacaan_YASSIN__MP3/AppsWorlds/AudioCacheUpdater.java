/*
 * Marks one download as finished in a cache file and saves that file. onHandleIntent takes the
 * registered map for AUDIO_CACHE_FILENAME if there is one; otherwise it loads the file with
 * AudioCacheLoader.load or starts an empty map. It sets KEY's path, downloaded flag and DOWNLOADED
 * status, writes the map with AudioCacheSaver.save, and broadcasts the outcome.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to (AUDIO_CACHE_FILENAME), when that
 * file is not the service's current one: KEY becomes downloaded at PATH, and the file is saved.
 * Broadcasts SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.enterForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        // Unlike the other extras, this name has no constant here.
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String event;
        try
        {
            // A registered map is changed in memory as well, so later saves of it keep this
            // download.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
            {
                try
                {
                    // A loaded map is never registered and has no statusListener, so it serves
                    // this save only.
                    cache = AudioCacheLoader.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // the file starts with this download
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }

            // Path and downloaded flag are set before the status, so a listener told of DOWNLOADED
            // already sees both.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

            AudioCacheSaver.save(this, filename, cache);
            event = "SAVED";
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            event = "ERROR";
        }

        Intent result = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        result.putExtra(EXTRA_PATH, path);
        // AUTOPLAY is echoed, false when absent, and the PendingIntent is added only when present,
        // for SAVED and ERROR alike.
        result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null)
        {
            result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
