/*
 * Tests SsnInternalGps against GnssStreamService. With the service started, the probe and connect
 * succeed, one read returns the whole stream into the read buffer, a drained stream reads 0, and
 * bytes put in the write buffer reach the service. Closing and connecting again gives the full
 * stream once more. Without a service everything fails, and after the service stops a read returns
 * -1.
 */
package com.symelin.pinpointgis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import stubs.GnssStreamService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SsnInternalGpsTest {
    /**
     * Two CRLF-terminated sentences as ASCII; the test only compares bytes.
     */
    private static final byte[] NMEA = ("$GPGGA,120000.00,4707.000,N,00830.000,E,1,08,0.9,430.0,M,48.0,M,,*6C\r\n"
            + "$GPRMC,120000.00,A,4707.000,N,00830.000,E,0.0,0.0,181226,,,A*5A\r\n").getBytes(StandardCharsets.US_ASCII);

    /**
     * Built on the plain Robolectric application, with no QtActivity launched.
     */
    private final SsnInternalGps gps = new SsnInternalGps(RuntimeEnvironment.getApplication());

    @Test
    public void streamsBytesBothWays() throws IOException {
        GnssStreamService service = new GnssStreamService(NMEA);
        service.start();
        assertTrue(gps.getSsnInternalGpsSupported());
        assertTrue(gps.connect());

        assertEquals(NMEA.length, gps.readFromSsnInternalGps());
        byte[] read = new byte[NMEA.length];
        ByteBuffer readBuffer = gps.getReadBuffer();
        readBuffer.rewind();
        readBuffer.get(read);
        assertArrayEquals(NMEA, read);
        // 0 means still connected with nothing new.
        assertEquals(0, gps.readFromSsnInternalGps());

        byte[] command = "$PSYM,RESET*00\r\n".getBytes(StandardCharsets.US_ASCII);
        gps.getWriteBuffer().rewind();
        gps.getWriteBuffer().put(command);
        assertEquals(command.length, gps.writeToSsnInternalGps(command.length));
        assertArrayEquals(command, service.received());
        gps.closeConnection();
        // After close, a new connect reads the full stream again from the start.
        assertTrue(gps.connect());
        assertEquals(NMEA.length, gps.readFromSsnInternalGps());
        gps.closeConnection();
    }

    @Test
    public void withoutTheServiceNothingConnects() {
        assertFalse(gps.getSsnInternalGpsSupported());
        assertFalse(gps.connect());
        assertEquals(-1, gps.readFromSsnInternalGps());
        assertEquals(-1, gps.writeToSsnInternalGps(4));
    }

    @Test
    public void endOfStreamReadsMinusOne() {
        GnssStreamService service = new GnssStreamService(NMEA);
        service.start();
        assertTrue(gps.connect());
        assertEquals(NMEA.length, gps.readFromSsnInternalGps());
        service.stop();
        // Once the service stops, a read returns -1, the same value as with no connection.
        assertEquals(-1, gps.readFromSsnInternalGps());
    }
}
