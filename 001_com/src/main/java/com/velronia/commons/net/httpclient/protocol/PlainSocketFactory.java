package com.velronia.commons.net.httpclient.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/***************************************************************************************
 * The default class for creating plain (unencrypted) sockets.
 * <p/>
 */
public class PlainSocketFactory implements SocketFactory2 {

    /**
     * The factory singleton.
     */
    private final static PlainSocketFactory instance = new PlainSocketFactory();

    /**
     * Gets an singleton instance of the <code>PlainSocketFactory</code>.
     * 
     * @return a <code>PlainSocketFactory</code> instance
     */
    static PlainSocketFactory getInstance() {
        return instance;
    }

    /* (non-Javadoc)
     * @see com.velronia.commons.net.httpclient.protocol.SocketFactory2#createSocket2(java.lang.String, int, java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket2(
    		String host,
    		int port, 
    		InetAddress clientHost,
    		int clientPort)
    throws IOException, UnknownHostException {
    	return new Socket(host, port, clientHost, clientPort);
    }
    
    /**
     * Compares this object with the specified object for equality.
     * 
     * @param obj the object to compare with
     * 
     * @return true if the object is the same as this object
     */
    @Override
    public boolean equals(Object obj) {
        return ((obj != null) && obj.getClass().equals(PlainSocketFactory.class));
    }

    /**
     * Returns a hash code based on this class.
     * 
     * @return a hash code based on this class
     */
    @Override
    public int hashCode() {
    	return PlainSocketFactory.class.hashCode();	
    }

    /* (non-Javadoc)
     * @see com.velronia.commons.net.httpclient.protocol.SocketFactory2#createSocket3(java.lang.String, int)
     */
    @Override
    public Socket createSocket3(String host, int port) throws IOException, UnknownHostException {
    	return new Socket(host, port);
    }

}
