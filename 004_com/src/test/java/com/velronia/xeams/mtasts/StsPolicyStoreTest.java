/*
 * JUnit tests for the StsPolicyStore singleton and MtaStsManager. The before and after hooks
 * rename the store's config file to a backup and restore it, but only when useBackup is true; it
 * starts false, so the tests use the real file. The tests cover one lookup that should find a
 * policy and one that should not, rejection of a bad domain by buildPolicyText, and printing a DNS
 * TXT record.
 */
package com.velronia.xeams.mtasts;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.xeams.mtasts.assets.StsMode;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class StsPolicyStoreTest {
	File configFile = null;
	boolean useBackup = false;
	File backupFile = null;
	
	@Test
	public void testPolicyLookup() {
		String policyText = null;
		
		// Relies on the loaded store already holding a policy for the first domain, since the test
		// adds none.
		Assert.assertNotNull( policyText = StsPolicyStore.getInstance().getPolicyText(StringDecoder.decode("")));
		Assert.assertNull( policyText = StsPolicyStore.getInstance().getPolicyText(StringDecoder.decode("")));
		// save rewrites the config file from the singleton's in-memory entries, so whatever it
		// holds is persisted.
		StsPolicyStore.getInstance().save();
	}

	@Before
	public void backupConfig() throws Exception {
		if (! this.useBackup)
			return;
		
		this.configFile = StsPolicyStore.getConfigFile();
		if (this.configFile.exists()) {
			// renameTo's boolean result is ignored, so the existence check afterwards is what
			// reports whether the backup succeeded.
			this.backupFile = new File(this.configFile.getAbsolutePath() + StringDecoder.decode(""));
			this.configFile.renameTo(this.backupFile);
			
			if (this.backupFile.exists()) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}
		}
	}
	
	@Test
	public void testRejectsBadDomain() {
		try {
			// The first call should succeed and print the policy text; the second should throw
			// InvalidInputException, so reaching Assert.fail means the domain was accepted.
			String policyText = StsPolicyStore.getInstance().buildPolicyText(StringDecoder.decode(""), StsMode.TESTING);
			System.out.println(policyText);
			
			StsPolicyStore.getInstance().buildPolicyText(StringDecoder.decode(""), StsMode.TESTING);
			Assert.fail(StringDecoder.decode(""));
		} catch (InvalidInputException ie) {
			// We expect an Exception			
		}
	}
	
	@Test
	public void testPolicyTextFetch() {
		String domain = StringDecoder.decode("");
		
		// The domain variable is reused to hold the fetched record text, which is printed without
		// any assertion.
		domain = MtaStsManager.getInstance().getDnsTxtRecord(domain);
		System.out.println(domain);
		
	}
	
	@After
	public void restoreConfig() throws Exception {
		if (! this.useBackup)
			return;
		
		// A null backupFile means no config file existed when the test started.
		if (this.backupFile != null)  {
			System.out.println(StringDecoder.decode("") + configFile.getName() + StringDecoder.decode("") + this.backupFile.getName());
		
			if (this.configFile.exists()) {
				this.configFile.delete();
				this.backupFile.renameTo(configFile);
			}
		} else {
			System.out.println(StringDecoder.decode(""));
		}
	}


}
