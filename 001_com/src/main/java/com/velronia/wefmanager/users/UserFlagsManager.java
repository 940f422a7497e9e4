/*
 * Keeps a map from lower-cased user name to a string record of last access time and bit flags,
 * plus a creation timestamp under a fixed key, and stores it in an XML file in the config folder.
 * The single instance loads the map when first requested and registers itself with the
 * TaskScheduler; each runScheduledTask call rewrites the whole map to that file. Record strings
 * are parsed and rebuilt through UserAccessData, so a value holding only a timestamp reads with
 * flags 0.
 */
package com.velronia.wefmanager.users;

import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Singleton 
 *
 */
public class UserFlagsManager implements ScheduledTask{
	
	private static final String USERS_SECTION = "Users";
	private static final String FLAGS_SECTION = "Flags";
	private static final String DATA_FILE_NAME = "UserFlagsData";
	/** See message in getCreationDate */
	private static final String CREATION_ACCOUNT_KEY = "__synaMan_CreationUserAccount";
	
	private static UserFlagsManager instance = null;
	
	
	//<User Name in Lower case, <Last Access Time in MS and bit flags> (in long)
	Map<String, String> accessRecords;
	
	
	/**
	 * Date of when the application started running its first time
	 */
	public long getCreationDate(){
		return getLastAccess(CREATION_ACCOUNT_KEY);
	}
	
	private UserFlagsManager(){
		load();
		TaskScheduler.getInstance().addTask(this);
	}
	public static UserFlagsManager getInstance(){
		if (instance == null){
			instance = new UserFlagsManager();
		}
		
		return instance;
	}
	
	private File getDataFile(){
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}
	public void updateLastAccess(String _username){
		if (_username == null){
			return;
		}
		_username = _username.toLowerCase();
		
		// Fetch old
		String t = accessRecords.get(_username);
		if (t == null){
			// A first access stores only the timestamp, which UserAccessData later reads with
			// flags 0.
			accessRecords.put(_username, new StringBuilder().append(System.currentTimeMillis()).toString());
			return;
		}
		
		UserAccessData uad = new UserAccessData(t);
		uad.lastAccess = System.currentTimeMillis();
		
		// Set new
		accessRecords.put(_username.toLowerCase(), uad.toString());
	}
	
	
	private void save(){
		XmlWriter doc = new XmlWriter(DATA_FILE_NAME);
		doc.addMapElements(USERS_SECTION, FLAGS_SECTION, accessRecords);
		doc.savePretty(getDataFile());
	}
	
	public long getLastAccess(String _userId){
		// The creation key is mixed-case and stored as is, so lowercasing it would miss the
		// record; every other id is looked up lower-cased.
		if (! _userId.equals(CREATION_ACCOUNT_KEY)){
			_userId = _userId.toLowerCase();
		}
		
		_userId = accessRecords.get(_userId);
		if (_userId == null){
			return 0;
		} else {
			return new UserAccessData(_userId).lastAccess;
		}
	}

	public boolean isFlagUp(String _userId, long _bitFlag){
		_userId = accessRecords.get(_userId.toLowerCase());
		if (_userId == null){
			return false;
			
		} else {
			return BitUtils.hasBits(new UserAccessData(_userId).flags, _bitFlag);
		}
	}
	
	@Override
	public void runScheduledTask(boolean _fireNow) {
		save();
	}
	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}
	
	private void load(){
		accessRecords =  new Hashtable<String, String>();
		
		try{
			File infile = getDataFile();
			if (! infile.exists()){
				// With no data file yet, the creation date starts now, and nothing is written
				// until the scheduled save runs.
				accessRecords.put(CREATION_ACCOUNT_KEY, new StringBuilder().append(System.currentTimeMillis()).toString());
				return;
			}
			FileInputStream fis = new FileInputStream(infile);
			XmlConfig xc = new XmlConfig(fis);
			accessRecords = xc.getChildMap(USERS_SECTION, FLAGS_SECTION);
			
			
			// Add creation date if non-existent
			if (accessRecords.get(CREATION_ACCOUNT_KEY) == null || ! FileUtil.isNumeric(accessRecords.get(CREATION_ACCOUNT_KEY))){
				// Replaces a missing or non-numeric creation entry so that getCreationDate returns
				// a usable time.
				accessRecords.put(CREATION_ACCOUNT_KEY, new StringBuilder().append(System.currentTimeMillis()).toString());
			}
			
		} catch (IOException io){
			LoggingFW.log(40000, this, StringDecoder.decode("")+io.getMessage());
		}
	}
	public void setFlag(String _userId, long _flag, boolean _b){
		if (_userId == null || _userId.trim().length() == 0){
			return;
		}
		_userId = _userId.toLowerCase();
		
		String t = accessRecords.get(_userId);
		// An unknown user gets a new record whose last access is now, and then the flag change is
		// applied; for example, with no record, setFlag(u, 4, true) stores now|4.
		if (t == null){
			t = new StringBuilder().append(System.currentTimeMillis()).toString();
		}
		UserAccessData uad = new UserAccessData(t);
		
		if (_b){
			uad.flags = BitUtils.setBits(uad.flags, _flag);
		} else {
			uad.flags = BitUtils.clearBits(uad.flags, _flag);
		}
		accessRecords.put(_userId, uad.toString());
	}
}
