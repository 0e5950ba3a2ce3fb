/*
 * Checks that choosing a sound type from a track row's context menu copies that row's asset into
 * the type's public directory, records it in the media store with the type's flag and makes it the
 * system default. It also checks that missing permissions, live streams, missing storage or a
 * device with no phone radio stop or change that. Each test opens a screen through Robolectric,
 * drives the menu with contextMenu and choose, and answers dialogs with clickOk and permission
 * results directly. It then calls host.run() before checking defaults with assertSet or the
 * broadcasts sent. MediaProvider is registered under MediaStore.AUTHORITY before each test, so
 * media-store calls reach its in-memory table.
 */
package com.albelia.ringtonesminionoffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3; // context menu groups
    /**
     * Action and extra names all share this prefix: SET and ERROR are the two broadcast actions
     * looked for, and start appends AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE for the service's
     * extras.
     */
    private static final String SERVICE = "com.albelia.ringtonesminionoffline.SetRingtoneService.";
    private static final String SET = SERVICE + "RINGTONE_SET", ERROR = SERVICE + "ERROR";
    /**
     * Extra key under which an ERROR broadcast carries the user-visible text, compared with the
     * formatted string resources.
     */
    private static final String MESSAGE = "com.albelia.ringtonesminionoffline.extra.ERROR_MESSAGE";
    private Host host;

    /**
     * Each test starts with a new Host, external storage reported as mounted so copying can go
     * ahead, and MediaProvider registered under the media-store authority.
     */
    @Before
    public void device() {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void eachTypeIsSetFromTheContextMenu() throws IOException {
        // Storage permission is granted first so the menu choice does not stop at a permission
        // request.
        shadowOf(host.app).grantPermissions(STORAGE);
        Activity screen = open(Audio325317.class);
        choose(screen, 0, RINGTONE);
        choose(screen, 1, NOTIFICATION);
        choose(screen, 2, ALARM);
        // All three choices are made before a single host.run(), yet each row still ends up as its
        // own type's default, with one SET broadcast per choice.
        host.run();
        assertSet(screen, 0, RingtoneManager.TYPE_RINGTONE);
        assertSet(screen, 1, RingtoneManager.TYPE_NOTIFICATION);
        assertSet(screen, 2, RingtoneManager.TYPE_ALARM);
        assertEquals(3, broadcasts(SET).size());
    }

    @Test
    public void otherScreensSetTheirTrack() throws IOException {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Each of the five other screens sets row 1 (tone_2.wav from its own asset folder) using
        // the group at the same index; for example Audio325343 uses ALARM and expects TYPE_ALARM.
        Class<?>[] screens = { Audio325326.class, Audio325343.class, Audio325349.class, Audio325359.class, Audio325369.class };
        int[] groups = { RINGTONE, NOTIFICATION, ALARM, RINGTONE, NOTIFICATION };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM,
                RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION };
        for (int i = 0; i < screens.length; i++) {
            Activity screen = open(screens[i].asSubclass(Activity.class));
            choose(screen, 1, groups[i]);
            host.run();
            assertSet(screen, 1, types[i]);
        }
    }

    @Test
    public void asksForWriteSettingsAndStorageThenSets() throws IOException {
        // Write-settings access is withheld first, so choosing a type shows the write-settings
        // explanation dialog; OK then opens the system settings screen for this package with
        // request code 50.
        allowWriteSettings(false);
        Activity screen = open(Audio325317.class);
        choose(screen, 1, NOTIFICATION);
        clickOk(screen, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        // Access is granted before the result comes back and a storage rationale is requested, so
        // the screen next shows the file-save explanation and, after OK, asks for storage alone.
        allowWriteSettings(true);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        clickOk(screen, R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);

        // The grant is recorded on the application as well as passed in the result array, so both
        // agree.
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        host.run();
        assertSet(screen, 1, RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void deniedWriteSettingsOrStorageSetsNothing() {
        allowWriteSettings(false);
        Activity screen = open(Audio325317.class);
        choose(screen, 0, ALARM);
        clickOk(screen, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // A cancelled settings screen ends the flow: no storage permission is requested.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // With write access allowed, a second choice goes straight to the storage request (no
        // rationale is set here, so no dialog is clicked); a denial then leaves the alarm default
        // unset.
        allowWriteSettings(true);
        choose(screen, 0, ALARM);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        shadowOf(host.app).denyPermissions(STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void ringtoneIsOfferedOnlyWithAPhoneRadio() {
        Activity screen = open(Audio325317.class);
        // With Robolectric's default phone type the ringtone group 1 appears; once the phone type
        // is none the menu lists exactly groups 6, 2, 3 and 4, in that order.
        assertTrue(groups(contextMenu(screen, 0)).contains("1"));
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("6 2 3 4", groups(contextMenu(screen, 0)));
    }

    @Test
    public void liveStreamOrNoStorageGivesTheMessageAndSetsNothing() {
        shadowOf(host.app).grantPermissions(STORAGE);
        Activity screen = open(Audio325317.class);
        // Row 0 is turned into a live stream after the screen is built, so the menu choice itself
        // shows the toast naming the alarm sound.
        host.audio.get().getPlaylist().getItem(0).type = AudioItem.TrackType.STREAM;
        choose(screen, 0, ALARM);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // With storage removed even an asset track is refused, with the no-storage toast naming
        // the notification sound; after host.run() neither default is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 1, NOTIFICATION);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void serviceRefusesALiveStreamOrMissingStorage() {
        // The service is started directly, without a screen: a stream item for the ringtone, then
        // an asset item for the alarm after storage is removed, giving two ERROR broadcasts in
        // that order and no SET.
        AudioItem stream = new AudioItem("http://127.0.0.1/live", "Live", null, AudioItem.TrackType.STREAM);
        start(stream, RingtoneManager.TYPE_RINGTONE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start(new AudioItem("tone_1.wav", "Tone 1", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        List<Intent> errors = broadcasts(ERROR);
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.ringtone)), errors.get(0).getStringExtra(MESSAGE));
        assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage, host.app.getString(R.string.alarm_sound)), errors.get(1).getStringExtra(MESSAGE));
        assertEquals(0, broadcasts(SET).size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Starts SetRingtoneService with the item, the fixed asset folder Audio325317 and the type as
     * extras, then calls host.run() before returning.
     */
    private void start(AudioItem item, int type) {
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", "Audio325317").putExtra(SERVICE + "RINGTONE_TYPE", type));
        host.run();
    }

    /**
     * Keeps, in send order, the application's broadcasts whose action equals the given one; an
     * action never sent gives an empty list.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /**
     * setup() takes the activity through create, start, resume and visible, and host.run() is
     * called before it is handed back.
     */
    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        return activity;
    }

    /** The row's context menu, built as a long press builds it. */
    private static Menu contextMenu(Activity screen, int row) {
        // The list is measured and laid out by hand at 1080 by 4000 pixels so the RecyclerView
        // binds its view holders; without a layout findViewHolderForAdapterPosition returns null.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Joins the menu items' group ids in order with single spaces, for example "6 2 3 4"; an empty
     * menu gives an empty string.
     */
    private static String groups(Menu menu) {
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            groups.append(i > 0 ? " " : "").append(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }

    /**
     * Selects the first item of the row's menu in the given group, after checking that its item id
     * equals the row index; fails if the group is absent.
     */
    private static void choose(Activity screen, int row, int group) {
        Menu menu = contextMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertEquals(row, menu.getItem(i).getItemId());
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no menu item in group " + group);
    }

    /** Taps OK on the dialog that shows the message. */
    private static void clickOk(Activity screen, int message) {
        // The latest dialog must be showing with exactly the given message before its positive
        // button is clicked; idling the main looper then runs what the click posted.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** What the system settings screen's switch does. */
    private void allowWriteSettings(boolean allow) {
        // Sets the write-settings app op for this uid and package to MODE_ALLOWED or MODE_ERRORED
        // and checks that Settings.System.canWrite reports the same.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allow, Settings.System.canWrite(host.app));
    }

    /** The default sound of the type is row's asset, copied into the type's public directory and flagged in the media store. */
    private static void assertSet(Activity screen, int row, int type) throws IOException {
        // Maps the type to its public directory and media-store flag, treating anything not
        // ringtone or notification as alarm; for example row 1 with TYPE_NOTIFICATION expects
        // Notifications/tone_2.wav with IS_NOTIFICATION equal to 1.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        String flag = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.Media.IS_RINGTONE
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.Media.IS_NOTIFICATION : MediaStore.Audio.Media.IS_ALARM;
        String name = "tone_" + (row + 1) + ".wav";
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        assertNotNull(uri);
        // MediaProvider's query finds the row by the URI's last segment; the stored path must be
        // the expected file, the flag 1, and the file's bytes equal to the asset in the folder
        // named after the screen's class.
        try (Cursor row0 = screen.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA, flag }, null, null, null)) {
            assertTrue(row0.moveToFirst());
            File file = new File(row0.getString(0));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(directory), name), file);
            assertEquals(1, row0.getInt(1));
            assertArrayEquals(read(screen.getAssets().open(screen.getClass().getSimpleName() + "/" + name)), read(new FileInputStream(file)));
        }
    }

    /**
     * Reads 8192 bytes at a time until read returns -1, then closes the stream.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The device's media store, as it answers an app with legacy storage (targetSdk 28): rows keep the file's path. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // In-memory database holding one audio table for every inserted row.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT, _size INTEGER,"
                    + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts the values as given and returns the caller's URI with the new row id
            // appended, e.g. row id 1 gives the URI followed by /1, which query later reads back.
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("audio", selection, args);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uses the projection but ignores selection, arguments and order, finding the row
            // whose _id is the URI's last path segment; a URI whose last segment is not a row id
            // returns an empty cursor.
            return db.query("audio", projection, "_id=?", new String[] { uri.getLastPathSegment() }, null, null, null);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
