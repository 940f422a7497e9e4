/*
 * Unit tests for FolderHolder's two static helpers that split a path at '$', each checking several
 * input paths against expected values; setUp and tearDown do nothing.
 */
package com.velronia.wefmanager.users;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class FolderHolderTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testExtractMountingPoint() {
		// extractMountingPoint returns the text before the first '$', or the whole input when
		// there is no '$'.
		assertEquals(StringDecoder.decode(""), FolderHolder.extractMountingPoint(StringDecoder.decode("")));
		assertEquals("", FolderHolder.extractMountingPoint(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FolderHolder.extractMountingPoint(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FolderHolder.extractMountingPoint(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FolderHolder.extractMountingPoint(StringDecoder.decode("")));		
	}

	@Test
	public void testExtractRelativePathAfterMountingPoint() {
		// extractRelativePathAfterMountingPoint returns an empty string for input without '$', and
		// drops the first character after the '$' when it matches either prefix check.
		assertEquals(StringDecoder.decode(""), FolderHolder.extractRelativePathAfterMountingPoint(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FolderHolder.extractRelativePathAfterMountingPoint(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FolderHolder.extractRelativePathAfterMountingPoint(StringDecoder.decode("")));
		assertEquals("", FolderHolder.extractRelativePathAfterMountingPoint(StringDecoder.decode("")));
		assertEquals("", FolderHolder.extractRelativePathAfterMountingPoint(StringDecoder.decode("")));
	}

}
