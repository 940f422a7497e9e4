package com.velronia.commons.net.httpclient.protocol;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Adds an overload that takes an already existing Socket as well as host and port. The other two
 * overloads are inherited unchanged.
 */
public interface SecureProtocolSocketFactory extends ProtocolSocketFactory {
    /**
     * 
     * @param socket Socket
     * @param host String
     * @param port int
     * @param autoClose boolean
     * @return Socket
     * @throws IOException
     * @throws UnknownHostException
     */
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException, UnknownHostException;
}
