/*
 * Declares what a UDP server hands each received datagram to: handlePacket takes the socket and
 * packet and may throw IOException.
 */
package com.velronia.udpft;

import com.velronia.commons.callback.SocketHandlerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public interface UdpServerHandler {
    void handlePacket( DatagramSocket socket, DatagramPacket sentPacket ) throws IOException;
    /**
     * As an interface field, this is implicitly public static final.
     */
    String terminateMessage = "__TerminateServerPlease_";
    SocketHandlerFactory getHandler();// Returns the handler for this server
}
