package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.MalformedServerReplyException;
import com.velronia.commons.util.net.ProtocolCommandListener;
import com.velronia.commons.util.net.ProtocolCommandSupport;
import com.velronia.commons.util.net.SocketClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * This class provides the basic functionality necessary to implement your own clients using the SMTP protocol.
 */
public class SmtpClient extends SocketClient
{
	public static final String LOG_CONVERSATION_CATEGORY = "SMTP_OUTBOUND_CONVERSATION";
	public static final String LOG_SUCCESS_AUDIT_CATEGORY = "SMTP_SUCCESS_AUDIT_TRAIL";
	public static final String LOG_FAILURE_AUDIT_CATEGORY = "SMTP_FAILURE_AUDIT_TRAIL";
	public static final String LOG_TLS_NOT_USED_CATEGORY="SMTP_TLS_NOT_USED";
	/**
	 * The default SMTP port.
	 */
	public static final int DEFAULT_PORT = 25;
	
	 public static final String CHARSET = System.getProperty(StringDecoder.decode(""), "UTF-8");

	BufferedWriter writer;
	protected int sessionId = 0;
	BufferedReader reader;
	int replyCode;
	Vector<String> replyLines;
	boolean replyBuffered;
	String lastReply;
	protected ProtocolCommandSupport commandSupport;

	private StringBuffer commandBuffer;

	/**
	 * The default SmtpClient constructor. A session ID for logging is assigned when any SMTP log category is enabled.
	 */
	public SmtpClient()
	{
		setDefaultPort(DEFAULT_PORT);
		if (LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION") || LoggingFW.isDebugEnabled("SMTP_SUCCESS_AUDIT_TRAIL")
						|| LoggingFW.isDebugEnabled("SMTP_FAILURE_AUDIT_TRAIL"))
			sessionId = PersistentCounter.getInstance().increment(StringDecoder.decode(""));
		commandBuffer = new StringBuffer();
		replyLines = new Vector<String>();
		replyBuffered = false;
		lastReply = null;
		commandSupport = new ProtocolCommandSupport(this);
	}

	/**
	 * Sends the AUTH PLAIN command.
	 * 
	 * @param user
	 *          The argument of the command.
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendAuthPlain(String user) throws IOException
	{
		return sendCommandByIndex(4, user);
	}

	/**
	 * Sends the AUTH LOGIN command.
	 * 
	 * @param user
	 *          The user account name to use for authentication.
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendAuthLogin(String user) throws IOException
	{
		return sendCommandByIndex(5, user);
	}

	/**
	 * Sends the password for the user name.
	 * 
	 * @param password
	 *          The password to use in conjunction with the user name to identify you to the server.
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendAuthPassword(String password) throws IOException
	{
		return sendCommandByIndex(6, password);
	}

	/**
	 * Sends the command with the given index and no arguments, receives the reply, and returns the reply code.
	 * 
	 * @param commandCode
	 *          Index of the command to send.
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendCommandCode(int commandCode) throws IOException
	{
		return sendCommandByIndex(commandCode, null);
	}

	/**
	 * Sends the command with the given index and arguments, receives the reply, and returns the reply code.
	 * 
	 * @param commandCode
	 *          Index of the command to send.
	 * @param args
	 *          The arguments of the command, may be null.
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendCommandByIndex(int commandCode, String args) throws IOException
	{
		return sendCommand(SmtpMessages.messages[commandCode], args);
	}
	public int sendBareCommand( String command ) throws IOException {
	    return( sendCommand( command, null ));
	  }

	
	private int writeCommand(String command, String args, boolean argHasSpace) throws IOException
	{
		commandBuffer.setLength(0);
		commandBuffer.append(command);
		if (args != null)
		{
			if(argHasSpace)
				commandBuffer.append(' ');
			commandBuffer.append(args);
		}
		commandBuffer.append("\r\n");
		String message = commandBuffer.toString();
		if (sessionId > 0 && LoggingFW.isDebugEnabled(LOG_CONVERSATION_CATEGORY))
			LoggingFW.log(10000, LOG_CONVERSATION_CATEGORY, StringDecoder.decode("") + TGlob.padStringR("" + sessionId, 10, ' ') +
							StringDecoder.decode("") + message.trim());
		writer.write(message);
		writer.flush();
		if (commandSupport.getListenerCount() > 0)
			commandSupport.fireCommandSent(command, message);
		readReply();
		return replyCode;
	}

	private int writeCommandByIndex(int commandCode, String args, boolean rqAuthSpace) throws IOException
	{
		return writeCommand(SmtpMessages.messages[commandCode], args, rqAuthSpace);
	}

	/**
	 * Adds a ProtocolCommandListener to receive callbacks after each command is sent and after each reply is received.
	 * 
	 * @param listener
	 *            The ProtocolCommandListener to add.
	 */
	public void addCommandListener(ProtocolCommandListener listener)
	{
		commandSupport.addProtocolCommandListener(listener);
	}

