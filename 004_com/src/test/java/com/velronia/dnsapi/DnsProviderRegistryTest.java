/*
 * Checks that the registry loads exactly one provider from a prepared config file and finds it by
 * friendly name, then writes the config back with encrypted secrets to a second path.
 */
package com.velronia.dnsapi;

import com.velronia.commons.util.TGlob;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class DnsProviderRegistryTest {

	@Test
	public void testConfigRoundTrip(){
		// Must run before the first getInstance call, because the file is read only when the
		// singleton is built; the later change affects only saveConfig.
		DnsProviderRegistry.configPath = StringDecoder.decode("") + TGlob.FILE_SEP + StringDecoder.decode("");
		// Read config file from disk
		Assert.assertEquals (1, DnsProviderRegistry.getInstance().providers.size());
		Assert.assertNotNull (DnsProviderRegistry.getInstance().findProvider(StringDecoder.decode("")));
		
		// Save config to disk
		DnsProviderRegistry.configPath = StringDecoder.decode("") + TGlob.FILE_SEP + StringDecoder.decode("");
		DnsProviderRegistry.getInstance().saveConfig(true);
		
	}

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

}
