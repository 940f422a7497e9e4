/*
 * Round-trip test: two holders are saved for one user, and a fresh store for the same user reloads
 * them and must report a count of 2.
 */
package com.velronia.xeams.transformers;

import com.velronia.xeams.bean.TempEmailTranBean;
import com.velronia.xeams.users.User;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class TempEmailStoreTest {
	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testTempEmailStore() {
		User user = new User();
		
		user.setEmail(StringDecoder.decode(""));
		Assert.assertNotNull( user );
		
		TempEmailHolderStore holderStore = new TempEmailHolderStore(user );
		
		TempEmailTranBean bean1 = new TempEmailTranBean();
		
		bean1.creationDate = System.currentTimeMillis();
		// 1000*60*60*24*10 is 864,000,000 ms, which is 10 days. The 20-day value of 1,728,000,000
		// still fits in int arithmetic.
		bean1.expirationDate = System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 10;
		bean1.foreignAddress = "";
		bean1.tempAddress = "";
		bean1.whiteListed = true;
		
		holderStore.addHolder( user.getEmail(), bean1 );
		
		TempEmailTranBean bean2 = new TempEmailTranBean();
		
		bean2.creationDate = System.currentTimeMillis();
		bean2.expirationDate = System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 20;
		bean2.foreignAddress = "";
		bean2.tempAddress = "";
		bean2.whiteListed = true;
		
		holderStore.addHolder( user.getEmail(), bean2 );
		
		Assert.assertTrue( holderStore.save() );
		 
		// A new store with an empty state, so the count can only come from what loadPersisted
		// reads from the file.
		TempEmailHolderStore holderStore2 = new TempEmailHolderStore(user );
		
		holderStore2.loadPersisted();
		
		Assert.assertEquals( 2, holderStore2.getHolderCount( ));
		
		File file= holderStore2.getPersistenceFile();
		
		// Deletes the persisted file so that a rerun does not start with the earlier holders
		// already stored.
		file.delete();
	}
	
	@Before
	public void setUp() throws Exception {
	}
}