	/**
	 * Removes a ProtocolCommandListener from receiving callbacks after each command is sent and after each reply is received.
	 * 
	 * @param listener
	 *            The ProtocolCommandListener to remove.
	 */
	public void removeCommandListener(ProtocolCommandListener listener)
	{
		commandSupport.removeProtocolCommandListener(listener);
	}

	/**
	 * Sends the EHLO command.
	 * 
	 * @param args
	 *          The host name that can be used to identify the client.
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendEhlo(String args) throws IOException
	{
		return sendCommandByIndex(14, args);
	}

	/**
	 * Sends the EXPN command.
	 * 
	 * @param args
	 *          The argument of the command.
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendExpn(String args) throws IOException
	{
		return sendCommandByIndex(9, args);
	}

	/**
	 * Sends the HELP command without arguments.
	 * 
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendHelp() throws IOException
	{
		return sendCommandByIndex(10, null);
	}

	/**
	 * Sends the HELP command for the given topic.
	 * 
	 * @param args
	 *          The help topic.
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendHelpTopic(String args) throws IOException
	{
		return sendCommandByIndex(10, args);
	}

	/**
	 * Sends the HELO command.
	 * 
	 * @param args
	 *          The host name that can be used to identify the client.
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendHelo(String args) throws IOException
	{
		return sendCommandByIndex(0, args);
	}

	/**
	 * Sends a request to verify that the user name or login exists on the server.
	 * 
	 * @param args
	 *          The user name or login to verify.
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendVrfy(String args) throws IOException
	{
		return sendCommandByIndex(8, args);
	}

	/**
	 * Sends the QUIT command.
	 * 
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendQuit() throws IOException
	{
		return sendCommandCode(13);
	}

	/**
	 * Sends the RSET command.
	 * 
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendReset() throws IOException
	{
		return sendCommandCode(7);
	}

	/**
	 * Sends the MAIL FROM command. The argument is appended without a separating space.
	 * 
	 * @param args
	 *          The sender address.
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendMailFrom(String args) throws IOException
	{
		return writeCommandByIndex(1, args, false);
	}

	/**
	 * Sends the RCPT TO command. The argument is appended without a separating space.
	 * 
	 * @param args
	 *          The recipient address.
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendRcptTo(String args) throws IOException
	{
		return writeCommandByIndex(2, args, false);
	}

	/**
	 * Sends the start TLS command.
	 * 
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendStartTls() throws IOException
	{
		return sendCommandCode(15);
	}

	/**
	 * Sends the status command.
	 * 
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendStatus() throws IOException
	{
		return sendCommandCode(12);
	}

	/**
	 * Sends the NOOP command.
	 * 
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendNoop() throws IOException
	{
		return sendCommandCode(11);
	}

	/**
	 * Sends the DATA command.
	 * 
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendData() throws IOException
	{
		return sendCommandCode(3);
	}

	/**
	 * A convenience method to send arbitrary commands to the server, receive the reply, and return the reply code.
	 * 
	 * @param command
	 *          The string representing the command to send.
	 * @param args
	 *          The arguments of the command, may be null.
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while either sending a command to the server or receiving a reply from the server.
	 */
	public int sendCommand(String command, String args) throws IOException
	{
		return writeCommand(command, args, true);
	}

	/**
	 * Reads the next reply from the server.
	 * 
	 * @return The reply code received from the server.
	 * @exception IOException
	 *              If an I/O error occurs while receiving a reply from the server.
	 */
	public int getReply() throws IOException
	{
		readReply();
		return replyCode;
	}

	/**
	 * Returns the reply code received from the last SMTP command.
	 * 
	 * @return The reply code received from the last SMTP command.
	 */
	public int getReplyCode()
	{
		return replyCode;
	}

