package com.velronia.commons.app;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Command-line tool that sends each message as one UDP datagram to host:port and prints the single
 * reply.
 */
public class UDPTexter {

	public static void main(String[] args) {
		int port = 0;
		String host = null;
		String inputFileName = null;
		BufferedReader fileInputReader = null;

		int timeout = 1;
		System.out.println("UDPTexter version 1.0");
		System.out.println("USAGE:\r\n------");
		System.out.println("UDPTexter -h HostName -p Port -f InputFileName -t timeOutInSeconds");

		// Parse arguments
		for (int i = 0; i < args.length; i++) {
			// A flag counts only when a value follows it, so a flag given last is ignored. A
			// non-numeric -p or -t value throws NumberFormatException and ends the program.
			if ( args[i].equalsIgnoreCase("-p") && i + 1 < args.length )
				port = Integer.parseInt(args[++i]);

			if ( args[i].equalsIgnoreCase("-h") && i + 1 < args.length )
				host = args[++i];

			if ( args[i].equalsIgnoreCase("-t") && i + 1 < args.length )
				timeout = Integer.parseInt(args[++i]);

			// An unreadable file only prints an error; messages then come from console prompts
			// instead.
			if ( args[i].equalsIgnoreCase("-f") && i + 1 < args.length ) {
				inputFileName = args[++i];

				try {
					BufferedReader fin = new BufferedReader(new InputStreamReader(new FileInputStream(inputFileName), "UTF-8"));
					fileInputReader = fin;
				}
				catch (FileNotFoundException e) {
					System.err.println("Could not data file. Current directory: " + System.getProperty("user.dir") + ". " + e.getMessage());
				}
				catch (UnsupportedEncodingException e) {
					System.err.println("What!. Is UTF-8 not supported? " + e.getMessage());
				}
			}

		}
		if ( host == null ) {
			host = prompt("Enter host: ", "localhost");
		}
		// Port 0 is treated as not given.
		if ( port == 0 ) {
			port = Integer.parseInt(prompt("Enter port: ", "43110"));
		}

		System.out.println("Connecting to: " + host + " on port: " + port);

		// Start user interface
		while (true) {
			String message = null;
			if ( fileInputReader != null ) {
				try {
					message = fileInputReader.readLine();
					if ( message == null )
						break;
					// Blank lines and lines starting or ending with # are skipped without the
					// delay.
					if ( message.trim().endsWith("#") || message.trim().startsWith("#") || message.trim().length() == 0 )
						continue;

					// Slow the reading so we could see the actual log entries
					// that are being generated
					Thread.sleep(3000);
				}
				catch (Exception e) {
					// Any read failure or interrupted sleep ends the loop, the same as end of
					// file.
					break;
				}
			} else {
				message = prompt("\r\n\r\nEnter message or X to exit: ", "4|-1|0|Hello");
				if ( message.equalsIgnoreCase("X") )
					break;
			}
			try {
				// An IOException, including a receive timeout, is printed and the loop goes on to
				// the next message.
				sendMessages(host, port, message, timeout);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			if ( fileInputReader != null )
				fileInputReader.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("Good bye...");
	}

	/**
	 * This function displays "s", reads a string from the console and returns
	 * it to the caller.
	 * 
	 * @param s
	 *            String to print
	 * @return The string entered by the user, or def if nothing was entered.
	 */
	public static String prompt(String s, String def) {
		String buf = null;
		if ( def.length() > 0 )
			System.out.print(s + " [" + def + "]");
		else
			System.out.print(s + " ");
		buf = readLine().trim();

		if ( buf.length() == 0 )
			buf = def;

		return buf;
	}

	/**
	 * This function reads a complete line from standard input. The function
	 * assumes that the caller already is aware of how to intrepret the line a
	 * string
	 * 
	 * @return String entered by the user.
	 */
	public static String readLine() {
		String buf = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			buf = in.readLine();

			// Typing ".." gives an empty line, so prompt() falls back to its default just as for
			// Enter.
			if ( "..".equals(buf) ) {
				buf = "";
			}
		}
		catch (IOException e) {
			System.err.println(e.getMessage());
		}
		return buf;
	}

	/**
	 * This is the method doing the actual sending operation.
	 * 
	 * @param host
	 *            Host to connect to.
	 * @param port
	 *            Port to send data to.
	 * @param message
	 *            Message to send
	 * @throws IOException
	 */
	private static void sendMessages(String host, int port, String message, int timeoutInSeconds) throws IOException {
		// Get a datagram socket
		DatagramSocket socket = new DatagramSocket();
		// Seconds to milliseconds, e.g. -t 3 gives 3000. A value of 0 waits for a reply without
		// limit.
		socket.setSoTimeout(1000 * timeoutInSeconds);

		// Send request
		byte[] buf = message.getBytes();
		InetAddress address = InetAddress.getByName(host);
		DatagramPacket packet = new DatagramPacket(buf, buf.length, address, port);
		socket.send(packet);
		int length = 0;
		String received = null;

		// Check for incoming message from server
		buf = new byte[512];
		packet = new DatagramPacket(buf, buf.length);
		// Blocks until a reply arrives or the timeout throws SocketTimeoutException.
		socket.receive(packet);
		length = packet.getLength();
		received = new String(packet.getData(), 0, length);
		System.out.println("[" + buf.length + "] - Response: " + received + " - [" + length + "]");
		socket.close();
	}
}
