/*
 * Reads one message file into MailMessage, giving both its bytes and an open stream on the same
 * file with the current time as UID, and prints the structure the parser built. It asserts
 * nothing: any exception is printed.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MessageParserTest extends TestCase {
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	// #####################################################################
	
	/**
	 * Just reads a file and outputs its message structure or data 
	 * members..*/
	public void testReadFile()		{
		File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));

		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] bytes = TGlob.readFileToBytes(file);
			// The same millisecond value serves as the UID and as the date passed to
			// toStructureString.
			long uid = System.currentTimeMillis();	
			// The constructor gets the file twice, as a byte array and as a stream.
			MailMessage msg = new MailMessage(bytes, fis, uid);		
			System.out.println(msg.toStructureString(new Date(uid)));
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}
