package com.velronia.xeams.bean;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

/**
 * JUnit test class for Campaign.java
 * 
 * 
 */
public class CampaignTest {

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testMatchingCampaignIdFormat() {
		String messageId = new StringBuilder().append(StringDecoder.decode("")).append(System.currentTimeMillis()).toString(); 
		Assert.assertTrue(Campaign.matchingCampaignIdFormat(messageId));
		messageId = new StringBuilder().append(StringDecoder.decode("")).append(System.currentTimeMillis()).append("").toString(); 
		Assert.assertTrue(Campaign.matchingCampaignIdFormat(messageId));
		
		messageId = new StringBuilder().append(StringDecoder.decode("")).append(System.currentTimeMillis()).append(StringDecoder.decode("")).toString(); 
		Assert.assertTrue(Campaign.matchingCampaignIdFormat(messageId));
		
		messageId = new StringBuilder().append(StringDecoder.decode("")).append(System.currentTimeMillis()).append(StringDecoder.decode("")).toString(); 
		Assert.assertFalse(Campaign.matchingCampaignIdFormat(messageId));
	}
	
	@Before
	public void setUp() throws Exception {
	}
}
