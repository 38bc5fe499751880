/*
 * Stand-in for the internal GNSS stream service, another program that these machines lack. It
 * serves the presence address (accepts, then closes) and the stream address (sends the bytes it
 * was given, then keeps what the client writes), over ShadowLocalSocketImpl.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class GnssStreamService {
    public static final String PRESENCE_ADDRESS = "gps.symelin.present";
    public static final String STREAM_ADDRESS = "com.symelin.gnss.stream";

    private final byte[] stream;
    private final List<InputStream> fromClients = new ArrayList<>();
    private final List<OutputStream> toClients = new ArrayList<>();

    public GnssStreamService(byte[] stream) {
        this.stream = stream;
    }

    public void start() {
        ShadowLocalSocketImpl.serve(PRESENCE_ADDRESS, (in, out) -> close(out));
        ShadowLocalSocketImpl.serve(STREAM_ADDRESS, (in, out) -> {
            try {
                out.write(stream);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            fromClients.add(in);
            toClients.add(out);
        });
    }

    /** Stops serving and ends the stream of every client: their reads reach end of stream. */
    public void stop() {
        ShadowLocalSocketImpl.stopServing(PRESENCE_ADDRESS);
        ShadowLocalSocketImpl.stopServing(STREAM_ADDRESS);
        toClients.forEach(GnssStreamService::close);
    }

    /** What the clients have written so far. */
    public byte[] received() throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (InputStream in : fromClients)
            all.writeBytes(in.readNBytes(in.available()));
        return all.toByteArray();
    }

    private static void close(OutputStream out) {
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }
}
