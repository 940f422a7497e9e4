package com.velronia.commons.util.net.pop3;

import org.apache.commons.net.io.DotTerminatedMessageReader;

import java.io.IOException;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import unnamed.StringDecoder;

/********************************************************************************************
 *
 * @short A class encapsulating the protocol and abilities of a POP3 client. 
 *
 ********************************************************************************************/

public class Pop3Client extends Pop3Connection {

	public Pop3Client() { }

	/********************************************************************************************
	 * Authenticate to the POP3 server by logging in as the specified user.
	 * <p>
	 *
	 * @param username  The user to login as to the POP3 server.
	 * @param timestamp The timestamp recieved in the greeting from the POP3 server.
	 * @param secret    The secret string to use to login.
	 *
	 * @return True if successful login, false if bad username or password.
	 ********************************************************************************************/

	public boolean apop(String username, String timestamp, String secret)	throws IOException, NoSuchAlgorithmException	{
		if (getState() != STATE_CLOSED)			return false;
		MessageDigest md = MessageDigest.getInstance(StringDecoder.decode(""));
		timestamp += secret;
		byte[] digest = md.digest(timestamp.getBytes()); 
		StringBuffer digestBuffer = new StringBuffer(128);

		for (int i = 0; i < digest.length; i++) {
			int value = 0xFF & digest[i];
			// each byte takes two hex digits
			if (value < 0x10)
				digestBuffer.append('0');
			digestBuffer.append(Integer.toHexString(value));
		}
		StringBuffer buffer = new StringBuffer(256);
		buffer.append(username);
		buffer.append(' ');
		buffer.append(digestBuffer.toString());		
		if (sendCommand(Pop3Command.APOP, buffer.toString()) != Pop3Status.OK)
			return false;

		setState(STATE_CONNECTED);		
		return true;
	}

	/********************************************************************************************
	 *  Parse a list item (as returned for each item in the list for LIST command).
	 *
	 * @param line The string to parse.
	 *
	 * @return The parsed message information.
	 ********************************************************************************************/

	private static MessageInfo parseListItem(String line) {
		StringTokenizer tokenizer;

		if (!(tokenizer = new StringTokenizer(line)).hasMoreElements()) 
			return null;

		int num, size;

		try {
			num = Integer.valueOf(tokenizer.nextToken()).intValue();

			if (!tokenizer.hasMoreElements()) 
				return null;				
			size = Integer.valueOf(tokenizer.nextToken()).intValue();
		}
		catch (NumberFormatException e) { 
			return null; 
		}
		return new MessageInfo(num, size);
	}

	/********************************************************************************************
	 * Retrieves a list of unique ids for all the messages on the POP3 server.
	 * <p>
	 * @return An array of MessageInfo elements indicating the index of the message
	 *         and its unique id, from which all deleted messages have been omitted.
	 ********************************************************************************************/

	public MessageInfo[] listUids()	throws IOException
	{
		if (getState() != STATE_CONNECTED)			return null;

		if (sendCommandIndex(Pop3Command.UIDL) != Pop3Status.OK)
			return null;

		readMultiLine();
		int num = replyLines.size() - 2;
		Enumeration reply = replyLines.elements();
		reply.nextElement();
		MessageInfo[] messages = new MessageInfo[num];
		for (int i = 0; i < num; i++)
			messages[i] = parseUidLine((String) reply.nextElement());
		return messages;
	}

	/********************************************************************************************
	 * Retrieves a message from the POP3 server.
	 * <p>
	 *
	 * @param  num  The number of the message to retrieve.  The range is from 1 upwards.
	 *
	 * @return The message contents as a reader.
	 ********************************************************************************************/

	public Reader retrieveMessage(int num) throws IOException
	{
		if (getState() != STATE_CONNECTED) return null;

		if (sendCommand(Pop3Command.RETR, Integer.toString(num)) != Pop3Status.OK)
			return null;

		return new DotTerminatedMessageReader(reader);
	}

	// retrieve the unique id for the specified message

	public MessageInfo getUid(int num) throws IOException
	{
		if (getState() != STATE_CONNECTED)			return null;

		if (sendCommand(Pop3Command.UIDL, Integer.toString(num)) != Pop3Status.OK)
			return null;

		return parseUidLine(lastLine.substring(3));
	}

	/********************************************************************************************
	 * Retrieves a list of all the messages on the POP3 server.
	 * <p>
	 * @return An array of MessageInfo elements indicating the size of each message
	 *         on the server, from which all deleted messages have been omitted.
	 ********************************************************************************************/

	public MessageInfo[] listMessages() throws IOException
	{
		if (getState() != STATE_CONNECTED) return null;

		if (sendCommandIndex(Pop3Command.LIST) != Pop3Status.OK)
			return null;

		readMultiLine();
		int num = replyLines.size() - 2;
		Enumeration reply = replyLines.elements();
		reply.nextElement();
		MessageInfo[] messages = new MessageInfo[num];
		for (int i = 0; i < num; i++)
			messages[i] = parseListItem((String) reply.nextElement());
		return messages;
	}

