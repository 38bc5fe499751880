package com.symelin.pinpointgis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.Gravity;
import android.widget.Toast;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * One notification, with id NOTIFICATION, shows the override level and accuracy. All state is
 * static and shared by every caller.
 */
public class SsnNotification
{
    private static NotificationManagerCompat mNM = null;
    private static NotificationCompat.Builder mBuilder = null;
    /**
     * -1 means nothing has been shown yet, so the first real level or accuracy always differs and
     * gets posted.
     */
    private static int mPrevLevel = -1;
    private static double mPrevAccuracy = -1.0;
    private static Context mCtx = null;
    private static boolean mInitialized = false;
    private static boolean mLocationOverridingEnabled = false;
    private static boolean mHeadsUpNotificationsEnabled = false;
    private static int NOTIFICATION = 1;
    private static String channelId = "ppgis_channel";

    public static int getId() {
        return NOTIFICATION;
    }

    /**
     * Runs its body only once and needs QtNative.activity() to be non-null on that first call. The
     * channel is created before the builder that refers to channelId.
     */
    public static void initialize() {
        if (!mInitialized) {
            mCtx = QtNative.activity();

            // Since Android 8, notifications must be posted to a notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager =
                            (NotificationManager)mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(channelId,
                                                    mCtx.getResources().getString(R.string.notificationChannel),
                                                    NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }

            // Get the NotificationManager
            mNM = NotificationManagerCompat.from(mCtx);

            // Create the notification builder
            mBuilder = new NotificationCompat.Builder(mCtx, channelId);
            mInitialized = true;

            // set the pending intent that is executed after the notification is tapped
            Intent myIntent = new Intent(mCtx, QtActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pending = PendingIntent.getActivity(mCtx, 0, myIntent, 0);
            mBuilder.setContentIntent(pending);
            
            // since Android 8, there is support for colourized notifications
            mBuilder.setColorized(true);
        }
    }

    public static void updateNotification(double accuracy, int level, boolean force) {
        updateAndGetNotification(accuracy, level, force);
    }

    /**
     * Returns the notification only when it was posted, otherwise null. Nothing is posted or
     * cached while both heads-up and overriding are off. force clears the cached level and
     * accuracy, so identical values are posted again.
     */
    public static Notification updateAndGetNotification(double accuracy, int level, boolean force) {
        Notification notification = null;

        if (force) {
            // reset params
            mPrevLevel = -1;
            mPrevAccuracy = -1.0;
        }

        // only show a notification if the user wants it (both via location overriding or heads-up notifications)
        if ( mHeadsUpNotificationsEnabled || mLocationOverridingEnabled ) {
            boolean showNotification = false;

            initialize();

            // A level change always reposts. Levels other than 1 to 3 render like level 0, but
            // mPrevLevel keeps the raw value.
            if (level != mPrevLevel) {
                mPrevLevel = level;
                showNotification = true;

                switch (level) {
                    case 1:
                        mBuilder.setContentTitle(mCtx.getResources().getString(R.string.location_service_title_1));
                        mBuilder.setSmallIcon(R.drawable.override_red);
                        mBuilder.setColor(0xffff0000);
                        break;

                    case 2:
                        mBuilder.setContentTitle(mCtx.getResources().getString(R.string.location_service_title_2));
                        mBuilder.setSmallIcon(R.drawable.override_orange);
                        mBuilder.setColor(0xffff9211);
                        break;

                    case 3:
                        mBuilder.setContentTitle(mCtx.getResources().getString(R.string.location_service_title_3));
                        mBuilder.setSmallIcon(R.drawable.override_green);
                        mBuilder.setColor(0xff008000);
                        break;

                    case 0:
                    default:
                        mBuilder.setContentTitle(mCtx.getResources().getString(R.string.location_service_title_0));
                        mBuilder.setSmallIcon(R.drawable.override_none);
                        mBuilder.setColor(0xff000000);

                        if (mLocationOverridingEnabled) {
                            mBuilder.setContentText(mCtx.getResources().getString(R.string.location_service_override_text));
                            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                            bigTextStyle.bigText(mCtx.getResources().getString(R.string.location_service_override_text));
                            mBuilder.setStyle(bigTextStyle);
                        } else {
                            mBuilder.setContentText("");
                            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                            bigTextStyle.bigText("");
                            mBuilder.setStyle(bigTextStyle);
                        }

                        mPrevAccuracy = -1;
                        break;
                }

                // this change should immediately trigger a heads-up notification
                if (mHeadsUpNotificationsEnabled)
                    mBuilder.setOnlyAlertOnce(false);
            } else {
                // Same level means only the accuracy may change. Such refreshes update the
                // notification without alerting again.
                mBuilder.setOnlyAlertOnce(true);
            }

            // Although the location service override level has not changed, the accuracy may have been updated. Therefore, also
            // update the information regarding the override with the new accuracy (no-issue if the accuracy has not been updated)
            if (level != 0) {
                // only show a notification if the accuracy has been updated
                if ( (mPrevAccuracy != accuracy) || showNotification ) {
                    showNotification = true;
                    String strText = mCtx.getResources().getString(R.string.location_service_accuracy_text);
                    // location_service_accuracy_text must hold exactly one specifier that accepts
                    // a double; otherwise String.format throws.
                    String text = String.format(strText, accuracy);

                    if (mLocationOverridingEnabled) {
                        text += "\n" + mCtx.getResources().getString(R.string.location_service_override_text);
                    }

                    mBuilder.setContentText(text);
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(text);
                    mBuilder.setStyle(bigTextStyle);

                    mPrevAccuracy = accuracy;
                }
            }

            // Issue the notification
            if (showNotification) {
                notification = mBuilder.build();
                mNM.notify(NOTIFICATION, notification);
            }
        }

        return notification;
    }

    public static void cancelNotification() {
        if (mNM != null)
            mNM.cancel(NOTIFICATION);
    }

    public static void setLocationOverridingEnabled(boolean on) {
        // only update when the on/off state has changed
        if (on != mLocationOverridingEnabled) {
            mLocationOverridingEnabled = on;
            // The arguments are read before force clears the cache, so the last level and accuracy
            // are posted again with the new override text.
            updateNotification(mPrevAccuracy, mPrevLevel, true); // forces a notification update with the current parameter values

            // the notification is only kept while heads-up notifications are enabled
            if (!on && !mHeadsUpNotificationsEnabled)
                cancelNotification();
        }
    }

    public static void setHeadsUpNotificationsEnabled(boolean on) {
        // only update when the on/off state has changed
        if (on != mHeadsUpNotificationsEnabled) {
            // mBuilder is null until initialize has run, and it is used just below.
            initialize();

            // update the on/off state
            mHeadsUpNotificationsEnabled = on;

            if (on) {
                // Maximum priority with default vibration is what triggers heads-up display on
                // versions without channels. From Android 8 the channel importance set in
                // initialize governs this instead.
                mBuilder.setPriority(Notification.PRIORITY_MAX);
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            } else {
                mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
                mBuilder.setDefaults(0);

                // the notification is only kept while location overriding is enabled
                if (!mLocationOverridingEnabled)
                    cancelNotification();
            }
        }
    }

    /**
     * The Toast is built and shown on the UI thread, which has a Looper, so callers may come from
     * any thread. The application context keeps the toast independent of the activity.
     */
    public static void showToast(String message, boolean center) {
        initialize();
        final Context toastContext = mCtx.getApplicationContext();
        QtNative.activity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast toast = Toast.makeText(toastContext, message, Toast.LENGTH_SHORT);
                                                // display the message box in the center of the screen
                                                if (center)
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                            }
                                        });
    }
}
