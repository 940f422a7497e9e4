/*
 * Runs one SMTP conversation over a connected client socket. startThread hands the session to a
 * pooled worker whose callback opens buffered streams and enters runSession, which sends a
 * greeting and then reads commands line by line until a branch breaks the loop, the stream ends or
 * an I/O error occurs. Each command goes to a handler method that replies through writeLine and
 * moves an integer state from -1 through HELO to MAIL, which checkState compares to reject
 * commands sent out of order. Sender, recipients and user name build up until DATA, when readData
 * collects the message and passes it to the ErrorListener2 handler, whose returned text can form
 * the reply before the transaction resets. STARTTLS swaps the streams for ones over a server-mode
 * SSL socket, and sessions share only a static counter that numbers them for log prefixes.
 */
package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.PoolCallback;
import com.velronia.commons.util.pool.PoolWorker;
import com.velronia.commons.util.pool.WorkerPool;
import com.velronia.commons.util.regex.RegexUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import unnamed.StringDecoder;

public class SmtpServerSession
{
	/**
	 * Sender of the current transaction; handleMailFrom refuses a new MAIL while this is
	 * non-empty, and resets set it back to null.
	 */
	private String mailFrom = null;
	private boolean esmtpEnabled = true;
	/**
	 * Recipients accepted by handleRcpt, handed to the handler with the message and cleared after
	 * DATA or RSET.
	 */
	private ArrayList<String> recipients;
	protected Socket socket;

	String clientAddress = null;
	/**
	 * Set once the streams run over TLS so that EHLO stops offering STARTTLS.
	 */
	private boolean secure = false;
	private BufferedReader input;
	private BufferedOutputStream output;
	private static final String EMPTY = ""; //$NON-NLS-1$

	// This is shared across sessions. The count gets incremented by every new session.
	private static int sessionCount = 0;

	private int sessionId;
	private int state; // This is the current protocol state
	/**
	 * The states are ordered so checkState can compare with >=; the constructor starts at -1,
	 * below all of them, so MAIL and RCPT are refused until HELO or EHLO has been seen.
	 */
	private static final int STATE_HELO = 0;
	private static final int STATE_MAIL = 10;
	private static final int STATE_DATA = 20;
	private ErrorListener2 handler = null;

	/**
	 * Set by AUTH and passed to the handler with recipient checks and messages; null when no login
	 * has succeeded.
	 */
	protected String userName = null;