	/********************************************************************************************
	 * Unmarks the messages marked for deletion during the last session.
	 *
	 * <p>
	 *
	 * @return Returns true if command was a success, false if fails.
	 ********************************************************************************************/

	public boolean reset() throws IOException
	{
		if (getState() != STATE_CONNECTED)
			return false;

		if (sendCommandIndex(Pop3Command.RSET) == Pop3Status.OK)			
			return true;

		return false;
	}

	/********************************************************************************************
	 * Deletes a message from the POP3 server.  Note that the POP3 server may either
	 * delete immediately, or may only mark it for deletion (for instance and Internet Mail
	 * access protocol server will only mark it for deletion) in which case, deletions
	 * take place only upon constructively closing the client (ie. with the quit command).
	 * <p>
	 *
	 * @param  num  The number of the message to delete on the POP3 server.  The range is
	 *              from 1 upwards.
	 *
	 * @return Returns true if command was a success, false if fails.
	 ********************************************************************************************/


	public boolean delete(int num)	throws IOException
	{
		if (getState() != STATE_CONNECTED)
			return false;

		if (sendCommand(Pop3Command.DELE, Integer.toString(num)) == Pop3Status.OK)
			return true;

		return false;
	}

	// ----------------------------------------------------------------------------
	// retrieves stats for the specified message

	public MessageInfo listMessage(int num) throws IOException
	{
		if (getState() != STATE_CONNECTED)
			return null;

		if (sendCommand(Pop3Command.LIST, Integer.toString(num)) != Pop3Status.OK)
			return null;

		return parseListItem(lastLine.substring(3));
	}

	/********************************************************************************************
	 *  Retrieves the mailbox status.
	 *
	 *  @return A message info object containing the total number of messages,
	 *          and the sum of their sizes, excluding messages marked for deletion.
	 ********************************************************************************************/

	public MessageInfo stat() throws IOException
	{
		if (getState() != STATE_CONNECTED)
			return null;

		if (sendCommandIndex(Pop3Command.STAT) != Pop3Status.OK)
			return null;

		return parseListItem(lastLine.substring(3));
	}

	/********************************************************************************************
	 * Logs in to the POP3 server.
	 * <p>
	 * @param username  The username of the POP3 account on the POP3 server.
	 * @param password  The password on the POP3 account on the POP3 server.
	 *
	 * @return Returns true if successful.
	 ********************************************************************************************/

	public boolean login(final String username, final String password) throws IOException {

		if (getState() != STATE_CLOSED)
			return false;

		if (sendCommand(Pop3Command.USER, username) != Pop3Status.OK)
			return false;

		if (sendCommand(Pop3Command.PASS, password) != Pop3Status.OK)
			return false;

		setState(STATE_CONNECTED);		
		return true;
	}

	/**
	 * Sends the QUIT command to the POP3 server. If the state is
	 * STATE_CONNECTED it is first switched to STATE_AUTHENTICATED.
	 *
	 * @return True if the reply was of type OK and false otherwise.
	 * @exception IOException If a problem occurs sending the command or
	 * reading the reply from the server.
	 */
	public boolean readReply() throws IOException {
		
	    if (getState() == Pop3Connection.STATE_CONNECTED) {
	        setState(Pop3Connection.STATE_AUTHENTICATED);
	    }
	    sendCommandIndex(Pop3Command.QUIT);
	    if (replyCode == Pop3Status.OK) 
	        return true;
	    return false;
	}


	// Parse a unique id line

	private static MessageInfo parseUidLine(String line)
	{
		StringTokenizer tokenizer;

		if (!(tokenizer = new StringTokenizer(line)).hasMoreElements())
			return null;

		int num;

		try {
			num = Integer.valueOf(tokenizer.nextToken()).intValue();

			if (!tokenizer.hasMoreElements())
				return null;
			line = tokenizer.nextToken();
		}
		catch (NumberFormatException e) { return null; }
		return new MessageInfo(num, line);
	}

	/********************************************************************************************
	 * Retrieves the top n lines of a message from the POP3 server.
	 *
	 * @param  num  The number of the message to retrieve.  The range is
	 *              from 1 upwards.
	 * @param  numLines  The number of lines to retrieve.
	 *
	 * @return The message information and its contents as a reader.
	 *
	 ********************************************************************************************/

	public Reader retrieveTop(int num, int numLines) throws IOException {

		if (numLines < 0) return null;
		if (getState() != STATE_CONNECTED) return null;
		if (sendCommand(Pop3Command.TOP, Integer.toString(num) + " " + Integer.toString(numLines)) != Pop3Status.OK)	return null;
		return new DotTerminatedMessageReader(reader);
	}

	/********************************************************************************************
	 * Causes server to wait idly.
	 * <p>
	 *
	 * @return Returns true if command was a success, false if fails.
	 ********************************************************************************************/

	public boolean noop() throws IOException {

		if (getState() != STATE_CONNECTED)			return false;
		if (sendCommandIndex(Pop3Command.NOOP) == Pop3Status.OK)
			return true;
		return false;
	}
}
