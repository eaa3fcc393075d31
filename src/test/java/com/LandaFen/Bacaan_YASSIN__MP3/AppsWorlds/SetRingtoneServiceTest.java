/*
 * Robolectric tests of SetRingtoneService on its own. Before each test, LegacyMediaStore takes the
 * media store authority and a local broadcast receiver records the service's RINGTONE_SET and
 * ERROR actions in order. runService builds an intent holding an asset AudioItem, a folder and a
 * sound type, starts the service, and idles the service's worker looper and then the main looper
 * so the work runs and its broadcasts are delivered. The tests then check the copy in the public
 * directory, the media store row, and the default sound RingtoneManager reports.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Passed as the AUDIO_FOLDER extra on every run.
     */
    private static final String FOLDER = "Audio283239/playlist_1";

    /**
     * Robolectric's own FakeMediaProvider is the scoped-storage one and refuses the _data column
     * that the legacy media store (the one the service writes to) takes; this one keeps the rows.
     */
    static class LegacyMediaStore extends ContentProvider {
        /**
         * Filled only by insert, in call order; delete, query and update leave it untouched.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new list size, so the third insert returns id 3, and that row sits at
            // rows.get(2).
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private Context context;
    private final LegacyMediaStore mediaStore = new LegacyMediaStore();
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registered before any service run, so the service's inserts reach this store.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Records only the action names, in arrival order, so a test can compare the whole
        // sequence.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void assetTrackBecomesTheDefaultSoundOfEachType() {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] directories = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int i = 0; i < types.length; i++) {
            // Cleared on each pass, so the list holds only this run's broadcasts.
            broadcasts.clear();
            runService("track_1.wav", types[i]);

            assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET), broadcasts);
            File copy = new File(Environment.getExternalStoragePublicDirectory(directories[i]), "track_1.wav");
            // The copy in the type's public directory has the asset's full length, 4044 bytes.
            assertEquals(4044, copy.length());
            // the default sound is the media store row of the copy, flagged with its type
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            // Removing the trailing id must leave the external audio content uri, so the default
            // points at a row of this store.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(sound));
            ContentValues row = mediaStore.rows.get((int) ContentUris.parseId(sound) - 1);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            // The row records the copy's absolute path and is flagged for the type being set.
            assertTrue(row.getAsBoolean(flags[i]));
        }
    }

    @Test
    public void missingAssetSendsError() {
        // A missing asset gives only ERROR, leaves no default set and leaves no file behind.
        runService("missing.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals(Arrays.asList(SetRingtoneService.ERROR), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "missing.wav").exists());
    }

    private void runService(String file, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("Track", file, "", AudioItem.TrackType.ASSET));
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        ServiceController<SetRingtoneService> controller =
                Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The service's private worker looper is idled so the queued command runs. The main looper
        // is idled next so the local broadcasts reach the receiver.
        Looper serviceLooper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(serviceLooper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }
}
