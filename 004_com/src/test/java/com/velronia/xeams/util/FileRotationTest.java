/*
 * Exercises MailCleanupTask. testRotation creates twenty numbered files plus one named for today,
 * and expects deleteOldLogFiles to report exactly 20 deletions. The other two tests only call
 * deleteStaleTempFiles and checkLicense, so they pass unless those calls throw.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class FileRotationTest {

	@Test
	public void testRotation() {
		File dir = new File(StringDecoder.decode(""));
		SimpleDateFormat fmt = new SimpleDateFormat(StringDecoder.decode(""));
		String today = StringDecoder.decode("") + fmt.format(new Date(System.currentTimeMillis())) + StringDecoder.decode("");
		
		// Create 20 some files
		File temp;
		for (int i = 0; i < 20; i++) {
			// For i from 0 to 19 the numbers 1 to 20 are padded to two characters with '0', giving
			// twenty distinct names.
			temp = new File(dir, StringDecoder.decode("") + TGlob.padStringR("" + (i + 1), 2, '0') + StringDecoder.decode(""));
			try {
				temp.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Create a file for today
		File todayFile = new File(dir, today);
		try {
			// The dated file is created only if absent, so a file left over from an earlier run is
			// reused.
			if (!todayFile.exists()) {
				todayFile.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		// Run tests and make sure all old files were deleted
		int count = MailCleanupTask.deleteOldLogFiles();
		// The expected 20 equals the numbered files alone, so today's file is expected to remain.
		Assert.assertEquals(count, 20L);
		
		// Cleanup
		todayFile.delete();
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	/**
	 * Test method for {@link com.velronia.xeams.util.MailCleanupTask#deleteStaleTempFiles()}.
	 */
	@Test
	public void testDeleteStaleTempFiles() {
		MailCleanupTask.deleteStaleTempFiles();
	}

	/**
	 * Test method for {@link com.velronia.xeams.util.MailCleanupTask#checkLicense()}.
	 */
	@Test
	public void testCheckLicense() {
		MailCleanupTask.getInstance().checkLicense();
	}

}
