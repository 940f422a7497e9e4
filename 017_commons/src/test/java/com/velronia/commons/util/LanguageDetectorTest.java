/*
 * Checks detectPercent against mixed-script text decoded from Base64 as UTF-8, then against a
 * Korean sample and a Japanese sample, asserting only whether each score is zero or above zero.
 */
package com.velronia.commons.util;

import java.io.UnsupportedEncodingException;

import junit.framework.TestCase;

public class LanguageDetectorTest extends TestCase {

	public void testDetectPercent() {
		// The assertions below expect the decoded text to score above zero for the chinese,
		// russian and indian groups and exactly zero for arabic.
		String base64 = "0J/RgNC40LLQtdGCCuS9oOWlvQrgpKjgpK7gpLjgpY3gpKTgpYcKRW5nbGlzaA==";
		byte[] bytes = Base64.decode(base64.toCharArray());
		try {
			String text = new String(bytes, "UTF-8");
			LanguageDetector det = new LanguageDetector();
			
			int answer = det.detectPercent(text, LanguageDetector.Languages.chinese );
			assertTrue( answer > 0 );
			System.out.println("Chinese: " + answer + "%");
			
			answer = det.detectPercent(text, LanguageDetector.Languages.russian );
			assertTrue( answer > 0 );
			System.out.println("Russian: " + answer + "%");
			
			answer = det.detectPercent(text, LanguageDetector.Languages.indian );
			assertTrue( answer > 0 );
			System.out.println("Indian: " + answer + "%");
			
			answer = det.detectPercent(text, LanguageDetector.Languages.arabic );
			assertTrue( answer == 0 );
			System.out.println("Arabic: " + answer + "%");
			
			// The Hangul syllables count under the chinese group because its block list includes
			// HANGUL_SYLLABLES; the digit, spaces and comma are skipped.
			String korean = "백화점 상품권 최대 3만원 교환권 지급, 월납보험료에";
			
			det.showCharTypeForDebugging = false;
			answer = det.detectPercent( korean, LanguageDetector.Languages.chinese );
			assertTrue( answer > 0 );
			System.out.println("Korean: " + answer + "%");

			String japanese = "世界のトップメンターが注目する「究極の力」とは";
			japanese = "申込ありがとうございました";
			
			// Prints the block name of every counted unit of the next sample, which shows which
			// block each kana or kanji matched.
			det.showCharTypeForDebugging = true;
			answer = det.detectPercent( japanese, LanguageDetector.Languages.chinese );
			assertTrue( answer > 0 );
			System.out.println("japanese: " + answer + "%");
			
			
		} catch (UnsupportedEncodingException e) {
			fail(e.getMessage() );
		}
	}

}
