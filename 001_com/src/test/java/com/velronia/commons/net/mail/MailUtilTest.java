/*
 * Exercises MailUtils against a mail store, local message files and an SMTP server. It covers
 * folder listing and message headers, static text helpers, message building and writing, test
 * sends, identifier checks, and parsing messages into MailItem lists. Several tests read or write
 * files at fixed locations and need those files and servers to be reachable. The parsing test pins
 * the item counts and byte sizes that extractItems and collectItems find in each sample message.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MailUtilTest extends TestCase {


	/**
	 * Connects with a MailConfig2, lists the folders, then prints the subject and sent date for up
	 * to the last ten messages of a folder.
	 */
	public void testListAndPrintMessages() {
		
		MailConfig2 mailConfig2 = new MailConfig2( StringDecoder.decode(""), 3993, "", StringDecoder.decode(""), "", 'I', 12500, true, 1);
		MailUtils mcl = new MailUtils(mailConfig2);
		
		try {
			mcl.openFolder(StringDecoder.decode(""), false);
			List folders = mcl.listFolders();
			
			Iterator iter = folders.iterator();
			while (iter.hasNext()) {
				String name = (String) iter.next();
				System.out.println(StringDecoder.decode("") +name);
			}
			
			int count = mcl.countMessages(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode("") + count);
			int maxCount = 10;
			// Sequence number where the last ten messages begin. With 25 messages this gives 16;
			// with 4 it gives -5, which is clamped to 1 below.
			int lastSeq = count-maxCount+1;
			if ( lastSeq <= 0 ) {
				lastSeq = 1;
			}  
			int firstSeq = mcl.findStart( lastSeq, count);
			
			// Walks down from firstSeq-1 to 0, so getSubject and getSentDate receive zero-based
			// indices in descending order.
			for (int index=firstSeq-1;  index >=0;index--) {
				System.out.println(StringDecoder.decode("") + mcl.getSubject( index ) + StringDecoder.decode("") + mcl.getSentDate( index) );
			}
		
	
		} catch (Exception e) {
			fail(e.getMessage());
		} 
		mcl.close();
     }

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testStringCleanup() {
		
		// cleanup is expected to return an empty string for both inputs.
		String one = MailUtils.cleanup( StringDecoder.decode(""));
		assertEquals( "", one);
		
		one = MailUtils.cleanup("");
		assertEquals("", one);
	}

	/**
	 * Each case runs a sample through transform with the flag off and compares it with the
	 * expected output; new cases follow the same three-line pattern.
	 */
	public void testTextTransform() {
	
		// Case 1
		String text = StringDecoder.decode("");
		String result = MailUtils.transform(text, false);
		assertEquals(StringDecoder.decode(""), result);
		
		// Case 2
		text = StringDecoder.decode("");
		result = MailUtils.transform(text, false);
		assertEquals(StringDecoder.decode(""), result);
		
		// Case 3
		text = StringDecoder.decode("");
		result = MailUtils.transform(text, false);
		assertEquals(StringDecoder.decode(""), result);
		
		// Case 4
		text = StringDecoder.decode("");
		result = MailUtils.transform(text, false);
		assertEquals(StringDecoder.decode(""), result);

		// Case 5
		text = StringDecoder.decode("" );
		result = MailUtils.transform(text, false);
		assertEquals(StringDecoder.decode(""), result);
		
		// Case 6
		text = StringDecoder.decode("" );
		result = MailUtils.transform(text, false);
		assertEquals(StringDecoder.decode(""), result);
		
		
	}

 
	public void testBuildMessage() {
		
		List list = new ArrayList();
		// The same attachment list is reused for three body files, and each result is written over
		// the same output file.
		list.add( new File( StringDecoder.decode(""), StringDecoder.decode("")));
		File file = new File( StringDecoder.decode(""), StringDecoder.decode(""));
		MailUtils util = new MailUtils();
		MimeMessage msg;
		try {
			msg = util.buildMessage( new File( StringDecoder.decode(""), StringDecoder.decode("")), list); 
			MailUtils.writeMessage(msg, file);
			assertTrue(file.exists());
			
			msg = util.buildMessage( new File( StringDecoder.decode(""), StringDecoder.decode("")), list); 
			MailUtils.writeMessage(msg, file);
			assertTrue(file.exists());
			
			msg = util.buildMessage( new File( StringDecoder.decode(""), StringDecoder.decode("")), list); 
			MailUtils.writeMessage(msg, file);
			assertTrue(file.exists());
			
		} catch (MessagingException e) {
			fail(e.getMessage());
		} catch (IOException e) {
			fail(e.getMessage());
		}
	}
	
	
	public void testSaveMessagesToFiles() {
		
		try {
		
			String html = FileUtil.readFile(StringDecoder.decode(""));
			String subject = StringDecoder.decode("");
			String to = "";
			String cc = "";
			String bcc = StringDecoder.decode(""); 
			String fromAddress = "";
			String replyTo = StringDecoder.decode("");
			boolean includeImages = true;
			boolean base64 = false;
			String encoding = StringDecoder.decode("");
			String hostname = StringDecoder.decode("");
			List files = new ArrayList();
			files.add( new File( StringDecoder.decode(""), StringDecoder.decode(""))); 
	
			// The first build includes the attachment list, and the second passes null to check
			// that a message also builds without attachments.
			MimeMessage result = MailUtils.buildMessage(html, subject, fromAddress, cc, to, bcc, replyTo, includeImages, true, base64,  encoding, hostname, files);
			assertNotNull( result);
			
			subject = StringDecoder.decode(""); 
			result = MailUtils.buildMessage( html, subject, fromAddress,  cc, to, bcc, replyTo, includeImages, true, base64,  encoding, hostname, null);
			assertNotNull( result);
		
		} catch (Exception e ) {
			fail(e.getMessage());
		}
	}
	
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void testSendWithBuffer() {
		
		String smtpServer = StringDecoder.decode("");
		int smtpPort = 12500;
		String username = "";
		String password = StringDecoder.decode("");

		StringBuffer buffer = new StringBuffer();
		// A result of 1 with an empty buffer is expected from a working login, and the same is
		// expected on the second port with 2 as the fifth argument.
		int result = MailUtils.sendTestMessage( smtpServer, smtpPort,  username, password, 1, buffer);
		assertEquals( 1, result);
		assertEquals( 0, buffer.length());
		
		result = MailUtils.sendTestMessage( smtpServer, 22500,  username, password, 2, buffer);	
		assertEquals( 1, result);
		assertEquals( 0, buffer.length());
		
		password = StringDecoder.decode("");
		// The buffer is reset so that its length reflects only the next call, which is expected to
		// return 2 and write text into it.
		buffer.setLength( 0);
		result = MailUtils.sendTestMessage( smtpServer, smtpPort,  username, password, 1, buffer);
		assertEquals( 2, result);
		assertTrue(buffer.length() > 0 );
	}
	
	public void testRandomIdentifier() {
		String str  = MailUtils.generateIdentifier();
		assertTrue( MailUtils.isValidIdentifier( str) );
		
		int id = FileUtil.randomInt(1000, 10000);
		// A multiple of BASE_ID, here by a random factor from FileUtil.randomInt(1000, 10000),
		// must also be accepted.
		str = "" + (MailUtils.BASE_ID * id);
		assertTrue( MailUtils.isValidIdentifier( str) );
		
		str = StringDecoder.decode("");
		assertFalse( MailUtils.isValidIdentifier( str));
		
		
		str = null;
		// Null must be rejected rather than cause an exception.
		assertFalse( MailUtils.isValidIdentifier( str));
	}


	/**
	 * Parses sample messages and checks how many items extractItems returns with both flags true,
	 * and for the first two samples the exact item size in bytes.
	 */
	public void testParseMessages() {
		
		File file = new File( StringDecoder.decode(""), StringDecoder.decode(""));
        
		try {
			MimeMessage msg = MailUtils.parseMessage( file );
			List items = MailUtils.extractItems( msg, true, true);
			assertEquals(1, items.size());
			assertEquals( 1290, ((MailItem)items.get(0)).getSize() );
			
			file = new File( StringDecoder.decode(""), StringDecoder.decode(""));
			msg = MailUtils.parseMessage( file );
			items = MailUtils.extractItems( msg, true, true);
			assertEquals(1, items.size());
			assertEquals( 18740349, ((MailItem)items.get(0)).getSize() );
			
			
			file = new File( StringDecoder.decode(""), StringDecoder.decode(""));
			msg = MailUtils.parseMessage( file );
			items = MailUtils.extractItems( msg, true, true);
			assertEquals(4, items.size());
		
			file = new File( StringDecoder.decode(""), StringDecoder.decode(""));
			msg = MailUtils.parseMessage( file );
			items = MailUtils.extractItems( msg, true, true);
			assertEquals( 0, items.size());
		
			file = new File( StringDecoder.decode(""), StringDecoder.decode(""));
			msg = MailUtils.parseMessage( file );
			items = MailUtils.extractItems( msg, true, true);
			assertEquals( 1, items.size());

			file = new File( StringDecoder.decode(""), StringDecoder.decode(""));
			msg = MailUtils.parseMessage( file );
			items = MailUtils.extractItems( msg, true, true);
			assertEquals( 0, items.size());
		
			// For testing headers and content
			file = new File( StringDecoder.decode(""), StringDecoder.decode(""));
			msg = MailUtils.parseMessage( file );
			// With the second argument false, the last sample yields two items, and their content
			// lengths are checked by matching each item's subject.
			items = MailUtils.extractItems( msg, false, true);
			assertEquals( 2, items.size());
			Iterator iter = items.iterator();
			while ( iter.hasNext()) {
				MailItem item = (MailItem) iter.next();
				// getSubject returns null for an item with no subject, which would throw here and
				// fail the test through the catch below.
				if ( item.getSubject().equalsIgnoreCase(StringDecoder.decode("")) ) { 
					assertEquals( 5702513, item.getContent().length );
				}
				if ( item.getSubject().equalsIgnoreCase(StringDecoder.decode("")) ) {
					assertEquals( 560196, item.getContent().length );
				}
			}
			
		
			Vector vec = new Vector();
			// collectItems fills the vector from the same message and returns a count, expected to
			// be five where extractItems found two.
			int count1 = MailUtils.collectItems( msg, vec, true);
			assertEquals( 5, count1 );
			iter = vec.iterator();
			while ( iter.hasNext()) {
				MailItem item = (MailItem) iter.next();
				System.out.println( item.getFileName() +  StringDecoder.decode("") + item.getContentType());
			}
			
		
		} catch (IOException e1) {
			fail(e1.getMessage());
		} catch (Exception e2 ) {
			fail(e2.getMessage());
		}
	}
	
}
