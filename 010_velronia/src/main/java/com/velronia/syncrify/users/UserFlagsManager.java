package com.velronia.syncrify.users;

import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.config.ConfigBuilder;
import com.velronia.commons.util.config.ConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.watchdog.ScheduledTask;
import com.velronia.commons.util.watchdog.Watchdog;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Keeps the last access time and the flags of each user, stored in the config folder.
 */
public class UserFlagsManager implements ScheduledTask {
	
	Map <String, String> flagValues; 
	
	public static final  int	CF_INTRO_VIDEO_DISPLAYED	= 1; 

	/**
	 * Return the last access time of a user
	 * @return
	 */
	public long getLastAccess (String username) {
		
		if (! username.equals (CREATION_ACCOUNT_KEY)) {
			username = username.toLowerCase ();
		}
		
		String value = flagValues.get (username);
		if (value == null) {
			return 0;
		}
		
		UserAccessData UserAccessData = new UserAccessData(value);
		return UserAccessData.lastAccess;
		
	}
	
	/**
	 * Update the last access time of an active user
	 * @param username
	 */
	public void updateLastAccess (String username) {
		
		if (username == null) return;
		username = username.toLowerCase ();
		
		String value = flagValues.get (username);
		if (value == null) {
			flagValues.put (username, System.currentTimeMillis () + "");
			return;
		}
		
		UserAccessData cfd = new UserAccessData (value);
		cfd.lastAccess = System.currentTimeMillis ();
		flagValues.put (username.toLowerCase (), cfd.toString ());
	}
	
	private static final String CREATION_ACCOUNT_KEY = "__syncrify_CreationUserAccount";

	/**
	 * Return the time stored under the creation account key
	 * @return
	 */
	public long getCreationDate () {
		
		return getLastAccess (CREATION_ACCOUNT_KEY);
	}
	
	private static final String USERS_SECTION			= "Users";
	private static final String FLAGS_SECTION			= "Flags";
	private static final String FLAGS_FILE_NAME			= "UserFlagsData";
	
	private File getFlagsFile () {
		
		return new File (StaticConfig.getInstance ().getConfigFolder (), StringDecoder.decode (""));
	}
	
	private void saveFlags () {
		
		ConfigBuilder cb = new ConfigBuilder (FLAGS_FILE_NAME);
		cb.addMap (USERS_SECTION, FLAGS_SECTION, flagValues);
		cb.savePretty (this.getFlagsFile ());
	}
	
	private static UserFlagsManager instance = null;
	
	@Override
	public String getScheduledTaskName () {

		return StringDecoder.decode ("");
	}

	@Override
	public void runScheduledTask (boolean options) {
		
		this.saveFlags ();
	}
	
	private UserFlagsManager () {
		
		loadFlags ();
		Watchdog.getInstance ().addTask (this);
	}
	
	private void loadFlags () {
		
		flagValues = new Hashtable<String, String> ();
		
		try {
			
			File flagsFile = getFlagsFile ();
			
			// The user flags file does not exist yet; start with only the creation time.
			if ( ! flagsFile.exists ()) {
				flagValues.put (CREATION_ACCOUNT_KEY, System.currentTimeMillis () + "");
				return;
			}
			
			// Load the user flag values
			flagValues = (new ConfigFile (new FileInputStream (flagsFile))).getAttributesMap (USERS_SECTION, FLAGS_SECTION);
			if (flagValues.get (CREATION_ACCOUNT_KEY) == null || ! FileUtil.isLongValue (flagValues.get (CREATION_ACCOUNT_KEY))) {
				flagValues.put (CREATION_ACCOUNT_KEY, System.currentTimeMillis () + "");
			}
			
		} catch (IOException e) {
			LoggingFW.log (40000, this, StringDecoder.decode ("") + e.getMessage ());
		}
	}
	
	public void setFlag (String username, long flag, boolean turnOn) {
		
		if (username == null || username.trim ().length () == 0) return;
		username = username.toLowerCase ();
		
		// Retrieve the current flags string for this user. If no flags exist, create
		// a new set and retrieve the resulting flags string
		
		String flags = flagValues.get (username);
		if (flags == null) {
			flags = System.currentTimeMillis () + "";
		}
		
		UserAccessData cfd = new UserAccessData (flags);
		cfd.flags = turnOn ?  BitUtils.setBits (cfd.flags, flag) :
									(BitUtils.clearBits (cfd.flags, flag));
		
		this.flagValues.put (username, cfd.toString ());
	}

	/**
	 * Singleton interface. Returns one and only object
	 * @return
	 */
	public static UserFlagsManager getInstance () {
		
		if (instance == null) {
			instance = new UserFlagsManager ();
		}
		
		return instance;
	}
	
	public boolean isFlagUp (String username, long flag) {
		
		username = username.toLowerCase ();
		String flags = flagValues.get (username);
		if (flags == null) {
			return false;
		}
		UserAccessData cfd = new UserAccessData (flags);
		return BitUtils.hasBits (cfd.flags, flag);
	}
}
