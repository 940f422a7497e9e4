/*
 * Checks that FileSource returns an empty string while it is disabled, and the file's UTF-8 text,
 * including a non-ASCII letter, once it is enabled.
 */
package com.velronia.wefmanager.branding;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FileSourceTest {

	@Test
	public void readsTheFileOnlyWhenEnabled() throws Exception {
		File f = File.createTempFile("source", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), "Brand \u00e9".getBytes(StandardCharsets.UTF_8));
		FileSource source = new FileSource();
		source.setPath(f.getPath());
		assertEquals("", source.readContent());
		source.setEnabled(true);
		assertEquals("Brand \u00e9", source.readContent());
	}
}
