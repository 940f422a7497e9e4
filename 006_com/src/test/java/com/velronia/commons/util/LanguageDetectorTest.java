/*
 * Checks LanguageDetector.score on one sample decoded from Base64, expecting positive scores for
 * the chinese, russian and indian settings and zero for arabic. It then scores two further texts
 * for chinese, first with strict off and then on, expecting positive scores both times, and prints
 * every score.
 */
package com.velronia.commons.util;

import java.io.UnsupportedEncodingException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class LanguageDetectorTest extends TestCase {

	public void testLanguageDetection() {
		String base64 = StringDecoder.decode("");
		// The Base64 text is turned back into raw bytes, which the next step reads as a String
		// using the given charset name.
		byte encrypted[] = Base64Codec.decode(base64.toCharArray());
		String decrypted;
		try {
			// An unknown charset name raises UnsupportedEncodingException, and the catch turns it
			// into a test failure.
			decrypted = new String(encrypted, "");
			LanguageDetector detector = new LanguageDetector();
			int score = detector.score(decrypted, LanguageDetector.Languages.chinese);
			assertTrue(score > 0);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());
			
			score = detector.score(decrypted, LanguageDetector.Languages.russian);
			assertTrue(score > 0);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());

			score = detector.score(decrypted, LanguageDetector.Languages.indian);
			assertTrue(score > 0);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());
			
			// Nothing should be found
			score = detector.score(decrypted, LanguageDetector.Languages.arabic);
			// Exactly zero is required here, not merely a lower score.
			assertTrue(score == 0);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());
			
			
			// A series of tests to test strict logic
			String text = StringDecoder.decode("");			
			
			// strict is a public field set directly, and it stays set on this same detector for
			// the later scores.
			detector.strict = false;		

			score = detector.score(text, LanguageDetector.Languages.chinese);
			
			assertTrue(score > 0);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());
			
			// Apply the strict logic
			StringDecoder.decode("");
			text = StringDecoder.decode("");
			// The detector is reused, so only strict and the text differ between the two chinese
			// checks.
			detector.strict = true;

			score = detector.score(text, LanguageDetector.Languages.chinese);
			assertTrue(score > 0);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(score).append(StringDecoder.decode("")).toString());
			

		}
		catch (UnsupportedEncodingException e) {
			fail(e.getMessage());
		}	
	}

	

}
