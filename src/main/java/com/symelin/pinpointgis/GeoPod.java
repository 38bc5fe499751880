package com.symelin.pinpointgis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Talks to the GeoPod over one bulk IN and one bulk OUT endpoint. readBuffer and writeBuffer are
 * shared with callers, and each holds at most BUFFER_SIZE bytes.
 */
public class GeoPod {

    final int BUFFER_SIZE = 1024;

    private boolean asyncReadPossible; // Is async read possible?

    private byte []rxBufferSync; // For the sync transfer
    private byte [] txBuffer;

    private ByteBuffer rxBuffer; // For the async transfer
    private ByteBuffer readBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
    private ByteBuffer writeBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

    private int rxBufferSize = 0;
    private int txBufferSize = 0;

    private boolean forceClaim = true; // Used in device open / claim

    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    private UsbInterface intf =  null;

    private UsbEndpoint input;   // May be not null when connected to the GeoPod
    private UsbEndpoint output;

    private UsbDeviceConnection connection = null;
    private UsbRequest rxRequest = new UsbRequest();

    private boolean usbSupported = true; // Does this device support USB host mode?

    /**
     * Static, so every instance uses the context passed to the most recently constructed GeoPod.
     */
    private static Context ctx;  // We need an activity context to use a BroadcastReceiver

