/*
 * Tests GeoPod against the GeoPodDevice stub. With USB host on and a matching device attached,
 * GeoPod connects, reads what the stub sends into its read buffer, and writes its write buffer to
 * the stub in packets. Connection fails when USB host is off, when the vendor or product id
 * differs, or when the device lacks both bulk endpoints. After detach, read and write return -1.
 * The geoPod helper sets the USB host feature first and then builds the GeoPod.
 */
package com.symelin.pinpointgis;

import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.Arrays;

import stubs.GeoPodDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeoPodTest {
    private QtActivity activity;

    @Before
    public void launch() throws ReflectiveOperationException {
        activity = QtTestHost.launch();
    }

    private GeoPod geoPod(boolean usbHost) {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, usbHost);
        return new GeoPod(activity);
    }

    /**
     * Repeats A to Z; index 27 gives 'B'. A misplaced byte therefore shows up in the array
     * comparison.
     */
    private static byte[] bytes(int count) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++)
            data[i] = (byte) ('A' + i % 26);
        return data;
    }

    /**
     * Reads from position 0, whatever position the buffer was left at.
     */
    private static byte[] read(ByteBuffer buffer, int count) {
        byte[] data = new byte[count];
        buffer.rewind();
        buffer.get(data);
        return data;
    }

    /**
     * Idles the main looper so toasts raised by attach or detach are shown before the text is
     * read.
     */
    private String lastToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void connectsReadsWritesAndClosesOnDetach() {
        GeoPod geoPod = geoPod(true);
        UsbDevice device = GeoPodDevice.build();
        GeoPodDevice.attach(activity, device);
        assertEquals(activity.getString(R.string.geopod_connected_toast), lastToast());
        assertTrue(geoPod.connect());

        byte[] sent = bytes(100);
        GeoPodDevice.send(sent);
        assertEquals(100, geoPod.readFromGeoPod());
        assertArrayEquals(sent, read(geoPod.getReadBuffer(), 100));
        // A read with nothing new returns 0, not -1: the device is still connected.
        assertEquals(0, geoPod.readFromGeoPod());

        byte[] written = bytes(150);
        geoPod.getWriteBuffer().rewind();
        geoPod.getWriteBuffer().put(written);
        assertEquals(150, geoPod.writeToGeoPod(150));
        // 150 bytes go out as 64 + 64 + 22.
        assertEquals(Arrays.asList(64, 64, 22),
                GeoPodDevice.received().stream().map(packet -> packet.length).toList());
        assertArrayEquals(written, GeoPodDevice.receivedBytes());

        GeoPodDevice.detach(activity, device);
        assertEquals(activity.getString(R.string.geopod_disconnected_toast), lastToast());
        assertEquals(-1, geoPod.readFromGeoPod());
        assertEquals(-1, geoPod.writeToGeoPod(10));
    }

    @Test
    public void withoutUsbHostSupportNothingConnects() {
        GeoPod geoPod = geoPod(false);
        assertFalse(geoPod.getUsbHostSupported());
        assertFalse(geoPod.connect());
        assertEquals(-1, geoPod.readFromGeoPod());
        assertEquals(-1, geoPod.writeToGeoPod(10));
    }

    @Test
    public void otherDevicesArePassedOver() {
        // One device has the right vendor id with another product id, and the other has another
        // vendor id with the right product id. Neither is connected.
        GeoPodDevice.attach(activity, GeoPodDevice.build(GeoPodDevice.VENDOR_ID, 24577, true));
        GeoPodDevice.attach(activity, GeoPodDevice.build(1234, GeoPodDevice.PRODUCT_ID, true));
        assertFalse(geoPod(true).connect());
    }

    @Test
    public void aDeviceWithoutBothBulkEndpointsIsNotConnected() {
        // The last argument false builds a device without both bulk endpoints.
        GeoPodDevice.attach(activity, GeoPodDevice.build(GeoPodDevice.VENDOR_ID, GeoPodDevice.PRODUCT_ID, false));
        assertFalse(geoPod(true).connect());
    }

    @Test
    public void aLongReadStopsBeforeTheBufferCouldOverflow() {
        GeoPod geoPod = geoPod(true);
        GeoPodDevice.attach(activity, GeoPodDevice.build());
        assertTrue(geoPod.connect());
        byte[] sent = bytes(1200);
        GeoPodDevice.send(sent);
        // A 1200-byte send is read as 16 * 62 = 992 bytes first. The remaining 1200 - 992 = 208
        // bytes come on the next call.
        assertEquals(16 * 62, geoPod.readFromGeoPod());
        assertArrayEquals(Arrays.copyOf(sent, 16 * 62), read(geoPod.getReadBuffer(), 16 * 62));
        assertEquals(1200 - 16 * 62, geoPod.readFromGeoPod());
    }
}
