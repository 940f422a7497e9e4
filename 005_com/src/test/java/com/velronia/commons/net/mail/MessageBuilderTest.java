/*
 * JUnit 3 tests for EmailValidator: one builds a message with buildMessage and writes its bytes to
 * a file, and the other checks how toAddresses converts recipient arrays.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtils2;

import java.io.File;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class MessageBuilderTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testSaveMessage() {
		EmailValidator validator = new EmailValidator();
		validator.setHost(StringDecoder.xor_decode("")); 
		validator.setFromAddress(StringDecoder.xor_decode(""));
		try {
			String loremIpsum = FileUtils2.readFile(StringDecoder.xor_decode(""));
			// The built message is serialized with toByteArray and written straight to a file; the
			// catch below prints any exception from reading, building or writing.
			MimeMessage message = validator.buildMessage(StringDecoder.xor_decode(""), "", "", StringDecoder.xor_decode(""), loremIpsum, true, null, true);
			FileUtils2.writeFile(new File(StringDecoder.xor_decode("")), EmailValidator.toByteArray(message));			
		}catch ( Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void testAddressArray() {

		Address[] addresses = null;	
		
		// A null array is expected to produce null, not an empty array.
		addresses = EmailValidator.toAddresses((String[])null);
		assertEquals(StringDecoder.xor_decode(""), null, addresses);
		
		{
			String[] recipients = new String[] {
					StringDecoder.xor_decode(""), 
					StringDecoder.xor_decode(""), 
					StringDecoder.xor_decode("")
			};
			addresses = EmailValidator.toAddresses(recipients);
			assertEquals(StringDecoder.xor_decode(""), 3, addresses.length);
		}
		{
			String[] recipients = new String[] {
					StringDecoder.xor_decode(""), 
					StringDecoder.xor_decode(""),
					StringDecoder.xor_decode("")
			};
			
			addresses = EmailValidator.toAddresses(recipients);
			// Three entries go in and two addresses come out, so toAddresses is expected to leave
			// one of these entries out.
			assertEquals(StringDecoder.xor_decode(""), 2, addresses.length);
		}		
	}
	
}
