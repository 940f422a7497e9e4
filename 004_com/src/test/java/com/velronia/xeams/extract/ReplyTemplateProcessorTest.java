/*
 * Checks TextExtractor against sample files read from disk with TGlob.readFileToBytes.
 * testParseFile asserts that extractText returns a non-null result for two samples. testMatch
 * asserts, for each of eight samples, whether isPasswordProtected reports protection. Every check
 * builds a new TextExtractor, so no extractor state carries from one check to the next.
 * FileNotFoundException and IOException are caught and printed inside each test, so an unreadable
 * sample ends that test early without failing it.
 */
package com.velronia.xeams.extract;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class ReplyTemplateProcessorTest {

	@Test
	public void testParseFile() {
		try {
			TGlob.readFileToBytes(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			byte[] b = TGlob.readFileToBytes(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			
			TextExtractor te = new TextExtractor();
			// Only non-null is asserted, so the check passes whether or not the result holds any
			// text.
			Assert.assertNotNull(te.extractText(b, StringDecoder.decode("")));

			b = TGlob.readFileToBytes(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			te = new TextExtractor();
			Assert.assertNotNull(te.extractText(b, StringDecoder.decode("")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Test
	public void testMatch() {
		try {
			// The file name is also passed as the content type
			String contentType = StringDecoder.decode("");
			File file = new File(StringDecoder.decode(""), contentType); // Not password
			byte[] b = TGlob.readFileToBytes(file);
			// The same decoded string is used as both the directory entry and the content type, so
			// renaming a sample also changes the type the extractor is given.
			Assert.assertFalse(new TextExtractor().isPasswordProtected(b, contentType));

			contentType = StringDecoder.decode("");
			file = new File(StringDecoder.decode(""), contentType); // Not password
			b = TGlob.readFileToBytes(file);
			Assert.assertFalse(new TextExtractor().isPasswordProtected(b, contentType));

			contentType = StringDecoder.decode("");
			file = new File(StringDecoder.decode(""), contentType); // IS password
			b = TGlob.readFileToBytes(file);
			// This is the first of the two samples that must report protection; the other is the
			// sixth case, and the remaining six must not.
			Assert.assertTrue(new TextExtractor().isPasswordProtected(b, contentType));

			contentType = StringDecoder.decode("");
			file = new File(StringDecoder.decode(""), contentType); // Not Password
			b = TGlob.readFileToBytes(file);
			Assert.assertFalse(new TextExtractor().isPasswordProtected(b, contentType));

			contentType = StringDecoder.decode("");
			file = new File(StringDecoder.decode(""), contentType); // Not Password
			b = TGlob.readFileToBytes(file);
			Assert.assertFalse(new TextExtractor().isPasswordProtected(b, contentType));

			contentType = StringDecoder.decode("");
			file = new File(StringDecoder.decode(""), contentType); // IS password
			b = TGlob.readFileToBytes(file);
			Assert.assertTrue(new TextExtractor().isPasswordProtected(b, contentType));

			contentType = StringDecoder.decode("");
			file = new File(StringDecoder.decode(""), contentType); // Not Password
			b = TGlob.readFileToBytes(file);
			Assert.assertFalse(new TextExtractor().isPasswordProtected(b, contentType));

			contentType = StringDecoder.decode("");
			file = new File(StringDecoder.decode(""), contentType); // Not Password
			b = TGlob.readFileToBytes(file);
			Assert.assertFalse(new TextExtractor().isPasswordProtected(b, contentType));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}
}
