/*
 * Reads a file, encodes and then decodes its contents with PayloadCodec, and asserts that the text
 * comes back unchanged. It also prints the original and encoded lengths.
 */
package com.velronia.mailadmin;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class PayloadCodecTest {

	@Before public void setUp() 	throws Exception {	 	}
	@After  public void tearDown() throws Exception {	}

	@Test
	public void testRoundTrip() {
		File file = new File( StringDecoder.decode( "" ) );
		PayloadCodec pc = new PayloadCodec();
			try {
				String originalString = TGlob.getFileContents( file );
				String encodedString = pc.encode( originalString );
				String decodedString = pc.decode( encodedString );
				Assert.assertEquals( originalString, decodedString );
				// The encoded length counts Base64 characters, which take more room than the
				// deflated bytes, so it reflects compression and encoding together.
				System.out.println( StringDecoder.decode( "" ) + originalString.length() + StringDecoder.decode( "" )+ encodedString.length() );
			} catch ( IOException ex ) {
				Assert.fail( ex.getMessage() );
			} catch (DataFormatException ex) {
				Assert.fail( ex.getMessage() );
			}
	}
}
