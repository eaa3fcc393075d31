/*
 * Holds a song title and integer counters as mutable fields with no checks. EMPTY is built once at
 * class load, so empty() returns the same object every time, with zero counters and an empty
 * title.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * The figures of a live stream's status page. empty() is one shared instance that callers
 * compare by reference, meaning the page gave nothing.
 */
public class StreamMetadata {
    /**
     * Shared by every empty() caller, so writing to its public fields would change what all of
     * them see.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-private, so only code in this package sets it; it starts empty, not null.
     */
    String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
