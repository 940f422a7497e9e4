package com.velronia.xeams.users;

import com.velronia.commons.ldap.LdapDirectory;
import com.velronia.commons.ldap.LdapFactory;
import com.velronia.commons.ldap.LdapGroup;
import com.velronia.commons.ldap.LdapUser;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.bean.DistributionListHolderBean;
import com.velronia.xeams.distlist.DistributionListRegistry;
import com.velronia.xeams.config.AdParams;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.config.MultipleAdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class UserManager implements ScheduledTask {
	private Hashtable<String, User> users = new Hashtable<String, User>();
	private static final String EMPTY = "";// stds-disable-line
	private Hashtable<String, String> emailAliases = new Hashtable<String, String>();
	private static UserManager instance = null;

	public UserManager() {
		loadUsers();
		TaskScheduler.getInstance().register(this);
	}

	@Override
	public String getScheduledTaskName() {
		return EMPTY;
	}

	/**
	 * Runs an asynchronous AD sync
	 */
	@Override
	public void runScheduledTask(boolean skipNext) {
		if (skipNext) {
			return;
		}
		if (AppConfig.getInstance().isAutoSyncAssociatedEmailsFromAD()) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						syncAllAdDirectories();
					} catch (Throwable t) {
						LoggingFW.log(40000, this, StringDecoder.decode(EMPTY) + t.getMessage());
					}
				}
			};
			new Thread(r).start();// stds-disable-line
		}
	}

	public List<String> listEmails(boolean addPasswordHash, boolean skipAdUsers) {
		Enumeration<User> enu = users.elements();
		List<String> emails = new ArrayList<String>(users.size());
		while (enu.hasMoreElements()) {
			User u = enu.nextElement();
			if (skipAdUsers && u.isFromAD()) {
				continue;
			}
			if (addPasswordHash) {
				if (u.password == null) {
					emails.add(u.email + EMPTY + 0);

				} else {
					emails.add(u.email + EMPTY + u.password.hashCode());
				}
			} else {
				emails.add(u.email);
			}
		}
		return emails;
	}

	public static synchronized UserManager getInstance() {
		if (instance == null) {
			instance = new UserManager();
		}
		return instance;
	}

	public void removeUser(String email) {
		User user = getUser(email);
		String[] aliases = user.getAssociatedEmails();
		if (aliases != null) {
			for (int i = 0; i < aliases.length; i++) {
				if (aliases[i] != null) {
					emailAliases.remove(aliases[i].toLowerCase());
				}
			}
		}
		users.remove(email.toLowerCase());

		if (User.isBuddyEnemyDetached()) {
			BuddyEnemyManager.getInstance().clearList(false, email.toLowerCase());
			BuddyEnemyManager.getInstance().clearList(true, email.toLowerCase());
		}
	}

	public boolean containsUser(String email) {
		if (email == null) {// stds-disable-line
			return false;
		}
		return users.containsKey(email.toLowerCase());
	}

	/**
	 * Loads all the user accounts from the repository.
	 */
	private void loadUsers() {
		long start = System.currentTimeMillis();
		new UserConfigStore().loadUsers(this);
		LoggingFW.log(10000, this,
				StringDecoder.decode(EMPTY) + (System.currentTimeMillis() - start)
						+ StringDecoder.decode(EMPTY));// stds-disable-line

		MultipleAdManager.getInstance().updateUsersUsageCount();

		if (AppConfig.getInstance().isAutoFixUserRepository()) {
			logFolders(false);
		}
	}

	/**
	 * Returns user object of the master user, who has aliases setup.
	 * 
	 * @param email email of master or aliased address
	 * @return a User object
	 */
	public User findUser(String email) {
		String emailLocal = emailAliases.get(email.toLowerCase());
		if (emailLocal != null) {
			return getUser(emailLocal);
		}
		return getUser(email);
	}

	/**
	 * Adds a user to the internal hash table.
	 * 
	 * @param username Either an email id or a normal username
	 */
	public void addUser(String username, User user) {
		users.put(username.toLowerCase(), user);

		// build a reverse lookup table for easy mapping
		String[] aliases = user.getAssociatedEmails();
		if (aliases != null) {
			for (int i = 0; i < aliases.length; i++) {
				if (aliases[i] != null) {
					emailAliases.put(aliases[i].toLowerCase(), username);
				}
			}
		}
	}

	/**
	 * Saves the users to the persistent store
	 */
	public synchronized boolean reloadUsers() {
		long start = System.currentTimeMillis();
		boolean passed = new UserConfigStore().saveUsers(this);
		LoggingFW.log(10000, this,
				StringDecoder.decode(EMPTY) + (System.currentTimeMillis() - start)
						+ StringDecoder.decode(EMPTY));// stds-disable-line
		return passed;
	}

	public boolean hasEmailAlias(String email) {
		if (email == null) {// stds-disable-line
			return false;
		}
		return emailAliases.containsKey(email.toLowerCase());
	}

	/**
	 * Returns a list of all email IDs as CSV
	 * 
	 * @param newline the separator to place between the email ids
	 * @return the resulting CSV string
	 */
	public String getEmailsAsCsv(String newline) {
		Enumeration<User> enu = users.elements();
		List<String> temp = new ArrayList<String>(users.size());
		while (enu.hasMoreElements()) {
			temp.add(enu.nextElement().getEmail());
		}
		Collections.sort(temp);

		return TGlob.listToCSV(temp, newline);
	}

	/**
	 * Goes thru all the users in the system and verifies their folders.
	 * 
	 * @param foldersToRemove folders to remove
	 * @return always true
	 */
	public boolean updateFolders(List<String> foldersToRemove) {
		LoggingFW.log(20000, this, StringDecoder.decode(EMPTY));
		Enumeration<User> enu = users.elements();
		int accessFailed = 0;
		long s = System.currentTimeMillis();
		while (enu.hasMoreElements()) {
			MailboxStore store = enu.nextElement().getFolders();
			if (store != null) {
				accessFailed++;
				store.validateFolders(foldersToRemove);
			}
		}
		LoggingFW.log(
				20000,
				this,
				StringDecoder.decode(EMPTY) + accessFailed + StringDecoder.decode(EMPTY)
						+ (System.currentTimeMillis() - s) + StringDecoder.decode(EMPTY));
		return true;
	}

	public boolean userExists(String username) {
		if (getUser(username) != null) {
			return true;
		}
		if (findUser(username) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Updates all distribution lists for any changes in membership from the directory
	 * 
	 * @return true if any distribution list was changed
	 */
	private boolean updateDistributionLists(String ldapServer, String ldapUser, String ldapPwd, String baseDn,
			LdapDirectory client, List<LdapUser> users) {
		try {
			String val = System.getProperty(EMPTY, EMPTY);// stds-disable-line
			if (val.equalsIgnoreCase(StringDecoder.decode(EMPTY))) {// stds-disable-line
				return false;
			}

			List<LdapGroup> groups = client.getAvailableDistributeList(ldapServer, ldapUser, ldapPwd, baseDn, users);
			boolean restartFilter = false;
			for (LdapGroup g : groups) {

				DistributionListHolderBean holder = DistributionListRegistry.getInstance().getByAlias(g.getMail());
				if (holder == null) {
					continue;
				}

				if (holder.getMadpk() >= 0) {
					String emails = TGlob.listToCSV(g.getMemberEmails());// stds-disable-line
					if (!holder.getForwardList().equalsIgnoreCase(emails)) {
						holder.setForwardList(emails);// stds-disable-line
						restartFilter = true;
					}
				}
			}

			// persist the updates if necessary
			if (restartFilter) {
				DistributionListRegistry.getInstance().save();
			}
			return restartFilter;
		} catch (Throwable t) {
			LoggingFW.log(40000, this,
					StringDecoder.decode(EMPTY) + t.getMessage());// stds-disable-line
		}
		return false;
	}

	/**
	 * Returns the primary email address when passed any of the aliases or any address of either type.
	 */
	public String resolvePrimaryEmail(String address) {
		if (address == null) {// stds-disable-line
			return null;
		}

		// check to see if the address matches any existing accounts
		User user = findUser(address);
		if (user != null) {
			return user.getFirstAvailableEmailAddress();
		}
		return address;
	}

	/**
	 * Resets all the folders of every user.
	 */
	public void refreshAllFolders() {
		Enumeration<User> enu = users.elements();
		while (enu.hasMoreElements()) {
			User user = enu.nextElement();
			MailboxStore store = user.getFolders();
			store.resetAllFolders();
		}
	}

	public void logFolders(boolean ignoreInbox) {
		StringBuffer sb = new StringBuffer(1024);
		Iterator<User> it = users.values().iterator();
		while (it.hasNext()) {
			User u = it.next();
			MailboxStore folders = u.getFolders();
			if (folders != null) {
				folders.refresh(ignoreInbox, true, sb);
			} else {
				LoggingFW.log(20000, this, StringDecoder.decode(EMPTY));
			}
		}
		if (sb.length() > 0) {
			LoggingFW.log(20000, this, sb.toString());
		}
	}

	/**
	 * Validates the login credentials to see if the user can log in.
	 * 
	 * @param email user name to login with
	 * @param type see {@link LoginHistory.LoginSource}
	 * @return true if can be logged in, else false
	 */
	public boolean validateLogin(String email, String password, String name, LoginHistory.LoginSource type,
			boolean validateAgainstLdap) {
		User user = getInstance().getUser(email);
		if (user == null) {// stds-disable-line
			return false;
		}

		if (user.checkPassword(password, name, type, validateAgainstLdap)) {
			return true;
		}
		return false;
	}

	/**
	 * Will reset one instance of the class and create a NEW one
	 */
	public static void resetInstance() {
		UserManager manager = new UserManager();
		TaskScheduler.getInstance().removeTask(instance);
		instance = manager;
	}

	public Hashtable<String, String> getEmailAliases() {
		return emailAliases;
	}

	/**
	 * Returns all the users
	 * 
	 * @return a list of user objects; never null
	 */
	public List<User> getAllUsers() {
		Enumeration<User> enu = users.elements();
		List<User> usersCopy = new ArrayList<User>(users.size());
		while (enu.hasMoreElements()) {
			usersCopy.add(enu.nextElement());
		}
		return usersCopy;
	}

	/**
	 * Synchronize LDAP aliases
	 */
	public void syncAllAdDirectories() {
		Iterator<AdParams> it = MultipleAdManager.getInstance().getAdList().iterator();
		while (it.hasNext()) {
			AdParams params = it.next();
			syncLdapAliases(//
					params.getLdapServer(), //
					params.getLdapUser(), //
					params.getLdapPwd(), //
					params.getLdapBaseDN(), //
					params.getLdapType());
		}
	}

	/**
	 * Exports all the users and their associated emails as text.
	 */
	public String exportUsersAsText() {
		StringBuffer sb = new StringBuffer(1024 * 32);
		List<User> users = getAllUsers();
		for (int i = 0; i < users.size(); i++) {
			User u = users.get(i);
			sb.append(StringDecoder.decode(EMPTY));// stds-disable-line
			sb.append(u.toString() + StringDecoder.decode(EMPTY) + u.isNotify());
			String[] associatedEmails = u.getAssociatedEmails();
			if (associatedEmails == null) {
				continue;
			}
			for (int ii = 0; ii < associatedEmails.length; ii++) {
				sb.append(StringDecoder.decode(EMPTY) + associatedEmails[ii] + "\r\n");
			}
		}
		return sb.toString();
	}

	public User getUser(String email) {
		if (email == null) {
			return null;
		}

		return users.get(email.toLowerCase());
	}

	public boolean addEmailAlias(String primaryEmail, String extraEmail) {
		User user = users.get(primaryEmail.toLowerCase());
		if (user != null) {
			user.addAssociatedEmail(extraEmail.toLowerCase());
			emailAliases.put(extraEmail.toLowerCase(), primaryEmail);
			return true;
		}
		return false;
	}

	/**
	 * Syncs the associated email addresses of the users with the directory and then updates the distribution lists.
	 */
	private void syncLdapAliases(String ldapServer, String ldapUser, String ldapPwd, String baseDn,
			LdapFactory.LdapType ldapType) {
		if (!AppConfig.getInstance().isLdapIntegratedUser()) { // ensure the ldap integration is enabled
			return;
		}
		if (ldapServer == null || ldapServer.isEmpty() || ldapUser == null || ldapUser.isEmpty() || ldapPwd == null
				|| ldapPwd.isEmpty() || baseDn == null || baseDn.isEmpty()) {
			return;
		}

		if (!AppConfig.getInstance().isLdapLookupRequired()) { // see if the ldap lookup is enabled
			return;
		}
		LoggingFW.log(10000, EMPTY, StringDecoder.decode(EMPTY));// stds-disable-line

		boolean reloadUsers = false;
		LdapDirectory ldapClient = LdapFactory.getInstance().createDirectory(ldapType);
		try {
			List<LdapUser> users = null;
			try {
				users = ldapClient.getAllUsers(ldapServer, ldapUser, ldapPwd, baseDn);
			} catch (Throwable t) {
				LoggingFW.log(40000, this,
						StringDecoder.decode(EMPTY) + t.getMessage());// stds-disable-line
				return;
			}
			if (users == null || users.size() == 0) {
				return;
			}

			// Update the users
			for (LdapUser tmpEntry : users) {
				String mainEmail = tmpEntry.getDisplayName();
				User user = getUser(mainEmail);
				if (user == null) {
					continue;
				}

				// Update the associated emails with AD entries
				Object[] emails = tmpEntry.getProxyAddress();
				if (emails != null && emails.length > 0) {
					for (Object element : emails) {
						String tmpEmail = element.toString();
						tmpEmail = tmpEmail.toLowerCase().trim();

						if (!EmailAddressUtil.isValidAddress(tmpEmail)) {
							LoggingFW.log(10000, EMPTY,
									StringDecoder.decode(EMPTY) + tmpEmail + StringDecoder.decode(EMPTY));
							continue;
						}
						if (tmpEmail.endsWith(StringDecoder.decode(EMPTY))) {
							LoggingFW.log(10000, EMPTY,
									StringDecoder.decode(EMPTY) + tmpEmail + StringDecoder.decode(EMPTY));
							continue;
						}

						// Make sure this email address gets added for only ONE user
						if (!user.isAssociatedAddress(tmpEmail) && UserManager.getInstance().findUser(tmpEmail) == null) {
							user.addAssociatedEmail(tmpEmail);
							reloadUsers = true;
							LoggingFW.log(20000, this,
									StringDecoder.decode(EMPTY) + tmpEmail + StringDecoder.decode(EMPTY) + mainEmail);
						} else {
							LoggingFW.log(10000, EMPTY,
									StringDecoder.decode(EMPTY) + tmpEmail + StringDecoder.decode(EMPTY));
						}
					}
				}
			}

			// Update the distribution lists
			try {
				updateDistributionLists(ldapServer, ldapUser, ldapPwd, baseDn, ldapClient, users);
			} catch (Throwable t) {
				LoggingFW.log(40000, this,
						StringDecoder.decode(EMPTY) + t.getMessage());// stds-disable-line
			}

			if (reloadUsers) {
				reloadUsers();
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	void removeEmailAlias(String aliasEmail) {
		if (aliasEmail != null && !aliasEmail.isEmpty()) {
			emailAliases.remove(aliasEmail.toLowerCase());
		}
	}

}
