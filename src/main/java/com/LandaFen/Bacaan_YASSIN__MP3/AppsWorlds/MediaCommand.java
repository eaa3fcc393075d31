/*
 * Holds the list of player commands whose support depends on the source.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * The player commands a source may not support; see {@link AudioDeviceHelper#supports}.
 */
public class MediaCommand {
    public enum Command {
        SEEK_TO
    }
}
