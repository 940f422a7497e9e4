/*
 * Builds a folder with config/, lib/ and patches/, an old and a new mail.jar, and an AppConfig.xml
 * naming the java binary. It runs EngineStarter in a child JVM there and reads its whole output.
 * It then checks that the patch replaced lib/mail.jar byte for byte, left mail.bak, emptied
 * patches/, and that the started server got as far as ServerStarter.main.
 */
package com.velronia.xeams.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts EngineStarter in a folder of its own: the jar in patches/ replaces lib's, which stays as .bak, and the
 * server is started from lib/ (the patch jar's class path names the built classes) up to where ServerStarter stops.
 */
public class EngineStarterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a jar whose manifest sets Class-Path and whose only entry, Version.txt, holds the
	 * given text, so the old and new jars differ in their bytes.
	 */
	private static void jar(File f, String text, String classPath) throws Exception {
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(f.toPath()), m)) {
			out.putNextEntry(new ZipEntry("Version.txt"));
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void appliesPatchAndStartsServer() throws Exception {
		File dir = tmp.getRoot();
		for (String d : new String[] {"config", "lib", "patches"}) new File(dir, d).mkdir();
		StringBuilder cp = new StringBuilder();
		// Class-Path entries in a manifest are space-separated URLs, so each class path element is
		// turned into a file URI.
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) cp.append(new File(e).toURI()).append(' ');
		jar(new File(dir, "lib/mail.jar"), "old", "");
		jar(new File(dir, "patches/mail.jar"), "new", cp.toString().trim());
		// The expected bytes are read before the run, because the patch jar leaves patches/.
		byte[] newJar = Files.readAllBytes(new File(dir, "patches/mail.jar").toPath());
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Files.write(new File(dir, "config/AppConfig.xml").toPath(), ("<AppConfiguration><vmPath>" + java
				+ "</vmPath><additionalVMParams>-Xmx32m</additionalVMParams></AppConfiguration>").getBytes(StandardCharsets.UTF_8));

		Process p = new ProcessBuilder(java, "-Dnoredir=true", "-cp", System.getProperty("java.class.path"),
				"com.velronia.xeams.util.EngineStarter").directory(dir).redirectErrorStream(true).start();
		// readAllBytes returns only when the child closes its output, and the 90-second waitFor
		// then bounds the exit.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(90, TimeUnit.SECONDS));

		assertTrue(out, out.contains("Successfully patched mail.jar"));
		assertArrayEquals(newJar, Files.readAllBytes(new File(dir, "lib/mail.jar").toPath()));
		assertTrue(new File(dir, "lib/mail.bak").exists());
		assertEquals(0, new File(dir, "patches").list().length);
		// The output must contain a stack frame from ServerStarter.main, which shows the server
		// was started from the patched lib.
		assertTrue(out, out.contains("ERROR: \tat com.velronia.xeams.ServerStarter.main("));
	}
}
