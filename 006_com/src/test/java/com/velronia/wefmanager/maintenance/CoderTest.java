/*
 * Checks SmtpAttachmentLinker's collapseWhitespace on three inputs, comparing each result with an
 * expected string and failing with the given message on a mismatch. The Before and After hooks are
 * empty, so each test starts with no setup.
 */
package com.velronia.wefmanager.maintenance;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class CoderTest {
	@Test
	public void testEncoding() {

		String in = StringDecoder.decode("");
		String out = SmtpAttachmentLinker.getInstance().collapseWhitespace(in);
		Assert.assertTrue(StringDecoder.decode(""), out.equals(StringDecoder.decode("")));
		
		in = StringDecoder.decode("");
		out = SmtpAttachmentLinker.getInstance().collapseWhitespace(in);
		Assert.assertTrue(StringDecoder.decode(""), out.equals(StringDecoder.decode("")));
		
		in = StringDecoder.decode("");
		out = SmtpAttachmentLinker.getInstance().collapseWhitespace(in);
		Assert.assertTrue(StringDecoder.decode(""), out.equals(StringDecoder.decode("")));
		
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}
}
