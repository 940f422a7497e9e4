/*
 * Runs the log-tail application's jobs inside the test JVM against a temporary data directory that
 * setUp builds and names in the sradef.data.path property. The first test logs in through
 * SecurityManager with a SecurityDelegate, then saves a file bundle, attaches it to the shipped
 * "admin@localhost" user and reads the written XML back. The second test adds another bundle to
 * that user, starts an embedded Tomcat with the RPC servlet and a stub login servlet that puts an
 * AdminWorker into the session, then drives GWT-RPC calls through rpc. Both tests share the
 * UserConfigStore singleton and the static directories.
 */
package com.velronia.syntail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velronia.ajaxtail.server.AjaxTailServiceImpl;
import com.velronia.ajaxtail.server.TailManager;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.security.SecurityDelegate;
import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.syntail.bean.FileBundleHolder;
import com.velronia.syntail.bean.UserHolder;
import com.velronia.syntail.session.SessionTailProvider;
import com.velronia.syntail.support.UserConfigStore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the log-tail application (013) through its own classes: log in, define a file bundle, tail a file.
 */
public class LogTailJobsTest {

	/**
	 * Temporary root shared by both tests: config/UserMappings.xml and logs/ come from setUp, and
	 * the second test adds htdocs/ and tomcat/ under it.
	 */
	private static File dataDir;
	private static File logDir;

	@BeforeClass
	public static void setUp() throws IOException {
		// A fresh directory on each run means saved bundles are written to a copy, and the
		// mappings under 013_velronia/run stay untouched.
		dataDir = Files.createTempDirectory("syntail").toFile();
		new File(dataDir, "config").mkdirs();
		logDir = new File(dataDir, "logs");
		logDir.mkdirs();
		// The plain user mappings shipped in 013_velronia/run/config
		Files.copy(new File("013_velronia/run/config/UserMappings.xml").toPath(), new File(dataDir, "config/UserMappings.xml").toPath());
		// Set here, before either test reaches UserConfigStore or SecurityManager; the value is
		// given with a trailing slash.
		System.setProperty("sradef.data.path", dataDir.getAbsolutePath() + "/");
	}

	@AfterClass
	public static void tearDown() {
		// Only the property is cleared, so later test classes in the same JVM do not see this
		// directory; the temporary files stay on disk.
		System.clearProperty("sradef.data.path");
	}