    /*
     * CTOR
     */
    public GeoPod(Context context) {
        ctx = context;

        // Async reads through UsbRequest are used from API 17 on. Below that, readFromGeoPod uses
        // bulkTransfer with a 100 ms timeout.
        asyncReadPossible = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);
        // Usb host supported?
        usbSupported = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        if (usbSupported) {
            readBuffer.order(ByteOrder.nativeOrder());
            writeBuffer.order(ByteOrder.nativeOrder());
            usbManager = (UsbManager)ctx.getSystemService(Context.USB_SERVICE);

            // Register the broadcast receiver for plugging in the GeoPod
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            // Only ATTACHED is registered here. connect adds DETACHED to the same receiver, so the
            // single unregisterReceiver in closeConnection removes both.
            ctx.registerReceiver(mUsbReceiver, filter);
        }
    }

    /**
     * Returns true for the first matching device that has both bulk endpoints. Any exception for a
     * device is swallowed and the search goes on with the next one.
     */
    public boolean connect() {
        if (usbSupported) {
            // Look through the attached USB devices for the GeoPod
            HashMap<String, UsbDevice> list = usbManager.getDeviceList();
            for (Iterator<UsbDevice> it = list.values().iterator(); it.hasNext(); ) {
                usbDevice = it.next();
                try {
                    // Only a device with exactly these vendor and product ids is treated as the
                    // GeoPod.
                    if ((usbDevice != null) && ((usbDevice.getVendorId() == 1027) && (usbDevice.getProductId() == 24592))) {
                        connection = usbManager.openDevice(usbDevice);
                        intf = usbDevice.getInterface(0);
                        connection.claimInterface(intf, forceClaim);
                        // Request type 0x40 is a host-to-device vendor request to the device, with
                        // no data stage and no timeout. These run in this order before any
                        // endpoint is used.
                        connection.controlTransfer(0x40, 0, 0, 0, null, 0, 0);
                        connection.controlTransfer(0x40, 0, 1, 0, null, 0, 0);
                        connection.controlTransfer(0x40, 0, 2, 0, null, 0, 0);
                        connection.controlTransfer(0x40, 3, 0x001A, 0, null, 0, 0);
                        connection.controlTransfer(0x40, 2, 0, 0, null, 0, 0);
                        connection.controlTransfer(0x40, 4, 0x0008, 0, null, 0, 0);
                        // Found
                        for (int idx = 0; idx < intf.getEndpointCount(); idx++) {
                            if ((intf.getEndpoint(idx).getDirection() == UsbConstants.USB_DIR_OUT)
                                    && (intf.getEndpoint(idx).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)) {
                                output = intf.getEndpoint(idx); // This is the out ep
                                txBufferSize = output.getMaxPacketSize();
                                txBuffer = new byte[txBufferSize];
                            }
                            if ((intf.getEndpoint(idx).getDirection() == UsbConstants.USB_DIR_IN)
                                    && (intf.getEndpoint(idx).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)) {
                                input = intf.getEndpoint(idx); // This is the in ep
                                rxBufferSize = input.getMaxPacketSize();
                                if (asyncReadPossible) {
                                    // Heap-allocated so that rxBuffer.array() in readFromGeoPod
                                    // works, which a direct buffer would not allow. Sized to one
                                    // max packet.
                                    rxBuffer = ByteBuffer.allocate(rxBufferSize); // Only if API level is >= 17
                                    rxRequest.initialize(connection, input);
                                }
                                else {
                                    rxBufferSync = new byte[rxBufferSize];
                                }
                            }
                        }
                        // Both endpoints are required. Otherwise the connection is closed and the
                        // next device is tried.
                        if ((input != null) && (output != null)){
                            /* It makes not sense to watch for disconnection in case the handler is installed
                             * after the connect. So install it just here.
                            */
                            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
                            ctx.registerReceiver(mUsbReceiver, filter);
                            return true;
                        } else {
                            connection.close();
                        }
                    }
                } catch (Exception e) {}
            }
        }
        return false;
    }

    public ByteBuffer getReadBuffer() {
        return readBuffer;
    }

    public ByteBuffer getWriteBuffer() {
        return writeBuffer;
    }

    /**
     * Returns -1 without a connection. Otherwise it returns the number of bytes written into
     * readBuffer from position 0. The first 2 bytes of every packet are dropped, and a packet of 2
     * bytes or fewer ends the read.
     */
    public int readFromGeoPod() {
        int totalData = -1;
        // If connection was never established (e.g. the GeoPod is not attached) the return -1 value is expected!
        if (!usbSupported || connection == null) return totalData;

        totalData = 0;
        // 3 is the smallest value that enters the loop.
        int readData = 3;// To start the reading loop
        readBuffer.rewind();
        while (readData > 2) {
            try {
                if (asyncReadPossible) {
                    if (rxRequest.queue(rxBuffer, rxBufferSize)) {
                        // requestWait returns whichever request completed, so it waits until ours
                        // comes back. It has no timeout.
                        while (connection.requestWait() != rxRequest) {}
                        readData = rxBuffer.position();
                        if (readData > 2) {
                            readBuffer.put(rxBuffer.array(), 2, (readData - 2));
                            totalData += (readData - 2);
                        }
                        // Stops before a further full packet could overflow readBuffer. With
                        // 64-byte packets, reading ends once totalData passes 960, since 961 + 64
                        // > 1024.
                        if ((totalData + rxBufferSize) > BUFFER_SIZE) readData = 0; // Force abort
                    } else {
                        readData = 0; // Again this forces to exit while block
                    }
                } else {
                    // A timeout or failure returns a negative value, which ends the loop.
                    readData = connection.bulkTransfer(input, rxBufferSync, rxBufferSize, 100);
                    if (readData > 2) {
                        readBuffer.put(rxBufferSync, 2, (readData - 2));
                        totalData += (readData - 2);
                        if ((totalData + rxBufferSize) > BUFFER_SIZE) readData = 0; // Force abort
                    }
                }
            } catch (Exception e) {
                break;
            }
        }

        return totalData;
    }

    /**
     * Sends the first totalSize bytes of writeBuffer from position 0, in chunks of at most one max
     * packet. For example, 150 bytes with 64-byte packets go as 64, 64 and 22. Returns the sum of
     * the bulkTransfer results, not totalSize. If totalSize exceeds the buffer, the get throws and
     * the loop stops.
     */
    public int writeToGeoPod(int totalSize) {
        // If connection was never established (e.g. the GeoPod is not attached) the return -1 value is expected!
        if (!usbSupported || connection == null) return -1;

        int writeData = 0;
        int remainingData = totalSize;
        writeBuffer.rewind();
        while (remainingData > 0) {
                try {
                    synchronized (this) {
                        int bytesToSend = Math.min(txBuffer.length, remainingData);
                        writeBuffer.get(txBuffer, 0, bytesToSend);
                        writeData += connection.bulkTransfer(output, txBuffer, bytesToSend, 100);
                        remainingData -= bytesToSend;
                    }
                } catch (Exception e) {
                    break;
                }
        }

        return writeData;
    }

    /**
     * Can be called more than once. Unregister errors are ignored, and the null connection makes
     * later reads and writes return -1.
     */
    public void closeConnection() {
        if (usbSupported) {
            // Unregister the broadcast receiver for un-plugging the GeoPod
            try {
                // After this, ATTACHED toasts stop too. A later connect re-registers only
                // DETACHED.
                ctx.unregisterReceiver(mUsbReceiver);
            } catch (Exception e) {}
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {}
                connection = null;
                usbDevice = null;
            }
        }
    }

    public boolean getUsbHostSupported() {
        return usbSupported;
    }

    /*
     * Managing the disconnection (unplugging) of the GeoPod is in hardware callback routine and  not in the engine!
     * Broadcast receiver is the way to understand in java that the USB device has been unplugged.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any detached device that carries EXTRA_DEVICE closes the connection; its ids are not
            // compared.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    // Close the connection to the detached device
                    closeConnection();
                    // Just good to show a toast
                    SsnNotification.showToast(ctx.getResources().getString(R.string.geopod_disconnected_toast), false);
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                SsnNotification.showToast(ctx.getResources().getString(R.string.geopod_connected_toast), false);
            }
        }
    };
}
