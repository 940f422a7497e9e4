/*
 * Tests that RelayPermissionChecker allows a recipient while its domain is registered as a local
 * domain in StagingServerConfig, and rejects it once the domain is removed. After each config
 * change the checker is refreshed so it sees the new domain list. Next-hop validation is turned
 * off so the result depends only on the local-domain list.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.xeams.config.AppConfig;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class RecipientCheckTest {
	
	@Test
	public void testRecipientValidation() {
		
		// Both checks append their messages to this buffer, which is printed at the end.
		StringBuffer sb = new StringBuffer();
		String from = StringDecoder.decode("");
		String to = StringDecoder.decode("");
		String finalHop = StringDecoder.decode("");
		
		StagingServerConfig.getInstance();
		Assert.assertTrue(StagingServerConfig.getInstance().addLocalDomain(StringDecoder.decode(""),
				StringDecoder.decode(""), -1));
		
		Assert.assertNotNull( StagingServerConfig.getInstance().getIP(StringDecoder.decode("")));
	
		// Without this refresh the checker would not see the domain just added.
		RelayPermissionChecker.getInstance().refresh();
		
		AppConfig.getInstance().setValidateRecipientWithNextHop(false);
		Assert.assertTrue(RelayPermissionChecker.getInstance().isRecipientAllowed(from, to, finalHop, sb, true));
		
		StagingServerConfig.getInstance().removeLocalDomain(StringDecoder.decode(""));
		
		// The second refresh makes the removal visible, so the same call must now return false.
		RelayPermissionChecker.getInstance().refresh();
	
		Assert.assertFalse(RelayPermissionChecker.getInstance().isRecipientAllowed(from, to, finalHop, sb, true));
		
		System.out.println( sb.toString());
	}
	
	
	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}
	
	
}
