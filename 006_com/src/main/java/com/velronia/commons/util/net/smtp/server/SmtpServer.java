package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * <P>
 * This class provides an implementation for a simple email server. It creates a listening thread to handle incoming (SMTP) connections. Each
 * accepted connection is handed to an {@link SmtpConnection}.
 * <P>
 * Test main class can be used to start just the SMTP server on port 25 for incoming connections.
 * 
 */
public class SmtpServer {
	private boolean stopping;
	private int port;
	private String bindAddress;
	private ServerSocket serverSocket = null;
	private Thread serverThread;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_STOPPED = 2;
	private int state;
	private boolean sessionsEnabled = true;
	private boolean useSsl;

	public boolean getSessionsEnabled() {
		return sessionsEnabled;
	}

	/**
	 * Creates a server that does not use SSL.
	 */
	public SmtpServer() {
		this(false);
	}

	/**
	 * This method can be used to start the server for the first time and to restart it after it has been stopped
	 * 
	 * @param port
	 * @param bindAddress
	 *            - address to bind to. null means bind to all interfaces
	 * @param handler
	 * @return
	 */
	public boolean start(int port, String bindAddress, SmtpListener handler) {
		this.port = port;
		this.bindAddress = bindAddress;

		if (openServerSocket(handler, useSsl) == false) {
			return false;
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				acceptConnections(handler);
			}
		};

		serverThread = new Thread(r);
		serverThread.start();
		return true;
	}

	public int getPort() {
		return port;
	}

	/**
	 * @param enabled
	 */
	public void setSessionsEnabled(boolean enabled) {
		this.sessionsEnabled = enabled;
	}

	/**
	 * Stop listening and close the server socket.
	 * 
	 * @return true if the server was successfully stopped; false otherwise
	 */
	public boolean stop() {
		try {
			if (serverSocket == null) {
				return true;
			}
			stopping = true;
			serverSocket.close();

			if (serverThread != null) {
				serverThread.interrupt();
			}
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.d(""));
			return false;
		}
	}

	/**
	 * The main loop. accept() blocks until a new client connects. When it does, we construct an SmtpConnection object to handle the conversation and
	 * then loop again to wait for the next connection.
	 */
	private void acceptConnections(SmtpListener handler) {
		stopping = false;
		Socket sock = null;
		String smtpBanner = "";

		try {
			// Host name from a system property, falling back to the local host name
			smtpBanner = System.getProperty(unnamed.I.d(""), InetAddress.getLocalHost().getHostName());
			if (smtpBanner.indexOf(unnamed.I.d("")) == -1) {
				smtpBanner += unnamed.I.d("");
			}

		} catch (UnknownHostException e) {
			smtpBanner = unnamed.I.d("");
		}

		state = STATE_RUNNING;

		while (!stopping)
		{
			if (Thread.interrupted()) {
				LoggingFW.log(20000, this, unnamed.I.d(""));
				break;
			}
			try {
				sock = serverSocket.accept();
			} catch (IOException e) {
				if (stopping == false) {
					LoggingFW.log(20000, this, unnamed.I.d("") + e.getMessage());
				}
				else {
					break;
				}
				continue;
			}

			SmtpConnection smtpConnection = new SmtpConnection(sock, handler);
			smtpConnection.setAuthEnabled(sessionsEnabled);

			smtpConnection.stopHandling();

		}

		LoggingFW.log(20000, this, unnamed.I.d(""));
		state = STATE_STOPPED;
	}

	public int getState() {
		return state;
	}

	/**
	 * Create an instance of SMTP server. After creating the server, user may use {@link #start(int, String, SmtpListener)} OR either
	 * {@link #startOnAllInterfaces(int, SmtpListener)} to start the server.
	 * 
	 * @param useSsl
	 *            - pass true if this server needs to use SSL, false otherwise
	 */
	public SmtpServer(boolean useSsl) {
		this.serverSocket = null;
		this.useSsl = useSsl;

	}

	/**
	 * This method can be called to bind to all interfaces
	 * 
	 * @param port
	 * @param handler
	 * @return
	 */
	public boolean startOnAllInterfaces(int port, SmtpListener handler) {
		return start(port, null, handler);
	}

	/**
	 * Returns true if this server is setup to use SSL, false otherwise
	 * 
	 * @return
	 */
	public boolean getUseSsl() {
		return useSsl;
	}

	public static void main(String[] args) {
		SmtpServer m = new SmtpServer();
		m.startOnAllInterfaces(25, new ConsoleSmtpHandler());
		FileUtils.prompt(unnamed.I.d(""), "");
		m.stop();
		System.exit(0);
	}

	/**
	 * 
	 * Create the server socket, plain or SSL, bound to the configured address if it is valid.
	 * 
	 */
	private boolean openServerSocket(SmtpListener handler, boolean useSsl) {
		try {
			InetAddress fixedBindAddress = null;
			if (bindAddress != null && bindAddress.trim().length() > 0 && FileUtils.isValidAddress(bindAddress)) {
				try {
					fixedBindAddress = InetAddress.getByName(bindAddress);
				} catch (UnknownHostException e) {
					LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
				}
			}

			ServerSocketFactory ssf;

			if (useSsl) {
				ssf = SSLServerSocketFactory.getDefault();
			} else {
				ssf = ServerSocketFactory.getDefault();
			}

			// Backlog of 10000 pending connections
			serverSocket = ssf.createServerSocket(port, 10000, fixedBindAddress);
			LoggingFW.log(20000, this, unnamed.I.d("") + port + (useSsl ? unnamed.I.d("") : ""));
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + port);
			if (handler !=null)
				handler.logEvent(unnamed.I.d("") + port + unnamed.I.d("") + FileUtils.NEWLINE + unnamed.I.d("") + e.getMessage());
			return false;
		}
	}

	/**
	 * Specify if this server should use SSL or not.
	 * @param b - pass true to use SSL, false otherwise
	 */
	public void setUseSsl(boolean b) {
		this.useSsl = b;
	}
}
