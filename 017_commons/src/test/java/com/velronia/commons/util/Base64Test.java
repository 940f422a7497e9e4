/*
 * Round-trips a PNG through Base64, first as a single encoded file decoded back to binary and
 * compared byte by byte with the original. It then encodes the same input in 5 KB chunks, decodes
 * each chunk separately, and checks that the reassembled bytes match the whole-file decode.
 */
package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;

public class Base64Test extends TestCase {

	public void testEncodeFile() {

		File binaryInput = new File("TestData/drv.png");
		File base64Output = new File("TestData/drv.base64");
		File binaryOutput = new File("TestData/drv.binary");

		Base64.encodeFile(binaryInput, base64Output);
		Base64.decodeFile(base64Output, binaryOutput);

		try {

			byte[] expected = TGlob.readFileToBytes(binaryInput);
			byte[] actual = TGlob.readFileToBytes(binaryOutput);

			assertEquals(expected.length, actual.length);

			for (int i = 0; i < expected.length; i++) {

				if (expected[i] != actual[i]) {

					// Reports the mismatch position as 1-based.
					fail("Mismatch found at byte " + (i + 1));

				}
			}
			
			// Now try chunked files
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The three-argument encodeFile returns a chunk count, and the loop below reads chunks
			// named after base64Output with a suffix of their 1-based index.
			long totalChunks = Base64.encodeFile(binaryInput, base64Output, 5 * 1024);
			
			// Each chunk decodes on its own into a temp file whose bytes are appended in order, so
			// the concatenation must rebuild the full binary.
			for (int i = 1; i <= totalChunks; i++) {
				
				File oneChunkedFile = new File(base64Output.getAbsolutePath() + "." + i);
				File aTempFile = TempFileManager.getInstance().createTempFile();
				Base64.decodeFile(oneChunkedFile, aTempFile);
				byte[] oneChunkedBytes = TGlob.readFileToBytes(aTempFile);
				baos.write(oneChunkedBytes);
				aTempFile.delete();
				
			}
			
			expected = baos.toByteArray();

			assertEquals(expected.length, actual.length);

			for (int i = 0; i < expected.length; i++) {

				if (expected[i] != actual[i]) {

					fail("Mismatch found at byte " + (i + 1));

				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
