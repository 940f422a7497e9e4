package com.velronia.commons.util.net;

import com.velronia.commons.util.TGlob;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PortFinder {
	/**
	 * Try to find an open port on the localhost.
	 *
	 * @return an open port, or -1 if none was found after 200 attempts
	 */
	public int findFreePort() {
		int port = TGlob.getARandomInt(1024, 40000);
		int c = 0;
		while (c < 200) {
			if (!isPortInUse(null, port)) {
				return port;
			} else {
				c++;
				port = TGlob.getARandomInt(1024, 40000);
			}
		}
		return -1;
	}

	// Returns true when something accepts a connection on the port.
	private boolean isPortInUse(String host, int port) {
		try {
			Socket socket = new Socket();
			InetSocketAddress clientAddr = null;
			if (host == null || host.trim().length() == 0) {
				clientAddr = new InetSocketAddress(InetAddress.getLocalHost(),
						port);
			} else {
				clientAddr = new InetSocketAddress(host, port);
			}
			socket.connect(clientAddr, 500);
			socket.close();
			return true;
		} catch (IOException e) {
		}
		return false;
	}
}
