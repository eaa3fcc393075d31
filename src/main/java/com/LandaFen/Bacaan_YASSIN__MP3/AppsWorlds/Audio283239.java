/*
 * Shows one audio playlist with playback controls and forwards what the user picks to separate
 * services: AudioService plays tracks, AudioCacheService downloads and tracks cached files, the
 * playlist manager loads, expands and saves the playlist, and SetRingtoneService applies a track
 * as a ringtone, notification or alarm sound. onCreate either builds the playlist from resource
 * arrays or asks the manager for it; the answer comes back as a local broadcast that
 * PlaylistManagerReceiver installs in the shared playlist field. onStart binds both services and
 * registers the receivers, and onStop undoes both, so every service-dependent path checks
 * audioService or audioCacheService for null first. The fields audioService and playlist are read
 * by nearly every method, and isPlayingCurrentPlaylist decides whether service state is shown at
 * all.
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

import java.io.File;
import java.io.IOException;

/**
 * Receives row taps and row context-menu requests from PlaylistAdapter, plus clicks on the play,
 * pause, previous, next, shuffle and repeat buttons that onCreate wires to this instance.
 */
public class Audio283239
		extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.PlaylistTrackListener,
		PlaylistAdapter.PlaylistMenuListener {
	// Constants
	private static final String TAG_ANALYTICS = "Audio";
	/**
	 * Keys under which onSaveInstanceState stores the refresh-menu flags, the track info dialog
	 * contents and the status text, and under which onCreate reads them back after recreation.
	 */
	private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_NEED_REFRESH_ACTION =
			"NeedRefreshAction";
	private static final String STATE_START_PROGRESS =
			"StartProgressWhenActionReady";
	private static final String STATE_SHOWING_TRACK_INFO =
			"ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Stores lastBadHtml across recreation, so a stream URL that already failed to give metadata
	 * is not fetched again by onPrepareDialog.
	 */
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_STATUS_TEXT = "StatusText";
	/**
	 * One file name is passed to the playlist manager for load, save and expand requests, and to
	 * createLoadIntent, so all of them work on the same saved playlist.
	 */
	private static final String SAVED_PLAYLIST = "Audio283239_playlist.json";
	/**
	 * Keys in the activity's own preferences (getPreferences), which is a different file from
	 * PREF_NAME; saveScroll writes all three and restoreScroll reads back the list index.
	 */
	private static final String SAVED_LIST_INDEX = "listIndex";
	private static final String SAVED_PLAYER_STATE = "playerState";
	private static final String SAVED_CURRENT_TRACK = "currentTrack";
	/**
	 * Named preferences file that holds the shuffle and repeat modes as enum names; getPrefs opens
	 * it and loadShuffleMode and loadRepeatMode read it.
	 */
	private static final String PREF_NAME =
			"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * These codes go to requestPermissions as the request code and are also the selector that
	 * checkPermissionAndSet and onRequestPermissionsResult map to a RingtoneManager type: 1
	 * ringtone, 2 notification, 3 alarm.
	 */
	private static final int PERMISSION_REQUESTCODE_RINGTONE = 1;
	private static final int PERMISSION_REQUESTCODE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUESTCODE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to continue the
	 * pending ringtone request once the user returns.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Dialog ids for showDialog: onCreateDialog builds each dialog and onPrepareDialog fills the
	 * info dialog or starts the fetch behind the progress dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker =
			new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// Service connections
	private AudioService audioService;
	/**
	 * Set by playerConnection when the binding completes and cleared on disconnect or in onStop;
	 * serviceBindPending covers the gap between bindService and the callback.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBindPending = false;
	/**
	 * Set on connection and cleared in onStop; onStart binds the cache service only while this is
	 * false.
	 */
	private boolean cacheBound;
	// Menu-related variables
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Refresh menu item, or null before the menu is created or when needRefreshAction is false;
	 * showRefreshAction and hideRefreshAction expand or collapse it as the busy indicator.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists yet, so it survives
	 * recreation and can be compared with the no_track string.
	 */
	private String statusText;
	// Broadcast receivers and local broadcast manager
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	// Other
	private boolean autoPlayPending;
	/**
	 * Records that the refresh action should be expanded but the menu item did not exist yet;
	 * onCreateOptionsMenu expands it when the menu is built.
	 */
	private boolean progressWhenReady;
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * -1 means the app name resource has not been looked up; onCreate fills it, and the share
	 * actions use it for the fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Ringtone request kept across the permission dialogs and the write-settings screen; -1 in
	 * both fields means no request is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	// Music controls
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton, pauseButton;
	/**
	 * Feature switches: the first four gate the matching context-menu entries and their handlers,
	 * and shareOptionEnabled decides whether the options menu keeps its share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;
	// Track info
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info the progress dialog is fetching; saved in the instance state, and a non-null
	 * value after recreation makes onCreate treat a fetch as under way.
	 */
	AudioItem pendingTrackInfo;
	/**
	 * Running fetch for the info dialog, cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and set back to null once results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Only one failed URL is remembered; volatile, so a write from a fetch callback on another
	 * thread is seen when onPrepareDialog reads it.
	 */
	volatile String lastBadHtml;
	private int toolbarSwatchColor;
	/**
	 * Content view of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Visibility the next blink tick applies; it flips on every tick.
	 */
	private boolean timeVisible = false;
	/**
	 * Built with no arguments, so it posts to the looper of the thread that constructs the
	 * activity, the main thread; fetch results go through it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * At most one sync runs at a time: a new cache broadcast cancels the previous task before
	 * starting another, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * One Toast is created lazily and reused by showToast, so a new message replaces the text of
	 * the earlier one.
	 */
	private Toast toast = null;
	/**
	 * Tints used by applyThemeColors and the mode icons: primary marks an active mode and the
	 * transport controls, secondary an inactive mode.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * While playback is paused, each tick toggles the elapsed time between visible and invisible.
	 * timeVisible holds the state of the time view.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Nothing toggles until setCurrentTime has looked the view up; resetTimeBlink stops
			// the timer and forces the view visible again.
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Copies the service position to the seek bar and the time text, then reposts itself one
	 * second later only while the service is playing, so pausing ends the loop until
	 * refreshControls or the Playing broadcast starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int position = audioService.getCurrentPosition();
			// The service reports -1 when it has no position; the text then shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	private int autoPlayTrack = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only carries a reference to the service; the null checks below allow for
			// that reference yielding nothing.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceConnected = true;

			// Controls are refreshed before the playlists are reconciled, so they reflect whatever
			// the service is already doing.
			refreshControls();
			// A service that is paused on this playlist restarts the elapsed-time blink that
			// onStop stopped.
			if ((audioService != null) && isPlayingCurrentPlaylist() &&
					(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Synchronize with the playlist in the service
			if ((playlist != null) && (audioService != null)) {
				Playlist p = audioService.getPlaylist();
				if ((p != null) && (p.size() != 0)) {
					// When the service already holds this playlist, the activity adopts the
					// service's object, so both share one current index and shuffle order, and the
					// adapter is pointed at it.
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setStopAfterCurrent(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// Add playlist to service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setStopAfterCurrent(false);
				}

				// An explicit AutoPlayTrack from the starting intent wins over autoPlayPending;
				// both are cleared so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons come from getShuffleMode and getRepeatMode, which read the stored preferences
			// before looking at the playlist or the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceConnected = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The cache service is told which file the adapter uses and is asked to merge this
			// activity's cache data file.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile(PlaylistAdapter.AUDIO_CACHE_FILE);
			audioCacheService.scheduleMerge("Audio283239_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
		}
	};

	/**
	 * Stores the request in the pending fields before anything else, because the rationale dialog
	 * and onRequestPermissionsResult arrive later and have no other way to learn the track. With
	 * storage permission already granted the sound is applied at once; for example code 2 with
	 * track 5 becomes setAsRingtoneOrSound(5, TYPE_NOTIFICATION).
	 */
	private void checkPermissionAndSet(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
												final int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Reads the field rather than the parameter, since the
										// click comes after this method has returned.
										ActivityCompat.requestPermissions(Audio283239.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									}
									// Cancel, any other button and the cancel listener all drop
									// the pending request, so a later permission result does
									// nothing with it.
									case DialogInterface.BUTTON_NEGATIVE: {
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
									}
									default: {
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// A code other than the three ringtone codes applies nothing, but the pending fields
			// are still cleared.
			switch (requestCode) {
				case PERMISSION_REQUESTCODE_RINGTONE:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUESTCODE_NOTIFICATION:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUESTCODE_ALARM:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file with the given maximum age; the
	 * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void refreshPlaylist(long maxAge) {
		// Set up the intent
		Intent intent = new Intent(
				"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.action.LOAD",
				null, this, Audio283239_PlaylistManager.class);
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME",
				SAVED_PLAYLIST);
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Ends a fetch for the info dialog: the task and pending item are cleared at once, and the
	 * dialog work is posted to the handler because fetch callbacks may run off the main thread.
	 * For a stream titled "Radio" whose metadata names song "Song", the title becomes "Radio", two
	 * line separators, then "Song".
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					// Metadata that is the very object returned by StreamMetadata.empty() is
					// handled like null, leaving only the item title.
					if ((metadata != null) && (metadata != StreamMetadata.empty())) {
						String lineEnd = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero status selects the online text; the remaining lines format the
						// listener counts and bitrate into their string resources.
						shoutcast = getString(metadata.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineEnd +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) + lineEnd +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnd +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnd +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Streams carry no artist, album or year here; clearing them keeps values from
					// an earlier dialog out of this one.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	// Hands the given playlist to the service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Both callers pass the playlist field itself, so this asks whether the service's
				// playlist already matches the new one; only when it does not is the current track
				// looked up.
				if (!servicePlaylist.matches(playlist)) {
					// The service is playing some other playlist, so it is left alone.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// When the service's stored index no longer points at the item it plays, the
					// item is searched in the new list, first as an item and then by URL. For
					// example, a track played at index 3 that sits at index 4 in the new list
					// makes 4 the current index.
					if ((trackIndex == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(currentTrack.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes the service's playback state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False without a bound cache service or with a null or empty path; otherwise it checks that
	 * the file at the service's cache path exists. CacheSyncTask calls this from its background
	 * thread.
	 */
	private boolean isCachedFileAvailable(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
				new File(audioCacheService.getCachePath(path)).exists();
	}

	// Sets the shuffle mode in both the playlist and the service
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reshuffles the activity's list; switching to sequential only
			// changes the mode field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Re-shuffle the service playlist unless it has the same tracks
				boolean shuffleAnyway =
						(playlist == null) || (!p.hasSameTracks(playlist));
				if (shuffleAnyway) {
					p.shuffle();
				}
			}
		}

		// commit writes synchronously, so the new mode is stored before getShuffleMode next reads
		// it.
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Sequential and unknown modes show the plain shuffle icon in the secondary color; shuffle
	 * keeps the current drawable and only tints it primary.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton icon =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					icon.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					icon.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Repeat-one gets its own drawable; both active modes are tinted primary, OFF and unknown
	 * values secondary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView icon =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (repeatMode) {
				case OFF: {
					icon.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					icon.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					icon.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					icon.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	// Sets the repeat mode in the service (if applicable), the playlist,
	// and persists the setting to the shared preferences.
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
							   String toastText) {
		if (audioService != null) {
			// The service takes the mode directly, while setShuffleMode changes the service's
			// playlist object instead.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Shared prefs
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by whichButton; dismissing
	 * with back or outside reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   final DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this).
						setMessage(message).
						setPositiveButton(android.R.string.ok, onClickListener).
						setNegativeButton(android.R.string.cancel, onClickListener).
						setOnCancelListener(onCancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Pause shows only when the service plays and holds this activity's playlist; otherwise play
	 * shows. The buttons are looked up lazily, since onStop does not keep them.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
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
	 * False for a null URL or the one URL that last failed, so onPrepareDialog skips the network
	 * fetch for it.
	 */
	private boolean isNewHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Builds the share text. For example, title "Yasin", album "A" and year "2001" give "Yasin
	 * (A, 2001)", and the URL is appended when it may be shared. An item with no title is
	 * described by its URL alone.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				description = item.title;
				if (haveAlbum || haveArtist || haveYear) {
					description += " (";
					if (haveAlbum) {
						description += album;
						if (haveArtist) {
							description += ", " + artist;
						}
						if (haveYear) {
							description += ", " + year;
						}
					} else if (haveArtist) {
						description += artist;
						if (haveYear) {
							description += ", " + year;
						}
					} else if (haveYear) {
						description += year;
					}
					description += ")";
				}
				if (item.isUrlShareable()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.url;
				}
			} else if ((item.url != null) && (item.url.length() > 0)) {
				description = item.url;
			}
		}

		// The description, even an empty one, is passed through the listening_to format string.
		return getString(R.string.listening_to, description);
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns null only when no preferences object exists, and otherwise defaults
	 * to OFF, so the playlist and service fallbacks apply only in that case. A stored name that is
	 * not an enum constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same order as getRepeatMode: stored preference, then the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(name);
		}

		return result;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(name);
		}

		return result;
	}

	/**
	 * Scrolls to the saved first row, or to row 0 when none was saved.
	 */
	private void restoreScroll() {
		int index = 0;
		SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
		if (appPrefs != null) {
			index = appPrefs.getInt(SAVED_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first completely visible row; when no row is fully visible the finder returns -1,
	 * which is stored as 0. The player state and current index are saved beside it when a playlist
	 * exists.
	 */
	private void saveScroll() {
		if (layoutManager != null) {
			int firstVisible =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
			if (appPrefs != null) {
				SharedPreferences.Editor prefsEdit = appPrefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putInt(SAVED_LIST_INDEX, firstVisible);
					if (playlist != null) {
						prefsEdit.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
						prefsEdit.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	/**
	 * Gate used by the controls, the receivers and the context actions: true only when a service
	 * is bound and holds the same playlist as the activity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M every app may write system settings; from M on the user must grant it, and
	 * onContextItemSelected then goes through requestWriteSettingsPermission.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Reports telephony unless the phone type is NONE; a device without a TelephonyManager counts
	 * as having telephony. Ringtone options depend on it.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int type = tm.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu item does not exist yet, progressWhenReady stays true so onCreateOptionsMenu
	 * expands it later.
	 */
	private void showRefreshAction() {
		progressWhenReady = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Keeps the request in the pending fields and, on OK, opens the system write-settings screen
	 * for this package; onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
							default: {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	// Show a toast text if length > 0
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A swatch of -1 means no toolbar swatch, so the toolbar theme's text color is used when the
	 * theme exists. The secondary color is derived from the theme and primary color, then the
	 * transport controls and times take the primary tint and the mode icons the secondary tint.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeId));
			}
		} else {
			primaryColor = swatchColor;
		}

		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeId),
					primaryColor);
		}

		// Apply theme colors
		ImageView playButton =
				findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton =
				findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView =
				findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentTimeView =
				findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon =
				findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon =
				findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView =
				findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * for ringtones a phone radio; each failure shows its own long toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsRingtoneOrSound(int index, final int ringtoneType) {
		if (!isExternalStorageMounted()) {
			// show error message
			String typeString = getRingtoneTypeLabel(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage,
					typeString);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String typeString = getRingtoneTypeLabel(ringtoneType);
					String message = getString(R.string.unable_to_set_live_stream,
							typeString);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else {
					// WiFi-only, do not support ringtone
					if (!hasTelephony() &&
							(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * A negative position, such as RecyclerView.NO_POSITION, is ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		Analytics.logEvent(TAG_ANALYTICS, "Play", "Audio283239");
	}

	/**
	 * Needs both an adapter item at the position and a service object; with either absent only the
	 * playlist's current index moves.
	 */
	private void playTrack(int position) {
		// Set up the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ?
				adapter.getItem(position) : null;
		// Activate the service and start playing at the selected position
		if ((item != null) && (audioService != null)) {
			// The service gets the whole playlist and is started with the play action and the
			// track index, rather than being handed the item alone.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setStopAfterCurrent(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing titleView makes refreshControls take the service's now-playing text instead
			// of the previous title.
			titleView = null;
			// An existing service reference without a live connection triggers a new bind;
			// onServiceConnected then refreshes the controls.
			if (!serviceConnected) {
				serviceBindPending = true;
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		int resId = -1;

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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * statusText is recorded even when the view cannot be found, so onSaveInstanceState still has
	 * it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The empty playlist description is handed to the manager through its static setter before the
	 * service starts, together with the resource arrays to expand from and a request to save
	 * afterwards. The refresh action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio283239_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.path = "Audio283239/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id =
				getClass().getName(); // by default, the playlist ID is the activity class name
		Audio283239_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio283239_track_files);
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio283239_track_titles);
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio283239_track_descriptions);
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio283239_track_types);
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME",
				SAVED_PLAYLIST);
		intent.putExtra(
				"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The adapter is created once and later only receives the new playlist, so its rows and
	 * listeners persist across reloads.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio283239));
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();
		// Autoplay starts only when the service is stopped, or paused on another playlist. For
		// example, AutoPlayTrack 2 while the service is paused on this playlist plays nothing and
		// still clears the request. Without a service both flags stay set for onServiceConnected.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				Playlist p = audioService.getPlaylist();
				boolean isActivePlaylist = playlist.isSamePlaylist(p);
				boolean isStopped =
						audioService.isStopped();
				boolean shouldAutoResume = isStopped ||
						(audioService.isPaused() && !isActivePlaylist);
				if (shouldAutoResume) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist p = audioService.getPlaylist();
				boolean isActivePlaylist = playlist.isSamePlaylist(p);
				boolean isStopped =
						audioService.isStopped();
				boolean shouldAutoResume = isStopped ||
						(audioService.isPaused() && !isActivePlaylist);
				if (shouldAutoResume) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The seek bar is looked up on every call because onStop sets it to null.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// With no service or another playlist active, every control is reset to its idle state
			// and the rows are redrawn.
			if ((audioService == null) || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			// Duration, position and total time are only read once the service has prepared the
			// track; until then the bar sits at 0.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());

				// Show the service's title if no track title is shown yet
				if ((titleView == null) || (statusText == null) ||
						(statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				String positionString;
				if (position != -1) {
					seekBar.setProgress(position);
					positionString = TimeFormat.format(position);
				} else {
					seekBar.setProgress(0);
					positionString = "0:00";
				}

				setCurrentTime(positionString);
				int duration = audioService.getDuration();
				if (duration != -1) {
					positionString = TimeFormat.format(duration);
				} else {
					positionString = "0:00";
				}
				setTotalTime(positionString);

				// Starts the one-second poll when the track is playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A new listener replaces the old one on every refresh.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags seek, so progress set by the poll or by broadcasts does not
					// seek back into the service; seeking also requires this playlist to be the
					// active one.
					if (fromUser && (audioService != null)) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist travels to the manager through its static setter; the SAVE intent carries only
	 * the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.action.SAVE",
				null, this, Audio283239_PlaylistManager.class);
		intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.FILENAME",
				SAVED_PLAYLIST);
		Audio283239_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing until the time view has been found; otherwise it stops the blink and leaves the
	 * time visible rather than hidden mid-blink.
	 */
	private void resetTimeBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The group id encodes the action and the item id carries the row position;
	 * onContextItemSelected decodes both. Track info is offered only for a non-null item, and the
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, Menu.NONE,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio283239_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return TAG_ANALYTICS;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Coming back from the write-settings screen: with permission granted and a request pending,
	 * the storage permission check follows; otherwise the request is dropped. All results still
	 * reach super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS_PERMISSION: {
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						checkPermissionAndSet(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's playlist to the service and starts at its current index, or 0
	 * without a playlist; pause and stop only send service actions.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TRACK_INDEX",
						trackIndex);
				intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYER_TYPE", 0);
				startService(intent);
				Analytics.logEvent(TAG_ANALYTICS, "Play", "Audio283239");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next act on the service only when it plays this playlist; otherwise
			// they move the playlist's own current index and redraw the rows without playing.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle the shuffle mode
			Playlist.ShuffleMode current = getShuffleMode();
			if (current == Playlist.ShuffleMode.SEQUENTIAL) {
				String toastText = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
			} else {
				String toastText = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, showing a toast
			// each step.
			Playlist.RepeatMode current = getRepeatMode();
			switch (current) {
				case OFF: {
					String toastText = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
					break;
				}
				case ONE_TRACK: {
					String toastText = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
					break;
				}
				case ALL_TRACKS: {
					String toastText = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, toastText);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row position set by onCreateTrackContextMenu, and -1 falls through to
	 * super. For the three sound groups, write-settings permission is checked before storage
	 * permission, and each step carries the position forward.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId();
		if (pos != -1) {
			switch (item.getGroupId()) {
				case 1: { // Set As Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSet(
									PERMISSION_REQUESTCODE_RINGTONE, pos);
						} else {
							requestWriteSettingsPermission(
									PERMISSION_REQUESTCODE_RINGTONE, pos);
						}
					}
					break;
				}
				case 2: { // Set As Notification Sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSet(
									PERMISSION_REQUESTCODE_NOTIFICATION, pos);
						} else {
							requestWriteSettingsPermission(
									PERMISSION_REQUESTCODE_NOTIFICATION, pos);
						}
					}
					break;
				}
				case 3: { // Set As Alarm Sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSet(
									PERMISSION_REQUESTCODE_ALARM, pos);
						} else {
							requestWriteSettingsPermission(
									PERMISSION_REQUESTCODE_ALARM, pos);
						}
					}
					break;
				}
				// The shared text is describeTrack's result; a null item or missing playlist shows
				// an error toast instead of opening the chooser.
				case 4: { // Share
					if (shareEnabled) {
						Intent intent = null;
						int stringId = -1;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(pos);
							if (audioItem != null) {
								String description = describeTrack(audioItem);
								if (description.length() == 0) {
									description =
											getString(R.string.listening_to,
													AppInfo.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT,
										description);
							} else {
								stringId =
										R.string.error_could_not_get_selected_item;
							}
						} else {
							stringId = R.string.error_no_playlist;
						}

						if (intent != null) {
							startActivity(intent);
						} else {
							Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				// Only records the item and opens the progress dialog; onPrepareDialog starts the
				// fetch.
				case 6: { // Track Info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							pendingTrackInfo = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				// Builds a PendingIntent that, when fired, starts AudioService with this track,
				// the playlist id, the manager prefix, the title and a nested PendingIntent that
				// reloads the saved playlist. Each PendingIntent uses its own IdGenerator request
				// code, so the two do not match and replace each other.
				case 11: { // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							int reqCode = IdGenerator.nextId();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent intent = new Intent(
									"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TRACK_INDEX",
									pos);
							intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYER_TYPE",
									0);
							if (currentPlaylist != null) {
								intent.putExtra(
										"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							intent.putExtra(
									"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYLIST_MANAGER_PREFIX",
									Audio283239_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.TITLE",
										title);
							}
							Intent loadIntent = Audio283239_PlaylistManager.createLoadIntent(this,
									SAVED_PLAYLIST);
							intent.putExtra(
									"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							PendingIntent pendingIntent =
									PendingIntent.getService(this, reqCode, intent, 0);

							// A bound cache service takes the download and the autoplay intent
							// directly; otherwise the same request goes through a DOWNLOAD intent
							// with AUTOPLAY set.
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.url, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent(
											"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra(
											"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI",
											audioItem.url);
									downloadIntent.putExtra(
											"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY", true);
									downloadIntent.putExtra(
											"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(downloadIntent);
								}
								Analytics.logEvent(TAG_ANALYTICS, "Play", "Audio283239");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Cacheable non-stream tracks are queued with the bound service, or sent as a
				// DOWNLOAD intent with AUTOPLAY false.
				case 12: { // Cache Track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.url);
							} else {
								Intent intent =
										new Intent(
												"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI",
										audioItem.url);
								intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it the request is dropped.
				case 13: { // Uncache Track
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}
				case 14: case 15: { // Play Track
					playTrack(pos);
					Analytics.logEvent(TAG_ANALYTICS, "Play", "Audio283239");
					break;
				}
				// Pause and stop apply only when the position is the current track of the playlist
				// the service is playing.
				case 16: { // Pause Track
					if ((audioService != null) && (playlist != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(pos)) {
						audioService.startPosition = 0;
						audioService.setStopAfterCurrent(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: { // Stop Track
					if ((audioService != null) && (playlist != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(pos)) {
						audioService.startPosition = 0;
						audioService.setStopAfterCurrent(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// For the current track the service seeks to 0 and the cache record's progress is
				// reset; for another track only the cache progress is reset, and only when the
				// cache service is bound.
				case 18: { // Restart Track
					boolean updateList = false;
					if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						boolean match = playlist.isSamePlaylist(currentPlaylist);
						boolean isCurrentTrack = match && (playlist.isCurrentIndex(pos));
						if (isCurrentTrack) {
							audioService.startPosition = 0;
							audioService.setStopAfterCurrent(false);
							audioService.seekTo(0);
							updateList = true;
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(pos), 0);
							}
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(pos), 0);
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
				}
				case 19: { // Delete Track Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.url);
							} else {
								Intent intent =
										new Intent(
												"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.FROM_URI",
										audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				}
				// Groups not listed here go to super; every handled group returns true.
				default: {
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the controls and list, restores saved state, reads the autoplay argument and then
	 * obtains a playlist. While the manager is still loading or expanding, the activity waits for
	 * its broadcast; an expandable playlist is requested from the manager; otherwise it is built
	 * from resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager =
				LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio283239_activity_title);

		// Inflate the music controls
		ViewStub musicStub =
				(ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its layout file instead of taking one
			// from the stub.
			musicStub.setInflatedId(View.NO_ID);
			View inflated = musicStub.inflate();
			if (inflated == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean gettingTrackInfo = false;

		// Apply saved state (if available)
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml =
					savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackInfo =
					savedInstanceState.getParcelable(STATE_TRACK_INFO);
			// A restored pending item means a fetch was under way, which makes the playlist
			// request below use a maximum age of 0.
			if (pendingTrackInfo != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast =
					savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
					savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY =
					savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady =
					savedInstanceState.getBoolean(STATE_START_PROGRESS);
			needRefreshAction =
					savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable =
					savedInstanceState.getBoolean(STATE_EXPANDABLE);
		}

		// Handle arguments
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// AutoPlayTrack names a row to play once the service and playlist are ready; -1 means
			// none.
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// Get a playlist, adapter, scroll setup
		if (Audio283239_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio283239_track_types,
						R.array.Audio283239_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio283239_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio283239_track_types,
					R.array.Audio283239_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// The max age is 24 hours. It becomes 0 while the track info
				// dialog is showing or being fetched.
				refreshPlaylist((!showingTrackInfo && !gettingTrackInfo) ?
						DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Playlist type: prebuilt
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio283239/playlist_1";
				builder = builder.addTracks(this,
						R.array.Audio283239_track_files,
						R.array.Audio283239_track_titles,
						R.array.Audio283239_track_descriptions,
						R.array.Audio283239_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id =
						getClass().getName(); // by default, the playlist ID is the activity class name
				playlist = builder.build();
				setupAdapter();
			}
		}

		// This will route volume change controls to music volume (even when a track is not
		// playing)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ADS
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// -1 selects the theme colors; onToolbarSwatchReady reapplies them once a swatch is known.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it; OK or cancel
	 * clears showingTrackInfo so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel track info loading
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is shown as an always-visible action when enabled; refresh is kept only when
	 * needRefreshAction is set, and an expansion requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// ADS
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any fetch and drops the service reference before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		// Cancel track info loading
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * The repeat items need a playlist to count as handled; the shuffle items never set handled,
	 * so super also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode =
				Playlist.ShuffleMode.SEQUENTIAL;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// The scroll position is saved first, so the reloaded list reopens at the same row.
			case R.id.refresh: { // refresh from server
				// Save the current position in the list
				saveScroll();
				expandPlaylist();

				Analytics.logEvent(TAG_ANALYTICS, "Refresh", "Audio283239");

				handled = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			// A prepared service supplies the now-playing text and a shareable URL; otherwise the
			// playlist's current item is described; failing both, the text names the app.
			case R.id.share: {
				String currentTrack = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track))) {
						currentTrack = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isUrlShareable()) {
						if (currentTrack.length() > 0) {
							currentTrack += " ";
						}
						currentTrack += currentItem.url;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = playlist.getCurrentItem();
					currentTrack = describeTrack(audioItem);
				}
				if (currentTrack.length() == 0) {
					currentTrack =
							getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
				startActivity(intent);
				handled = true;
				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save the current position in the list
		saveScroll();
	}

	/**
	 * The track info case fills five sections and hides each whose text is null or empty. The
	 * progress case starts the fetch: live streams go through HtmlFetchTask unless their URL
	 * failed before, assets through AssetFetchTask, and other items through CacheFetchTask. With
	 * no pending item the progress dialog is removed by a posted runnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleTextView =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Scroll to the track info scroll position
							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted rather than run at once, so the restored scroll offset is
								// applied after this pass sets the text.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingTrackInfo;

				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.url)) {
							pendingTrackInfo = item;
							HtmlFetchTask.AudioListener listener =
									new HtmlFetchTask.AudioListener() {
										@Override
										public void onMetadata(StreamMetadata metadata) {
											// The failing URL is remembered so isNewHtml skips it
											// next time, and the dialog still opens with the
											// item's own title and description.
											if (metadata == null) {
												// Remember the failing URL so it is not queried again
												lastBadHtml = item.url;
												metadata = StreamMetadata.empty();
											}
											showTrackInfo(item, metadata);
										}

										@Override
										public void onError(String url, int code) {
											// Nothing to do: onMetadata(null) follows and remembers the failing URL.
										}
									};

							trackInfoTask = new HtmlFetchTask(listener);
							((HtmlFetchTask) trackInfoTask).execute(item.url);
						} else {
							showTrackInfo(item,
									StreamMetadata.empty());
						}
					} else {
						pendingTrackInfo = item;
						final TrackMetadataListener listener = new TrackMetadataListener() {
							@Override
							public void onTrackInfo(final TrackMetadata metadata) {
								// With no metadata the item's own fields are shown; showTrackInfo
								// does its own posting.
								if (metadata == null) {
									showTrackInfo(item, StreamMetadata.empty());
									return;
								}
								// The task and pending item are cleared before posting, so a
								// rotation from here on does not restart the fetch.
								trackInfoTask = null;
								pendingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											if ((metadata.title != null) && (metadata.title.length() > 0)) {
												trackInfoTitle = metadata.title;
											} else {
												trackInfoTitle = item.title;
											}
											trackInfoAlbum = metadata.album;
											trackInfoArtist = metadata.artist;
											trackInfoYear = metadata.year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};

						if (item.isAsset()) {
							trackInfoTask =
									new AssetFetchTask(listener);
							try {
								String relativePath = item.url;
								String folder = playlist.folder;
								if ((folder != null) && (!"".equals(folder))) {
									// Assets sit under the playlist folder; for example folder
									// "audio" and url "a.mp3" open "audio/a.mp3".
									relativePath = folder + '/' + relativePath;
								}
								AssetFileDescriptor afd = getAssets().openFd(relativePath);
								((AssetFetchTask) trackInfoTask).execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfo = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, StreamMetadata.empty());
										}
									});
								}
							}
						} else {
							trackInfoTask =
									new CacheFetchTask(listener);
							((CacheFetchTask) trackInfoTask).execute(item.url);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu items matching the stored shuffle and repeat modes each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMI =
				menu.findItem(R.id.shuffle_mode);
		if (shuffleMI != null) {
			SubMenu shuffleMenu = shuffleMI.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffle = getShuffleMode();
				MenuItem shuffleModeMI =
						shuffleMenu.findItem((shuffle == Playlist.ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeMI != null) {
					shuffleModeMI.setChecked(true);
				}
			}
		}
		MenuItem repeatMI = menu.findItem(R.id.repeat_mode);
		if (repeatMI != null) {
			SubMenu repeatMenu = repeatMI.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeat) {
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem repeatModeMI = repeatMenu.findItem(repeatId);
				if (repeatModeMI != null) {
					repeatModeMI.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The track comes from permissionTrackIndex, since the permission result carries only the
	 * code; a denial applies nothing, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUESTCODE_RINGTONE: {
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUESTCODE_NOTIFICATION: {
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUESTCODE_ALARM: {
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, an EXPANDED status expands again from the resources and a SAVED
	 * status reloads the saved file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio283239_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(DateUtils.DAY_IN_MILLIS);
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

	/**
	 * The scroll position is read live from the open info dialog so onPrepareDialog can restore it
	 * after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfo != null) {
			savedInstanceState.putParcelable(STATE_TRACK_INFO, pendingTrackInfo);
		}
		savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST,
				trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION,
				trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS, progressWhenReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the player with the START action and the cache service, then registers the four local
	 * receivers; each receiver is created only while its field is null, so repeated starts do not
	 * register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// serviceBindPending stops a second bind while one is still under way. onStop unbinds and
		// clears both flags.
		if (!serviceConnected && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
					new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Shows the current state right away; service state appears once onServiceConnected runs.
		refreshControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. The title and seek bar
	 * references are cleared so later calls look the views up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio283239_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A binding still waiting for its connection is undone too
		if (serviceConnected || serviceBindPending) {
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBindPending = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		// onServiceConnected starts the blink again for a paused track
		resetTimeBlink();
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A primary color other than -1 becomes the controls' background; the secondary color is then
	 * used as the primary tint, with -1 falling back to the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		if (primary != -1) {
			toolbarSwatchColor = primary;
			LinearLayout controlsLayout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(secondary);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Zeroes the seek bar and elapsed time, looking up the bar if onStop cleared it.
	 */
	private void resetProgressDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra(
						"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.STATE");

				// Playback notifications
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing: {
						if ((audioService != null)) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						// Playing refreshes the controls, which restarts the one-second poll, and
						// stops any blink.
						refreshControls();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					case Stopped: {
						// Stopped clears the title unless it already shows no_track.
						resetProgressDisplay();
						updatePlayPauseButtons(false);
						resetTimeBlink();

						if ((statusText != null) &&
								!statusText.equals(getString(R.string.no_track))) {
							// Clear the status text
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}

				// Rows are redrawn after every state change, so each row's indicator follows the
				// service.
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty text arriving after a stop, while a
				// title is still shown, clears the title instead.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) {
						// Clear the status text
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if (!"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.TRACK_CHANGED".equals(action)
					&& "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches here; its message, when present, replaces the
				// title.
				String errorMessage = intent.getStringExtra(
						"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Installs playlists the manager loaded or expanded, keeping the user's stored shuffle and
	 * repeat modes rather than the ones in the file.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, because afterwards the comparison would be
				// made against the new object; a service with no playlist also counts as current.
				boolean isCurrentPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updatedPlaylist =
						Audio283239_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is saved back through the manager, and the service takes
					// it only when it was playing this playlist.
					savePlaylist();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshControls();

					if ((audioService != null) && isPlayingCurrentPlaylist() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no usable saved copy, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as the loaded case except savePlaylist, since expandPlaylist already
				// asked the manager to save after expanding; the refresh action is hidden at the
				// end either way.
				boolean isCurrentPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updatedPlaylist =
						Audio283239_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;

					// Copy the shuffle/repeat modes to the new playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			} else if (!"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.Audio283239.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
				// anything here, by hiding the refresh action.
				String statusString =
						intent.getStringExtra(
								"com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * A cache change or a loaded cache brings the rows in line with it.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows show the cache states, so the change itself redraws them; the sync redraws
			// only for the records it mends.
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			// Cancels the previous sync so only the newest one can redraw the rows.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio283239.this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the service's
	 * playback, off the main thread; activity must be set before execute. The result is a Boolean
	 * saying whether any record changed.
	 */
	final class CacheSyncTask
			extends AsyncTask {

		Audio283239 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(
				final Object[] params) {
			Playlist localPlaylist = activity.playlist;

			boolean needUpdate = false;

			if ((localPlaylist != null) &&
					(activity.audioCacheService != null)) {
				// localFileExists below is false whenever the network is reported unavailable,
				// even if the file is on disk.
				boolean networkAvailable =
						NetworkUtils.isAvailable();
				boolean automaticDownloads =
						NetworkUtils.isCacheStreamingEnabled();
				if (activity.audioService != null) {
					AudioItem currentItem;
					// On another playlist, comparing with AudioItem.empty() makes no item count as
					// the current track.
					boolean isCurrentPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isCurrentPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentTrack = item.isSameItem(currentItem);
							if (activity.audioCacheService.isAvailable(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A record flagged downloaded whose file cannot be confirmed loses
								// the flag.
								if (cacheItem.downloaded) {
									boolean localFileExists = networkAvailable &&
											activity.isCachedFileAvailable(cacheItem.fileName);
									if (!localFileExists) {
										activity.audioCacheService.setItemDownloaded(url, false);
										needUpdate = true;
									}
								} else if (cacheItem.status ==
										CacheItem.CacheStatus.DOWNLOADED) {
									boolean localFileExists = networkAvailable &&
											activity.isCachedFileAvailable(cacheItem.fileName);
									if (localFileExists) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemState(
												url, CacheItem.CacheStatus.NONE);
									}
									needUpdate = true;
								}

								// This reads the status captured before the setItemDownloaded and
								// setItemState calls above, not the updated value.
								CacheItem.CacheStatus status = cacheItem.status;
								// With automatic downloads enabled, a queued cacheable non-stream
								// track is queued again with the service.
								if (automaticDownloads &&
										(status == CacheItem.CacheStatus.QUEUED)) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.enqueueDownload(item.url);
										}
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING) ||
										(status == CacheItem.CacheStatus.STREAMING)) {
									if (!isCurrentPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setItemState(
												url, CacheItem.CacheStatus.STOPPED);
										needUpdate = true;
									}
								}
							} // if isCached

							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused; in any other state the track is
							// skipped without marking a change.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheStatus playState =
											activity.audioService.isStreaming() ?
													CacheItem.CacheStatus.STREAMING :
													CacheItem.CacheStatus.PLAYING;
									activity.audioCacheService.setItemState(url, playState);
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(
											url, CacheItem.CacheStatus.PAUSED);
								} else {
									continue; // skip notify
								}
								needUpdate = true;
							}
						} // if item is not null
					} // for trackIndex
				} else {
					// Without a service only the downloaded flags are reconciled; tracks whose
					// records need no change are skipped with continue.
					int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.isAvailable(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									boolean localFileExists = networkAvailable &&
											activity.isCachedFileAvailable(cacheItem.fileName);
									if (!localFileExists) {
										activity.audioCacheService.setItemDownloaded(url, false);
									} else {
										continue; // skip notify
									}
								} else if (cacheItem.status ==
										CacheItem.CacheStatus.DOWNLOADED) {
									boolean localFileExists = networkAvailable &&
											activity.isCachedFileAvailable(cacheItem.fileName);
									if (localFileExists) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemState(
												url, CacheItem.CacheStatus.NONE);
									}
								} else {
									continue; // skip notify
								}
								needUpdate = true;
							}
						} // if item is not null
					} // for trackIndex
				}
			}

			return needUpdate;
		}

		/**
		 * Runs on the main thread and redraws the rows only when the task was not cancelled and a
		 * record changed.
		 */
		@Override
		protected final void onPostExecute(
				final Object result) {
			Boolean needUpdate = (Boolean) result;
			if (!isCancelled() && needUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
}
