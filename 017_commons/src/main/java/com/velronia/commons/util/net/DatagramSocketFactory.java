/*
 * Lets code get UDP sockets through an interchangeable factory instead of calling DatagramSocket
 * constructors itself.
 */
package com.velronia.commons.util.net;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public abstract interface DatagramSocketFactory {
    //-----------------------------------------------------------------------------------------------------------------
    public abstract DatagramSocket createDatagramSocket(int port, InetAddress laddr) throws SocketException;
    /**
     * Binds to the given port on any local address.
     */
    public abstract DatagramSocket createDatagramSocket(int port) throws SocketException;
    public abstract DatagramSocket createDatagramSocket() throws SocketException;
    //-----------------------------------------------------------------------------------------------------------------
}
