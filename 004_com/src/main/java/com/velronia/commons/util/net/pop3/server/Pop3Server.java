/*
 * Runs a single shared POP3 server that listens on up to two ports, one plain and one SSL. start
 * stores the ports and mailbox provider, opens a server socket for each port above zero, and then
 * runs a separate accept loop thread for each socket it opened. Each accept loop gets a fresh
 * mailbox from the provider for every accepted socket and passes both to a Pop3Handler. Shutdown
 * works through per-loop stop flags, thread interrupts and the closing of the server socket. Each
 * loop sets its state field to running on entry and to stopped on exit.
 */
package com.velronia.commons.util.net.pop3.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

import unnamed.StringDecoder;

/**
 * This class implements the POP3 server. It supports plain and SSL POP3,
 * each accepted on its own thread.
 */
public class Pop3Server {

    /**
     * Asked once per accepted connection for a new mailbox, so connections do not share one
     * through this field.
     */
    private MailboxProvider mailboxProvider;
    /**
     * Read only when socket creation fails, to write a message into the mailbox if one is set.
     */
    private Mailbox mailbox;

    /**
     * Both flags start true and are cleared only when the matching accept loop begins, so they
     * read true before the first start.
     */
    private boolean sslStopRequested, plainStopRequested;
    private int plainPort, plainState;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_STOPPED = 2; 
    private Thread plainThread, sslThread;
    
    private ServerSocket plainServerSocket = null;
    private ServerSocket sslServerSocket = null;
    private int sslPort;
    private int sslState;
    
    
	private Pop3Server() {
		plainStopRequested = true;
        sslStopRequested = true;
	}
	
	private static Pop3Server instance;
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static Pop3Server getInstance() {
	    if (instance == null) {
	        instance = new Pop3Server();
	    }
	    return instance;
	}

	public int getSslState() {
        return sslState;
    }

    public int getPlainState() {
        return plainState;
    }

    /**
     * Reports only the plain loop's flag; the SSL flag is not checked here.
     */
    public boolean isStopRequested() {
		return plainStopRequested;
	}

	public int getSslPort() { return sslPort; }
	
    public int getPlainPort() { return plainPort; }
        
    /**
     * A timeout of zero or less leaves the socket's default read timeout unchanged; a failure to
     * set it is logged and the connection is still handled.
     */
    private void configureSocket(Socket socket) {
        try {
            if (getSocketTimeout() <= 0) return;
            socket.setSoTimeout(getSocketTimeout());
        }
        catch (Exception e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        }
    }
    
