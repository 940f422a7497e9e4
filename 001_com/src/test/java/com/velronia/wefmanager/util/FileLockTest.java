/*
 * Checks that FileLockRegistry counts a lock. The test locks a file, saves and reloads the
 * registry, and expects the count to grow by one; it then releases the lock, saves again, and
 * expects the original count.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class FileLockTest {

	@Test
	public void testLockIncrementsCount() {
		int original = FileLockRegistry.getInstance ().getLockedFileCount ();
		// 24*60*60*1000L is 86,400,000 ms, so the lock expires one day after it was created.
		FileLock2 lock = new FileLock2(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), System.currentTimeMillis (), System.currentTimeMillis () + 24*60*60*1000L);
		try {
			File f = lock.getLockedFile ();
			Assert.assertTrue (FileLockRegistry.getInstance ().lockFile (f, lock));
		} catch (InvalidInputException x) {
			Assert.fail (x.getMessage ());
		}
		FileLockRegistry.getInstance ().save ();
		// Reloading after saving makes the count come from the persisted registry, not only from
		// memory.
		FileLockRegistry.getInstance ().reload ();
		int lockCount = FileLockRegistry.getInstance ().getLockedFileCount ();
		Assert.assertEquals (lockCount, original + 1);
		
		// The release uses the same owner, file name and folder id as the lock, so it matches the
		// entry added above.
		FileLockRegistry.getInstance ().releaseFile (lock.getOwner (), lock.getFileName (), lock.getFolderId ());
		FileLockRegistry.getInstance ().save ();
		int unlockCount = FileLockRegistry.getInstance ().getLockedFileCount ();
		Assert.assertEquals (unlockCount, original);
	}
	
	


	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

}
