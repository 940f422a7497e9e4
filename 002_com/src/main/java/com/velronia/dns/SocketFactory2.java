/*
 * Factory contract for server and client sockets whose overloads follow the ServerSocket and
 * Socket constructors: server sockets by port, with optional backlog and bind address, and client
 * sockets by host name or InetAddress, optionally with a local address and port.
 */
package com.velronia.dns;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public interface SocketFactory2 {
    public ServerSocket createServerSocket(int port, int backlog) throws IOException;
    public ServerSocket createServerSocket(int port) throws IOException;
    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException;

    public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort) throws IOException;
    public Socket createSocket(String host, int port) throws UnknownHostException, IOException;
    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws UnknownHostException, IOException;
    public Socket createSocket(InetAddress host, int port) throws IOException;
}
