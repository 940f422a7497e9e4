/*
 * Checks that certificate entries added to SslCertStore come back through copyCertificatesTo as
 * ServerInfo2 objects. Three entries are added and saved only when the store's file does not exist
 * yet, so later runs read the saved file. The test then expects exactly three entries and checks
 * each field of the first.
 */
package com.velronia.sradef.util;

import com.velronia.server.ServerInfo2;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

/**
 * Class to test the user store
 *
 */
public class UserStoreTest {

	/**
	 * @throws java.lang.Exception
	 */
	@Before
	public void setUp() throws Exception {
	}

	/**
	 * @throws java.lang.Exception
	 */
	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testAddUsersAndList() {
		// Create the store if it does not exist yet
		if(!SslCertStore.getCertFile().exists()) {
			SslCertStore.getInstance().addCertificate(StringDecoder.decode(""), 
					StringDecoder.decode(""), "password", StringDecoder.decode(""));
			SslCertStore.getInstance().addCertificate(StringDecoder.decode(""), 
					StringDecoder.decode(""), "password", StringDecoder.decode(""));
			SslCertStore.getInstance().addCertificate(StringDecoder.decode(""), 
					StringDecoder.decode(""), "password", StringDecoder.decode(""));
			SslCertStore.getInstance().saveCertificates();
		}
	
		List<ServerInfo2> list = new ArrayList<ServerInfo2>();
		// Fills the list supplied by the caller rather than returning a new one.
		SslCertStore.getInstance().copyCertificatesTo(list);
		// There should be 3 entry
		Assert.assertEquals(3L, list.size());
		ServerInfo2 info = list.get(0);
		// Verify the fields
		Assert.assertEquals(StringDecoder.decode(""), info.getServerId());
		Assert.assertEquals(StringDecoder.decode(""), info.getServerVersion());
		// The third argument given to addCertificate comes back as the server path.
		Assert.assertEquals("password", info.getServerPath());
		Assert.assertEquals(StringDecoder.decode(""), info.getServerName());		
	}	
}