    /**
     * Runs on the SSL thread until a stop is requested, the thread is interrupted, or accept keeps
     * failing.
     */
    private void sslAcceptLoop() {
        Socket socket = null;
        sslState = STATE_RUNNING;
        sslStopRequested = false;
        int connectErrors = 0;
        while (!sslStopRequested) {
            socket = null;
            if (Thread.interrupted()) {
                LoggingFW.log(20000, this, StringDecoder.decode(""));
                break;
            }
                
            try {
                socket = sslServerSocket.accept();
                connectErrors = 0;
            } catch (IOException e) {
                // Closing the server socket makes a blocked accept throw, so the error is logged
                // only when no stop was requested.
                if (!sslStopRequested) LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage());
                // A successful accept resets the count, so the loop ends on the 51st failure in a
                // row.
                if (++connectErrors > 50) break;
                continue;
            }

            configureSocket(socket);
            // The true flag marks this connection as SSL for the handler.
            Pop3Handler pop3Handler = new Pop3Handler(socket, mailboxProvider.createMailbox(), true);
            pop3Handler.handle();
        }
        LoggingFW.log(20000, this, StringDecoder.decode(""));
        sslState = STATE_STOPPED;
    }
    
    /**
     * Works the same way as the SSL loop but uses the plain socket, flag and state, and passes
     * false to the handler.
     */
    private void plainAcceptLoop() {
        Socket socket = null;
        plainState = STATE_RUNNING;
        plainStopRequested = false;
        int connectErrors = 0;
        while (!plainStopRequested) {
            socket = null;
            if (Thread.interrupted()) {
                LoggingFW.log(20000, this, StringDecoder.decode(""));
                break;
            }
                
            try {
                socket = plainServerSocket.accept();
                connectErrors = 0;
            } catch (IOException e) {
                if (!plainStopRequested) LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage());
                if (++connectErrors > 50) break;
                continue;
            }

            configureSocket(socket);
            Pop3Handler pop3Handler = new Pop3Handler(socket, mailboxProvider.createMailbox(), false);
            pop3Handler.handle();
        }
        LoggingFW.log(20000, this, StringDecoder.decode(""));
        plainState = STATE_STOPPED;
    }
    
    /** 
     * @param plainPort anything less than or equal to 0 disables the plain server
     * @param sslPort anything less than or equal to 0 disables the SSL server
     * @param provider creates the mailbox for each accepted connection
     * @return true if the server sockets could be created
     */
	public boolean start(
	        int plainPort, 
	        int sslPort, 
	        final MailboxProvider provider) {
	    
		// The ports must be stored before the sockets are created, because createServerSockets
		// reads these fields.
		this.plainPort = plainPort;
		this.sslPort = sslPort;
		mailboxProvider = provider;

		// A thread is started only for a socket that exists, so a port of zero or less gets no
		// thread.
		if (createServerSockets()) {
		    if (plainServerSocket != null) {
		        Runnable plainTask = new Runnable() {
		            @Override
		            public void run() {
		                plainAcceptLoop();
		            }
		        };
		        plainThread = new Thread(plainTask);
		        plainThread.start();
		    }
		    
            if (sslServerSocket != null) {
                Runnable sslTask = new Runnable() {
                    @Override
                    public void run() {
                        sslAcceptLoop();
                    }
                };
                sslThread = new Thread(sslTask);
                sslThread.start();
            }
            return true;
		} else {
            return false;
		}
	}

	/**
	 * Sets the flag before closing so the loop treats the resulting accept exception as a stop
	 * rather than an error. Returns true at once if no plain socket was ever opened.
	 */
	public boolean stop() {
        try {
            if (plainServerSocket == null) return true;
            
            plainStopRequested = true;
            plainServerSocket.close();
            if (plainThread != null) plainThread.interrupt();
            return true;
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return false;
        }
    }  
	
	/**
	 * Stops the plain loop only if it is running, then calls start with the new ports and the
	 * provider from the last start.
	 */
	public boolean restart(int newPlainPort, int newSslPort) {
		if (plainState == STATE_RUNNING) {
		    if (!stop()) return false;
		}
		
		plainStopRequested = true;
		if (!start(newPlainPort, newSslPort, mailboxProvider)) return false;
		return true;
	}

    /**
     * Reads the timeout from a system property that has a default value; if parsing fails, it logs
     * the failure and uses 20000 milliseconds.
     */
    public static int getSocketTimeout() {
        try {
            return Integer.parseInt(System.getProperty(
                    StringDecoder.decode(""),
                    StringDecoder.decode("")));
        } catch (Exception e) {
            LoggingFW.log(40000, StringDecoder.decode(""), StringDecoder.decode(""));
            return 20000;
        }
    }

	/**
	 * Opens the SSL socket first and then the plain one; a port of zero or less sets that socket
	 * to null. Any IOException makes the whole call return false.
	 */
	private boolean createServerSockets() {
        try {
            // SSL Server Socket
            if (sslPort > 0) {
                SSLServerSocketFactory factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
                sslServerSocket = factory.createServerSocket(sslPort);
                LoggingFW.log(20000, this, StringDecoder.decode("") + sslPort);
            } else {
                sslServerSocket = null;
            }
            
            // Plain Server Socket
            if (plainPort > 0) {
                plainServerSocket = new ServerSocket(plainPort, 10000); // 10000 is the backlog
                LoggingFW.log(20000, this, StringDecoder.decode("") + plainPort);
            } else {
                plainServerSocket = null;
            }
            return true;
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            if (mailbox != null) {
                mailbox.logMessage(StringDecoder.decode("") 
                        + plainPort + "" + TGlob.LINE_SEP + StringDecoder.decode("") + e.getMessage()); 
            }
            return false;
        }
    }
    
	/**
	 * Starts a server on the plain port 110 and the SSL port 995
	 * and stops it after the prompt returns.
	 */
	public static void main(String[] args) {
		// Creates a separate server object instead of using the shared one from getInstance.
		Pop3Server svr = new Pop3Server();
		svr.start(110, 995, null);
		
		TGlob.prompt(StringDecoder.decode(""), "");
		svr.stop();
		System.exit(0);
	}

}
