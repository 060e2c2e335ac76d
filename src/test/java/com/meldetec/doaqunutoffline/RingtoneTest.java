/*
 * Exercises setting a playlist track as the alarm, notification or ringtone sound, and sharing it,
 * by picking options from a row's context menu through TrackInfoTest's menu and pick helpers.
 * Before each test external storage is mounted and a fresh screen is built, so the loaded playlist
 * holds the expanded tracks. Successful picks are checked through RingtoneManager's default URI
 * and the MediaStore row it points to. Refused picks are checked through toasts and the absence of
 * a started service. The write-settings test walks the permission chain: the system settings
 * screen first, then the storage permission.
 */
package com.meldetec.doaqunutoffline;

import static com.meldetec.doaqunutoffline.TrackInfoTest.menu;
import static com.meldetec.doaqunutoffline.TrackInfoTest.pick;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Ringtone, notification and alarm sound (context menu groups 1-3) through SetRingtoneService; Share (group 4). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Host host;
    private Audio160666 a;
    private Playlist list;

    @Before
    public void start() {
        Audio160666_PlaylistManager.setLoadedPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        a = Robolectric.buildActivity(Audio160666.class).setup().get();
        host.run();
        // Taken after host has run, so it is the playlist the screen built.
        list = Audio160666_PlaylistManager.getLoadedPlaylist();
    }

    @Test
    public void setsTheTrackAsAlarmSound() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Picking option 3 on row 0 twice checks that a second set adds no second MediaStore
        // entry.
        for (int i = 0; i < 2; i++) {
            pick(a, 0, 3);
            host.run();
        }
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM);
        try (Cursor row = a.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            // The copy sits in the external Alarms directory and has the same length as the asset
            // it was copied from.
            assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS), copy.getParentFile());
            try (AssetFileDescriptor track = a.getAssets().openFd(list.folder + "/doa_qunut_1.wav")) {
                assertEquals(track.getLength(), copy.length());
            }
            // The entry is flagged as an alarm only, not as a ringtone.
            assertEquals(1, row.getInt(1));
            assertEquals(0, row.getInt(2));
        }
        // Set twice, the track is still there once.
        try (Cursor rows = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + "='doa_qunut_1.wav'", null, null)) {
            assertEquals(1, rows.getCount());
        }
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The last broadcast reports that the sound was set.
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void writeSettingsIsGrantedOnTheSystemScreenThenStorageIsRequested() throws Exception {
        AppOpsManager ops = a.getSystemService(AppOpsManager.class);
        // With write-settings errored, choosing the notification sound (option 2) must first ask
        // the user.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(a, 1, 2);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.write_settings_permission_request), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming opens the system write-settings screen for a result with request code 50.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        ShadowActivity.IntentForResult screen = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", screen.intent.getAction());
        assertEquals(50, screen.requestCode);

        // Once the setting is allowed and the result comes back, the next step is the storage
        // permission request.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(screen.intent, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(STORAGE);
        // A result of 0 is PERMISSION_GRANTED, after which the notification sound is set.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        host.run();

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = a.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The file lands in a directory named DIRECTORY_NOTIFICATIONS and keeps the track's
            // file name.
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, new File(row.getString(0)).getParentFile().getName());
            assertEquals("doa_qunut_2.wav", row.getString(1));
            assertEquals(1, row.getInt(2));
        }
    }

    @Test
    public void liveStreamMissingStorageAndRingtoneWithoutTelephonyAreRefused() {
        shadowOf(host.app).grantPermissions(STORAGE);
        // A row marked as a live stream is refused as the alarm sound.
        list.getItem(1).type = AudioItem.Type.LIVE_STREAM;
        pick(a, 1, 3);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // With storage removed, even a normal track is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(a, 0, 2);
        assertEquals("Can't set the notification sound without external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        TelephonyManager phone = a.getSystemService(TelephonyManager.class);
        // The phone type changes after this menu is built. Picking the ringtone on it returns true
        // and shows the refusal toast, while a menu built afterwards returns false for that
        // option.
        AlertDialog menu = menu(a, 0);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(pick(menu, 1));
        assertEquals("This device can't take a ringtone", ShadowToast.getTextOfLatestToast());
        assertFalse(pick(menu(a, 0), 1));
        // None of these refused picks started a service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void shareSendsTheTitleWithTheDetailsItHas() {
        AudioItem item = list.getItem(0);
        // Each case holds artist, album, year and the expected suffix. Present details are joined
        // with commas inside parentheses, null or empty ones are skipped, and with none there is
        // no suffix.
        String[][] cases = {{"Imam", "Qunut", "1990", " (Imam, Qunut, 1990)"}, {"Imam", null, "1990", " (Imam, 1990)"},
                {null, "", "1990", " (1990)"}, {null, null, null, ""}};
        for (String[] c : cases) {
            item.artist = c[0];
            item.album = c[1];
            item.year = c[2];
            // Option 4 is Share.
            pick(a, 0, 4);
            Intent sent = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("Listening to Doa Qunut 1" + c[3], sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
