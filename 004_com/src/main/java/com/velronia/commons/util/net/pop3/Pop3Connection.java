package com.velronia.commons.util.net.pop3;

import com.velronia.commons.util.net.MalformedServerReplyException;
import com.velronia.commons.util.net.ProtocolCommandSupport;
import com.velronia.commons.util.net.SocketClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.StringDecoder;

/********************************************************************************************
 *
 *  @short 	POP3 Client (RFC 1939)
 *
 *******************************************************************************************/

public class Pop3Connection extends SocketClient {
	public static final int STATE_CLOSED = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_AUTHENTICATED = 2;
	public static final int DEFAULT_PORT = 110;

	private int state;
	private BufferedWriter writer;
	private StringBuffer commandBuffer;

	// reader for the replies of the server
	BufferedReader reader;	

	// the last status line received from the server
	String lastLine;

	// the status code of the last reply from the server
	public static final int NO_REPLY_CODE = -1;
	int replyCode;

	// the lines in the last reply from the server
	Vector replyLines;
	static final String OK_PREFIX = "",
			ERR_PREFIX	= "-ERR";

	// support for sending and receiving notifications of exchanged commands
	protected ProtocolCommandSupport commandSupport;

	// details of the character set to communicate in
	private static final String CHARSET = "ISO-8859-1"; 

	/********************************************************************************************
	 * Creates a connection using the default POP3 port.
	 *******************************************************************************************/

	public Pop3Connection() {
		setDefaultPort(DEFAULT_PORT);
		commandBuffer = new StringBuffer();
		state = -1;
		reader = null;
		writer = null;
		replyLines = new Vector();
		commandSupport = new ProtocolCommandSupport(this);
	}

	// Opens the reader and writer on the socket streams and reads the server greeting.
	@Override
	protected void configureStreams() throws IOException {
		super.configureStreams();

		reader = new BufferedReader(new InputStreamReader(input, CHARSET)); 
		writer = new BufferedWriter(new OutputStreamWriter(output, CHARSET));
		readReply();
		setState(STATE_CLOSED);
	}

	/**
	 * Joins all of the lines in an array of reply lines into
	 * a single String.
	 *
	 * @return A string containing all the reply lines.
	 */
	public String joinReplyLines() {
		StringBuffer buffer = new StringBuffer(256);
		for (Enumeration reply = replyLines.elements();	reply.hasMoreElements(); ) {
			buffer.append((String) reply.nextElement());
			buffer.append("\r\n");
		}
		return buffer.toString();
	}

	/********************************************************************************************
	 * Remove a ProtocolCommandListener from the list of objects to be notified
	 * on reception and transmission of protocol commands.
	 *
	 * @param listener The ProtocolCommandListener to remove.
	 ********************************************************************************************/
	public void removeListener(com.velronia.commons.util.net.ProtocolCommandListener listener) {
		commandSupport.removeProtocolCommandListener(listener);
	}

	/********************************************************************************************
	 * Add a ProtocolCommandListener to the list of objects to be notified
	 * on reception and transmission of protocol commands.
	 *
	 * @param listener The ProtocolCommandListener to add.
	 ********************************************************************************************/
	public void addListener(com.velronia.commons.util.net.ProtocolCommandListener listener) {
		commandSupport.addProtocolCommandListener(listener);
	}

	//  Sends a command to the server to be executed. The command may include a set of
	//  arguments to follow the command.
	//
	//  @param command  The POP3 command to be executed
	//  @param args     The command's arguments
	//
	//  @return int     The result code
	//
	//  @exception IOException If an I/O exception occurs while either sending a
	//             command to the server or receiving a reply from the server.
	public int sendCommand(int command, String args) throws IOException
	{
		return sendCommandLine(Pop3Command.COMMAND_NAMES[command], args);
	}

	// Read a reply from the server.

	private void readReply() throws IOException
	{
		replyLines.setSize(0);
		String line;
		if ((line = reader.readLine()) == null) {
			throw new EOFException(StringDecoder.decode(""));
		}
		if (line.startsWith(OK_PREFIX))
			replyCode = Pop3Status.OK;
		else if (line.startsWith(ERR_PREFIX))
			replyCode = Pop3Status.ERR;
		else
			throw new MalformedServerReplyException(StringDecoder.decode(""));
		if (commandSupport.getListenerCount() > 0) {
			commandSupport.fireReplyReceived(replyCode, joinReplyLines());
		}
		replyLines.addElement(line);
		lastLine = line;
	}

	/**
	 * Sets the POP3 Connection state.
	 * <p>
	 *
	 * @param state The new state.
	 ********************************************************************************************/

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Reads multiple lines of text from the server until a single "." is encoutered.
	 * The lines are appended to the reply lines without being parsed.
	 ********************************************************************************************/

	public void readMultiLine() throws IOException {
		String line;
		line = reader.readLine();
		while (line != null) {
			replyLines.addElement(line);
			if (line.equals(".")) {
				return;
			}
			line = reader.readLine();
		}
	}

	//  Sends a command to the server to be executed. The index is
	//  a Pop3Command class constant.
	//
	//  @param command The POP3 command to be executed (a Pop3Command command index)
	//
	//  @return The reply code of the command sent.
	//
	//  @exception IOException
	public int sendCommandIndex(int command) throws IOException
	{
		return sendCommandLine(Pop3Command.COMMAND_NAMES[command], null);
	}

	// Sends a command to the server to be executed.
	//
	// @param command  The POP3 command to be executed
	//
	// @return int     The result code
	//
	// @exception IOException If an I/O exception occurs while either sending a
	//            command to the server or receiving a reply from the server.

	public int sendSimpleCommand(String command) throws IOException {
		return sendCommandLine(command, null);
	}

	public int sendCommandLine(String command, String args)
	throws IOException	{

		commandBuffer.setLength(0);
		commandBuffer.append(command);
		if (args != null)
		{
			commandBuffer.append(' ');
			commandBuffer.append(args);
		}
		commandBuffer.append("\r\n");

		String commandString = commandBuffer.toString();

		writer.write(commandString);
		writer.flush();
		if (commandSupport.getListenerCount() > 0)
			commandSupport.fireCommandSent(command, commandString);
		readReply();
		return replyCode;
	}

	/********************************************************************************************
	 * Gets the POP3 Connection state.
	 * <p>
	 * @return The state.
	 ********************************************************************************************/

	public int getState() {
		return state;
	}

	/**
	 * Returns an array of lines received as a reply to the last command
	 * sent to the server.
	 *
	 * @return An array of strings - one element per line of the reply.
	 ********************************************************************************************/

	public String[] getReplyLines() {
		String[] lines = new String[replyLines.size()];
		replyLines.copyInto(lines);
		return lines;
	}

	/********************************************************************************************
	 * Disconnects from the POP3 server.  Does nothing if not currently connected.
	 * @exception IOException  Returned if an I/O error occurs.
	 ********************************************************************************************/

	@Override
	public void disconnect() throws IOException
	{
		super.disconnect();
		reader = null;
		writer = null;
		lastLine = null;
		replyLines.setSize(0);
		setState(-1);
	}
}
