package com.velronia.commons.util.net.smtp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.SocketClient;
import org.apache.commons.net.smtp.SMTPConnectionClosedException;
import org.apache.commons.net.smtp.SMTPReply;

/**
 * Stand-in for the SMTP protocol layer that 017's SMTPClient extends: an outside library's class kept under the
 * program's package with members of its own (the fields SMTPClient sets, STARTTLS, EHLO), served by no registry in
 * that form. Written from SMTPClient's calls; the socket work is commons-net's SocketClient. It sends the commands
 * and reads the replies (one or more lines "NNN-text", the last "NNN text").
 */
public class SMTP extends SocketClient {
	/** The character set of the command channel */
	protected static final String __DEFAULT_ENCODING = "ISO-8859-1";
	private static long connectionCount = 0;

	protected int _replyCode;
	protected String _replyString;
	/** true when _replyString holds the reply just received (or set) */
	protected boolean _newReplyString;
	private final List<String> replyLines = new ArrayList<String>();
	protected BufferedReader _reader;
	protected BufferedWriter _writer;
	/** The plain socket a STARTTLS replaced */
	protected Socket _oldNonSecureSocket;
	/** Number of this connection, for the audit trail */
	protected long lcid;

	public SMTP() {
		setDefaultPort(25);
	}

	@Override
	protected void _connectAction_() throws IOException {
		super._connectAction_();
		lcid = nextConnectionId();
		_connectActionWithoutReply_(false);
		getReply();
	}

	private static synchronized long nextConnectionId() {
		return ++connectionCount;
	}

	/** Sets the reader and writer on the current socket (again after STARTTLS swapped it) */
	protected void _connectActionWithoutReply_(boolean socketReplaced) throws IOException {
		if (socketReplaced) {
			_input_ = _socket_.getInputStream();
			_output_ = _socket_.getOutputStream();
		}
		_reader = new BufferedReader(new InputStreamReader(_input_, __DEFAULT_ENCODING));
		_writer = new BufferedWriter(new OutputStreamWriter(_output_, __DEFAULT_ENCODING));
	}

	/** Before connect the time-out is kept for the socket connect makes; after it, set on the socket */
	@Override
	public void setSoTimeout(int timeout) throws java.net.SocketException {
		if (_socket_ == null) {
			setDefaultTimeout(timeout);
		} else {
			super.setSoTimeout(timeout);
		}
	}

	@Override
	public void disconnect() throws IOException {
		super.disconnect();
		_reader = null;
		_writer = null;
		replyLines.clear();
		_replyString = null;
		if (_oldNonSecureSocket != null) {
			_oldNonSecureSocket.close();
			_oldNonSecureSocket = null;
		}
	}

	/** Reads a whole reply; @return its code */
	public int getReply() throws IOException {
		replyLines.clear();
		String line = _reader.readLine();
		if (line == null) {
			throw new SMTPConnectionClosedException("Connection closed without indication.");
		}
		if (line.length() < 3) {
			throw new MalformedServerReplyException("Truncated server reply: " + line);
		}
		try {
			_replyCode = Integer.parseInt(line.substring(0, 3));
		} catch (NumberFormatException e) {
			throw new MalformedServerReplyException("Could not parse response code.\nServer Reply: " + line);
		}
		replyLines.add(line);
		while (line.length() > 3 && line.charAt(3) == '-') {
			line = _reader.readLine();
			if (line == null) {
				throw new SMTPConnectionClosedException("Connection closed without indication.");
			}
			replyLines.add(line);
		}
		StringBuilder sb = new StringBuilder();
		for (String one : replyLines) {
			sb.append(one).append("\r\n");
		}
		_replyString = sb.toString();
		_newReplyString = true;
		if (_replyCode == SMTPReply.SERVICE_NOT_AVAILABLE) {
			throw new SMTPConnectionClosedException("SMTP response 421 received.  Server closed connection.");
		}
		return _replyCode;
	}

	public int getReplyCode() {
		return _replyCode;
	}

	/** @return the lines of the last reply, each ending in CRLF */
	public String getReplyString() {
		return _replyString == null ? "" : _replyString;
	}

	/** Sends COMMAND (with " args" when given) and reads the reply */
	public int sendCommand(String command, String args) throws IOException {
		_writer.write(args == null ? command : command + " " + args);
		_writer.write("\r\n");
		_writer.flush();
		return getReply();
	}

	public int sendCommand(String command) throws IOException {
		return sendCommand(command, null);
	}

	public int helo(String hostname) throws IOException {
		return sendCommand("HELO", hostname);
	}

	public int ehlo(String hostname) throws IOException {
		return sendCommand("EHLO", hostname);
	}

	public int mail(String reversePath) throws IOException {
		return sendCommand("MAIL FROM:" + reversePath);
	}

	public int rcpt(String forwardPath) throws IOException {
		return sendCommand("RCPT TO:" + forwardPath);
	}

	public int data() throws IOException {
		return sendCommand("DATA");
	}

	public int rset() throws IOException {
		return sendCommand("RSET");
	}

	public int vrfy(String user) throws IOException {
		return sendCommand("VRFY", user);
	}

	public int help() throws IOException {
		return sendCommand("HELP");
	}

	public int help(String command) throws IOException {
		return sendCommand("HELP", command);
	}

	public int noop() throws IOException {
		return sendCommand("NOOP");
	}

	public int quit() throws IOException {
		return sendCommand("QUIT");
	}

	public int startTLS() throws IOException {
		return sendCommand("STARTTLS");
	}
}
