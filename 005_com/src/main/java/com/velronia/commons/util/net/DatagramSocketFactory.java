/*
 * Declares how callers obtain UDP DatagramSocket instances, optionally on a given local port and
 * local address.
 */
package com.velronia.commons.util.net;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public interface DatagramSocketFactory {
	
	DatagramSocket createDatagramSocket() throws SocketException;
    DatagramSocket createDatagramSocket(int port) throws SocketException;
    DatagramSocket createDatagramSocket(int port, InetAddress laddr) throws SocketException;

}
