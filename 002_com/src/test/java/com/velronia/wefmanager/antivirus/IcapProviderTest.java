/*
 * Scans a small temp file through IcapProvider against a throwaway ICAP server on a free local
 * port. Each scan starts its own server, one that passes everything and one that blocks.
 * startServer accepts connections in a loop on a daemon thread. It buffers the request bytes until
 * an OPTIONS or REQMOD request is complete, and writes a canned reply for each. A 204 reply means
 * clean, and a 200 with an infection header and a replacement response means infected.
 */
package com.velronia.wefmanager.antivirus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Scans a file through IcapProvider against a small ICAP server on localhost that passes or blocks it. */
public class IcapProviderTest {

	/**
	 * Returns only the port. The socket and thread are left to run, and the daemon flag lets the
	 * JVM exit while accept is still blocking.
	 */
	private static int startServer(boolean block) throws Exception {
		ServerSocket ss = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					try (Socket s = ss.accept()) {
						InputStream in = s.getInputStream();
						OutputStream out = s.getOutputStream();
						StringBuilder sb = new StringBuilder();
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) > 0) {
							// ISO-8859-1 maps each byte to one char, so any request bytes can be
							// buffered as text and compared without decoding errors.
							sb.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
							String req = sb.toString();
							// An OPTIONS request ends with a blank line. The reply offers REQMOD
							// with a zero-byte preview and no body.
							if (req.startsWith("OPTIONS") && req.endsWith("\r\n\r\n")) {
								out.write("ICAP/1.0 200 OK\r\nMethods: REQMOD\r\nPreview: 0\r\nEncapsulated: null-body=0\r\n\r\n".getBytes());
							} else if (req.startsWith("REQMOD") && req.endsWith("0\r\n\r\n")) {
								String hh = "HTTP/1.1 403 Forbidden\r\nContent-Type: text/plain\r\n\r\n";
								// In block mode, res-body is the length of the encapsulated HTTP
								// header block, which is where the body starts. That body is one
								// 7-byte chunk, "blocked", followed by the terminating chunk.
								out.write((block ? "ICAP/1.0 200 OK\r\nX-Infection-Found: Type=0; Resolution=2; Threat=EICAR;\r\nEncapsulated: res-hdr=0, res-body=" + hh.length() + "\r\n\r\n" + hh
										+ "7\r\nblocked\r\n0\r\n\r\n" : "ICAP/1.0 204 No Content\r\nEncapsulated: null-body=0\r\n\r\n").getBytes());
							} else continue;
							out.flush();
							// The buffer is cleared after each reply, so the next request on the
							// same connection is matched on its own.
							sb.setLength(0);
						}
					}
				}
			} catch (Exception e) {
				// the test is over
			}
		});
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	@Test
	public void cleanFilePassesAndBlockedFileIsInfected() throws Exception {
		File f = File.createTempFile("icap", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), "hello".getBytes());

		ScanResult clean = new IcapProvider("avscan", "localhost", startServer(false)).scan(f);
		assertFalse(clean.isInfected());

		ScanResult blocked = new IcapProvider("avscan", "localhost", startServer(true)).scan(f);
		assertTrue(blocked.isInfected());
		// Only a non-empty result is required; its exact text is not checked.
		assertTrue(blocked.getResult().length() > 0);
	}
}
