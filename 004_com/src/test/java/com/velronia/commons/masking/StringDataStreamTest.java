/*
 * Checks that an int, a length-prefixed string and a writeUTF string, written in sequence to an
 * in-memory buffer, read back equal and in the same order.
 */
package com.velronia.commons.masking;

import com.velronia.commons.util.TGlob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import junit.framework.TestCase;

public class StringDataStreamTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testStringStreams() {
		unnamed.h.k("");
		try {
			String input = new String (TGlob.readFileToBytes(unnamed.h.k("")), "");

			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			StringDataOutputStream out = new StringDataOutputStream (aos);
			
			// Mixing three formats checks that each reader consumes exactly its own bytes, since a
			// misread length would shift every later field.
			out.writeInt( 1 );
			out.writeString( input );
			out.writeUTF( input );
			
			byte b[] = aos.toByteArray();
			ByteArrayInputStream ais = new ByteArrayInputStream (b);
			StringDataInputStream in = new StringDataInputStream (ais);
			
			// Reads must follow the write order, because the buffer holds no field markers.
			assertEquals( 1, in.readInt() );
			assertEquals( input, in.readString() );
			assertEquals( input, in.readUTF() );
			
			in.close();
			out.close();
		} catch (IOException e) {
			fail( e.getMessage() );
		}
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