	@Test
	public void applicationUserLogsInAndDefinesBundle() throws IOException {
		// The login handler asks the security manager, which hands the application's users to its delegate
		SecurityManager.getInstance().setSecurityDelegate(new SecurityDelegate());
		// The shipped credentials give SecurityDelegate's LEVEL_TAIL_VIEWER, 1. A wrong password
		// gives -1. An empty one also gives -1, because the delegate rejects a zero-length
		// password before it asks the store.
		assertEquals(1, SecurityManager.getInstance().checkUser("admin@localhost", "changeit"));
		assertEquals(-1, SecurityManager.getInstance().checkUser("admin@localhost", "wrong"));
		assertEquals(-1, SecurityManager.getInstance().checkUser("admin@localhost", ""));
		UserConfigStore store = UserConfigStore.getInstance();

		// Two files are written, but only app.log matches the "*.log" pattern set below, so the
		// bundle should resolve to exactly one file.
		Files.write(new File(logDir, "app.log").toPath(), "one\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(logDir, "notes.txt").toPath(), "x\n".getBytes(StandardCharsets.UTF_8));
		FileBundleHolder bundle = new FileBundleHolder();
		bundle.setFriendlyName("App logs");
		bundle.setPath(logDir.getAbsolutePath() + "/*.log");
		// Thresholds are passed as strings, with the size threshold left empty.
		bundle.setMaxSizeThreshold("");
		bundle.setMaxTimeThreshold("30");
		bundle.setValid(true);
		store.saveFileBundle(bundle);
		// saveFileBundle is expected to give the new bundle a positive pkNumber, and the checks
		// below use that number as its key.
		assertTrue(bundle.getPkNumber() > 0);
		UserHolder user = store.findUser("admin@localhost", null);
		// The bundle is attached by changing the list held by the stored user. saveUser and
		// saveConfig then write it to config/UserMappings.xml.
		user.getAssociatedFolders().add(bundle);
		store.saveUser(user);
		assertTrue(store.saveConfig());

		// The bundle is looked up again by pkNumber and its path pattern is expanded to the
		// matching files.
		List files = store.findFileBundle(bundle.getPkNumber()).getFilesForThePath();
		assertEquals(1, files.size());
		assertEquals("app.log", ((File) files.get(0)).getName());
		String saved = new String(Files.readAllBytes(new File(dataDir, "config/UserMappings.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("<friendlyName>App logs</friendlyName>"));
		// The saved XML refers to the bundle through a pkNumber attribute.
		assertTrue(saved.contains("pkNumber=\"" + bundle.getPkNumber() + "\""));
	}

	@Test
	public void tailReturnsAppendedLinesOfTheUsersBundle() throws Exception {
		final File log = new File(logDir, "tail.log");
		Files.write(log.toPath(), "first line\n".getBytes(StandardCharsets.UTF_8));
		UserConfigStore store = UserConfigStore.getInstance();
		FileBundleHolder bundle = new FileBundleHolder();
		bundle.setFriendlyName("Tail");
		bundle.setPath(log.getAbsolutePath());
		bundle.setValid(true);
		// This bundle is attached only in memory, because saveConfig is never called. The RPC
		// servlet reads the same singleton store.
		store.saveFileBundle(bundle);
		store.findUser("admin@localhost", null).getAssociatedFolders().add(bundle);
		// The tail provider is installed before Tomcat starts, so the first RPC call already finds
		// it.
		TailManager.getInstance().setTailProvider(new SessionTailProvider());
		// The session's worker, as the front controller keeps it, logged in as the user
		final AdminWorker worker = new AdminWorker(new HttpServlet() {
			@Override
			public String getInitParameter(String name) {
				return null;
			}
		});
		// The worker counts as logged in as the shipped user. The test changes this to an unknown
		// user to check that access is refused.
		worker.setCurrentUserName("admin@localhost");

		// The RPC servlet as web.xml maps it; the GWT client's serialization policy names the types it exchanges
		File docBase = new File(dataDir, "htdocs");
		new File(docBase, "ajaxtail").mkdirs();
		// The policy file's name, P1, matches both the X-GWT-Permutation header and the strong
		// name in each payload, and it lists the types the calls exchange.
		Files.write(new File(docBase, "ajaxtail/P1.gwt.rpc").toPath(), ("java.lang.String, true\n"
				+ "com.velronia.ajaxtail.client.TailDataHolder, true\ncom.velronia.ajaxtail.client.LogFileHolder, true\n"
				+ "[Lcom.velronia.ajaxtail.client.LogFileHolder;, true\n").getBytes(StandardCharsets.UTF_8));
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(dataDir, "tomcat").getAbsolutePath());
		tomcat.setHostname("127.0.0.1");
		// Port 0 lets the operating system choose a port, which is read back through getLocalPort
		// once Tomcat has started.
		tomcat.setPort(0);
		// The connector listens only on the loopback address.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addContext("", docBase.getAbsolutePath());
		Tomcat.addServlet(ctx, "ajaxtail", new AjaxTailServiceImpl());
		ctx.addServletMappingDecoded("/ajaxtail/ajaxtail", "ajaxtail");
		// A GET on /login puts the prepared worker into a new session under "Worker", and the
		// reply's Set-Cookie header carries that session's id.
		Tomcat.addServlet(ctx, "login", new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse res) {
				req.getSession().setAttribute("Worker", worker);
			}
		});
		ctx.addServletMappingDecoded("/login", "login");
		tomcat.start();
		try {
			String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/";
			HttpURLConnection login = (HttpURLConnection) new URL(base + "login").openConnection();
			assertEquals(200, login.getResponseCode());
			// Only the name=value part of the cookie is kept; the attributes after the first ";"
			// are dropped.
			String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
			// The %d is filled by String.format: 4 for fetchFileList and 10 for watchFile.
			String call = "7|0|%d|" + base + "ajaxtail/|P1|com.velronia.ajaxtail.client.AjaxTailService|";

			// Files are keyed as pkNumber, "$", then the file name. For example, a bundle with
			// pkNumber 3 gives "3$tail.log".
			String key = bundle.getPkNumber() + "$tail.log";
			assertTrue(rpc(base, cookie, String.format(call, 4) + "fetchFileList|1|2|3|4|0|").contains("\"" + key + "\""));
			// The first format fills only the %d, because the watchFile tail is appended
			// afterwards; its %s is then filled per call with the text to highlight.
			String watch = String.format(call, 10) + "watchFile|java.lang.String/2004016611|I|s1|" + key + "||%s|1|2|3|4|5|5|5|5|6|5|7|8|9|50|10|";
			String reply = rpc(base, cookie, String.format(watch, ""));
			// Spaces in the tailed line come back as &nbsp;.
			assertTrue(reply, reply.startsWith("//OK") && reply.contains("first&nbsp;line"));

			try (FileWriter w = new FileWriter(log, true)) {
				w.write("second line\n");
			}
			// Polls up to 20 times, 250 ms apart, which gives the appended line about five seconds
			// to show up.
			for (int i = 0; i < 20 && !reply.contains("second"); i++) {
				Thread.sleep(250);
				reply = rpc(base, cookie, String.format(watch, "second"));
			}
			assertTrue(reply, reply.contains("first&nbsp;line<br>"));
			// Passing "second" as the highlight text wraps that word in a highlighted span.
			assertTrue(reply, reply.contains("<span class='highlighted'>second</span>&nbsp;line<br>"));

			// A file name that is not in the bundle is refused as an invalid file.
			assertTrue(rpc(base, cookie, String.format(watch, "").replace("$tail.log", "$other.log")).contains("Requested file is invalid"));
			worker.setCurrentUserName("nobody@localhost");
			// Along with the change of user, the payload's "s1" token is replaced by "s3".
			assertTrue(rpc(base, cookie, String.format(watch, "").replace("|s1|", "|s3|")).contains("Not authorized"));
		} finally {
			// Stopping and destroying Tomcat in finally frees the port and its threads even when
			// an assertion fails.
			tomcat.stop();
			tomcat.destroy();
		}
	}

	/** A GWT-RPC call as the browser side sends it. */
	static String rpc(String base, String cookie, String payload) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "ajaxtail/ajaxtail").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
		// Every call names P1, the policy file written by the second test.
		c.setRequestProperty("X-GWT-Permutation", "P1");
		// With a null cookie no header is set. LogTailServerTest relies on the default
		// CookieHandler to send the session cookie instead.
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream o = c.getOutputStream()) {
			o.write(payload.getBytes(StandardCharsets.UTF_8));
		}
		// For statuses of 400 and above the error stream is read, so failure replies still come
		// back as text that callers can search.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			// The reply escapes characters of its strings for JavaScript (\\u0026 ...)
			Matcher m = Pattern.compile("\\\\u([0-9A-F]{4})").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			StringBuffer reply = new StringBuffer();
			while (m.find()) {
				m.appendReplacement(reply, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
			}
			// appendTail adds the text after the last escape; a reply with no escapes is returned
			// unchanged.
			return m.appendTail(reply).toString();
		}
	}
}
