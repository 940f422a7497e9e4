/*
 * Checks whether a mail server accepts a recipient by opening a socket to a mail host, exchanging
 * SMTP lines and mapping the three-digit reply codes to the RESULT_ constants. verifyEmail splits
 * the address, resolves one host through DnsResolver and hands off through verifyMailboxWithSender
 * and verifyMailbox to verifyMailboxFull. That method runs the greeting exchange in
 * exchangeReplies, may upgrade the socket to TLS, then sends the sender and recipient commands and
 * optional dummy-recipient probes. Per-conversation state lives in session, lastReplyCode and
 * stage, so one instance should run one conversation at a time, while the local domain is a static
 * field shared by every instance.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.EnhancedSmtpCodeParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SmtpVerifier {
	/**
	 * parseReplyCode and the verify methods return these values; RESULT_ERROR comes only from
	 * verifyEmail, and RESULT_GREYLISTED only when the system-property switch in parseReplyCode is
	 * on.
	 */
	public static final int RESULT_INVALID = 0;
	public static final int RESULT_VALID = 1;
	public static final int RESULT_TEMPORARY = 2;
	public static final int RESULT_ERROR = 3;
	public static final int RESULT_UNKNOWN = 4; // A dummy recipient was accepted
	public static final int RESULT_GREYLISTED = 5;

	public static final String EMPTY = "";

	private ProtocolListener listener;

	/**
	 * Holds the code of the latest reply that got past the greylisting check in parseReplyCode,
	 * and is 0 until then; isTemporaryFailure reads it.
	 */
	private int lastReplyCode = 0;
	/**
	 * Static, so setting it through one constructor changes the greeting host name and the default
	 * sender for every instance.
	 */
	private static String domain = null;
	/**
	 * Filled by verifyMailboxFull and exchangeReplies; the capability, policy and catch-all
	 * queries all read from it.
	 */
	private SmtpReply session = new SmtpReply();
	private static final int FLAG_ENABLED = 1;
	private static final int FLAG_STRICT = 2;

	// Varies between 0 and 4
	private byte stage = 0;

	// Individual stages
	public static final byte STAGE_IDLE = 0;
	/**
	 * verifyMailboxFull advances stage in this order: CONNECTED once the greeting is sent,
	 * HELO_SENT before the sender command, RCPT_SENT after the recipient command, DATA_DONE after
	 * the closing command; the error report includes it.
	 */
	public static final byte STAGE_CONNECTED = 1;
	public static final byte STAGE_HELO_SENT = 2;
	public static final byte STAGE_RCPT_SENT = 3;
	public static final byte STAGE_DATA_DONE = 4;

	/**
	 * Overwrites the shared static domain, so instances created earlier also use the new value.
	 */
	public SmtpVerifier(ProtocolListener listener, String domain){
		SmtpVerifier.domain = domain;
		this.listener = listener;
	}

	/**
	 * Keeps a domain already set by an earlier instance and reads a system property, with a
	 * default, only when none is set.
	 */
	public SmtpVerifier(ProtocolListener listener) {
		if (SmtpVerifier.domain == null) {
			SmtpVerifier.domain = System.getProperty(unnamed.h.k(""), unnamed.h.k(""));
		}
		this.listener = listener;
	}

	/**
	 * Also used to pass local error messages, not only server lines, to the listener; with a null
	 * listener the message is only logged.
	 */
	private void onReceived(String message) {
		LoggingFW.log(10000, EMPTY, unnamed.h.k("") + message);
		if (listener != null)
			listener.receivedFromServer(message);
	}

	private void onSent(String message) {
		LoggingFW.log(10000, EMPTY, unnamed.h.k("") + message);
		if (listener != null)
			listener.sentToServer(message);
	}

	/**
	 * Connects with a 10 second read timeout, stores the first line as the banner and sends a
	 * greeting naming the local host. Lines of the multi-line reply go into replyLines until the
	 * last one. Any IOException is rethrown wrapped in a VelroniaException.
	 */
	public SmtpReply fetchServerInfo(String mxHost, int port) throws VelroniaException {
		SmtpReply res = new SmtpReply();
		res.host = mxHost;
		String localHostName = null;
		try {
			localHostName = InetAddress.getLocalHost().getHostName();
			if (localHostName.indexOf("") == -1)
				localHostName = localHostName + unnamed.h.k("");
		} catch (UnknownHostException e) {
			localHostName = "";
		}

		Socket socket;
		LineNumberReader socketReader;
		PrintWriter socketWriter;
		String reply;
		try {
			socket = new Socket(mxHost, port);
			socket.setSoTimeout(10000);
			socketReader = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
			socketWriter = new PrintWriter(new BufferedOutputStream(
					socket.getOutputStream()));

			res.banner = socketReader.readLine(); // Initial greeting

			// Write
			socketWriter.print(unnamed.h.k("") + localHostName + "\r\n");
			socketWriter.flush();

			// A null line or one shorter than three characters ends the loop; lines with the
			// skipped prefix are printed and not stored.
			while ((reply = socketReader.readLine()) != null) {
				if (reply.length() < 3) {
					break;
				}
				if (reply.startsWith(unnamed.h.k(""))) {
					System.out.println(reply);
					continue;
				}

				// In SMTP a space after the code marks the last line of a reply, so "250-SIZE" is
				// stored and the loop goes on, while "250 HELP" ends the loop without being
				// stored.
				if (reply.charAt(3) != ' ') {
				} else {
					break;
				}
				res.replyLines.add(reply);
			}

			// Sends the closing command before the streams and socket are closed.
			socketWriter.print(unnamed.h.k(""));
			socketWriter.flush();

			socketReader.close();
			socketWriter.close();
			socket.close();
		} catch (IOException e) {
			LoggingFW.log(10000, this, e.getMessage());
			throw new VelroniaException(unnamed.h.k("") + e.getMessage(), e);
		}
		return res;
	}

	/**
	 * Returns a factory that accepts any server certificate only when the system property equals
	 * the expected value. In every other case, including a failure while setting up the SSL
	 * context, it returns the platform default factory.
	 */
	private SSLSocketFactory createTrustAllSocketFactory() {
		// Only create an "all trust" SocketFactory if specified
		String trustAll = System.getProperty(unnamed.h.k(""), unnamed.h.k(""));
		if (trustAll.equals(unnamed.h.k(""))) {
			TrustManager[] trustAllCerts = new TrustManager[] {
				new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}
					public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
					public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
				}
			};
			try {
				SSLContext sc = SSLContext.getInstance(unnamed.h.k(""));
				sc.init(null, trustAllCerts, new SecureRandom());
				return sc.getSocketFactory();
			} catch (Exception e) {
				LoggingFW.log(10000, this,
						unnamed.h.k("") +
								e.getMessage());
				return (SSLSocketFactory) SSLSocketFactory.getDefault();
			}
		} else {
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}

	}

	public boolean hasCapabilities() {
		for (Iterator<String> itResponseLines = session.replyLines.iterator(); itResponseLines.hasNext();){
			String line = itResponseLines.next().toLowerCase();
			if (line.startsWith("")) {
				return true;
			}
		}
		return false;
	}



	/**
	 * True only when the first dummy-recipient probe in verifyMailboxFull was accepted; the value
	 * stays -1 when that probe was never run.
	 */
	public boolean isPolicyBlocked() {
		return session.greylistResult == 1;
	}

	/**
	 * Reads lastReplyCode, so for example a last reply of "551" gives true and "250" gives false.
	 */
	public boolean isTemporaryFailure() {
		if (lastReplyCode == 450 || lastReplyCode == 550 || lastReplyCode == 551) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * catchAllResult is set only when verifyMailboxFull runs with verifyCatchAll, so otherwise
	 * this reflects an earlier call or the initial -1.
	 */
	public boolean isCatchAll() {
		return session.catchAllResult == 1;
	}

	/**
	 * Lines stored by exchangeReplies have their four-character code prefix already removed, so
	 * the prefix here is compared against the keyword text itself.
	 */
	public boolean hasKnownExtension() {
		for (Iterator<String> itResponseLines = session.replyLines.iterator(); itResponseLines.hasNext();){
			if (itResponseLines.next().toLowerCase().startsWith(unnamed.h.k(""))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * After verifyMailboxFull returns RESULT_INVALID because of an exception, this shows how far
	 * the conversation got.
	 */
	public byte getStage() {
		return stage;
	}

	/** @return whether the server's EHLO reply offers STARTTLS */
	public boolean hasStartTlsSupport() {
		return offersExtension("starttls");
	}

	/** @return whether the server's EHLO reply offers AUTH */
	public boolean hasAuthSupport() {
		return offersExtension("auth");
	}

	/**
	 * Skips the first four characters of each stored line and matches the keyword ignoring case;
	 * lines of four characters or fewer never match.
	 */
	private boolean offersExtension(String keyword) {
		for (String line : session.replyLines) {
			if (line.length() > 4 && line.substring(4).toLowerCase().startsWith(keyword)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks up MX record(s) for the given email address and tries to establish connection
	 * with each host found.
	 * @param domain - passed on to the MX lookup.
	 * @param addr - An email address or the domain for which we wish to find the MX hosts.
	 * @return - A List of SmtpReply objects, one for each host that responded
	 */
	public List<SmtpReply> lookupAllHosts(String domain, String addr) throws VelroniaException {
		// Input containing the separator is treated as an address and reduced to its domain part;
		// other input is used as the domain. Each record's toString() is contacted on port 25. A
		// host that fails is printed and skipped, so the list can be empty even when records
		// exist.
		List<SmtpReply> serversFound = new ArrayList<SmtpReply>();

		if (addr == null || addr.trim().length() == 0) {
			throw new VelroniaException(unnamed.h.k(""));
		}

		String dom = null;
		// Is it an email or a domain?
		if (addr.indexOf(unnamed.h.k("")) >= 0) {
			String domain2Extract = addr;
			// Extract the domain part
			dom = extractDomain(domain2Extract);
		} else {
			dom = addr;
		}

		if (dom == null || dom.trim().length() == 0) {
			throw new VelroniaException (unnamed.h.k(""));
		}

		List<HostEntry> v = DnsResolver.fetchRecords(domain, dom);

		// An empty record list is reported as an exception rather than as an empty result.
		if (v.size() == 0) {
			throw new VelroniaException(unnamed.h.k("") + dom);
		}

		for (int i = 0; i < v.size(); i++) {
			String mxHost = v.get(i).toString();
			if (mxHost != null && mxHost.trim().length() > 0) {
				SmtpReply smtpInfo;
				try {
					smtpInfo = fetchServerInfo(mxHost, 25);
					serversFound.add(smtpInfo);
				} catch (Exception e) {
					System.out.println(unnamed.h.k("") + dom +
							unnamed.h.k("") + e.getMessage());
				}
			}
		}
		return serversFound;
	}

	/**
	 * Only the first three characters are parsed, so null, empty or non-numeric replies give
	 * RESULT_INVALID. The where argument does not affect the result.
	 */
	public int parseReplyCode(String reply, int where) {
		if (reply == null || reply.length() == 0) {
			return SmtpVerifier.RESULT_INVALID;
		}

		int iVal = 0;
		try {
			iVal = Integer.parseInt(reply.substring(0, 3));
		} catch (NumberFormatException e) {
			return SmtpVerifier.RESULT_INVALID;
		}
		// When the switch property is set and EnhancedSmtpCodeParser finds a valid enhanced code
		// of the persistent transient failure class, RESULT_GREYLISTED is returned before
		// lastReplyCode is updated.
		boolean reportGreylisting = System.getProperty(unnamed.h.k(""), "").equals(unnamed.h.k(""));
		EnhancedSmtpCodeParser smtpResponse = new EnhancedSmtpCodeParser(reply);
		if (reportGreylisting && smtpResponse.isValid() && smtpResponse.getClassType() == EnhancedSmtpCodeParser.ClassType.PERSISTENT_TRANSIENT_FAILURE) {
			return RESULT_GREYLISTED;
		}



		boolean bOk = false;
		lastReplyCode = iVal;
		// 250, 251, 451, 452 and 552 count as valid and 450, 530, 550, 551, 554 and 570 as
		// temporary. Every other code is invalid: with the switch off, "550 user unknown" gives
		// RESULT_TEMPORARY and "220 ready" gives RESULT_INVALID.
		switch (iVal) {
		case 250 : bOk = true; break;
		case 251 : bOk = true; break;
		case 451 :
			bOk = true;
			break;
		case 452 :
			bOk = true;
			break;
		case 552 :
			bOk = true;
			break;
		case 450 : return RESULT_TEMPORARY;
		case 530 :
			return RESULT_TEMPORARY;
		case 550 :
			return RESULT_TEMPORARY;
		case 551 : return RESULT_TEMPORARY;
		case 554 : return RESULT_TEMPORARY;
		case 570 : return RESULT_TEMPORARY;
		}
		return (bOk) ? RESULT_VALID : RESULT_INVALID;
	}

	/**
	 * Uses port 25; offline reaches verifyMailboxFull as ignoreGreylisting, so true skips the
	 * dummy-recipient probe.
	 */
	public int verifyAddress(String address, boolean offline) {
		return verifyEmail(address, 25, offline);
	}

	/**
	 * Intellgently determines the SMTP mail server and verifies that the given address represents
	 * a valid destination.
	 * @param addr email address
	 * @param port port on which the email server is running
	 * @param offline true to skip the dummy-recipient probe that follows the recipient check
	 * @return int
	 */
	public int verifyEmail(String addr, int port, boolean offline) {
		// An empty local part or domain is reported to the listener and returns RESULT_ERROR
		// without any network traffic.
		String dom = extractDomain(addr);

		String user = extractLocalPart(addr);
		if (dom == null || dom.trim().length() == 0
				|| user == null || user.trim().length() == 0) {
			onReceived(unnamed.h.k(""));
			return SmtpVerifier.RESULT_ERROR;
		}

		// Only the single host from resolveAddress is tried; an empty answer also returns
		// RESULT_ERROR.
		String mxHost = DnsResolver.resolveAddress(EMPTY, dom);
		if (mxHost == null || mxHost.trim().length() == 0) {
			onReceived(unnamed.h.k("") + dom);
			return SmtpVerifier.RESULT_ERROR;
		}
		return verifyMailboxWithSender(mxHost, addr, port, offline);
	}

	/**
	 * Passes a null sender, so verifyMailboxFull builds the sender from the static domain.
	 */
	public int verifyMailboxWithSender(String mxHost, String email, int port,
			boolean offline) {
		return verifyMailbox(mxHost, null, email, port, offline);
	}

	/**
	 * Verifies the given recipient on the given mail host.
	 * @param mxHost MX Host
	 * @param senderEmail Sender; the default sender is used when null
	 * @param recipEmail Recipient
	 * @return one of the RESULT_ codes
	 */
	 public int verifyMailbox(String mxHost, String senderEmail, String recipEmail, int port, boolean offline) {
		 // Catch-all probing and ignoreCache are both off on this path.
		 return verifyMailboxFull(mxHost, senderEmail, recipEmail, port, offline, false, false);
	 }

	/**
	 * When noHello is true the server's greeting is read into session.banner first; after a TLS
	 * upgrade it is false because no new greeting is sent. It returns RESULT_VALID if a stored
	 * line started with the keyword, and -1 otherwise.
	 */
	private int exchangeReplies(String dom, LineNumberReader reader, PrintWriter writer, boolean noHello) throws IOException {
		int result = -1;
		String reply;
		if (noHello) {
			reply = reader.readLine(); // Initial greeting
			onReceived(reply);
			session.banner = reply;
		}

		String pmtr = unnamed.h.k("") + dom + "\r\n";
		onSent(pmtr);
		writer.print(pmtr);
		writer.flush();
		// Stage becomes CONNECTED as soon as the greeting is written, before any reply is read.
		stage = STAGE_CONNECTED;

		while (true) {
			reply = reader.readLine();
			onReceived(reply);
			if (reply == null) {
				break;
			}

			if (reply.length() < 3) {
				break;
			}

			if (reply.startsWith("")) {
				pmtr = unnamed.h.k("") + dom + "\r\n";
				onSent(pmtr);
				writer.print(pmtr);
				writer.flush();
				continue;
			}

			if (reply.startsWith(unnamed.h.k(""))) {
				continue;
			}

			// Matching lines are stored without their four-character code prefix, so
			// "250-PIPELINING" becomes "PIPELINING".
			if (reply.startsWith(unnamed.h.k("")) || reply.startsWith(unnamed.h.k(""))) {
				String feature = reply.substring(4);
				session.replyLines.add(feature);
				// Only the first matching line sets the result; later lines cannot change it.
				if (result == -1 && feature.toUpperCase().startsWith(unnamed.h.k(""))){
					result = RESULT_VALID;
				}
			}
			// A space in the fourth position marks the last line of the reply and ends the
			// exchange.
			if (reply.charAt(3) != ' ') {
			} else {
				break;
			}
		}
		return result;
	}

	/**
	 * ignoreGreylisting skips the first dummy probe and verifyCatchAll adds a second one.
	 * ignoreCache makes both probes count as RESULT_TEMPORARY without contacting the server.
	 * Errors never propagate: any Throwable leaves RESULT_INVALID and is reported with the stage.
	 */
	public int verifyMailboxFull(String mxHost, String senderEmail, String recipEmail, int port, boolean ignoreGreylisting, boolean verifyCatchAll, boolean ignoreCache) {
		int result = SmtpVerifier.RESULT_INVALID;

		// senderDomain is taken from the recipient address and is used to build the dummy
		// recipients.
		String senderDomain = extractDomain(recipEmail);
		LoggingFW.log(10000, EMPTY, unnamed.h.k("") + recipEmail + unnamed.h.k("") + senderDomain);

		String localDomain = null;
		try {
			localDomain = InetAddress.getLocalHost().getHostName();
			if (localDomain.indexOf("") == -1)
				localDomain = localDomain + "" + SmtpVerifier.domain;
		} catch (UnknownHostException e) {
			localDomain = "";
		}

		LoggingFW.log(10000, EMPTY,
				unnamed.h.k("") + localDomain);

		Socket socket = null;
		LineNumberReader socketReader = null;
		PrintWriter socketWriter = null;
		// replyLines is replaced on every call so the capability queries see only this
		// conversation, but greylistResult and catchAllResult keep their earlier values unless a
		// probe runs.
		session.replyLines = new ArrayList<String>();
		session.host = mxHost;
		session.mailbox = EmailAddressUtil.getMailbox(recipEmail);
		// The unencrypted socket, kept so it can be closed after a TLS upgrade
		Socket plainSocket = null;
		try {
			socket = new Socket(mxHost, port);
			socket.setSoTimeout(10000);
			socketReader = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
			socketWriter = new PrintWriter(new BufferedOutputStream(
					socket.getOutputStream()));

			int ehloResult = exchangeReplies(localDomain, socketReader, socketWriter, true);

			// See if we need to switch to TLS
			boolean startTls = ehloResult == RESULT_VALID;
			if (startTls) {
				SSLSocketFactory factory = createTrustAllSocketFactory();
				String pmtr = unnamed.h.k("");
				onSent(pmtr);
				socketWriter.print(pmtr);
				socketWriter.flush();
				String reply = socketReader.readLine();
				onReceived(reply);
				// We shall ignore this message
				plainSocket = socket;
				SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket,
						socket.getInetAddress().getHostAddress(), socket.getPort(), true);
				sslSocket.setUseClientMode(true);
				socket = sslSocket;
				socket.setSoTimeout(10000);

				// The old reader and writer wrap the plain streams, so they must be replaced or
				// later commands would bypass TLS.
				socketReader = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
				socketWriter = new PrintWriter(new BufferedOutputStream(
						socket.getOutputStream()));

				onSent(unnamed.h.k(""));
				exchangeReplies(localDomain, socketReader, socketWriter, false);
			}

			String mailFromResp;
			String pmtr;
			// Without a sender address the default sender is built from the static domain.
			if (senderEmail == null) {
				pmtr = unnamed.h.k("") + SmtpVerifier.domain + unnamed.h.k("");
			} else {
				pmtr = unnamed.h.k("") + senderEmail + unnamed.h.k("");
			}
			stage = STAGE_HELO_SENT;
			onSent(pmtr);
			socketWriter.print(pmtr);
			socketWriter.flush();
			mailFromResp = socketReader.readLine();

			onReceived(mailFromResp);
			// A greylisted reply returns at once and skips the closing command. Only RESULT_VALID
			// goes on to the recipient; any other code becomes the final result, so "550" here
			// yields RESULT_TEMPORARY.
			int iResult = parseReplyCode(mailFromResp, 1);
			if (iResult == RESULT_GREYLISTED) {
				return iResult;
			}
			if (iResult == RESULT_VALID) {
				pmtr = unnamed.h.k("") + recipEmail + unnamed.h.k("");
				onSent(pmtr);
				socketWriter.print(pmtr);
				socketWriter.flush();
				stage = STAGE_RCPT_SENT;

				String rcptResp;

				rcptResp = socketReader.readLine();

				onReceived(rcptResp);

				// This parse also updates lastReplyCode, so it now reflects the real recipient
				// unless a probe runs afterwards.
				iResult = parseReplyCode(rcptResp, 2);
				if (iResult == RESULT_GREYLISTED) {
					return iResult;
				}
				// If a made-up recipient is also accepted, acceptance says nothing about the real
				// one, so the result becomes RESULT_UNKNOWN whatever the real reply was. For
				// example, real "550" plus dummy "250" gives RESULT_UNKNOWN and sets
				// greylistResult to 1.
				if (!ignoreGreylisting) {
					// Try with a dummy address
					int probeResult;
					// Counting the probe as temporary sets greylistResult to 0 and leaves the real
					// result unchanged.
					if (ignoreCache) {
						probeResult = RESULT_TEMPORARY;
					} else {
						pmtr = unnamed.h.k("") + senderDomain + unnamed.h.k("");
						onSent(pmtr);
						socketWriter.print(pmtr);
						socketWriter.flush();
						rcptResp = socketReader.readLine();
						onReceived(rcptResp);
						probeResult = parseReplyCode(rcptResp, 2);
					}

					if (probeResult == RESULT_VALID) {
						iResult = RESULT_UNKNOWN;
						session.greylistResult = 1;
					} else {
						session.greylistResult = 0;
					}
				}

				if (verifyCatchAll) {
					// Check with a dummy address
					int probeResult;
					if (ignoreCache) {
						probeResult = RESULT_TEMPORARY;
					} else {
						pmtr = unnamed.h.k("") + senderDomain + unnamed.h.k("");
						onSent(pmtr);
						socketWriter.print(pmtr);
						socketWriter.flush();
						rcptResp = socketReader.readLine();
						onReceived(rcptResp);
						probeResult = parseReplyCode(rcptResp, 2);
					}
					// Unlike the first probe, this one only records catchAllResult and never
					// changes the returned result.
					session.catchAllResult = (probeResult == RESULT_VALID) ? 1 : 0;
				}
			}

			// The result is assigned only after the closing command is written, so an exception at
			// any earlier step leaves RESULT_INVALID.
			pmtr = unnamed.h.k("");
			onSent(pmtr);
			socketWriter.print(pmtr);
			socketWriter.flush();
			stage = STAGE_DATA_DONE;
			result = iResult;

		} catch (Throwable e) {
			LoggingFW.log(10000, this, e.getMessage());
			// The failure goes to the listener as a received message together with the stage
			// reached, instead of being thrown.
			onReceived(unnamed.h.k("") + e.getMessage() + unnamed.h.k("") + stage);
		}
		finally {
			// Runs after early returns too; close failures are swallowed so the computed result is
			// still returned.
			try {
				if (socketReader != null) {
					socketReader.close();
				}
				if (socketWriter != null) {
					socketWriter.close();
				}
				if (socket != null) {
					socket.close();
				}
				if (plainSocket != null && !plainSocket.isClosed()) {
					plainSocket.close();
				}
			} catch (Throwable e) {
			}
		}
		return result;
	}

	/**
	 * Accepts an IP literal, which is used directly, or a name resolved through DnsResolver. It
	 * uses a 30 second timeout instead of 10. It returns true only for RESULT_VALID, false for
	 * temporary or other non-invalid codes, and throws for RESULT_INVALID.
	 */
	public boolean verifyAddressOnHost(String recipEmailIdOrIp, int port) throws VelroniaException {
		if (recipEmailIdOrIp == null || recipEmailIdOrIp.trim().length() == 0) {
			throw new VelroniaException(unnamed.h.k(""));
		}

		String mxHost;

		if (TGlob.isValidIP(recipEmailIdOrIp)) {
			mxHost = recipEmailIdOrIp;
		} else {
			mxHost = DnsResolver.resolveAddress(EMPTY, recipEmailIdOrIp);
		}

		if (mxHost == null || mxHost.trim().length() == 0) {
			throw new VelroniaException(unnamed.h.k("") + recipEmailIdOrIp);
		}

		String pmtr;

		// Determine our domain
		String localDomain = null;
		try {
			localDomain = InetAddress.getLocalHost().getHostName();
			if (localDomain.indexOf("") == -1)
				localDomain = localDomain + "" + SmtpVerifier.domain;
		} catch (UnknownHostException e) {
			localDomain = "";
		}

		Socket socket;
		LineNumberReader socketReader;
		PrintWriter socketWriter;
		String reply;
		int iResult;

		try {
			socket = new Socket(mxHost, port);
			socket.setSoTimeout(30000);
			socketReader = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
			socketWriter = new PrintWriter(new BufferedOutputStream(
					socket.getOutputStream()));

			reply = socketReader.readLine(); // Initial greeting
			onReceived(reply);

			pmtr = unnamed.h.k("") + localDomain + "\r\n";
			onSent(pmtr);
			socketWriter.print(pmtr);
			socketWriter.flush();

			// Same greeting loop as exchangeReplies, but the reply lines are not stored in
			// session.
			while (true) {
				reply = socketReader.readLine();
				onReceived(reply);
				if (reply == null) {
					break;
				}

				if (reply.length() < 3) {
					break;
				}

				if (reply.startsWith(unnamed.h.k(""))) {
					pmtr = unnamed.h.k("") + localDomain + "\r\n";
					onSent(pmtr);
					socketWriter.print(pmtr);
					socketWriter.flush();
					continue;
				}

				if (reply.startsWith(unnamed.h.k(""))) {
					continue;
				}

				if (reply.charAt(3) != ' ') {
				} else {
					break;
				}
			}

			pmtr = unnamed.h.k("") + SmtpVerifier.domain + unnamed.h.k("");
			onSent(pmtr);
			socketWriter.print(pmtr);
			socketWriter.flush();
			// The sender reply is read and passed to the listener, but it is not checked before
			// the recipient command.
			reply = socketReader.readLine();
			onReceived(reply);

			pmtr = unnamed.h.k("");
			onSent(pmtr);
			socketWriter.print(pmtr);
			socketWriter.flush();

			String rcptResponse = socketReader.readLine();
			onReceived(rcptResponse);

			iResult = parseReplyCode(rcptResponse, 2);
			boolean result = iResult == RESULT_VALID;

			// Write
			pmtr = unnamed.h.k("");
			onSent(pmtr);
			socketWriter.print(pmtr);
			socketWriter.flush();

			socketReader.close();
			socketWriter.close();
			socket.close();

			// The connection is already closed by the time an invalid recipient is reported, and
			// the exception carries the server's reply text.
			if (iResult == RESULT_INVALID) {
				throw new VelroniaException(unnamed.h.k("") + rcptResponse);
			}
			return result;
		} catch (IOException e) {
			throw new VelroniaException(unnamed.h.k("") + e.getMessage(), e);
		}
	}

	/**
	 * Extracts the Domain Name out of the given email address. Returns a blank String if the address
	 * is null or invalid.
	 * @param addr
	 * @return String
	 */
	public static String extractDomain(String addr) {
		// Returns the text after the first separator; a missing separator or a trailing one yields
		// an empty string, which verifyEmail and lookupAllHosts treat as missing.
		if (addr == null || addr.trim().length() == 0) {
			return "";
		}
		int i = addr.indexOf(unnamed.h.k(""));
		if (i < 0) {
			return "";
		}
		return addr.substring(i + 1, addr.length());
	}

	/**
	 * Returns the text before the first separator, so a leading separator gives an empty local
	 * part.
	 */
	public static String extractLocalPart(String addr) {
		if (addr == null || addr.trim().length() == 0) {
			return "";
		}
		int i = addr.indexOf(unnamed.h.k(""));
		if (i < 0) {
			return "";
		}
		return addr.substring(0, i);
	}

	public int getLastReplyCode() {
		return lastReplyCode;
	}

	/**
	 * Uses port 25 with the dummy-recipient probe enabled.
	 */
	public int verifyRecipient(String address) {
		return verifyEmail(address, 25, false);
	}

	public int verifyRecipientOnPort(String address, int port) {
		return verifyEmail(address, port, false);
	}

	// Server details and capabilities collected during a session
	public static class SmtpReply {
		public String host;
		/**
		 * fetchServerInfo stores full lines including the reply code here, while exchangeReplies
		 * stores them with the first four characters removed.
		 */
		public List<String> replyLines = new ArrayList<String>(10);
		// Result of the first dummy-recipient probe: 1 accepted, 0 not, -1 not run
		public int greylistResult = -1;
		// Result of the catch-all dummy-recipient probe: 1 accepted, 0 not, -1 not run
		public int catchAllResult = -1;
		/**
		 * The first line read after connecting, before any command is sent.
		 */
		public String banner;
		public String mailbox;
	}

	/**
	 * Reads entries from a fixed input file, looks up every mail host for each with
	 * lookupAllHosts, and writes the entry, host and banner as a tab-separated line to a fixed
	 * output file and to the console. A failed lookup is printed and processing moves on.
	 */
	public static void verifyFileEntries(String[] args) {
		SmtpVerifier smtpv = new SmtpVerifier(null);
		List<String> l = new ArrayList<String>(10);
		File fi = new File(unnamed.h.k(""));
		PrintWriter pr;
		try {
			// Autoflush is on, so each println reaches the file immediately.
			pr = new PrintWriter(new FileWriter(unnamed.h.k("")), true);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		// Fills the list with the file's lines; each line is trimmed before use.
		TGlob.fillSetWithFileEntries(l, fi);

		for (int i = 0; i < l.size(); i++) {
			String line = l.get(i).toString().trim();
			if (line.indexOf("") != -1) {
				try {
					List<SmtpReply> v = smtpv.lookupAllHosts(EMPTY, line);
					for (int j = 0; j < v.size(); j++) {
						SmtpReply smtpInfo = v.get(j);
						String reply = line + "\t" + smtpInfo.host + "\t" + smtpInfo.banner;
						pr.println(reply);
						System.out.println(reply);
					}
				} catch (Exception e) {
					System.out.println(unnamed.h.k("") + line + unnamed.h.k("") + e.getMessage());
				}
			}
		}
		pr.flush();
		pr.close();
		if (System.currentTimeMillis() > 0) {
			return;
		}

		smtpv.verifyRecipient(unnamed.h.k(""));
		int iRet = smtpv.verifyRecipient(unnamed.h.k(""));
		System.out.println(unnamed.h.k("") + iRet);
		try {
			if (smtpv.verifyAddressOnHost(unnamed.h.k(""), 25)) {
				System.out.println(unnamed.h.k(""));
			} else {
				System.out.println(unnamed.h.k(""));
			}
		} catch (VelroniaException e1) {
			System.out.println(e1.getMessage());
		}
	}

	/**
	 * Uses a null listener, so the conversations are only logged, and it prints the result code of
	 * two fixed recipient checks.
	 */
	public static void main(String[] args) {
		SmtpVerifier smtpv = new SmtpVerifier(null);
		int iRet = smtpv.verifyRecipient(unnamed.h.k(""));
		System.out.println(unnamed.h.k("") + iRet);
		iRet = smtpv.verifyRecipient(unnamed.h.k(""));
		System.out.println(unnamed.h.k("") + iRet);
	}
}
