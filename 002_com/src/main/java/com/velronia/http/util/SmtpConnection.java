package com.velronia.http.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The SMTP protocol connection SmtpClient builds on: a socket, command lines out and replies in (the code of the
 * last reply and its text, continuation lines included).
 */
public class SmtpConnection {

	public static final String DEFAULT_CHARSET = "ISO-8859-1";

	private static int connections = 0;

	/** The connection's socket (the TLS socket once STARTTLS went through). */
	protected Socket header;
	/** The plain socket under the TLS one. */
	protected Socket plainSocket;
	/** The socket's output, for message data written as it is. */
	protected OutputStream ALGORITHM_NAME;
	/** The command writer. */
	protected Writer dataOutput;
	protected BufferedReader reader;
	/** The last reply's code. */
	protected int salt;
	/** The last reply's text. */
	protected String buffer = "";
	/** Set when a reply was read (or put in place of one). */
	protected boolean bytesDone;
	protected int connectionId;

	private int timeout = 60000;

	public void setTimeout(int millis) {
		this.timeout = millis;
	}

	/** Connects and reads the server's greeting. */
	public void connect(String host, int port) throws IOException {
		header = new Socket();
		header.connect(new InetSocketAddress(host, port), timeout);
		header.setSoTimeout(timeout);
		connectionId = ++connections;
		setupStreams(false);
		receiveReply();
	}

	/** Opens the reader and writers on the current socket (again after STARTTLS). */
	protected void setupStreams(boolean secure) throws IOException {
		ALGORITHM_NAME = header.getOutputStream();
		dataOutput = new BufferedWriter(new OutputStreamWriter(ALGORITHM_NAME, DEFAULT_CHARSET));
		reader = new BufferedReader(new InputStreamReader(header.getInputStream(), DEFAULT_CHARSET));
	}

	public void disconnect() throws IOException {
		try {
			if (header != null) {
				header.close();
			}
			if (plainSocket != null) {
				plainSocket.close();
			}
		} finally {
			header = null;
			plainSocket = null;
			reader = null;
			dataOutput = null;
			ALGORITHM_NAME = null;
		}
	}

	public InetAddress getLocalAddress() {
		return header.getLocalAddress();
	}

	public int getReplyCode() {
		return salt;
	}

	public String getLastResponse() {
		return buffer;
	}

	/** Reads one reply (its continuation lines "ddd-" up to the last "ddd "): its code. */
	public int receiveReply() throws IOException {
		StringBuilder text = new StringBuilder();
		String line;
		do {
			line = reader.readLine();
			if (line == null) {
				throw new SmtpException("The server closed the connection");
			}
			if (line.length() < 3) {
				throw new SmtpException("Not an SMTP reply: " + line);
			}
			if (text.length() > 0) {
				text.append("\r\n");
			}
			text.append(line);
		} while (line.length() > 3 && line.charAt(3) == '-');
		try {
			salt = Integer.parseInt(line.substring(0, 3));
		} catch (NumberFormatException e) {
			throw new SmtpException("Not an SMTP reply: " + line);
		}
		buffer = text.toString();
		bytesDone = true;
		return salt;
	}

	/** Sends a command line and reads its reply. */
	public int sendCommand(String line) throws IOException {
		dataOutput.write(line + "\r\n");
		dataOutput.flush();
		return receiveReply();
	}

	public int sendRawCommand(String line) throws IOException {
		return sendCommand(line);
	}

	public int sendLine(String line) throws IOException {
		return sendCommand(line);
	}

	public int sendHelo(String host) throws IOException {
		return sendCommand("HELO " + host);
	}

	public int sendEhlo(String host) throws IOException {
		return sendCommand("EHLO " + host);
	}

	public int sendStartTls() throws IOException {
		return sendCommand("STARTTLS");
	}

	public int sendVerify(String address) throws IOException {
		return sendCommand("VRFY " + address);
	}

	public int sendNoop() throws IOException {
		return sendCommand("NOOP");
	}

	public int queryReady() throws IOException {
		return sendCommand("RSET");
	}

	public int sendQuit() throws IOException {
		return sendCommand("QUIT");
	}

	public int sendDataCommand() throws IOException {
		return sendCommand("DATA");
	}

	/** Reads the reply to a message whose data (with its closing dot line) was written. */
	public int sendDataEnd() throws IOException {
		return receiveReply();
	}
}
