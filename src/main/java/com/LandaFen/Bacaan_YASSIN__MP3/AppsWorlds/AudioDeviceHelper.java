/*
 * Owns one MediaPlayer for the player service and forwards calls to it. Each prepare resets the
 * player, sets a source and prepares asynchronously. The wrapped OnPreparedListener then starts
 * playback before the owner's listener runs, while completion and error go straight to the owner's
 * listeners.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps the service's MediaPlayer. A source is prepared asynchronously and starts as soon as it
 * is ready, before the owner's listener is told.
 */
public class AudioDeviceHelper {
    private final MediaPlayer player = new MediaPlayer();
    /**
     * Set by each prepare, always false for an asset, and read only by supports.
     */
    private boolean liveStream;

    public AudioDeviceHelper(final MediaPlayer.OnPreparedListener preparedListener,
                             MediaPlayer.OnCompletionListener completionListener,
                             MediaPlayer.OnErrorListener errorListener) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                preparedListener.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
    }

    /**
     * The player keeps its own copy of the descriptor, so the asset is closed here.
     */
    void prepare(AssetFileDescriptor afd) throws IOException {
        // reset returns the player to the idle state that setDataSource requires, even when a
        // previous source is playing.
        player.reset();
        liveStream = false;
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // Closed even when setDataSource throws, in which case prepareAsync is never reached.
            afd.close();
        }
        // Returns at once; the outcome arrives later through the prepared or error listener.
        player.prepareAsync();
    }

    void prepare(String path, boolean liveStream) throws IOException {
        player.reset();
        this.liveStream = liveStream;
        player.setDataSource(path);
        player.prepareAsync();
    }

    /**
     * SEEK_TO, the only command, works on everything but a live stream.
     */
    boolean supports(MediaCommand.Command command) {
        // The command argument is not looked at.
        return !liveStream;
    }

    void seekTo(int ms) {
        player.seekTo(ms);
    }

    void start() {
        player.start();
    }

    void pause() {
        player.pause();
    }

    void reset() {
        player.reset();
    }

    void release() {
        player.release();
    }

    int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    int getDuration() {
        return player.getDuration();
    }
}
