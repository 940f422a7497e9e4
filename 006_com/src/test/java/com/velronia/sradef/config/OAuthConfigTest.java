/*
 * Checks that the OAuth config file exists in the config folder and that the loaded client secret
 * equals the expected StringDecoder value; setup and teardown do nothing.
 */
package com.velronia.sradef.config;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class OAuthConfigTest {
	@Test
	public void testSaveOAuthConfig() {
		Assert.assertTrue( OAuthConfig.getInstance().configFile().exists());
		Assert.assertEquals( StringDecoder.d(""), OAuthConfig.getInstance().getClientSecret());
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}
}
