package com.velronia.commons.net.httpclient.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/**
 * A factory for creating SSL sockets.
 *
 * <p>
 * SslSocketFactory uses the default JVM {@link javax.net.ssl.SSLSocketFactory SSL socket factory}
 * to create SSL {@link Socket }s.
 * </p>
 *
 * @see java.net.Socket#Socket()
 */
public class SslSocketFactory implements LayeredSocketFactory {

    /** The factory using the default JVM settings for secure connections. */
    private static final SslSocketFactory instance = new SslSocketFactory();

    /**
     * Gets an singleton instance of the SslSocketFactory.
     * @return a SslSocketFactory instance.
     */
    static SslSocketFactory getInstance() {
        return instance;
    }

    /**
     * Creates a new SSL socket connected to the given host and port and bound
     * to the given local address and port.
     * @param host the host name/IP
     * @param port the port on the host
     * @param clientHost the local host name/IP to bind the socket to
     * @param clientPort the port on the local host
     *
     * @return Socket a new socket
     *
     * @throws IOException if an I/O error occurs while creating the socket
     * @throws UnknownHostException if the IP address of the host cannot be
     *        determined
     */
    @Override
    public Socket createSocket2(
            String host, 
            int port, 
            InetAddress clientHost, 
            int clientPort)
            throws IOException, UnknownHostException {
        return SSLSocketFactory.getDefault().createSocket(host, port, clientHost, clientPort);
    }

    /**
     * Creates a new socket to the target host on the given port using the 
     * supplied socket as the underlying transport.  The returned socket should be 
     * configured to connect to the given host on the given port.
     * @param socket the existing socket
     * @param host the host to connect to
     * @param port the port on the host
     * @param autoClose a flag for closing the underling socket when the created 
     * socket is closed
     * @return a new socket
     * @throws IOException if an I/O error occurs while creating the socket
     * @throws UnknownHostException if the IP address of the host cannot be
     *        determined
     */
    @Override
    public Socket createLayeredSocket(
        final Socket socket,
        final String host,
        final int port,
        final boolean autoClose
    ) throws IOException, UnknownHostException {
        return ((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(socket, host, port, autoClose);
    }

    /**
     * Compares this object with the specified object for equality.
     * 
     * @param obj the object to compare with
     * 
     * @return true if the objects are equal
     */
    @Override
    public boolean equals(Object obj) {
        return ((obj != null) && obj.getClass().equals(SslSocketFactory.class));
    }
    
    /**
     * Returns a hash code based on this class.
     * 
     * @return a hash code based on this class
     */
    @Override
    public int hashCode() {
    	return SslSocketFactory.class.hashCode();	
    }


    /**
     * Creates a new socket that is connected to the specified host address and
     * port. Create sockets with this method if the socket factory is to be used 
     * for creating sockets for a single target.
     * 
     * @param host the host name/IP
     * @param port the port on the host
     *
     * @return Socket a new socket
     *
     * @throws IOException if an I/O error occurs while creating the socket
     * @throws UnknownHostException if the IP address of the host cannot be
     *        determined
     */
    @Override
    public Socket createSocket3(String host, int port) throws IOException, UnknownHostException {
        return SSLSocketFactory.getDefault().createSocket(host, port);
    }

}
