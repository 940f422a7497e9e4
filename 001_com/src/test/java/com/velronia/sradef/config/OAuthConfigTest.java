/*
 * Checks that the shared OAuthConfig finds its file in the config folder and loads the expected
 * client secret, so that file must exist before the run.
 */
package com.velronia.sradef.config;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class OAuthConfigTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testSaveOAuthConfig() {
		OAuthConfig oAuthConfig = OAuthConfig.getInstance();
		Assert.assertTrue(oAuthConfig.getConfigFile().exists());
		Assert.assertEquals(StringDecoder.decode(""), oAuthConfig.getClientSecret());
	}

}
