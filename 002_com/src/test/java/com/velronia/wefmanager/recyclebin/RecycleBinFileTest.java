/*
 * Tests RecycleEntry in two ways. The first moves one file into the recycle bin, reads the
 * artifact back and calls restoreFromFile, expecting the source file again. The second checks
 * isExpired against the retention window.
 */
package com.velronia.wefmanager.recyclebin;

import com.velronia.crypto.ErrorCodeException;

import java.io.File;

import org.junit.Assert;

import unnamed.StringDecoder;

// ============================================================================
public class RecycleBinFileTest{
	@org.junit.Test
	public void testRestoreRoundTrip(){
		File source = new File( StringDecoder.decode( ""), StringDecoder.decode( ""));
		long origLen = source.length();
		long origMod = source.lastModified();

		// This constructor stamps deletedTime with the current time. moveToRecycleBin(true) then
		// compresses the file and deletes the original, which the next two assertions check.
		RecycleEntry entry = new RecycleEntry( source, StringDecoder.decode( ""), "", false, null);
		RecycleResult rr = entry.moveToRecycleBin( true);
		Assert.assertEquals( RecycleResult.SUCCESS, rr.getStatus());
		Assert.assertFalse( source.exists());

		String recyclePath = entry.getRecycledPath();
		Assert.assertNotNull( recyclePath);
		File artifact = new File( recyclePath);
		Assert.assertTrue( artifact.exists());

		String error = null;
		try{
			// Building an entry from the artifact parses its headers. A header error therefore
			// surfaces as an ErrorCodeException whose message fails the test.
			RecycleEntry decoded = new RecycleEntry( artifact);
			decoded.restoreFromFile( artifact);
		}catch( ErrorCodeException ex){
			error = ex.getMessage();
		}
		if( null != error){
			Assert.fail( error);
		}

		Assert.assertTrue( source.exists());
		Assert.assertEquals( origLen, source.length());
		// Matching the modification time as well as the length checks that the restore keeps the
		// timestamp, not only the content.
		Assert.assertEquals( origMod, source.lastModified());
	}

	
	/**
	 * Test that the retention-expiry logic works as specified.
	 */
	@org.junit.Test
	public void testRetentionExpiry(){
		File f = new File( StringDecoder.decode( ""));
		RecycleEntry e = new RecycleEntry( f, StringDecoder.decode( ""), StringDecoder.decode( ""), false, null);

		// Deleted now → not expired (default retention = 7 days)
		Assert.assertFalse( e.isExpired());

		// Deleted 2 days ago → not expired
		e.deletedTime = System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 2);
		// Two days ago is still newer than now minus 7 × 86,400,000 ms, so the entry is not yet
		// expired.
		Assert.assertFalse( e.isExpired());

		// Deleted 8 days ago → expired
		e.deletedTime = System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 8);
		// Eight days ago is before the cutoff, so isExpired returns true. This relies on
		// recycleBinRetentionDays being unset or 7.
		Assert.assertTrue( e.isExpired());

		// Deleted 800 days ago → expired
		e.deletedTime = System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 800);
		Assert.assertTrue( e.isExpired());
	}
	
	
	@org.junit.After
	public void tearDown() throws Exception{
	}
	
	
	@org.junit.Before
	public void setUp() throws Exception{
	}
}
