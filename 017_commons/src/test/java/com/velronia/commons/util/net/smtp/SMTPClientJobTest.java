/*
 * Sends a raw message through SMTPClient to a one-connection SMTP peer that runs on its own thread
 * over loopback. The peer logs every line it receives and answers with fixed replies. Once the
 * peer finishes, the test checks the log for the envelope commands and for the message's header
 * and body.
 */
package com.velronia.commons.util.net.smtp;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.velronia.commons.net.mail.EmailBodyBytes;

/** The SMTP client's job: hand a raw message to a mail server (a small one on 127.0.0.1 here). */
public class SMTPClientJobTest {

	@Test
	public void sendsARawMessage() throws Exception {
		final StringBuilder received = new StringBuilder();
		try (final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					OutputStream out = s.getOutputStream();
					out.write("220 test ready\r\n".getBytes());
					String line;
					// data is true from the DATA command until the lone "." that ends the message;
					// the lines in between are logged but get no reply.
					boolean data = false;
					while ((line = in.readLine()) != null) {
						received.append(line).append('\n');
						String reply;
						if (data) {
							if (!line.equals(".")) continue;
							data = false;
							reply = "250 queued";
						} else if (line.startsWith("EHLO")) reply = "250-test\r\n250 SIZE 1000000";
						else if (line.startsWith("DATA")) { data = true; reply = "354 go ahead"; }
						else if (line.startsWith("QUIT")) { out.write("221 bye\r\n".getBytes()); break; }
						else reply = "250 OK";
						out.write((reply + "\r\n").getBytes());
					}
				} catch (Exception e) {
					// An error goes into the log, so a failing assertion prints it.
					received.append("SERVER ERROR ").append(e);
				}
			});
			peer.start();
			String mail = "From: a@example.com\r\nTo: b@example.com\r\nSubject: hi there\r\n\r\nbody line\r\n";
			new SMTPClient().sendRawEmail("127.0.0.1:" + server.getLocalPort(),
					new EmailBodyBytes(mail.getBytes(StandardCharsets.ISO_8859_1)), "b@example.com", "a@example.com", false);
			// join waits up to ten seconds so the peer has finished writing to the shared
			// StringBuilder before the test reads it.
			peer.join(10000);
		}
		String log = received.toString();
		assertTrue(log, log.contains("MAIL FROM:<a@example.com>"));
		assertTrue(log, log.contains("RCPT TO:<b@example.com>"));
		assertTrue(log, log.contains("Subject: hi there"));
		assertTrue(log, log.contains("body line"));
	}
}
