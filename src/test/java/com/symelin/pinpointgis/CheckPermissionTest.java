/*
 * Tests CheckPermission through Robolectric's shadow activity. A missing permission returns false
 * and, only when requestUser is true, is requested with its own request code; a granted permission
 * returns true and requests nothing. Each test starts from QtTestHost.launch, which resets
 * SsnNotification's statics and builds a fresh QtActivity.
 */
package com.symelin.pinpointgis;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckPermissionTest {
    private QtActivity activity;

    @Before
    public void launch() throws ReflectiveOperationException {
        activity = QtTestHost.launch();
    }

    @Test
    public void checksRequestsAndChecksAgainOnceGranted() {
        assertFalse(CheckPermission.checkPermissionLocation(activity, true));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Request codes: write 1, location 2, read 3, as asserted here and in the next test.
        assertEquals(2, request.requestCode);

        // The next check sees a permission granted on the application's shadow.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(CheckPermission.checkPermissionLocation(activity, true));
    }

    @Test
    public void eachPermissionHasItsOwnRequestCode() {
        CheckPermission.checkPermissionWriteDisk(activity, true);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        CheckPermission.checkPermissionReadDisk(activity, true);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Each call replaces the last recorded request, so each request is asserted straight after
        // its own call.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void grantedPermissionRequestsNothing() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(CheckPermission.checkPermissionReadDisk(activity, true));
        // A permission already held leads to no recorded request, even with requestUser true.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionIsRequestedOnlyWhenAsked() {
        assertFalse(CheckPermission.checkPermissionWriteDisk(activity, false));
        // With requestUser false, a missing permission is only checked.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
