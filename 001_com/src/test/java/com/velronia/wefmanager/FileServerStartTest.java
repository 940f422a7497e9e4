/*
 * Copies the shipped run folder to a temporary folder, rewrites its HTTP and database ports to
 * free ones, and starts BootLoader in a child JVM on the test's class path. It polls the login
 * page until it answers, then checks that the database port accepts a connection and that a .jsp
 * name gets 404. A wrong password must lead to the error message, and a right one to the
 * change-password page. The child process is stopped whatever the outcome.
 */
package com.velronia.wefmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.velronia.sradef.AdminPagesTest.freePort;
import static com.velronia.sradef.AdminPagesTest.replace;
import static com.velronia.sradef.AdminPagesTest.request;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Starts the file-sharing server from a copy of 001_com/run as a user would (BootLoader: Derby,
 * Tomcat with the run folder's web.xml), then asks for the login page and logs in.
 */
public class FileServerStartTest {

	@Test
	public void serverComesUpAndTheLoginPageAnswers() throws Exception {
		Path run = Files.createTempDirectory("run001");
		Path shipped = Paths.get("001_com/run");
		try (Stream<Path> files = Files.walk(shipped)) {
			// Files.walk yields the shipped root first, and its empty relative path maps to the
			// temporary folder itself. Parents come before their children, so every copy finds its
			// folder already created.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = run.resolve(shipped.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// Fresh ports keep the child from clashing with anything already listening on 18081 or
		// 4402, the values in the shipped config files.
		int http = freePort(), db = freePort();
		replace(run.resolve("config/AppConfig.xml"), "\"18081\"", "\"" + http + "\"");
		replace(run.resolve("config/StaticConfig.xml"), ">4402<", ">" + db + "<");

		// Under surefire, the full test class path is in surefire.test.class.path; otherwise
		// java.class.path is used.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
				"com.velronia.sradef.BootLoader").directory(run.toFile()).redirectErrorStream(true)
				.redirectOutput(run.resolve("out.log").toFile()).start();
		// A default CookieManager makes java.net connections send back cookies the server set, so
		// the session carries over between requests.
		CookieHandler.setDefault(new CookieManager());
		try {
			String base = "http://127.0.0.1:" + http + "/";
			String page = null;
			// Polls up to 120 times with 500 ms pauses, about a minute, while connections fail
			// during start-up; any exception other than an IOException ends the test.
			for (int i = 0; i < 120 && page == null; i++) {
				try {
					page = request(base, null);
				} catch (java.io.IOException notYet) {
					Thread.sleep(500);
				}
			}
			assertTrue(page, page != null && page.contains("<h1>Login</h1>"));
			// Opening and closing a socket shows the database listens on the rewritten port; a
			// refused connection throws and fails the test.
			new Socket("127.0.0.1", db).close();
			// WebFilter answers a page asked for by its .jsp name with 404
			HttpURLConnection jsp = (HttpURLConnection) new URL(base + "Login.jsp").openConnection();
			assertEquals(404, jsp.getResponseCode());
			page = request(base + "FrontController", "operation=1&uid=admin&pwd=wrong");
			assertTrue(page, page.contains("Invalid user id or password"));
			page = request(base + "FrontController", "operation=1&uid=admin&pwd=letmein");
			assertTrue(page, page.contains("<h1>Change password</h1>"));
		} finally {
			// destroy returns at once, so waitFor keeps the test from ending while the child still
			// holds the ports and the folder.
			p.destroy();
			p.waitFor();
		}
	}
}
