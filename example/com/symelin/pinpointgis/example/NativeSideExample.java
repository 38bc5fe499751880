package com.symelin.pinpointgis.example;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.widget.Toast;

import com.symelin.pinpointgis.CheckPermission;
import com.symelin.pinpointgis.GeoPod;
import com.symelin.pinpointgis.LocationService;
import com.symelin.pinpointgis.MockLocationProvider;
import com.symelin.pinpointgis.SsnInternalGps;
import com.symelin.pinpointgis.SsnNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import stubs.GeoPodDevice;
import stubs.GnssStreamService;
import stubs.ServiceHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Qt native side's part: launches QtActivity, then calls the app's Java classes as the
 * native side does, on the inputs of example/input.properties (or -Dexample.input=FILE), and
 * prints each call's input and result.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeSideExample {
    private final Properties input = new Properties();
    private QtActivity activity;

    @Test
    public void run() throws IOException {
        try (Reader reader = new FileReader(System.getProperty("example.input", "example/input.properties"))) {
            input.load(reader);
        }
        activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        permissions();
        notification();
        toast();
        locationService();
        mockLocation();
        geoPod();
        internalGnss();
    }

    private static void print(String format, Object... args) {
        System.out.println(String.format(format, args));
    }

    private String value(String key) {
        return input.getProperty(key);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String posted() {
        Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(SsnNotification.getId());
        return n == null ? "none" : "'" + n.extras.getString(Notification.EXTRA_TITLE) + "' / '"
                + String.valueOf(n.extras.getString(Notification.EXTRA_TEXT)).replace("\n", " | ") + "'";
    }

    private String toastShown() {
        idle();
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? "none" : "'" + ShadowToast.getTextOfLatestToast() + "'"
                + (toast.getGravity() == Gravity.CENTER ? " (centred)" : "");
    }

    private void permissions() {
        List<String> granted = Arrays.asList(value("permissions.granted").split(","));
        print("CheckPermission; granted when asked: %s", granted);
        String[][] permissions = {
                {"location", Manifest.permission.ACCESS_FINE_LOCATION},
                {"write", Manifest.permission.WRITE_EXTERNAL_STORAGE},
                {"read", Manifest.permission.READ_EXTERNAL_STORAGE}};
        for (String[] permission : permissions) {
            boolean first = check(permission[0], false);
            boolean asked = check(permission[0], true);
            print("  %-8s checked: %s, asked: %s (request code %d)", permission[0], first, asked,
                    shadowOf(activity).getLastRequestedPermission().requestCode);
            if (granted.contains(permission[0]))
                shadowOf(activity.getApplication()).grantPermissions(permission[1]);
            print("  %-8s checked again: %s", permission[0], check(permission[0], false));
        }
    }

    private boolean check(String which, boolean requestUser) {
        switch (which) {
            case "location":
                return CheckPermission.checkPermissionLocation(activity, requestUser);
            case "write":
                return CheckPermission.checkPermissionWriteDisk(activity, requestUser);
            default:
                return CheckPermission.checkPermissionReadDisk(activity, requestUser);
        }
    }

    private void notification() {
        int level = Integer.parseInt(value("notification.level"));
        double accuracy = Double.parseDouble(value("notification.accuracy"));
        double newAccuracy = Double.parseDouble(value("notification.accuracy.new"));
        print("SsnNotification; level %d, accuracy %s m, then %s m", level, accuracy, newAccuracy);
        SsnNotification.setLocationOverridingEnabled(true);
        SsnNotification.updateNotification(accuracy, level, false);
        print("  override on:        %s", posted());
        SsnNotification.updateNotification(newAccuracy, level, false);
        print("  new accuracy:       %s", posted());
        SsnNotification.setHeadsUpNotificationsEnabled(true);
        SsnNotification.setHeadsUpNotificationsEnabled(false);
        print("  heads-up on, off:   %s", posted());
        SsnNotification.setLocationOverridingEnabled(false);
        print("  override off:       %s", posted());
        SsnNotification.cancelNotification();
        print("  cancelled:          %s", posted());
    }

    private void toast() {
        String message = value("toast.message");
        print("SsnNotification.showToast from the Qt thread; '%s'", message);
        for (boolean centred : new boolean[]{true, false}) {
            Thread qtThread = new Thread(() -> SsnNotification.showToast(message, centred));
            qtThread.start();
            try {
                qtThread.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            print("  shown: %s", toastShown());
        }
    }

    private void locationService() {
        print("LocationService");
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        print("  created:   foreground %s", posted());
        service.startCommand(0, 1);
        print("  started:   toast %s", toastShown());
        service.destroy();
        print("  destroyed: toast %s, notification %s", toastShown(), posted());
    }

    private void mockLocation() {
        Application app = activity.getApplication();
        boolean mockAllowed = Boolean.parseBoolean(value("mock.allowed"));
        boolean playServices = Boolean.parseBoolean(value("playServices.present"));
        print("MockLocationProvider checks; mocking allowed: %s, Play services installed: %s", mockAllowed, playServices);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(),
                mockAllowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(app.getPackageManager()).installPackage(gms);
        }
        print("  isMockLocationSet: %s, isFusedApiAvailable: %s, isPreAndroidM: %s",
                MockLocationProvider.isMockLocationSet(activity), MockLocationProvider.isFusedApiAvailable(activity),
                MockLocationProvider.isPreAndroidM());

        print("MockLocationProvider start");
        ServiceHost host = new ServiceHost(app);
        MockLocationProvider provider;
        try {
            provider = new MockLocationProvider(activity);
        } catch (SecurityException e) {
            print("  refused: %s", e.getMessage());
            return;
        }
        host.run();
        print("  toast %s, notification %s", toastShown(), posted());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        for (String name : new String[]{LocationManager.GPS_PROVIDER, LocationManager.FUSED_PROVIDER}) {
            lm.requestLocationUpdates(name, 0, 0, (LocationListener) fix ->
                    print("    %-5s listener got %.6f, %.6f, alt %.1f m, speed %.1f m/s, accuracy %.1f m, bearing %.1f, time %d",
                            name, fix.getLatitude(), fix.getLongitude(), fix.getAltitude(), fix.getSpeed(),
                            fix.getAccuracy(), fix.getBearing(), fix.getTime()), Looper.getMainLooper());
        }

        print("MockLocationProvider.pushLocation");
        for (int i = 1; value("fix." + i) != null; i++) {
            String[] fix = value("fix." + i).split(",");
            print("  fix %d: %s", i, String.join(", ", fix));
            provider.pushLocation(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]), Double.parseDouble(fix[2]),
                    Long.parseLong(fix[3]), Float.parseFloat(fix[4]), Float.parseFloat(fix[5]),
                    Float.parseFloat(fix[6]), Boolean.parseBoolean(fix[7]));
            idle();
        }

        print("MockLocationProvider.shutdown");
        provider.shutdown();
        host.run();
        print("  toast %s, notification %s", toastShown(), posted());
        try {
            lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            print("  GPS test provider still there");
        } catch (IllegalArgumentException e) {
            print("  GPS test provider removed");
        }
    }

    private void geoPod() {
        byte[] sent = value("geopod.send").getBytes(StandardCharsets.US_ASCII);
        byte[] written = value("geopod.write").getBytes(StandardCharsets.US_ASCII);
        print("GeoPod; it sends %d bytes, %d bytes are written to it", sent.length, written.length);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        GeoPod geoPod = new GeoPod(activity);
        UsbDevice device = GeoPodDevice.build();
        GeoPodDevice.attach(activity, device);
        print("  attached: toast %s; USB host: %s", toastShown(), geoPod.getUsbHostSupported());
        print("  connect: %s", geoPod.connect());
        GeoPodDevice.send(sent);
        int read = geoPod.readFromGeoPod();
        print("  read: %d bytes: %s", read, text(geoPod.getReadBuffer(), read));
        ByteBuffer writeBuffer = geoPod.getWriteBuffer();
        writeBuffer.rewind();
        writeBuffer.put(written);
        print("  write: %d; the GeoPod received packets of %s bytes: %s", geoPod.writeToGeoPod(written.length),
                GeoPodDevice.received().stream().map(packet -> packet.length).toList(),
                new String(GeoPodDevice.receivedBytes(), StandardCharsets.US_ASCII).replace("\r\n", "\\r\\n"));
        GeoPodDevice.detach(activity, device);
        print("  detached: toast %s; read: %d, write: %d", toastShown(), geoPod.readFromGeoPod(), geoPod.writeToGeoPod(1));
    }

    private void internalGnss() throws IOException {
        byte[] stream = value("gnss.stream").getBytes(StandardCharsets.US_ASCII);
        byte[] command = value("gnss.command").getBytes(StandardCharsets.US_ASCII);
        print("SsnInternalGps; the service streams %d bytes, the command is %d bytes", stream.length, command.length);
        SsnInternalGps gps = new SsnInternalGps(activity);
        print("  service absent: probe %s, connect %s, read %d, write %d", gps.getSsnInternalGpsSupported(),
                gps.connect(), gps.readFromSsnInternalGps(), gps.writeToSsnInternalGps(command.length));
        GnssStreamService service = new GnssStreamService(stream);
        service.start();
        print("  service running: probe %s, connect %s", gps.getSsnInternalGpsSupported(), gps.connect());
        int read;
        do {
            read = gps.readFromSsnInternalGps();
            print("  read: %d bytes: %s", read, text(gps.getReadBuffer(), read));
        } while (read > 0);
        ByteBuffer writeBuffer = gps.getWriteBuffer();
        writeBuffer.rewind();
        writeBuffer.put(command);
        print("  write: %d; the service received: %s", gps.writeToSsnInternalGps(command.length),
                new String(service.received(), StandardCharsets.US_ASCII).replace("\r\n", "\\r\\n"));
        gps.closeConnection();
        service.stop();
        print("  closed");
    }

    private static String text(ByteBuffer buffer, int count) {
        byte[] bytes = new byte[Math.max(count, 0)];
        buffer.rewind();
        buffer.get(bytes);
        return "'" + new String(bytes, StandardCharsets.US_ASCII).replace("\r\n", "\\r\\n") + "'";
    }
}
