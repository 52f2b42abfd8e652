/*
 * Robolectric tests drive MainActivity's ringtones.dalrevio.net/ringtone channel from Java in
 * place of the Dart side. launch builds a fresh activity before each test. call then sends a
 * method and an argument map through the activity's FlutterView and returns the first reply. The
 * test class itself is the Result that collects those replies. Each test checks the replies
 * together with the side effects seen through Robolectric shadows: settings values,
 * content-resolver inserts and deletes, requested permissions and started intents.
 */
package net.dalrevio.ringtones;

import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest implements MethodChannel.Result {
    private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private MainActivity activity;
    /**
     * call clears this list before each send, so index 0 is the reply to the latest call; a reply
     * that comes later, as after a permission dialog, still lands here.
     */
    private final List<Object> replies = new ArrayList<>();

    public void success(Object reply) {
        replies.add(reply);
    }

    public void notImplemented() {
        // This string is recorded so it differs from success(null) and from no reply at all, both
        // of which call returns as null.
        replies.add("not implemented");
    }

    @Before
    public void launch() {
        // setup runs create, start and resume, so the FlutterView exists before any call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // The Dart side's call, arguments as key, value, ...; null when no reply came.
    private Object call(String method, String... keyValues) {
        Map<String, String> arguments = new HashMap<>();
        // The arguments are taken as pairs, so ("type", "Alarm", "title", "Bell") becomes
        // {type=Alarm, title=Bell}; an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2)
            arguments.put(keyValues[i], keyValues[i + 1]);
        replies.clear();
        activity.getFlutterView().send("ringtones.dalrevio.net/ringtone", method, arguments, this);
        // Only the first reply is returned; a handler that answers later leaves the list empty
        // here and yields null.
        return replies.isEmpty() ? null : replies.get(0);
    }

    @Test
    public void startsWithTheFlutterViewAndAnswersOnTheChannel() throws Exception {
        // The first child of the content frame must be the FlutterView set in onCreate.
        assertSame(activity.getFlutterView(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // With the app op left at its default, WRITE_SETTINGS reads as granted.
        assertEquals(true, call("checkPermission", "permission", "WRITE_SETTINGS"));
        // getPermissionInfo throws NameNotFoundException for an undeclared permission, so this
        // passes only if the app's manifest defines C2D_MESSAGE.
        assertNotNull(activity.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0));
    }

    @Test
    public void setEntersTheFileAndMakesItTheDefaultForItsType() throws Exception {
        File file = File.createTempFile("tone", ".mp3");
        // Three zero bytes, which is why the expected SIZE below is 3L.
        Files.write(file.toPath(), new byte[3]);
        String[][] typesAndSettings = {{"Alarm", Settings.System.ALARM_ALERT},
            {"Notification", Settings.System.NOTIFICATION_SOUND}, {"Ringtone", Settings.System.RINGTONE}};
        for (String[] typeAndSetting : typesAndSettings) {
            assertEquals(0, call("set", "type", typeAndSetting[0], "file", file.getPath(), "title", "Bell"));
            String uri = Settings.System.getString(activity.getContentResolver(), typeAndSetting[1]);
            assertTrue(uri.startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/"));
        }

        // Leaving out the file argument gives 1 instead of the 0 that a successful set returns.
        assertEquals(1, call("set", "type", "Alarm", "title", "Bell"));
        ContentValues expected = new ContentValues();
        expected.put(DATA, file.getAbsolutePath());
        expected.put(TITLE, "Bell");
        expected.put(MIME_TYPE, "audio/mp3");
        expected.put(SIZE, 3L);
        expected.put(ARTIST, "DalreVio");
        expected.put(IS_RINGTONE, true);
        expected.put(IS_NOTIFICATION, true);
        expected.put(IS_ALARM, true);
        expected.put(IS_MUSIC, false);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The first insert comes from the Alarm pass, yet every IS_ flag but IS_MUSIC is true, and
        // ARTIST is fixed.
        assertEquals(expected, resolver.getInsertStatements().get(0).getContentValues());
        // Before inserting, any row with the same absolute path is deleted, through a
        // parameterised _data match.
        ShadowContentResolver.DeleteStatement delete = resolver.getDeleteStatements().get(0);
        assertEquals("_data=?", delete.getWhere());
        assertArrayEquals(new String[] {file.getAbsolutePath()}, delete.getSelectionArgs());
    }

    @Test
    public void checkPermissionAnswersGrantedDeniedAndUnknown() {
        // Robolectric grants no runtime permission until grantPermissions is called.
        assertEquals(false, call("checkPermission", "permission", "WRITE_EXTERNAL_STORAGE"));
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        assertEquals(true, call("checkPermission", "permission", "WRITE_EXTERNAL_STORAGE"));
        assertEquals(false, call("checkPermission", "permission", "CAMERA"));
        // With the WRITE_SETTINGS app op set to MODE_ERRORED for this uid and package, the check
        // must turn false.
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertEquals(false, call("checkPermission", "permission", "WRITE_SETTINGS"));
    }

    @Test
    public void requestPermissionRepliesWithTheUsersAnswerOrOpensTheSettingsScreen() {
        // {0} is PERMISSION_GRANTED, {-1} is PERMISSION_DENIED and {} is an empty result; only {0}
        // should reply true.
        for (int[] granted : new int[][] {{0}, {-1}, {}}) {
            launch(); // a fresh activity: one that still waits on a request cancels the next
            // No reply comes until the permission result arrives, so call gives null.
            assertNull(call("requestPermission", "permission", "WRITE_EXTERNAL_STORAGE"));
            assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            activity.onRequestPermissionsResult(0, new String[] {STORAGE}, granted);
            // The reply that was held back now sits at index 0.
            assertEquals(granted.length > 0 && granted[0] == 0, replies.get(0));
        }

        // WRITE_SETTINGS replies true at once and opens the system screen instead of a dialog.
        assertEquals(true, call("requestPermission", "permission", "WRITE_SETTINGS"));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void openSettingsStartsThisAppsDetailsPage() {
        assertEquals(true, call("openSettings"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:net.dalrevio.ringtones", intent.getDataString());
        // assertEquals on the whole flag set means NEW_TASK is the only flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // A method name outside those tested above gets the notImplemented marker.
        assertEquals("not implemented", call("play"));
    }
}
