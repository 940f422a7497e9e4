package com.velronia.commons.net.httpclient.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Implementations decide how a socket is created for a host and port. The four-argument form also
 * receives a client address and port. UnknownHostException is a subclass of IOException.
 */
public interface ProtocolSocketFactory {
    /**
     *
     * @param host String
     * @param port int
     * @param clientHost InetAddress
     * @param clientPort int
     * @return Socket
     * @throws IOException
     * @throws UnknownHostException
     */
    public Socket createSocket(final String host, final int port, final InetAddress clientHost, final int clientPort) throws IOException, UnknownHostException; 

    /**
     * 
     * @param host String
     * @param port int
     * @return Socket
     * @throws IOException
     * @throws UnknownHostException
     */
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException; 
}
