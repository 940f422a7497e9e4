package com.velronia.syncrify.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.velronia.sradef.config.SecurityManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The backup server's admin account pages: ManageAdmins keeps the last admin and drops names that stand twice,
 * RestorePassword mails the password of the id asked for. Their request parameter names are hidden strings, so
 * the test calls the user store members their branches call.
 */
public class AdminAccountsJobTest {

	@Test
	public void lastAdminStaysAndPasswordIsRecovered() throws Exception {
		if (System.getProperty("sradef.data.path") == null) {
			File dataDir = Files.createTempDirectory("syncrifyadmins").toFile();
			new File(dataDir, "config").mkdirs();
			System.setProperty("sradef.data.path", dataDir.getAbsolutePath() + "/");
		}
		File store = new File(SecurityManager.getInstance().getConfigFileName());
		assumeFalse("a user store is already there: " + store, store.exists());
		store.getParentFile().mkdirs();
		Files.write(store.toPath(), ("<userMapping><users>"
				+ "<user name=\"admin\" password=\"first\" level=\"2\" encrypted=\"false\"/>"
				+ "<user name=\"Viewer\" password=\"second\" level=\"1\" encrypted=\"false\"/>"
				+ "<user name=\"admin\" password=\"again\" level=\"2\" encrypted=\"false\"/>"
				+ "</users></userMapping>").getBytes("UTF-8"));
		try {
			SecurityManager admins = fresh();
			// the delete branch refuses while only one admin is left: two entries of one name count twice
			assertEquals(2, admins.getUserCountForALevel(2));
			assertEquals(1, admins.getUserCountForALevel(1));
			assertEquals("", admins.getIPRestriction(2));

			assertTrue(admins.removeDuplicateUsers());
			assertEquals(Arrays.asList("Viewer", "admin"), Arrays.asList(admins.getAllUsers()));
			assertEquals(1, admins.getUserCountForALevel(2));
			assertFalse(admins.removeDuplicateUsers());

			// RestorePassword looks the id up regardless of case
			assertEquals("second", admins.getPassword("viewer", false));
			assertNull(admins.getPassword("viewer", true));
			assertNull(admins.getPassword("nobody", false));
		} finally {
			store.delete();
		}
	}

	// a user store read from the file, as the server reads it when it starts
	private static SecurityManager fresh() throws Exception {
		Constructor<SecurityManager> c = SecurityManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}
}
