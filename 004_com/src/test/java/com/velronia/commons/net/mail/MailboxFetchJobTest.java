/*
 * Runs EmailAddressUtil against a scripted POP3 server on a loopback socket. The client logs in,
 * counts and reads the one message, parses its sender and recipient, marks it deleted and
 * disconnects. The server thread records every command line it reads. After the join, the checks
 * prove that the login, the DELE and a final QUIT reached the server.
 */
package com.velronia.commons.net.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The POP fetcher's mailbox job: log in to a POP3 server, read a message, its sender and recipients, mark it deleted,
 * and close, which removes it on the server.
 */
public class MailboxFetchJobTest {

	/**
	 * STAT and LIST report this text's length and RETR sends it, so the size and the content the
	 * client sees always agree.
	 */
	private static final String MESSAGE = "From: Alice <alice@example.test>\r\nTo: bob@example.test\r\nSubject: hi\r\n\r\nbody\r\n";

	@Test
	public void fetchMarkAndClose() throws Exception {
		List<String> commands = new ArrayList<String>();
		// Port 0 lets the system pick a free port, and the backlog of 1 is enough for the single
		// client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
					OutputStream out = s.getOutputStream();
					out.write("+OK ready\r\n".getBytes("US-ASCII"));
					String line;
					while ((line = in.readLine()) != null) {
						commands.add(line);
						// Only the first word is compared, upper-cased, so the arguments of USER,
						// PASS or DELE don't affect the choice of reply.
						String cmd = line.split(" ")[0].toUpperCase();
						String reply;
						if (cmd.equals("STAT")) {
							reply = "+OK 1 " + MESSAGE.length() + "\r\n";
						} else if (cmd.equals("LIST")) {
							reply = "+OK\r\n1 " + MESSAGE.length() + "\r\n.\r\n";
						} else if (cmd.equals("RETR")) {
							reply = "+OK\r\n" + MESSAGE + ".\r\n";
						} else if (cmd.equals("CAPA")) {
							reply = "+OK\r\nUSER\r\n.\r\n";
						} else {
							// Every command not handled above, USER, PASS, DELE and QUIT among
							// them, gets a bare +OK.
							reply = "+OK\r\n";
						}
						out.write(reply.getBytes("US-ASCII"));
						out.flush();
						// QUIT is answered first and then ends the loop, so the socket closes only
						// after the client has its reply.
						if (cmd.equals("QUIT")) {
							break;
						}
					}
				} catch (Exception e) {
					// the client side reports what it got
				}
			});
			t.start();
			EmailAddressUtil mailbox = new EmailAddressUtil("pop3", "127.0.0.1:" + server.getLocalPort(), "bob", "secret", "Bob", null,
					null, null, null, false);
			mailbox.connect();
			assertEquals(1, mailbox.getMessageCount());
			assertTrue(new String(mailbox.getMessageBytes(0), "US-ASCII").contains("Subject: hi"));
			assertEquals("alice@example.test", EmailAddressUtil.cleanAddress(mailbox.getFromAddress(0)));
			assertEquals("bob@example.test", mailbox.getToAddresses(0));
			// The DELE 1 check below shows that index 0 here becomes message number 1 on the wire.
			mailbox.markMessage(0, false);
			mailbox.disconnect();
			// The join is bounded at 5 s, so a server thread still waiting for input can't hang
			// the test.
			t.join(5000);
		}
		// The command list is read only after the join, when the server thread has stopped adding
		// to it.
		assertTrue(commands.contains("USER bob"));
		assertTrue(commands.contains("PASS secret"));
		assertTrue(commands.contains("DELE 1"));
		assertEquals("QUIT", commands.get(commands.size() - 1));
	}
}
