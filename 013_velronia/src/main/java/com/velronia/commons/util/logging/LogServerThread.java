/*
 * Runs a log server that first adds a RemoteLogAppender at INFO threshold to the root logger, so
 * events reaching the root are forwarded to the viewer, then listens on the port and gives each
 * accepted socket its own thread. That thread reads serialized log4j LoggingEvents, letting only
 * the class names in ALLOWED_CLASSES be resolved, and passes each event to the local logger of the
 * same name, so remote events can also reach the viewer.
 */
package com.velronia.commons.util.logging;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;

final class LogServerThread implements Runnable {
	
	private final RemoteViewer viewer;
	private final int port;

	/** Classes that make up a serialized log4j logging event **/
	private static final Set ALLOWED_CLASSES = new HashSet( Arrays.asList( new String[] {
			"org.apache.log4j.spi.LoggingEvent",
			"org.apache.log4j.spi.LocationInfo",
			"org.apache.log4j.spi.ThrowableInformation",
			"org.apache.log4j.Level",
			"org.apache.log4j.Priority",
			"java.util.Hashtable",
			"java.util.HashMap",
			"java.lang.String",
			"[Ljava.lang.String;",
			"java.lang.Boolean",
			"java.lang.Character",
			"java.lang.Number",
			"java.lang.Byte",
			"java.lang.Short",
			"java.lang.Integer",
			"java.lang.Long",
			"java.lang.Float",
			"java.lang.Double"
	}));

	/**
	 * Reads the logging events sent over the socket and hands them to the local loggers.
	 * @param socket Socket
	 */
	private static void readEvents( Socket socket) {
		LoggerRepository hierarchy = LogManager.getLoggerRepository();
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream( new BufferedInputStream( socket.getInputStream())) {
				protected Class resolveClass( ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// A class name outside the set, including a subclass of an allowed type, fails
					// resolution with InvalidClassException, which ends this connection's read
					// loop.
					if ( !ALLOWED_CLASSES.contains( desc.getName())) {
						throw new InvalidClassException( desc.getName(), "Unexpected class in log stream");
					}
					return super.resolveClass( desc);
				}
			};
			// Reads until readObject throws, for example at end of stream when the client
			// disconnects; the catch then drops the error and finally closes the stream and
			// socket.
			while ( true) {
				LoggingEvent event = ( LoggingEvent) ois.readObject();
				Logger remoteLogger = hierarchy.getLogger( event.getLoggerName());
				// Filters by the local logger's effective level, so a remote DEBUG event is
				// dropped when that logger resolves to INFO.
				if ( event.getLevel().isGreaterOrEqual( remoteLogger.getEffectiveLevel())) {
					remoteLogger.callAppenders( event);
				}
			}
		} catch ( Exception e) {
			// Connection closed or stream not readable
		} finally {
			try {
				if ( ois != null) {
					ois.close();
				}
			} catch ( IOException e) {
			}
			try {
				socket.close();
			} catch ( IOException e) {
			}
		}
	}
	
	LogServerThread( RemoteViewer aViewer, int aPort) {
		this.viewer = aViewer;
		port = aPort;
	}	
	
    public final void run() {
    	
    	int port = this.port;
    	
    	try {
            // Forward the log events to the viewer
    		RemoteLogAppender viewerDelegate = new RemoteLogAppender( viewer); 
    		
            // With this threshold the viewer gets only INFO and higher events.
            viewerDelegate.setThreshold( Priority.INFO);
            LogManager.getLoggerRepository().getRootLogger().addAppender( viewerDelegate);

            ServerSocket serverSocket = new ServerSocket( port);
            while(true) {
                    // Each client gets a dedicated thread so a long-lived sender does not block
                    // accept; the loop leaves only through an IOException.
                    final Socket socket = serverSocket.accept();
                    Thread nodeThread = new Thread( new Runnable() {
                        public void run() {
                            readEvents( socket);
                        }
                    });
                    nodeThread.start();
            }
    	} catch (IOException e) {
    		// Reached when the port cannot be bound or accept fails; the server thread then ends.
    		System.out.println( "Error occurred while starting Remote Logging Server. " + e.getMessage());
    	}    	
    }       
}
