/*
 * Tests ProtocolClient against servers on port 3310: testConnection must succeed twice, and query
 * must reject the bytes of each of two files while accepting the bytes from buildIdentifier. Each
 * call opens a new client, so the tests pass only when the servers are reachable.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class LicenseVerifierTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testValidity() {
		try {
			boolean res = new ProtocolClient( unnamed.h.k(""), 3310 ).testConnection();
			assertTrue( res );
			res = new ProtocolClient( unnamed.h.k(""), 3310 ).testConnection();
			assertTrue( res );
		} catch ( IOException e ) {
			fail( unnamed.h.k("") + e.getLocalizedMessage());
		}
	}
	
	public void testVerifyFileAndBytes() {
		try {
			File license = new File( unnamed.h.k(""), unnamed.h.k("") );
			// A fresh StringBuffer goes to each query and is never read, so only the boolean
			// result is checked.
			boolean res = new ProtocolClient( unnamed.h.k(""), 3310 ).query( TGlob.readFileToBytes( license ), new StringBuffer());;
			assertFalse( res );

			res = new ProtocolClient( unnamed.h.k(""), 3310 ).query( ProtocolClient.buildIdentifier().getBytes(), new StringBuffer());
			assertTrue( res );
			
			license = new File( unnamed.h.k(""), unnamed.h.k(""));
			res = new ProtocolClient( unnamed.h.k(""), 3310 ).query( TGlob.readFileToBytes( license ), new StringBuffer());;
			assertFalse( res );

			res = new ProtocolClient( unnamed.h.k(""), 3310 ).query( ProtocolClient.buildIdentifier().getBytes(), new StringBuffer());
			assertTrue( res );
			
		} catch ( VelroniaException e ) {
			fail( e.getMessage() );
		} catch ( Exception e ) {
			fail( e.getMessage() );
		}
		
	}
	
}
