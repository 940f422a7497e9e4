/*
 * Runs a loopback SMTP peer that answers 550 to any line containing "BAD@" and 250 to every other
 * line. It then checks the per-recipient result of validateSenderAndRecipientWithDelegate.
 */
package com.velronia.commons.util.net.smtp;

import static org.junit.Assert.assertArrayEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/** Checks sender and recipients against a small SMTP server on 127.0.0.1 that refuses one recipient. */
public class ValidateWithDelegateTest {

	@Test
	public void acceptedAndRefusedRecipients() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				out.print("220 test\r\n"); out.flush();
				for (String l; (l = in.readLine()) != null;) {
					String u = l.toUpperCase();
					// Upper-casing first makes the check catch "bad@" in any letter case; QUIT
					// gets 221 and ends the loop.
					String reply = u.startsWith("QUIT") ? "221 bye" : u.contains("BAD@") ? "550 no such user" : "250 ok";
					out.print(reply + "\r\n"); out.flush();
					if (u.startsWith("QUIT")) break;
				}
			} catch (Exception e) {
			}
		});
		t.start();
		int[] answer = new SMTPClient().validateSenderAndRecipientWithDelegate("127.0.0.1", server.getLocalPort(),
				Arrays.asList("good@example.test", "bad@example.test"), "alice@example.test", false);
		// Waiting for the peer before closing the server lets it finish the conversation.
		t.join(5000);
		server.close();
		// The result holds one entry per recipient, in order: 1 for the accepted recipient and -3
		// for the refused one.
		assertArrayEquals(new int[] { 1, -3 }, answer);
	}
}
