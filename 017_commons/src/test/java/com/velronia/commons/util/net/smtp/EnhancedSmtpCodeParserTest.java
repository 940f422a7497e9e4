/*
 * Tests EnhancedSmtpCodeParser with JUnit 3. It covers valid enhanced codes, malformed or
 * out-of-range codes, null and empty input, and the class, subject and detail read from a full 450
 * 4.1.8 reply.
 */
package com.velronia.commons.util.net.smtp;

import junit.framework.TestCase;

public class EnhancedSmtpCodeParserTest extends TestCase {

	public EnhancedSmtpCodeParserTest() {
	}
	

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	  public void testGetClassType(){
		assertTrue( new EnhancedSmtpCodeParser("500 5.1.1").isValid() );
		assertTrue( new EnhancedSmtpCodeParser("450 4.1.8 <invalid@invalid.dom>: Sender address rejected: Domain not found").isValid() );
		assertFalse( new EnhancedSmtpCodeParser("200 okay").isValid() );
		// Fails because the first nine characters, "200 11.11", do not match the single-digit
		// pattern.
		assertFalse( new EnhancedSmtpCodeParser("200 11.11.11").isValid() );
		// Matches the pattern, but class 3 is not 2, 4 or 5, so valid stays false.
		assertFalse( new EnhancedSmtpCodeParser("200 3.1.1").isValid() );
		assertFalse( new EnhancedSmtpCodeParser(null).isValid() );
		assertFalse( new EnhancedSmtpCodeParser("").isValid() );
		
		EnhancedSmtpCodeParser escp = new EnhancedSmtpCodeParser("450 4.1.8 <invalid@invalid.dom>: Sender address rejected: Domain not found");
		assertEquals( EnhancedSmtpCodeParser.ClassType.PERSISTENT_TRANSIENT_FAILURE, escp.getClassType() );
		assertEquals( 1, escp.getSubject() );
		assertEquals( 8, escp.getDetail() );
		  
	  }
	  
	  
}
