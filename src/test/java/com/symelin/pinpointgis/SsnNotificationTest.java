/*
 * Checks SsnNotification's static calls under Robolectric, with a QtActivity launched by
 * QtTestHost before each test and the shadow NotificationManager read for the single id that
 * SsnNotification.getId() gives. The tests pin down how a level and an accuracy become a title,
 * text, small icon and colour. They also check that a notification is posted only while location
 * overriding or heads-up notifications are on, and that an unchanged update posts nothing unless
 * its third argument is true. The last test shows that showToast waits for the main looper.
 */
package com.symelin.pinpointgis;

import android.app.Notification;
import android.os.Looper;
import android.view.Gravity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SsnNotificationTest {
    private QtActivity activity;
    private ShadowNotificationManager notifications;

    @Before
    public void launch() throws ReflectiveOperationException {
        activity = QtTestHost.launch();
        notifications = QtTestHost.notifications(activity);
    }

    /**
     * Expected strings come from the app's resources through the activity, so the assertions
     * follow the resource text rather than fixed literals.
     */
    private String text(int id) {
        return activity.getString(id);
    }

    /**
     * Looks up the one id that SsnNotification posts under; the result is null once that
     * notification is cancelled, which the cancel test relies on.
     */
    private Notification posted() {
        return notifications.getNotification(SsnNotification.getId());
    }

    @Test
    public void showsLevelAndAccuracyWhileOverriding() {
        SsnNotification.setLocationOverridingEnabled(true);
        SsnNotification.updateNotification(2.5, 2, false);
        Notification notification = posted();
        assertEquals(text(R.string.location_service_title_2), notification.extras.getString(Notification.EXTRA_TITLE));
        // With overriding on, the text is the accuracy line formatted with 2.5, then a newline,
        // then the override line.
        assertEquals(String.format(text(R.string.location_service_accuracy_text), 2.5) + "\n"
                + text(R.string.location_service_override_text), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.override_orange, notification.getSmallIcon().getResId());
        assertEquals(0xffff9211, notification.color);
    }

    @Test
    public void nothingIsPostedWhileHeadsUpAndOverrideAreOff() {
        assertNull(SsnNotification.updateAndGetNotification(1.0, 1, false));
        assertEquals(0, notifications.size());
    }

    @Test
    public void eachLevelHasItsTitleIconAndColour() {
        SsnNotification.setLocationOverridingEnabled(true);
        // Each row is level, title string, small icon and colour; level 0 gets the override_none
        // icon and opaque black.
        int[][] levels = {
                {1, R.string.location_service_title_1, R.drawable.override_red, 0xffff0000},
                {3, R.string.location_service_title_3, R.drawable.override_green, 0xff008000},
                {0, R.string.location_service_title_0, R.drawable.override_none, 0xff000000}};
        for (int[] level : levels) {
            Notification notification = SsnNotification.updateAndGetNotification(1.0, level[0], false);
            assertEquals(text(level[1]), notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(level[2], notification.getSmallIcon().getResId());
            assertEquals(level[3], notification.color);
        }
    }

    @Test
    public void sameLevelPostsOnlyANewAccuracy() {
        SsnNotification.setHeadsUpNotificationsEnabled(true);
        assertNotNull(SsnNotification.updateAndGetNotification(4.0, 3, false));
        // The same accuracy and level a second time returns null, so nothing new is posted.
        assertNull(SsnNotification.updateAndGetNotification(4.0, 3, false));

        Notification notification = SsnNotification.updateAndGetNotification(0.5, 3, false);
        String expected = String.format(text(R.string.location_service_accuracy_text), 0.5);
        assertEquals(expected, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(expected, posted().extras.getString(Notification.EXTRA_TEXT));
        // A third argument of true gets a notification back even though accuracy and level are
        // unchanged.
        assertNotNull(SsnNotification.updateAndGetNotification(0.5, 3, true));
    }

    @Test
    public void turningOneOffWhileTheOtherIsOffCancels() {
        SsnNotification.setHeadsUpNotificationsEnabled(true);
        SsnNotification.updateNotification(2.0, 1, false);
        SsnNotification.setHeadsUpNotificationsEnabled(false);
        // Heads-up was the only reason for the notification, so turning it off cancels it.
        assertNull(posted());

        SsnNotification.setLocationOverridingEnabled(true);
        SsnNotification.setHeadsUpNotificationsEnabled(true);
        SsnNotification.setHeadsUpNotificationsEnabled(false);
        // Overriding is still on here, so the notification stays until overriding goes off too.
        assertNotNull(posted());
        SsnNotification.setLocationOverridingEnabled(false);
        assertNull(posted());
    }

    @Test
    public void toastFromAnotherThreadIsShownOnTheUiThread() throws InterruptedException {
        Thread qt = new Thread(() -> SsnNotification.showToast("centred", true));
        qt.start();
        qt.join();
        // The call from the other thread has returned, yet no toast shows until the main looper
        // runs its queued work.
        assertFalse(ShadowToast.showedToast("centred"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("centred"));
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());

        SsnNotification.showToast("plain", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("plain", ShadowToast.getTextOfLatestToast());
        // A false second argument leaves the gravity other than centre.
        assertTrue(ShadowToast.getLatestToast().getGravity() != Gravity.CENTER);
    }
}
