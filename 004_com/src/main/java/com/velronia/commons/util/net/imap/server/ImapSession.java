package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One IMAP4rev1 connection accepted by {@link ImapServer}: reads the client's tagged commands from the socket and answers
 * them from the {@link MailStore} the server resolved for the client's address, which holds the logged-in user and the
 * selected folder. STARTTLS turns the plain socket into a TLS one when the store allows it.
 */
public class ImapSession extends Thread {

	private static final String FLAGS = "(\\Answered \\Flagged \\Deleted \\Seen \\Draft)";

	private static final AtomicInteger activeCount = new AtomicInteger();

	private Socket socket;
	private final MailStore store;
	private final boolean ssl;
	private boolean tls;
	private InputStream in;
	private OutputStream out;
	private boolean loggedIn;
	private String selected;
	private long exists;

	public ImapSession(Socket socket, MailStore store, boolean ssl) {
		this.socket = socket;
		this.store = store;
		this.ssl = ssl;
		setName("IMAP " + socket.getInetAddress().getHostAddress());
		setDaemon(true);
	}

	/** The number of sessions connected now. */
	public static int getActiveCount() {
		return activeCount.get();
	}

	@Override
	public void run() {
		activeCount.incrementAndGet();
		try {
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			if (store == null) {
				send("* BYE no mailbox store");
				return;
			}
			send("* OK IMAP4rev1 ready");
			String line;
			while ((line = readLine()) != null) {
				if (!handle(line)) {
					break;
				}
			}
		} catch (IOException e) {
			LoggingFW.log(20000, this, "IMAP session ended: " + e.getMessage());
		} finally {
			activeCount.decrementAndGet();
			if (store != null) {
				store.expunge();
				store.flush();
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Answers one command line; false once the client logged out. */
	private boolean handle(String line) throws IOException {
		List<String> args = parse(line);
		if (args.size() < 2) {
			send("* BAD missing command");
			return true;
		}
		String tag = args.get(0);
		String command = args.get(1).toUpperCase();
		boolean uid = false;
		if (command.equals("UID") && args.size() > 2) {
			uid = true;
			args.remove(1);
			command = args.get(1).toUpperCase();
		}
		List<String> a = args.subList(2, args.size());

		if (command.equals("CAPABILITY")) {
			send("* CAPABILITY IMAP4rev1 " + (!tls && !ssl && store.isConnected() ? "STARTTLS " : "") + store.getNamespace(tls || ssl).trim());
		} else if (command.equals("NOOP") || command.equals("CHECK")) {
			store.checkpoint();
		} else if (command.equals("LOGOUT")) {
			send("* BYE logging out");
			send(tag + " OK LOGOUT completed");
			return false;
		} else if (command.equals("STARTTLS")) {
			if (tls || ssl || !store.isConnected()) {
				send(tag + " NO STARTTLS not available");
				return true;
			}
			send(tag + " OK begin TLS negotiation");
			SSLSocket s = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket,
					socket.getInetAddress().getHostAddress(), socket.getPort(), true);
			s.setUseClientMode(false);
			s.startHandshake();
			socket = s;
			in = new BufferedInputStream(s.getInputStream());
			out = s.getOutputStream();
			tls = true;
			return true;
		} else if (command.equals("LOGIN") && a.size() == 2) {
			loggedIn = store.copyFolder(a.get(0), a.get(1), socket.getInetAddress().getHostAddress(), false);
			if (!loggedIn) {
				send(tag + " NO LOGIN failed");
				return true;
			}
		} else if (!loggedIn) {
			send(tag + " BAD log in first");
			return true;
		} else if ((command.equals("SELECT") || command.equals("EXAMINE")) && a.size() == 1) {
			exists = store.getSize(a.get(0));
			if (exists < 0) {
				selected = null;
				send(tag + " NO no such folder");
				return true;
			}
			selected = a.get(0);
			send("* " + exists + " EXISTS");
			send("* 0 RECENT");
			send("* FLAGS " + FLAGS);
			send("* OK [UIDVALIDITY 1] UIDs valid");
			send(tag + " OK [" + (command.equals("SELECT") ? "READ-WRITE" : "READ-ONLY") + "] " + command + " completed");
			return true;
		} else if ((command.equals("LIST") || command.equals("LSUB")) && a.size() == 2) {
			List<FolderInfo> folders = command.equals("LIST") ? store.listMailboxes(a.get(0), a.get(1))
					: store.listSubscribedFolders(a.get(0), a.get(1));
			for (FolderInfo f : folders) {
				send("* " + command + " (" + ((f.getFlags() & 1) != 0 ? "\\Noselect" : "") + ") \"/\" \"" + f.getName() + "\"");
			}
		} else if (command.equals("STATUS") && a.size() == 2) {
			StringBuilder sb = new StringBuilder();
			for (String item : items(a.get(1))) {
				sb.append(sb.length() == 0 ? "" : " ").append(item.toUpperCase()).append(' ').append(store.getMessageCount(a.get(0), item));
			}
			send("* STATUS \"" + a.get(0) + "\" (" + sb + ")");
		} else if (command.equals("CREATE") && a.size() == 1) {
			return done(tag, command, store.getOwner(a.get(0)));
		} else if (command.equals("DELETE") && a.size() == 1) {
			return done(tag, command, store.getDirectory(a.get(0)));
		} else if (command.equals("RENAME") && a.size() == 2) {
			return done(tag, command, store.getHeader4(a.get(0), a.get(1)));
		} else if (command.equals("SUBSCRIBE") || command.equals("UNSUBSCRIBE")) {
			// every folder is subscribed
		} else if (command.equals("APPEND") && a.size() >= 2) {
			List<String> flags = a.size() > 2 && a.get(1).startsWith("(") ? items(a.get(1)) : new ArrayList<String>();
			store.storeFlags(a.get(0), a.get(a.size() - 1), flags);
		} else if (selected == null) {
			send(tag + " BAD select a folder first");
			return true;
		} else if (command.equals("FETCH") && a.size() >= 2) {
			for (long[] range : ranges(a.get(0), uid)) {
				for (BodyPart3 part : store.fetchMessages(range[0], range[1], uid)) {
					fetch(part, String.join(" ", a.subList(1, a.size())), uid);
				}
			}
		} else if (command.equals("STORE") && a.size() >= 3) {
			String mode = a.get(1).toUpperCase();
			boolean add = !mode.startsWith("-");
			List<String> flags = items(String.join(" ", a.subList(2, a.size())));
			for (long[] range : ranges(a.get(0), uid)) {
				for (BodyPart3 part : store.fetchMessagesWithFields(range[0], range[1], add, flags, uid, false)) {
					if (!mode.endsWith(".SILENT")) {
						send("* " + part.getTimestamp() + " FETCH (FLAGS (" + String.join(" ", flags) + ")"
								+ (uid ? " UID " + part.getModified() : "") + ")");
					}
				}
			}
		} else if (command.equals("COPY") && a.size() == 2) {
			for (long[] range : ranges(a.get(0), uid)) {
				store.countMessages(a.get(1), range[0], range[1], uid);
			}
		} else if (command.equals("SEARCH")) {
			StringBuilder sb = new StringBuilder("* SEARCH");
			for (long n : store.search(selected, new SearchCriteria(String.join(" ", a)), uid)) {
				sb.append(' ').append(n);
			}
			send(sb.toString());
		} else if (command.equals("EXPUNGE") || command.equals("CLOSE")) {
			List<Integer> removed = store.getUids();
			if (command.equals("EXPUNGE")) {
				for (int i = removed.size() - 1; i >= 0; i--) {
					send("* " + removed.get(i) + " EXPUNGE");
				}
			} else {
				store.reset();
				selected = null;
			}
		} else {
			send(tag + " BAD unknown command");
			return true;
		}
		send(tag + " OK " + command + " completed");
		return true;
	}

	/** Answers a command whose store call gives null on success or the reason it failed. */
	private boolean done(String tag, String command, String error) throws IOException {
		send(tag + (error == null ? " OK " + command + " completed" : " NO " + error));
		return true;
	}

	/** Writes one FETCH response with the items asked for. */
	private void fetch(BodyPart3 part, String what, boolean uid) throws IOException {
		byte[] message = part.readContent();
		if (message == null) {
			return;
		}
		String spec = what.toUpperCase();
		if (spec.startsWith("(") && spec.endsWith(")")) {
			spec = spec.substring(1, spec.length() - 1);
		}
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		List<String> done = new ArrayList<String>();
		if (uid) {
			done.add("UID " + part.getModified());
		}
		int pos = 0;
		while (pos < spec.length()) {
			int end = pos;
			int depth = 0;
			while (end < spec.length() && (spec.charAt(end) != ' ' || depth > 0)) {
				char c = spec.charAt(end);
				depth += c == '[' || c == '(' ? 1 : c == ']' || c == ')' ? -1 : 0;
				end++;
			}
			String item = spec.substring(pos, end);
			pos = end + 1;
			if (item.equals("ALL") || item.equals("FAST") || item.equals("FULL")) {
				item = "FLAGS";
			}
			if (item.equals("UID")) {
				if (!uid) {
					done.add("UID " + part.getModified());
				}
			} else if (item.equals("FLAGS")) {
				done.add("FLAGS (" + (part.getTokens() == null ? "" : String.join(" ", part.getTokens())) + ")");
			} else if (item.equals("RFC822.SIZE")) {
				done.add("RFC822.SIZE " + message.length);
			} else if (item.equals("INTERNALDATE")) {
				done.add("INTERNALDATE \"" + new java.text.SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", java.util.Locale.US)
						.format(new java.util.Date(new java.io.File(new String(part.path)).lastModified())) + "\"");
			} else if (item.equals("ENVELOPE") || item.equals("BODYSTRUCTURE") || item.equals("BODY")) {
				ImapBodyStructure bs = new ImapBodyStructure();
				try {
					bs.parseMessage(MimeMessageUtils.parseMimeMessage(new ByteArrayInputStream(message)));
					done.add(item + " " + (item.equals("ENVELOPE") ? bs.getSubject2() : bs.getBody(item.equals("BODYSTRUCTURE"))));
				} catch (Exception e) {
					LoggingFW.log(30000, this, "cannot parse the message: " + e.getMessage());
				}
			} else if (item.startsWith("RFC822") || item.startsWith("BODY")) {
				byte[] data = section(message, item);
				String name = item.replace(".PEEK", "");
				int lt = name.indexOf('<');
				done.add(name.substring(0, lt < 0 ? name.length() : lt) + " {" + data.length + "}\r\n" + new String(data, StandardCharsets.ISO_8859_1));
			}
		}
		response.write(("* " + part.getTimestamp() + " FETCH (" + String.join(" ", done) + ")\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(response.toByteArray());
		out.flush();
	}

	/** The part of the message a BODY[...] or RFC822 item names. */
	private static byte[] section(byte[] message, String item) {
		String text = new String(message, StandardCharsets.ISO_8859_1);
		int split = text.indexOf("\r\n\r\n");
		String header = split < 0 ? text : text.substring(0, split + 4);
		String body = split < 0 ? "" : text.substring(split + 4);
		String section = item.indexOf('[') < 0 ? "" : item.substring(item.indexOf('[') + 1, item.lastIndexOf(']'));
		if (item.equals("RFC822.HEADER") || section.equals("HEADER")) {
			return header.getBytes(StandardCharsets.ISO_8859_1);
		}
		if (item.equals("RFC822.TEXT") || section.equals("TEXT")) {
			return body.getBytes(StandardCharsets.ISO_8859_1);
		}
		if (section.startsWith("HEADER.FIELDS")) {
			boolean not = section.startsWith("HEADER.FIELDS.NOT");
			List<String> names = items(section.substring(section.indexOf('(')));
			StringBuilder sb = new StringBuilder();
			try {
				InternetHeaders headers = new InternetHeaders(new ByteArrayInputStream(message));
				for (Enumeration<?> e = headers.getAllHeaders(); e.hasMoreElements();) {
					Header h = (Header) e.nextElement();
					if (names.contains(h.getName().toUpperCase()) != not) {
						sb.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
					}
				}
			} catch (javax.mail.MessagingException e) {
				// no headers to show
			}
			return sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
		}
		return message;
	}

	/** The ranges of a sequence set; '*' stands for the last message (by number) or the highest UID. */
	private List<long[]> ranges(String set, boolean uid) {
		List<long[]> ranges = new ArrayList<long[]>();
		long last = uid ? Integer.MAX_VALUE : exists;
		for (String r : set.split(",")) {
			String[] ends = r.split(":");
			long low = ends[0].equals("*") ? last : Long.parseLong(ends[0]);
			long high = ends.length < 2 ? low : ends[1].equals("*") ? last : Long.parseLong(ends[1]);
			ranges.add(new long[] { Math.min(low, high), Math.max(low, high) });
		}
		return ranges;
	}

	/** The members of a parenthesized list, upper-cased when they are flags or item names. */
	private static List<String> items(String list) {
		String s = list.trim();
		if (s.startsWith("(")) {
			s = s.substring(1, s.endsWith(")") ? s.length() - 1 : s.length());
		}
		List<String> items = new ArrayList<String>();
		for (String item : s.trim().split("\\s+")) {
			if (!item.isEmpty()) {
				items.add(item.toUpperCase());
			}
		}
		return items;
	}

	/** Splits a command into its tag, name and arguments: atoms, quoted strings, parenthesized lists and literals. */
	private List<String> parse(String line) throws IOException {
		List<String> args = new ArrayList<String>();
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (c == ' ') {
				i++;
			} else if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
					if (line.charAt(i) == '\\' && i + 1 < line.length()) {
						i++;
					}
					sb.append(line.charAt(i));
				}
				args.add(sb.toString());
				i++;
			} else if (c == '{' && line.endsWith("}")) {
				String n = line.substring(i + 1, line.length() - 1);
				boolean nonSync = n.endsWith("+");
				int size = Integer.parseInt(nonSync ? n.substring(0, n.length() - 1) : n);
				if (!nonSync) {
					send("+ ready");
				}
				byte[] data = new byte[size];
				int read = 0;
				while (read < size) {
					int r = in.read(data, read, size - read);
					if (r < 0) {
						throw new IOException("connection closed in a literal");
					}
					read += r;
				}
				args.add(new String(data, StandardCharsets.ISO_8859_1));
				String rest = readLine();
				line = rest == null ? "" : rest;
				i = 0;
			} else {
				int start = i;
				int depth = 0;
				while (i < line.length() && (line.charAt(i) != ' ' || depth > 0)) {
					char d = line.charAt(i);
					depth += d == '(' || d == '[' ? 1 : d == ')' || d == ']' ? -1 : 0;
					i++;
				}
				args.add(line.substring(start, i));
			}
		}
		return args;
	}

	private void send(String text) throws IOException {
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
}
