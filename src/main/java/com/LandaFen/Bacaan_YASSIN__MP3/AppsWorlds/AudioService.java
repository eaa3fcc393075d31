/*
 * Plays a Playlist as a foreground service, and onStartCommand dispatches the action strings to
 * play, pause, stop, skip, previous and rewind. Every track goes through playCurrent: it
 * broadcasts the title, sets Preparing, takes audio focus and hands an asset descriptor, a cached
 * file path or the url to AudioDeviceHelper. The helper's completion and error callbacks lead back
 * to onTrackEnd and playError. setPlaybackState is the one writer of playbackState: it mirrors the
 * state into the playlist, broadcasts it and runs the one-second position ticker. halt is the
 * common end of stop, playlist exhaustion and failures.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist in the foreground. Screens bind to it to read its state, drive it
 * with start intents (the action getters) and hear about it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * focusState changes only when a request or abandon call reports success, so requestAudioFocus
     * and abandonAudioFocus skip when it is already in the target state.
     */
    enum FocusState {
        Focused,
        NoFocus
    }

    private static final String PREFIX = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_URL = PREFIX + "extra.URL";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * A single id, so each setNotificationText replaces the notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The service that waits for a playlist to be loaded before it plays a remembered track.
     */
    private static AudioService waitingService;

    /**
     * Added to every non-negative TRACK_INDEX in playTrack; for example, index 2 with
     * startPosition 3 selects track 5.
     */
    public int startPosition;
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioDeviceHelper deviceHelper;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusListener;

    private Playlist playlist;
    /**
     * The item last handed to the player. halt sets it to null, so playing that track again
     * prepares it anew instead of resuming.
     */
    private AudioItem loadedItem;
    /**
     * True only when the url itself goes to the player, that is, when the track is neither an
     * asset nor cached.
     */
    private boolean streaming;
    private boolean stopAfterCurrent;
    private int playerType;
    private String nowPlayingText = "";
    private String notificationText = "";
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set; -1 means the playlist's current track.
     */
    private int pendingIndex;
    private AudioFocusRequest focusRequest;
    private MediaSessionCompat session;
    private AudioCacheService cacheService;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every 1000 ms. setPlaybackState removes it on every change, so at most one
     * chain runs, and only while Playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcastPosition(getCurrentPosition());
            handler.postDelayed(this, 1000);
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this runs, cacheService is null and playCurrent streams every non-asset track.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Playlist managers call from their worker thread; the waiting service is served on the main
     * thread.
     */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, like the service callbacks. A playlist with another id
                // leaves the service waiting.
                AudioService service = waitingService;
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    waitingService = null;
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.playTrack(service.pendingIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Completion leads to onTrackEnd and errors to playError. Returning true marks the error
        // as handled, so MediaPlayer does not also call the completion listener.
        deviceHelper = new AudioDeviceHelper(this, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnd();
            }
        }, new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playError();
                return true;
            }
        });
        focusListener = new AudioFocusHelper(this);
        session = new MediaSessionCompat(this, "AudioService");
        // Notification channels exist only from Android O; IMPORTANCE_LOW keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Flags 0: the cache is used when it runs, but not started for the player.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ticker is removed first so it never reads the position from a released player.
        handler.removeCallbacks(positionUpdater);
        abandonAudioFocus();
        deviceHelper.release();
        session.release();
        unbindService(cacheConnection);
        // Clears the slot only when it still points to this instance, so another waiting service
        // is left in place.
        if (waitingService == this) {
            waitingService = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and unknown actions do nothing, but START_NOT_STICKY is still returned.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                playFromIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                // At the first track, or with no playlist, nothing changes.
                if (playlist != null && playlist.moveToPrevious()) {
                    playCurrent();
                }
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The action strings are built from PREFIX on each call and compared with equals in
     * onStartCommand, so senders must use the same strings.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /**
     * stopForeground flags: a pause keeps the notification, a stop removes it.
     */
    int getPauseMode() {
        // DETACH leaves the notification on screen but no longer tied to the service.
        return STOP_FOREGROUND_DETACH;
    }

    int getStopMode() {
        return STOP_FOREGROUND_REMOVE;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setStopAfterCurrent(boolean stopAfterCurrent) {
        this.stopAfterCurrent = stopAfterCurrent;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return isPlaying() || isPaused();
    }

    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getCurrentPosition() {
        // Returns -1 while Preparing or Stopped; refreshSession passes that -1 on to the session.
        return isPrepared() ? deviceHelper.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? deviceHelper.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Seeking is ignored while not prepared or when the helper lacks SEEK_TO. The broadcast
        // reports the requested ms, not a position read back from the player.
        if (isPrepared() && deviceHelper.supports(MediaCommand.Command.SEEK_TO)) {
            deviceHelper.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // These defaults apply without a playlist, and setRepeatMode then does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays TRACK_INDEX (+ startPosition). A PLAYLIST_ID this service does not hold is remembered
     * while PLAYLIST_LOAD_INTENT asks the screen's playlist manager for it; see onPlaylistLoaded.
     */
    void playFromIntent(Intent intent) {
        // Without a PLAYER_TYPE extra the previous playerType is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null id, or the id of the playlist already held, plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            waitingService = this;
            try {
                ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
            } catch (PendingIntent.CanceledException e) {
                broadcastError(e.getMessage());
            }
            // Playback resumes later from handOver when the matching playlist arrives.
            return;
        }
        playTrack(index);
    }

    /**
     * The track already in the player goes on (or resumes when paused); another one is prepared.
     * A negative index keeps the playlist's current track.
     */
    private void playTrack(int index) {
        if (playlist != null && index >= 0) {
            playlist.setCurrentIndex(index + startPosition);
        }
        AudioItem item = getCurrentItem();
        if (item == null) {
            return;
        }
        // The same track that is playing or preparing is left alone; only a paused one is resumed.
        if (loadedItem != null && AudioItem.areSame(item, loadedItem)) {
            if (isPaused()) {
                resume();
            }
            return;
        }
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = getCurrentItem();
        // Reached when the playlist has no current item; it ends in Stopped without the Stop
        // analytics event.
        if (item == null) {
            halt();
            return;
        }
        loadedItem = item;
        streaming = false;
        nowPlayingText = item.title;
        Intent textIntent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        // The title goes out before the state change, so screens have the text when they see
        // Preparing.
        broadcast(textIntent);
        setPlaybackState(PlaybackState.Preparing);
        onTrackChanged(item.url);
        requestAudioFocus();
        try {
            if (item.isAsset()) {
                // Example: folder "audio" and url "a.mp3" open the asset "audio/a.mp3"; an empty
                // folder opens "a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
                deviceHelper.prepare(getAssets().openFd(path));
            } else if (cacheService != null && cacheService.isCached(item.url)) {
                // A cached copy is played as a local file, and streaming stays false.
                deviceHelper.prepare(cacheService.getCachePath(item.url), false);
            } else {
                streaming = true;
                deviceHelper.prepare(item.url, item.type.isLiveStream());
            }
        } catch (IOException e) {
            // This catches, for example, a missing asset: openFd throws FileNotFoundException,
            // which is an IOException.
            playError();
        }
    }

    /**
     * The player starts itself (AudioDeviceHelper); this only reports it.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // The service goes into the foreground here, with the notification, not at Preparing.
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshSession();
    }

    private void onTrackEnd() {
        // Stops when stopAfterCurrent is set, when there is no playlist, or when moveToNext finds
        // no next track; otherwise the next track is prepared.
        if (stopAfterCurrent || playlist == null || !playlist.moveToNext(Playlist.AdvanceReason.END_OF_TRACK)) {
            stop();
        } else {
            playCurrent();
        }
    }

    /**
     * The error goes out after the stop, since the screens blank the title when told of a stop.
     */
    private void playError() {
        halt();
        // halt does not clear nowPlayingText, so the message still names the track that failed.
        broadcastError(getString(R.string.audio_error_unable_to_play, nowPlayingText));
    }

    /**
     * abandonFocus is false for a pause caused by a transient focus loss, which must keep the
     * focus request to hear when the loss ends.
     */
    void pause(boolean abandonFocus) {
        if (isPlaying()) {
            // The hook runs while the state is still Playing, so it logs the real position.
            onPauseHook();
            deviceHelper.pause();
            setPlaybackState(PlaybackState.Paused);
            ServiceCompat.stopForeground(this, getPauseMode());
            refreshSession();
        }
        // The focus is abandoned even when nothing was playing.
        if (abandonFocus) {
            abandonAudioFocus();
        }
    }

    void resume() {
        // Focus is requested again, and the saved notificationText restores the foreground
        // notification that pause detached.
        requestAudioFocus();
        deviceHelper.start();
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(notificationText);
        refreshSession();
    }

    void stop() {
        // The hook comes before halt because the position reads -1 once the state is Stopped.
        onStopHook();
        halt();
    }

    private void halt() {
        deviceHelper.reset();
        loadedItem = null;
        streaming = false;
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        ServiceCompat.stopForeground(this, getStopMode());
        refreshSession();
    }

    void skip() {
        // Skip is logged even when there is no next track.
        onSkipHook();
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        }
    }

    void rewind() {
        onRewindHook();
        // Prepares the current track anew from its start rather than seeking.
        playCurrent();
    }

    /**
     * Plays the playlist's track whose url is the URL extra.
     */
    void loadUrl(Intent intent) {
        // A url not in the playlist gives -1 and nothing happens.
        int index = playlist != null ? playlist.indexOfUrl(intent.getStringExtra(EXTRA_URL)) : -1;
        if (index >= 0) {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            // PLAYER_TYPE is read only when resuming from a pause.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            resume();
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        // Every state broadcast carries the current playerType.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, 1000);
        }
    }

    /**
     * Shows (or updates) the foreground notification.
     */
    void setNotificationText(String text) {
        notificationText = text;
        // setOnlyAlertOnce keeps text updates from alerting again.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_track)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    void refreshSession() {
        // Preparing maps to STATE_STOPPED, but the session is still active, since only Stopped
        // deactivates it.
        int state = PlaybackStateCompat.STATE_STOPPED;
        if (playbackState == PlaybackState.Playing) {
            state = PlaybackStateCompat.STATE_PLAYING;
        } else if (playbackState == PlaybackState.Paused) {
            state = PlaybackStateCompat.STATE_PAUSED;
        }
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, getCurrentPosition(), 1f)
                .build());
        session.setActive(playbackState != PlaybackState.Stopped);
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    void requestAudioFocus() {
        if (focusState != FocusState.Focused) {
            boolean granted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                granted = focusListener.requestFocus(getAudioFocusRequest());
            } else {
                granted = focusListener.requestFocusForStream(AudioManager.STREAM_MUSIC);
            }
            if (granted) {
                focusState = FocusState.Focused;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest getAudioFocusRequest() {
        // Built once and reused, because abandoning focus on Android O and later needs the same
        // request object that was granted.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.Focused) {
            boolean abandoned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                abandoned = focusListener.abandonFocus(getAudioFocusRequest());
            } else {
                abandoned = focusListener.abandonFocusCompat();
            }
            // If abandoning fails, the state stays Focused, so the next call tries again.
            if (abandoned) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    protected void onPauseHook() {
        // Each hook logs its event with getCurrentPosition, which is -1 when nothing is prepared.
        onTrackEvent("Pause", getCurrentPosition());
    }

    protected void onStopHook() {
        onTrackEvent("Stop", getCurrentPosition());
    }

    protected void onSkipHook() {
        onTrackEvent("Skip", getCurrentPosition());
    }

    protected void onRewindHook() {
        onTrackEvent("Rewind", getCurrentPosition());
    }

    protected void onTrackChanged(String url) {
        // The url is not used here; screens receive a TRACK_CHANGED broadcast with no extras.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
    }

    protected void onTrackEvent(String event, long position) {
        Analytics.logEvent("Audio", event, String.valueOf(position));
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added so that receivers whose filters list it match.
        // LocalBroadcastManager keeps these intents inside the app's process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
