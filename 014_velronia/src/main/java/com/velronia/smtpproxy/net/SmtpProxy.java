package com.velronia.smtpproxy.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.smtpproxy.gui.ProxyView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 *  <p>
 *  <b>Description</b><br>
 *  Represents a listener for SMTP connections. This listener listens to any
 *  connections on the specified TCP/IP port and spawns a worker thread
 *  (SmtpProxyWorker) to process each incoming SMTP connections.
 *  </p>
 *
 */
public final class SmtpProxy {
	public static int MAX_CLIENTS = 100000;

	public static final String VERSION = "2.1";

	private boolean stopped = false;
	private ServerSocket serverSocket;

	/**
	 * Creates a new instance of SMTP proxy. To start the proxy, call the
	 * startProxy method.
	 *
	 * @param port -
	 *            TCP/IP port on which the proxy is going to listen to.
	 * @param address -
	 *            Local address to listen on
	 * @throws VelroniaException -
	 *             If the proxy fails to createt a server socket on the
	 *             specified port number and local address
	 */
	public SmtpProxy( int port, InetAddress address )
			throws VelroniaException {
		if ( address != null ) {
			try {
				// Backlog 2000: up to that many pending connections can queue before accept.
				serverSocket = new ServerSocket( port, 2000, address );
			} catch ( IOException e ) {
				throw new VelroniaException( "Cannot bind to port " + port
						+ "/" + address.getHostAddress(), e );
			}
		} else {
			try {
				// Without an address the socket listens on all local interfaces.
				serverSocket = new ServerSocket( port, 2000 );
			} catch ( IOException e ) {
				throw new VelroniaException( "Cannot bind to port " + port
						+ "/*.", e );
			}
		}
	}

	/**
	 * Starts the proxy server, listening for incoming SMTP connections.
	 *
	 * @param targetServer -
	 *            Target server to forward incoming connections to
	 * @param targetport -
	 *            TCP/IP port on the target server
	 * @param view -
	 *            View handed to each worker that handles a connection
	 * @throws UnknownHostException -
	 *             If the host name for the target server is invalid
	 */
	public void startProxy( String targetServer,
			int targetport, ProxyView view ) throws UnknownHostException {
		// Blocks the calling thread until stopProxy is called or the thread is interrupted.
		stopped = false;
		System.out.println( "Starting proxy server" );

		String helloString = null;
		try {
			helloString = InetAddress.getLocalHost().getHostName();
			// The HELO name needs a dot. For example, "mailhost" becomes "mailhost.localhost"
			// unless the helo.domain.name system property gives a domain.
			if ( helloString.indexOf( "." ) == -1 ) {
				helloString += "." + System.getProperty( "helo.domain.name", "localhost" );
			}
		} catch (UnknownHostException ex) {
			helloString = "localhost.proxyhost.example";
		}
		
		while ( !stopped ) {
			Socket clientSocket = null;
			InetAddress chosenServer;
			Thread.currentThread();
			// interrupted() clears the flag. It is only checked between accepts; a thread blocked
			// in accept keeps waiting.
			if ( Thread.interrupted() ) {
				System.out
						.println( "Thread inturrupted. Will terminate the SMTP server" );
				break;
			}
			SmtpProxyWorker client = null;
			try {
				clientSocket = serverSocket.accept();
			} catch ( IOException e ) {
				// After stopProxy closes the socket, accept throws. The message is skipped, and
				// the loop ends because stopped is true.
				if ( !stopped ) {
					System.out
							.println( "Either accept failed or server was stopped: "
									+ e.getMessage() );
				}
				continue;
			} catch ( Exception ie ) {
				continue;
			}
			// Find who to connect to.
			chosenServer = InetAddress.getByName( targetServer );
			if ( chosenServer != null ) {
				client = new SmtpProxyWorker( view, clientSocket, helloString, chosenServer, targetport);
				client.startWorking();
			}
		}
		System.out.println( "SMTP Proxy server terminated" );
	}

	/**
	 * Stops the proxy server and closes the socket. Once stopped, the instance
	 * has to be discarded and should not be re-used.
	 */
	public void stopProxy() {
		// Set before closing so the resulting accept failure is read as a stop, not an error.
		stopped = true;
		if ( serverSocket != null ) {
			try {
				serverSocket.close();
			} catch ( IOException ex ) {
			}
		}
	}
}
