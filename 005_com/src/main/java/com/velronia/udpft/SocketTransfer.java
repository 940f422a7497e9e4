/*
 * Copies raw bytes between one socket and a stream in chunks sized from the socket's buffer
 * settings. receive reads socket input to end of stream into a caller's OutputStream, and sendFile
 * writes a file to the socket output. Both close the socket stream they used, which in java.net
 * also closes the socket. An instance therefore serves one call per socket.
 */
package com.velronia.udpft;

import com.velronia.commons.util.CommonUtil;
import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketTransfer {
	private Socket socket;
	/**
	 * A value of 0 means the size is not chosen yet. receive always overwrites it with the receive
	 * buffer size, while sendFile fills it from the send buffer size only while it is still 0.
	 */
	private int bufferSize;
	private BufferedOutputStream output;
	private InputStream input;
	
	public SocketTransfer (Socket s) {
		this.socket = s;
		this.input = null;
		this.output = null;
		this.bufferSize = 0;
	}
	
	
	/**
	 * Receive the data from the remote socket and stream it to the specified output.
	 * @param outStream  Where to stream the data.
	 */
	public void receive (OutputStream outStream) {
		try {
			this.input = this.socket.getInputStream();
			bufferSize = socket.getReceiveBufferSize();
			System.out.println(StringDecoder.decode("")+bufferSize);
			this.output = new BufferedOutputStream (outStream);
			byte [] buffer = new byte [bufferSize];
			int bytesRead=0;
			int totalBytes=0;
			
			// read returns -1 only when the peer shuts down its output, so this loop ends when the
			// sender closes its stream.
			while ((bytesRead = this.input.read (buffer)) >=0) {
				this.output.write (buffer, 0, bytesRead);
				totalBytes += bytesRead;
			}
			// Closing the wrapper flushes buffered bytes into the caller's stream and also closes
			// that stream.
			this.output.close();
			this.input.close();
			System.out.println(StringDecoder.decode("")+totalBytes+StringDecoder.decode(""));

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Send the file contents to the socket.
	 * @param file      The file to send.
	 */
	public void sendFile (File file) {
		try {
			if (bufferSize ==0) {
				bufferSize = socket.getSendBufferSize();
				System.out.println(StringDecoder.decode("")+bufferSize);				
			}
			System.out.println(StringDecoder.decode("")+CommonUtil.formatSize(file.length()));

			
			final FileInputStream fileStream = new FileInputStream (file);
			final BufferedInputStream inStream = new BufferedInputStream (fileStream);
			final BufferedOutputStream outStream = new BufferedOutputStream (socket.getOutputStream());
			byte [] buffer = new byte [bufferSize];
			int bytesRead=0;
			int totalBytes=0;
			
			// With a non-empty buffer, read returns at least 1 byte or -1, so > 0 stops at end of
			// file just as >= 0 would.
			while ((bytesRead = inStream.read (buffer)) > 0) {
				outStream.write (buffer, 0, bytesRead);
				totalBytes+=bytesRead;
			}
			// Closing the socket output flushes the last chunk and signals end of stream, which is
			// what ends the receiver's loop.
			outStream.close();
			fileStream.close();
			inStream.close();
			
			System.out.println(StringDecoder.decode("")+totalBytes);

		} catch (IOException e) {
			e.printStackTrace();
		}	
	}

}
