/*
 * JUnit 3 test that reads a file's text, runs it through MimeUtility.encodeText and decodeText and
 * prints both, then opens a MessageFileHolder and prints its sender and subject. It fails only
 * when a VelroniaException or IOException is thrown; the printed values are not asserted.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.bean.MessageFileHolder;

import java.io.File;
import java.io.IOException;

import javax.mail.internet.MimeUtility;

import junit.framework.TestCase;

public class MessageCodecTest extends TestCase {

	
	public void testEncodeDecode(){
          
        File test;
		String message;
		try {
			test = new File( unnamed.h.k(""), unnamed.h.k(""));
			message = TGlob.getFileContents(test, "");
			String s = MimeUtility.encodeText(message, "", unnamed.h.k(""));
			System.out.println(s);
			String str = MimeUtility.decodeText(s);
			System.out.println(str);
	        
			MessageFileHolder mi = new MessageFileHolder(unnamed.h.k(""), 0, true);
			String subject = mi.getSubject();
			String from = mi.getFrom();
			
			
			System.out.println( unnamed.h.k("") + from + unnamed.h.k("") + subject );
			
		} catch (VelroniaException e) {
			fail();
		} catch (IOException e) {
			// encodeText's UnsupportedEncodingException is an IOException, so an unknown charset
			// also fails the test here.
			fail();
		}

	}
	
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected void setUp() throws Exception {
		super.setUp();
	}
}
