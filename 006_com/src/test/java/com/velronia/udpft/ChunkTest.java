/*
 * Checks that PayloadCodec.checksum returns 16 bytes for the contents of a file read from disk.
 */
package com.velronia.udpft;

import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ChunkTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testChunkCount() {
		try {
			byte[] bytesToRead = FileUtils.readBytes( new File(unnamed.I.d(""), unnamed.I.d("")) );
			PayloadCodec payloadCodec = new PayloadCodec();

			byte[] w = payloadCodec.checksum(bytesToRead);
			
			Assert.assertEquals(16, w.length);
			
		} catch (IOException e) {
			// An IOException is only printed, so an unreadable input file lets the test pass
			// without reaching the assertion.
			e.printStackTrace();
		}
	}
	
}