	/**
	 * This method returns all the lines sent by the user untill we come to the indicator which marks the end of the
	 * data
	 */
	public byte[] readData(BufferedReader incomingBufferedReader, StringBuffer smtpResponse) throws IOException
	{
		String line;
		OutputStream dataStream;
		boolean subjectFound = false;
		String subject = null; // This will hold the subject line
		boolean stripSubject = false;

		if ((handler != null && handler.useTempFile()))
			stripSubject = true;

		// When a temporary file is used, its path is passed on instead of the data itself
		File tempDataFile = null;
		if (stripSubject)
		{
			tempDataFile = File.createTempFile(StringDecoder.decode(""), null); //$NON-NLS-1$
			// deleteOnExit keeps the file until the JVM ends, so the handler can still read it
			// after this method returns.
			tempDataFile.deleteOnExit();
			dataStream = new FileOutputStream(tempDataFile);
		} else
		{
			// Without a handler, or when the handler wants no temporary file, the body is buffered
			// in memory with an initial capacity of 32768 bytes.
			dataStream = new ByteArrayOutputStream(32768);
		}

		while (true)
		{
			// A stream that ends before the end marker raises EOFException, an IOException, which
			// propagates through handleData and ends the command loop in runSession.
			if ((line = incomingBufferedReader.readLine()) == null)
			{
				throw new EOFException();
			}

			// Grab the subject
			if (!subjectFound && line.toLowerCase().startsWith(StringDecoder.decode(""))) //$NON-NLS-1$
			{
				// A fixed eight characters are dropped from the matched line to leave the subject
				// text; only the first matching line sets it.
				subject = line.substring(8);
				subjectFound = true;
			}

			// If we are at the end of this section, then quit
			if (line.equals("")) //$NON-NLS-1$
			{
				// Done receiving the data. Now, notify the handler
				byte[] data;
				if (stripSubject)
				{
					// The file stream is closed here so its contents are complete before the
					// handler receives the path, whose bytes use the platform default charset.
					data = tempDataFile.getAbsolutePath().getBytes();
					dataStream.close();
				} else
				{
					data = ((ByteArrayOutputStream) dataStream).toByteArray();
				}
				if (handler != null)
				{
					String appendTextToResponse;
					try
					{
						// Handler exceptions are logged and swallowed, so the client still
						// receives a reply.
						appendTextToResponse = handler.onMessage(userName, clientAddress, mailFrom, recipients, subject,
								data);

						if (appendTextToResponse != null && appendTextToResponse.trim().length() > 0)
							smtpResponse.append(appendTextToResponse.trim());
					} catch (Exception e1)
					{
						LoggingFW.log(40000, this, e1.getMessage(), e1);
					}
				}

				// Append body text only if the handler added nothing to the response
				if (smtpResponse.length() == 0)
				{
					// An unset property is treated as EMPTY, and body text is extracted only when
					// the property equals the decoded value.
					if (System.getProperty(StringDecoder.decode(""), EMPTY).equals(StringDecoder.decode(""))) //$NON-NLS-1$ //$NON-NLS-2$
					{
						appendBodyText(smtpResponse, data);
					}
				}

				return data;
			}

			// Strip the first character
			if (line.startsWith("")) //$NON-NLS-1$
				line = line.substring(1);

			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") //$NON-NLS-1$
					+ line);

			// Add the lines in the data
			dataStream.write(line.getBytes());
			dataStream.write("\r\n".getBytes()); //$NON-NLS-1$
		}
	}

	/**
	 * Close errors are ignored, and the field is set to null in every case.
	 */
	private void closeSocket()
	{
		try
		{
			socket.close();
		} catch (IOException exp2)
		{
			// Ignore this exception
		} finally
		{
			socket = null;
		}
	}

	/**
	 * Dispatches each line on its first token, upper-cased, and reads until one branch breaks the
	 * loop, input ends or an IOException occurs; the streams and socket are then closed and the
	 * elapsed time is logged.
	 */
	private void runSession()
	{
		String line;
		StringTokenizer st;
		String command;
		long now = System.currentTimeMillis();

		SessionLog.getInstance().logEvent(getLogPrefix() + StringDecoder.decode("") + clientAddress + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		try
		{
			// The greeting's domain comes from a system property and falls back to the local host
			// name when that property is unset.
			String domain = System.getProperty(StringDecoder.decode(""));
			if (domain == null)
			{
				domain = NetworkUtils.getHostName3();
			}

			String msg = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			writeLine(StringDecoder.decode("") + domain + " " + msg); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException exp)
		{
			LoggingFW.log(40000, this, exp.getMessage());
		}

		try
		{
			while ((line = input.readLine()) != null)
			{
				LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + line); //$NON-NLS-1$

				st = new StringTokenizer(line);

				// A blank or whitespace-only line gets a reply and is skipped instead of being
				// dispatched.
				if (!st.hasMoreTokens())
				{
					writeLine(StringDecoder.decode("")); //$NON-NLS-1$
					continue;
				}

				command = st.nextToken().toUpperCase();

				SessionLog.getInstance().logEvent(getLogPrefix() + StringDecoder.decode("") + line); //$NON-NLS-1$

				if (command.equals(StringDecoder.decode(""))) //$NON-NLS-1$
				{
					handleHelo(line);
				} else if (command.equals(StringDecoder.decode(""))) //$NON-NLS-1$
				{
					handleEhlo(line);
				} else if (command.equals(StringDecoder.decode("")) && esmtpEnabled) //$NON-NLS-1$
				{
					handleAuthLogin(line);
				} else if (command.equals(StringDecoder.decode(""))) //$NON-NLS-1$
				{
					handleMailFrom(line);
				} else if (command.equals(StringDecoder.decode(""))) //$NON-NLS-1$
				{
					handleRcpt(line);
				} else if (command.equals(StringDecoder.decode(""))) //$NON-NLS-1$
				{
					handleData(line);
				} else if (command.equals(StringDecoder.decode(""))) //$NON-NLS-1$
				{
					handleStartTls(line);
				} else if (command.equals("")) //$NON-NLS-1$
				{

					writeLine(StringDecoder.decode("")); //$NON-NLS-1$
					break;
				} else if (command.equals("")) //$NON-NLS-1$
				{
					writeLine(StringDecoder.decode("")); //$NON-NLS-1$
				} else if (command.equals("")) //$NON-NLS-1$
				{
					handleRset(line);
				} else if (command.equals(StringDecoder.decode(""))) //$NON-NLS-1$
				{
					System.exit(0); // Stops the whole process
				} else
				{
					writeLine(StringDecoder.decode("")); //$NON-NLS-1$
				}
			}
		} catch (IOException exp)
		{
			LoggingFW.log(30000, this, StringDecoder.decode("") //$NON-NLS-1$
					+ exp.getMessage(), exp);
		}

		try
		{
			output.close();
			input.close();
		} catch (IOException exp2)
		{
			// Ignore this exception
		}

		closeSocket();

		// The elapsed time covers the whole session, from before the greeting until the socket is
		// closed.
		long millisUsed = System.currentTimeMillis() - now;

		// Log the time used to process this client
		SessionLog.getInstance()
				.logEvent(getLogPrefix() + StringDecoder.decode("") + clientAddress //$NON-NLS-1$
						+ StringDecoder.decode("") + millisUsed + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Runs in the pool callback: it records the client address, wraps the socket streams with a
	 * 255-byte output buffer, and starts the protocol only if both streams open.
	 */
	private void initStreams()
	{
		clientAddress = socket.getInetAddress().getHostAddress();
		try
		{
			input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			output = new BufferedOutputStream(socket.getOutputStream(), 255);
		} catch (IOException e1)
		{
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + e1.getMessage()); //$NON-NLS-1$
			closeSocket();
			return;
		}

		runSession();
	}

	/**
	 * The session id is padded with spaces to a width of 8 through TGlob.padStringR, so lines from
	 * concurrent sessions line up in the log.
	 */
	private String getLogPrefix()
	{
		return StringDecoder.decode("") //$NON-NLS-1$
				+ TGlob.padStringR("" + sessionId, 8, ' ') //$NON-NLS-1$
				+ StringDecoder.decode(""); //$NON-NLS-1$
	}

	/**
	 * No checkState guard applies here, so DATA is answered and its body read in any state.
	 */
	private void handleData(String line) throws IOException
	{
		writeLine(StringDecoder.decode("")); //$NON-NLS-1$

		StringBuffer smtpResponse = new StringBuffer(512);
		readData(input, smtpResponse);

		// Use the handler's response as is if it already carries a reply code, otherwise prefix it
		if (smtpResponse.length() == 0)
		{
			writeLine(StringDecoder.decode("")); //$NON-NLS-1$
		} else if (smtpResponse.toString().substring(0, 4).matches(StringDecoder.decode(""))) //$NON-NLS-1$
		{
			writeLine(smtpResponse.toString());
		} else
		{
			writeLine(StringDecoder.decode("") + smtpResponse.toString()); //$NON-NLS-1$
		}

		// Returning to HELO state lets the client begin another MAIL transaction on the same
		// connection.
		resetTransaction();
	}

	/**
	 * No thread is created here: a worker is taken from the shared pool, given a callback that
	 * runs initStreams, and interrupted. If the pool or a worker is missing, the session is logged
	 * and dropped without touching the socket.
	 */
	public void startThread()
	{
		// Run this session on a worker from the pool
		PoolCallback cb = new PoolCallback()
		{
			@Override
			public void accept(Object result)
			{
				initStreams();
			}
		};

		WorkerPool wp = WorkerPool.getInstance();
		if (wp == null)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("")); //$NON-NLS-1$
			return;
		}

		PoolWorker worker = (PoolWorker) wp.getWorker();
		if (worker == null)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("")); //$NON-NLS-1$
			return;
		}

		worker.setCallback(cb);
		worker.setResult(null);
		worker.interrupt();
	}

	public void setEsmtpEnabled(boolean esmtpEnabled)
	{
		this.esmtpEnabled = esmtpEnabled;
	}

	/**
	 * Every reply passes through here: it is logged with the session prefix, terminated with CRLF
	 * and flushed at once so the client has it before the next read.
	 */
	private void writeLine(String line) throws IOException
	{
		SessionLog.getInstance().logReply(getLogPrefix() + StringDecoder.decode("") + line); //$NON-NLS-1$
		output.write((line + "\r\n").getBytes()); //$NON-NLS-1$
		output.flush();
	}

	@SuppressWarnings("unused")
	private void handleStartTls(String line)
	{
		try
		{
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("")); //$NON-NLS-1$
			// Layer TLS over the existing connection, acting as the server side
			SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			// With autoClose true, closing the SSL socket also closes the underlying one; no host
			// name is given for the peer.
			SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, null, socket.getPort(), true);
			sslSocket.setUseClientMode(false);

			try
			{
				writeLine(StringDecoder.decode("")); //$NON-NLS-1$
				SessionLog.getInstance()
						.logEvent(getLogPrefix() + StringDecoder.decode("") //$NON-NLS-1$
								+ clientAddress + StringDecoder.decode("")); //$NON-NLS-1$
				input = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
				output = new BufferedOutputStream(sslSocket.getOutputStream(), 255);

				secure = true;
			} catch (IOException e1)
			{
				LoggingFW.log(40000, this,
						StringDecoder.decode("") + e1.getMessage()); //$NON-NLS-1$
				closeSocket();
				return;
			}

		} catch (IOException e2)
		{
			LoggingFW.log(30000, this,
					StringDecoder.decode("") + e2.getMessage()); //$NON-NLS-1$
		}
	}

	private void handleMailFrom(String line) throws IOException
	{
		// If we already have an address stored, then fail
		if (mailFrom != null && mailFrom.length() > 0)
		{
			writeLine(StringDecoder.decode("")); //$NON-NLS-1$
			return;
		}

		// HELO or EHLO must have been seen; when checkState returns false it has already sent the
		// error reply.
		if (!checkState(STATE_HELO))
			return;

		mailFrom = extractAddress(line);

		// If the sender matches the address configured in the system property, exit shortly
		String str = System.getProperty(StringDecoder.decode("")); //$NON-NLS-1$
		if (str != null && str.length() > 0)
		{
			if (mailFrom.equalsIgnoreCase(str))
			{
				// The exit runs on its own thread after a one-second sleep, which gives the reply
				// written below time to be sent first.
				Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(1000);
						} catch (InterruptedException ignore2)
						{
							// Ignore this error
						}
						// Wait a second before exiting
						System.exit(0);
					}
				};

				Thread t = new Thread(r);
				t.start();
			}
		}

		state = STATE_MAIL;

		writeLine(StringDecoder.decode("")); //$NON-NLS-1$
	}

	/**
	 * Passes when the state is at or past the one required; otherwise it sends the error reply for
	 * that requirement and returns false, and an unknown requirement passes. Example: state -1
	 * with STATE_HELO required sends the first error and returns false, while state 20 with
	 * STATE_MAIL returns true.
	 */
	private boolean checkState(int requiredState) throws IOException
	{
		if (state >= requiredState)
			return true;

		// Send error message
		switch (requiredState)
		{
		case STATE_HELO:
			writeLine(StringDecoder.decode("")); //$NON-NLS-1$
			break;
		case STATE_MAIL:
			writeLine(StringDecoder.decode("")); //$NON-NLS-1$
			break;
		case STATE_DATA:
			writeLine(StringDecoder.decode("")); //$NON-NLS-1$
			break;
		default:
			return true;
		}

		return false;

	}

	/**
	 * The first session gets id 1 because the shared counter is incremented before it is read;
	 * state starts at -1.
	 */
	public SmtpServerSession(Socket socket, ErrorListener2 handler)
	{
		this.socket = socket;
		this.handler = handler;
		recipients = new ArrayList<String>(10);

		state = -1;
		sessionCount++;
		sessionId = sessionCount;
	}

	/**
	 * Copies the text between the first start marker and the first end marker into the response,
	 * and only when the start index is at least 0 and the end index above 0. Bytes are decoded
	 * with the default charset, and with a temporary file the data is the file path.
	 */
	private void appendBodyText(final StringBuffer smtpResponse, final byte[] data2)
	{
		String string = new String(data2);

		String startIndicator = StringDecoder.decode(""); //$NON-NLS-1$
		String endIndicator = StringDecoder.decode(""); //$NON-NLS-1$

		int startOfData = string.indexOf(startIndicator);
		int endOfData = string.indexOf(endIndicator);

		if (startOfData >= 0 && endOfData > 0)
			smtpResponse.append(string.substring(startOfData + startIndicator.length(), endOfData));
	}

	public boolean isEsmtpEnabled()
	{
		return esmtpEnabled;
	}

	/**
	 * Requires MAIL state and may refuse the sender through a property-gated check. A handler
	 * result that is not null rejects the address, and its text is sent after a configurable
	 * prefix; only accepted addresses are stored.
	 */
	private void handleRcpt(String line) throws IOException
	{
		if (!checkState(STATE_MAIL))
			return;

		if (System.getProperty(StringDecoder.decode(""), EMPTY).equals(StringDecoder.decode(""))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			if (mailFrom != null && mailFrom.contains(StringDecoder.decode(""))) //$NON-NLS-1$
			{
				writeLine(StringDecoder.decode("")); //$NON-NLS-1$
				return;
			}
		}

		String rcpt = extractAddress(line);

		if (handler != null)
		{
			String result = null;
			try
			{
				result = handler.checkRecipient(userName, socket.getInetAddress().getHostAddress(), rcpt);
			}

			catch (Exception e1)
			{
				// An exception leaves result null, so the recipient is accepted just as it is when
				// no handler is set.
				LoggingFW.log(40000, this, e1.getMessage(), e1);
			}

			if (result != null)
			{
				String msg = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
				writeLine(msg + StringDecoder.decode("") + result); //$NON-NLS-1$
				return;
			}
		}

		recipients.add(rcpt);

		writeLine(StringDecoder.decode("")); //$NON-NLS-1$
	}

	/**
	 * Builds the multi-line capability reply: the extension lines appear only when ESMTP is
	 * enabled, the STARTTLS line only before TLS and when the handler allows it, and the last line
	 * closes the reply.
	 */
	private void handleEhlo(String line) throws IOException
	{
		writeLine(StringDecoder.decode("") + socket.getInetAddress().getHostName() + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (esmtpEnabled)
		{
			writeLine(StringDecoder.decode("")); //$NON-NLS-1$
			writeLine(StringDecoder.decode("")); //$NON-NLS-1$
		}
		if (handler != null && !secure && handler.isStartTlsEnabled())
		{
			writeLine(StringDecoder.decode("")); //$NON-NLS-1$
		}
		writeLine(StringDecoder.decode("")); //$NON-NLS-1$
		state = STATE_HELO;
	}

	private void handleHelo(String line) throws IOException
	{
		writeLine(StringDecoder.decode("") + socket.getInetAddress().getHostName() + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		state = STATE_HELO;
	}

	/**
	 * The user name is the third token when the line has more than two tokens, and otherwise comes
	 * from the next line after a prompt; the password always comes from the following line, and
	 * both are Base64-decoded.
	 */
	private void handleAuthLogin(String line) throws IOException
	{
		String user;

		TokenHolder dl = new TokenHolder(line, " "); //$NON-NLS-1$
		if (dl.getTokenCount() <= 2)
		{
			writeLine(StringDecoder.decode("")); //$NON-NLS-1$
			user = input.readLine();
		} else
		{
			user = dl.getToken(2);
		}
		// Clearing the name first means a failed or aborted attempt leaves no earlier login in
		// place.
		userName = null;

		if (user == null)
			throw new IOException(StringDecoder.decode("")); //$NON-NLS-1$

		writeLine(StringDecoder.decode("")); //$NON-NLS-1$
		String password = input.readLine();
		if (password == null)
			throw new IOException(StringDecoder.decode("")); //$NON-NLS-1$

		this.userName = new String(Base64FileUtils.decode(user.toCharArray()));
		password = new String(Base64FileUtils.decode(password.toCharArray()));

		// With no handler, any credentials are accepted.
		boolean result = true;
		if (handler != null)
		{
			try
			{
				result = handler.authenticate(userName, password);
			} catch (Exception e1)
			{
				// A handler exception counts as a failed login.
				result = false;
				LoggingFW.log(40000, this, e1.getMessage(), e1);
			}
		}

		if (result)
		{ // Login successful
			writeLine(StringDecoder.decode("")); //$NON-NLS-1$
		} else
		{ // Login failed
			userName = null;
			writeLine(StringDecoder.decode("")); //$NON-NLS-1$
		}
	}

	/**
	 * Same reset as handleRset but with no reply, because handleData sends its own.
	 */
	private void resetTransaction()
	{
		state = STATE_HELO;
		mailFrom = null;
		recipients.clear();
	}

	private void handleRset(String line) throws IOException
	{
		mailFrom = null;
		recipients.clear();
		state = STATE_HELO;
		writeLine(StringDecoder.decode("")); //$NON-NLS-1$
	}

	/**
	 * Returns EMPTY when the delimiter is absent; otherwise it takes the trimmed text one
	 * character past it and returns the first RegexUtil match.
	 */
	private String extractAddress(String line)
	{
		String result;
		int index = line.indexOf(""); //$NON-NLS-1$
		if (index < 0)
			return EMPTY;

		line = line.substring(index + 1);
		line = line.trim();

		result = RegexUtil.findFirstText(line, StringDecoder.decode("")); //$NON-NLS-1$

		return result;
	}
}
