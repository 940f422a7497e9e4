package com.velronia.commons.fileheader;

import com.velronia.commons.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileHeaderCodecTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Writes the same string using Utf8DataOutputStream and readString method
	 * from PrefixedDataInput and also writeUTF from DataOutputStream and readUTF
	 * from DataInputStream, and then compare the results.
	 */
	public void testRoundTrip() {
	    StringDecoder.decode("");
	    try {
	        final String test = new String(FileUtil.decodeBytes(StringDecoder.decode("")), "");
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Utf8DataOutputStream out = new Utf8DataOutputStream(baos);
			out.writeInt(1);
			out.writeString(test);
			out.writeUTF(test);

			byte[] arr = baos.toByteArray();
			ByteArrayInputStream bais = new ByteArrayInputStream( arr );
			PrefixedDataInput in = new PrefixedDataInput(bais);
			assertEquals( 1, in.readInt() );
			assertEquals( test, in.readString() );
			assertEquals( test, in.readUTF() );
			in.close();
			out.close();
        } catch (IOException e) {
            fail(e.getMessage());
        }
	}
}
