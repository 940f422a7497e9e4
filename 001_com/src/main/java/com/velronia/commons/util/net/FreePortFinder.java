package com.velronia.commons.util.net;

import com.velronia.commons.util.StringUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Finds a random local TCP port on which nothing accepts connections.
 *
 */
public class FreePortFinder {

	private boolean isPortInUse(String host, int port) {
		try {
			Socket testSocket = new Socket();
			InetSocketAddress remoteAddr;
			if (host == null || host.trim().length() == 0) {
				remoteAddr = new InetSocketAddress(InetAddress.getLocalHost(),
						port);
			} else {
				remoteAddr = new InetSocketAddress(host, port);
			}
			// 1/2 second to attempt a connection
			testSocket.connect(remoteAddr, 500);
			testSocket.close();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}
	
	public int findFreePort() {
		int port = StringUtil.getRandomNumber (1024, 40000);
		int i = 0;
		while (i < 200)	{
			if (isPortInUse(null, port) == false)	{
				return port;
			}
			i++;
			port = StringUtil.getRandomNumber (1024, 40000);
		}
		return -1;
	}
}
