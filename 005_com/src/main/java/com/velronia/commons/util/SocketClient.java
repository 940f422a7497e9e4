/*
 * Talks to a TCP server in two ways. exchange and sendLine each open, use and close their own
 * socket. openOutputStream, getInputStream and closeSocket share one socket held in a field, which
 * connects to the address and port given to the constructor. getInputStream only works once
 * openOutputStream has created that socket, and a new timeout only affects sockets opened after it
 * is set.
 */
package com.velronia.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import unnamed.StringCodec;

public class SocketClient {

   private InetAddress address;
   private int port;
   private int timeout = 15000;

   private Socket socket;

   public InputStream getInputStream() throws IOException {
      return socket.getInputStream();
   }

   public int exchange(InetAddress address, int port, byte[] request, byte[] response) throws UnknownHostException, IOException {
      int responseLen = -1;
      // This local socket shadows the field, so a held connection is untouched; the timeout bounds
      // both the connect and each read.
      Socket socket = new Socket();
      socket.setSoTimeout(timeout);
      socket.connect(new InetSocketAddress(address, port), timeout);
      OutputStream out = socket.getOutputStream();
      out.write(request);
      out.flush();

      InputStream in = socket.getInputStream();
      // Reads into the caller's array and returns the count given by CommonUtil.readInto.
      responseLen = CommonUtil.readInto(in, response);
      socket.close();
      return responseLen;
   }

   public void setTimeout(int millisec) {
      timeout = millisec;
   }

   public OutputStream openOutputStream() throws IOException {
      socket = new Socket(address, port);
      socket.setSoTimeout(timeout);
      return socket.getOutputStream();
   }

   public void closeSocket() throws IOException {
      if (socket == null) {
         return;
      }
      socket.close();
   }



   public String sendLine(InetAddress address, int port, String command) throws UnknownHostException, IOException {
      // Unlike exchange, the connect here has no timeout of its own; only reads are bounded.
      Socket socket = new Socket(address, port);
      socket.setSoTimeout(timeout);
      OutputStream out = socket.getOutputStream();
      // CRLF ends the command, and the bytes use the platform default charset.
      out.write((command + "\r\n").getBytes());
      out.flush();

      // Read the response
      InputStream is = socket.getInputStream();
      String test = CommonUtil.readString(is);
      socket.close();
      return test;
   }

   public int getTimeout() {
      return timeout;
   }


   public SocketClient(InetAddress address, int port) {
      this.address = address;
      this.port = port;
   }

   public SocketClient() {

   }

   // Test Case
   public static void main(String[] commandLineArgs) {
      SocketClient c = new SocketClient();
      try {
         String response = c.sendLine(InetAddress.getLoopbackAddress(), 51110, StringCodec.xorDecode(""));
         System.out.println(response);
      } catch (UnknownHostException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }
}
