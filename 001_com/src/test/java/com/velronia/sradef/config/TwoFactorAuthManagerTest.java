/*
 * Checks that TfaManager persists records. The test sets a system property, adds an email record
 * and a TOTP record, and saves. It then asserts that the storage file exists, that load returns 2,
 * and that looking up a user id returns the expected data.
 */
package com.velronia.sradef.config;

import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TfaManager;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class TwoFactorAuthManagerTest {

	@Before
	public void setUp() throws Exception {

	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testGetInstance() {

		System.setProperty(StringDecoder.decode(""), "");

		{
			TFARecord rec = new TFARecord();
			rec.setTfaData("");
			rec.setTfaType(TFARecord.TFAType.tfaEmail);
			rec.setUserId(StringDecoder.decode(""));
			TfaManager.getInstance().addRecord(rec);
		}

		{
			TFARecord rec = new TFARecord();
			rec.setTfaData(StringDecoder.decode(""));
			rec.setTfaType(TFARecord.TFAType.tfaTotp);
			rec.setUserId(StringDecoder.decode(""));
			TfaManager.getInstance().addRecord(rec);
		}

		// save must run before the storage file and load assertions below.
		TfaManager.getInstance().save();

		Assert.assertTrue(TfaManager.getInstance().getStorageFile().exists());

		Assert.assertEquals(2, TfaManager.getInstance().load());

		Assert.assertEquals("", TfaManager.getInstance()
				.getRecord(StringDecoder.decode("")).getTfaData());

	}

}
