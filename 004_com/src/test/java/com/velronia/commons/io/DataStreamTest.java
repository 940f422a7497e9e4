/*
 * Round-trips text through StringDataOutputStream and StringDataInputStream. File bytes become a
 * string, which is written after an int by both writeString and writeUTF, then read back in the
 * same order and compared. Any IOException fails the test with its message.
 */
package com.velronia.commons.io;

import com.velronia.commons.util.TGlob;
import unnamed.StringDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * Unit test to check the functionality of data input/output streams.
 * 
 */
public class DataStreamTest extends TestCase {

	/**
	 * Test string round trip.
	 */
	public void testStringRoundTrip() {
		StringDecoder.decode("");

		try{
			byte[] b = TGlob.readFileToBytes(StringDecoder.decode("")); // the text file to encode
			String sIn = new String(b,"");
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StringDataOutputStream dos = new StringDataOutputStream(baos);

			dos.writeInt(1);
			// writeString prefixes an int count of UTF-8 bytes, while writeUTF uses a two-byte
			// length, so the same text is stored twice in two layouts.
			dos.writeString(sIn);			
			dos.writeUTF(sIn);
			
			byte[] byteArray = baos.toByteArray();
			
			ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
			StringDataInputStream dis = new StringDataInputStream (bais);

			// Reads must follow the write order (int, writeString, writeUTF), since nothing in the
			// stream marks where one value ends.
			assertEquals(1, dis.readInt());
			assertEquals(sIn, dis.readString());
			assertEquals(sIn, dis.readUTF());
			
			dis.close();
			dos.close();
		}catch(IOException e){
			fail (e.getMessage());
		}
		
	}

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();		
	}
}
