/*
 * Keeps the cache items of one cache file in access order and bounds their number. Every setter
 * goes through obtain, which creates a missing item named after the url's last path segment and
 * then trims. Trim drops items from the least recently used end, deletes their downloaded files,
 * and reports through deleteCallback and statusListener. toJson and putJson convert the map to and
 * from the JSON text that the saver and loader store, and merge copies another map's items in.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The cache items of one cache file, keyed by url. The service uses it on the main thread and the
 * saver and updater on their worker threads, hence the synchronized methods. Past capacity the
 * least recently used item is dropped, and its downloaded file deleted.
 */
public class AudioCacheMap
{
    public interface FileDeleteCallback
    {
        void onFileDeleted(String url, String path, boolean success);
    }

    /**
     * A shared instance with the default capacity and no callbacks.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    /**
     * Set after construction; when it is null, nothing is reported. It is called while this map's
     * lock is held, from setStatus and from trim.
     */
    AudioCacheListener.StatusListener statusListener;
    FileDeleteCallback deleteCallback;

    /**
     * Maximum item count. For example, with capacity 2 holding a and b, obtaining c adds c and
     * then drops a. With capacity 0 a newly obtained item is dropped at once, though the setter
     * still writes to it.
     */
    private final int capacity;
    // access order: the first entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, FileDeleteCallback deleteCallback)
    {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    synchronized boolean hasItem(String url)
    {
        return items.containsKey(url);
    }

    /**
     * Never null: an unknown url gives the shared empty item.
     */
    synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    boolean isDownloaded(String url)
    {
        return getItem(url).downloaded;
    }

    /**
     * The downloaded file's absolute path; empty when none is known. The screens pass an item's
     * fileName here too (getCachePath(cacheItem.fileName)): a path in getDirectory stands for itself.
     */
    String getPath(String url)
    {
        // The separator after the directory is needed: ".../audio_cache/x.mp3" is returned as it
        // is, while ".../audio_cache_old/x.mp3" is looked up as a url. A null url skips this check
        // and is looked up.
        if (url != null && url.startsWith(getDirectory() + File.separator))
        {
            return url;
        }
        return getItem(url).fileName;
    }

    String getName(String url)
    {
        return getItem(url).name;
    }

    CacheItem.CacheStatus getStatus(String url)
    {
        return getItem(url).status;
    }

    synchronized void setPath(String url, String path)
    {
        obtain(url).fileName = path;
    }

    synchronized void setDownloaded(String url, boolean downloaded)
    {
        obtain(url).downloaded = downloaded;
    }

    synchronized void setProgress(String url, int currentTime)
    {
        obtain(url).progress = currentTime;
    }

    /**
     * A change is reported to statusListener; the service marks the map changed on each report, so
     * its next save also covers the other fields changed alongside. An unchanged status is not
     * reported, so a listener that sets statuses itself does not loop.
     */
    synchronized void setStatus(String url, CacheItem.CacheStatus status)
    {
        CacheItem item = obtain(url);
        if (item.status != status)
        {
            item.status = status;
            if (statusListener != null)
            {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    synchronized void setProgressAndStatus(String url, int currentTime, CacheItem.CacheStatus status)
    {
        obtain(url).progress = currentTime;
        setStatus(url, status);
    }

    /**
     * Android points java.io.tmpdir to the app's cache folder.
     */
    String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A file in getDirectory named after the url, e.g. ".../audio_cache/<uuid of the url>.mp3".
     */
    String createPath(String url)
    {
        String name = getFileName(url);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        // A name-based UUID of the url's UTF-8 bytes, so the same url always yields the same path;
        // no file and no item is created here.
        String id = UUID.nameUUIDFromBytes(url.getBytes(Charset.forName("UTF-8"))).toString();
        return new File(getDirectory(), id + extension).getAbsolutePath();
    }

    /**
     * Copies the items of other into this map, replacing items with the same url.
     */
    synchronized void merge(AudioCacheMap other)
    {
        // Locks this map, then other, so neither changes while the items are copied.
        synchronized (other)
        {
            for (CacheItem item : other.items.values())
            {
                // Fresh objects are made, so the two maps never share a CacheItem and later
                // changes in one don't show in the other.
                CacheItem copy = new CacheItem(item.url, item.name);
                copy.fileName = item.fileName;
                copy.downloaded = item.downloaded;
                copy.progress = item.progress;
                copy.status = item.status;
                items.put(copy.url, copy);
            }
        }
        // Trimmed once at the end, which drops this map's least recently used items before the
        // copied ones, since those were put last; status changes made by the merge are not
        // reported.
        trim();
    }

    /**
     * The persisted form: a JSON array of the items, least recently used first, e.g.
     * [{"url":"http://host/a.mp3","fileName":"/cache/audio_cache/....mp3","name":"a.mp3",
     * "downloaded":true,"progress":0,"status":"DOWNLOADED"}]
     */
    synchronized String toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values())
        {
            JSONObject object = new JSONObject();
            object.put("url", item.url);
            object.put("fileName", item.fileName);
            object.put("name", item.name);
            object.put("downloaded", item.downloaded);
            object.put("progress", item.progress);
            object.put("status", item.status.name());
            array.put(object);
        }
        return array.toString();
    }

    /**
     * Adds the items of a text written by toJson.
     */
    synchronized void putJson(String json) throws JSONException
    {
        // A missing key throws JSONException and an unknown status name throws
        // IllegalArgumentException, leaving the items read so far in the map. Items go in array
        // order, so the stored order of use is kept; no trim and no listener call happen here.
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("url"), object.getString("name"));
            item.fileName = object.getString("fileName");
            item.downloaded = object.getBoolean("downloaded");
            item.progress = object.getInt("progress");
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            items.put(item.url, item);
        }
    }

    private CacheItem obtain(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = new CacheItem(url, getFileName(url));
            items.put(url, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the least recently used items past capacity. A dropped item's file is deleted and
     * reported through deleteCallback, and its status (now NONE) through statusListener.
     */
    private void trim()
    {
        Iterator<CacheItem> iterator = items.values().iterator();
        while (items.size() > capacity)
        {
            CacheItem item = iterator.next();
            iterator.remove();

            // Only downloaded items with a nonempty fileName have a file to delete; success is
            // false when File.delete fails, e.g. for a file already gone.
            if (item.downloaded && item.fileName.length() > 0)
            {
                boolean success = new File(item.fileName).delete();
                if (deleteCallback != null)
                {
                    deleteCallback.onFileDeleted(item.url, item.fileName, success);
                }
            }
            if (statusListener != null)
            {
                // NONE is reported for every dropped item, whatever its status was.
                statusListener.onStatusChanged(item.url, CacheItem.CacheStatus.NONE);
            }
        }
    }

    private static String getFileName(String url)
    {
        String name = Uri.parse(url).getLastPathSegment();
        return name != null ? name : "";
    }
}
