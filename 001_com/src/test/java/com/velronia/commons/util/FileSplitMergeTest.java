/*
 * Round-trips a file through HexCodec: encodeFile writes fEncoded, encodeFileLines turns it back
 * into f2, and f2 must match f byte for byte. splitFile then cuts the encoding into numbered
 * parts, each part is converted back into a temp file and appended in order, and the merged bytes
 * must equal f2.
 */
package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class FileSplitMergeTest extends TestCase {
	
	public void testSplitMerge() {
		
		File f = new File(StringDecoder.decode(""));
		File fEncoded = new File(StringDecoder.decode(""));
		File f2 = new File(StringDecoder.decode(""));
		
		HexCodec.encodeFile(f, fEncoded);
		
		HexCodec.encodeFileLines(fEncoded, f2);
	
		try {
			
			// First, ensure original and decoded files are the same
			
			byte[] b1 = FileUtil.readBytes(f);
			byte[] b2 = FileUtil.readBytes(f2);
			
			assertEquals(b1.length, b2.length);
			
			for (int i = 0; i < b1.length; i++) {
				if (b1[i] != b2[i]) {
					// Reports the 1-based position of the first differing byte.
					fail (StringDecoder.decode("")+ (i + 1));
				}
			}
						
			// Second, split
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// The returned part count drives the loop; each part's name is fEncoded's path with a
			// separator and the 1-based index appended.
			long partFiles = HexCodec.splitFile(f, fEncoded, 5 * 1024);
			
			for (int i = 1; i <= partFiles; i++) { 
				
				File splitEncoded = new File(fEncoded.getAbsolutePath() + StringDecoder.decode("") + i);
				
				File splitPlain = TempFiles.getInstance().newTempFile();
				
				HexCodec.encodeFileLines(splitEncoded, splitPlain);
				
				byte[] b = FileUtil.readBytes(splitPlain);
			
				baos.write(b);
				
				splitPlain.delete();
			}
			
			// collect the merged parts as a byte array
			
			byte[] b3 = baos.toByteArray();
			
			assertEquals(b3.length, b2.length);
			
			for (int i = 0; i < b3.length; i++) {
				if (b3[i] != b2[i]) {
					fail (StringDecoder.decode("")+ (i + 1));
				}
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
