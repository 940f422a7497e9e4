/*
 * Finds a random port that no local listener answers on: getARandomPort draws candidates from
 * TGlob and returns the first one whose connect probe fails, giving -1 after 200 tries.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.util.TGlob;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class FreePortFinder {
	private boolean connect(String bindingIP, int port) {
		
		try {
			Socket clientSocket = new Socket ();
			
			InetSocketAddress address;
			if (bindingIP == null  || bindingIP.trim ().length () == 0) {
				address = new InetSocketAddress (InetAddress.getLocalHost (), port);
			} else {
				address = new InetSocketAddress (bindingIP, port);	
			}
			
			// Any IOException, including the 500 ms timeout, counts as the port being free, since
			// nothing accepted the connection.
			clientSocket.connect (address, 500);
			clientSocket.close();
			return true;
			
		} catch (IOException e1) {
			return false;
		}
	}
	
	/**
	 * Go through random ports and find one that is not in use
	 * @return port, -1 if none found
	 */
	public int getARandomPort () {
		int candidate = TGlob.getARandomInt (1024, 40000);
		for (int i=0; i<200; i++) {
			if (! connect (null, candidate)) {
				return candidate;
			}
			candidate = TGlob.getARandomInt (1024, 40000);
		}
		return -1;
	}
	
}
