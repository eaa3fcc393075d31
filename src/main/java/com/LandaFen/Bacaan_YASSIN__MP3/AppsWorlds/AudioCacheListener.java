/*
 * Declares the callback through which an AudioCacheMap reports that a url's cache status changed,
 * including the change to NONE when an item is dropped.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * Marks the audio cache service. Status changes of a cache map go to a StatusListener.
 */
public interface AudioCacheListener
{
    interface StatusListener
    {
        void onStatusChanged(String url, CacheItem.CacheStatus status);
    }
}
