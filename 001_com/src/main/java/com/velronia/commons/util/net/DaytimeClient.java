package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/***
 * The DaytimeClient class implements the UDP client side of the
 * Daytime Protocol.
 */
public final class DaytimeClient extends DatagramClientBase
   {
   public static final int DAYTIME_PORT = 13;
   private byte sendBuffer[] = new byte[1];
   private byte receiveBuffer[];

   // ============================================================================================
   /***
    * Retrieves the time string from the specified server and port and
    * returns it.
    * <p>
    * @param host The address of the server.
    * @param port The port of the service.
    * @exception IOException  If an I/O error occurs while either sending a
    *             packet to the server or receiving a packet from it.
    ***/
   public String queryDaytime(final InetAddress host, final int port)
      throws IOException
      {
      final DatagramPacket sendPacket = new DatagramPacket(this.sendBuffer, this.sendBuffer.length, host, port);
      final DatagramPacket receivePacket = new DatagramPacket(this.receiveBuffer, this.receiveBuffer.length);
      this.socket.send(sendPacket);
      this.socket.receive(receivePacket);
      return new String(receivePacket.getData(), 0, receivePacket.getLength());
      }

   // ============================================================================================
   /***
    * Creates a client with a 256 byte receive buffer. The socket has to be
    * opened before querying and closed afterwards.
    **/

   public DaytimeClient()
      {
      this.receiveBuffer = new byte[256];
      }


   // ============================================================================================
   /***
    * Retrieves the time string from the specified host at the standard
    * daytime port (port 13) and returns it.
    * <p>
    * @param host The address of the server.
    * @exception IOException  If an I/O error occurs while either sending a
    *             packet to the server or receiving a packet from it.
    ***/
   public String queryDaytimeDefaultPort(final InetAddress host)
      throws IOException
      {
      return this.queryDaytime(host, DAYTIME_PORT);
      }
   }
