/*
 * Checks whether the activity already holds one of three runtime permissions and can ask the user
 * for a missing one. Each public wrapper passes its permission and its own request code to the
 * shared routine. That routine returns true only when the permission is already granted. The
 * user's answer to a request arrives later through the activity's permission-result callback, so
 * the call still returns false.
 */
package com.symelin.pinpointgis;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class CheckPermission {
    /*
     * Permission checks are required on devices starting with Android version 23 (i.e. 6.0).
     */
    public static boolean checkPermissionWriteDisk(Activity activity, boolean requestUser) {
       // Request code 1 marks this write-storage request in the activity's result callback.
       return checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, requestUser);
    }
    /*
     * Default permission check location
     */
    public static boolean checkPermissionLocation(Activity activity, boolean requestUser) {
        return checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, 2, requestUser);
    }
    /*
     * Default permission check read disk
     */
    public static boolean checkPermissionReadDisk(Activity activity, boolean requestUser) {
        return checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, 3, requestUser);
    }
    /*
     * Default permission check routine
     */
    public static boolean checkPermission(Activity activity, String requestPermission, int requestCode, boolean requestUser) {
        boolean hasPermission = false;
        int permissionCheck = ContextCompat.checkSelfPermission(activity, requestPermission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // With requestUser false, a missing permission is only reported and never requested.
            if (requestUser) {
                // Permission is not granted, request the missing permission
                ActivityCompat.requestPermissions(activity,
                        new String[]{requestPermission},
                        requestCode);
            }
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }
}
