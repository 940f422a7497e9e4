package com.velronia.commons.util.net;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public interface DatagramSocketFactory {
	DatagramSocket createSocket(int port) throws SocketException;
	DatagramSocket createSocket(int port, InetAddress la ) throws SocketException;
	DatagramSocket createSocket() throws SocketException;
}
