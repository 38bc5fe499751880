package com.symelin.pinpointgis;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

/**
 * Feeds fixes into a GPS test provider, keeps LocationService bound so the app stays foreground,
 * and can also push the same fixes to the fused location API.
 */
public class MockLocationProvider implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private LocationService mBoundService;
    private boolean mIsBound = false;
    private static Context ctx;
    private LocationManager lm;
    private GoogleApiClient mGoogleApiClient = null;
    private boolean fusedLocationApiAvailable = false;
    private boolean fusedLocationApiUsed = false;

    public static boolean isMockLocationSet(Context ctx) {
        boolean mockLocation;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //for Android >= 6.0
            try {
                AppOpsManager opsManager = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
                // Checks the mock-location app-op for this package name. Any exception counts as
                // not allowed.
                mockLocation = (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION,
                        android.os.Process.myUid(), "com.symelin.pinpointgis") == AppOpsManager.MODE_ALLOWED);
            } catch (Exception e) {
                mockLocation = false;
            }
        } else {
            //for Android < 6.0
            String mockProvider = Settings.Secure.getString(ctx.getContentResolver(), "mock_location");
            // Below API 23 the secure setting is read, and any value other than "0" counts as
            // enabled.
            mockLocation = !mockProvider.contentEquals("0"); //if it is not "0" the mock location is enabled
        }
        return mockLocation;
    }

    public static boolean isPreAndroidM() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
    }

    public static boolean isFusedApiAvailable(Context ctx) {
        boolean fusedApiAvailable = false;

        try {
            GoogleApiAvailability checkGoogleApi = GoogleApiAvailability.getInstance();
            if (checkGoogleApi.isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS)
                fusedApiAvailable = true;
        } catch (Exception e) {}

        return fusedApiAvailable;
    }

    public MockLocationProvider(Context ctx) {
        MockLocationProvider.ctx = ctx;

        String provider = LocationManager.GPS_PROVIDER;

        // Register the provider
        lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Flags in order: requiresNetwork, requiresSatellite, requiresCell and hasMonetaryCost are
        // false; supportsAltitude, supportsSpeed and supportsBearing are true. This throws
        // SecurityException unless the app may mock locations, so isMockLocationSet should pass
        // first.
        lm.addTestProvider(provider,
                false, false, false, false, true, true, true,
                Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        lm.setTestProviderEnabled(provider, true);

        // Start and bind the location service
        doBindService();

        // For devices running a new Android API and running an updated version of Google Play Services
        // we might instead register and use the comfortable Fused Location Api
        fusedLocationApiAvailable = isFusedApiAvailable(ctx);
        // The client exists only when Play services report SUCCESS. Every later use is guarded by
        // fusedLocationApiAvailable, except shutdown's disconnect, which a failed result must not skip.
        if (fusedLocationApiAvailable) {
            mGoogleApiClient = new GoogleApiClient.Builder(MockLocationProvider.ctx)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mGoogleApiClient.connect();
        }
    }

    public void pushLocation(double lat, double lon, double alt,
                             long time, float speed, float accuracy, float direction,
                             boolean useFusedLocationApi){

        Location mockLocation = new Location(LocationManager.GPS_PROVIDER);
        mockLocation.setLatitude(lat);
        mockLocation.setLongitude(lon);
        mockLocation.setAltitude(alt);
        mockLocation.setSpeed(speed);
        mockLocation.setAccuracy(accuracy);
        mockLocation.setBearing(direction);


        // From API 17, setTestProviderLocation accepts a location only if it has elapsed-realtime
        // nanos as well as time and accuracy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }
        mockLocation.setTime(time);

        // Provide the mock location info to the LocationManager
        lm.setTestProviderLocation(LocationManager.GPS_PROVIDER, mockLocation);

        // Switch the mock mode of the Fused Location Api when the selection changes
        if (fusedLocationApiAvailable) {
            if (mGoogleApiClient.isConnected()) {
                // Mock mode is switched only when the selection changes. fusedLocationApiUsed
                // records the requested mode before the result arrives, and a failed result turns
                // the fused path off for this instance.
                if (useFusedLocationApi != fusedLocationApiUsed) {
                    fusedLocationApiUsed = useFusedLocationApi;
                    LocationServices.FusedLocationApi.setMockMode(mGoogleApiClient, fusedLocationApiUsed).
                            setResultCallback(
                                    new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(Status status) {
                                            if (!status.isSuccess()) {
                                                fusedLocationApiAvailable = false;
                                            }
                                        }
                                    });
                }
            }
        }
        // While the client is not connected, fixes reach only the LocationManager test provider.
        if (useFusedLocationApi && fusedLocationApiAvailable) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.setMockLocation(mGoogleApiClient, mockLocation).
                        setResultCallback(
                                new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status status) {
                                        if (!status.isSuccess()) {
                                            fusedLocationApiAvailable = false;
                                        }
                                    }
                                });
            }
        }
    }
    /**
     * The test provider is removed first. doUnbindService may already have disconnected the
     * client, and the isConnected check then skips a second disconnect.
     */
    public void shutdown() {
        lm.removeTestProvider(LocationManager.GPS_PROVIDER);
        // Stop our service and unbind
        doUnbindService();

        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        Intent intent = new Intent(ctx, LocationService.class);
        // Started as well as bound, since LocationService calls stopSelf when unbound, so both end
        // together.
        ctx.startService(intent);
        ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            ctx.unbindService(mConnection);
            if (fusedLocationApiAvailable) {
                if (mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.disconnect();
                }
            }
            mIsBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((LocationService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    @Override
    public void onConnected(Bundle bundle) {
        // We are only interested in underlying method to set the mock location....
    }

    @Override
    public void onConnectionSuspended(int i) {
        // We are only interested in underlying method to set the mock location....
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The Fused Location Api can't be used
        fusedLocationApiAvailable = false;
    }
}
