package com.velronia.wefmanager.users;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class UserHolderTest {

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testAutoCleanHomeFolder() {
		try {
			AppConfig.getInstance().setConfigValue("", "", (short) 2);
		} catch (InvalidInputException e1) {
			Assert.fail(e1.getMessage());
		}

		File tempDir = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		tempDir.mkdirs();

		// Create a user holder and define the home folder
		UserHolder u = new UserHolder();
		u.setHomePath(tempDir.getAbsolutePath() + StringDecoder.decode(""));
		u.setEmail(StringDecoder.decode(""));
		u.setFullName(StringDecoder.decode(""));
		u.setLogin(StringDecoder.decode(""));

		// This should do nothing, but return -1 since the home dir doesn't
		// exist
		Assert.assertEquals(-1, u.autoCleanHomeFolder());

		// Set the homepath to exist
		u.setHomePath(tempDir.getAbsolutePath());
		// This should do nothing, but return -2 since AutoCleanDays is not set
		Assert.assertEquals(-2, u.autoCleanHomeFolder());

		// Set auto clean date to be older than 5 days
		int ACDays = 5;
		u.setAutoCleanDays(ACDays);

		File f1 = new File(tempDir, StringDecoder.decode(""));
		File f2 = new File(tempDir, StringDecoder.decode(""));
		FileUtil.writeToFile(f1, StringDecoder.decode(""));
		FileUtil.writeToFile(f2, StringDecoder.decode(""));

		File f3 = new File(tempDir, StringDecoder.decode(""));
		f3.mkdirs();
		File f4 = new File(f3, StringDecoder.decode(""));
		File f5 = new File(f3, StringDecoder.decode(""));
		File f6 = new File(f3, StringDecoder.decode(""));
		FileUtil.writeToFile(f4, StringDecoder.decode(""));
		FileUtil.writeToFile(f5, StringDecoder.decode(""));
		FileUtil.writeToFile(f6, StringDecoder.decode(""));
		Assert.assertTrue(f2.exists());

		// Change last modified of the f2 to be 2 days older than 5 days and
		// check if this was deleted
		f2.setLastModified(System.currentTimeMillis() - (ACDays + 2) * (1000 * 3600 * 24));
		f5.setLastModified(System.currentTimeMillis() - (ACDays + 2) * (1000 * 3600 * 24));
		f6.setLastModified(System.currentTimeMillis() - (ACDays * (1000 * 3600 * 24) - (1000 * 3600 * 1))); // ACDays - 1 hour

		// Files older than ACDays should be deleted and their total size
		// returned
		Assert.assertEquals(f2.length() + f5.length(), u.autoCleanHomeFolder());
		Assert.assertFalse(f2.exists());
		Assert.assertTrue(f1.exists());

		// Clean up
		DirectoryIO.delete((File) tempDir);
	}

	@Test
	public void testSimulateOlderFiles() {
		File tempDir = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		tempDir.mkdirs();

		// Create a user holder and define the home folder
		UserHolder u = new UserHolder();
		u.setHomePath(tempDir.getAbsolutePath());
		u.setEmail(StringDecoder.decode(""));
		u.setFullName(StringDecoder.decode(""));
		u.setLogin(StringDecoder.decode(""));

		// That should create two files
		u.simulateOlderFiles();

		Assert.assertEquals(2, DirectoryIO.getFolderMetadata(tempDir, null).getTotalFiles());

		// Clean up
		DirectoryIO.delete((File) tempDir);
	}

}
