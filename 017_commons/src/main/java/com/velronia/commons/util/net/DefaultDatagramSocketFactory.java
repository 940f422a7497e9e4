/*
 * Implements DatagramSocketFactory by calling the matching java.net.DatagramSocket constructor, so
 * each call returns a new bound socket and lets any SocketException pass through.
 */
package com.velronia.commons.util.net;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class DefaultDatagramSocketFactory implements DatagramSocketFactory {
    /**
     * A port of 0 lets the system choose a free port on laddr.
     */
    public DatagramSocket createDatagramSocket( int port, InetAddress laddr) throws SocketException {
        return new DatagramSocket(port, laddr);
    }
    //-----------------------------------------------------------------------------------------------------------------
    public DatagramSocket createDatagramSocket(int port) throws SocketException {
        return new DatagramSocket(port);
    }
    //-----------------------------------------------------------------------------------------------------------------
    public DatagramSocket createDatagramSocket() throws SocketException {
        // Binds to a free port chosen by the system.
        return new DatagramSocket();
    }
}
