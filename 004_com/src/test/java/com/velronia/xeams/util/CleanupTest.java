/*
 * Tests RecipientCountTracker. The first test expects no recent data for key 1000 until a file
 * built from a timestamp 32 days back is created. The second builds a fully populated incoming
 * MailMessage and passes it to recordDelivery, then only checks that the singleton still exists.
 */
package com.velronia.xeams.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.velronia.xeams.rulesengine.MailMessage;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class CleanupTest {

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void emptyTest() {
		
	}
	
	@Test
	public void testDeleteOldFiles() {
		
		Assert.assertFalse(RecipientCountTracker.getInstance().hasRecentData(1000));
		
		// 32 * 24 * 3600 is 2,764,800 and fits in an int; the 1000L promotes the last step to
		// long, giving 2,764,800,000 ms, which is past the int maximum.
		long time = System.currentTimeMillis() - 32 * 24 * 3600 * 1000L; // Go back atleast a month
		File file = RecipientCountTracker.getInstance().fileFor(time, 1000);
		try {
			file.createNewFile();
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
		Assert.assertTrue(RecipientCountTracker.getInstance().hasRecentData(1000));
		// Removing the file restores the state that the opening assertFalse expects on the next
		// run.
		file.delete();
	}
	
	@Test
	public void testRecordDelivery() {
		final String key = StringDecoder.decode("");
		final String domain = StringDecoder.decode("");
		final String issuer = "";
		final List<String> recipients = new ArrayList<String>();
		recipients.add(issuer);
		final MailMessage message = new MailMessage();
		message.setSender(issuer);
		message.setDirection(1);
		message.setDomain(domain);
		message.setSize(123);
		message.setMessageType((byte) 2);
		message.setContent(key.getBytes());
		message.setIncoming(true);
		message.setRecipient(issuer);
		message.setSpam(false);
		message.setSubject(StringDecoder.decode(""));
		message.setProcessed(true);
		message.setRecipients(recipients);
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				RecipientCountTracker.getInstance().recordDelivery(1, message, null);
				
			}
		};
		
		// Calling run directly executes recordDelivery on the test thread, so it has returned
		// before the one-second sleep starts.
		runnable.run();
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		Assert.assertNotNull(RecipientCountTracker.getInstance());
	}

	@Before
	public void setUp() throws Exception {
	}

}
