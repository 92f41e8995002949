/*
 * Runs two checks from an activity: storage access is requested through the system prompt when
 * missing, and when app notifications are switched off, a dialog offers to open the app's settings
 * page.
 */
package com.sellatia.fakao.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;

public class PermisionUtils {

    /**
     * Request code that the activity's onRequestPermissionsResult receives for the storage
     * request.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Asks for storage access when it is not granted yet; the answer comes back to the activity's
     * onRequestPermissionsResult.
     */
    public static void verifyStoragePermissions(Activity activity) {
        for (String permission : PERMISSIONS_STORAGE) {
            // One missing permission is enough: the whole pair is requested once and the loop
            // stops.
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                return;
            }
        }
    }

    /**
     * When notifications are switched off for the app, offers to open its settings page.
     */
    public static void checkNotificationPermission(final Activity activity) {
        // Notifications already enabled means no dialog.
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("通知权限未开启，将收不到新消息提醒，是否前往设置？")
                .setNegativeButton("取消", null)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The "package" uri points the details screen at this app, not at the
                        // settings list.
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                }).show();
    }
}
