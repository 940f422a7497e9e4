package com.velronia.syntail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.client.TailDataHolder;
import com.velronia.ajaxtail.server.TailManager;
import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.syntail.bean.FileBundleHolder;
import com.velronia.syntail.bean.UserHolder;
import com.velronia.syntail.session.SessionTailProvider;
import com.velronia.syntail.support.LicenseChecker;
import com.velronia.syntail.support.UserConfigStore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the log-tail application (013) through its own classes: log in, define a file bundle, tail a file.
 */
public class LogTailJobsTest {

	private static File dataDir;
	private static File logDir;

	@BeforeClass
	public static void setUp() throws IOException {
		dataDir = Files.createTempDirectory("syntail").toFile();
		new File(dataDir, "config").mkdirs();
		logDir = new File(dataDir, "logs");
		logDir.mkdirs();
		// The plain user mappings shipped in 013_velronia/run/config
		Files.copy(new File("013_velronia/run/config/UserMappings.xml").toPath(), new File(dataDir, "config/UserMappings.xml").toPath());
		System.setProperty("sradef.data.path", dataDir.getAbsolutePath() + "/");
	}

	@AfterClass
	public static void tearDown() {
		System.clearProperty("sradef.data.path");
	}

	@Test
	public void logInAndDefineBundle() throws IOException {
		UserConfigStore store = UserConfigStore.getInstance();
		assertNotNull(store.findUser("admin@localhost", "changeit"));
		assertNull(store.findUser("admin@localhost", "wrong"));

		Files.write(new File(logDir, "app.log").toPath(), "one\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(logDir, "notes.txt").toPath(), "x\n".getBytes(StandardCharsets.UTF_8));
		FileBundleHolder bundle = new FileBundleHolder();
		bundle.setFriendlyName("App logs");
		bundle.setPath(logDir.getAbsolutePath() + "/*.log");
		bundle.setMaxSizeThreshold("");
		bundle.setMaxTimeThreshold("30");
		bundle.setValid(true);
		store.saveFileBundle(bundle);
		assertTrue(bundle.getPkNumber() > 0);
		UserHolder user = store.findUser("admin@localhost", null);
		user.getAssociatedFolders().add(bundle);
		store.saveUser(user);
		assertTrue(store.saveConfig());

		List files = store.findFileBundle(bundle.getPkNumber()).getFilesForThePath();
		assertEquals(1, files.size());
		assertEquals("app.log", ((File) files.get(0)).getName());
		String saved = new String(Files.readAllBytes(new File(dataDir, "config/UserMappings.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("<friendlyName>App logs</friendlyName>"));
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
		store.saveFileBundle(bundle);
		store.findUser("admin@localhost", null).getAssociatedFolders().add(bundle);
		TailManager.getInstance().setTailProvider(new SessionTailProvider());
		// The session's worker, as the front controller keeps it, logged in as the user
		AdminWorker worker = new AdminWorker(new HttpServlet() {
			@Override
			public String getInitParameter(String name) {
				return null;
			}
		});
		worker.setCurrentUserName("admin@localhost");
		HttpServletRequest request = request(worker);

		String key = bundle.getPkNumber() + "$tail.log";
		boolean listed = false;
		for (LogFileHolder f : TailManager.getInstance().fetchFileList(request)) {
			listed |= key.equals(f.getFileKey());
		}
		assertTrue(listed);
		TailDataHolder data = TailManager.getInstance().watchFile(request, "s1", key, "", 50, "");
		assertTrue(data.isValid());
		assertTrue(data.getHtmlData(), data.getHtmlData().contains("first&nbsp;line"));

		try (FileWriter w = new FileWriter(log, true)) {
			w.write("second line\n");
		}
		String html = "";
		for (int i = 0; i < 20 && !html.contains("second"); i++) {
			Thread.sleep(250);
			html = TailManager.getInstance().watchFile(request, "s1", key, "", 50, "second").getHtmlData();
		}
		assertTrue(html, html.contains("first&nbsp;line<br>"));
		assertTrue(html, html.contains("<span class='highlighted'>second</span>&nbsp;line<br>"));

		assertFalse(TailManager.getInstance().watchFile(request, "s2", bundle.getPkNumber() + "$other.log", "", 50, "").isValid());
		worker.setCurrentUserName("nobody@localhost");
		assertFalse(TailManager.getInstance().watchFile(request, "s3", key, "", 50, "").isValid());
	}

	@Test
	public void noLicenceKeyIsAccepted() {
		assertEquals(LicenseChecker.NOT_LICENSED, LicenseChecker.checkLicense("admin@localhost", "ANY-KEY-1234"));
	}

	/** A request of 127.0.0.1 with one session holding its attributes in a map, the worker under "Worker". */
	private static HttpServletRequest request(AdminWorker worker) {
		final Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("Worker", worker);
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(LogTailJobsTest.class.getClassLoader(),
				new Class[] { HttpSession.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getAttribute": return attributes.get(a[0]);
					case "setAttribute": attributes.put((String) a[0], a[1]); return null;
					case "removeAttribute": attributes.remove(a[0]); return null;
					case "getId": return "session-1";
					default: return null;
					}
				});
		return (HttpServletRequest) Proxy.newProxyInstance(LogTailJobsTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getSession": return session;
					case "getRemoteAddr": return "127.0.0.1";
					default: return null;
					}
				});
	}
}
