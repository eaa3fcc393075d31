/*
 * Runs one playlist screen. Plain resource arrays are built into a list here; expandable arrays go
 * through Audio283243_PlaylistManager requests and broadcasts. The list is shown in a
 * RecyclerView, and playback and caching are driven through AudioService and AudioCacheService.
 * onStart binds both services and registers three local receivers; onStop saves an expandable
 * list, unbinds and unregisters. Between those calls, state broadcasts keep the controls current,
 * and cache broadcasts restart CacheUpdateTask. The track context menu covers sharing,
 * permission-gated ringtone setting, downloads and a track info dialog whose fetch runs in
 * background tasks.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The fifth playlist screen: its tracks, the player controls and the track context menu. The
 * playlist comes from Audio283243_PlaylistManager when the track arrays need expanding.
 */
public class Audio283243 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistTrackListener,
        PlaylistAdapter.PlaylistMenuListener {

    // Context menu groups (the item id is the track index). PlaylistAdapter adds 11 to 19.
    private static final int RINGTONE_MENU_ID = 1;
    private static final int NOTIFICATION_MENU_ID = 2;
    private static final int ALARM_MENU_ID = 3;
    private static final int SHARE_MENU_ID = 4;
    private static final int TRACK_INFO_MENU_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_ID = 11;
    private static final int DOWNLOAD_MENU_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ID = 13;
    private static final int PLAY_MENU_ID = 14;
    private static final int RESUME_MENU_ID = 15;
    private static final int PAUSE_MENU_ID = 16;
    private static final int STOP_MENU_ID = 17;
    private static final int REWIND_MENU_ID = 18;
    private static final int DELETE_MENU_ID = 19;

    // Dialogs
    protected static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Every showDialog with this id makes onPrepareDialog start a fetch. The fetch callbacks and
     * the cancel listener end it with removeDialog.
     */
    protected static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    // The system write-settings screen; the permission requests use the menu ids 1 to 3.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // "No swatch color". As ARGB it is also opaque white, which is treated the same.
    private static final int DEFAULT_TOOLBAR_COLOR = -1;

    // Maximum age of a saved playlist before it is reloaded (one day).
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Shared by all instances, since ParentChecker keeps no state.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The manifest label's string id, read in onCreate and used by the share fallback. A value of
     * 0 makes AppInfo.getAppName ask the package manager instead.
     */
    private int appNameResId;

    // True when the track arrays need expanding by the playlist manager. Kept across recreation.
    private boolean playlistExpandable;

    /**
     * Registered in onStart and unregistered in onStop through LocalBroadcastManager, so it runs
     * on the main thread and only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another screen's playlist are dropped.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf below throws for a missing or unknown name, so the service must always
                // send this extra as a PlaybackState name.
                String state = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading. The title comes from the service, pause is shown,
                    // the blink stops, and the bar goes back to 0 until Playing sets the duration.
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        resetBlinker();
                        resetSeekBar();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        resetBlinker();

                        // The title is cleared unless it already reads no-track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlayerUi reads the duration and position and starts the one-second
                    // progress updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseVisibility(true);
                        resetBlinker();
                        break;
                    // Play is shown and the time label blinks; the bar keeps the position it had.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinker();
                        break;
                }

                // Rows show each track's play state, so every state change redraws the list.
                notifyTrackListChanged();
            } else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar stays null until updatePlayerUi or resetSeekBar has found it, and
                // position broadcasts are dropped until then.
                if (seekBar != null) {
                    // Same unit as the seek bar maximum, the track duration.
                    int position = intent.getIntExtra(
                            "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.NOW_PLAYING_TEXT");

                // Null or empty text shows the no-track string instead of a blank title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    // While stopped the text is blanked, unless the title reads no-track.
                    nowPlaying = "";
                }

                // Even the blanked text goes through setTrackTitle, so statusText, which is saved
                // with the state, matches what is shown.
                setTrackTitle(nowPlaying);
            } else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs the cache sync again whenever the cache is loaded or an item's status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache states, so the change itself redraws them; the update task
            // redraws only for the records it mends.
            notifyTrackListChanged();

            // The earlier sync is cancelled so that only one task walks the playlist at a time.
            // CacheUpdateTask checks isCancelled between items.
            if (cacheUpdateTask != null) {
                cacheUpdateTask.cancel(true);
            }

            cacheUpdateTask = new CacheUpdateTask();
            // Must be set before execute, since doInBackground reads the playlist and both
            // services through it.
            cacheUpdateTask.activity = Audio283243.this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * Receives results from Audio283243_PlaylistManager. The playlist itself is taken from the
     * manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // False when the manager holds no playlist. Nothing is then saved or updated.
                if (takeLoadedPlaylist()) {
                    // savePlaylistFile puts this.playlist back into the manager's static slot
                    // before sending SAVE.
                    savePlaylistFile();

                    // Bring the controls in line with the player.
                    updatePlayerUi();

                    // updatePlayerUi does not start the blink, so a paused track of this list gets
                    // it here.
                    if (isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinker();
                    }
                }
            } else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist: rebuild it from the resource arrays.
                refreshPlaylistFromFiles();
            } else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The EXPAND request already asked the manager to save.
                takeLoadedPlaylist();
                stopRefreshSpinner();
            } else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // A missing status is ignored. Any other value must be a PlaylistStatus name, or
                // valueOf throws.
                String status = intent.getStringExtra(
                        "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.STATUS");

                // Only an expansion error stops the spinner.
                if ((status != null) && (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)) {
                    stopRefreshSpinner();
                }
            }
        }
    }

    /**
     * The list shown here. It is built in onCreate, replaced by takeLoadedPlaylist, and swapped
     * for the service's own instance on connect. It is null until one of these runs, which most
     * methods check.
     */
    private Playlist playlist;

    // Set when the service connects. Unbinding in onStop keeps it; onDestroy drops it.
    private AudioService audioService;

    // The shared cache, while bound.
    private AudioCacheService cacheService;

    // For displaying the track info dialog
    private View trackInfoView;
    /**
     * Scroll offset that onPrepareDialog restores into the info dialog. prepareTrackInfo sets it
     * to 0 for a new dialog, and onSaveInstanceState records it while the dialog shows.
     */
    private int trackInfoScrollY;
    /**
     * Texts for the info dialog, kept across recreation. onPrepareDialog puts them in place and
     * hides the sections that are empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is open. OK and cancel clear it, and onPrepareDialog fills the
     * views only while it is set.
     */
    boolean showingTrackInfo;

    // Item whose info is being fetched. Saved across recreation.
    private AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so that the progress dialog's cancel and onDestroy can cancel it.
     * resetTrackInfo sets it back to null.
     */
    private TrackInfoTask trackInfoTask;

    // URL of the last stream whose status page was unreadable or had no figures, or null.
    volatile String lastBadHtml;

    // Last text passed to setTrackTitle, kept for the saved state.
    private String statusText;

    // -1 when no ringtone, notification or alarm request is pending.
    private int pendingRequestCode = -1;
    /**
     * Row of the pending sound request. It is set and cleared together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColorAsBackground,
                                        int darkVibrantColorAsForeground) {
        // With -1 the controls keep the layout's background; any other colour paints them. The
        // base class passes the theme's colorPrimary here.
        if (vibrantColorAsBackground != DEFAULT_TOOLBAR_COLOR) {
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(vibrantColorAsBackground);
            }
        }

        // AndromoActivity passes -1 as this argument, so applyToolbarTheme takes the accent from
        // the toolbar theme's text colour.
        applyToolbarTheme(darkVibrantColorAsForeground);
    }

    @Override
    protected void setContentView() {
        // AndromoActivity.onCreate calls this before this class's onCreate looks up views, so
        // every findViewById there sees this layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the share text of a track: "T (artist, album, year) URL", or the URL alone when the
     * track has no title.
     */
    private String buildTrackLabel(AudioItem item) {
        // Example: title T, artist A, no album and year Y give "T (A, Y)". The URL is added after
        // a space when it may be shared, and the listening_to text then wraps the whole label.
        String trackInfo;

        // A null or empty title gives the URL alone, or an empty string when the URL is null too.
        // No details are added in that case.
        if ((item.title == null) || (item.title.length() == 0)) {
            trackInfo = (item.url != null) ? item.url : "";
        } else {
            StringBuilder details = new StringBuilder();

            // Null or empty details are skipped, and a comma goes only between details that are
            // present.
            for (String detail : new String[]{item.artist, item.album, item.year}) {
                if ((detail != null) && (detail.length() > 0)) {
                    if (details.length() > 0) {
                        details.append(", ");
                    }
                    details.append(detail);
                }
            }

            trackInfo = item.title;

            if (details.length() > 0) {
                trackInfo += " (" + details + ")";
            }

            if (item.isUrlShareable()) {
                trackInfo += " " + item.url;
            }
        }

        // Used by both the row's share entry and the menu's share when no service track is
        // prepared.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Sets the sound once the storage permission is held. Otherwise the permission is requested,
     * with the rationale first when needed.
     *
     * @param requestCode The menu id, also used as the request code.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Kept for the callbacks that finish the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // When the permission is missing, the rationale dialog or the system prompt takes over,
        // and the sound is set later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // True when the user has declined before without choosing never-ask. Our own dialog
            // then explains before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The request code is the menu id held in pendingRequestCode,
                                    // which onRequestPermissionsResult turns back into a sound
                                    // type.
                                    ActivityCompat.requestPermissions(Audio283243.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                } else {
                                    // Cancel reaches this same listener. It ends the request so
                                    // that no later result acts on this track.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt appears at once and
                // onRequestPermissionsResult finishes the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the sound is set now and the request is finished
            // at once.
            setAsSound(trackIndex, getSoundType(requestCode));

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * @return The RingtoneManager type of a ringtone, notification or alarm menu id.
     */
    private static int getSoundType(int menuId) {
        // Any other id, RINGTONE_MENU_ID included, maps to the ringtone type.
        switch (menuId) {
            case NOTIFICATION_MENU_ID:
                return RingtoneManager.TYPE_NOTIFICATION;
            case ALARM_MENU_ID:
                return RingtoneManager.TYPE_ALARM;
            default:
                return RingtoneManager.TYPE_RINGTONE;
        }
    }

    /**
     * Forces a refresh of the playlist from data files.
     */
    private void refreshPlaylistFromFiles() {
        // The playlist shell (path, source, modes, id) goes through setCurrentPlaylist; the intent
        // carries the resource ids and the file name.
        Intent refreshIntent = new Intent(
                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio283243_PlaylistManager.class);

        // No tracks are added here. Only the array ids put in the intent below go to the manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same path and id as the list built in onCreate, so both ways of getting the list
        // describe the same playlist.
        builder.path = "Audio283243/playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the list id, and the download-and-play intent also carries it
        // as PLAYLIST_ID.
        builder.id = getClass().getName();

        // Must be stored before startService below, so the shell is in place when the manager
        // handles EXPAND.
        Audio283243_PlaylistManager.setCurrentPlaylist(builder.build());

        refreshIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio283243_track_files);
        refreshIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio283243_track_titles);
        refreshIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio283243_track_descriptions);
        refreshIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio283243_track_types);
        refreshIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME",
                "Audio283243_playlist.json");
        refreshIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(refreshIntent);

        // Stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING error.
        startRefreshSpinner();
    }

    /**
     * Asks the manager for the saved playlist. The answer is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     *
     * @param maxAgeMilliseconds Maximum age of the saved playlist.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent(
                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.action.LOAD",
                null,
                this, Audio283243_PlaylistManager.class);

        loadIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME",
                "Audio283243_playlist.json");
        // The manager's answer depends on this age. onCreate passes 0 while track info is pending,
        // and PLAYLIST_MAX_AGE otherwise.
        loadIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(loadIntent);
    }

    /**
     * Takes the playlist the manager loaded or expanded, and hands it to the service when the
     * service holds no list or this screen's list.
     *
     * @return Whether there was a playlist.
     */
    private boolean takeLoadedPlaylist() {
        // Decided before the field is replaced, since it compares with the old list.
        boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
                || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist updatedPlaylist = Audio283243_PlaylistManager.getCurrentPlaylist();

        if (updatedPlaylist == null) {
            return false;
        }

        // The stored preferences override the modes in the loaded list, so a list saved under
        // other settings follows the current ones.
        updatedPlaylist.repeatMode = getRepeatMode();
        updatedPlaylist.shuffleMode = getShuffleMode();
        playlist = updatedPlaylist;

        // Runs after the field is replaced. It may hand the new list to the service and set its
        // current index from the playing item before the list is shown.
        syncServicePlaylist(playlist);
        refreshTrackList();
        updateModeIcons();

        // When the service held no list or the old one, it gets the new list with start position
        // 0.
        if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }

        return true;
    }

    /**
     * Shows the playlist in the list and runs a requested auto-play.
     */
    private void refreshTrackList() {
        // The adapter is created on first use and kept afterwards; later lists only replace its
        // playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio283243));
        } else {
            adapter.setPlaylist(playlist);
        }

        // Runs every time the list changes, so a refresh that saved the position first scrolls
        // back to that row.
        restoreListPosition();

        // The auto-play is used once. It starts only when the service is stopped, or paused on
        // another playlist.
        if ((playlist != null) && (audioService != null) && (autoPlayTrack >= 0)) {
            // Example: with the service paused on this same list, the auto-play is dropped, so the
            // paused track is not restarted. With it paused on another list, the requested track
            // plays.
            if (audioService.isStopped() || (audioService.isPaused()
                    && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                playTrackAt(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
    }

    // Track to play once the playlist is ready (launch extra "AutoPlayTrack"), or -1.
    private int autoPlayTrack = -1;

    /**
     * Repeat and shuffle live in this file, shared by the audio screens. The list position uses
     * the screen's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // OFF is used when nothing is stored. A stored name that is not a RepeatMode makes valueOf
        // throw.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is used when no mode has been stored yet.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * @return Whether the service holds this screen's playlist, playing or not.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * @return Whether the application can write system settings.
     */
    private boolean canWriteSettings() {
        // Before Android M, WRITE_SETTINGS is granted at install, so no prompt is needed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * @return Whether the hardware supports Telephony. Unknown counts as yes.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // PHONE_TYPE_NONE marks a device without a phone radio. It hides the ringtone entry and
        // blocks setting a ringtone.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * @return Whether the external storage is mounted.
     */
    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return Whether the cached file exists on storage.
     */
    private static boolean isCachedFileOnDisk(AudioCacheService cache, String fileName) {
        // Null or empty names count as absent without touching storage.
        return (fileName != null) && (fileName.length() > 0)
                && new File(cache.getCachePath(fileName)).exists();
    }

    private void restoreListPosition() {
        // Reads the row stored by saveListPosition in this screen's own preference file, or 0 when
        // none is stored.
        layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
    }

    private void saveListPosition() {
        // -1 (no row fully visible) is stored as 0.
        int position = Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0);

        // apply writes in the background, so onPause does not wait for storage.
        getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", position).apply();
    }

    /**
     * Sets the shuffle mode of this playlist and of the service's, and saves it.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String confirmationMessage) {
        // Only SHUFFLE calls shuffle(); SEQUENTIAL just changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold another screen's list, and that list takes the new mode too.
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newShuffleMode;

            // One list is not shuffled twice.
            if ((newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && !((playlist != null) && audioServicePlaylist.hasSameTracks(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newShuffleMode);

        // Saved in the shared file, so every audio screen starts with this choice.
        getPrefs().edit().putString("PLAYLIST_MODE", newShuffleMode.name()).apply();

        // The options menu passes null, which showToast ignores, so only the shuffle button shows
        // a toast.
        showToast(confirmationMessage);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button == null) {
            return;
        }

        if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // Shuffle only changes the tint.
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        } else {
            // The sequential branch also sets the drawable, not just the tint.
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);

        if (img == null) {
            return;
        }

        // ONE_TRACK gets the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ
        // only in tint.
        img.setImageDrawable(getResources().getDrawable((mode == Playlist.RepeatMode.ONE_TRACK)
                ? R.drawable.ic_repeat_one_black_24dp
                : R.drawable.ic_repeat_black_24dp));
        img.setColorFilter((mode == Playlist.RepeatMode.OFF) ? iconColor : accentColor,
                PorterDuff.Mode.SRC_IN);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Sets the repeat mode of the service and this playlist, and saves it.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String confirmationMessage) {
        if (audioService != null) {
            // The service gets the mode whichever list it holds.
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIcon(newRepeatMode);

        getPrefs().edit().putString("REPEAT_MODE", newRepeatMode.name()).apply();

        showToast(confirmationMessage);
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons go to listener; dismissing goes to cancelListener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which. Callers act only on
        // BUTTON_POSITIVE.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause while this playlist is playing, else play.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // A service playing another screen's list still shows play here, since the pause button is
        // only for this list.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // GONE rather than INVISIBLE, so the two buttons share one slot and only one of them
            // shows.
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @return true if the URL is not the last bad status page. A null URL never is.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Asks for the write-settings permission, then sets the sound in onActivityResult.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Opens the system page where the user lets this package change system
                            // settings. The user's return arrives in onActivityResult with
                            // REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" +
                                    "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds"));

                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        } else {
                            // Declining clears the pending request. Both fields are always cleared
                            // together.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows a short toast, reusing one toast. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One toast is reused, so a new message replaces the one showing instead of queuing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            toast.setText(message);
            toast.show();
        }
    }

    private Toast toast;

    /**
     * Colors the player controls. With the default color the accent comes from the toolbar
     * theme's text color; the icons take the theme's secondary color.
     */
    private void applyToolbarTheme(int color) {
        // 0 when the theme sets no toolbar_theme. With color at -1, the accent then keeps its
        // previous value.
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        if (color != DEFAULT_TOOLBAR_COLOR) {
            accentColor = color;
        } else if (themeResId != 0) {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeResId));
        }

        // Without a toolbar theme, the icons simply use the accent.
        iconColor = (themeResId != 0)
                ? ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeResId), accentColor)
                : accentColor;

        // Play, pause and skip take the accent. Shuffle and repeat take iconColor until
        // updateShuffleIcon or updateRepeatIcon tints an active mode with the accent.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ImageView img = (ImageView) findViewById(id);
            if (img != null) {
                img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        for (int id : new int[]{R.id.indicator_shuffle, R.id.indicator_repeat}) {
            ImageView img = (ImageView) findViewById(id);
            if (img != null) {
                img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }

        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView text = (TextView) findViewById(id);
            if (text != null) {
                text.setTextColor(accentColor);
            }
        }
    }

    /**
     * Fills the track info fields from an item and its stream metadata.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The shared empty instance counts as no metadata.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            // The platform's line separator joins the title to the song and joins the figure
            // lines.
            String lineSeparator = System.getProperty("line.separator");

            // Example: item title T with song S gives T, two line breaks, then S. An empty song
            // title leaves just T.
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;

            // A status of 0 reads as offline and any other value as online. The lines after it
            // fill the listener counts and the bitrate into string resources.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString((metadata.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // A stream has no tags, so artist, album and year stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Entry points for the track info callbacks (TrackInfoListener, TrackInfoReadyCallback,
    // ShowTrackInfoRunnable).

    /**
     * Ends the fetch and swaps the progress dialog for the track info dialog of a stream.
     */
    static void showTrackInfo(final Audio283243 activity, final AudioItem item,
                              final StreamMetadata metadata) {
        // Clears the fetch state on the caller's thread. A cancel that arrives before the post
        // then finds no task and does nothing.
        resetTrackInfo(activity);

        // The dialog calls run through mainHandler. Removing the progress dialog comes first, so
        // it is gone before the info dialog shows.
        activity.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                activity.fillTrackInfo(item, metadata);
                // The scroll goes back to 0 before showDialog, so a new info dialog opens at its
                // top.
                prepareTrackInfo(activity);
                // Set before showDialog, because onPrepareDialog fills the views only while this
                // is true.
                activity.showingTrackInfo = true;
                activity.showDialog(TRACK_INFO_DIALOG_ID);
            }
        });
    }

    /**
     * The end-of-fetch reset.
     */
    static void resetTrackInfo(Audio283243 activity) {
        // Does not cancel the task. Callers that need that, such as the progress dialog's cancel
        // listener and onDestroy, cancel it first.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    static void prepareTrackInfo(Audio283243 activity) {
        // onPrepareDialog posts a scroll to this value, so 0 opens the dialog at the top.
        activity.trackInfoScrollY = 0;
    }

    /**
     * Puts the trackInfo* texts into the open dialog's views. onPrepareDialog sets them again,
     * with headings and visibility, on the next showDialog.
     */
    static void updateTrackInfoViews(Audio283243 activity) {
        // Null until the info dialog has been created once.
        if (activity.trackInfoView == null) {
            return;
        }

        int[] viewIds = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text};
        String[] texts = {activity.trackInfoTitle, activity.trackInfoArtist,
                activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast,
                activity.trackInfoDescription};

        // The two arrays are paired by index, so title goes to title_text, artist to artist_text
        // and so on. Views that are missing are skipped.
        for (int i = 0; i < viewIds.length; i++) {
            TextView view = (TextView) activity.trackInfoView.findViewById(viewIds[i]);
            if (view != null) {
                view.setText(texts[i]);
            }
        }
    }

    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Only reached with a value from getSoundType, and every caller in this class
                // supplies one of the three types.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Hands the track to SetRingtoneService, or tells why it can't be set.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // The item is fetched before the checks. A null playlist gives a null item, which the
        // no-playlist message covers.
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        String message;

        // The checks run in order and the first failure picks the message: storage, playlist,
        // item, live stream, then a ringtone without telephony. For example, a live stream on
        // unmounted storage reports the storage message.
        if (!isStorageMounted()) {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
        } else if (playlist == null) {
            message = getString(R.string.error_no_playlist);
        } else if (item == null) {
            message = getString(R.string.error_could_not_get_selected_item);
        } else if (item.type.isLiveStream()) {
            message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
        } else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            message = getString(R.string.unable_to_set_ringtone_on_wifi);
        } else {
            // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
            // Only this path returns without a toast.
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

            setRingtoneIntent.putExtra(
                    "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra(
                    "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            setRingtoneIntent.putExtra(
                    "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.RINGTONE_TYPE",
                    soundType);
            startService(setRingtoneIntent);
            return;
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283243_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Checks the names from activity_000_classes; any one declared in the manifest enables Up.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Found by updatePlayerUi or resetSeekBar and cleared in onStop. Its maximum is the service's
     * duration.
     */
    private SeekBar seekBar;

    /**
     * Moves the seek bar every second while the service plays. The chain ends when playback
     * pauses or stops, or when onStop clears seekBar.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int progress = audioService.getCurrentPosition();

                seekBar.setProgress(progress);
                // A position of -1 shows 0:00 as the time.
                setCurrentTime((progress != -1) ? TimeFormat.format(progress) : "0:00");

                if (audioService.isPlaying()) {
                    // Reposted on the seek bar, so it runs on the main thread. updatePlayerUi
                    // starts a new chain when playback is found playing.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio283243_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps its own id.
            stub.setInflatedId(View.NO_ID);
            // inflate replaces the stub with the controls layout, so the buttons below can be
            // found.
            stub.inflate();
        }

        // onClick handles every control; controls missing from the layout are skipped.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View control = findViewById(id);
            if (control != null) {
                control.setOnClickListener(this);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView its own size does not depend on the adapter's contents, so item
        // changes need no relayout of the list.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        appNameResId = AppInfo.getAppNameResId(this);

        // True when the track info dialog was showing or a fetch was cut off by recreation.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bad page's URL survives recreation, so a status page already known to be bad is
            // not fetched again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Non-null only when a fetch was under way at save time.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = showingTrackInfo || (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Lets onCreateOptionsMenu restart a spinner that was running.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restored so that onStop and onRestart still treat the list as expandable when the
            // manager is already at work and the check below is skipped.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The index of a track to play once the playlist is loaded.
        autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);

        // Unless the manager is already at work, this instance decides how the list is obtained:
        // expandable arrays are loaded from the saved file (with a refresh entry), plain arrays are
        // built here.
        if (!Audio283243_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio283243_track_types,
                    R.array.Audio283243_track_files);

            if (playlistExpandable) {
                // Keeps the refresh entry in the options menu; onCreateOptionsMenu removes it for
                // plain lists.
                needsRefresh = true;
                // Any age will do while track info is pending.
                startPlaylistLoad(trackInfoPending ? 0L : PLAYLIST_MAX_AGE);
            } else {
                // Plain arrays need no manager. The list is built here in one step, with the same
                // path and id that refreshPlaylistFromFiles uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio283243/playlist_4";

                builder = builder.addTracks(this,
                        R.array.Audio283243_track_files,
                        R.array.Audio283243_track_titles,
                        R.array.Audio283243_track_descriptions,
                        R.array.Audio283243_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                // When no service is bound yet, refreshTrackList leaves the auto-play for
                // onServiceConnected to run.
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // The results come as broadcasts once onStart registers the receivers. On recreation
            // the saved flags are kept.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio283243_track_types,
                        R.array.Audio283243_track_files);
            }

            // An expansion started by an earlier instance gets its spinner again; the
            // PLAYLIST_EXPANDED or ERROR broadcast stops it.
            if (Audio283243_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Set by onCreateOptionsMenu only when the refresh entry is kept. It is null otherwise and
     * before the menu exists.
     */
    private MenuItem refreshMenuItem;
    // A spinner that is owed until the refresh menu item exists.
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh entry; only expandable lists set it.
     */
    private boolean needsRefresh;

    private void startRefreshSpinner() {
        // Without the menu item, the spinner is owed: refreshInProgress makes onCreateOptionsMenu
        // start it once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Also clears an owed spinner, so a result that arrives before the menu exists leaves
        // nothing pending.
        refreshInProgress = false;
    }

    /**
     * Updates the player UI with current state.
     */
    private void updatePlayerUi() {
        // Looked up again since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Only this screen's list enables the bar. Otherwise the controls show idle, even while
        // another list plays.
        if (isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            // Until the service has prepared the track, neither duration nor position is read and
            // the bar shows 0.
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                // The maximum is the duration, and positions from the service go straight to the
                // bar, so both use the service's unit.
                seekBar.setMax(duration);

                // An error or now-playing text already shown is kept.
                if ((trackTitleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getCurrentPosition();

                // -1 means the service has no position, so the bar and the time show the start.
                seekBar.setProgress((progress != -1) ? progress : 0);
                setCurrentTime((progress != -1) ? TimeFormat.format(progress) : "0:00");
                setTotalTime((duration != -1) ? TimeFormat.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the updater only while playing; a paused track keeps the position
                    // just set.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while this playlist is the one playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        // The time label follows a drag even when no seek is sent.
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
            });

            updatePlayPauseVisibility(audioService.isPlaying());
        } else {
            // No service, or another list is playing: idle controls.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinker();
            notifyTrackListChanged();
        }
    }

    /**
     * Saves the current playlist to file through the manager.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent(
                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.action.SAVE",
                null,
                this, Audio283243_PlaylistManager.class);
        saveIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME",
                "Audio283243_playlist.json");
        // The manager's static slot takes this list before the SAVE intent, so the list shown here
        // is the one saved.
        Audio283243_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void notifyTrackListChanged() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Null before refreshTrackList has set an adapter, as when broadcasts arrive before the
        // list is loaded.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void shareText(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // A plain-text ACTION_SEND whose only content is the text.
        startActivity(shareIntent);
    }

    // Text labels.
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is checked again rather than read from resultCode.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // When write-settings is granted, setRingtoneWithPermission continues with the storage
            // permission, which may prompt again.
            if (canWriteSettings() && (pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle clicks to the playback buttons.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.play) {
            // The service gets this playlist first, then plays its current track.
            if (audioService != null) {
                // Play always gives the service this screen's list, replacing another screen's
                // list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                Analytics.logEvent("Audio", "Play", "Audio283243");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if ((id == R.id.next) || (id == R.id.prev)) {
            // The service moves playback when it plays this list; otherwise only the selection
            // moves.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent((id == R.id.next)
                        ? audioService.getNextAction()
                        : audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.next) {
                    // MANUAL marks a user step. Only the selection moves, and nothing starts
                    // playing.
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.moveToPrevious();
                }

                notifyTrackListChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to it, so the button toggles between
            // the two.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Kept for onPrepareDialog and for the scroll position in onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // recording the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, so a late result does not open the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no running task, nothing is done here; the cancelled dialog closes
                        // by itself.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            resetTrackInfo(Audio283243.this);
                            // Removing the managed dialog discards it, so the next showDialog
                            // builds it again.
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public final void onTrackSelected(int pos) {
        // A tap on a row plays that track at once, whichever list the service held.
        playTrackAt(pos);

        Analytics.logEvent("Audio", "Play", "Audio283243");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        // An index outside the list gets no menu.
        if ((playlist == null) || !playlist.isValidIndex(pos)) {
            return;
        }

        menu.setHeaderTitle(playlist.getItem(pos).title);
        // The row index becomes the item id, which onContextItemSelected reads back as pos.
        menu.add(TRACK_INFO_MENU_ID, pos, Menu.NONE, R.string.audio_context_menu_track_info);

        // Ringtones only on devices with telephony.
        if (hasTelephony()) {
            menu.add(RINGTONE_MENU_ID, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        menu.add(NOTIFICATION_MENU_ID, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
        menu.add(ALARM_MENU_ID, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        menu.add(SHARE_MENU_ID, pos, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int group = menuItem.getGroupId();
        int pos = menuItem.getItemId();

        switch (group) {
            case RINGTONE_MENU_ID:
            case NOTIFICATION_MENU_ID:
            case ALARM_MENU_ID:
                // canWriteSettings is always true before M, so the storage step follows directly.
                // From M on, the user is first sent to grant write-settings.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(group, pos);
                } else {
                    requestWriteSettingsThenSet(group, pos);
                }
                break;

            case SHARE_MENU_ID:
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else if (playlist.getItem(pos) == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else {
                    // buildTrackLabel wraps the item's title, details and URL in the listening_to
                    // text.
                    shareText(buildTrackLabel(playlist.getItem(pos)));
                }
                break;

            case TRACK_INFO_MENU_ID:
                if ((playlist != null) && (playlist.getItem(pos) != null)) {
                    // Set before showDialog: onPrepareDialog fetches the info for it.
                    pendingTrackInfoItem = playlist.getItem(pos);
                    showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                }
                break;

            // The cache service fires the play intent once the download is done. It carries the
            // track, the playlist id, the manager prefix, the title and an intent that reloads the
            // saved playlist. Each PendingIntent gets a fresh id so they are not merged.
            case DOWNLOAD_AND_PLAY_MENU_ID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);

                    // Only cacheable items that are not live streams are downloaded. Others are
                    // ignored without a message.
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        Intent playIntent = new Intent(
                                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.audio.action.PLAY", null,
                                this, AudioService.class);

                        playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYLIST_ID",
                                playlist.id);
                        playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio283243_PlaylistManager.getActionPrefix());

                        if ((item.title != null) && !item.title.isEmpty()) {
                            playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TITLE", item.title);
                        }

                        Intent loadIntent = Audio283243_PlaylistManager.createLoadIntent(this,
                                "Audio283243_playlist.json");

                        playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                IdGenerator.nextId(), playIntent, 0);

                        if (cacheService != null) {
                            // With the cache bound, the download starts through the service
                            // directly. Otherwise the same request goes as a DOWNLOAD intent with
                            // AUTOPLAY set.
                            cacheService.download(item.url, false, true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI",
                                    item.url);
                            cacheIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY",
                                    true);
                            cacheIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(cacheIntent);
                        }

                        Analytics.logEvent("Audio", "Play", "Audio283243");
                    }
                }
                break;

            case DOWNLOAD_MENU_ID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);

                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Queued through the bound service. The unbound path sends DOWNLOAD
                            // with AUTOPLAY false instead.
                            cacheService.enqueueDownload(item.url);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI",
                                    item.url);
                            downloadIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_MENU_ID:
                // Needs the bound cache service; there is no intent for it.
                if ((playlist != null) && (cacheService != null) && (playlist.getItem(pos) != null)) {
                    cacheService.cancelDownload(playlist.getItem(pos).url);
                }
                break;

            case PLAY_MENU_ID:
            case RESUME_MENU_ID:
                // Resume takes the same path as play, and playTrackAt sets the service's
                // startPosition to 0.
                playTrackAt(pos);

                Analytics.logEvent("Audio", "Play", "Audio283243");
                break;

            case PAUSE_MENU_ID:
            case STOP_MENU_ID:
                // Only for the current track of the playlist the service holds.
                if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(pos)) {
                    // startPosition and stop-after-current are reset before the pause or stop
                    // intent is sent.
                    audioService.startPosition = 0;
                    audioService.setStopAfterCurrent(false);

                    startService(new Intent((group == PAUSE_MENU_ID)
                            ? audioService.getPauseAction()
                            : audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            // The playing track is sought to 0; any track's saved position is reset in the cache.
            case REWIND_MENU_ID:
                if ((audioService != null) && (playlist != null)) {
                    // The service is only sought when it holds this list and pos is its current
                    // track.
                    boolean updateList = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(pos);

                    if (updateList) {
                        audioService.startPosition = 0;
                        audioService.setStopAfterCurrent(false);
                        audioService.seekTo(0);
                    }

                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(pos), 0);
                        // With the cache bound, the row's saved progress changes, so the list is
                        // redrawn even for tracks that are not playing.
                        updateList = true;
                    }

                    if (updateList) {
                        notifyTrackListChanged();
                    }
                }
                break;

            case DELETE_MENU_ID:
                if ((playlist != null) && (playlist.getItem(pos) != null)) {
                    String url = playlist.getItem(pos).url;

                    if (cacheService != null) {
                        cacheService.deleteCache(url);
                    } else {
                        // Unbound: the cache service receives DELETE as an intent instead.
                        Intent deleteIntent = new Intent(
                                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI",
                                url);
                        startService(deleteIntent);
                    }
                }
                break;

            default:
                // Groups not handled here go to the platform, and its answer is returned instead
                // of true.
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            // The share entry is forced into the action bar with its own icon, whatever the menu
            // file says.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        // The refresh entry is only for expandable playlists; it carries the spinner.
        if (needsRefresh) {
            // The refresh entry may be missing from the menu file. A null item then makes
            // startRefreshSpinner just record the owed spinner.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // AndromoActivity's helper returns true only when the platform does, so the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean performed = false;

        // The shuffle entries also go on to super.
        switch (item.getItemId()) {
            // Stop acts on whatever list the service plays.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                performed = true;
                break;

            case R.id.refresh:
                // Saved first so the rebuilt list scrolls back to it.
                saveListPosition();
                refreshPlaylistFromFiles();

                Analytics.logEvent("Audio", "Refresh", "Audio283243");

                performed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                // Always reports that there is no current track, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                performed = true;
                break;

            // Without a playlist the repeat entries go on to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    performed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    performed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    performed = true;
                }
                break;

            case R.id.share:
                // Built in three tiers; each later tier is used only when the earlier ones gave an
                // empty string.
                String text = "";

                // The prepared service's track first (even from another screen), then this list's
                // highlighted track, then the app title.
                if ((audioService != null) && audioService.isPrepared()) {
                    // The no-track text counts as having no title.
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isUrlShareable()) {
                        // A space goes before the URL only when a title came first. With no title,
                        // the text is the URL alone.
                        text += ((text.length() > 0) ? " " : "") + audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    // Last resort: the app's name in the listening_to text.
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                shareText(text);
                performed = true;
                break;

            default:
                break;
        }

        // Unhandled items and the shuffle entries reach AndromoActivity, whose home case finishes
        // the screen.
        return performed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio items follow the current modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if ((shuffleItem != null) && (shuffleItem.getSubMenu() != null)) {
            // Runs each time the menu opens, so a mode changed with the buttons shows as checked.
            MenuItem checkedItem = shuffleItem.getSubMenu().findItem(
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);
            if (checkedItem != null) {
                checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    // Every value other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the menu ids. pendingTrackIndex is not kept across recreation;
        // -1 then gives the could-not-get-item toast.
        if ((requestCode == RINGTONE_MENU_ID) || (requestCode == NOTIFICATION_MENU_ID)
                || (requestCode == ALARM_MENU_ID)) {
            // Only the first result is read, since a single permission is requested. An empty
            // array counts as denied.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, getSoundType(requestCode));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request ends here whatever the result, including for codes passed on to
        // super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stops blinking and shows the time label, which a blink may have hidden.
     */
    private void resetBlinker() {
        // Does nothing until setCurrentTime has found the time view.
        if (currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinks the current time while playback is paused.
     */
    private void startBlinker() {
        blinkTimer.start();
    }

    private void resetSeekBar() {
        // Looked up again because onStop clears it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Shows a track info section with its heading and divider, or hides all three when the text
     * is empty.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // Example: an empty artist hides the artist heading, line and text, while year Y shows all
        // three with Y as the text.
        int visibility = ((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE;

        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }

        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }

        TextView view = (TextView) trackInfoView.findViewById(textId);
        if (view != null) {
            // Hidden views keep their old text; only a visible view gets the new one.
            if (visibility == View.VISIBLE) {
                view.setText(text);
            }
            view.setVisibility(visibility);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Runs on every showDialog; the views are filled only while showingTrackInfo is
                // set and the view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title text.
                        titleView.setText(((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                                ? getString(R.string.track_has_no_title)
                                : trackInfoTitle);
                    }

                    showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                            trackInfoArtist);
                    showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text,
                            trackInfoAlbum);
                    showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text,
                            trackInfoYear);
                    showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line,
                            R.id.shoutcast_text, trackInfoShoutcast);
                    showTrackInfoSection(R.id.description_heading, R.id.description_line,
                            R.id.description_text, trackInfoDescription);

                    // Posted so it runs after layout: 0 for a new dialog, the saved value after
                    // recreation.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // Each show starts a fetch for the pending item: the stream's status page, the
                // asset's tags or the remote file's tags. Every path ends in a callback that
                // removes this dialog.
                AudioItem item = pendingTrackInfoItem;

                // With no pending item, the error runnable closes this dialog and shows a toast.
                if (item == null) {
                    mainHandler.post(new TrackInfoErrorRunnable(this));
                } else if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.url)) {
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new TrackInfoListener(this, item));
                        // Stored before execute, so the progress dialog's cancel reaches the
                        // running fetch.
                        trackInfoTask = htmlTask;
                        htmlTask.execute(item.url);
                    } else {
                        // This status page was bad before: show the item's own info.
                        mainHandler.post(new ShowTrackInfoRunnable(this, item));
                    }
                } else if (item.isAsset()) {
                    // Example: folder F and URL a.mp3 open F/a.mp3. With no folder, the URL itself
                    // is the asset path.
                    String subFolder = playlist.folder;
                    String assetPath = ((subFolder != null) && (subFolder.length() > 0))
                            ? subFolder + "/" + item.url
                            : item.url;

                    try {
                        // Throws for a missing asset or one stored compressed.
                        AssetFileDescriptor fd = getAssets().openFd(assetPath);

                        // AssetFetchTask closes the descriptor when it finishes.
                        AssetFetchTask assetTask = new AssetFetchTask(new TrackInfoReadyCallback(this, item));
                        trackInfoTask = assetTask;
                        assetTask.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An asset that can't be opened still gets the dialog, showing the item's
                        // own texts.
                        mainHandler.post(new ShowTrackInfoRunnable(this, item));
                    }
                } else {
                    CacheFetchTask cacheTask = new CacheFetchTask(new TrackInfoReadyCallback(this, item));
                    trackInfoTask = cacheTask;
                    cacheTask.execute(item.url);
                }
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The ad goes into the contentAdLayout container of this screen's layout.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so no result reaches the dialogs of a
            // destroyed screen.
            trackInfoTask.cancel(true);
        }

        resetTrackInfo(this);
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so restoreListPosition brings the list back to this row.
        saveListPosition();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expanded list is expanded afresh; a saved one is reloaded when over a day old.
        if (playlistExpandable) {
            AdHelper.reset();
            // The manager's stored status picks the path; any other status leaves the list as it
            // is.
            PlaylistStatus status = Audio283243_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromFiles();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Present only while a fetch is pending.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Saved even when null, so null is what comes back on recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read only while the dialog shows. Otherwise the key is left out and onCreate
                // falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // bindRequested blocks a second bind while one is pending; onStop clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and player type 0; onServiceConnected
            // completes the setup.
            Intent intent = new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound on every start, and onStop unbinds it every time, so the two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter serviceFilter = new IntentFilter(
                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.STATE_CHANGED");
        serviceFilter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED");
        serviceFilter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.POSITION_CHANGED");
        serviceFilter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.ERROR");
        serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(serviceReceiver, serviceFilter);

        IntentFilter cacheFilter = new IntentFilter(
                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        IntentFilter playlistFilter = new IntentFilter(
                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283243.PlaylistManager.broadcast.ERROR");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);

        // Shows the idle state until onServiceConnected updates it again.
        updatePlayerUi();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the playing track selected.
     * Nothing is handed over while the service plays another list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            // When the service's list matches this one, the index step is skipped and only the
            // player state is copied.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    // The service plays another screen's list, which is left untouched.
                    return;
                }

                // The service's index holds while its item is the one playing; otherwise the item
                // is looked up in the new list, by identity and then by URL.
                int index = servicePlaylist.getCurrentIndex();
                AudioItem currentItem = audioService.getCurrentItem();

                // Example: service index 3 is kept when item 3 is the playing item. Otherwise the
                // playing item is looked up in the new list, and if found at 5, then 5 becomes
                // current.
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), currentItem)) {
                    index = -1;

                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                    }
                }

                // When the item is not found (-1), the new list keeps its own current index.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The adapter shows the service's playing, paused or stopped state.
            newPlaylist.playerState = audioService.getPlaybackState();
        }

        // Reached when the service had no list, when the lists match, or when the same playlist
        // was synced.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    private void setTotalTime(String time) {
        // Found lazily like the other labels; a layout without it makes the call do nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects a track and plays it. An unbound service is bound with the same play intent; the
     * UI then updates in onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set even without a service, so the row shows as selected.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays before the list has been shown.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setStopAfterCurrent(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TRACK_INDEX", index);
            // Only the index is sent, because setPlaylist above already gave the service this
            // list.
            startService(playIntent);
            // Lets updatePlayerUi replace the title.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Kept even without a view, for the saved state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is saving or expanding it.
        if (playlistExpandable && !Audio283243_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheUpdateTask != null) {
            // Cancelled before the cache service is unbound below, since the task reads it through
            // the activity.
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding allows background playback.
        if (serviceBound || bindRequested) {
            // Also balances a bind that was requested but has not yet connected.
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }

        // cacheService is cleared at once, because onServiceDisconnected is not called on unbind.
        unbindService(cacheConnection);
        cacheService = null;

        // The connection starts the blink again for a paused track.
        resetBlinker();

        broadcastManager.unregisterReceiver(serviceReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);

        // Looked up again on next use; a null seekBar also ends the progress updates.
        trackTitleView = null;
        seekBar = null;
        // A spinner still owed to the menu is dropped as well.
        stopRefreshSpinner();
    }

    /**
     * Set on connect and cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceRef, which is read once here.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // The shared cache file, with this screen's own file merged into it.
            cacheService.setCurrentFile(PlaylistAdapter.AUDIO_CACHE_FILE);
            cacheService.scheduleMerge("Audio283243_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private LocalBroadcastManager broadcastManager;

    private final AudioServiceReceiver serviceReceiver = new AudioServiceReceiver();
    private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
    private final PlaylistManagerReceiver playlistReceiver = new PlaylistManagerReceiver();

    // Brings the fetch callbacks to the main thread.
    private final Handler mainHandler = new Handler();

    private boolean blinkVisible = false;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The UI first, then the playlists, then any auto-play (which needs the service to
            // hold this playlist).
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if (isPlayingCurrentPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinker();
            }

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service list counts as none, and this list is given to the service
                // instead.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // The service's instance of the same list replaces ours, so the screen shows
                    // the object the service advances.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setStopAfterCurrent(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setStopAfterCurrent(false);
                }

                // Runs here too, because refreshTrackList skips the auto-play while no service is
                // bound.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its value after a disconnect; only serviceBound changes.
            serviceBound = false;
        }
    };

    /**
     * Starting colours, used until applyToolbarTheme sets them.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    // INVISIBLE keeps the label's space, so the controls do not shift while it blinks.
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the label, so two ticks make one blink.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Brings the cache records of the playlist's items in line with the files on disk and with
     * the player. activity must be set before execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio283243 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The activity's fields are read once on the worker thread; changes made later apply
            // to the next run.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            // Returns Boolean false, which onPostExecute casts back.
            if ((playlist == null) || (cacheService == null)) {
                return changed;
            }

            boolean online = NetworkUtils.isAvailable();
            boolean cacheStreamingMusic = NetworkUtils.isCacheStreamingEnabled();
            // Unless the service holds this list, no row can be the current item.
            boolean isPlayingCurrentPlaylist = (audioService != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            AudioItem currentItem = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

            // Stops between items once cancelled, as happens when a new cache broadcast replaces
            // the task.
            for (int i = 0; (i < playlist.size()) && !isCancelled(); i++) {
                AudioItem item = playlist.getItem(i);
                String url = item.url;
                boolean isCurrentItem = isPlayingCurrentPlaylist && item.isSameItem(currentItem);

                // Items without a cache record skip the record checks but still get the playing
                // state below.
                if (cacheService.isAvailable(url)) {
                    CacheItem cacheItem = cacheService.getCacheItem(url);

                    // A file gone from storage (offline counts as gone) loses its downloaded flag.
                    if (cacheItem.downloaded) {
                        if (!(online && isCachedFileOnDisk(cacheService, cacheItem.fileName))) {
                            cacheService.setItemDownloaded(url, false);
                            changed = true;
                        }
                    } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                        // A DOWNLOADED status without the flag is either confirmed by the file or
                        // reset to NONE. Both count as a change.
                        if (online && isCachedFileOnDisk(cacheService, cacheItem.fileName)) {
                            cacheService.setItemDownloaded(url, true);
                        } else {
                            cacheService.setItemState(url, CacheItem.CacheStatus.NONE);
                        }

                        changed = true;
                    }

                    if (audioService != null) {
                        CacheItem.CacheStatus cacheState = cacheItem.status;

                        // Queued items start only when caching of streamed music is on.
                        if (cacheStreamingMusic && (cacheState == CacheItem.CacheStatus.QUEUED)) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                cacheService.enqueueDownload(url);
                            }
                        } else if (((cacheState == CacheItem.CacheStatus.PLAYING)
                                || (cacheState == CacheItem.CacheStatus.STREAMING)) && !isCurrentItem) {
                            // A row left PLAYING or STREAMING from an earlier track is set to
                            // STOPPED.
                            cacheService.setItemState(url, CacheItem.CacheStatus.STOPPED);
                            changed = true;
                        }
                    }
                }

                if (isCurrentItem) {
                    // The current item follows the service: STREAMING while streaming, PLAYING
                    // otherwise, PAUSED when paused. A stopped service leaves its state alone.
                    if (audioService.isPlaying()) {
                        cacheService.setItemState(url, audioService.isStreaming()
                                ? CacheItem.CacheStatus.STREAMING
                                : CacheItem.CacheStatus.PLAYING);
                        changed = true;
                    } else if (audioService.isPaused()) {
                        cacheService.setItemState(url, CacheItem.CacheStatus.PAUSED);
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // Cast from the Boolean that doInBackground returns; the list is redrawn only when a
            // record changed.
            if ((Boolean) changed) {
                activity.notifyTrackListChanged();
            }
        }
    }

    private CacheUpdateTask cacheUpdateTask;
}
