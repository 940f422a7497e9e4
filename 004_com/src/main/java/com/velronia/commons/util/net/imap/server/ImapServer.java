/*
 * Runs a TCP listener and, when an SSL port above zero is given, a second SSL listener, each on
 * its own thread. Each thread accepts sockets and hands every one to a new ImapServerWorker, along
 * with a folder that the FolderResolver looks up from the client's address. start opens the
 * sockets and launches the threads. stop sets the loop flags, closes the sockets and interrupts
 * the threads, so the blocked accept calls fail and the loops end.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.PortFinder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLServerSocketFactory;

import unnamed.StringDecoder;

public class ImapServer {
	
	private static ImapServer instance = null;

	private ServerSocket serverSocket;
	
	private ServerSocket sslServerSocket = null;
	
	/**
	 * Loop-control flags: each accept loop clears its flag on entry and keeps running while it is
	 * false. The constructor, start and stop set them to true, which ends the loops.
	 */
	private boolean plainRunning;
	private boolean sslRunning;

	private int port;
	
	private FolderResolver connectionHandler;
	
    public static final int STATE_RUNNING = 1;
    public static final int STATE_STOPPED = 2;
    
    /**
     * Set to STATE_RUNNING when an accept loop begins and to STATE_STOPPED when it leaves. Until a
     * loop has run they hold 0, which matches neither constant.
     */
    private int plainState;
    private int sslState;
    
    private Thread plainThread;
    private Thread sslThread;

    /**
     * SSL listener port; zero or less means no SSL socket is opened.
     */
    private int sslPort;
    
    private MailStore errorListener;
	
	private ImapServer() {
	    serverSocket = null;
	    sslServerSocket = null;
		this.plainRunning = true;
		this.sslRunning = true;
		
	}
	
	
	public int getPort() {
		return this.port;
	}
	
	
	
	private void acceptPlainConnections() { 
		
		this.plainRunning = false;
		
		String hostName = null; 
        try {
			hostName = System.getProperty( StringDecoder.decode(""), InetAddress.getLocalHost().getHostName());
			if( hostName.indexOf( "") == -1 ) {
				hostName += StringDecoder.decode("");
			}
		} catch( UnknownHostException e) {
			
			hostName = StringDecoder.decode("");
		}		
		this.plainState = STATE_RUNNING;
		
        // Counts consecutive accept failures. A success resets it, and the 51st failure in a row
        // ends the loop.
        int numberOfFailedSocketAttempts = 0;
        while( !this.plainRunning ) {
            if( Thread.interrupted() ) {
    			LoggingFW.log(20000, this, StringDecoder.decode(""));
            	break;
            }

        	Socket socket = null;
        	try {        
        		// Blocks until a client connects. When stop() closes the socket this throws, and
        		// because stop() has already set the flag, the continue below leaves the loop.
        		socket = this.serverSocket.accept();	        			        		
        		numberOfFailedSocketAttempts = 0;
        	} catch( IOException e) {
        	    if( !plainRunning ) {
        		    LoggingFW.log(20000, this, StringDecoder.decode("")+ e.getMessage());        	        
        	    }
        	    if( ++numberOfFailedSocketAttempts > 50 ) {
        	        break;
        	    } else {
        	        continue;
        	    }
        	}
            try {
                // The timeout in milliseconds is 60000 times a factor read from a system property,
                // so a value of 2 gives 120000 ms. A value that does not parse is logged by the
                // second catch, and the socket keeps its default timeout.
                socket.setSoTimeout( (int)( 60000f * 1f * Float.parseFloat( System.getProperty( StringDecoder.decode(""), StringDecoder.decode("")))));
            } catch( SocketException e1) { 
	            LoggingFW.log(40000, this, StringDecoder.decode("")+ e1.getMessage());	            	            
            } catch( Exception e2) {
	            LoggingFW.log(40000, this, StringDecoder.decode("")+ e2.getMessage());                
            }
            
            // Pass the resolved folder
            ImapServerWorker worker = new ImapServerWorker( socket, this.connectionHandler.findFolder( socket.getInetAddress().getHostAddress()), false);
        	// The third worker argument is false here and true in the SSL loop, which tells the
        	// worker which listener accepted the socket.
        	worker.startWorking();			
        	
        }
		LoggingFW.log(20000, this, StringDecoder.decode(""));	
		// Reached after an interrupt, after too many failures or after a stop; marks the plain
		// listener stopped.
		this.plainState = STATE_STOPPED;
	}
	
	
	

	/**
	 * Mirrors acceptPlainConnections for the SSL socket, with its own flag, state and failure
	 * counter, and with workers flagged true.
	 */
	private void acceptSslConnections() { 
		
		this.sslRunning = false;
		
		String hostName = null; 
        try {
			hostName = System.getProperty( StringDecoder.decode(""), InetAddress.getLocalHost().getHostName());
			if( hostName.indexOf( "") == -1 ) {
				hostName += StringDecoder.decode("");
			}
		} catch( UnknownHostException e) {	
			hostName = StringDecoder.decode("");
		}		
		this.sslState = STATE_RUNNING;
		
        int numberOfFailedSocketAttempts = 0;
        while( !this.sslRunning ) {
            if( Thread.interrupted() ) {
    			LoggingFW.log(20000, this, StringDecoder.decode(""));
            	break;
            }

        	Socket socket = null;
        	try {        
        		socket = this.sslServerSocket.accept();	        			        		
        		numberOfFailedSocketAttempts = 0;
        	} catch( IOException e) {
        	    if( !sslRunning ) {
        		    LoggingFW.log(20000, this, StringDecoder.decode("")+ e.getMessage());        	        
        	    }
        	    if( ++numberOfFailedSocketAttempts > 50 ) {
        	        break;
        	    } else {
        	        continue;
        	    }
        	}
                        
        	
            try {
                socket.setSoTimeout( (int)( 60000f * 1f * Float.parseFloat( System.getProperty( StringDecoder.decode(""), StringDecoder.decode("")))));
            } catch( SocketException e1) { 
	            LoggingFW.log(40000, this, StringDecoder.decode("")+ e1.getMessage());	            	            
            } catch( Exception e2) {
	            LoggingFW.log(40000, this, StringDecoder.decode("")+ e2.getMessage());                
            }
            
            // Pass the resolved folder
            ImapServerWorker worker = new ImapServerWorker( socket, this.connectionHandler.findFolder( socket.getInetAddress().getHostAddress()), true);
        	worker.startWorking();			
        	
        }
		LoggingFW.log(20000, this, StringDecoder.decode(""));	
		this.sslState = STATE_STOPPED;
	}
	

	public boolean isRunning() {
		// True only when both flags are true, the value the constructor and stop set and each
		// accept loop clears.
		if( plainRunning && sslRunning ) {
			return true;
		} 
		return false;
	}	
	
	
	public boolean stop() {
		try {			
			// A server whose plain socket never opened has nothing to close, so this counts as
			// success.
			if( this.serverSocket == null ) {
				return true;
			}
			// The flags are set before the sockets close, so the accept loops, woken by the
			// resulting exception, see the stop request and exit.
			this.plainRunning = true;
			this.sslRunning = true;
			this.serverSocket.close();
			if( this.plainThread != null ) {
			    this.plainThread.interrupt();
			}
	        // The SSL socket is optional and is closed only if it exists and is still open.
	        if( this.sslServerSocket != null && !this.sslServerSocket.isClosed()) {
	            this.sslServerSocket.close();
	        }	            
	        if( this.sslThread != null ) {
	            this.sslThread.interrupt();
	        }

			return true;
		} catch( IOException e) {
		    LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}
	}
	
	
	private boolean openServerSockets() {
		try {
	        // The SSL socket is opened before the plain one. A failure on either lands in the
	        // catch, and the method returns false.
	        if( sslPort > 0 ) {
	            this.sslServerSocket = (ServerSocket)SSLServerSocketFactory.getDefault().createServerSocket( sslPort);
	            LoggingFW.log(20000, this, StringDecoder.decode("")+ sslPort);	  
	        } else {
	            this.sslServerSocket = null;
	        }
        
	        this.serverSocket = new ServerSocket( this.port, 10000);
	        LoggingFW.log(20000, this, StringDecoder.decode("")+ this.port);
			
			return true;
		} catch( IOException e) {
		    LoggingFW.log(40000, this, StringDecoder.decode("")+this.port +StringDecoder.decode("")+e.getMessage()); 	
		    // The error listener, when one is set, receives the failing port and the exception
		    // message.
		    if( this.errorListener != null ) {
		        this.errorListener.createFolder(StringDecoder.decode("")+this.port +""+TGlob.LINE_SEP+StringDecoder.decode("")+e.getMessage()); 
		    }
		    return false;
		}
		
	}

	
	public boolean start( int port, int sslPort) {
	    
        // A running plain listener is stopped first, and if that fails the restart is abandoned.
        if( plainState == STATE_RUNNING ) {
            if( !stop() ) {
                return false;
            }
        }

        this.plainRunning = true;
        this.sslRunning = true;

	    // Reuses the folder resolver stored by an earlier three-argument start.
	    if( !start( port, sslPort, this.connectionHandler)) {
	        return false;
        }
	    return true;	        
		
	}
	

	
	public int getSslState() {
        return sslState;
    }


    
    public boolean start( int port, int sslPort, FolderResolver connectionHandler) {
		
        this.port = port;
        this.sslPort = sslPort;

        this.connectionHandler = connectionHandler;
		
		// -1 asks PortFinder for a free port, which getPort then reports.
		if( this.port == -1 ) {
			PortFinder pp = new PortFinder();
			this.port = pp.findFreePort();
		}		  	
		
		if( !openServerSockets()) {
		    return false;
		}
	    
        
        // Each listener gets its own thread. A Throwable that escapes the loop is logged and ends
        // that thread.
        if( serverSocket != null ) {
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        Thread.currentThread().setName( StringDecoder.decode(""));
                        acceptPlainConnections();   
                    } catch( Throwable e ) {
                        LoggingFW.log(50000, this, StringDecoder.decode("")+e.getClass( ).getName()+StringDecoder.decode("")+e.getMessage(), e);
                    }
                }
            };
            
            plainThread = new Thread(r); 
            plainThread.start();
        }
           
        
        
        if( this.sslServerSocket != null) {
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        Thread.currentThread().setName( StringDecoder.decode(""));
                        acceptSslConnections();   
                    } catch( Throwable e ) {
                        LoggingFW.log(50000, this, StringDecoder.decode("")+e.getClass( ).getName()+StringDecoder.decode("")+e.getMessage(), e);
                    }
                }
            };
            sslThread = new Thread(r); 
            sslThread.start();                    	            
        }
        	    
		return true;
	}
	
	

	public int getPlainState() {
        return plainState;
    }

	
    /**
     * Manual run: a plain listener on port 25 with no SSL and no folder resolver, kept up until
     * the prompt returns, then stopped before the JVM exits.
     */
    public static void main(String[] args) {
        ImapServer s = new ImapServer();
        s.start( 25, -1, null);
        TGlob.prompt( StringDecoder.decode("") , "");
        s.stop();        
        System.exit(0);                 
    }
    

    
	/**
	 * Creates the shared server on the first call and returns the same one afterwards; main builds
	 * its own instead.
	 */
	public static ImapServer getInstance() {
		if( instance == null ) {
			instance = new ImapServer();
		}
		return instance;
	}
	
}
