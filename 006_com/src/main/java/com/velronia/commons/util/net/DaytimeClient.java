/*
 * Queries a daytime service over UDP. query sends a one-byte datagram through the inherited socket
 * to the host, on port 13 by default, then blocks on receive and decodes the reply with the
 * platform default charset.
 */
package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public final class DaytimeClient extends DatagramClient {
        public static final int DAYTIME_PORT = 13;

        private byte[] sendBuffer = new byte[1];

        /**
         * Every query on this instance reuses this buffer, and reply bytes past 256 do not fit.
         */
        private byte[] receiveBuffer = new byte[256];

        public String query(InetAddress host) throws IOException {
                return query(host, DAYTIME_PORT);
        }

        public String query(InetAddress host, int port) throws IOException {
                DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, host, port);
                DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

                socket.send(sendPacket);
                socket.receive(receivePacket);
                String s = new String(receivePacket.getData(), 0, receivePacket.getLength());

                return s;
        }
}
