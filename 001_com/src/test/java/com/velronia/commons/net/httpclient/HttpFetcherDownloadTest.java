/*
 * Runs a JDK HttpServer on a free loopback port that serves a fixed 10,000-byte body at /img.png.
 * It checks that HttpFetcher.downloadToPath writes that body to a file and returns true. For a
 * path with no server context, it must return false and create no file. The server is started
 * before each test and stopped after it.
 */
package com.velronia.commons.net.httpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The download the site synchroniser runs for each image: a local server answers it. */
public class HttpFetcherDownloadTest {

	private HttpServer server;
	private String base;
	private final byte[] image = new byte[10000];

	@Before
	public void start() throws Exception {
		// Byte values wrap, so the body repeats 0 to 255 as signed bytes, and any shift or
		// truncation changes the comparison.
		for (int i = 0; i < image.length; i++) image[i] = (byte) i;
		// Port 0 lets the system choose a free port; base reads the real port back after the bind.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/img.png", ex -> {
			ex.sendResponseHeaders(200, image.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(image); }
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void downloadsTheBodyAndRefusesAnErrorStatus() throws Exception {
		File file = File.createTempFile("fetch", ".png");
		file.deleteOnExit();
		assertTrue(HttpFetcher.downloadToPath(file.getAbsolutePath(), base + "/img.png"));
		assertArrayEquals(image, Files.readAllBytes(file.toPath()));

		File missing = new File(file.getParentFile(), file.getName() + ".missing");
		// No context matches /none.png, so the server answers 404.
		assertFalse(HttpFetcher.downloadToPath(missing.getAbsolutePath(), base + "/none.png"));
		assertFalse(missing.exists());
	}
}
