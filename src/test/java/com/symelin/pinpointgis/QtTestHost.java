package com.symelin.pinpointgis;

import android.app.NotificationManager;
import android.content.Context;

import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test as the Qt side starts the app. SsnNotification keeps its state in statics,
 * which outlive a Robolectric test, so they are set back to their first values here.
 */
final class QtTestHost {
    private QtTestHost() {
    }

    static QtActivity launch() throws ReflectiveOperationException {
        Object[][] firstValues = {
                {"mNM", null}, {"mBuilder", null}, {"mPrevLevel", -1}, {"mPrevAccuracy", -1.0},
                {"mCtx", null}, {"mInitialized", false}, {"mLocationOverridingEnabled", false},
                {"mHeadsUpNotificationsEnabled", false}};
        for (Object[] value : firstValues) {
            Field field = SsnNotification.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(null, value[1]);
        }
        return Robolectric.buildActivity(QtActivity.class).setup().get();
    }

    static ShadowNotificationManager notifications(Context ctx) {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
