/*
 * Exchanges raw bytes with a local socket service through two direct ByteBuffers in native byte
 * order, which callers reach through getReadBuffer and getWriteBuffer. connect opens the stream
 * socket and sets a 100 ms read timeout. readFromSsnInternalGps copies each received chunk to the
 * start of the read buffer, and writeToSsnInternalGps sends the first n bytes of the write buffer.
 * A failed connect or an explicit close replaces the socket with a fresh one, so connect can be
 * retried. getSsnInternalGpsSupported probes a second address to learn whether the service is
 * there.
 */
package com.symelin.pinpointgis;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SsnInternalGps
{
    /**
     * Capacity of both direct buffers and both byte arrays, so one read or write moves at most
     * this many bytes.
     */
    final int BUFFER_SIZE = 1024;
    /**
     * Shared with callers; each successful read overwrites it from index 0.
     */
    private ByteBuffer mReadBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
    private ByteBuffer mWriteBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

    private LocalSocket mSocket = null;
    private LocalSocketAddress mAddress = new LocalSocketAddress("com.symelin.gnss.stream");
    private LocalSocketAddress mAddressPresent = new LocalSocketAddress("gps.symelin.present");
    private InputStream mInput = null;
    private OutputStream mOutput = null;
    private byte[] mRxBuffer;
    private byte[] mTxBuffer;

    /**
     * Static, so it holds the context of the most recently constructed instance for all instances.
     */
    private static Context ctx;

    // Constructor
    public SsnInternalGps(Context context) {
        ctx = context;
        // Created unconnected; connect() attaches it to the stream address.
        mSocket = new LocalSocket();

        // by default ByteBuffer is always big endian
        mReadBuffer.order(ByteOrder.nativeOrder());
        mWriteBuffer.order(ByteOrder.nativeOrder());

        mRxBuffer = new byte[BUFFER_SIZE];
        mTxBuffer = new byte[BUFFER_SIZE];
    }

    /**
     * Returns true when already connected or when the connect succeeds. On IOException the socket
     * is closed and replaced, and false is returned, so the next call starts from a new socket.
     */
    public boolean connect() {
        boolean res = true;

        if (!mSocket.isConnected()) {
            try {
                mSocket.connect(mAddress);
                mInput = mSocket.getInputStream();
                mOutput = mSocket.getOutputStream();
                // With this timeout a read that gets no data ends in an exception instead of
                // blocking, and readFromSsnInternalGps reports that as 0.
                mSocket.setSoTimeout(100);
            } catch (IOException e) {
                System.out.println("SsnInternalGps connect " + e.getMessage());
                closeConnection();
                res = false;
            }
        }

        return res;
    }

    public ByteBuffer getReadBuffer() {
        return mReadBuffer;
    }

    public ByteBuffer getWriteBuffer() {
        return mWriteBuffer;
    }

    /**
     * Returns the byte count read. It returns 0 when the timeout fired, and -1 when not connected,
     * at end of stream or on any other I/O error. On success the bytes sit at indices 0 to
     * result-1 of the read buffer.
     */
    public int readFromSsnInternalGps() {
        int result = -1;

        // Read the available bytes
        if (mSocket.isConnected()) {
            try {
                result = mInput.read(mRxBuffer);
            } catch (IOException e) { // exception is caught when timeout occurs or socket is disconnected
                // A timeout arrives as an IOException with this message and counts as zero bytes,
                // not as a failure.
                if (e.getMessage().equals("Try again")) {
                    result = 0;
                } else {
                    System.out.println("readFromSsnInternalGps: " + e.getMessage());
                    result = -1; // return -1 to indicate there is a problem with the socket
                }
            }

            if (result != -1) {
                ((Buffer) mReadBuffer).rewind();
                mReadBuffer.put(mRxBuffer, 0, result); //copy all the received Data to the buffer
            }
        }

        return result;
    }

    /**
     * Returns nrBytesToWrite on success and -1 when disconnected or on an I/O error. The count
     * must not exceed BUFFER_SIZE; a larger one makes get throw an unchecked exception that is not
     * caught here.
     */
    public int writeToSsnInternalGps(int nrBytesToWrite) {
        int result = nrBytesToWrite;

        if (!mSocket.isConnected()) {
            result = -1;
        } else {
            try {
                ((Buffer) mWriteBuffer).rewind();
                mWriteBuffer.get(mTxBuffer, 0, nrBytesToWrite);
                mOutput.write(mTxBuffer, 0, nrBytesToWrite);
            } catch (IOException e) {
                System.out.println("writeToSsnInternalGps " + e.getMessage());
                result = -1; // return -1 to indicate there is a problem with the socket
            }
        }

        return result;
    }

    /**
     * Close errors are ignored. The replacement socket reports not connected, so reads and writes
     * return -1 until connect succeeds.
     */
    public void closeConnection() {
        try
        {
            mSocket.close();
        }
        catch (IOException e) {} // not much we can do ...
        // a closed LocalSocket still reports connected and can't connect again
        mSocket = new LocalSocket();
    }

    /**
     * Returns true without probing while the stream is connected. Otherwise it connects a
     * throwaway socket to the presence address and reports whether that worked; try-with-resources
     * closes it in both cases.
     */
    public boolean getSsnInternalGpsSupported() {
        boolean res = true;

        if ( !mSocket.isConnected() ) {
            try (LocalSocket testSocket = new LocalSocket()) {
                testSocket.connect(mAddressPresent);
            } catch (IOException e) {
                System.out.println(e.getMessage());
                res = false;
            }
        }

        return res;
    }
}
