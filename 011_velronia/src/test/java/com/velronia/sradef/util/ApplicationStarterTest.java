/*
 * Checks that the starter first applies the step-2 patch and then builds the server's launch
 * command from AppConfig.xml. A child JVM runs this class's main inside a temporary installation
 * folder, and the test checks its exit code, output and copied file.
 */
package com.velronia.sradef.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The starter works on paths relative to its working directory, so the job runs in a child JVM
 * started in a temporary installation folder.
 */
public class ApplicationStarterTest {

	/**
	 * The rule gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Child JVM: runs the starter's job once and exits 0 when it reports success. */
	public static void main(String[] args) {
		// The exit code carries the boolean result to the parent: 0 for true, 1 for false.
		System.exit(new ApplicationStarter().startMainApplication() ? 0 : 1);
	}

	@Test
	public void appliesStep2ThenLaunchesTheConfiguredServer() throws Exception {
		File dir = tmp.getRoot();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The patch is an Ant-style project whose basedir "..", taken from patches, is the
		// installation folder. The copy therefore places patches/new.txt in htdocs there.
		write(dir, "patches/step2.xml", "<project default=\"apply\" basedir=\"..\"><target name=\"apply\">"
				+ "<copy file=\"patches/new.txt\" todir=\"htdocs\"/></target></project>");
		write(dir, "patches/new.txt", "patched");
		// An empty jar is enough for lib to give the class path "lib/app.jar" plus a separator, as
		// the launch line checked below shows.
		write(dir, "lib/app.jar", "");
		// jvmPath points at this test's own java, and vmParams is -Xmx32m; both appear in the
		// expected command line.
		write(dir, "config/AppConfig.xml", "<Configuration><parameters>"
				+ "<parameter name=\"jvmPath\" value=\"" + java + "\" type=\"1\"/>"
				+ "<parameter name=\"vmParams\" value=\"-Xmx32m\" type=\"1\"/>"
				+ "</parameters></Configuration>");

		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), getClass().getName())
				.directory(dir).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		// readAllBytes returns once the child closes its output.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(out, p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(out, 0, p.exitValue());

		assertEquals("patched", new String(Files.readAllBytes(new File(dir, "htdocs/new.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(out, out.contains("Patch applied successfully in attempt number 1"));
		// The expected command puts the VM parameters first, then the class path built from lib,
		// then BootLoader as the main class.
		assertTrue(out, out.contains("-Xmx32m -cp lib/app.jar" + File.pathSeparator + " com.velronia.sradef.BootLoader"));
	}

	private static void write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
