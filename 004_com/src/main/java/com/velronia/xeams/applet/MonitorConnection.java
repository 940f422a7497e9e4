/*
 * Receives one serialized engine monitor object over a socket and hands it to a StatusListener.
 * The constructor wraps the socket input in an ObjectInputStream whose resolveClass admits only a
 * whitelist of class names, and run reads a single object, passes it to updateStatus if it is an
 * EngineMonitor, then shuts down and closes the socket.
 */
package com.velronia.xeams.applet;

import com.velronia.xeams.controlpanel.StatusListener;
import com.velronia.xeams.rulesengine.EngineMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

import unnamed.StringDecoder;

/**
 * Instance of this class reads a message monitor object received over network
 * and calls StatusListener to update display
 */
public class MonitorConnection implements Runnable  {
    // Object I/O
    private ObjectInputStream input;
    private Socket socket;
    private StatusListener monitor;

    /** Constructor of runnable MonitorConnection object */
    public MonitorConnection(Socket socket, StatusListener monitor) {
        try {
        	this.socket  = socket;
			this.monitor = monitor;
            // ObjectInputStream reads the stream header in its constructor, so this blocks until
            // the peer starts sending; an IOException here leaves input null.
            input  = new ObjectInputStream  (new BufferedInputStream (socket.getInputStream())) {
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // A rejected name throws InvalidClassException, an IOException, so readObject
                    // in run fails instead of loading the class.
                    if (!isMonitorClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in monitor stream");
                    }
                    return super.resolveClass(desc);
                }
            };
            DataOutputStream _tempout = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        } catch( IOException X ){
            System.out.println( X.getMessage());
        }
    }

    /** Classes that may appear in a serialized engine monitor object */
    private static boolean isMonitorClass(String name) {
        if (name.startsWith("java.lang.") || name.startsWith("[Ljava.lang.")
                || (name.length() == 2 && name.charAt(0) == '[')) {
            return true;
        }
        // Walks from EngineMonitor up to Object, so of non-java.lang classes only EngineMonitor
        // and its superclasses pass; subclasses of EngineMonitor and other classes it refers to
        // are rejected.
        for (Class<?> c = EngineMonitor.class; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Read an engine monitor object and pass it to the listener */
    public void run()  {
        Object temp  = null;

        try {
            // Exactly one object is read per connection; null or any other type goes to the else
            // branch.
            if ( (temp  = input.readObject() ) instanceof EngineMonitor ){

        		final EngineMonitor engineMonitor = (EngineMonitor)temp;
        		monitor.updateStatus( engineMonitor ) ;
        	}
        	else {
        		System.out.println( StringDecoder.decode("") );
        	}
        }
        catch ( IOException sX ){
            System.out.println( sX.getMessage() );
        }
        catch( Exception X ) {
            System.out.println( X.getMessage() );
        }
        finally {
            try  {
				// Runs on every path, including failed reads, so each connection is closed after
				// its single object; both directions are shut down before close.
				if ( socket.isClosed() == false ) {
					socket.shutdownInput();
					socket.shutdownOutput();
					socket.close();
				}
            }
            catch ( IOException eX ){
                System.out.println( eX.getMessage() );
            }
        }
    } 

}
