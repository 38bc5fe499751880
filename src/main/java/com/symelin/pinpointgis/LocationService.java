package com.symelin.pinpointgis;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

/**
 * Foreground service kept alive while MockLocationProvider is bound. START_NOT_STICKY means it is
 * not recreated after the process is killed.
 */
public class LocationService extends Service {
    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
        LocationService getService() {
            // Return this instance of LocationService so clients can call public methods
            return LocationService.this;
        }
    }

    @Override
    public void onCreate() {
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Toast.makeText(this, getResources().getString(R.string.location_service_start_toast), Toast.LENGTH_SHORT).show();
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.stopSelf();
        this.stopForeground(true);
        // Clears the flag set in showNotification before the notification is cancelled.
        SsnNotification.setLocationOverridingEnabled(false);
        SsnNotification.cancelNotification();
        // Tell the user we stopped.
        Toast.makeText(this, getResources().getString(R.string.location_service_stop_toast), Toast.LENGTH_SHORT).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops when the client unbinds. Returning false means onRebind is never called.
        this.stopSelf();
        return false;
    }

    /**
     * Show a notification while this service is running.
     */
    private void showNotification() {
        SsnNotification.setLocationOverridingEnabled(true);
        // Placeholder values for the first notification shown when going foreground.
        startForeground(SsnNotification.getId(), SsnNotification.updateAndGetNotification(0.0, 0, true));
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Kill the service also when the task is removed (swipe off)
        this.stopSelf();
    }
}
