package com.velronia.commons.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * Testing for EmailSenderToXeams
 */
public class EmailSenderToXeamsTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * Test for String send(String, String, String, String, String, String, boolean, boolean, List)
	 */
	public void testSend() {
		EmailSenderToXeams sender = new EmailSenderToXeams();
		
		List<File> attachments = new ArrayList<File>();
		File sampleDoc = new File("TestData", "SampleDoc.docx");
		// The attachment is added only if the file exists. Otherwise the test sends no
		// attachments.
		if (sampleDoc.exists()) {
			attachments.add(sampleDoc);
		}

		String mw = TGlob.createMagicWord();
		// Test with magic word, the first call:
		sender.magicWord = mw;
		String answer = sender.send("http://localhost:7860", "Tester", "tester@mail.example", "recipient@mail.example", "Test Subject", "<h1>Hello World</h1>", true, true, attachments);
	    assertEquals("QUEUED", answer.trim());
		
		// Test with the same magic word on the subsequent call:
		answer = sender.send("http://localhost:7860", "Tester", "tester@mail.example", "recipient@mail.example", "Test Subject", "<h1>Hello World</h1>", true, true, attachments);
		// This needs a server at localhost:7860. Reusing the word is expected to give "NA" instead
		// of "QUEUED".
		assertEquals("NA", answer.trim());
	}

}
