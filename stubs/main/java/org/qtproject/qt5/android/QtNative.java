/*
 * Stand-in for Qt's Android runtime (QtNative), which no package registry serves: only the
 * members that this app calls. It hands out the activity that QtActivity registered on creation.
 */
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative {
    private static Activity m_activity = null;

    public static Activity activity() {
        return m_activity;
    }

    public static void setActivity(Activity activity) {
        m_activity = activity;
    }
}
