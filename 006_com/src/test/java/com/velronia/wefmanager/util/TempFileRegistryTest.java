/*
 * Round-trip test of the shared TempFileRegistry. It adds an entry valid for one day, saves and
 * reloads, and expects the count to have grown by one. It then removes the entry, saves, and
 * expects the starting count again. Counts are compared with the starting value because the
 * registry may already hold entries.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class TempFileRegistryTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testStoreAndCount() {
		int initial = TempFileRegistry.getInstance().getEntryCount();
		TempFileEntry tfe = new TempFileEntry(StringDecoder.decode(""), StringDecoder.decode(""),
				StringDecoder.decode(""), System.currentTimeMillis(),
				System.currentTimeMillis() + 86400000L);
		try {
			File xx = tfe.getFile();
			// Adding a new entry must return true. An InvalidInputException fails the test with
			// its message.
			Assert.assertTrue(TempFileRegistry.getInstance().addEntry(xx, tfe));
		} catch (InvalidInputException e) {
			Assert.fail(e.getMessage());
		}
		
		TempFileRegistry.getInstance().save();
		TempFileRegistry.getInstance().load();
		Assert.assertEquals((TempFileRegistry.getInstance().getEntryCount()), initial+1);
		
		// The entry is removed by owner, file name and folder, which must match those it was
		// stored under.
		TempFileRegistry.getInstance().removeEntry(tfe.getOwner(), tfe.getFileName(), tfe.getFolder());
		TempFileRegistry.getInstance().save();
		Assert.assertEquals((TempFileRegistry.getInstance().getEntryCount()), initial);
	}
}
