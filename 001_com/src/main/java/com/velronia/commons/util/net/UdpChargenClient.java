package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * UdpChargenClient connects to a Chargen server and receives a stream of
 * characters.
 *
 * This class provides a UDP client only.
 * For a TCP client, see {@link com.velronia.commons.util.net.ChargenClient}.
 *
 */
public final class UdpChargenClient extends DatagramClient
{
   // ----------------------------------------------------------------------------------------------------------------
   // Public Constants
   // ----------------------------------------------------------------------------------------------------------------
   public static final int CHARGEN_PORT         = 19;
   public static final int QOTD_PORT            = 17;
   public static final int CHARGEN_DEFAULT_PORT_UDP = 19;
   public static final int NETSTAT_PORT         = 15;
   public static final int SYSTAT_PORT          = 11;

   // ----------------------------------------------------------------------------------------------------------------
   //
   // ----------------------------------------------------------------------------------------------------------------
   private DatagramPacket sendPacket;
   private DatagramPacket receivePacket;
   private byte receiveBuffer[] = new byte[512];
   
	// ----------------------------------------------------------------------------------------------------------------
	//
	// ----------------------------------------------------------------------------------------------------------------
   /**
    * Send an empty UDP packet to <host, port>
    */
   public void send(final InetAddress host, final int port) throws IOException
      {
      sendPacket.setAddress(host);
      sendPacket.setPort(port);
      socket.send(sendPacket);
      }
   
   /**
    * Waits for a UDP packet and returns it 
    */
   public byte[] receive() throws IOException
      {
      // block until a packet is received
      socket.receive(receivePacket);
      
      // We want to pass in a byte array of just the received data
      byte[] data = new byte[receivePacket.getLength()];
      System.arraycopy(receiveBuffer, 0, data, 0, data.length);
      return data;
      }
   
	public void sendToChargenPort(final InetAddress host) throws IOException
	{
		send(host, CHARGEN_DEFAULT_PORT_UDP);
	}

   // ----------------------------------------------------------------------------------------------------------------
   // Public Methods
   // ----------------------------------------------------------------------------------------------------------------
   public UdpChargenClient()
      {
      super();
      this.receivePacket = new DatagramPacket(this.receiveBuffer, this.receiveBuffer.length);
      this.sendPacket = new DatagramPacket(new byte[0], 0);
      }
}
