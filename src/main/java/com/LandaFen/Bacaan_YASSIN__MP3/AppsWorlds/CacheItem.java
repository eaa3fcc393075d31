/*
 * A mutable record of one cached track: url key, display name, file path, downloaded flag,
 * progress and CacheStatus, which the cache and screens read and write directly.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * One entry of an AudioCacheMap, keyed by url. fileName is the absolute path of the downloaded
 * file, empty until a download is queued.
 */
public class CacheItem
{
    /**
     * The screens' cache_status_labels array is indexed by ordinal, so keep this order.
     */
    public enum CacheStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Shared by every empty() call, with an empty url and name; fileName also starts empty.
     */
    private static final CacheItem EMPTY = new CacheItem("", "");

    public String url;
    public String fileName = "";
    public String name;
    public boolean downloaded;
    public int progress;
    public CacheStatus status = CacheStatus.NONE;

    CacheItem(String url, String name)
    {
        this.url = url;
        this.name = name;
    }

    /**
     * Shared by every caller, so it must not be changed.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
