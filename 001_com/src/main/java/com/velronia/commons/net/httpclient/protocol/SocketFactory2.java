package com.velronia.commons.net.httpclient.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A factory for creating sockets. Socket factories encapsulate the procedure of
 * creating new {@link Socket }s. By replacing the default socket factory, 
 * customized sockets can be created, for example, with specific socket options 
 * pre-configured.
 * 
 * 
 * @see java.net.Socket#Socket()
 * @see PlainSocketFactory
 */
public interface SocketFactory2 {

    
    //------------------------------------------------------------------- Methods
    
    /**
     * Creates a new socket that is connected to the specified host address and
     * port. Create sockets with this method if the socket factory is to be used 
     * for creating sockets for different targets or if the local host address 
     * and port numbers are not of interest.
     * 
     * @param host the host name/IP
     * @param port the port on the host
     * @param localAddress the local host name/IP to bind the socket to
     * @param localPort the port on the local host
     *
     * @return Socket a new socket
     *
     * @throws IOException if an I/O error occurs while creating the socket
     * @throws UnknownHostException if the IP address of the host cannot be
     *        determined
     */
    Socket createSocket2(
        String host,
        int port,
        InetAddress localAddress,
        int localPort
        ) throws IOException, UnknownHostException;


    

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
    Socket createSocket3(
            String host,
            int port
            ) throws IOException, UnknownHostException;

}
