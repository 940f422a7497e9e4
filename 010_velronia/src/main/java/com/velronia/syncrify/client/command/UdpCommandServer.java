/*
 * Runs a background thread that listens on the UDP port from client settings, parses each datagram
 * as a ProfileEntry and keeps a table of sessions keyed by the request's flags value. Request
 * types 1, 2 and 7 store, update and remove a session, type 3 returns a stored session and type 5
 * returns all ids. Every reply goes back to the sender's address and port through sendMessage, and
 * misses are answered with a status entry of -1. After each received packet, purgeExpiredSessions
 * drops expired entries. If the port is not positive or binding fails, run stays false and the
 * receive loop never runs.
 */
package com.velronia.syncrify.client.command;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientSettings2;
import com.velronia.syncrify.client.ProfileEntry;
import unnamed.StringDecoder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class UdpCommandServer extends Thread {
	/**
	 * Keys are the flags values of type 1 requests; the receive loop and purgeExpiredSessions both
	 * read and change this table.
	 */
	private Hashtable<Integer, ProfileEntry> 	sessions;
	/**
	 * Starting at 0 lets the first purge run at once.
	 */
	private long 		lastCleanupTime;
	private DatagramSocket 		socket;

	private boolean run = false;
	private final static String EMPTY = "";
	
	public boolean isRunning(){
		return run;
	}
	
	private static UdpCommandServer instance = null;
	/**
	 * The first call builds the instance, and the constructor opens the socket, so that call binds
	 * the port.
	 */
	public static UdpCommandServer getInstance(){
		if ( instance == null ){
			instance = new UdpCommandServer();
		}
		
		return instance;
	}
	
	
	private boolean sendStatus(DatagramPacket packet, int status){
		ProfileEntry	pe;
		
		// The status goes in the first constructor argument, the slot where sendText passes 0 and
		// sendSessionList passes 6.
		pe = new ProfileEntry ( status, -1, 0, EMPTY);
		return sendMessage(packet, pe);
	}
	
	private UdpCommandServer(){
		super(StringDecoder.L(""));
		
		int port;
		int localPort;
		
		socket	= null;
		sessions = new Hashtable<>();
		lastCleanupTime = 0;
		
		try {
			// A port of zero or less leaves the server disabled with no socket.
			if ( ( port = ClientSettings2.getInstance().getDataPort() ) <= 0 ){
				run = false; 
				return;
			}
			
			socket = new DatagramSocket(port);
			LoggingFW.log( 20000, this, StringDecoder.L( "" ) + port );
			
			// Logs a warning when the bound port differs from the requested one.
			if ( (localPort = socket.getLocalPort() ) != port ){
				LoggingFW.log( 30000, this, StringDecoder.L("") + localPort + StringDecoder.L("") + port + StringDecoder.L(""));

			}
			run = true;
		} catch (SocketException e) {
			LoggingFW.log( 40000, this, StringDecoder.L("") + e.getMessage());
		}
		
	}
	
	// Send all the session ids
	private boolean sendSessionList(DatagramPacket packet){
		ProfileEntry	pe;
		StringBuffer	buffer;
		Enumeration		e;
		
		buffer = new StringBuffer();
		// Each id is followed by a comma, so ids 3 and 9 give "3,9," or "9,3," in Hashtable order.
		// An empty table sends empty content.
		for ( e=sessions.keys(); e.hasMoreElements(); ){
			buffer.append( e.nextElement() ).append(',');
		}
		pe = new ProfileEntry(6, -1, 0, buffer.toString());
		return sendMessage ( packet, pe );
	}
	
	private boolean sendMessage ( DatagramPacket packet, ProfileEntry pe ){
		byte bytes[];
		bytes = pe.toBytes();
		
		InetAddress	traffic;
		int			port;
		traffic = packet.getAddress();
		port	= packet.getPort();
		
		// Now send message
		packet = new DatagramPacket( bytes, bytes.length, traffic, port);
		
		try {
			socket.send( packet );
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.L(""));
			return false;
		}
		
		return true;
		
	}
	
	// Remove expired sessions; runs at most once every 15 seconds
	public void purgeExpiredSessions(){
		Enumeration	e;
		int			sessionId;
		
		// With a last cleanup at 100000 ms, any call before 115000 ms returns here without
		// scanning.
		if ( lastCleanupTime > System.currentTimeMillis() - 15000 ){
			return;
		}
						
		// First pass: Build list of session that needs to be deleted
		e = sessions.keys();
		List deleteList = new ArrayList();
		while ( e.hasMoreElements() ){
			sessionId = ((Integer)e.nextElement()).intValue();
			if( sessions.get(sessionId).isExpired()){
				deleteList.add(Integer.valueOf(sessionId));
			}
		}
		
		// Second pass: Kill'em one by one
		int deletyCount = 0;
		for ( int y=0; y<deleteList.size(); y++){
			deletyCount++;
			sessions.remove(deleteList.get(y));
		}
		
		// Log it if need be
		if ( deletyCount > 0 ){
			LoggingFW.log( 20000, this, StringDecoder.L("") + deletyCount + StringDecoder.L("") );
		}
		
		// The timestamp is updated even when nothing was removed.
		lastCleanupTime = System.currentTimeMillis();
	}

	// Return true if command is successfully handled, false otherwise
	private boolean handleRequest( DatagramPacket packet, String command ){
		ProfileEntry	request;
		ProfileEntry	outgoing;
		
		try {
			// Parsing can throw VelroniaException, which is logged and returns false. Types other
			// than 1, 2, 3, 5 and 7 get no reply but still return true.
			request = new ProfileEntry(command);
			if ( request.getType() == 1 ){
				// New session
				if( request.getFlags() > 0 ){
					LoggingFW.log( 10000, EMPTY, StringDecoder.L("") + request.getFlags());
					// A new session with an id already in use replaces the stored entry.
					sessions.put(request.getFlags(), request);
					sendText(packet, StringDecoder.L(""));
				} else {
					LoggingFW.log( 30000, this, StringDecoder.L( "" ) + command);
					sendStatus(packet, -1);
				}
			} else if ( request.getType() == 2 ){
				// Update of an existing session
				outgoing = sessions.get(request.getFlags());
				if ( outgoing != null ){
					outgoing.setContent(request.getContent(), true);
					outgoing.setIndex(request.getIndex());
					sendText(packet, StringDecoder.L(""));
					
					LoggingFW.log( 10000, EMPTY, StringDecoder.L("") + request.getFlags() + StringDecoder.L("") + request.getContent());
				} else {
					sendStatus(packet, -1);
					LoggingFW.log( 10000, EMPTY, StringDecoder.L( "" ) + request.getFlags());
				}
			} else if ( request.getType() == 7 ){
				// Delete session
				outgoing = sessions.get(request.getFlags());
				if ( outgoing != null ){
					sessions.remove(Integer.valueOf(request.getFlags()));
					sendText(packet, StringDecoder.L(""));
					LoggingFW.log( 10000, EMPTY, StringDecoder.L("") + request.getFlags() );
				} else {
					sendStatus(packet, -1);
				}
			} else if ( request.getType() == 3 ){
				// Request a single session
				outgoing = sessions.get(request.getFlags());
				if ( outgoing != null ){
					// Sends a type 4 copy, so the stored entry keeps its own type.
					sendMessage(packet, outgoing.copyWithType(4));
				} else {
					sendStatus(packet, -1);
				}
			} else if ( request.getType() == 5 ){
				// Request all session ids
				sendSessionList(packet);
			}
			return true;
		} catch(VelroniaException ye){
			LoggingFW.log( 30000, this, StringDecoder.L( "" ) + command + StringDecoder.L( "" ) + ye.getMessage() );
			return false;
		}
	}
	
	@Override
	public void run(){
		DatagramPacket 	packet;
		byte			buffer[];
		String			command;
		int				length;
		
		
		while ( this.run ){
			// Fixed-size receive buffer
			buffer = new byte[512];
			try {
				packet = new java.net.DatagramPacket(buffer, buffer.length);
				socket.receive( packet );
				length = packet.getLength();
				// Decodes only the received length using the platform default charset.
				command = new String(packet.getData(), 0, length );
				
				LoggingFW.log( 10000, EMPTY, StringDecoder.L("") + command + StringDecoder.L("") + length + StringDecoder.L("") + command.length() + StringDecoder.L(""));

				// Handle request only if it contain data. Otherwise, simply ignore the packet
				if ( command.trim().length() > 0 ){
					handleRequest(packet, command);
				}
				
				// Purge expired sessions
				purgeExpiredSessions();
			} catch (IOException e) {
				// A receive or handling IOException is logged and the loop continues.
				LoggingFW.log( 40000, this, StringDecoder.L("") + e.getMessage());
			}
		}
		
		socket.close();
		LoggingFW.log( 20000, this, StringDecoder.L("") );
	}
	
	// Handy method of sending text as a ProfileEntry.
	private boolean sendText(DatagramPacket packet, String text){
		ProfileEntry pe = new ProfileEntry(0, -1, 0, text);
		return sendMessage ( packet, pe );
	}
}
