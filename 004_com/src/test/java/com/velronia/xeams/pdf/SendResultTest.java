/*
 * The single test works on Html2PdfLibrary. When renameLegacyFile fails, it downloads the library
 * and verifies its checksum, then requires renameLegacyFile to succeed.
 */
package com.velronia.xeams.pdf;

import com.velronia.commons.exception.VelroniaException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SendResultTest {
	@Test
	public void testInvitation() {
		Html2PdfLibrary lib = Html2PdfLibrary.getInstance(); 
		if (!lib.renameLegacyFile()) {
			try {
				Assert.assertTrue(lib.downloadLibrary());
				Assert.assertTrue(lib.verifyChecksum());
			} catch (VelroniaException e) {
				e.printStackTrace();
			}
		}
		Assert.assertTrue(lib.renameLegacyFile());
	}
	
	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}
}
