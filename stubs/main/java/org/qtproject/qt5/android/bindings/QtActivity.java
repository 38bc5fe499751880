/*
 * Stand-in for Qt's launcher activity: once created, it is the activity that QtNative.activity()
 * returns. The Qt UI itself is not part of this stand-in.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
    }
}
