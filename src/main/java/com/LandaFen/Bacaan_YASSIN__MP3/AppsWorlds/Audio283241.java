package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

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
import android.text.format.DateUtils;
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

import com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioService.PlaybackState;
import com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.CacheItem.CacheStatus;
import com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Playlist.RepeatMode;
import com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the bar's buttons and, through the adapter built in
 * updateAdapter, as its track and menu listener, so row taps arrive in onTrackSelected and row
 * menus in onCreateTrackContextMenu.
 */
public class Audio283241
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistTrackListener,
        PlaylistAdapter.PlaylistMenuListener {
    /**
     * Dialog ids for the managed-dialog calls: showDialog(DIALOG_PROGRESS) starts a track info
     * fetch from onPrepareDialog, and the fetched result is then shown with DIALOG_TRACKINFO.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; storage
     * permission requests use the action numbers 1 to 3 as their codes, so this value stays apart
     * from them.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected;
     * bindRequested marks a bindService call already made, and onStop clears both so the next
     * onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Taken from the binder on connection and cleared only in onDestroy, so between onStop and the
     * next connection it can still point to the service after the binding is gone; playTrack
     * checks serviceBound to decide whether it must bind again.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private Playlist playlist;
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * toolbarColor keeps the last background colour from onToolbarSwatchReady; playingColor and
     * accentColor start from the same constant and are replaced by applyToolbarColors, which
     * onCreate calls at its end.
     */
    private int toolbarColor;
    private int playingColor = -536870913;
    private int accentColor = -536870913;

    /**
     * True when the track resources describe a playlist that the manager service has to load or
     * expand; it decides between building the list in onCreate and loading it through
     * startPlaylistLoad, and it is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service are present; onCreate sets it
     * false, and onServiceConnected and updateAdapter clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * needRefreshAction keeps the refresh item in the options menu; refreshItem is that item, or
     * null before the menu exists or when the entry was removed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is asked for while refreshItem is still null;
     * onCreateOptionsMenu starts the animation then, and the flag survives recreation through the
     * saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * The inflated layout of the track info dialog, set in onCreateDialog and read by
     * onPrepareDialog, updateTrackInfoViews and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel; it is saved and
     * restored with the instance state, and onCreate takes it into account when choosing the
     * playlist age limit.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info the progress dialog is fetching; it stays set from the context menu
     * choice until showTrackInfo, resetTrackInfo, a cancel or onDestroy clears it, and it is saved
     * as a parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Compared with a live stream's URL before its metadata is fetched: an equal value skips the
     * fetch and shows empty metadata. It is saved and restored with the instance state, and
     * volatile makes any write to it visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * null when no fetch is running.
     */
    TrackInfoTask infoTask;
    /**
     * The texts the info dialog shows, filled by fillTrackInfo and saved with the instance state
     * so the dialog can be rebuilt after recreation; trackInfoScrollY is the dialog's scroll
     * offset, restored after layout.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private AudioCacheService cacheService;

    /**
     * Switches for the context menu entries. All start true here, and both
     * onCreateTrackContextMenu and onContextItemSelected test them, so turning one off hides its
     * entry and also ignores a selection of it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInOptionsMenu = true;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The permission flow's parked request: action is 1, 2 or 3 for ringtone, notification or
     * alarm, index is the playlist row, and -1 in both means nothing is pending. They carry the
     * request across the write-settings screen and the storage permission prompt.
     */
    private int pendingPermissionAction = -1;
    private int pendingPermissionIndex = -1;
    /**
     * The last started cache sync; AudioCacheServiceReceiver cancels it before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The visibility the next blink tick applies to the current time view: true shows it, false
     * hides it.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so work posted to it runs on the thread that built the activity;
     * showTrackInfo and the asset fetch error path post through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none;
     * onServiceConnected or updateAdapter uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Looked up lazily in onCreate; -1 means not yet resolved.
     */
    int appNameResId = -1;

    // Service Connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on every binding of AudioService. It first redraws the bar from the service's
        // state, then reconciles playlists: a non-empty service playlist that isSamePlaylist as
        // the activity's replaces the activity's object, so both work on one list and one current
        // index, while a null or empty service playlist receives the activity's list. A non-empty
        // service playlist for a different list is left alone. Finally any pending autoplay runs
        // and both mode icons are redrawn.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Audio283241.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio283241.this.serviceBound = true;

            Audio283241.this.updatePlayerControls();

            if (Audio283241.this.audioService != null && isCurrentPlaylistPlaying()) {
                if (Audio283241.this.audioService.getPlaybackState() == PlaybackState.Paused)
                    if (Audio283241.this.blinkTimer != null)
                        Audio283241.this.blinkTimer.start();
            }

            if (Audio283241.this.playlist != null && Audio283241.this.audioService != null) {
                Playlist serviceList = Audio283241.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Audio283241.this.playlist.isSamePlaylist(serviceList)) {
                        Audio283241.this.playlist = serviceList;
                        Audio283241.this.audioService.startPosition = 0;
                        Audio283241.this.audioService.setStopAfterCurrent(false);

                        // The adapter is given the adopted object so its rows read the same list
                        // and current index that the service uses.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio283241.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    Audio283241.this.audioService.setPlaylist(Audio283241.this.playlist);
                    Audio283241.this.audioService.startPosition = 0;
                    Audio283241.this.audioService.setStopAfterCurrent(false);
                }
                // An explicit AutoPlayTrack index wins over pendingAutoPlay; for example
                // AutoPlayTrack 3 plays row 3 and clears both, so a later updateAdapter does not
                // start playback again. Both need a playlist, since this block is skipped while
                // this.playlist is still null.
                if (Audio283241.this.autoPlayTrack >= 0) {
                    Audio283241.this.playTrack(Audio283241.this.autoPlayTrack);
                    Audio283241.this.autoPlayTrack = -1;
                    Audio283241.this.pendingAutoPlay = false;
                }
                else if (Audio283241.this.pendingAutoPlay) {
                    Audio283241.this.playTrack(0);
                    Audio283241.this.pendingAutoPlay = false;
                }
            }

            Audio283241.this.updateShuffleIcon(Audio283241.this.getShuffleMode());
            Audio283241.this.updateRepeatIcon(Audio283241.this.getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio283241.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Each connection, including the new one after every onStart, points the cache service at
        // the adapter's cache file and schedules a merge of this activity's own
        // "Audio283241_cache.dat".
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio283241.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio283241.this.cacheBound = true;
            Audio283241.this.cacheService.setCurrentFile(PlaylistAdapter.AUDIO_CACHE_FILE);
            Audio283241.this.cacheService.scheduleMerge("Audio283241_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio283241.this.cacheBound = false;
        }
    };

    // blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the view: with timeVisible false the first tick hides it and sets
            // timeVisible true, so the next tick shows it again. resetTimeBlink stops the timer
            // and forces the view visible.
            if (Audio283241.this.currentTimeView != null) {
                Audio283241.this.currentTimeView.setVisibility(Audio283241.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                Audio283241.this.timeVisible = !Audio283241.this.timeVisible;
            }
        }
    });

    /**
     * Redraws the seek bar and current time from the service and reposts itself every 1000 ms
     * while the service reports playing, so the loop ends by itself on pause or stop. It is first
     * posted from updatePlayerControls; once onStop drops seekBar, the next run returns at once.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio283241.this.audioService == null)
                return;
            if (Audio283241.this.seekBar == null)
                return;

            int currentPosition = Audio283241.this.audioService.getCurrentPosition();

            // A position of -1 means the service has none to report, and the time then reads 0:00.
            if (currentPosition != -1) {
                Audio283241.this.seekBar.setProgress(currentPosition);
                Audio283241.this.setCurrentTime(TimeFormat.format(currentPosition));
            }
            else {
                Audio283241.this.seekBar.setProgress(currentPosition);
                Audio283241.this.setCurrentTime("0:00");
            }
            if (Audio283241.this.audioService.isPlaying()) {
                Audio283241.this.seekBar.postDelayed(Audio283241.this.progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio283241_activity_title);

        // The control bar is inflated from music_controls into the stub; with the inflated id set
        // to View.NO_ID the inflated root keeps whatever id its own layout gives it.
        // onToolbarSwatchReady looks up R.id.music_controls to colour the bar.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility; the other buttons only need this listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // The list uses a vertical LinearLayoutManager kept in layoutManager, which
        // saveScrollPosition and restoreScrollPosition read and scroll.
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameResId == -1)
            this.appNameResId = AppInfo.getAppNameResId(this);

        // true when the track info dialog was showing or being prepared
        boolean trackInfoRequested;
        // With saved state, the instance restores the info dialog texts, the status line and the
        // menu flags. trackInfoRequested becomes true when the dialog was showing or an item was
        // still being fetched, and onCreate uses it below to choose the playlist age limit.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRequested;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
                trackInfoRequested = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            trackInfoRequested = false;

        // A missing extra gives -1, so ordinary launches do not autoplay.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // onCreate clears pendingAutoPlay unconditionally, so autoplay after creation comes from
        // an AutoPlayTrack extra.
        this.pendingAutoPlay = false;

        // When the manager is idle, the playlist is either requested or built here. While the
        // manager is still loading or expanding for an earlier instance, no new request is sent,
        // and the result arrives as a broadcast to PlaylistManagerReceiver.
        if (!Audio283241_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio283241_track_types, R.array.Audio283241_track_files);

            // For an expandable list, this.playlist stays null until PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED delivers one, and the refresh item is kept in the menu.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                boolean startExpansion = !this.showingTrackInfo && !trackInfoRequested;
                // Normally the saved playlist may be up to 24 hours old. When the
                // track info dialog was showing or pending, 0 is passed instead.
                startPlaylistLoad(startExpansion ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built straight from the file, title, description and type
                // arrays, with the stored shuffle and repeat modes and the class name as its id,
                // and is shown at once through updateAdapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio283241/playlist_3";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio283241_track_files, R.array.Audio283241_track_titles, R.array.Audio283241_track_descriptions, R.array.Audio283241_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                this.playlist = tracksBuilder.build();

                updateAdapter();
            }
        } else {
            // On a fresh start the flags are computed here, while after recreation the restored
            // values stand. If an expansion is running the refresh animation is requested, and
            // since refreshItem is still null here this only sets startProgressWhenReady.
            if (savedInstanceState == null)
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio283241_track_types, R.array.Audio283241_track_files);

            if (Audio283241_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // to capture Volume presses while in activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, container);

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, container);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283241_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The share item is pinned to the action bar with its own icon when shareInOptionsMenu is set,
     * and removed otherwise. The refresh item is kept when needRefreshAction is set, and a refresh
     * animation requested before the menu existed starts now; otherwise the item is removed and
     * refreshItem cleared, so the animation helpers leave the menu alone.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareInOptionsMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady)
                startRefreshAnimation();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each entry carries its action in the group id and the row position in the item id, and
     * onContextItemSelected reads both back. A row whose item is null gets a generic header and no
     * track info entry, and nothing is added for an invalid position or when there is no playlist.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
            if (this.ringtoneEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // selected menu item belongs to the longpressed item, not necessarily
        // to the current media player item
        final int position = item.getItemId();
        // -1 is not a row position, so such an item goes to the superclass.
        if (position == -1)
            return super.onContextItemSelected(item);
        Intent intent = null;
        // Groups 1 to 4 and 6 come from onCreateTrackContextMenu, and groups 11 to 19 are handled
        // here as well. Any other group goes to the superclass; every handled group returns true
        // even when its checks end with nothing done.
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one path: without write-settings access the
            // request is parked and the system screen offered, and onActivityResult resumes it;
            // with access the storage permission is checked next. The group number becomes the
            // action number.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            // Sharing sends a plain-text ACTION_SEND with the row's now-playing text, falling back
            // to the listening_to string with the app name when that text is empty.
            case 4:
                if (!this.shareEnabled) break;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        String text = getNowPlayingText(audioItem);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            // The item is parked in pendingItem and the progress dialog shown; the dialog's
            // onPrepareDialog starts the fetch.
            case 6:
                AudioItem pitem = this.playlist != null ? this.playlist.getItem(position) : null;
                if (pitem != null) {
                    this.pendingItem = pitem;
                    showDialog(DIALOG_PROGRESS);
                }
                break;

            // Only cacheable, non-live items are downloaded. The download carries a PendingIntent
            // that starts AudioService with the PLAY action for this row, player type 0, the
            // playlist id, the manager's action prefix and the title when non-empty, plus a second
            // PendingIntent that makes the manager load "Audio283241_playlist.json".
            case 11: // download and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator, so a second
                        // download started soon after gets its own PendingIntent instead of the
                        // first one's, extras included.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYLIST_MANAGER_PREFIX", Audio283241_PlaylistManager.getActionPrefix());
                        if (title != null) {
                            if (!title.isEmpty())
                                autoPlayIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TITLE", title);
                        }
                        Intent fetchIntent = Audio283241_PlaylistManager.createLoadIntent(this, "Audio283241_playlist.json");
                        autoPlayIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), fetchIntent, 0));
                        PendingIntent autoStartIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoStartIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes to AudioCacheService as a DOWNLOAD intent with the URL,
                            // autoplay true and the PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url, false, true, autoStartIntent);
                            } else {
                                intent = new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY", true);
                                intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY_INTENT", autoStartIntent);
                                startService(intent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio283241");
                        } else
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download without playing: queued on the bound service, or sent as a DOWNLOAD intent
            // with autoplay false when unbound.
            case 12: // download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            intent = new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.cacheService.enqueueDownload(audioItem.url);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; while it is unbound this choice does
            // nothing.
            case 13: // cancel download
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                        this.cacheService.cancelDownload(audioItem.url);
                }
                break;
            // Both play from here and resume from here start the row through playTrack, which sets
            // the service's start position to 0.
            case 14: // play from here
            case 15: // resume from here
                playTrack(position);
                Analytics.logEvent("Audio", "Play", "Audio283241");
                break;
            // Pause and stop apply only when the long-pressed row is the current track of the
            // playlist the service holds; for any other row they do nothing.
            case 16: // pause
                if (this.audioService != null && this.playlist != null) {
                    boolean isPlaylistSelected = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean isTrackSelected = isPlaylistSelected && this.playlist.isCurrentIndex(position);
                    if (isTrackSelected) {
                        this.audioService.startPosition = 0;
                        this.audioService.setStopAfterCurrent(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if (this.audioService != null && this.playlist != null) {
                    boolean isPlaylistSelected = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean isTrackSelected = isPlaylistSelected && this.playlist.isCurrentIndex(position);
                    if (isTrackSelected) {
                        this.audioService.startPosition = 0;
                        this.audioService.setStopAfterCurrent(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the service's current track this seeks to 0 and also zeroes the stored progress
            // when the cache service is bound; for another row it only zeroes the stored progress,
            // and only when bound. The list is redrawn when either happened.
            case 18: // rewind to the start
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    boolean isPlaylistSelected = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (isPlaylistSelected && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setStopAfterCurrent(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)
                            this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletion goes to the bound cache service or, when unbound, as a DELETE intent with
            // the URL.
            case 19: // delete
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            intent = new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        } else
                            this.cacheService.deleteCache(audioItem.url);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Moves the playlist's current index to the row before anything else, so the selection changes
     * even when no service is there to play. With an adapter item and a service, it hands the
     * playlist to the service with start position 0 and stop-after-current off, then starts the
     * PLAY action with the row as TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null || this.audioService == null)
            return;

        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setStopAfterCurrent(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TRACK_INDEX", position);
        startService(intent);
        // Dropping the cached title view makes the next setTrackTitle look it up again.
        this.trackTitleView = null;
        // audioService is cleared only in onDestroy, so after onStop has unbound it this branch is
        // reachable. In that case the play intent is also used to rebind, and bindRequested
        // stops onStart from binding a second time.
        if (this.serviceBound) {
            updatePlayerControls();
        } else {
            this.bindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Row taps with a negative position are ignored; any other row plays and logs a Play event.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0)
            return;

        playTrack(position);

        Analytics.logEvent("Audio", "Play", "Audio283241");
    }

    // ***************************
    // Listeners and Receivers ***
    // ***************************

    private void setTrackTitle(String title) {
        // The text is stored even when no title view is found, so updatePlayerControls, the
        // broadcast handlers and onSaveInstanceState still see the last title.
        this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    /**
     * Like setTrackTitle, these look their views up on first use and keep them; onStop does not
     * clear these two fields.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(time);
    }

    /**
     * With the menu item present the action view expands now; without it the request is remembered
     * in startProgressWhenReady, which onCreateOptionsMenu and the saved state pick up. For
     * example a call from onCreate only sets the flag, and the menu then starts the animation.
     */
    private void startRefreshAnimation() {
        boolean deferred;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            deferred = false;
        } else
            deferred = true;
        this.startProgressWhenReady = deferred;
    }

    /**
     * Always clears the deferred request, so a stop before the menu exists also cancels a pending
     * start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null)
            MenuItemCompat.collapseActionView(this.refreshItem);
        this.startProgressWhenReady = false;
    }

    /**
     * True whenever the service holds the same playlist as the activity, whether it is playing,
     * paused or stopped; the receivers and controls use it to ignore a service busy with another
     * list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The seek bar is looked up on each call because onStop drops it, and without one nothing here
     * changes, buttons included. When the service holds this playlist the bar is enabled and, once
     * the player is prepared, its maximum is the duration and its progress the current position,
     * with the text fields and progress loop following. Otherwise the whole bar is reset to the
     * no-track state and the list redrawn.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // is not cached, no status is set, or the status is the no-track placeholder,
                    // so an error message or a title cleared by a broadcast is kept.
                    boolean isEmptyTitleOrPlaceholder = this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track));
                    if (isEmptyTitleOrPlaceholder)
                        setTrackTitle(this.audioService.getNowPlayingText());
                    int currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = this.audioService.getDuration();
                    setTotalTime(totalDuration != -1 ? TimeFormat.format(totalDuration) : "0:00");

                    // Only a playing service starts the once-a-second progress loop; a paused one
                    // shows a fixed position.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                // The listener is set again on each call. A user drag with a service present
                // updates the time text, but seeks the player only while the service still holds
                // this playlist, checked at the moment of the drag.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio283241.this.audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                Audio283241.this.audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows exactly one of the two buttons: pause when playing is true and the service holds this
     * playlist, play otherwise. For example playing true with the service on another list still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPauseButton = playing && isCurrentPlaylistPlaying();
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setVisibility(showingPauseButton ? View.GONE : View.VISIBLE);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setVisibility(showingPauseButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Acts only once the current time view has been looked up, and it does not reset timeVisible,
     * so the next blink continues from where the toggle stood.
     */
    private void resetTimeBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (this.blinkTimer != null)
            this.blinkTimer.start();
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, set before the SAVE
     * intent starts the service, with the file name as an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283241.PlaylistManager.action.SAVE", null, this, Audio283241_PlaylistManager.class);
        intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME", "Audio283241_playlist.json");
        Audio283241_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // hands the loaded playlist to the audio service, keeping the track the service is on
    private void syncServicePlaylist(Playlist playlist) {
        // Both callers have already set this.playlist to the loaded list, so a service list that
        // matches it needs no index work. Otherwise the service must hold the same playlist as the
        // loaded one, or nothing is handed over. The index then comes from the service's current
        // index when that slot still holds the service's current item, else from searching the
        // loaded list for the item and then its URL; for example a track at index 5 in the
        // service's list and 7 in the loaded one makes 7 current. An invalid result leaves the
        // loaded list's index alone.
        if (this.audioService != null && playlist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSamePlaylist(playlist))
                        return;
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1)
                                index = playlist.indexOfUrl(item.url);
                        } else
                            index = -1;
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The loaded list takes over the service's playback state and then replaces the
                // service's list with start position 0; when the service has no list at all it is
                // handed over directly.
                playlist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Called from CacheSyncTask's background thread; false when unbound or the name is null or
     * empty, otherwise whether the cache path for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    private boolean isDifferentFromLastHtml(String url) {
        // For example, with lastBadHtml null any non-null value counts as new; the same string as
        // lastBadHtml does not.
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * With non-empty metadata, the title gets the stream's song title after two line separators
     * when there is one, and the stream block lists online or offline status, listeners, peak,
     * maximum and bitrate on separate lines. Null or empty metadata gives the bare item title and
     * an empty block. Artist, album and year are set empty in both cases, so the dialog hides
     * those sections, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + separator + separator + metadata.getSongTitle()
                    : item.title;
            shoutcast = getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and item first, so a late cancel of the progress dialog finds no task and
     * does nothing. The dialog swap is posted through the handler so it runs on the handler's
     * thread whichever thread calls this; showing DIALOG_TRACKINFO then runs onPrepareDialog,
     * which needs showingTrackInfo already true and the scroll offset at 0.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;

        if (this.handler != null)
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, metadata);
                    Audio283241.this.trackInfoScrollY = 0;
                    Audio283241.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                }
            });
    }

    // Used by the track info classes (TrackInfoCallback, TrackInfoRunnable): the end-of-fetch
    // reset that showTrackInfo does first.
    void resetTrackInfo() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    /**
     * Resets the dialog's stored scroll offset so the next display starts at the top.
     */
    void prepareTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    // Fills an existing track info view as onPrepareDialog does, without the scroll restore.
    void updateTrackInfoViews() {
        if (this.trackInfoView == null)
            return;
        TextView twv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (twv != null)
            twv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                    this.trackInfoTitle : getString(R.string.track_has_no_title));
        // Each row lists the heading, line and text view ids of one section, in the same order as
        // texts; a section is shown when its text is non-empty and hidden otherwise. For example
        // an empty year hides all three year views.
        int[][] ids = new int[][] {
                {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}
        };
        String[] texts = new String[] {this.trackInfoArtist, this.trackInfoAlbum, this.trackInfoYear,
                this.trackInfoShoutcast, this.trackInfoDescription};
        for (int i = 0; i < texts.length; i++) {
            boolean shown = texts[i] != null && texts[i].length() > 0;
            for (int id : ids[i]) {
                View v = this.trackInfoView.findViewById(id);
                if (v != null)
                    v.setVisibility(shown ? View.VISIBLE : View.GONE);
            }
            TextView tv = (TextView) this.trackInfoView.findViewById(ids[i][2]);
            if (tv != null && shown)
                tv.setText(texts[i]);
        }
    }

    /**
     * The activity's list is shuffled on every switch to SHUFFLE. The service's list takes the
     * mode too, but is shuffled itself only when there is no activity list or its tracks differ
     * from the activity's. The mode name is committed to the getPrefs file, and a toast is shown
     * only for a non-empty message; menu choices pass null.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        Playlist serviceList = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                if (this.playlist == null || !serviceList.hasSameTracks(this.playlist))
                    serviceList.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Repeat goes to the service, the activity's list, the icon and the stored preference; unlike
     * shuffle, nothing is reordered.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The stored preference wins: loadRepeatMode returns a mode, OFF when none was saved, whenever
     * getPrefs gives a non-null object. The playlist, service and OFF fallbacks apply only when it
     * returns null; getShuffleMode follows the same order.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf turns the saved name back into the enum, so a stored string must be one of its
     * constant names.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        return repeatMode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

        return shuffleMode;
    }

    /**
     * The modes live in this named preferences file, which every activity using the same name
     * shares, while scroll and track positions go to getPreferences, a file kept per activity
     * class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager to load "Audio283241_playlist.json", passing the age limit as
     * MAX_AGE_MILLISECS; its answer is handled by PlaylistManagerReceiver, where
     * PLAYLIST_NOT_LOADED leads to refreshPlaylist.
     */
    private void startPlaylistLoad(long ageLimit) {
        Intent fetchIntent = new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283241.PlaylistManager.action.LOAD", null, Audio283241.this, Audio283241_PlaylistManager.class);
        fetchIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME", "Audio283241_playlist.json");
        // The age limit is in milliseconds. DAY_IN_MILLIS is 24 hours.
        fetchIntent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(fetchIntent);
    }

    /**
     * The result code is ignored and access is rechecked with canWriteSettings instead. With
     * access and a parked request, the flow continues to the storage permission check; without
     * access the parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (this.pendingPermissionAction != -1
                            && this.pendingPermissionIndex != -1) {
                        checkStoragePermissionAndSet(this.pendingPermissionAction, this.pendingPermissionIndex);
                    }
                }
                else {
                    this.pendingPermissionAction = -1;
                    this.pendingPermissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.play:
                // Play needs the service: it hands over the playlist and starts at the list's
                // current index, or 0 with no list. Pause and stop are forwarded to the service as
                // intents.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Analytics.logEvent("Audio", "Play", "Audio283241");
                }
                break;
            case R.id.pause:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service holds this playlist, next and previous go to it as intents;
            // otherwise only the list's current index moves, nothing starts playing, and the rows
            // are redrawn to show the new selection.
            case R.id.next:
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                else {
                    if (this.playlist != null) {
                        this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.prev:
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                else {
                    if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE starting from the mode getShuffleMode
            // reports, with a toast naming the new state.
            case R.id.indicator_shuffle:
                {
                    ShuffleMode mode = getShuffleMode();
                    boolean sequential = mode == ShuffleMode.SEQUENTIAL;
                    setShuffleMode(sequential ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL, sequential ?
                            getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Each press moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            case R.id.indicator_repeat:
                {
                    RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Ticks the submenu entries that match the stored modes before the menu opens; a repeat mode
     * other than ONE_TRACK or ALL_TRACKS ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu sm = shuffleModeItem.getSubMenu();
            if (sm != null) {
                boolean isSequential = getShuffleMode() == ShuffleMode.SEQUENTIAL;
                MenuItem checked = sm.findItem(isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null)
                    checked.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu sm = repeatModeItem.getSubMenu();
            if (sm != null) {
                RepeatMode mode = getRepeatMode();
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
                MenuItem checked = sm.findItem(itemId);
                if (checked != null)
                    checked.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first, so that updateAdapter scrolls back to the same
            // row when the expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                refreshPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio283241");
                handled = true;
                break;

            // The repeat entries are handled only with a playlist present; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // With a prepared service the message is listening_to with its now-playing text,
            // unless that is empty or the placeholder, followed by the URL when the current item
            // allows sharing it. Without one it comes from the list's current item, and an empty
            // result falls back to the app name.
            case R.id.share:
                {
                    String message = "";
                    if (this.audioService != null && this.audioService.isPrepared()) {
                        String trackTitle = this.audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0
                                && !trackTitle.equals(getString(R.string.no_track)))
                            message = getString(R.string.listening_to, trackTitle);

                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isUrlShareable()) {
                            if (message.length() > 0)
                                message += " ";
                            message += audioItem.url;
                        }
                    }
                    else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        message = getNowPlayingText(this.playlist.getCurrentItem());
                    }
                    if (message.length() == 0)
                        message = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                }
                handled = true;
                break;

            // The shuffle entries do not set handled, so the superclass still sees them after the
            // mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Registers a list built without tracks, carrying this activity's path, source, modes and id,
     * as the manager's current playlist, then asks the manager to EXPAND it from the four resource
     * arrays and save the result to "Audio283241_playlist.json". PLAYLIST_EXPANDED, or an ERROR
     * with status ERROR_EXPANDING, stops the refresh animation started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283241.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283241_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio283241/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio283241_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283241_track_files);
        intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283241_track_titles);
        intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283241_track_descriptions);
        intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283241_track_types);
        intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME", "Audio283241_playlist.json");
        intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Saving on pause stores the scroll row before the activity can be stopped or destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
    }

    /**
     * The first fully visible row is stored, or 0 when no row is fully visible; with a playlist,
     * the player state name and current index are stored beside it in this activity's preferences.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to 0 when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(index);
        }
    }

    /**
     * The adapter is created once with this activity as context and both listeners, and later
     * calls only swap its playlist; the scroll row is restored every time. Autoplay then runs when
     * the service is stopped, or paused on a different list: isStopped() || (isPaused() &&
     * !isSameList). For example a service paused on this same list is left alone, and
     * autoPlayTrack is cleared anyway.
     */
    private void updateAdapter() {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null)
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio283241));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        restoreScrollPosition();

        if (this.playlist != null && this.audioService != null) {
            // the audio service may not be running when the playlist is first
            // loaded, so autoplay is also checked when the service connects
            if (this.autoPlayTrack >= 0) {
                boolean isSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameList) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.pendingAutoPlay)
                    return;
                boolean isSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameList) {
                    playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Before API 23 there is no separate write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Parks the request, then asks the user to confirm: OK opens the system write-settings screen
     * for the package named in the URI, with the result coming back to onActivityResult, while
     * Cancel or dismissing the dialog drops the parked request. showConfirmDialog passes the same
     * listener to both buttons, hence the switch on which.
     */
    private void requestWriteSettingsPermission(int action, int index) {
        this.pendingPermissionAction = action;
        this.pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            Audio283241.this.pendingPermissionAction = -1;
                            Audio283241.this.pendingPermissionIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Audio283241.this.pendingPermissionAction = -1;
                    Audio283241.this.pendingPermissionIndex = -1;
                }
            });
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For an expandable list returning to the foreground, the ad helper is reset and the manager's
     * status decides: EXPANDED runs a new expansion, SAVED loads the saved copy with a one-day
     * limit, and any other status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio283241_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The info dialog's scroll offset is read from the live scroll view only while the dialog is
     * showing; otherwise no offset is written and onCreate restores 0. The texts, status and menu
     * flags are written every time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View svw = this.trackInfoView.findViewById(R.id.scrollview);
            if (svw != null) {
                this.trackInfoScrollY = svw.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs on each showDialog call. For the info dialog it fills the title and five sections from
     * the trackInfo fields, showing a section with its text when the field is non-empty and hiding
     * its heading, line and text otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACKINFO:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView twv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (twv != null)
                        twv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle : getString(R.string.track_has_no_title));
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out; it
                            // is restored only when a description is shown.
                            final ScrollView svw = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (svw != null)
                                svw.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        svw.scrollTo(0, Audio283241.this.trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Each display with a pendingItem starts one fetch: live streams go to HtmlFetchTask
            // with a MetadataListener, assets to AssetFetchTask with the asset's file descriptor,
            // and anything else to CacheFetchTask with the URL. The task is kept in infoTask so
            // the dialog's cancel can stop it.
            case DIALOG_PROGRESS:
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Live streams fetch fresh stream metadata only when the URI differs from
                    // lastBadHtml; otherwise the dialog opens with the empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.url)) {
                            HtmlFetchTask task = new HtmlFetchTask(new MetadataListener(this, item));
                            this.infoTask = task;
                            task.execute(item.url);
                            break;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        break;
                    }
                    if (item.isAsset()) {
                        AssetFetchTask task = new AssetFetchTask(new TrackInfoCallback(this, item));
                        this.infoTask = task;
                        try {
                            String uri = item.url;
                            String folder = this.playlist.folder;
                            // A non-empty playlist folder is prefixed: folder "audio" and URL
                            // "a.mp3" open "audio/a.mp3", while a null or empty folder opens
                            // "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null)
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                        }
                        break;
                    }
                    CacheFetchTask task = new CacheFetchTask(new TrackInfoCallback(this, item));
                    this.infoTask = task;
                    task.execute(item.url);
                    break;
                }
                // With no item to fetch, the progress dialog is removed and a toast is shown.
                if (this.handler != null)
                    this.handler.post(new TrackInfoErrorRunnable(this));
                break;
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; the progress dialog
     * is removed after each fetch or cancel, so it is rebuilt each time, while the info layout is
     * inflated when the info dialog is created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACKINFO:
                // trackInfoView keeps the inflated layout so the prepare and save steps can reach
                // its views.
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info,
                                null);

                // OK and cancel both clear showingTrackInfo, so a recreated instance does not try
                // to show the dialog again.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio283241.this.showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio283241.this.showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only has an effect while a fetch task exists. showTrackInfo
                        // (or resetTrackInfo) clears the task once the fetch has finished.
                        if (Audio283241.this.infoTask != null) {
                            Audio283241.this.infoTask.cancel(true);
                            Audio283241.this.infoTask = null;
                            Audio283241.this.pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    /**
     * A running fetch is cancelled and the item dropped, and audioService is cleared here, the one
     * place where that happens.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * The audio binding uses a START intent with player type 0. The four local receivers are each
     * registered only when their field is null, so a repeated onStart does not register twice, and
     * onStop unregisters and clears them. The bar is then redrawn with whatever service reference
     * is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        // bindRequested blocks repeated bind attempts until the connection arrives or onStop
        // resets it.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound)
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.STATE_CHANGED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.POSITION_CHANGED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.TRACK_CHANGED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283241.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        updatePlayerControls();
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding. Then the
     * cache sync is cancelled, the services unbound, the blink stopped, the receivers removed and
     * the title view and seek bar dropped, so broadcasts and the progress loop stop reaching the
     * bar.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio283241_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A binding still waiting for its connection is undone too; bindRequested is reset
        // together with it.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        // The connection starts the blink again for a paused track.
        resetTimeBlink();
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * SEQUENTIAL and any other mode show the plain shuffle icon in the accent colour; SHUFFLE
     * keeps the current drawable and only tints it with the playing colour.
     */
    private void updateShuffleIcon(ShuffleMode state) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (state) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.playingColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS use the same repeat drawable and differ only in tint, accent for OFF and
     * playing colour for ALL_TRACKS; ONE_TRACK switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(RepeatMode state) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (state) {
                case OFF:
                    repeatButton
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.playingColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.playingColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A background of -1 leaves the control bar's colour alone; the text colour is passed on, with
     * -1 again meaning the theme's.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    /**
     * With textColor -1 the playing colour comes from the toolbar theme when the attribute
     * resolves, and otherwise stays what it was. The accent colour starts as the playing colour
     * and is then replaced by the theme's secondary text colour, with the playing colour passed as
     * its second argument. Play, pause, previous, next and the three texts get the playing colour;
     * shuffle and repeat get the accent colour.
     */
    private void applyToolbarColors(int textColor) {
        int argbValue = textColor;
        if (argbValue == -1) {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                argbValue = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, theme));
                this.playingColor = argbValue;
            }
        }
        else
            this.playingColor = argbValue;
        this.accentColor = this.playingColor;
        {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
                this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, theme), this.playingColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.playingColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.playingColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(this.playingColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.playingColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.playingColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.playingColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(this.playingColor);
    }

    /**
     * Without a TelephonyManager the device is treated as having telephony; otherwise any phone
     * type other than NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            return true;
    }

    /**
     * Neither RINGTONE_SET nor ERROR leads to any action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.ERROR".equals(action)) {
                // errors are not reported here
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED adopts the manager's playlist, reapplies the stored
     * modes, syncs the service, redraws, saves the list again and refreshes the bar. NOT_LOADED
     * starts an expansion. EXPANDED adopts the list the same way but without saving or a bar
     * refresh, and stops the refresh animation; ERROR stops it only for ERROR_EXPANDING.
     * PLAYLIST_SAVED is received but changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283241.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // wasPlaying has to be read before the list is replaced, because it compares the
                // service's list against the previous activity list; it is also true when the
                // service has no list at all.
                boolean wasPlaying = Audio283241.this.audioService != null &&
                        (Audio283241.this.audioService.getPlaylist() == null || Audio283241.this.audioService.getPlaylist().isSamePlaylist(Audio283241.this.playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio283241_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The manager's object is used as it is, and the stored modes are written over
                    // whatever modes it carried.
                    Audio283241.this.playlist = playlist;
                    Audio283241.this.playlist.repeatMode = repeatMode;
                    Audio283241.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio283241.this.playlist);
                    updateAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (wasPlaying) {
                        Audio283241.this.audioService.setPlaylist(Audio283241.this.playlist);
                        Audio283241.this.audioService.startPosition = 0;
                    }
                    updatePlayerControls();

                    if (Audio283241.this.audioService != null && Audio283241.this.isCurrentPlaylistPlaying()
                            && Audio283241.this.audioService.getPlaybackState() == PlaybackState.Paused)
                        startTimeBlink();
                }
            } else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // refreshPlaylist expands the list from the resource arrays and also starts the
                // refresh animation.
                refreshPlaylist();
            } else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283241.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlaying = Audio283241.this.audioService != null &&
                        (Audio283241.this.audioService.getPlaylist() == null || Audio283241.this.audioService.getPlaylist().isSamePlaylist(Audio283241.this.playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio283241_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio283241.this.playlist = playlist;
                    Audio283241.this.playlist.repeatMode = repeatMode;
                    Audio283241.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio283241.this.playlist);
                    updateAdapter();
                    updateModeIcons();
                    if (wasPlaying) {
                        Audio283241.this.audioService.setPlaylist(Audio283241.this.playlist);
                        Audio283241.this.audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283241.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent
                        .getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A cache change or a loaded cache brings the rows in line with it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache states, so the change itself redraws them; the sync redraws
            // only for the records it mends.
            if (Audio283241.this.recyclerView != null && Audio283241.this.recyclerView.getAdapter() != null)
                Audio283241.this.recyclerView.getAdapter().notifyDataSetChanged();
            // A previous sync is cancelled before the new one starts, and the activity reference
            // is set before execute because doInBackground reads everything through it.
            if (Audio283241.this.cacheTask != null)
                Audio283241.this.cacheTask.cancel(true);
            Audio283241.this.cacheTask = new CacheSyncTask();
            Audio283241.this.cacheTask.activity = Audio283241.this;
            Audio283241.this.cacheTask.execute();
        }
    }

    /**
     * Every broadcast is ignored while the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            // STATE_CHANGED carries the state name, turned back into the enum. Preparing shows the
            // new title and the pause button with position 0; Stopped resets the bar and clears a
            // real title to an empty string; Playing redraws the whole bar, which restarts the
            // progress loop; Paused shows play and starts the blink. Every state then redraws the
            // rows.
            if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.STATE");
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (Audio283241.this.audioService != null)
                            setTrackTitle(Audio283241.this.audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (Audio283241.this.seekBar != null)
                            Audio283241.this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (Audio283241.this.seekBar == null)
                            Audio283241.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (Audio283241.this.seekBar != null)
                            Audio283241.this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (Audio283241.this.statusText != null
                                && !Audio283241.this.statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio283241.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio283241.this.seekBar != null) {
                    // Progress and time follow the SEEK_POSITION extra, 0 when absent; nothing
                    // changes without a seek bar.
                    int position = intent.getIntExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.SEEK_POSITION", 0);
                    Audio283241.this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the placeholder. A non-empty text arriving while the service
                // is stopped and a real title is showing clears the title to an empty string
                // instead, matching the Stopped branch above.
                String message = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0)
                    message = getString(R.string.no_track);
                else if (Audio283241.this.audioService != null
                        && Audio283241.this.audioService.getPlaybackState() == PlaybackState.Stopped
                        && Audio283241.this.statusText != null
                        && !Audio283241.this.statusText.equals(getString(R.string.no_track)))
                    message = "";
                setTrackTitle(message);
            }
            else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // checks the cache state of every playlist item against the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose fields the task reads from its background thread;
         * AudioCacheServiceReceiver sets it before execute.
         */
        Audio283241 activity;

        /**
         * Returns Boolean true when any cache record was changed. A downloaded record stays
         * downloaded only while NetworkUtils.isAvailable() is true and its cached file exists; for
         * example a record marked downloaded whose file is gone is set not downloaded. A record in
         * state DOWNLOADED but not flagged is flagged when its file is usable, and set to NONE
         * otherwise.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changeFound = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean cacheUsable = NetworkUtils.isAvailable();
                boolean downloadAllowed = NetworkUtils.isCacheStreamingEnabled();
                // With the audio service present, playback states are reconciled too: queued
                // cacheable, non-live items are enqueued again when
                // NetworkUtils.isCacheStreamingEnabled() is true, a PLAYING or STREAMING record
                // that is not the service's current item on this list becomes STOPPED, and the
                // current item gets STREAMING, PLAYING or PAUSED from the player.
                if (this.activity.audioService != null) {
                    boolean isPlaylistPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlaylistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = this.activity.playlist.size();
                    for (int ii = 0; ii < cnt && !isCancelled(); ii++) {
                        AudioItem item = this.activity.playlist.getItem(ii);
                        if (item == null)
                            continue;
                        String uri = item.url;
                        boolean isCurrentItem = item.isSameItem(playingItem);
                        if (this.activity.cacheService.isAvailable(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    this.activity.cacheService.setItemDownloaded(uri, false);
                                    changeFound = true;
                                }
                            } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName))
                                    this.activity.cacheService.setItemDownloaded(uri, true);
                                else
                                    this.activity.cacheService.setItemState(uri, CacheStatus.NONE);
                                changeFound = true;
                            }
                            CacheStatus state = cacheItem.status;
                            if (downloadAllowed && state == CacheStatus.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    this.activity.cacheService.enqueueDownload(item.url);
                            }
                            else if ((state == CacheStatus.PLAYING || state == CacheStatus.STREAMING)
                                    && (!isPlaylistPlaying || !isCurrentItem)) {
                                this.activity.cacheService.setItemState(uri, CacheStatus.STOPPED);
                                changeFound = true;
                            }
                        }
                        if (isPlaylistPlaying && isCurrentItem) {
                            CacheStatus itemStatus;
                            if (this.activity.audioService.isPlaying()) {
                                itemStatus = this.activity.audioService.isStreaming()
                                        ? CacheStatus.STREAMING
                                        : CacheStatus.PLAYING;
                            } else {
                                // A current item that is neither playing nor paused keeps its
                                // record unchanged.
                                if (!this.activity.audioService.isPaused())
                                    continue;
                                itemStatus = CacheStatus.PAUSED;
                            }
                            this.activity.cacheService.setItemState(uri, itemStatus);
                            changeFound = true;
                        }
                    }
                } else {
                    // Without the service, only the downloaded flags are reconciled, with the same
                    // rules as above.
                    int cnt = this.activity.playlist.size();
                    for (int ii = 0; ii < cnt && !isCancelled(); ii++) {
                        AudioItem item = this.activity.playlist.getItem(ii);
                        if (item == null)
                            continue;
                        String uri = item.url;
                        if (!this.activity.cacheService.isAvailable(uri))
                            continue;
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);

                        if (cacheItem.downloaded) {
                            if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName))
                                continue;
                            this.activity.cacheService.setItemDownloaded(uri, false);
                        }
                        else {
                            if (cacheItem.status != CacheStatus.DOWNLOADED)
                                continue;
                            if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName))
                                this.activity.cacheService.setItemDownloaded(uri, true);
                            else
                                this.activity.cacheService.setItemState(uri, CacheStatus.NONE);
                        }
                        changeFound = true;
                    }
                }
            }
            return changeFound;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;
            if (!isCancelled() && isChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Parks the request first so the permission callbacks know which action and row to finish.
     * Without the storage permission it either shows the rationale dialog, whose OK requests the
     * permission with the action as request code, or requests it directly, and
     * onRequestPermissionsResult continues from there. With the permission the action runs at
     * once, for example action 2 sets the row as notification sound, and the parked request is
     * cleared.
     */
    private void checkStoragePermissionAndSet(int action, int position) {
        this.pendingPermissionAction = action;
        this.pendingPermissionIndex = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio283241.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Audio283241.this.pendingPermissionAction);
                                    break;
                                default:
                                    Audio283241.this.pendingPermissionAction = -1;
                                    Audio283241.this.pendingPermissionIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Audio283241.this.pendingPermissionAction = -1;
                            Audio283241.this.pendingPermissionIndex = -1;
                        }
                    });
                return;
            }
            // the action number doubles as the request code
            ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    action);
            return;
        }
        // Only actions 1 to 3 do anything. They are the context menu group numbers for ringtone,
        // notification and alarm.
        switch (action) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionAction = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
     * and telephony when a ringtone is asked for, each failure showing a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and its broadcasts
     * go to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio283241.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(Audio283241.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSetTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio283241.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Audio283241.this, SetRingtoneService.class);
                    intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(Audio283241.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio283241.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request codes 1 to 3 are the action numbers from checkStoragePermissionAndSet, so a grant
     * finishes the matching action for the parked row. The parked request is cleared afterwards
     * for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionAction = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Builds the share text: the title, then whichever of artist, album and year are non-empty in
     * parentheses joined by ", ", then the URL when the item allows sharing it. For example title
     * "A", artist "B" and year "C" give "A (B, C)". Without a title the URL alone is used, and
     * with neither, or a null item, the text is empty; the result is always wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                text = audioItem.title;
                String[] lines = new String[] {
                        audioItem.artist,
                        audioItem.album,
                        audioItem.year
                };
                boolean[] validity = new boolean[] {
                        lines[0] != null && lines[0].length() > 0,
                        lines[1] != null && lines[1].length() > 0,
                        lines[2] != null && lines[2].length() > 0
                };
                boolean isDetailSectionNeeded = validity[0] || validity[1] || validity[2];
                if (isDetailSectionNeeded) {
                    text += " (";
                    if (validity[0]) {
                        text += lines[0];
                        if (validity[1])
                            text += ", " + lines[1];
                        if (validity[2])
                            text += ", " + lines[2];
                    } else {
                        if (validity[1]) {
                            text += lines[1];
                            if (validity[2])
                                text += ", " + lines[2];
                        }
                        else if (validity[2])
                            text += lines[2];
                    }
                    text += ")";
                }
                if (audioItem.isUrlShareable()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.url;
                }
            }
            else if (audioItem.url != null && audioItem.url.length() > 0)
                text = audioItem.url;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Both buttons share the one listener, which tells them apart by its which argument;
     * cancelAction runs when the dialog is cancelled without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelAction) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelAction)
                .create()
                .show();
    }

    /**
     * One Toast is created on first use and then reused with new text each time; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
}
