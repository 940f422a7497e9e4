package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

import unnamed.StringDecoder;

/**
 * A multi-threaded SMTP server written in Java.
 * 
 */

/*
 *  SMTP Server class.
 */
public class SmtpServer {
	/**
	 * Indicates that the state of SMTP Server is running. 
	 * This is returned by getState method
	 * @see  getState
	 */
	final public static int STATE_RUNNING = 1; 
	/**
	 * Indicates that the state of SMTP Server is stopped. 
	 * This is returned by getState method
	 * @see  getState
	 */
	final public static int STATE_STOPPED = 2; 
	
	private int port;
	private ServerSocket serverSocket = null;
	private boolean stopped;
	private boolean secure = false;
	private String bindAddress;
	private int state;
	private boolean keepOpen = true;
	private Thread serverThread;
	
	/*
	 * Opens the server socket, using SSL if requested.
	 */
	private boolean openSocket(ErrorListener2 listener, boolean secure) {

  		try {

	  		ServerSocketFactory factory;
			InetAddress adr = null;
			if ( bindAddress != null && bindAddress.trim().length() > 0 && TGlob.isValidIP(bindAddress)) {
				try {
					adr = InetAddress.getByName(bindAddress);
				} catch (UnknownHostException ex) {
					LoggingFW.log(40000, this, StringDecoder.decode("")+ex.getMessage()); //$NON-NLS-1$
				}
			}
  			if ( secure ) {
  				factory = SSLServerSocketFactory.getDefault();
	  			serverSocket = factory.createServerSocket(port, 10000, adr);  				
  			} else {
	  			factory = ServerSocketFactory.getDefault();
	  			serverSocket = factory.createServerSocket(port, 10000, adr);  				
  			}
  			
			LoggingFW.log(20000, this, StringDecoder.decode("")+port+(secure? StringDecoder.decode(""): "")); //$NON-NLS-2$ //$NON-NLS-1$
			return true;
			
  		} catch (IOException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+port);   //$NON-NLS-1$
			if ( listener != null ) {
				listener.onError( StringDecoder.decode("")+port+""+TGlob.LINE_SEP+StringDecoder.decode("")+   //$NON-NLS-1$ //$NON-NLS-2$
				ex.getMessage());
			}
			return false;
  		}
	}
	
	/**
	 * Obtain a ServerSocket listening on the specified port.<br>
	 * The server thread accepts incoming connections on this 
	 * port.
	 * 
	 * @param port port number
	 * @param listener Instance of ErrorListener2 for capturing errors
	 */
	public boolean start(int port, String bindAddress, final ErrorListener2 listener) {
		this.port = port;
		this.bindAddress = bindAddress;
		if ( ! openSocket(listener, secure)) {
			return false;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				serve(listener);
			}
		};
		serverThread = new Thread(runnable);
		serverThread.start();
		return true;
	}
	
	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	/**
	 * Sets the keep-open flag that is passed to each new session.
	 * 
	 * @param keepOpen
	 */
	public void setKeepOpen(boolean keepOpen) {
		this.keepOpen = keepOpen;
	}
	
	/*
	 * Accept connections and spawn new threads 
	 */
	private void serve(final ErrorListener2 listener) {
		
		stopped = false;
		Socket socket = null;
		
		// host name, optionally taken from a system property; not used further
		String name;
		try {
			name = System.getProperty(StringDecoder.decode(""), InetAddress.getLocalHost().getHostName()); //$NON-NLS-1$
			if ( name.indexOf("") == -1) { //$NON-NLS-1$
				name += StringDecoder.decode(""); //$NON-NLS-1$
			}
		} catch (UnknownHostException e) {
			name = StringDecoder.decode(""); //$NON-NLS-1$
		}
		
		SmtpServerSession smtpSession = null;
		
		state = STATE_RUNNING;
		while(! stopped) {

			if ( Thread.interrupted()) {
				LoggingFW.log(20000, this, StringDecoder.decode("")); //$NON-NLS-1$
				break;
			}
	
			try {
				socket = serverSocket.accept();

				smtpSession = new SmtpServerSession(socket, listener);
				smtpSession.setEsmtpEnabled(keepOpen);
				
				smtpSession.startThread(); // launch the thread and walk away    			
			    
			} catch (IOException e) {
				// If an error occurs, we just abandon this session.
				if (! stopped) LoggingFW.log(20000, this, StringDecoder.decode("")+e.getMessage());	 //$NON-NLS-1$
			}
		} // while
		 
		LoggingFW.log(20000, this, StringDecoder.decode("")); //$NON-NLS-1$
		state = STATE_STOPPED;
	} // serve
	
	/**
	 * Ask the SMTP server to shutdown. Current implementation rejects 
	 * any <i>new</i> messages & finishes processing current messages 
	 */
	public boolean stop() {
		try {
			if ( serverSocket == null) {
				return true;
			}
			stopped = true;
			serverSocket.close();
			if ( serverThread != null) {
				serverThread.interrupt();
			}
			
			return true;
		} catch (IOException e1) {
			LoggingFW.log(40000, this, StringDecoder.decode("")); //$NON-NLS-1$
			return false;
		}
	}
	
	/**
	 * Open a ServerSocket on the specified port and start listening for connections on 
	 * this port. Once a connection is received a server thread is spawned to handle this request.
	 * <br><br>
	 * If you need to bind the local address to a specific IP, use the start() API<br>
	 * <br>
	 * This method invokes the start() API with the specified port and a NULL IP.
	 * 
	 * @param port
	 * @param listener
	 * @return
	 */
	public boolean startOnPort(int port, ErrorListener2 listener) {
		return start(port, null, listener);
	}
	
	 public SmtpServer() {
		this(false);
	 }
	
	 /**
	  * @param sslSocket true to use an SSL server socket
	  */
	 public SmtpServer(boolean sslSocket) {
		this.secure = sslSocket; 
	 }
	 
	 /**
	  * The port on which this server will be listening for incoming 
	  * SMTP connections.
	  * 
	  * @return Port number on which this server is operating
	  */
	public int getPort() {
		return port;
	}
	
	/**
	 * If this returns TRUE, the SMTP server is operating in SSL mode.
	 *  
	 * @return boolean
	 */
	public boolean isSecure() {
		return secure;
	}
	
	/**
	 * Return the state of SMTP server
	 * @see STATE_RUNNING
	 * @see STATE_STOPPED 
	 */
	public int getState() {
		return this.state;
	}
	
	/**
	 * Returns the keep-open flag that is passed to each new session.
	 * 
	 * @return boolean yes|no
	 * @see setKeepOpen
	 */
	public boolean isKeepOpen() {
		return keepOpen;
	}
	
	public static void main(String args[]) {
		
		SmtpServer server = new SmtpServer();
		server.startOnPort(25, new DefaultHandler());
		
		TGlob.prompt( StringDecoder.decode(""), "");		 //$NON-NLS-1$ //$NON-NLS-2$
		
		server.stop();
		
		System.exit(0);
		
	}

} // SmptServer
