/*
 * Checks TextNormalizer.requireAscii on three fixed inputs: the first must be rejected with
 * ErrorCodeException, and the other two must each come back equal to an expected string.
 */
package com.velronia.util;

import com.velronia.crypto.ErrorCodeException;

import junit.framework.TestCase;

import unnamed.b;

public class DecryptTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testRoundTrip(){
		
		
		TextNormalizer un = new TextNormalizer();
		
		String input = b.g("");
		String err = "";
		String out = "";
		try{
			
			out = un.requireAscii(input);
			// Reached only if requireAscii accepted the first input, which makes the test fail.
			fail(b.g(""));
		}catch (ErrorCodeException e){
		}
		
		input = b.g("");
		String clearText = b.g(""); 
		try{
			
			out = un.requireAscii(input);
		}catch (ErrorCodeException e){
			fail(e.getMessage());
		}
		assertEquals(clearText, out);
		
		
		input = b.g(""); 
		clearText = b.g(""); 
		try{
			
			out = un.requireAscii(input);
		}catch (ErrorCodeException e){
			fail(e.getMessage());
		}
		assertEquals(clearText, out);
		
		
		
		
	} // method
	
} // class
