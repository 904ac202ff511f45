/*
 * Checks the context-menu actions that make a track the default ringtone, notification or alarm
 * sound. Each test first sets the write-settings app op and the storage permission through
 * permissions. It then builds a row's context menu and picks the item whose group id selects the
 * sound type. Results are read back from RingtoneManager's default for that type, the media store
 * row it points to, and the RINGTONE_SET or ERROR broadcasts recorded in results. Permission and
 * settings screens are answered by handing the activity a result for the intent it started.
 */
package com.MivaZo.SmoothJazz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The last segment of each broadcast action, RINGTONE_SET or ERROR, in arrival order.
     */
    private final List<String> results = new ArrayList<>();
    private Device device;
    private Audio69755 screen;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device = new Device();
        screen = device.launch().get();
        IntentFilter filter = new IntentFilter("com.MivaZo.SmoothJazz.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.MivaZo.SmoothJazz.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so ...SetRingtoneService.RINGTONE_SET becomes
                // RINGTONE_SET.
                results.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    /**
     * getChildAt counts laid-out children, which match adapter positions only while the list is
     * scrolled to the top.
     */
    private Menu menu(int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(track).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item with the group id, or null when the menu has none; the tests use
     * groups 1, 2 and 3 for ringtone, notification and alarm.
     */
    private MenuItem item(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int track, int group) {
        screen.onContextItemSelected(item(menu(track), group));
        device.settle();
    }

    private void canWriteSettings(boolean allowed) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void permissions(boolean writeSettings, boolean storage) {
        canWriteSettings(writeSettings);
        if (storage) {
            shadowOf(device.app).grantPermissions(STORAGE);
        } else {
            shadowOf(device.app).denyPermissions(STORAGE);
        }
    }

    /** The type's default is a media store row of that kind for the asset's copy in the type's folder. */
    private void assertSet(int type, String folder, String flag) throws Exception {
        // Queries the default URI for the file path and the type's flag column: the file must sit
        // in the type's folder, the flag must be 1 and the bytes must equal the asset's.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        try (Cursor row = screen.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertEquals(folder, copy.getParentFile().getName());
            assertEquals(1, row.getInt(1));
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + Device.ASSET_NAME).toPath()), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void eachTypeBecomesTheDefault() throws Exception {
        permissions(true, true);
        // Groups 1, 2 and 3 on row 0 set the ringtone, notification and alarm in turn, each
        // sending RINGTONE_SET.
        choose(0, 1);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        choose(0, 2);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        choose(0, 3);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
    }

    @Test
    public void writeSettingsAreAskedForFirst() throws Exception {
        permissions(false, true);
        // Without the write-settings op, the alarm choice shows a dialog instead of setting
        // anything.
        choose(0, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        // The positive button starts the system's write-settings screen for a result; until it
        // returns, the alarm default stays unset.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        canWriteSettings(true);
        // The op is allowed before the result arrives, so on return the screen goes on to set the
        // alarm it was asked for.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        device.settle();
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    /** Answers the system's permission screen as the user would. */
    private void answerStorageRequest(boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The request must ask for storage only. The answer goes back in the extras used for
        // permission results. A grant also updates the app's permissions, so later checks agree
        // with the answer.
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[]{STORAGE}, names);
        if (grant) {
            shadowOf(device.app).grantPermissions(STORAGE);
        }
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        device.settle();
    }

    @Test
    public void storagePermissionIsRequestedAndItsAnswerFollowed() throws Exception {
        permissions(true, false);
        choose(0, 2);
        // A denied request sets nothing and sends no broadcast, not even ERROR.
        answerStorageRequest(false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(results.isEmpty());

        // Asking again and granting completes the same notification choice.
        choose(0, 2);
        answerStorageRequest(true);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void liveStreamIsRefused() {
        permissions(true, true);
        // Row 1 is the live stream, so the choice is refused with a toast naming the sound type.
        choose(1, 1);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void ringtoneNeedsTelephony() {
        permissions(true, true);
        MenuItem ringtone = item(menu(0), 1);
        // Without a phone type the ringtone item is left out of the menu; the item taken earlier
        // is still chosen, and the screen refuses it with its own toast.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(menu(0), 1));
        screen.onContextItemSelected(ringtone);
        device.settle();
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void fileThatCannotBeReadReportsError() {
        // the remote file of track 2 has no local copy to read
        permissions(true, true);
        // Only ERROR is broadcast, and the alarm default stays unset.
        choose(2, 3);
        assertEquals("[ERROR]", results.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }
}
