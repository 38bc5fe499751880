/*
 * Stand-in for the transport under android.net.LocalSocket, which Robolectric cannot create.
 * LocalSocket's own logic stays as it is; a connect reaches, by name, a server registered in this
 * process with serve(), and a name that nobody serves is refused. A read that outlasts SO_TIMEOUT
 * throws IOException("Try again"), as Android's does (EAGAIN).
 */
package stubs;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketOptions;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Replaces LocalSocketImpl's native socket with two in-memory byte channels per connect, one each
 * way, and a server registered by name gets the ends that face it. A server's reading end never
 * times out.
 */
@Implements(className = "android.net.LocalSocketImpl")
public class ShadowLocalSocketImpl {
    /** A server gets the stream from the client and the stream to the client, once a connect. */
    private static final Map<String, BiConsumer<InputStream, OutputStream>> servers = new HashMap<>();

    private Channel fromPeer;
    private Channel toPeer;
    private int timeoutMs = 0;

    public static synchronized void serve(String name, BiConsumer<InputStream, OutputStream> server) {
        servers.put(name, server);
    }

    public static synchronized void stopServing(String name) {
        servers.remove(name);
    }

    @Resetter
    public static synchronized void reset() {
        servers.clear();
    }

    /**
     * Ignores the socket type and opens no descriptor, unlike the real create.
     */
    @Implementation
    public void create(int sockType) {
    }

    /**
     * Only the address name is matched; its namespace plays no part here.
     */
    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        BiConsumer<InputStream, OutputStream> server;
        synchronized (ShadowLocalSocketImpl.class) {
            server = servers.get(address.getName());
        }
        if (server == null)
            throw new IOException("Connection refused");
        fromPeer = new Channel();
        toPeer = new Channel();
        server.accept(toPeer.input(0), fromPeer.output());
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return connected().fromPeer.input(-1);
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return connected().toPeer.output();
    }

    /**
     * Options other than SO_TIMEOUT are ignored, where LocalSocketImpl also applies linger and
     * buffer sizes.
     */
    @Implementation
    public void setOption(int optID, Object value) throws IOException {
        if (optID == SocketOptions.SO_TIMEOUT)
            timeoutMs = (Integer) value;
    }

    @Implementation
    public void close() {
        if (fromPeer != null) {
            fromPeer.close();
            toPeer.close();
        }
    }

    private ShadowLocalSocketImpl connected() throws IOException {
        if (fromPeer == null)
            throw new IOException("socket not created");
        return this;
    }

    /** Bytes one way between the two ends; either end may close it. */
    private class Channel {
        private final ArrayDeque<Byte> bytes = new ArrayDeque<>();
        private boolean closed = false;

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        /** The reading end; a negative timeout means the socket's SO_TIMEOUT, 0 waits for ever. */
        InputStream input(int fixedTimeoutMs) {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    if (len == 0)
                        return 0;
                    long timeout = fixedTimeoutMs < 0 ? timeoutMs : fixedTimeoutMs;
                    long deadline = System.currentTimeMillis() + timeout;
                    synchronized (Channel.this) {
                        while (bytes.isEmpty() && !closed) {
                            long left = deadline - System.currentTimeMillis();
                            if (timeout > 0 && left <= 0)
                                throw new IOException("Try again");
                            try {
                                Channel.this.wait(timeout > 0 ? left : 0);
                            } catch (InterruptedException e) {
                                throw new IOException(e);
                            }
                        }
                        if (bytes.isEmpty())
                            return -1;
                        int n = 0;
                        while (n < len && !bytes.isEmpty())
                            b[off + n++] = bytes.poll();
                        return n;
                    }
                }

                @Override
                public int available() {
                    synchronized (Channel.this) {
                        return bytes.size();
                    }
                }
            };
        }

        OutputStream output() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    synchronized (Channel.this) {
                        if (closed)
                            throw new IOException("Broken pipe");
                        for (int i = 0; i < len; i++)
                            bytes.add(b[off + i]);
                        Channel.this.notifyAll();
                    }
                }

                @Override
                public void close() {
                    Channel.this.close();
                }
            };
        }
    }
}
