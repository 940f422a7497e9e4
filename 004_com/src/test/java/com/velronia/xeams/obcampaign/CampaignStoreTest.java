/*
 * JUnit tests that add campaigns through the CampaignLogger singleton, save them and check its
 * counts and retention. setUpCampaignFile copies any existing campaigns file to a temporary backup
 * before each test. restoreCampaignFile copies it back afterwards, so the tests leave the real
 * file as they found it.
 */
package com.velronia.xeams.obcampaign;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.xeams.bean.Campaign;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CampaignStoreTest {

	File backupFile = null;
	
	@Test
	public void testSaveAndCountCampaigns() {
		try {
			Campaign c = new Campaign();
			c.setFriendlyName(unnamed.h.k(""));
			c.setSender(unnamed.h.k(""));
			// End date one day ahead: 1440 minutes × 60,000 ms = 86,400,000 ms.
			c.setEndDate(System.currentTimeMillis() + (1440 * 60 * 1000));
			c.setStartDate(System.currentTimeMillis());
			c.setSubjectARegex(false);
			c.setSubject(unnamed.h.k(""));
			
			CampaignLogger.getInstance().addCampaign(c);
			
			Campaign c1 = new Campaign();
			c1.setFriendlyName(unnamed.h.k(""));
			c1.setSender(unnamed.h.k(""));
			// End date one year ahead: 60 × 24 × 365 = 525,600 minutes × 60,000 ms =
			// 31,536,000,000 ms. The l suffixes keep this product in long range.
			c1.setEndDate(System.currentTimeMillis() + 60l * 24l * 365l * 60000l);
			c1.setStartDate(System.currentTimeMillis() - (1440 * 60 * 1000));
			c1.setSubjectARegex(true);
			c1.setSubject(unnamed.h.k(""));
			
			CampaignLogger.getInstance().addCampaign(c1);
			
			Assert.assertTrue(CampaignLogger.getInstance().hasCampaigns());	
			
 			CampaignLogger.getInstance().save();
			
			Assert.assertEquals( 2L, CampaignLogger.getInstance().getCampaignCount());
			
		} catch (InvalidInputException e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testCampaignEndDateRetained() {
		// 5 × 24 × 60 × 60 × 1000 × 1000 = 432,000,000,000 ms, about 5000 days ahead.
		CampaignLogger.getInstance().retainUntil(System.currentTimeMillis() + 5l * 24l * 60l * 60l * 1000l * 1000l);
		Assert.assertTrue( CampaignLogger.getInstance().isRetained());
	}
	
	
	@Before
	public void setUpCampaignFile() throws Exception {
		File orig = CampaignStore.getCampaignsFile();
		if( orig.exists() ) {
			backupFile = TempFileManager2.getInstance().createTempFile();
			// The temp file is deleted so the copy writes to an empty path. If the copy fails,
			// backupFile is null and nothing is restored later.
			backupFile.delete();  // Now we are ready to copy the file over
			if( !FileInfoTool.createDefault().copy(orig, backupFile) ){
				backupFile = null;
			}
		}
	}

	@After
	public void restoreCampaignFile() throws Exception {
		if( backupFile != null ){
			File f = CampaignStore.getCampaignsFile();
			// The file written during the test is removed before the backup is copied over it. A
			// failed copy throws, so the run reports it.
			f.delete();
			if( !FileInfoTool.createDefault().copy( backupFile, f ) ){
				throw new RuntimeException(unnamed.h.k(""));
			}
		}
	}
}
