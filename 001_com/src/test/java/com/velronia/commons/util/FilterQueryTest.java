/*
 * Tests RemoteLicenseValidator.sendForEachRecipient with four calls on one instance, checking the
 * code each call returns. The first call passes no policy and is expected to return -4. Three
 * calls are each expected to return 1: one with the same leading argument 2 and a policy that
 * allows anonymous use, one with a leading 3, and one that passes HTML read from disk, a true flag
 * and three files. setUp and tearDown only delegate to TestCase.
 */
package com.velronia.commons.util;

import static unnamed.StringTable.decode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class FilterQueryTest extends TestCase {

	public void testFilter() {


		System.setProperty("", decode(""));

		RemoteLicenseValidator rv;

		// rv is created inside this first assertion and reused by the later calls.
		assertTrue(
				(rv = new RemoteLicenseValidator()).sendForEachRecipient(2,
						decode(""),  decode(""), decode(""),
						decode(""), decode(""), decode(""),
						decode(""), false, null, null)
				== -4
		);


		assertTrue(
				rv.sendForEachRecipient(3,
						decode(""), decode(""), decode(""),
						decode(""), decode(""), decode(""), decode(""),
						false, null, null)
				== 1
		);

		assertTrue(
				rv.sendForEachRecipient(2,
						decode(""), decode(""), decode(""),
						decode(""), decode(""), decode(""), decode(""),
						false, new AnonymousPolicy() {

							@Override
							public boolean isAnonymousAllowed() {

								return true;
							}

						}, null)
				== 1
		);

		// An IOException while reading the HTML file is printed and swallowed, so the test passes
		// without running the last assertion.
		try {
			String html = FileUtil.readText(decode(""));
			List<File> files = new ArrayList<File>();
			files.add(new File(decode("")));
			files.add(new File(decode("")));
			files.add(new File(decode("")));

			assertTrue(
					rv.sendForEachRecipient(3,
							decode(""), decode(""), decode(""),
							decode(""), decode(""), decode(""), html,
							true, null, files)
					== 1
			);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
}
