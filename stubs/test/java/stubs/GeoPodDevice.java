/*
 * Stand-in for the GeoPod USB GNSS receiver: a UsbDevice with its ids and one interface with a
 * bulk IN and a bulk OUT endpoint of 64-byte packets, attached and detached through Robolectric's
 * UsbManager with the broadcasts that Android sends. Its bulk IN transfers complete, as a real
 * device's do, with one packet each: two status bytes and up to 62 bytes of what it has to send,
 * or the two status bytes alone when it has nothing. Its bulk OUT transfers are kept, one packet
 * each.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeoPodDevice {
    public static final int VENDOR_ID = 1027;
    public static final int PRODUCT_ID = 24592;
    public static final int MAX_PACKET_SIZE = 64;
    private static final byte[] STATUS = {0x01, 0x60};

    private static final ArrayDeque<Byte> toSend = new ArrayDeque<>();
    private static final List<byte[]> received = new ArrayList<>();
    private static int devicesBuilt = 0;

    /** A device with these ids, with a bulk IN endpoint and, if asked, a bulk OUT endpoint. */
    public static UsbDevice build(int vendorId, int productId, boolean withOutEndpoint) {
        UsbInterface intf = new UsbInterface(0, 0, "GNSS", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0);
        intf.setEndpoints(withOutEndpoint ? new Parcelable[]{in, out} : new Parcelable[]{in});
        UsbConfiguration configuration = new UsbConfiguration(1, "GNSS", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{intf});
        return new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", ++devicesBuilt), vendorId, productId,
                0, 0, 0, "Symelin", "GeoPod", "1.0", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "GEOPOD0001";
                    }
                });
    }

    public static UsbDevice build() {
        return build(VENDOR_ID, PRODUCT_ID, true);
    }

    public static void attach(Context ctx, UsbDevice device) {
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        broadcast(ctx, UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    }

    public static void detach(Context ctx, UsbDevice device) {
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        broadcast(ctx, UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    private static void broadcast(Context ctx, String action, UsbDevice device) {
        ctx.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bytes that the device will send on its bulk IN endpoint. */
    public static synchronized void send(byte[] data) {
        for (byte b : data)
            toSend.add(b);
    }

    /** The packets that the device received on its bulk OUT endpoint. */
    public static synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    public static byte[] receivedBytes() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        received().forEach(all::writeBytes);
        return all.toByteArray();
    }

    @Implements(UsbRequest.class)
    public static class ShadowGeoPodRequest extends ShadowUsbRequest {
        @Resetter
        public static void reset() {
            synchronized (GeoPodDevice.class) {
                toSend.clear();
                received.clear();
            }
        }

        /**
         * Completes with the device's next packet, as a bulk IN transfer does: the packet at the
         * start of the buffer, and the buffer's position at the bytes received.
         */
        @Implementation
        @Override
        protected boolean queue(ByteBuffer buffer, int length) {
            synchronized (GeoPodDevice.class) {
                int size = Math.min(Math.min(length, buffer.capacity()), MAX_PACKET_SIZE);
                buffer.clear();
                buffer.put(STATUS);
                for (int i = STATUS.length; i < size && !toSend.isEmpty(); i++)
                    buffer.put(toSend.poll());
            }
            return true;
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class ShadowGeoPodConnection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT)
                return -1;
            synchronized (GeoPodDevice.class) {
                received.add(Arrays.copyOf(buffer, length));
            }
            return length;
        }
    }
}
