package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.FreePortFinder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * A multi-threaded IMAP server.
 * 
 * ImapServer listens on a plain port and optionally on an SSL port. Every
 * accepted client is handed to an ImapServerWorker together with an
 * ImapServerConsumer, which is built by the ImapServerHandlerFactory for the
 * client's address. The consumer actually answers the client's requests.
 */
public class ImapServer {
	/**
	 * @serialField ST_RUNNING Status of the server - running
	 */
	public static final int ST_RUNNING = 1;

	/**
	 * @serialField ST_NOTRUNNING Status of the server - not running
	 */
	public static final int ST_NOTRUNNING = 2;

	/**
	 * @serialField singleton Singleton reference of ImapServer
	 */
	private static ImapServer singleton;

	/**
	 * Regular socket
	 */
	private ServerSocket server = null;

	/**
	 * The server is designed to run SSL on one port and non-SSL I/O on another
	 * port only if needed. This is the reference to the SSL-enabled
	 * ServerSocket
	 */
	private ServerSocket serverSSL = null;

	/**
	 * Both flags start true, so isServerStopped() reports true before any start. Only the accept
	 * loops clear them, on their own threads.
	 */
	private boolean stopped = true;
	private boolean stoppedSSL = true;

	private int status;

	private int statusSSL;

	private Thread clientThread;

	private Thread clientThreadSSL;

	/**
	 * Receives error messages when the server fails to start
	 */
	private ImapServerConsumer theView;

	/**
	 * This factory-class builds ImapServerConsumer for us, which actually
	 * responds to IMAP clients
	 */
	private ImapServerHandlerFactory handlerFactory;

	/**
	 * IMAP server's port
	 */
	private int imapPort;

	/**
	 * This is the SSL port to be used
	 */
	private int imapPortSSL;

	/**
	 * Private constructor for singleton pattern
	 * 
	 */
	private ImapServer() {
	}

	/**
	 * Returns a singleton instance of the ImapServer
	 */
	public static ImapServer getInstance() {
		if (singleton == null) {
			singleton = new ImapServer();
		}
		return singleton;
	}

	/**
	 * @serialMethod getStatus Get the status of the server. Valid values are
	 * <ul>
	 * <li>{@link ImapServer#ST_RUNNING}</li>
	 * <li> {@link ImapServer#ST_NOTRUNNING}</li>
	 * <ul>
	 */
	public int getStatus() {
		return status;
	}

	public int getStatusSSL() {
		return statusSSL;
	}

	/**
	 * This main() is for testing
	 */
	public static void main(String args[]) {
		ImapServer sServer = new ImapServer();
		// Passing -1 as the SSL port leaves serverSSL null, so only the plain accept thread is
		// started.
		sServer.startServer(25, -1, null);
		TGlob.prompt("Type something", "");
		sServer.stopServer();
		System.exit(0);
	}

	/**
	 * Wait for client to connect and accept their connection and then spawn a
	 * ImapServerWorker to provide responses
	 */
	private void acceptClients() {
		stopped = false;
		String helloString = null;
		try {
			helloString = System.getProperty("imapserver.host.name", InetAddress
					.getLocalHost().getHostName());

			if (helloString.indexOf(".") == -1) {
				helloString = helloString + ".nohost.com";
			}

		} catch (UnknownHostException ex) {
			helloString = "localhost.nohost.com";
		}
		status = ImapServer.ST_RUNNING;
		int contineousErrorCount = 0;
		// The loop ends when stopServer() sets the flag, when the thread is interrupted, or after
		// more than 50 accept failures in a row.
		while (!stopped) {
			Socket clientSocket = null;
			if (Thread.interrupted()) {
				LoggingFW
						.log(
								20000,
								this,
								"Thread inturrupted. Will terminate the IMAP server");
				break;
			}

			ImapServerWorker client = null;
			try {
				clientSocket = server.accept();

				contineousErrorCount = 0;

			} catch (IOException e) {
				// stopServer() sets the flag before closing the socket. The accept exception
				// caused by the close is therefore not logged as an error.
				if (!stopped) {
					LoggingFW.log(20000, this,
							"Either accept failed or server was stopped: "
									+ e.getMessage());
				}
				// The counter is reset on every successful accept, so only 51 consecutive failures
				// stop the server.
				if (++contineousErrorCount > 50) {
					break;
				}
				continue;
			}

			try {
				// The timeout is given in minutes. The default of 30 gives 60 * 1000 * 30 =
				// 1,800,000 ms. A non-numeric or negative value is caught below, and the socket
				// then keeps its default of no timeout. 0 also means no timeout.
				float timeoutInMin = Float.parseFloat(System.getProperty("imap.client.timeout", "30.0"));
				clientSocket.setSoTimeout((int)(60f * 1000f * timeoutInMin));
			} catch (SocketException e) {
				LoggingFW.log(40000, this, "Unable to set SocketTime for IMAP. " + e.getMessage());
			} catch (Exception e) {
				LoggingFW.log(40000, this, "Unable to set SocketTime for IMAP. Exception: " + e.getMessage());
			}
			
			// Each connection gets its own worker and a consumer built for the client's IP
			// address. The last argument marks the socket as plain rather than SSL.
			client = new ImapServerWorker(clientSocket, handlerFactory
					.createConsumer(clientSocket.getInetAddress()
							.getHostAddress()), false);

			client.startWorking();
		}

		LoggingFW.log(20000, this,
				"IMAP server terminated");

		status = ImapServer.ST_NOTRUNNING;
	}

