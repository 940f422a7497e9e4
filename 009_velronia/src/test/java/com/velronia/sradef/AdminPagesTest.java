/*
 * Runs the admin pages end to end against a real gateway process rather than an in-process
 * servlet. The shipped config and webapps go into a temporary folder, and their port values are
 * rewritten to free ports. BootLoader then starts in a child JVM whose working directory is that
 * folder. The test drives FrontController over HTTP, and the JVM-wide cookie manager carries the
 * login session from request to request. It checks both pages and files the child writes, and it
 * always stops the child at the end.
 */
package com.velronia.sradef;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Starts the gateway from a copy of 009_velronia/run as a user would, then logs in to the admin
 * pages through FrontController, changes the password and opens the status and configuration pages.
 */
public class AdminPagesTest {

	@Test
	public void loginPasswordChangeAndStatusPage() throws Exception {
		// A fresh folder per run keeps the rewritten ports and the saved smartHosts.dat out of the
		// shipped folder.
		Path run = Files.createTempDirectory("run009");
		// This path is relative, so it resolves against the test JVM's working directory, which
		// must hold 009_velronia.
		Path shipped = Paths.get("009_velronia/run");
		for (String shippedDir : new String[] {"config", "htdocs/webapps"}) {
			try (Stream<Path> files = Files.walk(shipped.resolve(shippedDir))) {
				for (Path p : (Iterable<Path>) files::iterator) {
					// The path under the shipped folder is kept, so run/config/AppConfig.xml lands
					// at temp/config/AppConfig.xml.
					Path target = run.resolve(shipped.relativize(p).toString());
					// Files.walk yields a directory before its contents, so each parent exists
					// before a file is copied into it.
					if (Files.isDirectory(p)) {
						Files.createDirectories(target);
					} else {
						Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		// Each port comes from binding port 0 and closing the socket, which avoids clashes with
		// the shipped defaults or other runs.
		int http = freePort(), smtp = freePort(), db = freePort(), http2 = freePort();
		// The HTTP port parameter is matched by its value and type, and an httpPort2 parameter is
		// inserted after it. The last check, on the second port, depends on that parameter. If the
		// text is not found, nothing changes.
		replace(run.resolve("config/AppConfig.xml"), "\"18080\" type=\"2\"/>", "\"" + http + "\" type=\"2\"/>"
				+ "<parameter name=\"httpPort2\" value=\"" + http2 + "\" type=\"2\"/>");
		replace(run.resolve("config/AppConfig.xml"), "\"2525\"", "\"" + smtp + "\"");
		// StaticConfig.xml holds the database port as element text, hence the angle brackets in
		// the match.
		replace(run.resolve("config/StaticConfig.xml"), ">4401<", ">" + db + "<");

		// Under Surefire the full test class path is in this property; otherwise java.class.path
		// gives the child the same classes.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The child's stdout and stderr are merged into out.log in the temporary folder, which
		// keeps its log next to its config.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
				"com.velronia.sradef.BootLoader").directory(run.toFile()).redirectErrorStream(true)
				.redirectOutput(run.resolve("out.log").toFile()).start();
		// Without a cookie manager, HttpURLConnection would drop the session cookie, and each
		// request after login would come back to the login page.
		CookieHandler.setDefault(new CookieManager());
		try {
			String base = "http://127.0.0.1:" + http + "/FrontController";
			String page = null;
			// Polls up to 120 times with 500 ms pauses, about a minute, while the port still
			// refuses connections. Any page, even an error page, ends the loop.
			for (int i = 0; i < 120 && page == null; i++) {
				try {
					page = request(base + "?operation=0", null);
				} catch (java.io.IOException notYet) {
					Thread.sleep(500);
				}
			}
			// The page is the failure message, so a failed assertion shows what the server sent.
			assertTrue(page, page != null && page.contains("<h1>Login</h1>"));
			page = request(base, "operation=1&uid=admin&pwd=wrong");
			assertTrue(page, page.contains("Invalid user id or password"));
			page = request(base, "operation=1&uid=admin&pwd=letmein");
			assertTrue(page, page.contains("<h1>Change password</h1>"));
			page = request(base, "operation=2&userid=admin&existingPwd=letmein&newPwd=n3w&newPwd2=n3w");
			assertTrue(page, page.contains("Password has been successfully updated") || page.contains("Server status"));
			// The status page, not the login page, on a plain GET shows that the session survived
			// the password change.
			page = request(base + "?operation=0", null);
			assertTrue(page, page.contains("<h1>Server status</h1>"));
			page = request(base + "?operation=3", null);
			assertTrue(page, page.contains("Allowed IPs: [127.0.0.1]"));
			// The page's own forms: the binding IP in a select, the basic settings and a relay domain.
			assertTrue(page, page.contains("<select name=\"bindingIP\"><option"));
			// The test's own ports are sent back, so saving the basic settings does not move the
			// running server.
			page = request(base, "operation=3&ctype=basic&httpPort=" + http + "&smtpPort=" + smtp
					+ "&bindingIP=&retryInterval=7&retryCount=3&senderEmailForNdr=&dnsServer=");
			assertTrue(page, page.contains("name=\"retryInterval\" value=\"7\""));
			page = request(base, "operation=3&ctype=domain&domainName=relay.example.test&ipAddress=127.0.0.1");
			assertTrue(page, page.contains("relay.example.test"));
			page = request(base, "operation=3&ctype=removedomain&domainname=relay.example.test");
			assertTrue(page, !page.contains("relay.example.test"));
			// 012's configuration page: the default smart host is saved to smartHosts.dat.
			page = request(base, "operation=3&ctype=smartHost&enableSmartHost=on&smartHostName=127.0.0.1&smartHostPort=2526&smartHostUID=&smartHostPWD=");
			assertTrue(page, page.contains("Smart host enabled: true"));
			// smartHosts.dat is written by the child into the temporary folder's config.
			String hosts = new String(Files.readAllBytes(run.resolve("config/smartHosts.dat")), "UTF-8");
			assertTrue(hosts, hosts.contains("default|127.0.0.1|2526|"));
			page = request(base + "?operation=11", null);
			assertTrue(page, page.contains("<h1>Network configuration</h1>"));
			// The web server start serves the second HTTP port too.
			page = request("http://127.0.0.1:" + http2 + "/FrontController?operation=0", null);
			assertTrue(page, page.contains("<h1>Server status</h1>"));
		} finally {
			// destroy then waitFor, in finally, so the child has exited before the test returns
			// even after a failed assertion.
			p.destroy();
			p.waitFor();
		}
	}

	/**
	 * Setting doOutput makes HttpURLConnection send a POST with the form as its body; a null form
	 * gives a GET. A status of 400 or above reads the error stream, and a null stream gives "". A
	 * refused connection throws IOException, which the startup loop relies on.
	 */
	public static String request(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream o = c.getOutputStream()) {
				o.write(form.getBytes("UTF-8"));
			}
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), "UTF-8");
		}
	}

	/**
	 * Binds port 0 so the OS picks a free port, then closes the socket and returns that number.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Replaces every occurrence throughout the file, reading and writing it as UTF-8.
	 */
	public static void replace(Path f, String from, String to) throws Exception {
		Files.write(f, new String(Files.readAllBytes(f), "UTF-8").replace(from, to).getBytes("UTF-8"));
	}
}
