/*
 * Runs MessageTransformer over message files with this class as its StringCodec, which replaces
 * the token with the replacement text in text and HTML parts. It then checks that each transformed
 * message contains the replacement.
 */
package com.velronia.mail.convert;

import com.velronia.util.FileUtils;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class PlaceholderReplacerTest extends TestCase implements StringCodec {
	String token = "";
	String replacement;
	
	public PlaceholderReplacerTest() {
		this.replacement = "";
	}

	/**
	 * Deletes any earlier output file, then transforms the file with no added headers. It asserts
	 * a non-null result, which transform withholds when no part was updated, then writes the
	 * output, checks it for the replacement and deletes it again.
	 */
	private void verifyReplacement (File file) {
		File newFile = new File (file.getAbsolutePath() + StringDecoder.decode(""));
		if (newFile.exists()) newFile.delete();
		MessageTransformer transformer = new MessageTransformer ();
		
		try {
			byte transformed[] = transformer.transform (FileUtils.readBytes(file.getPath()), this, null);
			assertNotNull (transformed);
			
			String string = new String (transformed);
			FileUtils.writeFile (newFile, transformed);
			assertTrue (string.indexOf (replacement) >= 0);
			newFile.delete();
		} catch (IOException ioe) {
			// Read or write failures are only printed, so they do not fail the test.
			ioe.printStackTrace();
		}
	}
	
	public void testReplacement() {
		File file = new File (StringDecoder.decode(""), StringDecoder.decode(""));
		verifyReplacement (file);
		file = new File (StringDecoder.decode(""), StringDecoder.decode(""));
		verifyReplacement (file);
		file = new File (StringDecoder.decode(""), StringDecoder.decode(""));
		verifyReplacement (file);
		file = new File (StringDecoder.decode(""), StringDecoder.decode(""));
		verifyReplacement (file);
	}
	
	private String replaceToken (String value) {
		// Returning null when the token is absent makes MessageTransformer leave that part
		// unchanged.
		if (value.indexOf (token) < 0) return null;
		// replaceAll treats the token as a regular expression and the replacement as a pattern
		// that may hold group references.
		String string = value.replaceAll(token, replacement);
		return string;
	}

	public String encode(String value) {
		return replaceToken (value);
	}

	public String decode(String value) {
		return replaceToken (value);
	}

}
