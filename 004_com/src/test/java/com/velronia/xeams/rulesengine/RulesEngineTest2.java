/*
 * Tests MessageValidator on message files read from disk: SMTP sender validation whose error text
 * is parsed as an EHLO reply, report building with a DKIM pass result, and subject tag stripping.
 * Each test creates its own validator and turns caught exceptions into assertion failures instead
 * of throwing.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.util.SmtpDiagnosticsClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class RulesEngineTest2 {

	/**
	 * Static so the value survives the fresh instance JUnit creates for each test method, which
	 * lets setUp skip its work after the first call.
	 */
	static boolean initialized = false;

	@Test
	public void testHeloCheck() {
		MessageValidator validator = new MessageValidator();
		try {
			System.setProperty("", StringDecoder.decode(""));
			
			byte[] arMessage = TGlob.readFileToBytes(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			MailMessage msg1 = new MailMessage (arMessage);					
			msg1.setSenderAddress(MailMessage.replaceDomain(msg1.getSenderAddress(), ""));

			Assert.assertTrue(msg1.getBody().length() > 0);
			ArrayList<String> vec = new ArrayList<String>();
			vec.add(StringDecoder.decode(""));
			msg1.setRecipients(vec);
			
			EmailCheckResult checkResult = new EmailCheckResult();
			// validateSmtpSender writes its outcome into checkResult rather than returning it, and
			// the next line reads the SMTP error message from that object.
			validator.validateSmtpSender(msg1, checkResult);
			String smtpResponse = checkResult.getSmtpErrorMsg().toString();
			Assert.assertNotNull(smtpResponse);
			
			SmtpDiagnosticsClient smtpClient = new SmtpDiagnosticsClient();
			// The validator's response text is parsed as if it were an EHLO reply, and both
			// assertions below depend on the result of that parse.
			smtpClient.parseEhloResponse(smtpResponse, StringDecoder.decode(""));
			
			Assert.assertTrue(smtpClient.isHeloGood());
			Assert.assertTrue(smtpClient.isReverseLookupResolved());
			
		} catch (FileNotFoundException e) {
			// This handler comes before the IOException one because FileNotFoundException is its
			// subclass, and the reverse order would not compile.
			Assert.fail(e.getMessage());
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}

	@Before
	public void setUp() throws Exception {
		if (initialized){
			return;
		}
		initialized = true;
	}

	@After
	public void tearDown() throws Exception {
	}


	@Test
	public void testDkimPass() {
		MessageValidator validator = new MessageValidator();
		// Declared with var because the anonymous type has no name, and a plain Object variable
		// would hide these fields from the assignments below.
		final var optionsDkim = new Object() {
			// Only threshold has an initializer; count is never assigned and stays 0, and the
			// fields not set below stay null or false.
			int threshold = 100;
			int mode;
			String dkimResult;
			boolean flagOne;
			boolean flagTwo;
			String textOne;
			boolean flagThree;
			String textTwo;
			String domain;
			String textThree;
			String textFour;
			int count;
			String textFive;
		};
		try {
			byte[] arMessage = TGlob.readFileToBytes(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			MailMessage msg1 = new MailMessage (arMessage);
			
			msg1.setRecipient(StringDecoder.decode(""));
			msg1.setSenderAddress(StringDecoder.decode(""));
			msg1.setTrusted(true);											// don't do any trusted checking
			msg1.setHelo(StringDecoder.decode(""));
			
			
			optionsDkim.domain = "";
			// The DKIM outcome is passed as the string form of the PASS constant.
			optionsDkim.dkimResult = com.velronia.commons.dkim.DkimChecker.DKIMCheckerResponse.PASS.toString();		
			optionsDkim.mode = 1;
			optionsDkim.textThree = "";
			optionsDkim.flagTwo = false;
			optionsDkim.flagThree = false;
			optionsDkim.textOne = "";
			optionsDkim.textTwo = "";
			optionsDkim.textFive = "";
			optionsDkim.flagOne = false;

			String result = validator.buildReport(optionsDkim, msg1, true);
			
			// The report is written to disk before any assertion runs, so the file exists even
			// when a later check fails.
			TGlob.saveToFile(new File(StringDecoder.decode(""), StringDecoder.decode("")), result);

			Assert.assertTrue(result != null);
			// Each check requires the given text to be absent from the report, because indexOf
			// returns -1 when there is no match.
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode(""))); 
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode(""))); 

			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode(""))); 
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode(""))); 
			
			
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode("")));  
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode("")));  
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode("")));  
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode("")));  
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode("")));  
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode("")));  
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode("")));  
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode(""))); 
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode("")));  
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode("")));  
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode(""))); 
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode(""))); 
			Assert.assertEquals(-1, result.indexOf(StringDecoder.decode(""))); 
			


		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testRecipientMapping() {
        try {
        	MessageValidator validator = new MessageValidator();
        	// Despite the test's name, it checks stripSubjectTags: three different source strings
        	// must all reduce to this one expected value.
        	String expected = StringDecoder.decode("");

        	String source = StringDecoder.decode("");
        	Assert.assertEquals(expected , validator.stripSubjectTags(source));

        	source = StringDecoder.decode("");
        	Assert.assertEquals(expected , validator.stripSubjectTags(source));
        	source = StringDecoder.decode("");
        	Assert.assertEquals(expected , validator.stripSubjectTags(source));


		} catch (Exception e) {
			// AssertionError is not an Exception, so a failed comparison propagates unchanged, and
			// only exceptions thrown by decoding or stripping reach this handler.
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
}
