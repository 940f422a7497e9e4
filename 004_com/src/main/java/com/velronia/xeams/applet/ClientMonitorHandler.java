/*
 * Receives a single serialized engine-status object over an accepted socket, passes it to a
 * listener and then closes the connection. The constructor wraps the socket input in an object
 * stream whose class resolution rejects the stream unless the first class resolved is an
 * EngineMonitor type. run reads one object, calls updateStatus when it is an EngineMonitor, and
 * always shuts the socket down in its finally block, so each instance serves one connection.
 */
package com.velronia.xeams.applet;

import com.velronia.xeams.controlpanel.EngineMonitorListener;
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

public class ClientMonitorHandler implements Runnable {

	private EngineMonitorListener statusListener;
	private Socket socket;
	private ObjectInputStream objectIn;
	
	public ClientMonitorHandler  ( Socket s, EngineMonitorListener statusListener ) {
		try {
			this.socket = s;
			this.statusListener = statusListener;
			// The ObjectInputStream constructor reads the stream header, so construction blocks
			// until the peer has sent it.
			objectIn = new ObjectInputStream ( new BufferedInputStream( s.getInputStream() )) {
				private boolean rootResolved = false;

				// The first class resolved is checked; once it passes, later classes such as field
				// types are resolved without the check.
				protected Class<?> resolveClass ( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
					Class<?> c = super.resolveClass( desc );
					if ( !rootResolved ) {
						if ( !EngineMonitor.class.isAssignableFrom( c ) )
							throw new InvalidClassException( desc.getName(), "Unexpected class in monitor stream" );
						rootResolved = true;
					}
					return c;
				}

				// Proxy classes are refused until the first class has passed, so a proxy cannot be
				// the top-level object.
				protected Class<?> resolveProxyClass ( String[] interfaces ) throws IOException, ClassNotFoundException {
					if ( !rootResolved )
						throw new InvalidClassException( "Unexpected proxy class in monitor stream" );
					return super.resolveProxyClass( interfaces );
				}
			};
			new DataOutputStream( new BufferedOutputStream( s.getOutputStream() ));

		}catch ( IOException i ) {
			System.out.println ( i.getMessage() ); 			
		}
	}
	
	public void run () {
		try {
			
			Object o = objectIn.readObject();
			
			if ( o instanceof EngineMonitor ) {
				EngineMonitor status = (EngineMonitor)o;
				statusListener.updateStatus( status );			

			}else {
				System.out.println ( StringDecoder.decode("") );
			}
		}catch ( IOException i ) {
			System.out.println ( i.getMessage() );
		}catch ( Exception e ) {
			System.out.println ( e.getMessage() );
			
		}finally {
			try {
				// Both directions are shut down before close, and only if the socket is still
				// open.
				if ( !socket.isClosed() ) {
					socket.shutdownInput();
					socket.shutdownOutput();
					socket.close();
				}
				
			}catch ( IOException i ) {
				System.out.println ( i.getMessage() );
			}
		}
	}
}
