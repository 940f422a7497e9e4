/*
 * Calls the package-private buildMessageFile directly, so it skips the score and recipient checks
 * in process(). The test builds a processor with priority 400, one recipient and a token value,
 * loads a stored message file into a MailMessage, and checks that a rebuilt message file is
 * produced and exists on disk.
 */
package com.velronia.xeams.rulesengine.x;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.rulesengine.MailMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class AttachmentProcessorTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testConversion() {
		String tokenValue = StringDecoder.decode("");
		ArrayList<String> recipients = new ArrayList<String>();
		recipients.add(StringDecoder.decode(""));
		
		File baseDir = new File(StringDecoder.decode(""));	
		File tempDir = new File( baseDir, StringDecoder.decode(""));
		File messageFile = new File( baseDir, StringDecoder.decode("") );

		AttachmentProcessor fp = new AttachmentProcessor(400, recipients, tokenValue);
		
		try {
			// buildMessageFile returns null instead of throwing on failure, so the null check is
			// the real failure signal; the IOException handlers cover reading the message file.
			File modifiedMessage = fp.buildMessageFile( new MailMessage(TGlob.readFileToBytes(messageFile)), tempDir);
			Assert.assertNotNull(modifiedMessage);
			Assert.assertTrue(modifiedMessage.exists());

			// The temp directory is removed only when both assertions pass.
			FileUtil.deleteDirectory(tempDir);

		} catch (FileNotFoundException e) {
			Assert.fail(e.getMessage());
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}
}
