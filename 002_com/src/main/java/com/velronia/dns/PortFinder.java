package com.velronia.dns;

import com.velronia.util.FileUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class PortFinder {

    public PortFinder() {
    }

    /**
     * Finds a port randomly, tests if it if free. Tries 200 times before giving up. If a free port is discovered that
     * number is returned. Otherwise -1 is returned.
     *
     */
    public int findFreePort() {
    	int port = FileUtils.randomInt(1024, 40000);
    	for (int i = 0; i < 200; i++) {
    		if ( !this.isPortInUse(null, port)) {
    			return port;
    		}
    		port = FileUtils.randomInt(1024, 40000);
    	}
    	return -1;
    }

    private boolean isPortInUse(String host, int port) {
    	try {
    		Socket s = new Socket();
    		SocketAddress sockaddr = host == null || host.trim().length() == 0 ? new InetSocketAddress(InetAddress.getLocalHost(), port) : new InetSocketAddress(host, port);
    		s.connect(sockaddr, 500);
    		s.close();
    		return true;
    	} catch (IOException e) {
    		return false;
    	}
    }


}
