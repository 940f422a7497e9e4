/*
 * JUnit 4 test class for FileEntry; the runner calls setUp before each @Test method and tearDown
 * after it.
 */
package com.velronia.wefmanager.files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FileEntryTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testFileEntry() {
	}

}
