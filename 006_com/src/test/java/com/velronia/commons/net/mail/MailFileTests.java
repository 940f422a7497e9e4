/*
 * Exercises Mailer's static and instance helpers. These cover building and saving MIME messages
 * from files, text conversion, sending with retries, reading a folder, port and settings
 * validation, splitting stored messages into parts, line counting, string trimming and building a
 * tracked message. Most tests feed fixed inputs and assert exact counts, sizes or return codes
 * tied to their fixture files. Checked exceptions mostly end in fail, while testSendWithRetry and
 * testPrintMessages print the stack trace instead. testCountLines only prints its result.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MailFileTests extends TestCase {

	/**
	 * Three messages are built from different source files with the same attachment list, and each
	 * is saved to one target file; the only check is that this file exists afterward.
	 */
	public void testSaveMessages(){
		
		List<File> attachments = new ArrayList<File>();
		attachments.add( new File( StringDecoder.decode(""), StringDecoder.decode("") ));
		
		File mailFile = null;
		
		mailFile = new File( StringDecoder.decode(""), StringDecoder.decode("") );
		
		Mailer m = new Mailer();
		MimeMessage mesg;
		try {
			// buildMessage is an instance call that takes a body source file plus the attachment
			// list, while saveMessage is static and writes the resulting MimeMessage to mailFile.
			mesg = m.buildMessage( new File( StringDecoder.decode(""), StringDecoder.decode("") ), attachments);
			Mailer.saveMessage( mesg, mailFile);
			assertTrue( mailFile.exists() );
			
			mesg = m.buildMessage( new File( StringDecoder.decode(""), StringDecoder.decode("") ), attachments);
			Mailer.saveMessage( mesg, mailFile);
			assertTrue( mailFile.exists() );
			
			mesg = m.buildMessage( new File( StringDecoder.decode(""), StringDecoder.decode("") ), attachments);
			Mailer.saveMessage( mesg, mailFile);
			assertTrue( mailFile.exists() );
			
		} catch (MessagingException e) {
			fail( e.getMessage() );
		} catch (IOException e) {
			fail( e.getMessage() );
		}

	}
	
	/**
	 * Each pair calls convertText with false as its second argument and compares the result with
	 * an exact expected string, so any change in spacing or encoding of the output breaks these
	 * assertions.
	 */
	public void testDecodeText(){
		
		String text = StringDecoder.decode("");
		String out = Mailer.convertText( text, false);
		assertEquals(StringDecoder.decode(""), out);
		
		text = StringDecoder.decode("");
		out = Mailer.convertText( text, false);
		assertEquals(StringDecoder.decode(""), out);
		
		text = StringDecoder.decode("");
		out = Mailer.convertText( text, false);
		assertEquals(StringDecoder.decode(""), out);
		
		text = StringDecoder.decode("");
		out = Mailer.convertText( text, false);
		assertEquals(StringDecoder.decode(""), out);
		
		text = StringDecoder.decode("");
		out = Mailer.convertText( text, false);
		assertEquals(StringDecoder.decode(""), out);
		
		text = StringDecoder.decode("");
		out = Mailer.convertText( text, false);
		assertEquals(StringDecoder.decode(""), out);
		
	}
	
	public void testSendWithRetry(){
		
		
		new MailConnectionSettings(StringDecoder.decode(""), 993, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), 'I', 587, 1, 1);
		// Only this settings object is handed to the Mailer below.
		MailConnectionSettings iSettings = new MailConnectionSettings(StringDecoder.decode(""), 3143, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), 'I', 12500, 1, 1);
		
		
		Mailer mailer = new Mailer( iSettings );
		
		List out = new ArrayList();
		try {
			// sendWithRetry is asked for 3 and returns a byte count. When that count is not 3, the
			// strings the call added to out are printed before assertEquals reports the mismatch.
			byte created = mailer.sendWithRetry( (byte) 3, out );
			
			if ( created != 3 ){
				Iterator iter = out.iterator();
				while( iter.hasNext() ) {
					String element = (String) iter.next();
					System.out.println( StringDecoder.decode("") + element );
				}
			}
			
			assertEquals( 3, created);
			
		} catch (InvalidInputException e) {
			// An InvalidInputException is printed here rather than passed to fail, so the test
			// does not fail when it is thrown.
			e.printStackTrace();
		}
		
		
	}
	
	public void testPrintMessages(){
		
		String user = "";
		String host = StringDecoder.decode("");
		String subject = StringDecoder.decode("");
		String password = StringDecoder.decode("");
		
		// host and subject each fill two argument positions of this ten-argument constructor.
		Mailer mailer = new Mailer(user, host, subject, password, host, StringDecoder.decode(""), subject, null, StringDecoder.decode(""), false);
		try{
			// selectFolder runs before fetchMessages, which is passed 10. getMessages then
			// supplies the messages whose number, subject and sent date are printed.
			mailer.selectFolder(StringDecoder.decode(""), false);
			mailer.fetchMessages(StringDecoder.decode(""), 10, false);
			
			for (Message msg : mailer.getMessages()) {
				System.out.println(msg.getMessageNumber() + StringDecoder.decode("") + msg.getSubject() + StringDecoder.decode("") + msg.getSentDate());
				
			}
		}
		catch(Exception ex){
			// Any exception from selecting, fetching or reading message fields is printed, and the
			// test still passes.
			ex.printStackTrace();
		}

	
		
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	
	public void testIsValidPort(){
	
		// The default port and a multiple of PORT_STEP drawn from randomInt(1000, 10000) must both
		// be valid, so the second value differs on each run.
		assertTrue( Mailer.isValidPort(Mailer.getDefaultPort()) );
		
		assertTrue( Mailer.isValidPort(""+FileUtils.randomInt(1000, 10000)*Mailer.PORT_STEP) );
		
		assertFalse(Mailer.isValidPort( StringDecoder.decode("") ))	;
		
		// A null port string must be rejected rather than throw.
		assertFalse(Mailer.isValidPort( null ))	;
		
	}
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	/**
	 * Two settings sets (port 12500 with amount 1, and port 22500 with amount 2) must both return
	 * 1 and leave the buffer empty. Changing only the password must return 2 and write an
	 * explanation into the buffer.
	 */
	public void testValidateHeaders(){
		
		String host = StringDecoder.decode("");
		int port = 12500;
		String username = "";
		String password = StringDecoder.decode("");
		int amount = 1;
		
		StringBuffer sb = new StringBuffer();
		assertEquals( 1, Mailer.validateSettings(host, port, username, password, amount, sb) );
		assertEquals( 0, sb.length() );
		
		assertEquals( 1, Mailer.validateSettings(host, 22500, username, password, 2, sb) );
		assertEquals( 0, sb.length() );
		
		String badPassword = StringDecoder.decode("");
		// The buffer is cleared so that the length check below sees only text written by the
		// failing call.
		sb.setLength(0);
		assertEquals( 2, Mailer.validateSettings(host, port, username, badPassword, amount, sb) );
		assertTrue( sb.length() > 0 );
		
	}
	
	/**
	 * Each stored file is parsed with readMessage and split with extractParts. The expected part
	 * counts (1, 1, 4, 0, 1, 0, 2) and the sizes 1290 and 18740349 are tied to those specific
	 * fixture files.
	 */
	public void testReadMessages(){
		
		File f = new File( StringDecoder.decode(""), StringDecoder.decode(""));
		
		try {
			MimeMessage mesg = Mailer.readMessage( f );
			List list = Mailer.extractParts(mesg, true, true);
			assertEquals(1, list.size());
			assertEquals(1290, ((MailMessage) list.get(0)).getSize() );
			
			f = new File( StringDecoder.decode(""), StringDecoder.decode(""));
			mesg = Mailer.readMessage( f );
			list = Mailer.extractParts(mesg, true, true);
			assertEquals(1, list.size());
			assertEquals(18740349, ((MailMessage) list.get(0)).getSize() );
			
			f = new File( StringDecoder.decode(""), StringDecoder.decode(""));
			mesg = Mailer.readMessage( f );
			list = Mailer.extractParts(mesg, true, true);
			assertEquals(4, list.size());
						
			f = new File( StringDecoder.decode(""), StringDecoder.decode(""));
			mesg = Mailer.readMessage( f );
			list = Mailer.extractParts(mesg, true, true);
			assertEquals(0, list.size());
			
			f = new File( StringDecoder.decode(""), StringDecoder.decode(""));
			mesg = Mailer.readMessage( f );
			list = Mailer.extractParts(mesg, true, true);
			assertEquals(1, list.size());
			
			f = new File( StringDecoder.decode(""), StringDecoder.decode(""));
			mesg = Mailer.readMessage( f );
			list = Mailer.extractParts(mesg, true, true);
			assertEquals(0, list.size());
			
			f = new File( StringDecoder.decode(""), StringDecoder.decode(""));
			mesg = Mailer.readMessage( f );
			// Unlike the earlier cases, this call passes false as the first flag and expects 2
			// parts. The loop then checks content length only for parts whose decoded subject
			// matches one of the two expected subjects.
			list = Mailer.extractParts(mesg, false, true);
			assertEquals(2, list.size());
			
			Iterator iterator = list.iterator();
			MailMessage mm = null;
			while( iterator.hasNext()){
				mm = (MailMessage) iterator.next();
				if ( mm.getDecodedSubject().equalsIgnoreCase( StringDecoder.decode("") )  ){
					assertEquals(5702513, mm.getContentBytes().length );
				}
				if ( mm.getDecodedSubject().equalsIgnoreCase( StringDecoder.decode("") )  ){
					assertEquals(560196, mm.getContentBytes().length );
				}
				
			}
			
			Vector v = new Vector();
			// collectParts is run on the same message and must return 5, compared with the 2 from
			// extractParts. It fills v with MailMessage entries, whose subject and content type
			// are printed.
			assertEquals( 5, Mailer.collectParts(mesg, v, true) );
			
			iterator = v.iterator();
			while( iterator.hasNext()){
				MailMessage mailMessage = (MailMessage) iterator.next();
				System.out.println( mailMessage.getSubject() + StringDecoder.decode("") + mailMessage.getContentType() );
			}
			
		} catch (IOException e) {
			fail( e.getMessage() );
		}catch (Exception e) {
			fail( e.getMessage() );
		}
		
	}
	
	public void testCountLines(){
	
		Mailer mailer = new Mailer();
		
		// The line count for the decoded text with a second argument of 25 is printed, and no
		// assertion is made on it.
		int numberOfLines = mailer.countLines(StringDecoder.decode(""), 25);
		System.out.println(numberOfLines);
		
	}

	public void testTrimString(){
		
		// Both the decoded input and an empty string must trim to an empty string.
		assertEquals("", Mailer.trimString( StringDecoder.decode("") ) );
		assertEquals("", Mailer.trimString( "" ) );
		
		
	}
	
	public void testInsertTracking(){
		
		try {
			
			String html = FileUtils.readText( StringDecoder.decode("") );
			String start = StringDecoder.decode("");
			String end = "";
			String one = "";
			String two = "";
			String three = StringDecoder.decode("");
			String trackTag = StringDecoder.decode("");
			boolean bodyOnly = true;
			boolean enabled = true;
			boolean ignoreIP = false;
			String toOriginal = StringDecoder.decode("");
			String email = StringDecoder.decode("");
			
			List<File> attachments = new ArrayList<File>();
			attachments.add( new File( StringDecoder.decode(""),   StringDecoder.decode("") ) );
			
			String s = null;
			
			// createMessage takes thirteen arguments. This call passes the attachment list; the
			// next passes a different start string and null attachments. Both only require a
			// non-null result.
			s = Mailer.createMessage(html, start, end, one, two, three, trackTag, bodyOnly, enabled, ignoreIP, toOriginal, email, attachments);
			assertNotNull( s );
			
			s = Mailer.createMessage(html, StringDecoder.decode(""), end, one, two, three, trackTag, bodyOnly, enabled, ignoreIP, toOriginal, email, null);
			assertNotNull( s );
			
		} catch (Exception e) {
			// Any exception from reading the HTML source or building either message fails the test
			// with its message.
			fail( e.getMessage() );
		}
		
		
	}
	
	
}
