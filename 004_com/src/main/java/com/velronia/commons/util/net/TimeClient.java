/*
 * Queries a time server over UDP. Each fetch sends a one-byte datagram to the given host and port,
 * then reads a four-byte reply as an unsigned big-endian count of seconds. It either returns that
 * count or turns it into a Date by subtracting NTP_EPOCH_OFFSET and scaling to milliseconds. Both
 * buffers are instance fields that every call reuses.
 */
package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Date;

/**
 * Fetches the current date and time from the specified host using
 * the RFC 868 Time protocol.
 */

public final class TimeClient extends DatagramSocketWrapper {

    public static final int TIME_PORT = 37;

    // see RFC 868, number of seconds between 1/1/1900 and 1/1/1970
    public static final long NTP_EPOCH_OFFSET = 2208988800L;

    private byte [] sendBuffer = new byte [1];
    private byte [] receiveBuffer = new byte [4];

    public long fetchNtpSeconds(InetAddress server, int port) throws IOException {
        DatagramPacket send = new DatagramPacket (sendBuffer, sendBuffer.length, server, port);
        DatagramPacket receive = new DatagramPacket (receiveBuffer, receiveBuffer.length);
        socket.send(send);
        socket.receive(receive);
        long seconds = 0L;
        // Masking with 0xFFL stops sign extension, so a byte of -1 adds 255 rather than setting
        // every upper bit; the bytes 00 00 01 00 give 256.
        seconds = seconds | (receiveBuffer [0] & 0xFFL) << 24;
        seconds = seconds | (receiveBuffer [1] & 0xFFL) << 16;
        seconds = seconds | (receiveBuffer [2] & 0xFFL) << 8;
        seconds = seconds | (receiveBuffer [3] & 0xFFL);
        return seconds;
    }

    public java.util.Date fetchDate(InetAddress server, int port) throws IOException {
        // A reply equal to NTP_EPOCH_OFFSET yields Date(0), and each further second adds 1000 ms.
        return new Date((fetchNtpSeconds(server, port) - NTP_EPOCH_OFFSET) * 1000);
    }

    public Date fetchDefaultDate(InetAddress server) throws IOException {
    	return new Date((fetchNtpSeconds(server, TIME_PORT) - NTP_EPOCH_OFFSET) * 1000);
    }

    public long fetchDefaultSeconds(InetAddress server) throws IOException {
        return fetchNtpSeconds(server, TIME_PORT);
    }

}