	/**
	 * Wait for client to connect on the SSL port and accept their connection
	 * and then spawn a ImapServerWorker to provide responses
	 */
	private void acceptClientsSecurely() {
		stoppedSSL = false;
		String helloString = null;
		try {
			helloString = System.getProperty("imapserver.host.name", InetAddress
					.getLocalHost().getHostName());

			if (helloString.indexOf(".") == -1) {
				helloString = helloString + ".nohost.com";
			}

		} catch (UnknownHostException ex) {
			helloString = "localhost.nohost.com";
		}
		statusSSL = ImapServer.ST_RUNNING;
		int contineousErrorCount = 0;
		while (!stoppedSSL) {
			Socket clientSocket = null;
			if (Thread.interrupted()) {
				LoggingFW
						.log(
								20000,
								this,
								"Thread inturrupted. Will terminate the IMAP server");
				break;
			}

			ImapServerWorker client = null;
			try {
				clientSocket = serverSSL.accept();

				contineousErrorCount = 0;

			} catch (IOException e) {
				if (!stoppedSSL) {
					LoggingFW.log(20000, this,
							"Either accept failed or server was stopped: "
									+ e.getMessage());
				}
				if (++contineousErrorCount > 50) {
					break;
				}
				continue;
			}

			try {
				// Same rules as the plain loop: minutes from imap.client.timeout, and a bad value
				// leaves the socket without a timeout.
				float timeoutInMin = Float.parseFloat(System.getProperty("imap.client.timeout", "30.0"));
				clientSocket.setSoTimeout((int)(60f * 1000f * timeoutInMin));
			} catch (SocketException e) {
				LoggingFW.log(40000, this, "Unable to set SocketTime for IMAP. " + e.getMessage());
			} catch (Exception e) {
				LoggingFW.log(40000, this, "Unable to set SocketTime for IMAP. Exception: " + e.getMessage());
			}

			// Same as the plain loop, except that true marks the worker as serving the SSL port.
			client = new ImapServerWorker(clientSocket, handlerFactory
					.createConsumer(clientSocket.getInetAddress()
							.getHostAddress()), true);

			client.startWorking();
		}

		LoggingFW.log(20000, this,
				"IMAP server terminated");

		statusSSL = ImapServer.ST_NOTRUNNING;
	}

	/**
	 * @return The port that the server is running on
	 */
	public int getImapPort() {
		return imapPort;
	}

