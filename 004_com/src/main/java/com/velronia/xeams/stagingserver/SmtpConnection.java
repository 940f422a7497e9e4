package com.velronia.xeams.stagingserver;

import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.rulesengine.RuleContext;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.OutboundQueue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.internet.MailDateFormat;

/**
 * One SMTP session of the staging server, accepted by {@link ListenerServer} on its primary (pid 1), secondary (2) or
 * SSL (3) port. Recipients are admitted by {@link RelayPermissionChecker}; a message received with DATA goes through the
 * rules engine of its profile, which files it and delivers it to local users; unless the engine judged it junk, it is
 * then routed to the outbound queue for the recipients who are not local users. The static members hand messages the server composes itself
 * to the outbound queue.
 */
public class SmtpConnection implements Runnable {

	private static final AtomicInteger activeConnections = new AtomicInteger();

	private final Socket socket;
	private final short pid;
	private InputStream in;
	private OutputStream out;
	private String hostName;
	private String helo;
	private String sender;
	private final List<String> recipients = new ArrayList<String>();

	public SmtpConnection(Socket socket, short pid) {
		this.socket = socket;
		this.pid = pid;
	}

	public static void resetActiveConnections() {
		activeConnections.set(0);
	}

	public static int getActiveConnections() {
		return activeConnections.get();
	}

