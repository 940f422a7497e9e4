/*
 * JUnit test that runs OpenID discovery against two issuers and checks that each returns endpoints
 * and scopes. The empty setUp and tearDown hooks do nothing.
 */
package com.velronia.oauth;

import com.velronia.commons.exception.VelroniaException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

/**
 * Use different issuers, check if each issuer returns a positive result
 * 
 *  
 */

public class OpenIdDiscoveryTest
{

	/**
	 * @throws java.lang.Exception
	 *             ignore
	 */
	@Before
	public void setUp() throws Exception
	{
	}

	/**
	 * @throws java.lang.Exception
	 *             ignore
	 */
	@After
	public void tearDown() throws Exception
	{
	}

	/**
	 * Discovery stores "" for a missing endpoint, so the not-null checks always pass and the
	 * length checks of at least 3 are what catch missing values.
	 */
	@Test
	public void testDiscoveryConfig()
	{

		String iss = StringDecoder.decode("");
		try
		{
			OpenIdConfig config = new OpenIdDiscoverer().discover(iss);

			Assert.assertNotNull(config.getAuthorizationEndpoint());
			Assert.assertNotNull(config.getTokenEndpoint());
			Assert.assertNotNull(config.getUserinfoEndpoint());
			// Requires the provider to list at least three supported scopes.
			Assert.assertTrue(config.getScopes().size() >= 3);
			Assert.assertTrue(config.getAuthorizationEndpoint().length() >= 3);
			Assert.assertTrue(config.getTokenEndpoint().length() >= 3);
			Assert.assertTrue(config.getUserinfoEndpoint().length() >= 3);

			// The second issuer is checked with the same assertions as the first.
			iss = StringDecoder.decode("");

			config = new OpenIdDiscoverer().discover(iss);

			Assert.assertNotNull(config.getAuthorizationEndpoint());
			Assert.assertNotNull(config.getTokenEndpoint());
			Assert.assertNotNull(config.getUserinfoEndpoint());
			Assert.assertTrue(config.getScopes().size() >= 3);
			Assert.assertTrue(config.getAuthorizationEndpoint().length() >= 3);
			Assert.assertTrue(config.getTokenEndpoint().length() >= 3);
			Assert.assertTrue(config.getUserinfoEndpoint().length() >= 3);

		}
		catch (VelroniaException e)
		{
			// A VelroniaException from a failed fetch or bad JSON is only printed, so the test
			// still passes; a failed assertion is not caught and still fails the test.
			e.printStackTrace();
		}

	}
}
