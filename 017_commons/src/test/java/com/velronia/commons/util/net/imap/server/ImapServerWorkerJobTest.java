/*
 * Drives ImapServerWorker over a real loopback socket with a MailStore built as a dynamic proxy.
 * The proxy logs every method name and answers only a few calls. The talk helper sends each tagged
 * command and collects lines until the tagged reply. After LOGOUT closes the client, the test
 * polls the call log for the flush and expunge the worker makes on its way out.
 */
package com.velronia.commons.util.net.imap.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The IMAP worker's job: a client logs in, selects a folder and fetches a message, answered from the mail store the
 * server hands the worker.
 */
public class ImapServerWorkerJobTest {

	@Test
	public void loginSelectFetchLogout() throws Exception {
		File message = File.createTempFile("imap", ".eml");
		message.deleteOnExit();
		Files.write(message.toPath(), "Subject: hi\r\nFrom: a@example.test\r\n\r\nbody\r\n".getBytes("US-ASCII"));
		List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		MailStore store = (MailStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MailStore.class },
				(proxy, method, args) -> {
					calls.add(method.getName());
					switch (method.getName()) {
					case "copyFolder":
						// copyFolder answers true only for the arguments u and p, which the two
						// login assertions rely on.
						return "u".equals(args[0]) && "p".equals(args[1]);
					case "getSize":
						// INBOX reports one message, so SELECT INBOX gives "* 1 EXISTS"; any other
						// folder gets -1, which makes SELECT Junk fail.
						return "INBOX".equals(args[0]) ? 1L : -1L;
					case "fetchMessages":
						BodyPart3 part = new BodyPart3();
						part.setTimestamp(1);
						// The UID FETCH below asks for and expects UID 42, matching this value.
						part.setModified(42);
						part.setPath(message.getPath().getBytes());
						part.setTokens(Arrays.asList("\\Seen"));
						return Arrays.asList(part);
					case "getNamespace":
						return "IMAP4rev1";
					case "listFolderNames":
						return new String[] { "Seen", "Deleted" };
					default:
						Class<?> type = method.getReturnType();
						// Every other call gets false, 0 or null to fit its return type, since
						// returning null for a boolean or long method would throw.
						return type == boolean.class ? Boolean.FALSE : type == long.class ? Long.valueOf(0) : null;
					}
				});
		// A backlog of 1 is enough: the client connects before accept is called and waits in the
		// backlog.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				Socket client = new Socket("127.0.0.1", server.getLocalPort())) {
			// The test goes on talking on this same thread, so startWorking must return without
			// waiting for the session to end.
			new ImapServerWorker(server.accept(), store, false).startWorking();
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			PrintWriter out = new PrintWriter(client.getOutputStream(), true);
			assertTrue(in.readLine().startsWith("* OK"));
			assertEquals("[a1 BAD LOGIN failed]", talk(in, out, "a1 LOGIN u wrong").toString());
			// The quoted user and password are accepted; the wrong password above got a BAD reply.
			assertEquals("[a2 OK LOGIN completed]", talk(in, out, "a2 LOGIN \"u\" \"p\"").toString());
			assertTrue(talk(in, out, "a3 SELECT Junk").get(0).startsWith("a3 BAD"));
			List<String> select = talk(in, out, "a4 SELECT INBOX");
			assertTrue(select.toString(), select.contains("* 1 EXISTS"));
			assertEquals("a4 OK [READ-WRITE] SELECT completed", select.get(select.size() - 1));
			List<String> fetch = talk(in, out, "a5 UID FETCH 42 (FLAGS RFC822.SIZE BODY[TEXT])");
			// RFC822.SIZE 43 is the length of the message file: 13 + 22 + 2 + 6 bytes. {6} is the
			// literal length of "body" plus CRLF.
			assertEquals(fetch.toString(), "* 1 FETCH (UID 42 FLAGS (\\Seen) RFC822.SIZE 43 BODY[TEXT] {6}", fetch.get(0));
			// readLine drops the CRLF, so the six-byte literal reads back as "body".
			assertEquals("body", fetch.get(1));
			assertEquals("a5 OK UID FETCH completed", fetch.get(fetch.size() - 1));
			// The BYE line comes before the tagged OK that ends the command.
			assertEquals("* BYE IMAP4rev1 Server logging out", talk(in, out, "a6 LOGOUT").get(0));
		}
		// the worker releases the store once the client is gone
		long until = System.currentTimeMillis() + 5000;
		// Polling for up to five seconds gives the worker thread time to notice the closed socket.
		while (!calls.contains("expunge") && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		assertTrue(calls.toString(), calls.contains("flush") && calls.contains("expunge"));
	}

	/** Sends a command and collects the lines up to its tagged answer. */
	private static List<String> talk(BufferedReader in, PrintWriter out, String command) throws Exception {
		out.print(command + "\r\n");
		out.flush();
		// The tag keeps its trailing space, so "a1 " cannot match a line that starts with "a10".
		String tag = command.substring(0, command.indexOf(' ') + 1);
		List<String> lines = new ArrayList<String>();
		String line;
		// Untagged lines are collected along the way, and null ends the loop if the server closes
		// first.
		while ((line = in.readLine()) != null) {
			lines.add(line);
			if (line.startsWith(tag)) {
				break;
			}
		}
		return lines;
	}
}
