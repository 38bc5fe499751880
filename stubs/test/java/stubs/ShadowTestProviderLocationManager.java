/*
 * Stand-in for the test-provider part of Android's location service, which Robolectric's
 * LocationManager leaves to a service that does nothing. The four test-provider calls are mapped
 * onto Robolectric's own provider handling, so a fix set on a test provider reaches the listeners
 * of that provider and its last known location. As on a device, adding a test provider needs the
 * mock-location app-op, and the other calls need a test provider of that name.
 */
package stubs;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

@Implements(LocationManager.class)
public class ShadowTestProviderLocationManager extends ShadowLocationManager {
    private final Set<String> testProviders = new HashSet<>();

    @Implementation
    protected void addTestProvider(String provider, android.location.provider.ProviderProperties properties,
            Set<String> extraAttributionTags) {
        Context app = RuntimeEnvironment.getApplication();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        if (ops.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName())
                != AppOpsManager.MODE_ALLOWED) {
            throw new SecurityException(app.getPackageName() + " is not allowed to mock locations");
        }
        testProviders.add(provider);
        setProviderEnabled(provider, false);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        setProviderEnabled(testProvider(provider), enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        simulateLocation(testProvider(provider), location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        removeProvider(testProvider(provider));
        testProviders.remove(provider);
    }

    private String testProvider(String provider) {
        if (!testProviders.contains(provider))
            throw new IllegalArgumentException("provider " + provider + " is not a test provider");
        return provider;
    }
}
