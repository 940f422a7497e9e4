package com.velronia.commons.security;

import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** This class is for handling users of downstream systems, i.e. users who are external
 * to this system and whose passwords are not handled by the normal user password management.
 * Passwords are kept in memory and persisted to an XML file.
 * <p>
 * To use this class, call {@link #register()} so that changes get saved by the scheduler, and
 * call {@link #setPassword(String, String)}. Passwords will be written to file when the
 * scheduled task executes.
 */
public class DownstreamPasswordManager extends ConfigurationAdapter implements ScheduledTask {
	
	/** This tells us if the system is supposed to operate in enabled mode */
	public static final String SYS_PROP_ENABLED = "enable.downstream.password.manager";
	
	/**
	 * One entry per user. lmd is set from System.currentTimeMillis() on every change and is
	 * written to the file as its decimal text.
	 */
	class PwdHolder {
		String  password;  // Kept in clear text in memory
		long    lmd;       // Last modified date of the entry
	}
	/**
	 * Created on the first getInstance call. The constructor reads the file, so the file is loaded
	 * once per process, not on every lookup.
	 */
	private static DownstreamPasswordManager singleton = null;
	private Hashtable<String, PwdHolder> holders;
	
	public static DownstreamPasswordManager getInstance() {
		if ( singleton == null ) {
			singleton = new DownstreamPasswordManager();
		}
		return singleton;
	}
	private boolean registered = false;
	
	private static final String LMD       = "Lmd";
	private static final String PASSWORD  = "Password";
	private static final String USER_NAME = "UserName";
	private static final String USER = "User";
	private static final String DOWN_STREAM_USERS = "DownstreamUsers";
	private static final String USERS = "Users";
	private boolean dirty = false;
	
	/**
	 * The table starts empty and stays empty when the file is missing or cannot be parsed.
	 */
	private DownstreamPasswordManager() {
		this.holders = new Hashtable<String, PwdHolder>();
		readPwdFile();
	}
	
	/** Retrieves the password of the specified user. Input gets lowercased inside
	 * of this method when making a look up.
	 * @param userId User Id whose password is to be retrieved
	 * @return password or null if user is not in our records or if we don't have a password for this user
	 */
	public String getPassword(String userId) {
		if ( userId == null ) {
			return null;
		}
		// Keys are lowercase, so "MixedCasE" and "mixedcase" find the same entry.
		userId = userId.toLowerCase();
		PwdHolder candidate = this.holders.get(userId.toLowerCase());
		if ( candidate == null ) {
			return null;
		}
		return candidate.password;
	}
	
	/** This method will get the downstream password file-name. If a system admin has
	 * used the system property: downstream.pwd.filename,  we will use that name.
	 * By default the file name is config/downstrpwd.xml
	 */
	private File getPwdFile() {
		// The default is a relative path, so it resolves against the working directory of the
		// process.
		String pwdFileName = System.getProperty("downstream.pwd.filename", DEF_PWD_FNAME);
		return new File(pwdFileName);
	}
	private static final String DEF_PWD_FNAME = "config/downstrpwd.xml";
	
	@Override
	public String getScheduledTaskName() {
		return "Downstream Password Mgr.";
	}
	
	public boolean isInitialized() {
		// Only the exact text "true" enables the manager, and an unset property counts as enabled.
		// A file must also exist.
		if ( System.getProperty(SYS_PROP_ENABLED, "true").equals("true")  // System property is enabled
				&& getPwdFile().exists() ) {      // An XML file exists with definitions
			return true;
		} else {
			return false;
		}
	}
	
	/** Reads the XML file containing user specific passwords into memory.
	 *   
	 * @return true if reading was successful, false otherwise.
	 */
	private boolean readPwdFile() {
		File theFile = getPwdFile();
		// A missing file leaves the in-memory table as it is and reports false.
		if ( !theFile.exists() ) {
			return false;
		}
		if ( !readConfigFile(theFile) ) {
			return false;
		}
		// The table is cleared only after the file parsed, so a parse failure keeps the previous
		// entries.
		holders.clear();
		// This is the same Users element that savePwdFile nests under DownstreamUsers.
		Node usersNode = goDeepAndGetElementNode(USERS, 2);
		if ( usersNode != null ) {
			NodeList children = usersNode.getChildNodes();
			for ( int i = 0; i < children.getLength(); i++ ) {
				Node startingNode = children.item(i);
				// Text and comment nodes between the User elements are skipped.
				if ( startingNode.getNodeType() == Node.ELEMENT_NODE ) {
					PwdHolder aHolder = new PwdHolder(); 
					aHolder.lmd = getEmbeddedNodeValueLong(startingNode, LMD, 0);
					aHolder.password = getEmbeddedPassword(startingNode, PASSWORD);
					String user = getEmbeddedNodeValue(startingNode, USER_NAME);
					// Entries without a user name are dropped, because the name is the key.
					if ( !user.isEmpty() ) {
						holders.put(user, aHolder);
					}
				}
			}
			return true;
		}
		return true;
	}
	/** This method will register this object with the scheduler for persistance. Registering
	 * more than once has no effect. */
	public void register() {
		// This guard keeps the scheduler from holding this task twice.
		if ( registered ) {
			return;
		}
		LoggingFW.log(20000, this, "Registering DownstreamPwdMgr with Scheduler");
		ScheduledTaskManager.getInstance().register(this);
		registered = true;
	}
	/** This method will reset this manager - i.e. delete the underlying file */
	public void resetMgr() {
		getPwdFile().delete();
	}

	@Override
	public void runScheduledTask(boolean programTerminating) {
		savePwdFile();
	}
	
	/** Writes password information down to disk, if anything has changed. Called from the
	 * scheduled task.
	 * @return true if writing was successful, false otherwise
	 */
	private boolean savePwdFile() {
		// If nothing changed since the last save, no write happens and success is reported.
		if ( !dirty ) {
			return true;
		}
		// A fresh document is built each time, so the file holds exactly the entries in memory and
		// nothing else.
		this.document = createNewDocument();
		Element topLevel = document.createElement(DOWN_STREAM_USERS);
		Element aNode = document.createElement(USERS);
		Enumeration<String> users = this.holders.keys();
		while ( users.hasMoreElements() ) {
			String oneUser = users.nextElement();
			PwdHolder holder = holders.get(oneUser);
			Element oneUserNode = document.createElement(USER);
			addElementWithValue(oneUserNode, USER_NAME, oneUser);
			addPasswordElement(oneUserNode, PASSWORD, holder.password);
			addElementWithValue(oneUserNode, LMD, "" + holder.lmd);
			aNode.appendChild(oneUserNode);
		}
		topLevel.appendChild(aNode);
		document.appendChild(topLevel);
		boolean answer = savePretty(getPwdFile());
		dirty = false;
		return answer;
	}
	
	/** Add the specified password for the specified user to our in-memory cache. Passwords
	 * are kept in clear text in memory. The user id gets lowercased inside of this method.
	 * Passing a null password for a known user removes that user.
	 * 
	 * @param userId user id, in any case
	 * @param password password in plain text
	 */
	public void setPassword(String userId, String password) {
		if ( userId == null ) {
			return;
		}
		// This uses the same lowercase key as getPassword.
		userId = userId.toLowerCase();
		PwdHolder candidate = this.holders.get(userId);
		if ( candidate == null ) {
			candidate = new PwdHolder();
			this.holders.put(userId, candidate);
		} else {
			// A null password removes an entry only when the user already exists.
			if ( password == null ) {
				holders.remove(userId);
				dirty = true;
				return;
			}
		}
		// The timestamp is refreshed on every call, even when the password is unchanged.
		candidate.lmd = System.currentTimeMillis();
		candidate.password = password;
		dirty = true;
	}
}
