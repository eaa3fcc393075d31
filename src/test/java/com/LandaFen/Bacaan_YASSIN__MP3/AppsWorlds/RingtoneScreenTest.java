/*
 * Parameterized Robolectric tests that run each of the five playlist screens through the row
 * context menu entries that make a track the default ringtone, notification or alarm sound. Before
 * each test, the in-memory LegacyMediaStore takes the media store authority, external storage is
 * mounted, a DeviceHost is started and the screen is launched; the host is stopped afterwards. A
 * test steers the permission flow by granting or withholding the storage permission and by setting
 * the write-settings app-op, then answers the dialogs the screen shows. It then either pumps the
 * host and reads the new default back through RingtoneManager and the fake store, or checks that
 * SetRingtoneService was never started.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The row menu's ringtone (group 1), notification sound (2) and alarm sound (3) entries of each
 * screen: the permissions they ask for, the checks before SetRingtoneService, and the result.
 * Rows: 0 asset, 3 live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneScreenTest {
    /**
     * The one permission that the grants, the expected request and the delivered results all name.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each inner array is one run of every test, and "{0}" in the parameters annotation names
        // the run after the screen class.
        return Arrays.asList(new Object[][] { { Audio283239.class }, { Audio283240.class }, { Audio283241.class },
                { Audio42112.class }, { Audio283243.class } });
    }

    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps every inserted row in a list, so assertDefaultSoundIsRow can read back exactly what
     * was written for a default sound.
     */
    private final SetRingtoneServiceTest.LegacyMediaStore mediaStore = new SetRingtoneServiceTest.LegacyMediaStore();
    private DeviceHost host;
    private Activity activity;

    public RingtoneScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws IOException {
        // Registered before the launch, so every media store insert the screen's flow makes lands
        // in this test's store.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        // Storage starts out mounted; liveStreamAndMissingStorageAreRefused switches it to removed
        // partway through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new DeviceHost().start();
        activity = host.launch(screen).get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void rowMenuMakesTheTrackEachDefaultSound() {
        shadowOf(app).grantPermissions(STORAGE);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < types.length; i++) {
            // Group i + 1 lines up with types[i]: group 1 is ringtone, 2 notification and 3 alarm.
            // Pumping lets the service finish before the default is read.
            assertTrue(chooseFromRowMenu(0, i + 1));
            host.pump();
            assertDefaultSoundIsRow(types[i]);
        }

        // With no phone type the ringtone entry is left out of the menu, so looking for group 1
        // finds nothing and returns false.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(chooseFromRowMenu(0, 1));
    }

    @Test
    public void writeSettingsGrantContinuesThroughTheStorageRequestToTheSound() {
        // MODE_ERRORED means writing settings is not allowed, so choosing the entry first shows
        // the write-settings question.
        allowWriteSettings(false);
        assertTrue(chooseFromRowMenu(0, 3));
        answerDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // The settings screen is opened for this app's own package with request code 50, and that
        // code is what the result below must come back with.
        assertEquals(50, settings.requestCode);

        // The app-op is allowed before the result is delivered, so the flow can go on to the
        // storage step.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        // The storage request code matches the menu group: 3 for the alarm here, and 2 for the
        // notification entry in everyRefusalDropsTheRequest.
        assertEquals(3, request.requestCode);
        // Storage is still not granted at this point, so nothing may have started the service yet.
        assertFalse(setRingtoneServiceStarted());

        shadowOf(app).grantPermissions(STORAGE);
        // Robolectric does not answer permission requests on its own, so the test grants the
        // permission and then delivers the result with the same code.
        activity.onRequestPermissionsResult(3, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        host.pump();
        assertDefaultSoundIsRow(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void everyRefusalDropsTheRequest() {
        allowWriteSettings(false);
        assertTrue(chooseFromRowMenu(0, 1));
        // Refusing the question must not open the settings screen.
        answerDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(chooseFromRowMenu(0, 1));
        answerDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        // A cancelled settings screen must end the flow without going on to ask for storage.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        allowWriteSettings(true);
        // With the rationale flag set, the screen explains with the file-save question before
        // asking for storage.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertTrue(chooseFromRowMenu(0, 2));
        answerDialog(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(chooseFromRowMenu(0, 2));
        answerDialog(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });

        // None of the four refusals above may have reached the service.
        assertFalse(setRingtoneServiceStarted());
    }

    @Test
    public void liveStreamAndMissingStorageAreRefused() {
        shadowOf(app).grantPermissions(STORAGE);
        // Row 3 is a live stream, which cannot be copied. The toast names the sound type, here the
        // notification sound for group 2.
        assertTrue(chooseFromRowMenu(3, 2));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the alarm entry is refused with a toast naming the alarm sound.
        assertTrue(chooseFromRowMenu(0, 3));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(setRingtoneServiceStarted());
    }

    /**
     * Long-presses the row and picks the entry of the group from its context menu; false when the
     * menu has no such entry.
     */
    private boolean chooseFromRowMenu(int row, int group) {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Rows are laid out only after scrolling and an idle main looper. Otherwise
        // findViewByPosition returns null for a row that is not attached.
        rows.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        rows.getLayoutManager().findViewByPosition(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // The menu's list holds the context menu's MenuItems, so an entry is found by its
            // group id and not by its position.
            if (((MenuItem) entries.getItemAtPosition(i)).getGroupId() == group) {
                entries.performItemClick(null, i, i);
                // Idling runs whatever the item click posted, such as dialogs, permission requests
                // and service starts, before the caller checks for it.
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        // The menu is closed so it does not stay open over the steps that follow.
        menu.dismiss();
        return false;
    }

    /**
     * Checks that the latest dialog asks the question, then presses the button.
     */
    private void answerDialog(int question, int button) {
        // The permission questions are support-library dialogs, unlike the platform AlertDialog of
        // the row menu.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(question),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the write-settings op for this process's uid and the app's package. MODE_ERRORED
        // stands for "not allowed".
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private boolean setRingtoneServiceStarted() {
        // Scans every service start recorded on the application, whichever component made it.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default sound of the type is the media store entry of the first row's track: its title,
     * and its copy in the shared folder.
     */
    private void assertDefaultSoundIsRow(int type) {
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(sound);
        // LegacyMediaStore ids are 1-based list positions, so id 1 is rows.get(0).
        ContentValues entry = mediaStore.rows.get((int) ContentUris.parseId(sound) - 1);
        assertEquals(item.title, entry.getAsString(MediaStore.MediaColumns.TITLE));
        File copy = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
        // The copy is named after the last path segment of the track's url. For example, a url
        // ending in track_1.wav gives a copy named track_1.wav.
        assertEquals(Uri.parse(item.url).getLastPathSegment(), copy.getName());
        assertTrue(copy.length() > 0);
    }
}
