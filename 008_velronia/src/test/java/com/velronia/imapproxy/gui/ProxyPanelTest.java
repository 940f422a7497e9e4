package com.velronia.imapproxy.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Relays an IMAP session through the proxy panel to a scripted IMAP server on 127.0.0.1: the
 * conversation shows in the log and the fetched message is saved as .eml.
 */
public class ProxyPanelTest {

	static final String MESSAGE = "Subject: hello\r\n\r\nbody line\r\n";

	@Test
	public void relaysSessionShowsItAndSavesMessage() throws Exception {
		ServerSocket imap = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread server = new Thread(() -> {
			try (Socket s = imap.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				OutputStream out = s.getOutputStream();
				out.write("* OK IMAP ready\r\n".getBytes());
				// Each readLine waits for the client's next command to come through the proxy
				// before the scripted answer goes out, so the replies stay in step with a1 and a2.
				in.readLine();
				// The literal's count is MESSAGE.length(), which is 29 here and equals its byte
				// count because the text is ASCII.
				out.write(("* 1 FETCH (BODY[] {" + MESSAGE.length() + "}\r\n" + MESSAGE + ")\r\na1 OK FETCH done\r\n").getBytes());
				in.readLine();
				out.write("* BYE\r\na2 OK LOGOUT done\r\n".getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.start();

		File mails = Files.createTempDirectory("mails").toFile();
		int proxyPort;
		// Takes a free port by opening and closing a socket on port 0, so the proxy binds it later
		// and connect has to retry.
		try (ServerSocket free = new ServerSocket(0)) {
			proxyPort = free.getLocalPort();
		}
		ProxyPanel panel = new ProxyPanel();
		panel.txtProxyPort.setText("" + proxyPort);
		panel.txtActualHost.setText("127.0.0.1");
		panel.txtActualPort.setText("" + imap.getLocalPort());
		panel.txtMailPath.setText(mails.getPath());
		// Calls the start handler directly with a null event, after the four fields above are set.
		panel.btnStart_actionPerformed(null);

		Socket client = connect(proxyPort);
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		PrintWriter out = new PrintWriter(client.getOutputStream(), true);
		assertEquals("* OK IMAP ready", in.readLine());
		out.print("a1 FETCH 1 BODY[]\r\n");
		out.flush();
		StringBuilder reply = new StringBuilder();
		// Collects lines up to the tagged a1 line and adds back the CRLF that readLine strips, so
		// the result can be compared with the server's exact bytes.
		for (String l = in.readLine(); !l.startsWith("a1 "); l = in.readLine()) reply.append(l).append("\r\n");
		assertEquals("* 1 FETCH (BODY[] {" + MESSAGE.length() + "}\r\n" + MESSAGE + ")\r\n", reply.toString());
		out.print("a2 LOGOUT\r\n");
		out.flush();
		assertEquals("* BYE", in.readLine());
		assertEquals("a2 OK LOGOUT done", in.readLine());
		client.close();
		server.join(5000);

		File[] saved = mails.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".eml"));
		assertArrayEquals(MESSAGE.getBytes(), Files.readAllBytes(saved[0].toPath()));
		// Waits for an empty task on the Swing event thread, so updates already queued there run
		// before txtLog is read.
		SwingUtilities.invokeAndWait(() -> { });
		String log = panel.txtLog.getText();
		assertTrue(log, log.contains("C --> a1 FETCH 1 BODY[]") && log.contains("S <-- a1 OK FETCH done"));
		panel.btnStart_actionPerformed(null);
	}

	/**
	 * Tries 52 times, sleeping 100 ms after each failure (about five seconds in all), then throws
	 * the last ConnectException.
	 */
	private static Socket connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (java.net.ConnectException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
	}
}
