package com.velronia.syncrify.users;

import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.BitFlags;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.StaticConfig;

import unnamed.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

/**
 * Keeps track of user-specific flags. For each user it keeps the date and time of the last access
 * and a set of flag bits. It also keeps the date and time when the flags data was first created.
 * 
 * This class is a singleton. There will be only one instance and all users will use this instance
 */
public class UserFlagsManager implements ScheduledTask {

	Map<String, String> userAccessRecords;

	private static UserFlagsManager instance = null;

	private final static String FLAGS_DATA_NAME= "UserFlagsData";
	private final static String FLAGS_TAG= "Flags";
	public final static int CF_INTRO_VIDEO_DISPLAYED= 1;
	private final static String USERS_TAG= "Users";
	private final static String CREATION_ACCOUNT_KEY = "__syncrify_CreationUserAccount";

	@Override
	public String getScheduledTaskName() {
		return StringDecoder.xorDecode("");
	}

	@Override
	public void runScheduledTask(boolean taskIsCalledManually) {
		saveFlags();
	}

	public void updateLastAccess(String login) {
		if (login== null) {
			return;
		}

		login= login.toLowerCase();

		String info= userAccessRecords.get(login);

		if (info== null) {
			// Create first instance
			userAccessRecords.put(login, System.currentTimeMillis() + "");
			return;
		}

		UserAccessData uad= new UserAccessData(info);
		uad.lastAccess= System.currentTimeMillis();

		userAccessRecords.put(login.toLowerCase(), uad.toString());
	}

	public static UserFlagsManager getInstance() {
		if (instance == null) {
			instance = new UserFlagsManager();
		}
		return instance;
	}

	public long getCreationDate() {
		return getLastAccess(CREATION_ACCOUNT_KEY);
	}

	/**
	 * Return the milliseconds since Unix Epoch time corresponding to the last time the user accessed the
	 * system, or 0 if unknown.
	 */
	public long getLastAccess(String login) {
		if (! login.equals(CREATION_ACCOUNT_KEY)) {
			login= login.toLowerCase();
		}

		String temp= userAccessRecords.get(login);

		if (temp== null) {
			return 0;
		}

		UserAccessData uad= new UserAccessData(temp);

		return uad.lastAccess;
	}

	/**
	 * Load the last accessed information from a file. 
	 */
	private void loadFlags() {
		userAccessRecords = new Hashtable<String, String>();

		try {
			File fl= getFlagsFile();
			String temp= null;

			if (!fl.exists()) {
				// No flags file yet
				userAccessRecords.put(CREATION_ACCOUNT_KEY, System.currentTimeMillis()+ "");
				return;
			}

			FileInputStream fis= new FileInputStream(fl);

			XmlConfig xc= new XmlConfig(fis);
			userAccessRecords= xc.getChildMap(USERS_TAG, FLAGS_TAG);

			temp= userAccessRecords.get(CREATION_ACCOUNT_KEY);
			if (temp== null || (CommonUtil.isNumeric(temp)==false)) {
				userAccessRecords.put(CREATION_ACCOUNT_KEY, System.currentTimeMillis()+ "");
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")+  e.getMessage());
		}
		catch (NullPointerException e) {
			// The file could not be read properly, so delete it and start over
			File temp= getFlagsFile();
			temp.delete();

			userAccessRecords.put(CREATION_ACCOUNT_KEY, System.currentTimeMillis()+ "");
		}
		
	}

	private UserFlagsManager() {
		loadFlags();

		TaskScheduler.getInstance().addTask(this);
	}

	public void setFlag(String user, long flagBitsToSet, boolean setFlag) {
		if (user== null || user.trim().length() == 0) {
			return;
		}

		user= user.toLowerCase();

		String record = userAccessRecords.get(user);

		if (record== null) {
			// Create first instance
			record= System.currentTimeMillis() + "";
		}

		UserAccessData uad= new UserAccessData(record);

		if (setFlag) uad.flagBits= BitFlags.setFlagLong(uad.flagBits, flagBitsToSet);
		else 			uad.flagBits= BitFlags.clearFlagLong(uad.flagBits, flagBitsToSet);

		userAccessRecords.put(user, uad.toString());
	}

	private File getFlagsFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode(""));
	}

	private void saveFlags() {
		XmlWriter xcw= new XmlWriter(FLAGS_DATA_NAME);

		xcw.addMapElements(USERS_TAG, FLAGS_TAG, userAccessRecords);

		xcw.savePretty(getFlagsFile());
	}


	public boolean isFlagUp (String login, long bitsToTest) {

		login= login.toLowerCase();

		String rec= userAccessRecords.get(login);

		if (rec== null) {
			return false;
		}

		UserAccessData uad= new UserAccessData(rec);

		return BitFlags.hasFlagLong(uad.flagBits, bitsToTest);
	}

}
