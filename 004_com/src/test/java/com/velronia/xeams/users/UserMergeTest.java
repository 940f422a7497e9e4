/*
 * Tests merging one user repository into an empty one, swapping a fixture file into the working
 * location before the test and restoring the saved copy afterwards. The merge is expected to put
 * one entry in the output list and leave the target one user short of the source.
 */
package com.velronia.xeams.users;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UserMergeTest {

	File backupFile;
	File workingFile = new File(unnamed.h.k(""));
	File fixtureFile;

	@Before
	public void setUp() throws Exception {
		// Failing here, before any copy, leaves the working file untouched.
		if (fixtureFile.exists() == false) {
			Assert.fail(fixtureFile.getAbsolutePath() + unnamed.h.k(""));
		}
		// First, backup the existing setup
		TGlob.fileCopy(workingFile, backupFile);
		// Second, copy our test fixture data
		TGlob.fileCopy(fixtureFile, workingFile);
	}

	@After
	public void tearDown() throws Exception {
		// Runs after each test even when it fails, so the working file returns to its state before
		// setUp.
		TGlob.fileCopy(backupFile, workingFile);
		backupFile.delete();
	}

	@Test
	public void testMerge() {

		try {

			String xml1 = TGlob.getFileContents(new File(unnamed.h.k("")));
			String xml2 = TGlob.getFileContents(new File(unnamed.h.k("")));

			List<String> lst = new ArrayList<String>();
			UserRepository u1 = new UserRepository( xml1 );
			UserRepository u2 = new UserRepository(xml2);

			Assert.assertTrue(u1.getAllUsers().size() > 0);
			Assert.assertEquals((long) 0, u2.getAllUsers().size());

			u2.mergeFrom(u1, true, unnamed.h.k(""), 103, lst);

			Assert.assertEquals((long) 1, lst.size());
			Assert.assertEquals((long)(u1.getAllUsers().size()), (long)(u2.getAllUsers().size() + 1));
			User user1 = u2.getUser(unnamed.h.k(""));
			// The merged user in the target is expected to carry two associated emails where the
			// source's user carries three, with matching passwords.
			Assert.assertEquals((long) 2, user1.associatedEmails.size());

			User user2 = u1.getUser(unnamed.h.k(""));
			Assert.assertEquals((long) 3, user2.associatedEmails.size());

			Assert.assertEquals(user2.password, user1.password);
			User user3 = u2.getUser(unnamed.h.k("") );
			Assert.assertEquals(unnamed.h.k(""), user3.password);

		} catch (FileNotFoundException e) {
			Assert.fail(e.getMessage());
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		} catch (InvalidInputException e) {
			Assert.fail(e.getMessage());
		}

	}// End::testMerge

	/**
	 * JUnit builds a new instance per test, so these files are set before setUp runs.
	 */
	public UserMergeTest() {
		backupFile = new File(unnamed.h.k(""));
		fixtureFile = new File(unnamed.h.k(""));
	}
}
