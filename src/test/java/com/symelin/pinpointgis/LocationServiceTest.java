/*
 * Follows LocationService through create, startCommand and destroy. Create runs it in the
 * foreground with the override text and posts the same notification under SsnNotification's id.
 * Start and destroy each show their own toast. Destroy also removes the notification, stops the
 * service from within and leaves override off.
 */
package com.symelin.pinpointgis;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    @Test
    public void runsInTheForegroundWithTheOverrideNotification() throws ReflectiveOperationException {
        QtActivity activity = QtTestHost.launch();
        ShadowNotificationManager notifications = QtTestHost.notifications(activity);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();

        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.location_service_override_text),
                foreground.extras.getString(Notification.EXTRA_TEXT));
        // The foreground notification must equal the one posted under SsnNotification.getId.
        assertEquals(foreground, notifications.getNotification(SsnNotification.getId()));

        service.startCommand(0, 1);
        assertEquals(activity.getString(R.string.location_service_start_toast), ShadowToast.getTextOfLatestToast());

        service.destroy();
        assertEquals(activity.getString(R.string.location_service_stop_toast), ShadowToast.getTextOfLatestToast());
        assertNull(notifications.getNotification(SsnNotification.getId()));
        // isStoppedBySelf is true only if the service called stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // override is off again: with heads-up off too, nothing more is posted
        assertNull(SsnNotification.updateAndGetNotification(1.0, 2, true));
    }
}
