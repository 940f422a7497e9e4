package com.velronia.wefmanager.auth;

import static unnamed.StringCipher.decode;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import com.velronia.crypto.AppCheckedException;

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
		
		LockedFileEntry entry = new LockedFileEntry(
				decode(""), 
				decode(""),
				decode(""), 
				System.currentTimeMillis(), 
				System.currentTimeMillis() + (1000 * 60 * 60 * 24));

		try{
			File file = entry.getFile();
			Assert.assertTrue( LockedFileRegistry.getInstance().lock(file, entry) );
		}catch(AppCheckedException e){
			Assert.fail( e.getMessage() );
		}
		LockedFileRegistry.getInstance().save();
		LockedFileRegistry.getInstance().reload();
		Assert.assertEquals( LockedFileRegistry.getInstance().entryCount(), countBefore + 1);

		LockedFileRegistry.getInstance().release(entry.getMountingPoint(), entry.getPath(), entry.getLockedBy());
		LockedFileRegistry.getInstance().save();
		Assert.assertEquals( LockedFileRegistry.getInstance().entryCount(), countBefore );
	}

}
