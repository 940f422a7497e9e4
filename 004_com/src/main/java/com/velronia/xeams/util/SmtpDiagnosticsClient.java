package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpResponse;
import com.velronia.xeams.bean.OutboundDignosticsBean;
import com.velronia.xeams.mtasts.MtaStsManager;
import com.velronia.xeams.rulesengine.MessageValidator;
import com.velronia.xeams.stagingserver.RelayPermissionChecker;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import unnamed.StringDecoder;

/**
 * This helper class opens a TCP/IP connection to the outbound diagnostic server
 * and runs a minimal SMTP-style exchange with it. The diagnostic server does the
 * heavy lifting and returns its findings as plain ASCII lines, which this class
 * parses into the bean's fields.
 */

public class SmtpDiagnosticsClient extends OutboundDignosticsBean {

	protected int parseReplyCode(String s) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		int replyCode;
		try {
			replyCode = Integer.parseInt(s.substring(0, 3));
		} catch (NumberFormatException e) {
			return 0;
		}
		String classCheckSetting = System.getProperty(StringDecoder.decode(""), "false");
		boolean checkClassType = classCheckSetting.equals(StringDecoder.decode(""));
		SmtpResponse smtpResponse = new SmtpResponse(s);

		// Optionally report persistent transient failures by their status class.
		if (checkClassType && smtpResponse.hasClassType()) {
			SmtpResponse.ClassType classType = smtpResponse.getClassType();
			if (classType == SmtpResponse.ClassType.PERSISTENT_TRANSIENT_FAILURE) {
				return 5;
			}
		}
		switch (replyCode) {
		case 250:
		case 251:
		case 354:
		case 451:
		case 452:
		case 552:
			return 1;
		case 450:
		case 530:
		case 550:
		case 551:
		case 554:
		case 570:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * Talks to the diagnostic server until the transaction is complete or the
	 * remote server drops the connection, whichever happens earlier.
	 * 
	 * @param msg
	 *            MIME message to be sent for validation
	 * @param senderEmail
	 *            envelope sender address
	 * @param attempt
	 *            retry attempt count; 1 is the minimum. When greater than 1, an alternate diagnostic host is used.
	 * @return the diagnostic lines returned by the server, or an empty string if there were none or an error occurred.
	 *         Errors are reported through {@code errorCode} and {@code errorMessage}.
	 * @throws VelroniaException
	 *             declared for callers
	 */
	public String fetchDiagnostics(String msg, String senderEmail, int attempt) throws VelroniaException {
		// Get preset values for the server
		String server = System.getProperty("ob.diagnostic.host", StringDecoder.decode(""));
		if (attempt > 1) {
			server = StringDecoder.decode("");
		}
		int port = Integer.parseInt(System.getProperty("ob.diagnostic.port", StringDecoder.decode("")));

		String sayHelloToServer = System.getProperty(StringDecoder.decode(""), "");
		LoggingFW.log(20000, this, StringDecoder.decode("") + senderEmail);
		localDomain = RelayPermissionChecker.getInstance().isLocalDomain(StringDecoder.decode("") + senderEmail);

		if (sayHelloToServer == null || sayHelloToServer.trim().length() == 0) {
			try {
				sayHelloToServer = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				sayHelloToServer = " ";
			}
		}

		try {
			Socket conn = new Socket();
			SocketAddress sa = new InetSocketAddress(server, port);
			conn.connect(sa, 5000);// 5 seconds
			conn.setSoTimeout(60000);// 60 seconds
			LineNumberReader in = new LineNumberReader(new InputStreamReader(conn.getInputStream()));
			PrintWriter out = new PrintWriter(new BufferedOutputStream(conn.getOutputStream()));

			// Determine when we have received a response
			String line;
			boolean receivedResponse;
			String sentMessage;
			StringBuffer responseMessage = new StringBuffer();

			// 1. Read the server's greeting
			line = in.readLine();
			logReceived(line);

			// 2. Send the opening command with the local host name
			sentMessage = StringDecoder.decode("") + sayHelloToServer + "\r\n";
			logSent(sentMessage);
			out.print(sentMessage);
			out.flush();

			// 3. Read the reply lines until the last one (4th character is a space)
			receivedResponse = false;
			do {
				line = in.readLine();
				logReceived(line);
				if (line == null || line.length() < 3) {
					break;
				}
				if (line.startsWith(StringDecoder.decode(""))) {
					// resend the opening command and keep reading
					sentMessage = StringDecoder.decode("") + sayHelloToServer + "\r\n";
					logSent(sentMessage);
					out.print(sentMessage);
					out.flush();
					continue;
				}
				if (line.startsWith(StringDecoder.decode(""))) {
					continue;
				}
				if (line.charAt(3) == ' ') {
					receivedResponse = true;
				}
			} while (!receivedResponse);

			// 4. Send the sender address and read the reply
			sentMessage = StringDecoder.decode("") + senderEmail + StringDecoder.decode("");
			logSent(sentMessage);
			out.print(sentMessage);
			out.flush();

			line = in.readLine();
			logReceived(line);

			// 5. Send the troubleshooting address and read the reply
			sentMessage = StringDecoder.decode("") + MessageValidator.troubleshootingEmail + StringDecoder.decode("");
			logSent(sentMessage);
			out.print(sentMessage);
			out.flush();

			line = in.readLine();
			logReceived(line);
			int _result = parseReplyCode(line);

			if (_result == 1) {
				// 6. Send the next command and read its reply
				sentMessage = StringDecoder.decode("");
				logSent(sentMessage);
				out.print(sentMessage);
				out.flush();

				line = in.readLine();
				logReceived(line);
				parseReplyCode(line);

				// 7. Send msg, then collect the reply lines up to the last one
				logSent(msg);
				out.print(msg);
				out.print(StringDecoder.decode(""));
				out.flush();
				do {
					line = in.readLine();
					if (line == null || line.length() < 4) {
						break;
					}
					if (line.charAt(3) == ' ') {
						break;
					}
					responseMessage.append(line).append("\r\n");
				} while (true);
			}

			// 8. End the session
			sentMessage = StringDecoder.decode("");
			logSent(sentMessage);
			out.print(sentMessage);
			out.flush();

			in.close();
			out.close();
			conn.close();

			if (responseMessage.length() == 0) {
				// clear the results if the server returned no diagnostic lines
				resetResults();
			}
			return responseMessage.toString();
		} catch (ConnectException e) {
			errorCode = 1;
			errorMessage = e.getMessage();
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			errorMessage = e.getMessage();
			errorCode = 2;
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			errorMessage = e.getMessage();
			errorCode = 2;
		}
		return "";
	}

	private void logSent(String line) {
		LoggingFW.log(10000, "OutboundDiagnostics", StringDecoder.decode("") + line);
		if (view != null) {
			view.sentToServer(line);
		}
	}

	/**
	 * Parses the diagnostic lines returned by the server and populates {@link SmtpDiagnosticsClient}'s fields.
	 * 
	 * Expected formats (may vary):
	 * 
	 * <pre>
	 * 
	 * 250-ConnectingIP: (IP address)
	 * 250-HeloDomainIP: (IP address)
	 * 250-HeloString: (host name)
	 * 250-HeloGood: yes
	 * 250-ReverseLookupResolved: yes
	 * 250-ReverseLookupValue: (host name)
	 * 250-SPFResults: Pass
	 * 250-DkimResponse: (DKIM evaluation text)
	 * 250-DmarcResponse: (DMARC evaluation text)
	 * 250-StartTLSUsed: no
	 * 
	 * </pre>
	 * 
	 * @param response
	 *            the lines returned by {@link #fetchDiagnostics}
	 * @param emailAddress
	 *            address whose MTA-STS policy is checked
	 */
	public void parseEhloResponse(String response, String emailAddress) {
		if (response == null) {
			return;
		}

		mtaStsEnabled = MtaStsManager.getInstance().hasPolicyFor(emailAddress);

		LineNumberReader r = new LineNumberReader(new StringReader(response));
		try {
			while (true) {
				String line = r.readLine();
				if (line == null) {
					break;
				} else if (line.isEmpty()) {
					continue;
				}

				if (line.startsWith("250-ConnectingIP: ")) {
					connectingIP = line.substring("250-ConnectingIP: ".length());
				}
				if (line.startsWith("250-DkimResponse: ")) {
					dkimResults = line.substring("250-DkimResponse: ".length());
				}

				if (line.startsWith("250-DmarcResponse: ")) {
					dmarcResults = line.substring("250-DmarcResponse: ".length());
				}

				if (line.startsWith("250-DmarcResultBitmap: ")) {
					try {
						String s = line.substring("250-DmarcResultBitmap: ".length());
						dmarcResultsBitmap = Integer.parseInt(s);
					} catch (Throwable t) {
						// ignore a malformed value
					}
				}

				if (line.startsWith("250-HeloDomainIP: ")) {
					heloDomainIP = line.substring("250-HeloDomainIP: ".length());
				}

				if (line.startsWith("250-HeloGood: ")) {
					heloGood = line.substring("250-HeloGood: ".length()).equals("yes");
				}

				if (line.startsWith("250-HeloString: ")) {
					heloString = line.substring("250-HeloString: ".length());
				}

				if (line.startsWith("250-ReverseLookupResolved: ")) {
					reverseLookupResolved = line.substring("250-ReverseLookupResolved: ".length()).equals("yes");
				}

				if (line.startsWith("250-ReverseLookupValue: ")) {
					reverseLookupValue = line.substring("250-ReverseLookupValue: ".length());
				}

				if (line.startsWith("250-SPFResults: ")) {
					spfResults = line.substring("250-SPFResults: ".length());
				}

				if (line.startsWith("250-StartTLSUsed: ")) {
					startTlsUsed = line.substring("250-StartTLSUsed: ".length()).equals("yes");
				}
			}
		} catch (IOException e) {
			// Ignore
		}
	}

	private void logReceived(String line) {
		LoggingFW.log(10000, "OutboundDiagnostics", StringDecoder.decode("") + line);
		if (view != null) {
			view.receivedFromServer(line);
		}
	}

	/**
	 * Clears the SPF, DKIM and DMARC results and the MTA-STS flag.
	 */
	public void resetResults() {
		spfResults = "";
		dkimResults = "";
		dmarcResults = "";
		mtaStsEnabled = false;
	}

}
