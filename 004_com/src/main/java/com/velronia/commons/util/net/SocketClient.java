package com.velronia.commons.util.net;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import unnamed.StringDecoder;

/**
* The SocketClient provides the basic operations that are required of
* clients that employ sockets.  It is a generic base class from which
* true socket using client classes derive.  You will
* not need to directly instantiate this class except when designing
* the client class for a new protocol.
***/

public abstract class SocketClient {
	protected Socket socket;
	protected long lastActivity;
	protected int defaultPort;
	protected boolean connected;

	private static final SocketProvider DEFAULT_FACTORY  = new DefaultSocketFactory2();
	protected SocketProvider socketFactory;

	public static final String CRLF = "\r\n";
	
	protected InputStream input;
	protected OutputStream output;
	protected int defaultSoTimeout;  // timeout applied to newly connected sockets
	
	protected String remoteHost; // remoteHost is just a place holder to remember which host was connected to.  use socket.getHostName for specific target information
	protected Socket proxySocket; // closed on disconnect when set

	
	
	public boolean isTcpNoDelay() throws SocketException
    {
        return socket.getTcpNoDelay();
    }

	
    public void connect(InetAddress inetaddress, int i)
        throws SocketException, IOException
    {
    	
        remoteHost = inetaddress.getHostAddress();
        socket = socketFactory.createSocket(inetaddress, i);
        configureStreams();
    }
    
    
	public void connect(String s) throws SocketException, IOException {
		connect(s, defaultPort);
	}

	
	public boolean isConnectedTo(Socket refSocket) {
		return refSocket.getInetAddress().equals(getInetAddress());
	}

	
	/**
	* The default SocketClient constructor.  It initializes the
	* defaultPort to zero, _input_ to null, and _output_ to null.
	***/
	public SocketClient() {
		input = null;
		output = null;
		defaultSoTimeout = 0;
		defaultPort = 0;
		connected = false;
		socketFactory = DEFAULT_FACTORY;
	}

	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}
	
	/**
	* Closes the socket, any open proxy socket and the streams, and
	* sets them to null.
	* <p>
	* @exception IOException If there is an error in closing the socket.
	***/
	public void disconnect() throws IOException {
		socket.close();
		if (proxySocket != null) {
			if (!proxySocket.isClosed()) {
				proxySocket.close();
			}
		}
		input.close();
		output.close();
		socket = null;
		input = null;
		output = null;
		connected = false;
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}
	
	public int getSoLinger() throws SocketException
    {
        return socket.getSoLinger();
    }
	

	public void connect(InetAddress inetaddress, int i,
			InetAddress localAddr, int localPort) throws SocketException,
			IOException {
		
		remoteHost = inetaddress.getHostAddress();
		socket = socketFactory.createSocket(inetaddress, i, localAddr, localPort);
		configureStreams();
	}

	
	public void setSocketFactory(SocketProvider socketfactory) {
		if (socketfactory == null) {
			socketFactory = DEFAULT_FACTORY;
		} else {
			socketFactory = socketfactory;
		}
	}

	
	public void connect(String s, int i) throws SocketException, IOException {
		remoteHost = s;
		String localIp;
		// a system property may name the local address to bind the connection to
		if ((localIp = System.getProperty(StringDecoder.decode(""))) != null) {
			try {
				InetAddress inetaddress = InetAddress.getByName(localIp);
				socket = socketFactory.createSocket(s, i, inetaddress, 0);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + localIp + StringDecoder.decode("") + e.getMessage() );

				// re-try the connection with the default route
				if (defaultSoTimeout > 0) {
					socket = socketFactory.createSocket(s, i, defaultSoTimeout);
				} else {
					socket = socketFactory.createSocket(s, i);
				}
			}
		} else {
			if (defaultSoTimeout > 0) {
				socket = socketFactory.createSocket(s, i, defaultSoTimeout);
			} else {
				socket = socketFactory.createSocket(s, i);
			}
		}
		configureStreams();
	}

	
	public void connect(InetAddress inetaddress) throws SocketException,
			IOException {
		connect(inetaddress, defaultPort);
	}

	public void setSoLinger(boolean on, int linger) throws SocketException {
		socket.setSoLinger(on, linger);
	}
	
	public int getDefaultSoTimeout()
    {
        return defaultSoTimeout;
    }
    
	public int getSoTimeout() throws SocketException
    {
        return socket.getSoTimeout();
    }

	
	public void setSoTimeout(int i) throws SocketException {
		if (socket == null) {
			defaultSoTimeout = i;
		} else {
			socket.setSoTimeout(i);
		}
	}

	
	public int getPort() {
		return socket.getPort();
	}

	
	public void setDefaultPort(int i) {
		defaultPort = i;
	}

	/**
	 * Access the servers address.
	 * @return The remote address to which the client is connected.
	 */
	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	/**
	* Applies the default timeout to the socket, takes over its
	* input and output streams and marks the client as connected.
	***/
	
	protected void configureStreams()
    throws IOException
	{
		socket.setSoTimeout(defaultSoTimeout);
		input = socket.getInputStream();
		output = socket.getOutputStream();
		connected = true;
		lastActivity = System.currentTimeMillis();
	}
	
	public void setDefaultSoTimeout(int i)
    {
        defaultSoTimeout = i;
    }
	
	public void setTcpNoDelay(boolean flag) throws SocketException
    {
        socket.setTcpNoDelay(flag);
    }

	
	public boolean isConnected() {
		return connected;
	}

	public void connect(String hostname, int port, InetAddress localAddr,
			int localPort) throws SocketException, IOException {

		remoteHost = hostname;
		socket = socketFactory.createSocket(hostname, port, localAddr, localPort);
		configureStreams();
	}
	public int getDefaultPort()
    {
        return defaultPort;
    }

}
