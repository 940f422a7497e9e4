/*
 * Checks that SpfResolver.resolve connects to the server it is given, on the port set as default,
 * sends the name and returns the reply as it came. A one-shot loopback server on a free port reads
 * one line and answers "record of " plus that line.
 */
package com.velronia.dns;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The lookup TextEncodeAction runs (SpfResolver.resolve): it asks the given server on its port and returns the answer. */
public class SpfResolverTest {

	@Test
	public void asksTheGivenServerAndReturnsItsAnswer() throws Exception {
		// Port 0 lets the system pick a free port. The backlog of 1 is enough for the single
		// connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> {
				try (Socket s = server.accept()) {
					String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
					OutputStream out = s.getOutputStream();
					out.write(("record of " + line + "\n").getBytes(StandardCharsets.US_ASCII));
					out.flush();
				} catch (Exception ignored) {
				}
			});
			t.start();
			SpfResolver resolver = new SpfResolver();
			resolver.setDefaultPort(server.getLocalPort());
			// The name is sent as "Example.COM", but the server saw "example.com", so resolve
			// lowercases it before asking. The trailing newline of the reply is kept.
			assertEquals("record of example.com\n", resolver.resolve("Example.COM", "127.0.0.1"));
			// The wait is bounded, so a server thread that never finishes cannot hang the test.
			t.join(5000);
		}
	}
}
