package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.net.SocketClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The client side of one SMTP connection: connecting reads the server's greeting, each command
 * waits for the whole reply and returns its code.
 */
public class SmtpConnection extends SocketClient {

	private static int sessionCounter = 0;

	/** Number of this connection, for the audit lines. */
	protected final int sessionId;

	/** Code of the last reply read. */
	protected int replyCode;

	/** The connection's output, for the message body. */
	protected OutputStream stream;

	private BufferedReader reader;

	private String replyText = "";

	public SmtpConnection() {
		synchronized (SmtpConnection.class) {
			sessionId = ++sessionCounter;
		}
	}

	/** Opens the streams and reads the greeting, so replyCode holds its code. */
	@Override
	protected void openStreams() throws IOException {
		super.openStreams();
		stream = output;
		reader = new BufferedReader(new InputStreamReader(input, "ISO-8859-1"));
		readReply();
	}

	/**
	 * Sends a command by its number (0 HELO, 3 DATA, 13 QUIT) with an optional argument.
	 */
	public final int command(int index, String arg) throws IOException {
		String verb;
		switch (index) {
		case 0: verb = "HELO"; break;
		case 3: verb = "DATA"; break;
		case 13: verb = "QUIT"; break;
		default: throw new IllegalArgumentException("Unknown SMTP command " + index);
		}
		return send(arg == null ? verb : verb + " " + arg);
	}

	public final int mailFrom(String address) throws IOException {
		return send("MAIL FROM:" + address);
	}

	public final int rcptTo(String address) throws IOException {
		return send("RCPT TO:" + address);
	}

	private int send(String line) throws IOException {
		stream.write((line + "\r\n").getBytes("ISO-8859-1"));
		stream.flush();
		return readReply();
	}

	/**
	 * Reads one reply, all its "nnn-" lines up to the "nnn " line, and returns its code.
	 */
	public final int readReply() throws IOException {
		StringBuilder text = new StringBuilder();
		String line;
		do {
			line = reader.readLine();
			if (line == null) {
				throw new IOException("Connection closed by the server");
			}
			if (line.length() < 3) {
				throw new IOException("Malformed SMTP reply: " + line);
			}
			text.append(line).append("\r\n");
		} while (line.length() > 3 && line.charAt(3) == '-');
		try {
			replyCode = Integer.parseInt(line.substring(0, 3));
		} catch (NumberFormatException e) {
			throw new IOException("Malformed SMTP reply: " + line);
		}
		replyText = text.toString();
		return replyCode;
	}

	public final String lastReplyText() {
		return replyText;
	}
}
