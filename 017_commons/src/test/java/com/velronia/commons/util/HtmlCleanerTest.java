/*
 * Runs HtmlCleaner over fixture files read from the TestData folder, relative to the working
 * directory: each test applies one rewrite and then reads getBody.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class HtmlCleanerTest extends TestCase {

	public void testReplaceCidTags() {
		try {
			String data = TGlob.getFileContents(new File("TestData", "CidTag.htm"));
			HtmlCleaner cleaner = new HtmlCleaner(data);
			String expected = "https://one.com/app?t=123&f=";
			cleaner.replaceCidTags(expected);
			String actual = cleaner.getBody();
			// Passes only if the & came back unescaped through the placeholder round trip.
			assertTrue(actual, actual.contains(expected));
		} catch (IOException e) {
			fail(e.getMessage());
		}
	}

	
	public void testRemoveImages() {
		try {
			String data = TGlob.getFileContents(new File("TestData", "Images.htm"));
			HtmlCleaner cleaner = new HtmlCleaner(data);
			cleaner.removeImages("BadBodyRemoved.png");
			String actual = cleaner.getBody();
			// The result is printed for inspection rather than compared.
			System.out.println(actual);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
