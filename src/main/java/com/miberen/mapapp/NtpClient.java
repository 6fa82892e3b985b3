package com.miberen.mapapp;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple SNTP client (RFC 4330) that asks a time server for the current time.
 */
class NtpClient {

    static final int NTP_PORT = 123;

    private static final int PACKET_SIZE = 48;
    private static final int MODE_CLIENT = 3;
    private static final int VERSION = 3;
    private static final int OFFSET_RECEIVE_TIME = 32;
    private static final int OFFSET_TRANSMIT_TIME = 40;
    /** Seconds from 1900-01-01 (NTP epoch) to 1970-01-01. */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /**
     * Queries the server once.
     *
     * @param host             the time server.
     * @param lookupTimeoutMs  the longest time the whole query may take, host lookup included.
     * @param receiveTimeoutMs the longest wait for the answer.
     * @return {server time now in ms since 1970, round trip delay in ms}, or {@code null} if the
     * answer is no valid server time.
     * @throws IOException if the server can't be reached or does not answer in time.
     */
    long[] queryTimes(String host, int lookupTimeoutMs, int receiveTimeoutMs) throws IOException {
        final long deadline = SystemClock.elapsedRealtime() + lookupTimeoutMs;
        InetAddress address = InetAddress.getByName(host);
        int wait = (int) Math.min(receiveTimeoutMs, deadline - SystemClock.elapsedRealtime());
        if (wait <= 0) {
            throw new IOException("NTP query timed out: " + host);
        }

        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(wait);
            byte[] buffer = new byte[PACKET_SIZE];
            buffer[0] = (byte) ((VERSION << 3) | MODE_CLIENT);

            // t1: the client's transmit time, also written into the request
            final long requestTime = System.currentTimeMillis();
            final long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, OFFSET_TRANSMIT_TIME, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            // t4: the client's receive time, measured on the monotonic clock
            final long responseTicks = SystemClock.elapsedRealtime();
            final long responseTime = requestTime + (responseTicks - requestTicks);

            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            // only a server answer (mode 4 or broadcast 5) with a valid stratum holds a time
            if (response.getLength() < PACKET_SIZE || (mode != 4 && mode != 5) || stratum == 0 || stratum > 15) {
                return null;
            }

            final long receiveTime = readTimeStamp(buffer, OFFSET_RECEIVE_TIME);   // t2
            final long transmitTime = readTimeStamp(buffer, OFFSET_TRANSMIT_TIME); // t3
            final long roundTrip = (responseTicks - requestTicks) - (transmitTime - receiveTime);
            final long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;

            return new long[]{System.currentTimeMillis() + clockOffset, roundTrip};
        } finally {
            socket.close();
        }
    }

    private static long read32(byte[] buffer, int offset) {
        return ((long) (buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    /**
     * Reads an NTP time stamp (seconds and fraction since 1900) as ms since 1970.
     */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
    }

    /**
     * Writes ms since 1970 as an NTP time stamp.
     */
    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long millis = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds);
        long fraction = (millis << 32) / 1000L;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        buffer[offset] = (byte) (fraction);
    }
}
