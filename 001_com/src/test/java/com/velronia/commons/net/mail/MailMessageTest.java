/*
 * Exercises MailUtils message building and address conversion. One test writes a built message's
 * bytes to a file, and the other checks how many addresses toAddresses yields for a null array and
 * for two three-entry arrays.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil;

import java.io.File;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MailMessageTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testWriteMessageToFile() {
		
		MailUtils util = new MailUtils();
		// Charset and subject prefix are set on the instance before buildMessage is called.
		util.setCharset( StringDecoder.decode(""));
		util.setSubjectPrefix( StringDecoder.decode(""));
		
		try {
			String text = FileUtil.readFile(StringDecoder.decode(""));
			MimeMessage msg = util.buildMessage("", "", "", StringDecoder.decode(""), text, true, null, true);
			FileUtil.writeFile(new File(StringDecoder.decode("")), MailUtils.getBytes(msg));
		} catch (Exception e ) {
			// Errors are only printed, so this test passes even when building or writing fails.
			e.printStackTrace();
		}
		
	}
	
	public void testAddressArray() {
		
		Address[]  rec = null;
		rec = MailUtils.toAddresses( (String[]) null );
		assertEquals(StringDecoder.decode(""), null, rec);
		
		rec = MailUtils.toAddresses( new String[]{  "", StringDecoder.decode(""), StringDecoder.decode("") } );  
		assertEquals(StringDecoder.decode(""), 3, rec.length);
		
		rec = MailUtils.toAddresses( new String[]{  "", StringDecoder.decode(""), StringDecoder.decode("") } );
		// The test expects one of these three entries to be left out of the result.
		assertEquals(StringDecoder.decode(""), 2, rec.length);
 		
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