	/**
	 * Returns all of the lines received as a reply to the last SMTP command as an array of Strings.
	 * 
	 * @return The lines of text from the last SMTP response.
	 */
	public String[] getReplyLines()
	{
		String[] lines = new String[replyLines.size()];
		replyLines.copyInto(lines);
		return lines;
	}

	/**
	 * Returns the reply text from the last SMTP command as a single string. All of the reply lines received from the last command are
	 * concatenated into a single string, each followed by CRLF.
	 * 
	 * @return The reply text from the last SMTP command as a single string.
	 **/
	public String getReplyText()
	{
		if (!replyBuffered)
			return lastReply;
		StringBuffer buffer = new StringBuffer(256);
		for (Enumeration<String> en = replyLines.elements(); en.hasMoreElements();)
		{
			buffer.append(en.nextElement());
			buffer.append("\r\n");
		}
		replyBuffered = false;
		lastReply = buffer.toString();
		return lastReply;
	}

	private void readReply() throws IOException
	{
		String line;
		replyBuffered = true;
		replyLines.setSize(0);
		line = reader.readLine();
		if (line == null)
		{
			throw new SMTPConnectionClosedException(StringDecoder.decode(""));
		}
		if (sessionId > 0 && LoggingFW.isDebugEnabled(LOG_CONVERSATION_CATEGORY))
			LoggingFW.log(10000, LOG_CONVERSATION_CATEGORY, StringDecoder.decode("") + TGlob.padStringR("" + sessionId, 10, ' ') +
							StringDecoder.decode("") + line);
		int length = line.length();
		if (length < 3)
		{
			throw new MalformedServerReplyException(StringDecoder.decode("") + line);
		}
		try
		{
			String code = line.substring(0, 3);
			replyCode = Integer.parseInt(code);
		}
		catch (NumberFormatException e)
		{
			throw new MalformedServerReplyException(StringDecoder.decode("") + line);
		}
		replyLines.addElement(line);
		// multi-line reply: read until a line with the code followed by a space
		if (length > 3 && line.charAt(3) == '-')
		{
			do
			{
				line = reader.readLine();
				if (line == null)
				{
					throw new SMTPConnectionClosedException(StringDecoder.decode(""));
				}
				if (sessionId > 0 && LoggingFW.isDebugEnabled(LOG_CONVERSATION_CATEGORY))
					LoggingFW.log(10000, LOG_CONVERSATION_CATEGORY, StringDecoder.decode("") + TGlob.padStringR("" + sessionId, 10, ' ') +
									StringDecoder.decode("") + line);
				replyLines.addElement(line);
			} while (line.length() < 4 || line.charAt(3) == '-' || !Character.isDigit(line.charAt(0)));

		}

		if (commandSupport.getListenerCount() > 0)
			commandSupport.fireReplyReceived(replyCode, getReplyText());

		if (replyCode == 421)
		{
			throw new SMTPConnectionClosedException(StringDecoder.decode(""));
		}
	}

	/**
	 * Opens the streams and reads the initial reply from the server.
	 * 
	 * @exception IOException
	 *              If there is an error reading the initial reply from the server or creating the socket streams.
	 **/
	@Override
	protected void configureStreams() throws IOException
	{
		openStreams(false);
		readReply();
	}

	@Override
	public void disconnect() throws IOException
	{
		super.disconnect();
		reader = null;
		writer = null;
		lastReply = null;
		replyLines.setSize(0);
		replyBuffered = false;
		if (sessionId > 0 && LoggingFW.isDebugEnabled(LOG_CONVERSATION_CATEGORY))
			LoggingFW.log(10000, LOG_CONVERSATION_CATEGORY, StringDecoder.decode("") + TGlob.padStringR("" + sessionId, 10, ' ') +
							StringDecoder.decode("") + (System.currentTimeMillis() - lastActivity) + ")");
	}

	protected void openStreams(boolean isTLS) throws IOException
	{
		super.configureStreams();
		if (sessionId > 0 && LoggingFW.isDebugEnabled(LOG_CONVERSATION_CATEGORY))
			LoggingFW.log(10000, LOG_CONVERSATION_CATEGORY, StringDecoder.decode("") + TGlob.padStringR("" + sessionId, 10, ' ') +
							StringDecoder.decode("") + (isTLS? StringDecoder.decode(""): "") +
							StringDecoder.decode("") + remoteHost);

		reader = new BufferedReader(new InputStreamReader(input, CHARSET));
		writer = new BufferedWriter(new OutputStreamWriter(output, CHARSET));
	}
}
