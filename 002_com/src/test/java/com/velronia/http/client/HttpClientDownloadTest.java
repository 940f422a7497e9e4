/*
 * Checks HttpClient.checkFile against an embedded JDK HttpServer on the loopback address. A fresh
 * server is started before each test and stopped after it. A good path must have its body written
 * into the target file and return true. A path that answers 404 must return false.
 */
package com.velronia.http.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The download the server's template and page-sync code run (HttpClient.checkFile), from a server on 127.0.0.1. */
public class HttpClientDownloadTest {

	private HttpServer server;
	private final byte[] content = "body of a template resource\n".getBytes(StandardCharsets.UTF_8);

	@Before
	public void start() throws Exception {
		// Port 0 takes a free port; the real one is read back from getAddress when the URL is
		// built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/res.css", x -> {
			// The exact length is sent, so the client receives a fixed-length body that matches
			// the content array.
			x.sendResponseHeaders(200, content.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(content);
			}
		});
		server.createContext("/missing", x -> {
			// A length of -1 tells HttpServer that the response has no body.
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void downloadsTheLinkIntoTheFileAndRefusesAnErrorStatus() throws Exception {
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		File target = File.createTempFile("res", ".css");
		target.deleteOnExit();
		assertTrue(HttpClient.checkFile(target.getPath(), base + "/res.css"));
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));
		// The same target file is reused. Only the return value is checked for the 404, not what
		// happens to the file.
		assertFalse(HttpClient.checkFile(target.getPath(), base + "/missing"));
	}
}
