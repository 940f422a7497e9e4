package com.velronia.sradef.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.velronia.sradef.config.SecurityManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The user job of the admin tools (CommandLineAdmin, UserAdminCli, UserAdminConsole): read the user store, add a
 * user, enable roles, add a role, list the users with their roles. Their menu keys are hidden strings, so the test
 * calls the user store members their branches call, in the same order. (Saving goes through XmlWriter, whose
 * encoding default is empty: the save is logged as failed and the store keeps the change in memory.)
 */
public class UserRolesJobTest {

	@Test
	public void userAddedWithRoleIsListed() throws Exception {
		if (System.getProperty("sradef.data.path") == null) {
			File dataDir = Files.createTempDirectory("useradmin").toFile();
			new File(dataDir, "config").mkdirs();
			System.setProperty("sradef.data.path", dataDir.getAbsolutePath() + "/");
		}
		File store = new File(SecurityManager.getInstance().getConfigFileName());
		assumeFalse("a user store is already there: " + store, store.exists());
		store.getParentFile().mkdirs();
		Files.write(store.toPath(), ("<userMapping><users>"
				+ "<user name=\"alice\" password=\"secret\" level=\"2\" encrypted=\"false\"/></users>"
				+ "<roles enabled=\"true\"><role name=\"backup\" level=\"4\"/>"
				+ "<userRole user=\"alice\" role=\"backup\"/></roles></userMapping>").getBytes("UTF-8"));
		try {
			SecurityManager admin = fresh();
			assertTrue(admin.isRolesEnabled());
			assertEquals(Arrays.asList("backup"), roleNames(admin, "alice"));
			// the level of a role is ORed into the user's own
			assertEquals(2 | 4, admin.checkUser("alice", "secret"));

			admin.addUser("bob", "pwd", "", 1);
			admin.setRolesEnabled(true);
			admin.ensurePublicRole();
			admin.addRole("audit", 8);

			assertEquals(Arrays.asList("alice", "bob"), Arrays.asList(admin.getAllUsers()));
			assertEquals(1, admin.getUserLevel("bob"));
			assertEquals("", admin.getIPRestriction("bob"));
			assertEquals(Arrays.asList(SecurityManager.PUBLIC_ROLE), roleNames(admin, "bob"));
			assertEquals(Arrays.asList("backup", SecurityManager.PUBLIC_ROLE), roleNames(admin, "alice"));
			assertEquals(Arrays.asList("backup:4", "public:0", "audit:8"), admin.getAllRoles());
		} finally {
			store.delete();
		}
	}

	private static List<String> roleNames(SecurityManager admin, String user) {
		List<String> names = new ArrayList<String>();
		for (SecurityManager.RoleHolder role : admin.getRolesForUser(user)) {
			names.add(role.getRoleName());
		}
		return names;
	}

	// a user store read from the file, as a newly started admin tool reads it
	private static SecurityManager fresh() throws Exception {
		Constructor<SecurityManager> c = SecurityManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}
}
