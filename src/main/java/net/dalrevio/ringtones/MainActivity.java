/*
 * Bridges a Flutter method channel to Android ringtone and permission APIs. onCreate dispatches
 * calls named set, checkPermission, requestPermission and openSettings. set registers an audio
 * file in the media store and makes it a system default. The permission calls map a Dart-side name
 * to an Android permission before checking or requesting it. A request parks the channel result in
 * pendingResult, which is answered later, either right away for settings write access or from
 * onRequestPermissionsResult.
 */
package net.dalrevio.ringtones;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;

public class MainActivity extends FlutterActivity {
    private static final String CHANNEL = "ringtones.dalrevio.net/ringtone";

    /**
     * Reply handle for the latest requestPermission call, answered once the outcome is known; a
     * newer request overwrites it.
     */
    private MethodChannel.Result pendingResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GeneratedPluginRegistrant.registerWith(this);

        new MethodChannel(getFlutterView(), CHANNEL).setMethodCallHandler(new MethodChannel.MethodCallHandler() {
          @Override
          public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {

            if(methodCall.method.equals("set")) {
                String type = methodCall.argument("type");
                int rtype;
                // Any value other than Alarm or Notification, for example Ringtone, falls through
                // to TYPE_RINGTONE.
                if(type.equals("Alarm"))
                    rtype = RingtoneManager.TYPE_ALARM;
                else if(type.equals("Notification"))
                    rtype = RingtoneManager.TYPE_NOTIFICATION;
                else
                    rtype = RingtoneManager.TYPE_RINGTONE;

                String filePath = methodCall.argument("file");
                String title = methodCall.argument("title");

                // Sends setRingtone's 0/1 status code back to Dart as a normal result rather than
                // as a channel error.
                result.success(setRingtone(rtype, title, filePath));
            }else if(methodCall.method.equals("checkPermission")) {
                String permission = methodCall.argument("permission");
                result.success(checkPermission(permission));
            }else if(methodCall.method.equals("requestPermission")) {
                // No reply is sent here; the result is kept so the asynchronous permission outcome
                // can answer it.
                pendingResult = result;
                String permission = methodCall.argument("permission");
                requestPermission(permission);
            }else if(methodCall.method.equals("openSettings")) {
                openSettings();
                result.success(true);
            }else {
                result.notImplemented();
            }
          }
        });
    }

    /**
     * Registers the file in the media store under the given title, flagged for ringtone,
     * notification and alarm use, then makes it the default for the one requested type; 0 when
     * done, 1 when it failed.
     */
    private int setRingtone(int type, String title, String filePath) {
        try{

            File sourceFile = new File(filePath);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, sourceFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.MediaColumns.SIZE, sourceFile.length());
            values.put(MediaStore.Audio.AudioColumns.ARTIST, "DalreVio");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // Picks the internal or external audio table from the file's path; the same absolute
            // path is the key for the delete below.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());
            // Remove any existing media entry for this file before inserting the new one
            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{sourceFile.getAbsolutePath()});
            Uri newUri = getContentResolver().insert(uri, values);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
            return 0;
        }catch(Exception ex){
            ex.printStackTrace();
            return 1;
        }
    }

    private boolean checkPermission(String permission) {
        String p = getManifestPermission(permission);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Write-settings access is not a runtime permission, so it is checked through
            // Settings.System.canWrite instead.
            if(p.equals("WRITE_SETTINGS"))
                return Settings.System.canWrite(this);

            return ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
        }

        // Before Android M, permissions are granted at install time, so the check reports true.
        return true;
    }

    private void requestPermission(String permission) {
        String p = getManifestPermission(permission);

        if(p.equals("WRITE_SETTINGS")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS));
            }
            // The settings screen gives no callback here, so the reply reflects the state at the
            // moment it was opened, before the user acts.
            pendingResult.success(checkPermission(permission));
        }else {
            // Request code 0 is not checked in onRequestPermissionsResult, which answers
            // pendingResult for any request.
            ActivityCompat.requestPermissions(this, new String[]{p}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result counts, since a single permission is requested; an empty
        // array, such as from a cancelled dialog, reports false.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            pendingResult.success(true);
        else
            pendingResult.success(false);
    }

    /**
     * Turns the Dart-side name into the string used by the check and request paths; WRITE_SETTINGS
     * stays as a marker those paths match, and unknown names map to ERROR.
     */
    private String getManifestPermission(String permission) {
        switch(permission) {
            case "WRITE_SETTINGS": return "WRITE_SETTINGS";
            case "WRITE_EXTERNAL_STORAGE": return android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            default: return "ERROR";
        }
    }

    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Opens the system app-details screen as a new task; the caller replies true as soon as it
        // launches.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
