/*
 * Checks that the OAuthSettings2 singleton finds its settings file and loads the expected client
 * secret from it. The setup and teardown methods are empty.
 */
package com.velronia.sradef.settings;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class OAuthSettingsTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testSettingsLoad() {
		Assert.assertTrue(OAuthSettings2.getInstance().getSettingsFile().exists());
		Assert.assertEquals(StringDecoder.decode(""), OAuthSettings2.getInstance().getClientSecret());
	}

}
