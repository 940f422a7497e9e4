package com.velronia.syncrify.client.launcher;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.CacheEntry;
import com.velronia.syncrify.client.ClientConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class UdpPeerListener extends Thread {

	private boolean running = false;
	private final static String TH = "";
	private static UdpPeerListener instance = null;
	private DatagramSocket socket = null;
	private Hashtable<Integer, CacheEntry> peers;
	private long lastPurgeTime;


	public static UdpPeerListener getInstance(){
		if ( instance == null){
			instance = new UdpPeerListener();
		}
		
		return instance;
	}
	
	private UdpPeerListener() {
		super(StringDecoder.xorDecode(TH));
		peers = new Hashtable<Integer, CacheEntry>();
		lastPurgeTime = 0;
		
		int port;
		try {
			port = ClientConfig.getInstance().getWebPort();
			if ( port <= 0){
				this.running = false;
				return;
			}
			
			socket = new DatagramSocket(port);
			LoggingFW.log( 20000, this, StringDecoder.xorDecode(TH) + port);
			
			
			// Confirm that the socket is bound to the requested port
			int listeningPort = socket.getLocalPort();
			if ( listeningPort != port){
				// Bound port differs from the requested one
				LoggingFW.log( 30000, this, StringDecoder.xorDecode(TH) + listeningPort + StringDecoder.xorDecode(TH) + port + StringDecoder.xorDecode(TH));
			}
			
			this.running = true;
		} catch (SocketException ex) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode(TH) + ex.getMessage());
		}
	}

	private boolean sendText( DatagramPacket packet, String t){
		return sendMessage( packet, new CacheEntry( 0, -1, 0, t));
	}
	
	/**
	 * Sends given CacheEntry to the source of the given UDP packet
	 */
	private boolean sendMessage( DatagramPacket packet, CacheEntry e){
		byte data[] = e.toBytes();
		
		// Determine target
		InetAddress targetAddress = packet.getAddress();
		int targetPort = packet.getPort();
		
		// Send
		packet = new DatagramPacket(data, data.length, targetAddress, targetPort);
		try {
			socket.send(packet);
			return true;
		} catch (IOException ex) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode(TH));
			return false;
		}
	}
	
	/**
	 * Purges any stale records in the peer table
	 */
	public void purgeStale(){
		
		// No need to purge too often
		if ( this.lastPurgeTime > System.currentTimeMillis() - 15 * 1000){
			return;
		}
		
		// Remove records that have expired
		Enumeration<Integer> e = this.peers.keys();
		
		// Avoid deleting while looping through the enumeration
		List<Integer> deleteList = new ArrayList<Integer>();
		for ( ; e.hasMoreElements(); ){
			
			// Get next key (hash)
			Integer k = e.nextElement();
			
			if ( this.peers.get(k).isExpired()){
				deleteList.add(k);
			}
		}
		
		// Do the delete
		int deleteCount = 0;
		for ( int i = 0; i < deleteList.size(); i++){
			this.peers.remove(deleteList.get(i));
			deleteCount++;
		}
		if ( deleteCount > 0){
			LoggingFW.log( 20000, this, StringDecoder.xorDecode(TH) + deleteCount + StringDecoder.xorDecode(TH));
		}
		
		this.lastPurgeTime = System.currentTimeMillis();
	}
	
	private boolean sendPeerList( DatagramPacket packet){
		Enumeration<Integer> e = this.peers.keys();
		
		StringBuffer sb = new StringBuffer();
		for ( ; e.hasMoreElements(); ){
			sb.append(e.nextElement()).append(',');
		}
		return sendMessage( packet, new CacheEntry( 6, -1, 0, sb.toString()));
	}
	
	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		while ( this.running){
			byte[] buf = new byte[512];
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				
				// Get the data and log it
				int size = packet.getLength();
				String packetData = new String( packet.getData(), 0, size);
			
				LoggingFW.log( 10000, "", StringDecoder.xorDecode(TH) + packetData + StringDecoder.xorDecode(TH) + size + StringDecoder.xorDecode(TH) + packetData.length() + StringDecoder.xorDecode(TH));
				
				// Blank packets are ignored
				if ( packetData.trim().length() > 0){
					processRequest( packet, packetData);
				}
				
				// Every so often, purge 
				purgeStale(); // This function will decide if it's time to purge or not.
				
			} catch (IOException ex) {
				LoggingFW.log( 40000, this, StringDecoder.xorDecode(TH) + ex.getMessage());
			}
			
			// Keep processing inputs till the time comes for shutdown
		
		}
		socket.close();
		LoggingFW.log( 20000, this, StringDecoder.xorDecode(TH));
	}

	/**
	 * Sends a response to the source of given packet, with entry having 
	 * provided kind and -1 size.
	 */
	private boolean sendCode( DatagramPacket originalPacket, int kind){
		CacheEntry e = new CacheEntry( kind, -1, 0, TH);
		return sendMessage( originalPacket, e);
	}
	/**
	 * Processes requests by peers: register (1), put (2), get (3),
	 * list peers (5) and unregister (7).
	 * 
	 * @param packet the received packet, used to address the reply
	 * @param packetData the text content of the packet
	 */
	private boolean processRequest( DatagramPacket packet, String packetData){
		try {
			CacheEntry e = new CacheEntry( packetData);
			if ( e.getKind() == 1){

				// Hash code should be a positive integer
				if ( e.getSize() > 0){
					LoggingFW.log( 10000, "" , StringDecoder.xorDecode(TH) + e.getSize());
					this.peers.put(e.getSize(), e);
					
					// Send confirmation back to the source
					sendText( packet, StringDecoder.xorDecode(TH));
				}else{
					LoggingFW.log( 30000, this, StringDecoder.xorDecode(TH) + packetData);
					// Send negative response
					sendCode( packet, -1);
				}
				
			}
			else if ( e.getKind() == 2){
				CacheEntry existing = this.peers.get( e.getSize());
				
				// Replace existing entry with new value
				if ( existing != null){
					existing.setContentStamped(e.getContent(), true);
					existing.setAttribute(e.getAttribute());
					
					// Send confirmation
					sendText( packet, StringDecoder.xorDecode(TH));
					
					LoggingFW.log( 10000, "", StringDecoder.xorDecode(TH) + e.getSize() + StringDecoder.xorDecode(TH) + e.getContent());
				}else{
					sendCode( packet, -1);
					LoggingFW.log( 10000, "", StringDecoder.xorDecode(TH) + e.getSize());
				}
				
			}
			else if ( e.getKind() == 7){
				CacheEntry existing = this.peers.get( e.getSize());
				
				if ( existing != null){
					this.peers.remove(e.getSize());
					
					// Send confirmation only if successfully unregistered
					sendText( packet, StringDecoder.xorDecode(TH));
					LoggingFW.log( 10000, "", StringDecoder.xorDecode(TH) + e.getSize());
				}
				else{
					// Negative response, just send the code
					sendCode( packet, -1);
				}
			}
			else if ( e.getKind() == 3){

				CacheEntry existing = this.peers.get( e.getSize());
				
				if ( existing != null){
					// Send a copy of the stored entry with kind 4
					sendMessage( packet, existing.copyWithKind( 4));
				}else{
					sendCode( packet, -1);
				}
			}
			else if ( e.getKind() == 5){
				// Respond with comma-separated list of hash values of registered peers
				sendPeerList( packet);
			}
			
			
			return true;
		} catch (VelroniaException e) {
			LoggingFW.log( 30000, this, StringDecoder.xorDecode(TH) + packetData + StringDecoder.xorDecode(TH) + e.getMessage());
			return false;
		} 
	}
}
