/*
 * Runs a screen that lists audio tracks defined in resource arrays and drives their playback
 * through a bound AudioService, while a bound AudioCacheService keeps a download record for each
 * track. The playlist is either built directly in onCreate or, when it can be expanded, loaded or
 * rebuilt by Audio283240_PlaylistManager, which hands the result back through its static current
 * playlist and a local broadcast. The playlist field, the two service references and the shuffle
 * and repeat preferences are shared by the click handlers, the receivers and the service
 * callbacks. onStart binds both services and registers the receivers; onStop saves the playlist,
 * unbinds the services and unregisters the receivers.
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
 * Acts as its own click listener for the player buttons and as the track and context-menu listener
 * of the PlaylistAdapter, so taps on rows arrive in onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio283240 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistTrackListener,
        PlaylistAdapter.PlaylistMenuListener {

    // Menu Ids
    private static final int RINGTONE_MENU_ID = 1;
    /**
     * The ringtone, notification and alarm ids also serve as permission request codes:
     * setRingtoneWithPermission passes them to requestPermissions, and onRequestPermissionsResult
     * switches on them to pick the RingtoneManager type.
     */
    private static final int NOTIFICATION_MENU_ID = 2;
    private static final int ALARM_MENU_ID = 3;

    /**
     * Each context entry uses one of these ids as its group id and the row position as its item
     * id, and onContextItemSelected reads the item id back as the track index.
     */
    private static final int SHARE_MENU_ID = 4;

    private static final int TRACK_INFO_MENU_ID = 6;

    /**
     * Ids 11 to 19 are handled in onContextItemSelected as per-track download, playback and cache
     * commands, next to the track info, sound and share entries above.
     */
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
     * Ids passed to showDialog: the progress dialog stays up while track details are fetched and
     * is removed just before TRACK_INFO_DIALOG_ID is shown.
     */
    protected static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * stored sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sentinel meaning no swatch colour is available: onToolbarSwatchReady then leaves the
     * controls' background alone, and applyToolbarTheme falls back to the toolbar theme's text
     * colour.
     */
    private static final int DEFAULT_TOOLBAR_COLOR = -1;

    // Maximum age of a saved playlist before it is reloaded (one day).
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Resource id of the app name, looked up once in onCreate and used for the share fallback
     * text; -1 means it has not been looked up yet.
     */
    int appNameResId = -1;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True when the track resources can be expanded into a larger playlist by the manager; it
     * decides whether onRestart reloads and onStop saves the playlist file, and it is carried
     * across recreation in the saved state.
     */
    private boolean playlistExpandable;

    // Broadcast Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart on the local broadcast manager; every update is skipped when the
         * service plays some other playlist, so the controls here only ever reflect this screen's
         * list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Another playlist is playing. We don't need to update anything.
                return;
            }

            // STATE_CHANGED carries the new state as the name of an AudioService.PlaybackState
            // constant, which valueOf turns back into the enum; a missing or unknown name would
            // make valueOf throw.
            if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: the service has a new track, so its now-playing text replaces the
                    // title, and the seek bar and time restart at zero before any position
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Passing true shows the pause button, but only if this playlist is the
                        // one in the service.
                        updatePlayPauseVisibility(true);
                        resetBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Stopped: the play button returns, the seek bar resets, and the blinking time
                    // is stopped and left visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        resetBlinker();

                        // The title is cleared only when it shows something other than the
                        // no-track text, so that text survives a stop.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // Clear the text.
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updatePlayerUi reloads duration and position and schedules the
                    // once-a-second progress update.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseVisibility(true);
                        resetBlinker();
                        break;
                    // Paused: the current time starts blinking and keeps blinking until the next
                    // state change resets it.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }

                // Update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // A full redraw is used because the broadcast does not say which rows the state
                // change affects.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is fed to the seek bar and to TimeFormat as is, so it must use the
                // same units as the duration that set the bar's maximum in updatePlayerUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.NOW_PLAYING_TEXT");

                // A null or empty text counts as nothing playing and is shown as the no-track
                // string.
                boolean hasNowPlaying = (nowPlaying != null && nowPlaying.length() != 0);

                if (hasNowPlaying) {
                    // While the service is stopped and the title shows something other than the
                    // no-track text, the incoming text is dropped for an empty title, matching the
                    // Stopped branch; when the no-track text is showing, the incoming text
                    // replaces it.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Clear the text.
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else if (!"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.TRACK_CHANGED".equals(action)
                    && "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.ERROR".equals(action)) {
                // The error message, when present, is shown in the title area in place of the
                // track name; a missing message leaves the title unchanged.
                String message = intent.getStringExtra(
                        "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * A cache change or a loaded cache brings the rows in line with it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Each cache broadcast first redraws the rows, then cancels any running CacheUpdateTask
         * and starts a fresh one, so a newer check of the cache records supersedes an older one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache states, so the change itself redraws them; the update task
            // redraws only for the records it mends.
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            if (cacheUpdateTask != null) {
                cacheUpdateTask.cancel(true);
            }
            cacheUpdateTask = new CacheUpdateTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute or doInBackground would dereference null.
            cacheUpdateTask.activity = Audio283240.this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService, which setAsSound
     * starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from Audio283240_PlaylistManager. The playlist itself is taken from the
     * manager's static getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both replace the playlist field with the manager's list, NOT_LOADED
         * triggers a rebuild from the resources, and an ERROR with the ERROR_EXPANDING status
         * stops the spinner; PLAYLIST_SAVED causes no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isCurrentPlaylist must be decided before the field is replaced below, because it
                // compares the service's playlist with the old list. A service holding no playlist
                // counts as a match, so an idle service adopts the newly loaded list. This flag is
                // only true when audioService is non-null, so the audioService.setPlaylist call
                // below cannot dereference null.
                boolean isCurrentPlaylist = false;

                if ((audioService != null)) {
                    if ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSamePlaylist(playlist))) {
                        isCurrentPlaylist = true;
                    }
                }

                // Transfer the playlist to the main thread.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through a static field rather than the intent;
                // a null there leaves the screen on its current list.
                Playlist pl = Audio283240_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    // Set the playlist on our controller.
                    playlist = pl;
                    // The modes read above override whatever the loaded file held, so the user's
                    // current choice carries over to the new list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the adapter.
                    syncServicePlaylist(playlist);
                    // syncServicePlaylist runs before the adapter is refreshed so the service's
                    // current track index is already carried onto the new list when
                    // refreshTrackList shows it and decides on auto-play.
                    refreshTrackList();

                    updateModeIcons();

                    // We will save the playlist we built.
                    savePlaylistFile();

                    // If the loaded playlist is playing, update the
                    // current audio service playlist to be using the
                    // new, larger playlist.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Restore the UI state to be synched with the player state.
                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() &&
                                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            // Blink the time while paused.
                            startBlinker();
                        }
                    }
                }
            } else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be used, so the list is built again from the resource arrays
                // through the EXPAND action.
                refreshPlaylistFromFiles();
            } else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // EXPANDED repeats the LOADED steps without saving and without refreshing the
                // player controls; saving after expansion was already requested through
                // SAVE_AFTER_EXPANDING in refreshPlaylistFromFiles.
                boolean isCurrentPlaylist = false;

                if ((audioService != null)) {
                    if ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSamePlaylist(playlist))) {
                        isCurrentPlaylist = true;
                    }
                }

                // Transfer the playlist to the main thread.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio283240_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    // Set the playlist on our controller.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the adapter.
                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    updateModeIcons();

                    // If the loaded playlist is playing, update the
                    // current audio service playlist to be using the
                    // new, larger playlist.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist arrived, so an expansion that produced
                // nothing does not leave it running.
                stopRefreshSpinner();
            } else if (!"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status is the name of a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect here, taking down the spinner started for the rebuild.
                String status = intent.getStringExtra(
                        "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);

                    switch (s) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Data structures
    private Playlist playlist;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy; it is null until the first
     * bind completes, so code that reaches it checks for null or for a flag that implies a bound
     * service.
     */
    private AudioService audioService;

    // Music cache
    private AudioCacheService cacheService;

    // For displaying the track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState, restored in onCreate
     * and reapplied by onPrepareDialog; showTrackInfoDialog sets it back to zero for each new
     * dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* texts are what onPrepareDialog puts into the dialog; fillTrackInfo writes
     * them, and they are saved and restored with the instance state so a recreated screen can show
     * the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The text last passed to setTrackTitle, kept so it survives recreation and so the receivers
     * and updatePlayerUi can tell whether the no-track text is showing.
     */
    private String statusText;

    /**
     * Swatch colour used as the controls' background; it changes only when onToolbarSwatchReady
     * receives a colour other than the sentinel.
     */
    private int toolbarColor;

    /**
     * True from the moment the track info dialog is shown until it is dismissed with OK or
     * cancelled; onPrepareDialog fills the dialog only while it is set, and it is carried across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched: set by the track info menu entry before the progress
     * dialog is shown, read by onPrepareDialog to choose a fetcher, and cleared when the fetch
     * ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the screen can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URL of the last stream whose status page was unreadable or had no stream figures
     * (Audio283240_MetadataListener), or null. It is volatile because the fetch listener writes it
     * and later checks read it, so writes must be visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Request code and track index of a sound assignment waiting on a permission prompt or the
     * write-settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The background colour goes only to the controls bar and is skipped when it equals the
     * sentinel; the foreground colour always goes to applyToolbarTheme, which handles the sentinel
     * itself.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColorAsBackground,
                                        int darkVibrantColorAsForeground) {
        if (vibrantColorAsBackground != DEFAULT_TOOLBAR_COLOR) {
            toolbarColor = vibrantColorAsBackground;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(darkVibrantColorAsForeground);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Constructs a text description of a track item.
     *
     * @param item The playlist item.
     * @return Item description.
     */
    private String buildTrackLabel(AudioItem item) {
        // A null item or an untitled item without URL gives an empty label, and an untitled item
        // with a URL uses the URL alone. Otherwise the title gets a bracket of whichever of
        // artist, album and year exist, joined by commas: title "Song", artist "A", no album, year
        // "1999" gives "Song (A, 1999)". The result always passes through the listening_to string,
        // even when empty.
        String trackInfo = "";

        if (item != null) {
            String title = item.title;

            if ((title == null) || (title.length() <= 0)) {
                String url = item.url;

                if ((url != null) && (url.length() > 0)) {
                    trackInfo = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                trackInfo = title;

                if (((hasArtist) || (hasAlbum)) || (hasYear)) {
                    trackInfo += " (";

                    if (hasArtist) {
                        trackInfo += artist;

                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }

                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;

                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }

                    trackInfo += ")";
                }

                // In the titled case the URL is appended after a space only for items that allow
                // sharing it.
                if (item.isUrlShareable()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }

                    trackInfo += item.url;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Checks whether a permission is granted, and if not requests it. If it
     * has been requested, rationale is shown as necessary.
     *
     * @param requestCode The code to use to make the request.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // The request is stored before any dialog or prompt so that onRequestPermissionsResult and
        // onActivityResult, which arrive later, know which sound type and track to set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale is due, the explanation dialog comes first and
            // the permission is only requested after OK; otherwise the system prompt appears
            // directly. The negative button or cancelling the dialog clears the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code becomes the request code, so
                                        // onRequestPermissionsResult maps it back to the ringtone,
                                        // notification or alarm type.
                                        ActivityCompat.requestPermissions(Audio283240.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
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
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted the sound is set at once; each of the three
            // request codes maps to one RingtoneManager type, and any other code sets nothing.
            switch (requestCode) {
                case RINGTONE_MENU_ID:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_MENU_ID:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_MENU_ID:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The stored request is cleared after a direct assignment so a later result callback
            // cannot repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Forces a refresh of the playlist from data files.
     */
    private void refreshPlaylistFromFiles() {
        // The EXPAND intent carries only resource ids and the file name. The playlist shell with
        // path, source, modes and id travels through the static setCurrentPlaylist before the
        // intent is sent.
        Intent refreshIntent = new Intent(
                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio283240_PlaylistManager.class);

        // The shell carries no tracks; it gets the same path, source and id as the list that
        // onCreate builds directly, plus the current shuffle and repeat modes.
        Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
        plb.path = "Audio283240/playlist_2";
        plb.source = Playlist.PlaylistSource.AUTOMATIC;
        plb.shuffleMode = getShuffleMode();
        plb.repeatMode = getRepeatMode();
        plb.id = getClass().getName();

        Audio283240_PlaylistManager.setCurrentPlaylist(plb.build());

        // The four array ids name the same resources that onCreate uses for a direct build, so
        // both routes start from the same tracks.
        refreshIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio283240_track_files);
        refreshIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio283240_track_titles);
        refreshIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio283240_track_descriptions);
        refreshIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio283240_track_types);

        // Load and save use the same file name, so an expanded list saved after expanding is what
        // loadPlaylistIfStale reads on the next launch.
        refreshIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME",
                "Audio283240_playlist.json");
        refreshIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(refreshIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives; if the
        // menu is not built yet, startRefreshSpinner records the start so onCreateOptionsMenu can
        // replay it.
        startRefreshSpinner();
    }

    /**
     * @param maxAgeMilliseconds Maximum age of the saved playlist.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        // Asks the manager to read the saved playlist file and passes how old it may be; the
        // answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        // onCreate passes 0 instead of one day when track info is showing or pending.
        Intent loadIntent = new Intent(
                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.action.LOAD",
                null,
                this, Audio283240_PlaylistManager.class);

        loadIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME",
                "Audio283240_playlist.json");
        loadIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(loadIntent);
    }

    /**
     * Refreshes the playlist UI.
     */
    private void refreshTrackList() {
        // Without a recycler view there is nothing to show and no auto-play is attempted.
        if (recyclerView == null) {
            return;
        }

        // Initialize the list adapter.
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as its track and menu listener; later
            // calls only swap its playlist, keeping the same adapter instance.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio283240));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the old list position.
        restoreListPosition();

        // Update the service if we are playing this playlist.
        if ((playlist != null) && (audioService != null)) {
            // An auto-play index from the launch intent takes priority over a pending auto-play of
            // the first track. Either way playback starts only if the service is stopped, or
            // paused on a different playlist, so a track already playing is not interrupted; the
            // request is cleared even when nothing started.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // An auto-play was requested

                if (audioService.isStopped()) {
                    // Stopped: Autoplay the new track.
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused() && !samePlaylist) {
                    // Paused but with a different playlist: start new track.
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                // An auto-play was pending
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    // Stopped: Autoplay the new playlist.
                    playTrackAt(0);
                } else if (audioService.isPaused() && !samePlaylist) {
                    // Paused but with a different playlist: start new track.
                    playTrackAt(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Index from the AutoPlayTrack launch extra, or -1; consumed by refreshTrackList or by the
     * service connection, whichever first sees both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play from track 0, honoured by the same two places as autoPlayTrack and cleared
     * once they act on it.
     */
    private boolean pendingAutoPlay;

    /**
     * Gets the preferences object.
     *
     * @return The preferences object.
     */
    private SharedPreferences getPrefs() {
        // Opened by a fixed name in private mode and holds the REPEAT_MODE and PLAYLIST_MODE keys;
        // the list position lives separately in getPreferences.
        return getSharedPreferences(
                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; the playlist's mode, then the service's mode, then OFF are
     * fallbacks used only when loadRepeatPref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Load the repeat mode from preferences.
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, ending at SEQUENTIAL when neither a preference, a
     * playlist nor a service supplies a mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Load the shuffle mode from preferences.
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Whether the current playlist is the playing playlist.
     *
     * @return true if this playlist is the playing playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False while the service is unbound or no playlist exists yet; otherwise
        // Playlist.isSamePlaylist against the service's list decides.
        return ((audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * @return Whether the application can write system settings.
     */
    private boolean canWriteSettings() {
        // Check for app's ability to write system settings
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? (Settings.System.canWrite(this))
                : (true));
    }

    /**
     * @return Whether the hardware supports Telephony.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as having telephony, so only a device reporting
        // PHONE_TYPE_NONE counts as lacking it; that hides the ringtone menu entry and makes
        // setAsSound refuse ringtones.
        TelephonyManager manager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);

        return ((manager == null)
                || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * @return Whether the external storage is mounted.
     */
    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only or removed storage is reported as not mounted
        // and setAsSound refuses to set a sound.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * @return Whether the cached file exists on storage.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        // A null or empty name or an unbound cache service gives false, which CacheUpdateTask
        // treats the same as a missing file.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Loads the repeat mode from preferences.
     *
     * @return The repeat mode that was saved.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        // A missing key yields OFF, and a stored name that is not a constant makes valueOf throw;
        // mode stays null only if getPrefs returned null.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.
                    getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Loads the shuffle mode from preferences.
     *
     * @return The shuffle mode that was saved.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        // A missing key yields SEQUENTIAL; like loadRepeatPref, it returns null only when there
        // are no preferences.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.
                    getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Restores the saved list position.
     */
    private void restoreListPosition() {
        // Reads the activity's own preferences, separate from getPrefs; index 0 is used when no
        // position was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the list position and the playlist state.
     */
    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
        // example with an empty list, and that is stored as 0. The player state and current index
        // are written in the same commit as the position.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the playlist's shuffle mode and updates appropriate UI.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String confirmationMessage) {
        // The activity's list is shuffled first. The service's list is only shuffled when
        // hasSameTracks says it is a different list, so one list is not shuffled twice. The
        // preference is written last so later reads of getShuffleMode return the new mode.
        Playlist audioServicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newShuffleMode;

            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = ((playlist != null) &&
                        (audioServicePlaylist.hasSameTracks(playlist)));

                if (!sameList) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIcon(newShuffleMode);

        // Save the shuffle mode as the application preference
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        // A null or empty message gives no toast; menu selections pass null, while button taps
        // pass a confirmation text.
        if ((confirmationMessage != null) && (confirmationMessage.length() > 0)) {
            showToast(confirmationMessage);
        }
    }

    /**
     * Updates the playlist shuffle mode icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE only recolours the current drawable with the accent colour; SEQUENTIAL, and any
        // other mode through default, also resets the drawable and uses the plain icon colour.
        ImageButton button = (ImageButton)
                findViewById(R.id.indicator_shuffle);

        if (button == null) {
            // This isn't the right layout.
            return;
        }

        switch (mode) {
            default:
            case SEQUENTIAL:
                button.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Updates the playlist repeat mode icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK gets its own drawable; ALL_TRACKS and OFF share the repeat drawable and differ
        // only in colour, accent for on and the icon colour for off.
        ImageView img = (ImageView)
                findViewById(R.id.indicator_repeat);

        if (img == null) {
            // This isn't the right layout.
            return;
        }

        switch (mode) {
            case ALL_TRACKS:
                img.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                img.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                img.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
                break;

            default:
            case OFF:
                img.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Restores the shuffle and repeat icons.
     */
    private void updateModeIcons() {
        // Reads both modes through the preference-first lookups, so the icons follow the saved
        // choice whenever one exists.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Sets the playlist's repeat mode and updates appropriate UI.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String confirmationMessage) {
        // Unlike setShuffleMode, the service is told through its own setRepeatMode rather than by
        // editing its playlist, and the activity's list is updated separately; the preference is
        // written last so getRepeatMode then returns the new value.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        // Update the indicator
        updateRepeatIcon(newRepeatMode);

        // Save the repeat mode as the application preference
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if ((confirmationMessage != null) && (confirmationMessage.length() > 0)) {
            showToast(confirmationMessage);
        }
    }

    /**
     * Shows an OK/Cancel dialog asking for permission for some action.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and switches on which; the cancel listener covers back
        // or an outside tap, which produce no button click.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets up which buttons to display
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // Pause is shown only when the caller says playing and this screen's playlist is the one
        // in the service; in every other case play is shown, so whichever buttons exist show
        // exactly one of the two.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        boolean showPlay = !showPause;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the last bad URL to make sure we are not trying
     * to download the same bogus page again.
     * @return true if the URL is not the last bad one.
     */
    private boolean isDifferentFromLastHtml(String url) {
        // A null URL counts as not different, so no fetch is started for it; while no bad URL is
        // recorded, every non-null URL counts as different.
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * Shows an OK/Cancel dialog asking for permission to write system settings.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        // Save the request code.
        pendingRequestCode = requestCode;
        // The request is stored first; after OK the system write-settings screen opens for this
        // package, and onActivityResult resumes the assignment only if the permission was granted
        // there.
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry rather than a general list.
                                intent.setData(Uri.parse("package:" +
                                        "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds"));

                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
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
     * Shows a short toast, reusing the same toast object.
     */
    private void showToast(String message) {
        // One Toast is reused with new text, so rapid mode changes update a single toast instead
        // of queueing several; null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Applies the toolbar colors to the player controls.
     *
     * @param color Specified color for the app.
     */
    private void applyToolbarTheme(int color) {
        // With the sentinel, the accent becomes the toolbar theme's text colour, or keeps its
        // field default when no toolbar theme is set; any other colour is used as the accent
        // directly.
        if (color == DEFAULT_TOOLBAR_COLOR) {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // The icon colour starts as the accent and is replaced by the theme's secondary text
        // colour when a toolbar theme exists; shuffle and repeat use it for their off state, while
        // the accent marks them as on.
        iconColor = accentColor;

        // Derive the icon color from the toolbar theme.
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeResId), accentColor);
        }

        // Each control is looked up and recoloured only if it exists in the inflated layout; play,
        // pause, title, times, previous and next take the accent.
        ImageView playOverlay = (ImageView) findViewById(R.id.play);
        if (playOverlay != null) {
            playOverlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseOverlay = (ImageView) findViewById(R.id.pause);
        if (pauseOverlay != null) {
            pauseOverlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView prevImg = (ImageView) findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImg = (ImageView) findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationText = (TextView) findViewById(R.id.time_total);
        if (durationText != null) {
            durationText.setTextColor(accentColor);
        }
    }

    /**
     * Fills the track info fields from an item and its stream metadata.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        // Stream figures are added only when metadata is present and not the very instance
        // returned by StreamMetadata.empty(), since the comparison is by reference. A song title
        // from the stream is appended after two line separators: title "Radio" and song "Tune"
        // give "Radio", a blank line, then "Tune".
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title
                        + lineSeparator + lineSeparator
                        + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Five lines in order: online or offline from status, where any nonzero value counts
            // as online, then current and unique listeners, peak listeners, maximum listeners and
            // bitrate, each formatted by a string resource.
            shoutcastInfo = new StringBuilder()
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
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections;
        // only title, stream figures and description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows a track info dialog.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        // We are done now, so clear the task.
        trackInfoTask = null;
        // Clearing the task and item first marks the fetch as over, so a later cancel of the
        // progress dialog finds no task to stop. The dialog work is posted to the main handler so
        // it runs on the main thread whichever thread calls this.
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Remove the current progress dialog.
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                            fillTrackInfo(item, metadata);

                            // The scroll offset restarts at the top for each new dialog, and
                            // showingTrackInfo must be set before showDialog because
                            // onPrepareDialog fills the views only while it is true.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;

                            // Show the track info dialog.
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    });
        }
    }

    // Entry points for the listener classes Audio283240_MetadataListener,
    // Audio283240_TrackInfoCallback and Audio283240_TrackInfoRunnable.
    static void showTrackInfoDialog(Audio283240 activity, AudioItem item, StreamMetadata metadata) {
        activity.showTrackInfoDialog(item, metadata);
    }

    /**
     * The end-of-fetch reset, as done first by showTrackInfoDialog.
     */
    static void resetTrackInfo(Audio283240 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    static void prepareTrackInfo(Audio283240 activity) {
        // Resets only the scroll offset; the texts and showingTrackInfo are left to the caller.
        activity.trackInfoScrollY = 0;
    }

    /**
     * Puts the trackInfo* texts into the track info views once the dialog exists. onPrepareDialog
     * sets them again, with the headings and visibility, on the next showDialog.
     */
    static void updateTrackInfoViews(Audio283240 activity) {
        // Does nothing before onCreateDialog has inflated the view. Texts are written unchanged,
        // so an empty title stays empty here, whereas onPrepareDialog substitutes the no-title
        // text.
        if (activity.trackInfoView == null) {
            return;
        }

        // The two arrays are parallel: the view at index i receives the text at index i, so adding
        // a field needs an entry in both.
        int[] viewIds = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text};
        String[] texts = {activity.trackInfoTitle, activity.trackInfoArtist,
                activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast,
                activity.trackInfoDescription};

        for (int i = 0; i < viewIds.length; i++) {
            TextView view = (TextView) activity.trackInfoView.findViewById(viewIds[i]);
            if (view != null) {
                view.setText(texts[i]);
            }
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException;
     * setAsSound is only called with those three.
     */
    private String getSoundTypeName(int soundType) {
        String typeName = null;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    /**
     * Each flag gates both a context-menu entry in onCreateTrackContextMenu and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar with an
     * icon or removed from the menu.
     */
    private boolean shareInMenu = true;

    /**
     * Checks in order that storage is mounted, a playlist exists, the index holds an item, the
     * item is not a live stream, and for ringtones that the device has a phone; the first failure
     * picks the toast, and only when all pass is SetRingtoneService started with the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        Toast toast = null;

        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG);
                    } else if (!hasTelephony() && (soundType ==
                            RingtoneManager.TYPE_RINGTONE)) {
                        toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                    } else {
                        // Use a service for setting the ringtone.
                        Intent setRingtoneIntent = new Intent(this,
                                SetRingtoneService.class);

                        setRingtoneIntent.putExtra(
                                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra(
                                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                }
            } else {
                toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
            }
        } else {
            toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG);
        }

        if (toast != null) {
            toast.show();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283240_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * @return The parent class names array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Timer function for the seek bar.
     */
    private SeekBar seekBar;

    /**
     * Reposts itself every 1000 ms only while the service is playing, so it stops on its own after
     * a pause or stop. A position of -1 is written to the bar as is and the time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int progress = audioService.getCurrentPosition();
                String timeText = "0:00";

                if (progress != -1) {
                    seekBar.setProgress(progress);
                    timeText = TimeFormat.format(progress);
                } else {
                    seekBar.setProgress(progress);
                }

                setCurrentTime(timeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the broadcast manager must exist before onStart registers receivers, the
        // controls stub is inflated before the buttons are looked up, and the recycler is set up
        // before any playlist is shown.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio283240_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // With NO_ID the inflated view keeps whatever id its own layout gives it instead of
            // taking one from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                // Hide the stub.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // Set the click handler.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            // Set the click handler.
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set up the recycler
        recyclerView =
                (RecyclerView) this.findViewById(R.id.recycler);

        // Fixed size lets the RecyclerView skip relayout of itself when its adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app title
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;

        // Update track info from the savedInstanceState.
        if (savedInstanceState != null) {
            // A dialog that was showing or an item still being fetched before recreation both
            // count as pending track info, which makes the load below pass 0 rather than one day
            // as the maximum age.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key must match onSaveInstanceState exactly, including its spelling, or the last
            // bad URL is lost across recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is put back into the view at once; setTrackTitle stores it again
            // in statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner and refresh flags come back too, so onCreateOptionsMenu can restart the
            // spinner for an expansion still in progress.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check for an auto-play extra.
        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            // The autoPlayTrack is an index of a track in the playlist which
            // gets automatically played when the playlist gets loaded.
            autoPlayTrack = launchIntent.getIntExtra(
                    "AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;

        // When the manager is neither loading nor expanding, this screen starts the work itself:
        // an expandable playlist is requested from the saved file, otherwise it is built directly
        // from the resource arrays and shown at once. When the manager is busy, its broadcast will
        // deliver the list, so only the flags and spinner are set.
        if (!Audio283240_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio283240_track_types,
                    R.array.Audio283240_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // With track info showing or pending the maximum age is 0, otherwise one day: 24 x
                // 60 x 60 x 1000 = 86400000 ms.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE : 0L);
            } else {
                Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
                plb.path = "Audio283240/playlist_2";

                // The builder returned by addTracks is kept; path, source, modes and id match the
                // shell sent by refreshPlaylistFromFiles.
                plb = plb.addTracks(this,
                        R.array.Audio283240_track_files,
                        R.array.Audio283240_track_titles,
                        R.array.Audio283240_track_descriptions,
                        R.array.Audio283240_track_types);

                plb.source = Playlist.PlaylistSource.AUTOMATIC;
                plb.shuffleMode = getShuffleMode();
                plb.repeatMode = getRepeatMode();
                plb.id = getClass().getName();

                playlist = plb.build();
                refreshTrackList();
            }
        } else {
            // Without saved state the flags are recomputed from the resources; with saved state
            // they were restored above, so the refresh action and expandability survive recreation
            // during a load.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio283240_track_types,
                        R.array.Audio283240_track_files);
            }

            if (Audio283240_PlaylistManager.isExpanding(this)) {
                // Show the spinner
                startRefreshSpinner();
            }
        }

        // This tells Android to use the stream music audio stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // The sentinel makes the controls use the toolbar theme colours until onToolbarSwatchReady
        // supplies others.
        applyToolbarTheme(DEFAULT_TOOLBAR_COLOR);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The refresh action, whose expandable action view serves as the spinner; null when the menu
     * is not built yet or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start requested before the menu existed, so onCreateOptionsMenu can
     * start it then; saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; set when the playlist is expandable.
     */
    private boolean needsRefresh;

    /**
     * Starts the progress spinner in the action bar.
     */
    private void startRefreshSpinner() {
        // We may or may not have a refresh menu item.
        boolean startWhenReady = true;

        // With the menu item present the action view expands now and nothing is deferred; without
        // it the start is recorded for later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }

        startProgressWhenReady = startWhenReady;
    }

    /**
     * Stops the progress spinner in the action bar.
     */
    private void stopRefreshSpinner() {
        // Collapsing and clearing the deferred flag together means a later menu build does not
        // restart a spinner that was already stopped.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Updates the player UI with current state.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up each time because onStop clears the cached reference. When
        // this playlist is in the service, the bar is enabled and filled from it; otherwise all
        // controls reset to zero and no-track.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if ((audioService != null) && (isPlayingCurrentPlaylist())) {
            seekBar.setEnabled(true);

            // Check for an initialized player.
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                // The bar's maximum is the duration, so positions from the service and from
                // POSITION_CHANGED map onto it directly.
                seekBar.setMax(duration);

                // The service's text replaces the title only when no title view or text is known
                // yet, or when the no-track text is showing; any other text, such as an error
                // message, is kept.
                if ((trackTitleView == null || statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getCurrentPosition();
                String timeText = "0:00";

                // A position of -1 is treated as no position: the bar goes to 0 and the time shows
                // 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    timeText = TimeFormat.format(progress);
                } else {
                    seekBar.setProgress(0);
                }

                setCurrentTime(timeText);

                duration = audioService.getDuration();

                timeText = "0:00";

                if (duration != -1) {
                    timeText = TimeFormat.format(duration);
                }

                setTotalTime(timeText);

                // The one-second update is scheduled only while playing; progressUpdater keeps
                // reposting itself from then on.
                if (audioService.isPlaying()) {
                    // Update again in a second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Each call installs a new listener. Only user drags seek the service, and only if
            // this playlist is still the one playing; the time label follows the drag whenever the
            // service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onProgressChanged(SeekBar sb, int progress,
                                              boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if ((isPlayingCurrentPlaylist())) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                }
            });

            // Update the play/pause buttons.
            updatePlayPauseVisibility(audioService.isPlaying());
        } else {
            // Without a playing list of its own the screen resets its controls and redraws the
            // list, leaving the service alone.
            seekBar.setEnabled(false);

            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Stop the blinker.
            resetBlinker();

            // Update the adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the current playlist to file.
     */
    private void savePlaylistFile() {
        // The list to save is handed over through the manager's static field before the SAVE
        // intent, the same route the shell takes in refreshPlaylistFromFiles; the receiver takes
        // no action on PLAYLIST_SAVED.
        Intent saveIntent = new Intent(
                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.action.SAVE",
                null,
                this, Audio283240_PlaylistManager.class);
        saveIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME",
                "Audio283240_playlist.json");
        Audio283240_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Text labels.
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached views filled in lazily by the setters; trackTitleView is cleared in onStop and in
     * playTrackAt, forcing a fresh lookup on the next title change.
     */
    private TextView trackTitleView;
    // Recycler UI
    protected RecyclerView recyclerView;
    // List layout manager
    protected LinearLayoutManager layoutManager;

    /**
     * Cached play and pause buttons; onCreate looks them up and attaches this activity as their
     * click listener, and updatePlayPauseVisibility looks them up again if still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings result is handled here: if the permission now exists the stored
        // request moves on to the storage-permission step, otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Now that we can, make the necessary changes.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    // Runs only when both fields are still set; -1 in either means the request was
                    // already cleared.
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle clicks to the playback buttons.
     */
    @Override
    public void onClick(View view) {
        // Play hands this screen's playlist to the service before sending the play action, so it
        // always switches the service to this list, starting at the playlist's current index. Next
        // and previous go to the service only while it plays this list; otherwise they just move
        // the local selection.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) { // play
            if (audioService != null) {
                // The playlist is replaced even if another list was playing, which makes
                // isPlayingCurrentPlaylist true from here on.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent i = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Track 0 is used when there is no playlist.
                int track = 0;

                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }

                i.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TRACK_INDEX", track);
                // PLAYER_TYPE 0 is the same value onStart sends when it binds.
                i.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYER_TYPE", 0);

                // Send the intent to the audio service
                startService(i);

                Analytics.logEvent("Audio", "Play", "Audio283240");
            }
        } else if (id == R.id.stop) { // stop
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(i);
            }
        } else if (id == R.id.pause) { // pause
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                startService(i);
            }
        } else if (id == R.id.next) { // next
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(i);
            } else {
                // Moving the selection locally changes the track that play starts from, since play
                // reads getCurrentIndex.
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.prev) { // prev
            if (isPlayingCurrentPlaylist()) {
                // Playing audio -- send the previous intent to AudioService
                Intent i = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(i);
            } else {
                // Not playing this playlist. Move the playlist selection.
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) { // shuffle
            // Get the current shuffle mode.
            Playlist.ShuffleMode mode = getShuffleMode();

            // Any mode other than SEQUENTIAL is treated as on, so each tap toggles between the
            // two.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) { // repeat
            // Get the current repeat mode.
            Playlist.RepeatMode mode = getRepeatMode();

            // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (mode) {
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

                default:
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog; the info view is kept in trackInfoView so
        // onPrepareDialog and updateTrackInfoViews can fill it later.
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Both ways of dismissing clear the flag, so onSaveInstanceState
                                // no longer records the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // If a fetch is still running, cancelling the indeterminate dialog stops it,
                // clears the pending item and removes the dialog so the next request builds it
                // anew.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public final void onTrackSelected(int pos) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (pos < 0) return;

        playTrackAt(pos);

        Analytics.logEvent("Audio", "Play", "Audio283240");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        // Track info needs a real item at the position; the ringtone entry also needs a phone, and
        // every other entry depends only on its flag.
        if ((playlist == null) || (playlist.isValidIndex(pos) == false)) {
            // We have an invalid state.
            return;
        }

        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU_ID, pos, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RINGTONE_MENU_ID, pos, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(NOTIFICATION_MENU_ID, pos, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(ALARM_MENU_ID, pos, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_MENU_ID, pos, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index; -1 goes to the superclass as not one of this screen's
        // entries.
        int which = menuItem.getItemId();

        if (which == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case RINGTONE_MENU_ID:
                if (ringtoneEnabled) {
                    // When writing system settings is not allowed, the settings screen comes
                    // first; either way the storage permission is checked afterwards.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_MENU_ID, which);
                    } else {
                        requestWriteSettingsThenSet(RINGTONE_MENU_ID, which);
                    }
                }

                break;

            case NOTIFICATION_MENU_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_MENU_ID, which);
                    } else {
                        requestWriteSettingsThenSet(NOTIFICATION_MENU_ID, which);
                    }
                }

                break;

            case ALARM_MENU_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_MENU_ID, which);
                    } else {
                        requestWriteSettingsThenSet(ALARM_MENU_ID, which);
                    }
                }

                break;

            case SHARE_MENU_ID:
                if (shareEnabled) {
                    Intent i = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(which);

                        if (item != null) {
                            String shareText = buildTrackLabel(item);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this,
                                                appNameResId));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }

                break;

            case TRACK_INFO_MENU_ID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(which);
                    if (item != null) {
                        // The item must be set before showDialog, because onPrepareDialog reads it
                        // to start the fetch.
                        pendingTrackInfoItem = item;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;

            // A play intent for this track is wrapped in a PendingIntent and handed to the cache
            // service as its auto-play intent, so it can be started without this activity.
            case DOWNLOAD_AND_PLAY_MENU_ID: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(which);

                    // Is the item cacheable?
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        // A fresh id per call keeps each PendingIntent separate: with flags 0,
                        // intents that differ only in extras would otherwise match an earlier
                        // PendingIntent and reuse its extras.
                        int pendingIntentId = IdGenerator.nextId();
                        Playlist pl = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent(
                                "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.audio.action.PLAY", null,
                                this, AudioService.class);

                        playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYER_TYPE", 0);

                        if (pl != null) {
                            // The extras let the service work out the playlist without this
                            // screen: its id, the manager's action prefix, the title and a
                            // PendingIntent that loads the saved file.
                            playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYLIST_ID",
                                    pl.id);
                        }

                        playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio283240_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio283240_PlaylistManager.createLoadIntent(this,
                                "Audio283240_playlist.json");

                        playIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                pendingIntentId, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the URL and the auto-play
                            // extras.
                            if (cacheService != null) {
                                // Tell the cache service to download and auto-play the item.
                                cacheService.download(item.url, false,
                                        true, pendingIntent);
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

                            Analytics.logEvent("Audio", "Play", "Audio283240");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case DOWNLOAD_MENU_ID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(which);
                    // Only cacheable items that are not live streams can be downloaded; others are
                    // ignored without a message.
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI",
                                    item.url);
                            downloadIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        } else {
                            cacheService.enqueueDownload(item.url);
                        }
                    }
                }

                break;

            case CANCEL_DOWNLOAD_MENU_ID:
                // Cancelling needs a bound cache service; without one nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(which);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }

                break;

            // Play and resume both go through playTrackAt, which sets the index and sends a play
            // action for it.
            case PLAY_MENU_ID:
            case RESUME_MENU_ID:
                playTrackAt(which);

                Analytics.logEvent("Audio", "Play", "Audio283240");
                break;

            case PAUSE_MENU_ID:
                // Pause and stop act only on the row the service is playing from this list; for
                // any other row they do nothing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                    audioService.startPosition = 0;
                    audioService.setStopAfterCurrent(false);

                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }

                break;

            case STOP_MENU_ID:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                    audioService.startPosition = 0;
                    audioService.setStopAfterCurrent(false);

                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                break;

            // Rewind seeks to 0 when this row is the playing track and resets the row's stored
            // progress in the cache; the list redraws only when one of these happened.
            case REWIND_MENU_ID:
                if ((audioService != null) && (playlist != null)) {
                    boolean updateList = false;

                    // See whether the current playlist is playing this track
                    boolean isSameAudio = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(which);

                    if (isSameAudio) {
                        audioService.startPosition = 0;
                        audioService.setStopAfterCurrent(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(which), 0);
                        }

                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(which), 0);
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case DELETE_MENU_ID:
                // Delete a stream from cache.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(which);
                    if (item != null) {
                        // Deleting goes through the cache service directly when it is bound, or
                        // through a DELETE intent otherwise.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI",
                                    item.url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(item.url);
                        }
                    }
                }

                break;

            default:
                // Unknown groups go to the superclass, whose answer is returned; every handled
                // group returns true.
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned with an icon when shareInMenu is set, else removed. The refresh
        // item stays only while needsRefresh is set, and a spinner start deferred by
        // startRefreshSpinner is replayed here now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // performed marks items fully handled here; the shuffle items leave it false so the
        // superclass sees them too, and the repeat items count as handled only when a playlist
        // exists.
        boolean performed = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());

                    startService(i);
                }

                performed = true;
                break;
            case R.id.refresh:
                // The list position is saved before the rebuild so refreshTrackList can scroll
                // back to it when the new list arrives.
                saveListPosition();

                refreshPlaylistFromFiles();

                Analytics.logEvent("Audio", "Refresh", "Audio283240");

                performed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // This entry always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                performed = true;
                break;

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

            // Share prefers what a prepared service is playing: its now-playing text, plus the URL
            // if shareable. Otherwise the current track of this list is described by
            // buildTrackLabel, and an empty result falls back to the app name.
            case R.id.share:
                String shareText = "";

                if ((audioService != null) && (audioService.isPrepared())) {
                    // Service is up. Get the current title.
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isUrlShareable()) {
                        // Append the URL to the string.
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Nothing is playing, so share what is
                    // in the viewer and highlighted.
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                performed = true;
                break;

            default:
                break;
        }

        if (performed || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and checks the submenu entries matching the current modes;
        // any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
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
        // The sound is set only when the first result is a grant, using the stored track index.
        // The stored request is cleared afterwards in every case, including codes passed to the
        // superclass.
        switch (requestCode) {
            case RINGTONE_MENU_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_MENU_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_MENU_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stops the blink and forces the time visible, so a stop during the hidden phase does not
     * leave it hidden; it needs both the timer and the time view.
     */
    private void resetBlinker() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();

            // Show the label.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinker() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the views from the trackInfo* fields,
     * hiding the heading, divider and text of each empty section; for the progress dialog it
     * starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView view;
        View lineView;
        View headingView;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Without the flag the dialog keeps its previous contents; showTrackInfoDialog
                // sets it, or it is restored with the instance state.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Set the track info.
                    view = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String title = trackInfoTitle;

                        // A null or empty title is shown as the no-title text rather than left
                        // blank.
                        if ((title == null) || (title.length() <= 0)) {
                            title = getString(R.string.track_has_no_title);
                        }

                        view.setText(title);
                    }

                    // Each optional section has a heading, a divider line and a text, shown or
                    // hidden together; album, year, stream figures and description below follow
                    // the same pattern.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    String artist = trackInfoArtist;
                    if (artist != null && artist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    String album = trackInfoAlbum;
                    if ((album != null) && (album.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(album);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    final String year = trackInfoYear;
                    if ((year != null) && (year.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(year);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    final String shoutcast = trackInfoShoutcast;
                    if ((shoutcast != null) && (shoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(shoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    final String description = trackInfoDescription;
                    if ((description != null) && (description.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(description);
                            view.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would be limited by the old content height.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                Runnable scrollViewRunner = new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };

                                scrollView.post(scrollViewRunner);
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // The fetcher depends on the item. Live streams use HtmlFetchTask, unless the same
                // URL produced nothing last time. Assets use AssetFetchTask on a file descriptor.
                // Everything else uses CacheFetchTask. Every path ends in showTrackInfoDialog or
                // Audio283240_TrackInfoCallback, which remove this progress dialog. Because
                // onPrepareDialog runs on every showDialog, each request starts a new fetch.
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Streams can contain shoutcast info.
                        // Check that we have not already tried this URL and gotten nothing.
                        if (isDifferentFromLastHtml(item.url)) {
                            HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio283240_MetadataListener(this, item));
                            trackInfoTask = htmlTask;
                            htmlTask.execute(item.url);
                            return;
                        }

                        // Don't fetch, but show the dialog.
                        showTrackInfoDialog(item, StreamMetadata.empty());
                        return;
                    }

                    if (item.isAsset()) {
                        AssetFetchTask assetTask = new AssetFetchTask(new Audio283240_TrackInfoCallback(this, item));
                        trackInfoTask = assetTask;

                        try {
                            String assetName = item.url;
                            // Assets are opened relative to the playlist folder: folder "audio"
                            // and url "a.mp3" give "audio/a.mp3", while a null or empty folder
                            // uses the url alone.
                            String subFolder = playlist.folder;

                            // Fix the asset path.
                            String assetPath = (subFolder != null && !"".equals(subFolder))
                                    ? subFolder + "/" + assetName
                                    : assetName;

                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch below then shows the dialog without stream
                            // data.
                            assetTask.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;

                            // Clear the current pending track info item.
                            pendingTrackInfoItem = null;

                            // The dialog is still shown, with empty metadata, so the progress
                            // dialog does not stay up.
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, StreamMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Anything that is neither a live stream nor an asset is read through the
                    // cache fetcher by its URL.
                    CacheFetchTask cacheTask = new CacheFetchTask(new Audio283240_TrackInfoCallback(this, item));
                    trackInfoTask = cacheTask;
                    cacheTask.execute(item.url);
                    return;
                }

                // With no pending item there is nothing to fetch, so the progress dialog is taken
                // down with an unable-to-get-track-info toast.
                if (mainHandler != null) {
                    mainHandler.post(new Audio283240_TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled and the references cleared; the service itself was already
        // unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshTrackList can restore it later.
        saveListPosition();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from the stopped state, an expandable list is refreshed according to the manager's
        // last status: EXPANDED rebuilds from the resources, SAVED reloads the file if older than
        // one day, and other states do nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio283240_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromFiles();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is pending; onCreate takes its presence as a
        // reason to treat track info as pending.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A bind is requested only once until onStop clears the flags; BIND_AUTO_CREATE creates the
     * service if needed. Each receiver is registered only if absent and is unregistered and nulled
     * in onStop, keeping start and stop balanced.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Connect to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while not bound; cacheConnection configures it
        // once connected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists every playback action AudioServiceReceiver distinguishes; an action
        // missing here would never reach it.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.STATE_CHANGED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.POSITION_CHANGED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.TRACK_CHANGED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283240.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Brings the controls up to date from any already connected service; the connection
        // callback repeats this once the bind completes.
        updatePlayerUi();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * currently playing track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service list that is neither this one by matches nor the same playlist as the new one
        // makes this return without touching the service. Otherwise the new list gets the
        // service's current track and playback state and becomes the service's list; with no
        // service list it is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept if it still points at the item being played;
                    // otherwise the item is looked up in the new list, first as an item and then
                    // by URL, so a track at index 3 that moved to 5 after expansion is found at 5.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * The index is set on the playlist even when nothing plays. Playback needs an adapter item at
     * that index and a bound service; the whole playlist is handed over, with the index in the
     * play intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = (adapter != null) ?
                adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setStopAfterCurrent(false);

            // Start the audio service with the appropriate intent.
            Intent i = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            i.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind, and the
            // connection callback then updates the controls; when bound, they update now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Sets the track title text.
     */
    private void setTrackTitle(String title) {
        // statusText changes even when no view is found, so the saved state and the receivers'
        // checks see the latest title.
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
        // An expandable list is saved unless the manager is already saving or expanding. Then the
        // cache check is cancelled, both services are unbound, the blinker is reset, all four
        // receivers are removed and the cached views cleared; onStart redoes the binding and
        // registration.
        super.onStop();

        if (playlistExpandable) {
            // Save the list now that it's shown.
            if (!Audio283240_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // disconnect from audio service
        if (serviceBound || bindRequested) {
            // Allow background playback.
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        // The connection starts the blink again for a paused track.
        resetBlinker();
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * serviceBound turns true in onServiceConnected; bindRequested marks a bind call made but
     * perhaps not yet connected, and both are cleared in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * On connect the cache service is taken from the binder's reference, pointed at the adapter's
     * cache file, and a merge of this screen's cache data file is scheduled.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile(PlaylistAdapter.AUDIO_CACHE_FILE);
            cacheService.scheduleMerge("Audio283240_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * Set in onCreate; every receiver in this activity is registered and unregistered through it,
     * so they only see broadcasts sent within the app process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;

    // Broadcast Receivers
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Toggled by the blink runnable; the next tick shows the time when true and hides it when
     * false.
     */
    private boolean blinkVisible = false;

    /* Connect to the audio service */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connect the controls are refreshed, a paused track of this list starts blinking, and
        // the playlists are reconciled: a non-empty service list that is the same playlist is
        // adopted here, while an empty or missing one is replaced by this screen's list. Pending
        // auto-play is then honoured.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update UI
            updatePlayerUi();

            if (audioService != null) {
                if ((isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Paused)) {
                    // Blink the time while paused.
                    startBlinker();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Are we already playing this playlist?
                if ((servicePlaylist != null) &&
                        (servicePlaylist.size() != 0)) {
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        // Use the service's playlist.
                        playlist = servicePlaylist;
                        // From here this screen and the service hold the same Playlist object, so
                        // changes made through one are seen through the other.
                        audioService.startPosition = 0;
                        audioService.setStopAfterCurrent(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Not yet set. Set it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setStopAfterCurrent(false);
                }

                // Unlike refreshTrackList, auto-play here starts whatever state the service is in.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Restore the icons.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Accent and icon colours start at a fixed default until applyToolbarTheme replaces them.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Flips the current time's visibility on each tick; startBlinker starts it when a track pauses
     * and resetBlinker stops it and makes the time visible again.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility((blinkVisible) ?
                                View.VISIBLE : View.INVISIBLE);

                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Synchronizes the cache states of the playlist items.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Set by the receiver before execute; the task reads the playlist and both services
         * through it.
         */
        Audio283240 activity;

        /**
         * Walks every playlist item on a background thread, stopping early when cancelled, and
         * corrects cache records that no longer match storage or playback; the result tells
         * onPostExecute whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Being offline counts the same as a missing file: both turn a downloaded record
                // back to not downloaded.
                boolean online = NetworkUtils.isAvailable();
                boolean cacheStreamingMusic = NetworkUtils.isCacheStreamingEnabled();

                if (activity.audioService != null) {
                    // See whether the current playlist is playing
                    boolean isPlayingCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared against each row
                    // instead of the service's current item.
                    AudioItem currentItem = isPlayingCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        boolean isCurrentItem = item.isSameItem(currentItem);

                        if (activity.cacheService.isAvailable(url)) {
                            // Make sure the item has not been cleared
                            // and is really downloaded.
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A downloaded record whose file is missing, or any downloaded record
                            // while offline, is set back to not downloaded; a record with
                            // DOWNLOADED status but no downloaded flag gets the flag if online
                            // with the file present, otherwise its status resets to NONE.
                            if (cacheItem.downloaded) {
                                if (!(online && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                    // The file was deleted from storage at some point.
                                    activity.cacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (online && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheStatus.NONE);
                                }

                                changed = true;
                            }

                            // Sync up cache state.
                            CacheItem.CacheStatus cacheState = cacheItem.status;

                            // A QUEUED record is queued for download again when cache streaming is
                            // on; separately, a record left as PLAYING or STREAMING for a track
                            // that is not currently playing from this list is set to STOPPED.
                            if (cacheStreamingMusic &&
                                    (cacheState == CacheItem.CacheStatus.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.url);
                                }
                            } else if (((cacheState == CacheItem.CacheStatus.PLAYING) ||
                                    (cacheState == CacheItem.CacheStatus.STREAMING))
                                    && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                activity.cacheService.setItemState(url, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // See if this stream is currently playing.
                        if (isPlayingCurrentPlaylist && isCurrentItem) {
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheStatus.PLAYING);
                                }

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(url, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked, with the same rules
                    // as above; playback states are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;

                        if (activity.cacheService.isAvailable(url)) {
                            // Make sure the item has not been cleared
                            // and is really downloaded.
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // Is it downloaded?
                            if (cacheItem.downloaded) {
                                if (online && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setItemDownloaded(url, false);
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (online && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheStatus.NONE);
                                }
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the main thread; nothing is redrawn after a cancel or when no record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The latest cache check, replaced on each cache broadcast and cancelled in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
}
