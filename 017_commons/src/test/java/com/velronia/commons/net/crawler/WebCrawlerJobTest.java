/*
 * Runs WebCrawler against a JDK HttpServer on loopback. Its root page links to one served page and
 * one page that answers 404. The listener puts handleLink calls in one list and handleErrors calls
 * in another. Both are copy-on-write lists, so listener calls from crawler threads can append
 * without a lock. The test expects the two good pages in crawl order and exactly one error that
 * names the missing page.
 */
package com.velronia.commons.net.crawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** WebCrawler's job: fetch a site through HttpAgent, follow its links and hand each page to the listeners. */
public class WebCrawlerJobTest {

	@Test
	public void crawlsLinkedPagesAndReportsBrokenOnes() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the root URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = path.equals("/") ? "<html><body><a href=\"/a.html\">a</a> <a href=\"/missing.html\">m</a></body></html>"
					: "<html><body>page a</body></html>";
			// Only /missing.html answers 404; every other path, /a.html included, gets the same
			// small page with status 200.
			int code = path.equals("/missing.html") ? 404 : 200;
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			// The length comes from the encoded bytes, not the string, so it matches what is
			// written.
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		List<String> handled = new CopyOnWriteArrayList<>();
		List<String> broken = new CopyOnWriteArrayList<>();
		try {
			WebCrawler crawler = new WebCrawler(1, Arrays.asList(root), 3, 5000);
			crawler.addListener(new CrawlerListener() {
				public void aboutToFetch(String anURL, String parentUrl, int forDepth) {
				}
				public void crawlingStatus(int activeThreads, int hits, int pages) {
				}
				public void crawlingCompleted() {
				}
				public void handleErrors(String userMessage, String debugMessage, int urlsActive, int depth) {
					broken.add(debugMessage);
				}
				public void handleLink(String url, String source, byte[] contents, String contentType, int depth, int totalBytes) {
					handled.add(source); // the crawler passes the referrer first, then the page's URL
				}
				public boolean isAcceptable(URL anURL) {
					return true;
				}
				public void threadCompleted(String aThreadId, int activeCount) {
				}
			});
			// The assertions read the lists right after this call, so the test relies on it
			// returning only once the crawl has finished.
			crawler.beginWorking(false);
		} finally {
			// Stopping in finally frees the port even when the crawl throws.
			server.stop(0);
		}
		// Order matters: the root must be handled before a.html.
		assertEquals(Arrays.asList(root, root + "a.html"), handled);
		assertEquals(1, broken.size());
		assertTrue(broken.get(0), broken.get(0).contains("missing.html"));
	}
}
