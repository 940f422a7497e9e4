package com.velronia.sradef.config;

import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TwoFactorAuthManager;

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

      // Change some properties
      System.setProperty(StringDecoder.decode(""), "");

      // Create couple of records
      TFARecord tr = new TFARecord();
      tr.setTfaData("");
      tr.setTfaType(TFARecord.TFAType.tfaEmail);
      tr.setUserId(StringDecoder.decode(""));
      TwoFactorAuthManager.getInstance().addRecord(tr);

      tr = new TFARecord();
      tr.setTfaData(StringDecoder.decode(""));
      tr.setTfaType(TFARecord.TFAType.tfaTotp);
      tr.setUserId(StringDecoder.decode(""));
      TwoFactorAuthManager.getInstance().addRecord(tr);

      // Save them
      TwoFactorAuthManager.getInstance().saveRecords();

      // Check to see if the data file exist, then load the file
      Assert.assertTrue(TwoFactorAuthManager.getInstance().getStorageFile().exists());
      Assert.assertEquals(2L, TwoFactorAuthManager.getInstance().loadRecords());

      // Check to see if we can find records right
      Assert.assertEquals("", TwoFactorAuthManager.getInstance().getRecord(StringDecoder.decode("")).getTfaData());

   }

}
