/*
 * Locks an entry, saves and reloads the registry singleton, then releases the entry, comparing
 * counts against the starting count.
 */
package com.velronia.wefmanager.auth;

import static unnamed.StringCipher.decode;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import com.velronia.crypto.AppCheckedException;
import com.velronia.wefmanager.util.FileLock2;

public class LockedFileRegistryTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testLockRoundTrip() {
		int countBefore = LockedFileRegistry.getInstance().entryCount();
		
		// Expiry is one day ahead (1000*60*60*24 = 86,400,000 ms), so save keeps it.
		FileLock2 entry = new FileLock2(
				decode(""), 
				decode(""),
				decode(""), 
				System.currentTimeMillis(), 
				System.currentTimeMillis() + (1000 * 60 * 60 * 24));

		try{
			File file = entry.getLockedFile();
			Assert.assertTrue( LockedFileRegistry.getInstance().lock(file, entry) );
		}catch(AppCheckedException e){
			Assert.fail( e.getMessage() );
		}
		LockedFileRegistry.getInstance().save();
		// Reload clears the map and rereads the file, so the count proves save wrote the entry.
		LockedFileRegistry.getInstance().reload();
		Assert.assertEquals( LockedFileRegistry.getInstance().entryCount(), countBefore + 1);

		// The owner matches the entry's own, so release removes it.
		LockedFileRegistry.getInstance().release(entry.getFolderId(), entry.getFileName(), entry.getOwner());
		LockedFileRegistry.getInstance().save();
		Assert.assertEquals( LockedFileRegistry.getInstance().entryCount(), countBefore );
	}

}
