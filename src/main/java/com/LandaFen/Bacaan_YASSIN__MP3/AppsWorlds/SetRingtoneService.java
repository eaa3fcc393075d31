/*
 * Runs on IntentService's single worker thread, handling one intent at a time. onHandleIntent
 * reads the track, asset folder and sound type from the extras. copyTrack then streams the track
 * from an asset, the shared download cache or the network into the public folder chosen by
 * getDirectoryName. addToMediaStore replaces the media row for that path, and the returned content
 * URI becomes the default sound. An IOException or RuntimeException at any step, or a null row
 * URI, ends in the ERROR broadcast instead of RINGTONE_SET.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to the shared Ringtones, Notifications or Alarms folder, registers it in the
 * media store and makes it the default sound of that type. Answers with a local RINGTONE_SET or
 * ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // AUDIO_FOLDER may be absent, and openTrack then opens the asset by its bare url; a
        // missing RINGTONE_TYPE means a ringtone.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and becomes RINGTONE_SET only after the default has been written, so
        // every failed step reports ERROR.
        String action = ERROR;
        try {
            File file = copyTrack(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            // insert returns null when the provider adds no row; the current default sound is then
            // left unchanged.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set " + item.url + " as sound of type " + type, e);
        }
        // Sent through LocalBroadcastManager, so only receivers in this process get it. A filter
        // matches only if it lists every category of the intent, so receivers must include
        // DEFAULT.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // The mkdirs result is not checked. If the folder cannot be made, FileOutputStream throws
        // and the delete-and-rethrow path below runs.
        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        dir.mkdirs();
        // The copy is named after the url's last path segment, so two tracks with the same file
        // name share one copy.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        // The source is opened before the output file is created, so a failure to open it leaves
        // no empty file behind.
        InputStream in = openTrack(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // read may return fewer bytes than the buffer holds and returns -1 only at end of
                // stream, so only count bytes are written each time.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A partly written copy is removed before the exception propagates, so a failed copy
            // never reaches addToMediaStore.
            file.delete();
            throw e;
        } finally {
            // The input is closed on every path, including after a failed write.
            in.close();
        }
        return file;
    }

    /**
     * An asset from the playlist's folder, else the shared cache's copy, else the URL itself.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the assets root. Folder "a" with url "t.mp3" opens
            // "a/t.mp3", while a null or empty folder opens "t.mp3" as is.
            return getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
        }
        // Uses the map registered under PlaylistAdapter.AUDIO_CACHE_FILE. When no such map exists
        // or the url is not downloaded, the track is fetched over HTTP instead.
        AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.AUDIO_CACHE_FILE);
        if (cache != null && cache.isDownloaded(item.url)) {
            return new FileInputStream(cache.getPath(item.url));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        // Ten-second connect and read timeouts. A stalled server throws SocketTimeoutException, an
        // IOException, which leads to the ERROR broadcast.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection.getInputStream();
    }

    /**
     * Replaces any earlier row for the same file, so setting a track twice leaves one entry. The
     * MIME type matters: newer platforms ignore a default sound whose type is not audio.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        // "/x/Ringtones/Song.MP3" gives "mp3", and Locale.US keeps the lowercasing independent of
        // the device language. A name without a dot makes lastIndexOf return -1, so the whole
        // lowercased path is looked up.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // getMimeTypeFromExtension returns null for an extension it does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For the three known types exactly one flag is true. Any other type sets all three false,
        // while the file still goes to the Ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Removing rows with the same DATA path first keeps one media entry per file when the same
        // track is set again.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String getDirectoryName(int type) {
        // Only notification and alarm get their own folders; TYPE_RINGTONE and any unknown value
        // map to Ringtones.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
