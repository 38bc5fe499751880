/*
 * Tests MockLocationProvider with the mock-location app op allowed by default and listeners on the
 * GPS and fused providers collecting every delivered fix. start builds the provider, runs its
 * service through ServiceHost and registers the listeners. push sends one fix and idles the main
 * looper so it is delivered before the assertions. Fused delivery needs Play services installed
 * and a connected GoogleApiClient, read from the private mGoogleApiClient field. After a failed
 * fused push, later fused pushes in the test reach GPS only.
 */
package com.symelin.pinpointgis;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.ServiceHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MockLocationProviderTest {
    private QtActivity activity;
    private LocationManager lm;
    private ServiceHost host;
    /**
     * Fixes collected by the listeners registered in start, in delivery order.
     */
    private final List<Location> gpsFixes = new ArrayList<>();
    private final List<Location> fusedFixes = new ArrayList<>();

    @Before
    public void launch() throws ReflectiveOperationException {
        activity = QtTestHost.launch();
        lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        host = new ServiceHost(activity.getApplication());
        // Mocking is allowed by default; tests that need it refused switch it off.
        allowMocking(true);
    }

    private void allowMocking(boolean allowed) {
        // The mode is set for this uid and the app's package name. The checks test shows
        // isMockLocationSet following a change made after launch.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), "com.symelin.pinpointgis",
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
    }

    private MockLocationProvider start() {
        MockLocationProvider provider = new MockLocationProvider(activity);
        // host.run lets the started service run, so its toast and foreground notification exist
        // for the assertions.
        host.run();
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, (LocationListener) gpsFixes::add, Looper.getMainLooper());
        lm.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 0, 0, (LocationListener) fusedFixes::add, Looper.getMainLooper());
        return provider;
    }

    private void push(MockLocationProvider provider, double lat, boolean fused) {
        // Only latitude varies, to tell fixes apart. The fixed values are longitude 8.5, altitude
        // 430 m, time 1700000000000 ms, speed 1.5, accuracy 2.5 and bearing 90; fused chooses
        // whether the fused provider gets the fix too.
        provider.pushLocation(lat, 8.5, 430.0, 1700000000000L, 1.5f, 2.5f, 90f, fused);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checksReadTheAppOpAndPlayServices() {
        assertTrue(MockLocationProvider.isMockLocationSet(activity));
        allowMocking(false);
        assertFalse(MockLocationProvider.isMockLocationSet(activity));

        assertFalse(MockLocationProvider.isFusedApiAvailable(activity));
        installPlayServices();
        assertTrue(MockLocationProvider.isFusedApiAvailable(activity));
        assertFalse(MockLocationProvider.isPreAndroidM());
    }

    @Test
    public void startEnablesTheGpsTestProviderAndRunsTheService() {
        start();
        assertTrue(lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
        assertEquals(activity.getString(R.string.location_service_start_toast), ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(host.service()).getLastForegroundNotification());
        assertNotNull(QtTestHost.notifications(activity).getNotification(SsnNotification.getId()));
    }

    @Test
    public void pushedFixesReachTheGpsAndWhileAskedTheFusedProvider() {
        installPlayServices();
        MockLocationProvider provider = start();

        push(provider, 47.1, false);
        assertEquals(1, gpsFixes.size());
        Location fix = gpsFixes.get(0);
        assertEquals(47.1, fix.getLatitude(), 0);
        assertEquals(8.5, fix.getLongitude(), 0);
        assertEquals(430.0, fix.getAltitude(), 0);
        assertEquals(1.5f, fix.getSpeed(), 0);
        assertEquals(2.5f, fix.getAccuracy(), 0);
        assertEquals(90f, fix.getBearing(), 0);
        assertEquals(1700000000000L, fix.getTime());
        // A non-fused push reaches GPS only.
        assertTrue(fusedFixes.isEmpty());

        push(provider, 47.2, true);
        push(provider, 47.3, true);
        assertEquals(2, fusedFixes.size());
        assertEquals(47.3, fusedFixes.get(1).getLatitude(), 0);
        assertEquals(LocationManager.FUSED_PROVIDER, fusedFixes.get(1).getProvider());
        // Fused pushes go to GPS as well, so GPS now holds all three fixes.
        assertEquals(3, gpsFixes.size());

        push(provider, 47.4, false);
        // After a non-fused push the fused test provider is gone, and the listener gets nothing
        // more.
        assertFalse(isTestProvider(LocationManager.FUSED_PROVIDER));
        assertEquals(2, fusedFixes.size());
    }

    @Test
    public void shutdownRemovesTheProviderAndStopsTheService() {
        installPlayServices();
        MockLocationProvider provider = start();
        push(provider, 47.2, true);

        provider.shutdown();
        host.run();
        assertFalse(isTestProvider(LocationManager.GPS_PROVIDER));
        assertFalse(isTestProvider(LocationManager.FUSED_PROVIDER));
        assertEquals(activity.getString(R.string.location_service_stop_toast), ShadowToast.getTextOfLatestToast());
        assertNull(QtTestHost.notifications(activity).getNotification(SsnNotification.getId()));
        // After shutdown, override is off again: an update with heads-up off returns no
        // notification.
        assertNull(SsnNotification.updateAndGetNotification(1.0, 2, true));
    }

    @Test
    public void withoutMockingAllowedTheProviderCannotStart() {
        allowMocking(false);
        assertThrows(SecurityException.class, () -> new MockLocationProvider(activity));
    }

    @Test
    public void withoutPlayServicesFixesReachOnlyTheGpsProvider() throws ReflectiveOperationException {
        MockLocationProvider provider = start();
        // Without Play services there is no client, so a fused push reaches GPS only.
        assertNull(client(provider));
        push(provider, 47.2, true);
        assertEquals(1, gpsFixes.size());
        assertTrue(fusedFixes.isEmpty());
    }

    @Test
    public void fusedFixesAreSentOnlyWhileTheClientIsConnected() throws ReflectiveOperationException {
        installPlayServices();
        MockLocationProvider provider = start();
        // While the client is disconnected, fused pushes are dropped; reconnecting restores them.
        client(provider).disconnect();
        push(provider, 47.2, true);
        assertTrue(fusedFixes.isEmpty());

        client(provider).connect();
        push(provider, 47.3, true);
        assertEquals(1, fusedFixes.size());
    }

    @Test
    public void aFailedFusedResultTurnsTheFusedPathOff() {
        installPlayServices();
        MockLocationProvider provider = start();
        // Refusing the op makes the next fused push fail. Allowing it again does not restore the
        // fused path: all four pushes reach GPS and none reaches fused.
        allowMocking(false);
        push(provider, 47.2, true);
        allowMocking(true);
        push(provider, 47.3, true);
        push(provider, 47.4, false);
        push(provider, 47.5, true);
        assertTrue(fusedFixes.isEmpty());
        assertEquals(4, gpsFixes.size());
    }

    /**
     * setTestProviderEnabled throws IllegalArgumentException for a provider not added as a test
     * provider, so the probe tells whether it still exists. It also enables a provider that does
     * exist.
     */
    private boolean isTestProvider(String name) {
        try {
            lm.setTestProviderEnabled(name, true);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static GoogleApiClient client(MockLocationProvider provider) throws ReflectiveOperationException {
        // The client is private, so it is read by field name; renaming the field breaks these
        // tests.
        Field client = MockLocationProvider.class.getDeclaredField("mGoogleApiClient");
        client.setAccessible(true);
        return (GoogleApiClient) client.get(provider);
    }
}
