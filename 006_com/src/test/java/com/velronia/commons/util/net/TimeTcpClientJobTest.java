package com.velronia.commons.util.net;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import org.junit.Test;

/** The TIME protocol client reads the server's 32-bit seconds since 1900 as a date. */
public class TimeTcpClientJobTest {

	@Test
	public void readsTheServersTime() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		final long unixSeconds = 1700000000L;
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				new DataOutputStream(s.getOutputStream()).writeInt((int) (unixSeconds + TimeTcpClient.NTP_EPOCH_OFFSET));
			} catch (Exception e) {
				// the client reports a missing answer
			}
		});
		t.start();
		TimeTcpClient client = new TimeTcpClient();
		client.connect("127.0.0.1", server.getLocalPort());
		Date date = client.getDate();
		client.disconnect();
		server.close();
		assertEquals(new Date(unixSeconds * 1000L), date);
	}
}