	/** Runs the session on a thread of its own. */
	public void start3() {
		Thread thread = new Thread(this, "SMTP " + socket.getInetAddress().getHostAddress());
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		activeConnections.incrementAndGet();
		try {
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			converse();
		} catch (IOException e) {
			LoggingFW.log(20000, this, "SMTP session with " + socket.getInetAddress().getHostAddress() + " ended: " + e.getMessage());
		} finally {
			activeConnections.decrementAndGet();
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void converse() throws IOException {
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			hostName = "localhost";
		}
		reply("220 " + hostName + " ESMTP");
		String line;
		while ((line = readLine()) != null) {
			int sp = line.indexOf(' ');
			String verb = (sp < 0 ? line : line.substring(0, sp)).toUpperCase();
			String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
			if (verb.equals("HELO") || verb.equals("EHLO")) {
				helo = arg;
				reset();
				reply(verb.equals("EHLO") ? "250-" + hostName + "\r\n250 8BITMIME" : "250 " + hostName);
			} else if (verb.equals("MAIL")) {
				if (helo == null) {
					reply("503 5.5.1 Send HELO or EHLO first");
				} else if (!arg.toUpperCase().startsWith("FROM:")) {
					reply("501 5.5.4 Syntax: MAIL FROM:<address>");
				} else {
					reset();
					sender = address(arg.substring(5));
					if (SenderBlocklist.getInstance().isBlocked(sender, false) == 1) {
						sender = null;
						reply("550 5.7.1 Sender rejected");
					} else {
						reply("250 2.1.0 OK");
					}
				}
			} else if (verb.equals("RCPT")) {
				if (sender == null) {
					reply("503 5.5.1 Send MAIL first");
				} else if (!arg.toUpperCase().startsWith("TO:")) {
					reply("501 5.5.4 Syntax: RCPT TO:<address>");
				} else {
					String recipient = address(arg.substring(3));
					StringBuffer responseText = new StringBuffer();
					if (RelayPermissionChecker.getInstance().isRecipientAllowed(sender, recipient,
							socket.getInetAddress().getHostAddress(), responseText, true)) {
						recipients.add(recipient);
						reply("250 2.1.5 OK");
					} else {
						reply("550 5.7.1 <" + recipient + "> rejected " + responseText);
					}
				}
			} else if (verb.equals("DATA")) {
				if (recipients.isEmpty()) {
					reply("503 5.5.1 Send RCPT first");
				} else {
					reply("354 End data with <CR><LF>.<CR><LF>");
					reply(receive(readData()));
					reset();
				}
			} else if (verb.equals("RSET")) {
				reset();
				reply("250 2.0.0 OK");
			} else if (verb.equals("NOOP")) {
				reply("250 2.0.0 OK");
			} else if (verb.equals("QUIT")) {
				reply("221 2.0.0 " + hostName + " closing connection");
				return;
			} else {
				reply("502 5.5.2 Command not implemented");
			}
		}
	}

	/** Runs the message through the rules engine of its profile and routes it on; returns the SMTP reply. */
	private String receive(byte[] data) {
		String clientIp = socket.getInetAddress().getHostAddress();
		String received = "Received: from " + helo + " ([" + clientIp + "])\r\n\tby " + hostName + " with ESMTP; "
				+ new MailDateFormat().format(new java.util.Date()) + "\r\n";
		MailMessage message = new MailMessage(TGlob.addByteArray(received.getBytes(StandardCharsets.ISO_8859_1), data));
		message.setEnvelopeFrom(sender);
		message.setSender(sender);
		message.setRecipients(new ArrayList<String>(recipients));
		message.setClientIp(clientIp);
		message.setRemoteHost(socket.getInetAddress().getHostName());
		message.setHeloName(helo);
		message.setDirection((byte) 1);
		message.setTlsActive(pid == 3);

		EmailCheckResult result = new EmailCheckResult();
		int profile = AppConfig.getInstance().isMultiDomain() ? ProfileSelectorRegistry.getInstance().matchMessage(message) : 1;
		RulesEngine engine = RulesRegistry.getInstance().getRuleSet(profile);
		engine.processMessage(message, result);
		if (result.getMsgType() == 0) {
			// junk: the engine has filed it; it is refused only when the engine gave the SMTP answer, and never relayed
			return result.getSmtpErrorMsg().length() > 0 ? "550 5.7.1 " + result.getSmtpErrorMsg() : "250 2.0.0 OK";
		}

		List<String> remote = new ArrayList<String>();
		for (String recipient : recipients) {
			if (AppConfig.getInstance().getServerType() == 2 || UserRepository.getInstance().resolveUser(recipient) == null) {
				remote.add(recipient);
			}
		}
		byte[] bytes = result.getModifiedBody() != null ? result.getModifiedBody() : message.getRawBytes();
		deliverMessage(remote, bytes, message);
		return "250 2.0.0 OK";
	}

	/** Routes the message to each recipient through the outbound queue. */
	public static void deliverMessage(List<String> recipients, byte[] message, RuleContext context) {
		for (String recipient : recipients) {
			LoggingFW.log(10000, SmtpConnection.class.getName(), "Routing a message from " + context.getMailFrom() + " to " + recipient);
			OutboundQueue.getInstance().routeMessage(new MailMessage2(message), recipient, false);
		}
	}

	/** Delivers a message of the distribution list address to its members, local users in their mailboxes. */
	public static void deliverToRecipients(List<String> recipients, byte[] message, MailMessage context, String address) {
		for (String recipient : recipients) {
			LoggingFW.log(10000, SmtpConnection.class.getName(), "Delivering a message of " + address + " to " + recipient);
			OutboundQueue.getInstance().routeMessage(new MailMessage2(message), recipient, true);
		}
	}

	/** The postmaster and the administrator's address always receive mail. */
	public static boolean isTrustedSender(String recipient) {
		String local = recipient.indexOf('@') < 0 ? recipient : recipient.substring(0, recipient.indexOf('@'));
		return local.equalsIgnoreCase("postmaster") || recipient.equalsIgnoreCase(AppConfig.getInstance().getAdminEmail());
	}

	private void reset() {
		sender = null;
		recipients.clear();
	}

	private void reply(String text) throws IOException {
		out.write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** A line without its CRLF, or null at the end of the stream. */
	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream(128);
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				byte[] b = line.toByteArray();
				int n = b.length > 0 && b[b.length - 1] == '\r' ? b.length - 1 : b.length;
				return new String(b, 0, n, StandardCharsets.ISO_8859_1);
			}
			line.write(c);
		}
		return line.size() > 0 ? line.toString("ISO-8859-1") : null;
	}

	/** The message up to the line holding a single dot, with the leading dot of other lines removed. */
	private byte[] readData() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream(4096);
		String line;
		while ((line = readLine()) != null && !line.equals(".")) {
			if (line.startsWith(".")) {
				line = line.substring(1);
			}
			data.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		if (line == null) {
			throw new IOException("connection closed during DATA");
		}
		return data.toByteArray();
	}

	private static String address(String text) {
		text = text.trim();
		int lt = text.indexOf('<');
		int gt = text.indexOf('>', lt + 1);
		if (lt >= 0 && gt > lt) {
			return text.substring(lt + 1, gt).trim();
		}
		int sp = text.indexOf(' ');
		return sp < 0 ? text : text.substring(0, sp);
	}
}
