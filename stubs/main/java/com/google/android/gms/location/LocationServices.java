/*
 * Stand-in for Google Play services' LocationServices: while a connected client has mock mode
 * on, its fixes go to the device's fused provider, which is a test provider of the
 * LocationManager for that time. Both calls need the mock-location app-op, as on a device.
 */
package com.google.android.gms.location;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Imitates LocationServices, but each mock call returns a PendingResult that is already complete
 * and hands its Status to the callback at once, where Play services delivers it later.
 */
public class LocationServices {
    /**
     * A bare Object here, unlike the typed Api object that Play services exposes.
     */
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Set<GoogleApiClient> mockClients = Collections.newSetFromMap(new WeakHashMap<>());

        public PendingResult<Status> setMockMode(GoogleApiClient client, boolean isMockMode) {
            if (!mayMock(client))
                return new PendingResult<>(new Status(false));
            LocationManager lm = locationManager(client);
            if (isMockMode && mockClients.add(client)) {
                lm.addTestProvider(LocationManager.FUSED_PROVIDER,
                        false, false, false, false, true, true, true,
                        Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
                lm.setTestProviderEnabled(LocationManager.FUSED_PROVIDER, true);
            } else if (!isMockMode && mockClients.remove(client)) {
                lm.removeTestProvider(LocationManager.FUSED_PROVIDER);
            }
            return new PendingResult<>(new Status(true));
        }

        public PendingResult<Status> setMockLocation(GoogleApiClient client, Location location) {
            if (!mayMock(client) || !mockClients.contains(client))
                return new PendingResult<>(new Status(false));
            Location fix = new Location(location);
            fix.setProvider(LocationManager.FUSED_PROVIDER);
            locationManager(client).setTestProviderLocation(LocationManager.FUSED_PROVIDER, fix);
            return new PendingResult<>(new Status(true));
        }

        private static boolean mayMock(GoogleApiClient client) {
            Context ctx = client.getContext();
            AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            return client.isConnected() && ops.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION,
                    Process.myUid(), ctx.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
