/*
 * Base for TCP clients: every connect overload gets a socket from the pluggable factory, then
 * initStreams applies the stored timeout, opens the streams and records the connected flag and
 * time. Subclasses read and write through inputStream and outputStream, and disconnect closes
 * everything and resets those fields. The timeout and default port set before connecting are kept
 * in fields, while most other getters and setters act directly on the live socket and so need a
 * prior connect.
 */
package com.velronia.dns;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import unnamed.Resources;

public abstract class SocketClient
{
    public final static String   CRLF = "\r\n";
    protected Socket             socket = null;
    protected InputStream        inputStream = null;
    protected OutputStream       outputStream = null;

    /**
     * Only initStreams and disconnect in this class change this flag.
     */
    protected boolean            connected;
    /**
     * Wall-clock milliseconds taken at the end of initStreams.
     */
    protected long               connectTime;

    protected int                defaultPort;
    protected int                soTimeout;

    protected String             remoteHost;
    protected SocketFactory2           socketFactory;
    protected Socket             localSocket;


    /**
     * One factory instance shared by every client without its own factory; setSocketFactory(null)
     * returns to it.
     */
    private final static SocketFactory2 DEFAULT_SOCKET_FACTORY = new DefaultSocketFactory();

    public SocketClient()
    {
        soTimeout = 0;
        defaultPort = 0;
        connected = false;
        socketFactory = DEFAULT_SOCKET_FACTORY;
    }

    /**
     * Before connect the value is stored and later applied by initStreams; after connect it goes
     * straight to the socket and the stored soTimeout is left unchanged, so getSoTimeout can then
     * differ from getSocketTimeout.
     */
    public void setSoTimeout(int timeout) throws SocketException
    {
        if (socket == null)
            soTimeout = timeout;
        else
            socket.setSoTimeout(timeout);
    }

    public void connect(InetAddress host, int port,
                        InetAddress localAddr, int localPort) throws SocketException, IOException
    {
        remoteHost = host.getHostAddress();
        socket = socketFactory.createSocket(host, port, localAddr, localPort);
        initStreams();
    }

    public void setDefaultTimeout(int timeout)
    {
        soTimeout = timeout;
    }

    public void setDefaultPort(int port)
    {
        defaultPort = port;
    }

    public int getSoLinger() throws SocketException
    {
        return socket.getSoLinger();
    }

    public InetAddress getRemoteAddress()
    {
        return socket.getInetAddress();
    }


    /**
     * Must run after the socket is assigned in each connect overload; the timeout is set before
     * the streams are fetched, so the first read already uses it.
     */
    protected void initStreams() throws IOException
    {
        socket.setSoTimeout(soTimeout);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        connected = true;
        connectTime = System.currentTimeMillis();
    }

    public void connect(InetAddress host, int port) throws SocketException, IOException
    {
        remoteHost = host.getHostAddress();
        socket = socketFactory.createSocket(host, port);
        initStreams();
    }

    public int getSocketTimeout() throws SocketException 
    {
        return socket.getSoTimeout();
    }

    public int getRemotePort()
    {
        return socket.getPort();
    }

    public void setSoLinger(boolean val, int timeout) throws SocketException
    {
        socket.setSoLinger(val, timeout);
    }

    public InetAddress getLocalAddress()
    {
        return socket.getLocalAddress();
    }

    public int getDefaultPort()
    {
        return defaultPort;
    }

    /**
     * Expects a prior connect, since it dereferences socket and both streams; the fields are
     * nulled afterwards, so the getters that use socket need a new connect.
     */
    public void disconnect() throws IOException
    {
        socket.close();
        if (localSocket != null && !localSocket.isClosed()){
            localSocket.close();
        }
        inputStream.close();
        outputStream.close();

        socket = null;
        inputStream = null;
        outputStream = null;

        connected = false;
    }

    /**
     * When the system property is set, the socket is bound to that local address with local port 0
     * so the system picks a free port; if resolving that address or creating the bound socket
     * throws an IOException, it is logged and an unbound socket is tried, whose own failure
     * propagates.
     */
    public void connect(String host, int port) throws SocketException,
                                                      IOException
    {
        remoteHost = host;

        String bindTo = System.getProperty( Resources.decode("") );
        if ( bindTo != null ){
        		try {
        			InetAddress bindToAddr = InetAddress.getByName( bindTo );
        			socket = socketFactory.createSocket(host, port, bindToAddr, 0 );
        		} catch (IOException e) {
        			LoggingFW.log( 40000, this, Resources.decode("") + bindTo + Resources.decode("") + e.getMessage() );
        			socket = socketFactory.createSocket( host, port);
        		}
        } else {
        		socket = socketFactory.createSocket(host, port);
        }
        initStreams();
    }

    public int getLocalPort()
    {
        return socket.getLocalPort();
    }

    /**
     * Uses defaultPort, which stays 0 unless set; TimeClient2, for example, sets 37.
     */
    public void connect(String host) throws SocketException, IOException
    {
        connect(host, defaultPort);
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void connect(String host, int port, InetAddress localAddr,
                        int localPort) throws SocketException, IOException
    {
        remoteHost = host;
        socket = socketFactory.createSocket(host, port, localAddr, localPort);
        initStreams();
    }

    public void connect(InetAddress host) throws SocketException, IOException
    {
        connect(host, defaultPort);
    }

    /**
     * A null factory restores the shared default, so socketFactory is never null.
     */
    public void setSocketFactory(SocketFactory2 factory)
    {
        if (factory == null)
            socketFactory = DEFAULT_SOCKET_FACTORY;
        else
            socketFactory = factory;
    }

    public boolean getTcpNoDelay() throws SocketException
    {
        return socket.getTcpNoDelay();
    }

    /**
     * Returns the stored default, not the live socket's value; see setSoTimeout.
     */
    public int getSoTimeout()
    {
        return soTimeout;
    }


    public void setTcpNoDelay(boolean on) throws SocketException
    {
        socket.setTcpNoDelay(on);
    }

    /**
     * Compares the given socket's remote address with this client's, so this client must be
     * connected.
     */
    public boolean isSameHost(Socket s) {
        return s.getInetAddress().equals(this.getRemoteAddress());
    }
}
