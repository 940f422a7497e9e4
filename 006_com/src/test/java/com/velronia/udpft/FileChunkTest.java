/*
 * Reads a test file through ChunkedFileReader and checks that every chunk but the last holds
 * 20971520 bytes, printing each chunk's size.
 */
package com.velronia.udpft;

import static unnamed.StringDecoder.decode;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class FileChunkTest {

	@Before
	public void setUp() throws Exception {
	}

	private void verifyChunks(String name) {
		File file = new File(decode(""), name);

		try {
			ChunkedFileReader reader = new ChunkedFileReader(file);

			byte[] buffer;
			long l = reader.getChunkCount();
			
			for (int i=0; i<l; i++) {
				buffer = reader.readChunk();
				// The last chunk is checked only when the file length equals the chunk size, that
				// is, when the whole file is one full chunk.
				if (i < (l-1) || file.length() == reader.getChunkSize()) {
					Assert.assertEquals(20971520L, buffer.length);
				}
				System.out.println(new StringBuilder(decode("")).append(i+1).append(decode("")).append(buffer.length).toString());
			}

		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testChunks() {
		verifyChunks(decode(""));
	}

	@After
	public void tearDown() throws Exception {
	}
}
