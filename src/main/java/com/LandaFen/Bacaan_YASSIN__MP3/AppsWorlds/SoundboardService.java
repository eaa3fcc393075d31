/*
 * Plays short soundboard clips on top of AudioService, supplying its own intent action strings,
 * foreground-stop modes and audio focus handling while leaving every playback hook empty. Intents
 * arrive at onStartCommand, which maps each soundboard action string to a base-class operation
 * such as playFromIntent, pause, skip or loadUrl. Focus is requested and abandoned through
 * focusListener, and focusState records whether it is held. A receiver registered in onCreate and
 * removed in onDestroy turns headphone-unplug broadcasts into a pause command.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Soundboard playback service that manages its own audio focus.
 * See {@link AudioService} for more details.
 */
public class SoundboardService extends AudioService {

    /**
     * Built lazily by getAudioFocusRequest and then reused, so the request that gains focus is the
     * same object later passed when abandoning it.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getPauseMode() {
        // STOP_FOREGROUND_REMOVE is the Service flag that drops the notification together with
        // foreground state, whereas the stop mode below uses DETACH, which leaves the notification
        // shown.
        return STOP_FOREGROUND_REMOVE;
    }

    @Override
    final int getStopMode() {
        return STOP_FOREGROUND_DETACH;
    }

    @Override
    public final String getPlayAction() {
        return "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.soundboard.action.REWIND";
    }

    /**
     * The hooks and track callbacks below are empty, so this service adds nothing to the base
     * class's pause, stop, skip, rewind or track events.
     */
    @Override
    protected final void onPauseHook() {

    }

    @Override
    protected final void onStopHook() {

    }

    @Override
    protected final void onSkipHook() {

    }

    @Override
    protected final void onRewindHook() {

    }

    @Override
    protected final void onTrackChanged(String url) {

    }

    @Override
    protected final void onTrackEvent(String event, long position) {

    }

    @Override
    final void playFromIntent(Intent intent) {
        // Restart from the beginning when a sound is triggered while already playing
        if (playbackState == PlaybackState.Playing && deviceHelper != null && deviceHelper.supports(MediaCommand.Command.SEEK_TO)) {
            deviceHelper.seekTo(0);
        }
        super.playFromIntent(intent);
    }

    @Override
    final void requestAudioFocus() {
        // API 26 and later use an AudioFocusRequest object; older versions request focus by stream
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState changes only when the listener reports the request granted, so a refused
            // request leaves NoFocus and the next call tries again.
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(getAudioFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocusForStream(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Transient, duckable gain fits short clips, and setWillPauseWhenDucked makes the
            // system send duck events to the listener instead of lowering volume itself.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is released only if it is marked as held, and focusState stays Focused if the
            // release call reports failure.
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus(getAudioFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else {
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocusCompat()) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    /**
     * ACTION_AUDIO_BECOMING_NOISY is broadcast when audio output is about to move to the speaker,
     * for example when headphones are unplugged.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // The pause intent is passed straight to this instance's onStartCommand instead of
                // being sent through startService.
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            // Registration uses the application context, and any exception is swallowed, leaving
            // the service running without the headphone receiver.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception ignored) { }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Unregistering a receiver that was never registered throws; the empty catch absorbs
            // this.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch (Exception ignored) { }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // The notification reads as the now-playing text followed by the localized playing label
        // in parentheses.
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshSession();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action does nothing.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.soundboard.action.PLAY".equals(action))
                playFromIntent(intent);
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.soundboard.action.PAUSE".equals(action))
                pause(true);
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.soundboard.action.SKIP".equals(action))
                skip();
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.soundboard.action.STOP".equals(action))
                stop();
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.soundboard.action.REWIND".equals(action))
                rewind();
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.soundboard.action.URL".equals(action))
                loadUrl(intent);
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new intents are pending.
        return START_NOT_STICKY;
    }
}
