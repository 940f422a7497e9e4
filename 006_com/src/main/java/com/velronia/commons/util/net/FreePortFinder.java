/*
 * Picks random ports and probes each one by opening a TCP connection to the local host. It returns
 * the first port where the connect fails, or -1 after 200 attempts.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.util.FileUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class FreePortFinder {
	
	/**
	 * Returns true if a connection to the port could be made.
	 */
	private boolean isPortFree( String host, int port ) {
        try{
			Socket s = new Socket();
        	InetSocketAddress endPoint = null;
        	if(host == null || host.trim().length() == 0)
        		endPoint = new InetSocketAddress(InetAddress.getLocalHost(), port);
        	else
        		endPoint = new InetSocketAddress(host, port);
			// Each probe waits at most 500 ms for the connect before giving up.
			s.connect(endPoint, 500);
			s.close();
            return true;//success
        } catch(IOException e) {
            return false;//failed
        }
	}
	
	public int findFreePort(){
		int discardMin = 1024;
		int discardMax = 40000;
		final int retries = 200;
		int port = FileUtils.randomInt( discardMin, discardMax );
		int tries = 0;
		while ( tries < retries ){
			// A successful connect means something is listening on the port, so only a failed
			// probe returns that port.
			if ( ! isPortFree( null, port ) ){
				return port;
			}
			tries++;
			port = FileUtils.randomInt( discardMin, discardMax );
		}
		return -1;
	}
}
