/*
 * Starts a fake SMTP server thread on a loopback port and an SmtpProxy on another free port that
 * forwards to it. A client on the test thread then sends one mail through the proxy. The test
 * checks that the server received the content, the view got exactly one message, the client saw
 * the queued reply but no STARTTLS, and the log recorded the client's MAIL FROM.
 */
package com.velronia.smtpproxy.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.smtpproxy.gui.ProxyView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** A mail sent through the proxy reaches a fake SMTP server, and the view sees the talk and the message. */
public class SmtpProxyTest {

	@Test
	public void relaysMailToRealServer() throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		// Port 0 with a backlog of 5, bound to loopback only.
		final ServerSocket real = new ServerSocket(0, 5, lo);
		final StringBuilder serverGot = new StringBuilder();
		Thread server = new Thread(() -> {
			try (Socket s = real.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				out.print("220 fake ESMTP\r\n"); out.flush();
				String line;
				while ((line = in.readLine()) != null) {
					String cmd = line.toUpperCase();
					// The multi-line EHLO reply advertises STARTTLS, and the final assertions
					// expect the client never to see it.
					if (cmd.startsWith("EHLO")) { out.print("250-fake\r\n250-STARTTLS\r\n250 OK\r\n"); }
					else if (cmd.startsWith("DATA")) {
						out.print("354 go\r\n"); out.flush();
						while (!(line = in.readLine()).equals(".")) serverGot.append(line).append('\n');
						out.print("250 queued\r\n");
					} else if (cmd.startsWith("QUIT")) { out.print("221 bye\r\n"); out.flush(); break; }
					else out.print("250 OK\r\n");
					out.flush();
				}
			} catch (Exception e) {
			}
		});
		server.start();

		int proxyPort;
		// A free port is found by binding to 0 and closing again, then handed to the proxy.
		try (ServerSocket free = new ServerSocket(0, 1, lo)) { proxyPort = free.getLocalPort(); }
		final SmtpProxy proxy = new SmtpProxy(proxyPort, lo);
		final List<String> log = new CopyOnWriteArrayList<String>();
		final List<byte[]> saved = new CopyOnWriteArrayList<byte[]>();
		// Thread-safe lists are used because the proxy's threads call the view while the test
		// thread reads the results.
		final ProxyView view = new ProxyView() {
			public void displayLog(String msg) { log.add(msg); }
			public void receivedMessage(int lcid, byte[] msg) { saved.add(msg); }
		};
		// startProxy runs on its own thread so the test thread can go on as the client; any
		// exception it throws is dropped.
		new Thread(() -> {
			try { proxy.startProxy(lo.getHostAddress(), real.getLocalPort(), view); } catch (Exception e) { }
		}).start();

		StringBuilder client = new StringBuilder();
		try (Socket c = new Socket(lo, proxyPort)) {
			c.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
			PrintWriter out = new PrintWriter(c.getOutputStream(), true);
			client.append(in.readLine()).append('\n');
			String[] cmds = { "EHLO me.test", "MAIL FROM:<a@x.test>", "RCPT TO:<b@y.test>", "DATA",
					"Subject: hi\r\n\r\nbody line\r\n.", "QUIT" };
			for (String cmd : cmds) {
				out.print(cmd + "\r\n"); out.flush();
				String r;
				// Reads reply lines while the fourth character is '-'. For example, "250-fake"
				// continues the reply and "250 OK" ends it.
				do { r = in.readLine(); client.append(r).append('\n'); } while (r.charAt(3) == '-');
			}
		}
		server.join(10000);
		proxy.stopProxy();
		real.close();

		assertTrue(serverGot.toString(), serverGot.toString().startsWith("Subject: hi\n\nbody line\n"));
		assertEquals(1, saved.size());
		// The view's copy keeps CRLF line ends but leaves out the terminating ".".
		assertEquals("Subject: hi\r\n\r\nbody line\r\n", new String(saved.get(0)));
		assertTrue(client.toString(), client.toString().contains("250 queued"));
		assertFalse(client.toString(), client.toString().contains("STARTTLS"));
		assertTrue(log.toString(), log.stream().anyMatch(l -> l.endsWith("C --> MAIL FROM:<a@x.test>")));
	}
}
