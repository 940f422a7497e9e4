/*
 * Tests IPBasedUrls.isHostAnIPAddress, which is package-private and so reachable from this test in
 * the same package. The test checks a fixed list of host strings against expected true or false
 * results. setUp and tearDown do nothing.
 */
package com.velronia.xeams.rulesengine.custom;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class IPBasedUrlsTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {  
	}

	@Test
	public void testIsHostAnIPAddress() {
		
		// A fresh instance is enough, since isHostAnIPAddress and the helpers it calls read no
		// fields.
		IPBasedUrls ibu = new IPBasedUrls();
	
	Assert.assertFalse( ibu.isHostAnIPAddress( StringDecoder.decode("")));
	Assert.assertTrue( ibu.isHostAnIPAddress( StringDecoder.decode("")));
	Assert.assertTrue( ibu.isHostAnIPAddress( StringDecoder.decode("")));
	
	Assert.assertTrue( ibu.isHostAnIPAddress( StringDecoder.decode("")));
	Assert.assertTrue( ibu.isHostAnIPAddress( StringDecoder.decode("")));
	Assert.assertTrue( ibu.isHostAnIPAddress( StringDecoder.decode("")));
	Assert.assertTrue( ibu.isHostAnIPAddress( StringDecoder.decode("")));
    Assert.assertTrue( ibu.isHostAnIPAddress( StringDecoder.decode("")));
    // The empty string must give false, because isHostAnIPAddress rejects null and empty hosts
    // before any other check.
    Assert.assertFalse( ibu.isHostAnIPAddress( ""));
    Assert.assertFalse( ibu.isHostAnIPAddress( StringDecoder.decode("")));
    Assert.assertFalse( ibu.isHostAnIPAddress( StringDecoder.decode("")));

    Assert.assertTrue( ibu.isHostAnIPAddress( StringDecoder.decode("")));
    
    
	}
	}
