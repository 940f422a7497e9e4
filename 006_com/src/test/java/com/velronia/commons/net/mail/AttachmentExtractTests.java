/*
 * Runs a fixed series of stored messages through PlainTextToHtmlConverter and checks, case by
 * case, whether convert returns bytes or null. Each case loads a file into MailMessage2, converts
 * it and asserts on the result. When bytes are expected, they are written to one shared output
 * file. An IOException from any step fails the test at that point, and the remaining cases do not
 * run.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class AttachmentExtractTests extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testExtractAttachments(){
			
		File file = null;
		file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		
		// This is the single output target for every case that expects bytes, so each successful
		// conversion is written to this same path.
		File png = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		// One converter instance is reused for every message in the series.
		PlainTextToHtmlConverter converter = new PlainTextToHtmlConverter();
		MailMessage2 msg = null;
		byte[] out = null;
		
		try {
			
			// A label is printed before each file is loaded, so the console shows which case was
			// running if a later step throws.
			System.out.println( StringDecoder.decode("") );
			file = new File(StringDecoder.decode(""), StringDecoder.decode("") );
			msg = new MailMessage2( file );
			out = converter.convert(msg); 
			assertNotNull(out);
			FileUtils.writeBytes(png, out);
			
			
			System.out.println( StringDecoder.decode("") );
			file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			msg = new MailMessage2( file );
			out = converter.convert(msg); 
			assertNotNull(out);
			FileUtils.writeBytes(png, out);
						
			System.out.println( StringDecoder.decode("") );
			file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			msg = new MailMessage2( file );
			out = converter.convert(msg); 
			assertNotNull(out);
			FileUtils.writeBytes(png, out);
			
			System.out.println( StringDecoder.decode(""));
			file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			msg = new MailMessage2( file );
			out = converter.convert(msg); 
			assertNotNull(out);
			FileUtils.writeBytes(png, out);
			
			
			// From here on these messages are expected to make convert return null, so nothing is
			// written for them.
			System.out.println( StringDecoder.decode("") );
			file = new File(StringDecoder.decode(""), StringDecoder.decode("") );
			msg = new MailMessage2( file );
			out = converter.convert(msg); 
			assertNull( out);
			
			System.out.println( StringDecoder.decode("") );
			file = new File(StringDecoder.decode(""), StringDecoder.decode("") );
			msg = new MailMessage2( file );
			out = converter.convert(msg); 
			assertNull( out);
				
			System.out.println( StringDecoder.decode(""));
			file = new File(StringDecoder.decode(""), StringDecoder.decode("")  );
			msg = new MailMessage2( file );
			out = converter.convert(msg); 
			assertNull( out);
			
			System.out.println( StringDecoder.decode("") );
			file = new File(StringDecoder.decode("") , StringDecoder.decode("") );
			msg = new MailMessage2( file );
			out = converter.convert(msg);
			assertNull( out);
			
			// This file is again expected to convert, and its bytes go to the same output path as
			// the earlier ones.
			System.out.println( StringDecoder.decode(""));
			file = new File(StringDecoder.decode(""), StringDecoder.decode("") );
			msg = new MailMessage2( file );
			out = converter.convert(msg);
			assertNotNull( out);
			FileUtils.writeBytes(png, out);
			
			System.out.println( StringDecoder.decode("") );
			file = new File(StringDecoder.decode(""), StringDecoder.decode("") );
			msg = new MailMessage2( file );
			out = converter.convert(msg);
			assertNull( out);
			
			
		} catch (IOException e) {
			// Any read or write failure becomes a test failure that carries the exception message.
			fail( e.getMessage() );
		}
		
	}

}
