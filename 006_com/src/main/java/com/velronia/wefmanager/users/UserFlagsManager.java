/*
 * Tracks, per user, a last-access time and a long of flag bits. They are held in memory as a map
 * from lower-case login to a UserAccessData string and written to an XML file in the config
 * folder. The single instance is created on the first getInstance call, which loads the file and
 * registers the instance with TaskScheduler. Each scheduled run then saves the whole map, so
 * changes made in between exist only in memory until that run. A reserved key in the same map
 * holds the creation time returned by getCreationDate.
 */
package com.velronia.wefmanager.users;

import com.velronia.commons.util.Bits;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.lookup.XmlBuilder;
import com.velronia.commons.util.lookup.XmlConfig;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import unnamed.StringDecoder;

public class UserFlagsManager implements ScheduledTask {

	/**
	 * Every read or update parses the value into a UserAccessData and writes back its toString
	 * form, so both classes must agree on the format. As a Hashtable, it rejects null keys and
	 * values.
	 */
	Map<String, String> userAccessMap; // key = lower case user name, value = UserAccessData string
	/**
	 * Reserved entry holding the first-run time; it contains upper-case letters, so lookups must
	 * not lower-case it.
	 */
	private static final String creationAccountKey = "__synaMan_CreationUserAccount";
	private static final String flagsSection = "Flags";
	private static final String usersSection = "Users";
	private static final String dataFileName = "UserFlagsData";
	private static UserFlagsManager instance = null;

	private UserFlagsManager() {
		load();
		TaskScheduler.getInstance().addTask(this);
	}

	public long getLastAccess(String userName) {
		// Only the reserved key escapes lower-casing, so any other name is matched
		// case-insensitively; an unknown user yields 0.
		if (!userName.equals(UserFlagsManager.creationAccountKey)) {
			userName = userName.toLowerCase();
		}
		
		String str = userAccessMap.get(userName);
		if (str == null) {
			return 0;
		}
		UserAccessData uad = new UserAccessData(str);
		return uad.lastAccess;
	}

	@Override
	public void runScheduledTask(boolean runQuietly) {
		save();
	}

	public void updateLastAccess(String userName) {
		if (userName == null) {
			return;
		}

		userName = userName.toLowerCase();
		String str = userAccessMap.get(userName);

		UserAccessData uad;
		if (str == null) {
			uad = null;
		} else {
			uad = new UserAccessData(str);
		}

		if (uad == null) {
			// OK, so this is the first time. So mark it to be geared to be saved
			// up at the next auto save cycle
			userAccessMap.put(userName, System.currentTimeMillis() + "");
		} else {
			uad.lastAccess = System.currentTimeMillis();
			userAccessMap.put(userName.toLowerCase(), uad.toString());
		}
	}

	/**
	 * load and save both use this file, and the folder is read from StaticConfig on each call.
	 */
	private File getStorageFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}

	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

	public long getCreationDate() {
		return getLastAccess(UserFlagsManager.creationAccountKey);
	}

	public boolean isFlagUp(String userLogin, long flag) {
		
		String str = userAccessMap.get(userLogin.toLowerCase());
		if (str == null) {
			return false;
		}
		
		UserAccessData uad = new UserAccessData(str);
		return Bits.containsBits(uad.flags, flag);
	}

	private void save() {
		XmlBuilder xb = new XmlBuilder(dataFileName);
		xb.addMap(usersSection, flagsSection, userAccessMap);
		xb.savePretty(getStorageFile());
	}

	public static UserFlagsManager getInstance() {
		if (instance == null) {
			instance = new UserFlagsManager();
		}
		return instance;
	}

	private void load() {
		userAccessMap = new Hashtable<>();

		try {
			File dataFile = getStorageFile();
			if (!dataFile.exists()) {
				// This happens on the first ever run of the application. return
				// is made at this point - intentionally
				userAccessMap.put(creationAccountKey, System.currentTimeMillis() + "");
				return;
			}

			FileInputStream fis = new FileInputStream(dataFile);
			XmlConfig xmlConfig = new XmlConfig(fis);

			// Get value of the 'Users' branch in a map
			userAccessMap = xmlConfig.getAttributeMap(usersSection, flagsSection);
			// A missing or non-numeric creation entry is reset to now, so getCreationDate falls
			// back to the load time instead of a value that cannot be parsed.
			if (userAccessMap.get(creationAccountKey) == null || !FileUtils.isNumeric(userAccessMap.get(creationAccountKey))) {
				userAccessMap.put(creationAccountKey, System.currentTimeMillis() + "");
			}
		} catch (IOException ioe) {
			// If the failure comes before the stored map is read, the map stays the empty table
			// from the start of this method, with no creation entry, so getCreationDate returns 0.
			LoggingFW.log(40000, this, StringDecoder.decode("") + ioe.getMessage());
		}

	}

	public void setFlag(String login, long flag, boolean isUp) {
		// Sanity
		if (login == null) {
			return;
		}
		if (login.trim().length() == 0) {
			return;
		}
		login = login.toLowerCase();

		String str = userAccessMap.get(login);

		UserAccessData uad;
		if (str == null) {
			uad = null;
		} else {
			uad = new UserAccessData(str);
		}

		if (uad == null) {
			// A user with no entry gets one stamped with the current time and flags 0, so setting
			// or clearing a flag also records an access time for that user.
			uad = new UserAccessData(System.currentTimeMillis() + "");
		}

		if (isUp) {
			uad.flags = Bits.setBits(uad.flags, flag);
		} else {
			uad.flags = Bits.clearBits(uad.flags, flag);
		}
		// The whole entry is rewritten with the parsed lastAccess kept; it reaches the file only
		// at the next scheduled save.
		userAccessMap.put(login, uad.toString());
	}
}
