/*
 * Builds a temporary folder with config, lib and patches, and runs this class's main in a child
 * JVM whose working directory is that folder. It then checks what EngineStarter left behind: the
 * patched jar, its .bak copy, the unpacked webfront folder, the emptied patches and the launch
 * error in the output.
 */
package com.velronia.mailjunction.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Applies a patch folder: the starter works on the folders of its working directory, so it runs
 * in a child JVM started in a temporary folder (main below), without the pauses of its own main.
 */
public class EngineStarterTest {

	/**
	 * The exit code is 0 when startRulesEngine returns true and 1 otherwise; the test expects 0
	 * even though the output reports a failed launch.
	 */
	public static void main(String[] args) {
		System.exit(new EngineStarter().startRulesEngine() ? 0 : 1);
	}

	@Test
	public void appliesPatchFolderAndReportsFailedLaunch() throws Exception {
		File dir = Files.createTempDirectory("starter").toFile();
		String java = System.getProperty("java.home") + "/bin/java";
		new File(dir, "config").mkdir();
		new File(dir, "lib").mkdir();
		new File(dir, "patches").mkdir();
		// The config names this JVM as vmPath and sets autoUpdate and StatusCount to false; the
		// test expects the launch made with that JVM to fail to find MailJunctionApp.
		Files.write(new File(dir, "config/MailJunctionConfig.xml").toPath(),
				("<MailJunctionConfiguration><vmPath>" + java + "</vmPath><autoUpdate>false</autoUpdate>"
						+ "<StatusCount>false</StatusCount></MailJunctionConfiguration>").getBytes());
		// The old "old" content is expected in lib/mail.bak, and "new" in lib/mail.jar.
		Files.write(new File(dir, "lib/mail.jar").toPath(), "old".getBytes());
		Files.write(new File(dir, "patches/mail.jar").toPath(), "new".getBytes());
		// The zip's webfront/index.html entry is expected to be unpacked into the working
		// directory, and the zip removed.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "patches/webfront.zip")))) {
			zip.putNextEntry(new ZipEntry("webfront/index.html"));
			zip.write("<html/>".getBytes());
		}

		// Stderr is merged into stdout so the launch error is in the text read, and all output is
		// read before waitFor.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), EngineStarterTest.class.getName())
				.directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());

		assertEquals("new", new String(Files.readAllBytes(new File(dir, "lib/mail.jar").toPath())));
		assertEquals("old", new String(Files.readAllBytes(new File(dir, "lib/mail.bak").toPath())));
		assertTrue(new File(dir, "webfront/index.html").exists());
		assertFalse(new File(dir, "patches/mail.jar").exists());
		assertFalse(new File(dir, "patches/webfront.zip").exists());
		assertTrue(out, out.contains("ERROR: Error: Could not find or load main class com.velronia.mailjunction.MailJunctionApp"));
	}
}
