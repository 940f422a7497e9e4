/*
 * Writes an int and then the same text twice through Utf8DataOutputStream into an in-memory
 * buffer: first with writeString's 4-byte byte-count prefix, then with the inherited writeUTF. It
 * then reads the three values back in the same order through Utf8DataInputStream and checks each
 * one against what was written.
 */
package com.velronia.commons.datastream;

import com.velronia.commons.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import junit.framework.TestCase;

public class DataStreamTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testRoundTrip() {
	
		unnamed.I.d("");
		try {
			String srcStr = new String(FileUtils.readBytes(unnamed.I.d("")), "");
										
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Utf8DataOutputStream dosSrc = new Utf8DataOutputStream(bos);
			dosSrc.writeInt(1);
			dosSrc.writeString(srcStr);
			// writeUTF writes a 2-byte unsigned length of modified UTF-8 bytes, so it throws
			// UTFDataFormatException once the encoded text exceeds 65535 bytes. writeString's int
			// prefix has no such limit when writing.
			dosSrc.writeUTF(srcStr); // String length in number of Char 
			
			byte[] data = bos.toByteArray();
			
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			Utf8DataInputStream disDst = new Utf8DataInputStream(bis);

			// Nothing marks where fields begin, so reads must follow the write order exactly; each
			// length prefix tells the reader how many bytes come next.
			assertEquals(1, disDst.readInt());
			assertEquals(srcStr, disDst.readString());
			assertEquals(srcStr, disDst.readUTF());			
			
			disDst.close();
			dosSrc.close();
			
		} catch (IOException e) {
			fail(e.getMessage());
		}

	}
	
}
