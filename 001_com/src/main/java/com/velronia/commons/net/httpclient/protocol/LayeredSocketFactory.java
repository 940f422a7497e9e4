package com.velronia.commons.net.httpclient.protocol;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A protocol socket factory that can create a socket by wrapping an existing
 * one.  For example, one could create an factory that creates SSL sockets by
 * wrapping normal sockets.
 */
public interface LayeredSocketFactory extends SocketFactory2 {

    /**
     * Returns a socket connected to the given host that is layered over an 
     * existing socket.  Note that the resulting socket must act as if directly 
     * connected to the given host.
     * 
     * @param socket the existing socket
     * @param host the host name of the destination of the layered connection
     * @param port the port number of the destination of the layered connection
     * @param autoClose a flag for closing the underling socket when the created
     * socket is closed
     * 
     * @return Socket a new socket
     *
     * @throws IOException if an I/O error occurs while creating the socket
     */
    Socket createLayeredSocket(
            Socket socket,
            String host,
            int port,
            boolean autoClose
            ) throws IOException, UnknownHostException;

}
