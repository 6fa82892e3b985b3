package com.miberen.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for an SNTP time server (RFC 4330, the NTP pool the system check asks). It listens on
 * UDP at 127.0.0.1 on the given port and answers each client request (mode 3) as a stratum-2
 * server (mode 4): the client's transmit time becomes the originate time, and the receive and
 * transmit times are this server's clock plus {@code offsetMs}, so a test knows the clock offset
 * the client must compute.
 */
public final class SntpStandIn implements AutoCloseable {

    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private final DatagramSocket socket;
    private final long offsetMs;
    private volatile int answered;

    public SntpStandIn(int port, long offsetMs) throws IOException {
        this.offsetMs = offsetMs;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::serve, "sntp-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** The number of requests answered so far. */
    public int answered() {
        return answered;
    }

    private void serve() {
        byte[] buf = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket req = new DatagramPacket(buf, buf.length);
                socket.receive(req);
                long received = System.currentTimeMillis() + offsetMs;
                int mode = buf[0] & 0x7;
                int version = (buf[0] >> 3) & 0x7;
                if (req.getLength() < 48 || mode != 3) continue;
                byte[] out = new byte[48];
                out[0] = (byte) ((version << 3) | 4);
                out[1] = 2;                      // stratum 2
                out[2] = buf[2];                 // poll
                out[3] = (byte) -20;             // precision ~1 us
                System.arraycopy(buf, 40, out, 24, 8);   // originate = client's transmit
                writeTimeStamp(out, 16, received);        // reference
                writeTimeStamp(out, 32, received);        // receive
                writeTimeStamp(out, 40, System.currentTimeMillis() + offsetMs); // transmit
                socket.send(new DatagramPacket(out, out.length, req.getSocketAddress()));
                answered++;
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void writeTimeStamp(byte[] b, int off, long time) {
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        long fraction = ((time % 1000L) << 32) / 1000L;
        for (int i = 3; i >= 0; i--) {
            b[off + i] = (byte) seconds;
            seconds >>= 8;
        }
        for (int i = 7; i >= 4; i--) {
            b[off + i] = (byte) fraction;
            fraction >>= 8;
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
