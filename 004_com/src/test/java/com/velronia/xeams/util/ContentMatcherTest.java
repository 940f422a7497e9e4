/*
 * Tests AccessListManager.isAllowed on three fixed decoded inputs, expecting the first two allowed
 * and the third refused, then on each trimmed entry loaded from a file, printing the allowed ones
 * and a count.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class ContentMatcherTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testFilterCandidates() {

		boolean b1 = AccessListManager.getInstance().isAllowed(StringDecoder.decode(""));
		Assert.assertEquals(true, b1);

		boolean b2 = AccessListManager.getInstance().isAllowed(StringDecoder.decode(""));
		Assert.assertEquals(true, b2);

		boolean b3 = AccessListManager.getInstance().isAllowed(StringDecoder.decode(""));
		Assert.assertEquals(false, b3);

		// Load content of the file
		Collection col2 = new HashSet();
		// Because col2 is a HashSet, duplicate entries collapse and the loop visits them in no
		// fixed order.
		TGlob.fillSetWithFileEntries(col2, new File(StringDecoder.decode("")));

		Iterator itr = col2.iterator();
		// This loop only prints; no assertion depends on the file's content.
		while (itr.hasNext()) {

			String cnt = (String) itr.next();

			if (AccessListManager.getInstance().isAllowed(cnt.trim()))
				System.out.println(StringDecoder.decode("")+cnt);
		}

		System.out.println(StringDecoder.decode("")+col2.size());
	}

}
