/*
 * Keeps downstream user names mapped to a password and a set-time in memory, mirrored in an XML
 * file whose path comes from a system property. The lazily created singleton reads that file once
 * in its constructor. setPassword changes only the table and marks it dirty. The whole table is
 * rewritten to the file when the task scheduler calls runScheduledTask, which happens only after
 * register has handed the instance to the scheduler.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfigDocument;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DownstreamPasswordManager extends XmlConfigDocument implements ScheduledTask {

	/**
	 * One record per user: timestamp is the System.currentTimeMillis value from the last
	 * setPassword, or the number read from the file, defaulting to 0.
	 */
	private static class UserEntry {
		String password;
		long timestamp;
	}

	private static final String userNameTag = "UserName";
	private static final String passwordTag = "Password";

	// These tag names should match whatever is in the config file
	private static final String downstreamUsersTag = "DownstreamUsers";
	private static DownstreamPasswordManager instance = null;
	/**
	 * True once setPassword has changed the table; saveUsers writes nothing while it is false.
	 */
	private boolean dirty;
	private Hashtable<String, UserEntry> users;
	private static final String userTag = "User";
	public static final String ENABLE_PROPERTY = "enable.downstream.password.manager";
	private static final String valueTag = "";
	private static final String usersTag = "Users";

	/**
	 * Returns false, leaving the table as it was, when the file is missing or cannot be read;
	 * otherwise replaces the table's contents with what the file holds.
	 */
	private boolean loadUsers() {
		File file = getConfigFile();
		if (!file.exists()) {
			return false;
		}

		if (this.readConfigFile(file) == false) {
			return false;
		}

		users.clear();

		// A document without the Users element still counts as loaded and leaves the table empty,
		// since it was cleared above.
		Node elem = goDeepAndGetElementNode(usersTag, 2);
		if (elem != null) {
			NodeList ul = elem.getChildNodes();
			for (int i = 0; i < ul.getLength(); i++) {
				Node n = ul.item(i);
				// Every element child is taken as a user, whatever its tag. An entry with an empty
				// name is dropped, and a repeated name replaces the earlier one. Names are stored
				// as read, so getPassword, which lowercases its argument, finds only names that
				// are already lowercase.
				if (n.getNodeType() == Node.ELEMENT_NODE) {

					String userName;
					UserEntry entry = new UserEntry();
					entry.timestamp = this.getEmbeddedNodeValueLong(n, valueTag, 0);
					entry.password = getEmbeddedPassword(n, passwordTag);
					userName = getEmbeddedNodeValue(n, userNameTag);
					if (!userName.isEmpty()) {
						users.put(userName, entry);
					}
				}
			}
		}
		return true;

	}

	private boolean saveUsers() {

		if (!dirty) { // nothing has changed
			return true;
		}
		// The file is rebuilt from scratch: DownstreamUsers, then Users, then one User per entry
		// holding its name, password and timestamp.
		document = createNewDocument();

		// Config
		Node root = document.createElement(downstreamUsersTag);

		// Users
		Node userList = document.createElement(usersTag);

		Enumeration<String> iter = users.keys();
		while (iter.hasMoreElements()) {
			String userName = iter.nextElement();
			UserEntry entry = users.get(userName);

			// User
			Element user = document.createElement(userTag);

			// userName
			addElementWithValue(user, userNameTag, userName);

			// Password
			addPasswordElement(user, passwordTag, entry.password);

			// Timestamp
			addElementWithValue(user, valueTag, "" + entry.timestamp);

			userList.appendChild(user);
		}// while -- next user

		// Tree
		root.appendChild(userList);
		document.appendChild(root);

		boolean result = savePretty(getConfigFile());
		// The flag is cleared even when savePretty fails, so a failed write is not retried until
		// the next setPassword.
		dirty = false;
		return result;
	}

	@Override
	public void runScheduledTask(boolean hurry) {
		// The hurry argument is ignored; each run writes only if the table is dirty.
		saveUsers();
	}

	private File getConfigFile() {
		String name = System.getProperty(unnamed.I.d(""),
				unnamed.I.d(""));
		return new File(name);
	}

	/**
	 * The load result is ignored, so a missing or unreadable file yields an empty table.
	 */
	private DownstreamPasswordManager() {
		dirty = false;
		users = new Hashtable<String, UserEntry>();
		loadUsers();

	}

	private boolean registered = false;

	/**
	 * Repeat calls do nothing, so the instance is added to the scheduler at most once.
	 */
	public void register() {
		if (registered) {
			return;
		}
		LoggingFW.log(20000, this, unnamed.I.d(""));
		TaskScheduler.getInstance().addTask(this);
		registered = true;
	}

	@Override
	public String getScheduledTaskName() {
		return unnamed.I.d("");
	}

	/**
	 * Returns the password for the given user name. null if not registered, or empty passwords are valid
	 */
	public String getPassword(String userName) {
		if (userName == null) {
			return null;
		}
		// Lowercasing here and in setPassword makes "Alice" and "alice" the same user.
		userName = userName.toLowerCase();
		UserEntry entry = users.get(userName.toLowerCase()); // must be lowercase
		if (entry == null) {
			return null;
		}
		return entry.password;
	}

	public void deleteConfigFile() {
		getConfigFile().delete();
	}

	public void setPassword(String userName, String password) {
		if (userName == null) {
			return;
		}
		// For a name not yet known, an entry is created even when password is null. For a known
		// name, null removes the entry, and any other value replaces password and timestamp and
		// marks the table dirty.
		userName = userName.toLowerCase();
		UserEntry entry = users.get(userName.toLowerCase()); // must be lowercase
		if (entry == null) {
			entry = new UserEntry();
			users.put(userName, entry);
		} else if (password == null) {
			users.remove(userName);
			return;
		}
		entry.timestamp = System.currentTimeMillis();
		entry.password = password;
		dirty = true;
	}

	public static DownstreamPasswordManager getInstance() {
		if (instance == null) {
			instance = new DownstreamPasswordManager();
		}
		return instance;
	}

	/**
	 * True only when the enable property has the expected value and the config file exists.
	 */
	public boolean isEnabled() {
		// If not enabled, then return;
		if (!System.getProperty(ENABLE_PROPERTY, unnamed.I.d("")).equals(unnamed.I.d(""))) {
			return false;
		}
		File file = getConfigFile();
		if (!file.exists()) {
			return false;
		}
		return true;
	}

}