	/**
	 * Opens the server sockets. This method is invoked in startServer before
	 * the accepting threads are spawned
	 */
	private boolean init() {
		try {
			/*
			 * If user has asked the server to run securely on a given port,
			 * start that server now.
			 */
			if (imapPortSSL > 0) {
				// The default factory takes its key material from the JVM's standard javax.net.ssl
				// settings.
				SSLServerSocketFactory ssocketFactory = (SSLServerSocketFactory) SSLServerSocketFactory
						.getDefault();
				serverSSL = ssocketFactory.createServerSocket(imapPortSSL);

				LoggingFW
						.log(20000, this,
								"Secure IMAP server successfully started on port "
										+ imapPortSSL);
			} else {
				serverSSL = null;
			}

			// The second argument is the backlog: up to 10000 pending connections may queue before
			// accept().
			server = new ServerSocket(imapPort, 10000);

			LoggingFW.log(20000, this,
					"IMAP server successfully started on port " + imapPort);

			return true;
		} catch (IOException ex1) {
			LoggingFW
					.log(
							40000,
							this,
							"Failure starting IMAP server. Make sure no other program is listening on port "
									+ imapPort + " - " + ex1.getMessage());
			// The error is shown to a consumer only if theView has been assigned. Otherwise it
			// only goes to the log.
			if (theView != null) {
				theView
						.displayError("Failure starting IMAP server. Make sure no other program is listening on port "
								+ imapPort
								+ "."
								+ TGlob.LINE_SEP
								+ "Message: "
								+ ex1.getMessage());

			}
			return false;
		}
	}

	/**
	 * Returns true if server has been stopped
	 */
	public boolean isServerStopped() {
		if (stopped && stoppedSSL) {
			return true;
		}
		return false;
	}

	/**
	 * Start a server on the given port
	 * 
	 * @param port
	 *            Port the server would listen on, -1 picks a free port
	 * 
	 * @param sslPortWithSSL
	 *            You can optionally ask the server to run on SSL port. If you
	 *            do not wish to run securely, pass -1
	 * 
	 */
	public boolean startServer(final int port, final int sslPortWithSSL,
			final ImapServerHandlerFactory factory) {
		imapPort = port;
		imapPortSSL = sslPortWithSSL;
		handlerFactory = factory;

		// Only -1 triggers the free-port lookup. Any other value is passed through unchanged.
		if (imapPort == -1) {
			imapPort = new FreePortFinder().getARandomPort();
		}
		if (!init()) {
			return false;
		}

		// After init() succeeds, the plain socket is always open. The SSL thread is started only
		// if an SSL port was requested.
		if (server != null) {
			Runnable task = new Runnable() {
				public void run() {
					try {
						Thread.currentThread().setName("IMAP-Server");
						acceptClients();
					} catch (Throwable t) {
						LoggingFW
								.log(50000, this,
										"IMAP-Server threw a "
												+ t.getClass().getName()
												+ " exception. Error: "
												+ t.getMessage(), t);
					}
				}
			};
			clientThread = new Thread(task);
			clientThread.start();
		}

		if (serverSSL != null) {
			Runnable task = new Runnable() {
				public void run() {
					try {
						Thread.currentThread().setName("IMAP-Server-Secure");
						acceptClientsSecurely();
					} catch (Throwable t) {
						LoggingFW
								.log(50000, this,
										"IMAP-Server-Secure threw a "
												+ t.getClass().getName()
												+ " exception. Error: "
												+ t.getMessage(), t);
					}
				}
			};
			clientThreadSSL = new Thread(task);
			clientThreadSSL.start();
		}

		return true;
	}

	/**
	 * @serialMethod stopServer Stops the server
	 */
	public boolean stopServer() {
		try {
			// If the plain socket was never opened, this returns true without touching the SSL
			// side.
			if (server == null) {
				return true;
			}

			// The flags must be set before the sockets are closed, so the accept loops see
			// shutdown instead of retrying.
			stopped = true;
			stoppedSSL = true;
			server.close();

			if (clientThread != null) {
				clientThread.interrupt();
			}

			if (serverSSL != null && !serverSSL.isClosed()) {
				serverSSL.close();
			}

			if (clientThreadSSL != null) {
				clientThreadSSL.interrupt();
			}

			return true;
		} catch (IOException ex) {
			LoggingFW.log(40000, this,
					"Error while stopping IMAP server");
			return false;
		}
	}

	/**
	 * @serialMethod restartServer Restart the server on the given ports
	 */
	public boolean restartServer(int port, int portSSL) {
		// The server is stopped only while the plain listener reports running. The restart reuses
		// the handler factory given to the last startServer() call.
		if (status == ImapServer.ST_RUNNING && !stopServer()) {
			return false;
		}
		// The flags are reset even when nothing was running, so state is consistent until the new
		// accept threads clear them.
		stopped = true;
		stoppedSSL = true;

		if (!startServer(port, portSSL, handlerFactory)) {
			return false;
		}

		return true;
	}
}
