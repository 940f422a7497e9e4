/*
 * Copies the shipped 013_velronia/run tree into a temporary directory, changes the HTTP port and
 * starts BootLoader there in a child JVM. It then drives the server over HTTP: setup wizard,
 * refused and accepted logins, a file bundle, a new user holding it, and a refused manual serial
 * number. The saved UserMappings.xml is checked, then the new user tails the bundle's file through
 * GWT-RPC with LogTailJobsTest.rpc. Session cookies are kept by the default CookieManager, and the
 * child process is stopped in finally.
 */
package com.velronia.syntail;

import static com.velronia.sradef.AdminPagesTest.freePort;
import static com.velronia.sradef.AdminPagesTest.replace;
import static com.velronia.sradef.AdminPagesTest.request;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Starts the web server (009's BootLoader) in a copy of 013_velronia/run as a user would, runs the setup wizard,
 * logs in and defines a file bundle through the log-tail application's handlers.
 */
public class LogTailServerTest {

	@Test
	public void setupLogInAndDefineFileBundle() throws Exception {
		Path run = Files.createTempDirectory("run013");
		Path shipped = Paths.get("013_velronia/run");
		try (Stream<Path> files = Files.walk(shipped)) {
			// Files.walk visits a directory before its contents, so each target directory exists
			// before files are copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = run.resolve(shipped.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		int http = freePort();
		// The shipped port "8080" in AppConfig.xml is swapped for a free one.
		replace(run.resolve("config/AppConfig.xml"), "\"8080\"", "\"" + http + "\"");
		Files.write(run.resolve("logs/app.log"), "one\n".getBytes("UTF-8"));

		// Surefire's test class path is used when present, otherwise the JVM's own, so the child
		// finds both the server classes and the built classes.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The child runs in the copied directory, so it reads that copy's config. Its output goes
		// to out.log, which a failing assertion prints.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
				"com.velronia.sradef.BootLoader").directory(run.toFile()).redirectErrorStream(true)
				.redirectOutput(run.resolve("out.log").toFile()).start();
		// HttpURLConnection uses the default CookieManager, which carries the session cookie from
		// one request to the next.
		CookieHandler.setDefault(new CookieManager());
		try {
			String base = "http://127.0.0.1:" + http + "/app";
			String page = null;
			// Up to 120 tries, 500 ms apart, give the server about a minute; an IOException means
			// it is not listening yet.
			for (int i = 0; i < 120 && page == null; i++) {
				try {
					page = request(base, null);
				} catch (java.io.IOException notYet) {
					Thread.sleep(500);
				}
			}
			// A new installation starts the setup wizard, which sets the administrator's password
			assertTrue(page, page != null && page.contains("<h1>Setup: welcome</h1>"));
			page = request(base, "operation=setup&st=step2");
			// Two different passwords keep the wizard on the password step.
			page = request(base, "operation=setup&st=step3&password1=s3cret&password2=other");
			assertTrue(page, page.contains("do not match"));
			page = request(base, "operation=setup&st=step3&password1=s3cret&password2=s3cret&restrictToLocalhost=localhost");
			assertTrue(page, page.contains("<h1>Setup: administrator's e-mail address</h1>"));
			page = request(base, "operation=setup&st=stepSmtp&adminEmail=admin@example.test");
			page = request(base, "operation=setup&st=step5&smtpServer=127.0.0.1");
			assertTrue(page, page.contains("<h1>Setup complete</h1>"));

			// Before login, a bundle request only returns the login page. The saved XML later
			// confirms that "Sneaky" was not stored.
			page = request(base, "operation=bundles&st=addfb&friendlyName=Sneaky&selectedPath=/tmp");
			assertTrue(page, page.contains("<h1>Login</h1>"));
			page = request(base, "operation=login&uid=admin&pwd=wrong");
			assertTrue(page, page.contains("Invalid user id or password"));
			request(base, "operation=login&uid=admin&pwd=s3cret");

			String path = run.resolve("logs").toAbsolutePath() + "/*.log";
			// The path holds slashes and "*", so it is URL-encoded.
			page = request(base, "operation=bundles&st=addfb&friendlyName=App+logs&selectedPath=" + java.net.URLEncoder.encode(path, "UTF-8"));
			assertTrue(page, page.contains("<h1>File bundles</h1>") && page.contains("<td>App logs</td><td>" + path + "</td>"));
			// The bundle is handed to a new user of the application
			request(base, "operation=mngUsers&st=addfb&fullName=Bob&email=bob@example.test&password=pw");
			// fileBundle=1 relies on the first bundle getting pkNumber 1, which the userFolder
			// check in the saved XML confirms.
			page = request(base, "operation=mngUsers&st=saveAFB&email=bob@example.test&fileBundle=1&btnSubmit=Add+selected");
			assertTrue(page, page.contains("<td>bob@example.test</td><td>Bob</td>") && page.contains("App logs<br>"));
			// The licence check stays in force: a serial number entered by hand is refused
			page = request(base, "operation=buy&st=apply&isManual=true&co=Example&sn=ANY-KEY-1234");
			assertTrue(page, page.contains("Serial number does not match with the company name"));
			String saved = new String(Files.readAllBytes(run.resolve("config/UserMappings.xml")), "UTF-8");
			assertTrue(saved, saved.contains("<friendlyName>App logs</friendlyName>") && !saved.contains("Sneaky"));
			assertTrue(saved, saved.contains("<email>bob@example.test</email>") && saved.contains("<userFolder pkNumber=\"1\"/>"));

			// The new user logs in (Ignition hands the application's users to the security manager) and tails the
			// bundle's file through the RPC servlet, with the serialization policy of the page the build compiled
			String strongName;
			// The strong name is taken from the first compiled .gwt.rpc file and is used in the
			// payload in place of P1.
			try (Stream<Path> compiled = Files.list(run.resolve("htdocs/webapps/ROOT/ajaxtail"))) {
				strongName = compiled.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".gwt.rpc"))
						.findFirst().get().replace(".gwt.rpc", "");
			}
			// A fresh CookieManager drops the administrator's session.
			CookieHandler.setDefault(new CookieManager());
			request(base, "operation=login&uid=bob@example.test&pwd=wrong");
			String reply;
			String root = "http://127.0.0.1:" + http + "/";
			String call = "7|0|%d|" + root + "ajaxtail/|" + strongName + "|com.velronia.ajaxtail.client.AjaxTailService|";
			// After a failed login the file list must not show app.log.
			assertTrue(!LogTailJobsTest.rpc(root, null, String.format(call, 4) + "fetchFileList|1|2|3|4|0|").contains("app.log"));
			request(base, "operation=login&uid=bob@example.test&pwd=pw");
			reply = LogTailJobsTest.rpc(root, null, String.format(call, 4) + "fetchFileList|1|2|3|4|0|");
			assertTrue(reply + new String(Files.readAllBytes(run.resolve("out.log")), "UTF-8"), reply.contains("\"1$app.log\""));
			// The key is the bundle's pkNumber 1 joined to the file name.
			String watch = String.format(call, 10) + "watchFile|java.lang.String/2004016611|I|s1|1$app.log||%s|1|2|3|4|5|5|5|5|6|5|7|8|9|50|10|";
			reply = LogTailJobsTest.rpc(root, null, String.format(watch, ""));
			assertTrue(reply, reply.startsWith("//OK") && reply.contains("one"));
			Files.write(run.resolve("logs/app.log"), "two\n".getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
			// Polls for about five seconds until the appended line shows up.
			for (int i = 0; i < 20 && !reply.contains("two"); i++) {
				Thread.sleep(250);
				reply = LogTailJobsTest.rpc(root, null, String.format(watch, ""));
			}
			assertTrue(reply, reply.contains("one<br>") && reply.contains("two<br>"));
		} finally {
			// waitFor after destroy makes sure the server has exited and freed its port before the
			// test returns.
			p.destroy();
			p.waitFor();
		}
	}
}
