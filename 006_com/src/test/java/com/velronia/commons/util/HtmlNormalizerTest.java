/*
 * Checks that HtmlNormalizer keeps certain markup intact. It reads an HTML file, normalizes it,
 * writes the result to a second file, and then compares how often each of several substrings
 * occurs before and after normalization.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;

public class HtmlNormalizerTest extends TestCase {
	public HtmlNormalizerTest() {
		super();
	}
	
	
	public void testNormalize() {
		try {
			File source = new File( unnamed.I.d(""), unnamed.I.d(""));
			File destination  = new File( unnamed.I.d(""), unnamed.I.d(""));


			// The whole source file is read into one string. A missing or unreadable file raises
			// IOException, which the catch below turns into a test failure.
			String abnormal = IoUtil.readFile( source, "");
			String normalized = new HtmlNormalizer().normalize(abnormal);
			
			// The output is written before any assertion runs, so the normalized file can be
			// inspected even when a count differs.
			IoUtil.writeFile( destination, normalized);
			
			
			// Each assertion compares only how many times a substring occurs, not where it occurs.
			// Reformatting or reordering therefore passes as long as every counted substring
			// appears as often as in the input.
			assertEquals( StringUtils.countMatches( normalized, unnamed.I.d("")), StringUtils.countMatches( abnormal, unnamed.I.d("")));
			assertEquals( StringUtils.countMatches( normalized, unnamed.I.d("")), StringUtils.countMatches( abnormal, unnamed.I.d("")));
			assertEquals( StringUtils.countMatches( normalized, unnamed.I.d("")), StringUtils.countMatches( abnormal, unnamed.I.d("")));
			assertEquals( StringUtils.countMatches( normalized, unnamed.I.d("")), StringUtils.countMatches( abnormal, unnamed.I.d("")));
			assertEquals( StringUtils.countMatches( normalized, unnamed.I.d("")), StringUtils.countMatches( abnormal, unnamed.I.d("")));
			
			assertEquals( StringUtils.countMatches( normalized, unnamed.I.d("")), StringUtils.countMatches( abnormal, unnamed.I.d("")));
			assertEquals( StringUtils.countMatches( normalized, unnamed.I.d("")), StringUtils.countMatches( abnormal, unnamed.I.d("")));

			assertEquals( StringUtils.countMatches( normalized, ""), StringUtils.countMatches( abnormal, ""));
			assertEquals( StringUtils.countMatches( normalized, ""), StringUtils.countMatches( abnormal, ""));
			assertEquals( StringUtils.countMatches( normalized, unnamed.I.d("")), StringUtils.countMatches( abnormal, unnamed.I.d("")));
		} catch (IOException e) {
			fail(e.getMessage());
		}
		
	}

	/**
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

}
