/*
 * Runs ConsoleSender end to end against a one-connection SMTP responder on the loopback address.
 * The responder records every line the client sends. A named server is reached directly. With a
 * blank server, the sender looks up the recipient's domain in an MX file named by a system
 * property, and that entry points back at the same responder. The test then looks for the envelope
 * commands, the subject header and the body in what was recorded.
 */
package com.velronia.xeams.mta;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Sends through ConsoleSender to an SMTP responder on 127.0.0.1: once to a named server, once with
 * a blank server, delivered to the recipient's MX taken from the local MX file.
 */
public class ConsoleSenderTest {

	/** Answers one SMTP session and returns everything the client sent. */
	private static Thread responder(ServerSocket server, StringBuilder seen) {
		// The reply to each command is chosen by its first word. Any command the cases do not name
		// gets "250 ok", and an exception is appended to the record so that the assertions show
		// it.
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				OutputStream out = s.getOutputStream();
				out.write("220 test\r\n".getBytes());
				boolean data = false;
				String line;
				while ((line = in.readLine()) != null) {
					seen.append(line).append('\n');
					String reply;
					// Inside DATA, message lines get no reply until the lone "." that ends the
					// message, which is answered with "250 queued".
					if (data) {
						if (!line.equals(".")) continue;
						data = false;
						reply = "250 queued";
					} else if (line.startsWith("EHLO")) {
						// A multi-line EHLO reply: "250-" continues the reply and "250 " ends it.
						reply = "250-test\r\n250 8BITMIME";
					} else if (line.startsWith("DATA")) {
						data = true;
						reply = "354 go ahead";
					} else if (line.startsWith("QUIT")) {
						// QUIT is answered and the loop ends, which closes the socket and finishes
						// the thread.
						out.write("221 bye\r\n".getBytes());
						break;
					} else {
						reply = "250 ok";
					}
					out.write((reply + "\r\n").getBytes());
				}
			} catch (Exception e) {
				seen.append("ERROR ").append(e);
			}
		});
		t.start();
		return t;
	}

	private static String send(String srv, ServerSocket server) throws Exception {
		StringBuilder seen = new StringBuilder();
		Thread t = responder(server, seen);
		// The same fixed sender, recipient, subject and body are used for every run. Only the -srv
		// value changes.
		new ConsoleSender(new String[] { "-console", "-useJM", "false", "-srv", srv, "-recipient", "bob@example.test",
				"-sender", "alice@example.test", "-subject", "Test subject", "-body", "Test body" }).send();
		// The join is bounded at 20 seconds, so a stuck session ends the wait rather than hanging
		// the test.
		t.join(20000);
		return seen.toString();
	}

	@Test
	public void sendsToTheNamedServer() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String seen = send("127.0.0.1:" + server.getLocalPort(), server);
			assertTrue(seen, seen.contains("MAIL FROM:<alice@example.test>"));
			assertTrue(seen, seen.contains("RCPT TO:<bob@example.test>"));
			assertTrue(seen, seen.contains("Subject: Test subject"));
			assertTrue(seen, seen.contains("Test body"));
		}
	}

	@Test
	public void blankServerDeliversToTheMx() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			File mx = File.createTempFile("localMXRecs", ".txt");
			mx.deleteOnExit();
			// One line in the order domain, priority, host name, then address and port. Here it
			// sends example.test to the responder.
			Files.write(mx.toPath(), ("example.test,10,mx.example.test,127.0.0.1:" + server.getLocalPort() + "\n").getBytes());
			// The property is cleared in the finally block below, so later code in the same JVM
			// does not read this temp file.
			System.setProperty("local.mx.file", mx.getAbsolutePath());
			try {
				// A server value of a single space counts as blank, so delivery goes through the
				// MX entry written above.
				String seen = send(" ", server);
				assertTrue(seen, seen.contains("RCPT TO:<bob@example.test>"));
				assertTrue(seen, seen.contains("Test body"));
			} finally {
				System.clearProperty("local.mx.file");
			}
		}
	}
}
