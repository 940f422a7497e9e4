/*
 * Writes a minimal AppConfig.xml into a temporary data directory, points xeams.data.directory at
 * it and checks that AppConfig reads it, saves a change and reloads from disk.
 */
package com.velronia.xeams.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Reads config/AppConfig.xml under the data directory, changes a port, saves it and reads it back. */
public class AppConfigAdapterTest {

	@Test
	public void readsAndWritesAppConfigXml() throws Exception {
		File data = Files.createTempDirectory("appconfig").toFile();
		new File(data, "config").mkdir();
		File xml = new File(data, "config/AppConfig.xml");
		Files.write(xml.toPath(), ("<AppConfiguration><webServerPort>6000</webServerPort>"
				+ "<smtpHost>127.0.0.1</smtpHost></AppConfiguration>").getBytes(StandardCharsets.UTF_8));
		// The property is set before AppConfig.getInstance is first called in this test.
		System.setProperty("xeams.data.directory", data.getAbsolutePath());

		AppConfig config = AppConfig.getInstance();
		assertEquals(6000, config.getWebServerPort());
		assertEquals("127.0.0.1", config.getSmtpHost());
		// 4949 is what AppConfig returns for a port the file leaves out.
		assertEquals(4949, config.getPort()); // absent: its default

		config.setWebServerPort(6001);
		assertTrue(config.saveConfig());
		String saved = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("<webServerPort>6001</webServerPort>"));

		config.setWebServerPort(1);
		// refresh reloads from the saved file, so the unsaved value 1 is replaced by 6001 and
		// smtpHost survives.
		assertTrue(config.refresh());
		assertEquals(6001, config.getWebServerPort());
		assertEquals("127.0.0.1", config.getSmtpHost());
	}
}
