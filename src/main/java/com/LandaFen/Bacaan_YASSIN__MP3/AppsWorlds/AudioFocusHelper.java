/*
 * Requests and abandons audio focus for AudioService and turns focus changes into pause and resume
 * calls. The O+ methods take an AudioFocusRequest, while the compat ones register this helper as
 * the listener. onAudioFocusChange keeps resumeOnGain across a transient loss. For example, while
 * playing, a transient loss sets the flag and pauses, and the following gain resumes the service
 * if it is still paused.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Asks the AudioManager for focus on behalf of a player service. A loss pauses the service; a
 * gain after a transient loss resumes it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;
    /**
     * True only from a transient loss that hit a playing service until the next gain or loss.
     */
    private boolean resumeOnGain;

    public AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.O)
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocusForStream(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.O)
    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocusCompat() {
        // The listener passed must be this same helper, the one the compat request registered.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumeOnGain && service.isPaused()) {
                service.resume();
            }
            resumeOnGain = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            resumeOnGain = false;
            service.pause(true);
        } else {
            // A transient loss keeps the focus request, so the gain that ends it arrives here.
            resumeOnGain = service.isPlaying();
            service.pause(false);
        }
    }
}
