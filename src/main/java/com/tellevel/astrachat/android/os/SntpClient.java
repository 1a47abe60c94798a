/*
 * Performs one SNTP exchange over UDP and keeps the resulting network time for getNtpTime.
 * requestTime puts the local send time into a 48-byte client packet and sends it to port 123. It
 * reads the reply into the same buffer and combines the reply's timestamps with the monotonic
 * duration of the exchange. The helpers convert between Java milliseconds and big-endian
 * seconds-and-fraction timestamps.
 */
package com.tellevel.astrachat.android.os;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import unnamed.Log2;

/**
 * Simple SNTP client class for retrieving network time.
 */
class SntpClient {
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    private static final int NTP_PACKET_SIZE = 48;

    private static final int NTP_PORT = 123;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_VERSION = 3;

    private long roundTripDelay;
    private long ntpTime;
    private long lastSyncElapsed;

    public boolean requestTime(final String ntpServerName, final int timeout) {
        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);

            final InetAddress address = InetAddress.getByName(ntpServerName);

            final byte[] buffer = new byte[NTP_PACKET_SIZE];
            final DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
            // Mode 3 in the low three bits with version 3 shifted above them gives 27; all other
            // bytes start at 0.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);


            final long sendTime = System.currentTimeMillis();
            final long sinceBootMills = SystemClock.elapsedRealtime();

            writeTimestamp(buffer, TRANSMIT_TIME_OFFSET, sendTime);
            socket.send(packet);
            // The reply overwrites the request in buffer. A timeout or other exception logs and
            // returns false, leaving earlier results unchanged.
            socket.receive(new DatagramPacket(buffer, buffer.length));


            final long end = SystemClock.elapsedRealtime();
            final long requestTicks = end - sinceBootMills;
            final long responseTicks = sendTime + requestTicks;
            final long originateTime = readTimestamp(buffer, ORIGINATE_TIME_OFFSET);
            final long receiveTime = readTimestamp(buffer, RECEIVE_TIME_OFFSET);
            final long transmitTime = readTimestamp(buffer, TRANSMIT_TIME_OFFSET);
            final long roundTripTime = requestTicks - (transmitTime - receiveTime);
            // The receive-side local time is the send time plus the elapsed-realtime duration.
            // Example: sent at 10000 and received 100 ms later (10100), with originate 10000,
            // receive 10540 and transmit 10560, the sum is 540 + 460 = 1000. That makes ntpTime
            // 10100 + 500 = 10600 and the round trip 80 ms.
            final long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTicks));

            this.ntpTime = responseTicks + clockOffset / 2;
            this.lastSyncElapsed = end;
            this.roundTripDelay = roundTripTime;

            return true;
        } catch (Exception e) {
            Log2.debug("SntpClient", "request time failed", e);
            return false;
        } finally {
            if (socket != null)
                socket.close();
        }
    }

    public long getNtpTime() {
        return ntpTime;
    }

    private long readUnsignedInt(byte[] buffer, int offset) {
        int b0 = buffer[offset++];
        int b1 = buffer[offset++];
        int b2 = buffer[offset++];
        int b3 = buffer[offset];
        // Java bytes are signed, so these checks map a negative byte to 128..255; 0xF0, read as
        // -16, becomes 112 + 128 = 240.
        if ((b0 & 0x80) == 0x80)
            b0 = (b0 & 0x7f) + 0x80;
        if ((b1 & 0x80) == 0x80)
            b1 = (b1 & 0x7f) + 0x80;
        if ((b2 & 0x80) == 0x80)
            b2 = (b2 & 0x7f) + 0x80;
        if ((b3 & 0x80) == 0x80)
            b3 = (b3 & 0x7f) + 0x80;

        return ((long)b0 << 24) + ((long)b1 << 16) + ((long)b2 << 8) + (long)b3;
    }

    private long readTimestamp(byte[] buffer, int offset) {
        final long seconds = readUnsignedInt(buffer, offset);
        final long fractions = readUnsignedInt(buffer, offset + 4);
        // Subtracts the same fixed offset that writeTimestamp adds. The fraction counts 2^-32
        // seconds, so 0x80000000 becomes 500 ms.
        return ((seconds - 0x83aa7e80L) * 1000 + (fractions * 1000) / 0x100000000L);
    }

    private void writeTimestamp(byte[] buffer, int offset, long time) {
        final long seconds = time / 1000;
        final long milliseconds = time - seconds * 1000;
        // Example: 500 ms gives 0x80000000. Only its top three bytes are written, and the last
        // byte gets a random 0 to 254.
        long fractions = milliseconds * 0x100000000L / 1000;

        // Write seconds
        final long timestamp = seconds + 0x83aa7e80L;
        buffer[offset++] = (byte) (timestamp >> 24);
        buffer[offset++] = (byte) (timestamp >> 16);
        buffer[offset++] = (byte) (timestamp >> 8);
        buffer[offset++] = (byte) timestamp;

        // Write fraction
        buffer[offset++] = (byte) (fractions >> 24);
        buffer[offset++] = (byte) (fractions >> 16);
        buffer[offset++] = (byte) (fractions >> 8);

        // Fill the last byte with random data
        buffer[offset++] = (byte) (Math.random() * 255.0);
    }
}
