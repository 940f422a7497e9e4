package com.velronia.commons.util.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks an email address by asking the domain's mail servers (MX records, port 25) whether they
 * take it as a recipient, and collects the greeting of each server of a domain. The SMTP lines go
 * to the viewer when one is given.
 */
public class EmailValidator {
	public static final int ERROR = 0;
	public static final int VALID = 1;
	public static final int BAD_USER = 2;
	public static final int BAD_DOMAIN = 3;
	public static final int ACCEPTED_UNCONFIRMED = 4;

	/** One mail server of a domain and the first line it greets with */
	public static class SMTPServerInfo {
		public String ipAddress;
		public String greeting;
	}

	private final EmailValidationViewer viewer;
	private int port = Integer.getInteger("email.validator.smtp.port", 25);
	private int timeout = 15000;

	public EmailValidator(EmailValidationViewer viewer) {
		this.viewer = viewer;
	}

	/** @return the greeting of each MX server of the domain */
	public List<SMTPServerInfo> getSMTPServerInfo(String dnsServer, String domain) throws IOException {
		List<SMTPServerInfo> answer = new ArrayList<SMTPServerInfo>();
		for (MXRecord mx : DNSLookup.getAllIpFromMXRecord(dnsServer, domain)) {
			SMTPServerInfo info = new SMTPServerInfo();
			info.ipAddress = mx.getIp();
			try (Socket s = connect(mx.getIp())) {
				info.greeting = readReply(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)));
			}
			answer.add(info);
		}
		return answer;
	}

	/**
	 * @return VALID when a server takes the address, ACCEPTED_UNCONFIRMED when it would take any
	 *         address, BAD_USER when it refuses it, BAD_DOMAIN when the domain has no mail server,
	 *         ERROR when no server could be asked
	 */
	public int checkEmail(String email) {
		int at = email == null ? -1 : email.lastIndexOf('@');
		if (at <= 0 || at == email.length() - 1) return BAD_DOMAIN;
		List<MXRecord> servers = DNSLookup.getAllIpFromMXRecord(null, email.substring(at + 1));
		if (servers == null || servers.isEmpty()) return BAD_DOMAIN;
		for (MXRecord mx : servers) {
			try (Socket s = connect(mx.getIp())) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
				if (!readReply(in).startsWith("2")) continue;
				if (!command(out, in, "HELO " + java.net.InetAddress.getLocalHost().getHostName()).startsWith("2")) continue;
				if (!command(out, in, "MAIL FROM:<>").startsWith("2")) continue;
				String reply = command(out, in, "RCPT TO:<" + email + ">");
				int result;
				if (reply.startsWith("2")) {
					String other = command(out, in, "RCPT TO:<no-such-user-" + System.currentTimeMillis() + email.substring(at) + ">");
					result = other.startsWith("2") ? ACCEPTED_UNCONFIRMED : VALID;
				} else if (reply.startsWith("55")) {
					result = BAD_USER;
				} else {
					continue;
				}
				command(out, in, "QUIT");
				return result;
			} catch (IOException e) {
				if (viewer != null) viewer.receivedFromServer("Error with " + mx.getIp() + ": " + e.getMessage());
			}
		}
		return ERROR;
	}

	private Socket connect(String host) throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), timeout);
		s.setSoTimeout(timeout);
		return s;
	}

	private String command(Writer out, BufferedReader in, String line) throws IOException {
		if (viewer != null) viewer.sentToServer(line);
		out.write(line + "\r\n");
		out.flush();
		return readReply(in);
	}

	/** @return the reply's lines; the first three characters are its code */
	private String readReply(BufferedReader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		do {
			line = in.readLine();
			if (line == null) throw new IOException("Connection closed by the server");
			sb.append(line).append("\r\n");
			if (viewer != null) viewer.receivedFromServer(line);
		} while (line.length() > 3 && line.charAt(3) == '-');
		return sb.toString().trim();
	}
}
