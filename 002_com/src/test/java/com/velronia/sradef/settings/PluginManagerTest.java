/*
 * Adds two CacheRecords with different states to the shared CacheManager and commits them. It then
 * checks that the cache file exists, that two records are counted and one record's value.
 */
package com.velronia.sradef.settings;

import com.velronia.core.cache.CacheManager;
import com.velronia.core.cache.CacheRecord;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class PluginManagerTest {

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testPluginLoading() {
		System.setProperty(StringDecoder.decode(""), "");
		CacheRecord cr = new CacheRecord();
		cr.setKey(""); 
		cr.setState(CacheState.FIRST);
		cr.setLabel(StringDecoder.decode(""));
		CacheManager.getInstance().addRecord(cr);
		
		// cr is pointed at a new object, so the first record already added is not changed.
		cr = new CacheRecord();
		cr.setKey(StringDecoder.decode(""));
		cr.setState(CacheState.SECOND);
		cr.setLabel(StringDecoder.decode(""));
		CacheManager.getInstance().addRecord(cr);
		
		
		CacheManager.getInstance().commit();
		Assert.assertTrue(CacheManager.getInstance().getFile().exists());
		// A count of 2 holds only if the singleton held no records before this test.
		Assert.assertEquals(2L, CacheManager.getInstance().getRecordCount());
		Assert.assertEquals("", CacheManager.getInstance().getRecord(StringDecoder.decode("")).getValue());
	}

	@Before
	public void setUp() throws Exception {
	}

}
