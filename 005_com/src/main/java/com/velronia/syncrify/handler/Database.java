/*
 * Runs the database setup screens of an admin web handler: it downloads a JDBC driver JAR, stores
 * connection settings in AppConfig, creates the user and group tables, copies or migrates users
 * and groups from the current storage into the database, and shows a status page. dealWithIt
 * chooses one of these flows from a request parameter, and each flow ends by forwarding to a JSP,
 * showing an error page or redirecting. The flows share the AppConfig and DbConnectionPool
 * singletons. The order matters: configureDatabase writes the connection settings before it asks
 * the pool for an instance, and it saves the config only after the tables exist. Any connection
 * borrowed from the pool is handed back in a finally block.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.callbacks.DownloadStatusListener;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.api.db.DbConnectionPool;
import com.velronia.syncrify.api.db.DefaultSynusersDao;
import com.velronia.syncrify.api.db.ExSynusers;
import com.velronia.syncrify.api.db.Exsynusrgroups;
import com.velronia.syncrify.api.db.SyncrifyDBManager;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.bean.UserGroupBean;
import com.velronia.syncrify.driver.DriverLoader;
import com.velronia.syncrify.users.DefaultUserGroupHolder;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserGroupManager;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Uses the request and response fields and the dispatchToJsp, displayError and addBreadcrum
 * helpers inherited from SyncrifyHandler.
 */
public class Database extends SyncrifyHandler {

	/**
	 * Copies every UserBean from the given manager into a manager newly created by the factory.
	 * Logins not yet in the target are added with a creation date of now. Existing records are
	 * updated in place and keep their own creation date and group id. If getAllUsers returns null,
	 * a warning at level 30000 is logged and nothing is saved.
	 */
	private void migrateUsers(UserManager user_manager) {
		List allUsers = null;
		if ((allUsers = user_manager.getAllUsers()) != null) {
			// In performMigration this manager is created after the storage settings have been
			// changed and saved.
			UserManager new_manager = UserManagerFactory.getInstance().createUserManager();
			for (int i = 0; i < allUsers.size(); i++) {
				DefaultUserHolder holder = new DefaultUserHolder();
				holder.setFullName(((UserBean) allUsers.get(i)).getFullName());
				holder.setLogin(((UserBean) allUsers.get(i)).getLogin());
				holder.setPassword(((UserBean) allUsers.get(i)).getPassword());
				holder.setRepositoryPath(((UserBean) allUsers.get(i)).getRepositoryPath());
				holder.setNumVersionsToKeep(((UserBean) allUsers.get(i)).getNumVersionsToKeep());
				holder.setDiskQuota(((UserBean) allUsers.get(i)).getDiskQuotaString());
				holder.setRequiredBandwidthInKBPS(((UserBean) allUsers.get(i)).getBandwidth());
				// The creation date is the moment of migration; it is not copied from the source
				// bean.
				holder.setCreationDate(System.currentTimeMillis());
				holder.setActive(((UserBean) allUsers.get(i)).isActive());
				holder.setSelFilter(((UserBean) allUsers.get(i)).getSelFilter());
				holder.setReportRecipient(((UserBean) allUsers.get(i)).getReportRecipient());
				holder.setGroupId(((UserBean) allUsers.get(i)).getGroupId());
				holder.setDaysForDeleteRetention(((UserBean) allUsers.get(i)).getDaysForDeleteRetention());

				// Check to see if the user exists in the new database
				DefaultUserHolder temp_holder = null;
				// A null result from the lookup by login means the user is new to the target
				// manager.
				if ((temp_holder = new_manager.fetchUserHolder(((UserBean) allUsers.get(i)).getLogin(), null)) == null) {
					new_manager.addUser(holder);
				} else {
					// Update the record
					temp_holder.setFullName(((UserBean) allUsers.get(i)).getFullName());
					temp_holder.setLogin(((UserBean) allUsers.get(i)).getLogin());
					temp_holder.setPassword(((UserBean) allUsers.get(i)).getPassword());
					temp_holder.setRepositoryPath(((UserBean) allUsers.get(i)).getRepositoryPath());
					temp_holder.setNumVersionsToKeep(((UserBean) allUsers.get(i)).getNumVersionsToKeep());
					temp_holder.setDiskQuota(((UserBean) allUsers.get(i)).getDiskQuotaString());
					temp_holder.setActive(((UserBean) allUsers.get(i)).isActive());
					temp_holder.setSelFilter(((UserBean) allUsers.get(i)).getSelFilter());
					temp_holder.setRequiredBandwidthInKBPS(((UserBean) allUsers.get(i)).getBandwidth());
					temp_holder.setDaysForDeleteRetention(((UserBean) allUsers.get(i)).getDaysForDeleteRetention());
				}
			}
			// Save the newly created users in the database storage
			new_manager.save();
		} else {
			LoggingFW.log(30000, this,
					StringDecoder.decode(""));
		}
	}

	/**
	 * Make sure driver JAR exists, if not, download it.
	 */
	public boolean ensureJarExists(StringBuffer a_error, String jarFile) {
		// Check to see if proper driver exists
		File f = new File(DriverLoader.getDriverDirectory(), jarFile);
		if (!f.exists()) {
			// Creates the driver directory so the download has somewhere to write; the result of
			// mkdirs is not checked.
			f.getParentFile().mkdirs();

			// The listener is empty, so download progress is ignored.
			if (!HttpDownloader.download(f, new StringBuilder(StringDecoder.decode("")).append(jarFile).toString(), a_error, new DownloadStatusListener() {
				@Override
				public void updateDownloadStatus(long a_tBytesTransfered, long a_tContentLength) {
				}
			})) {
				LoggingFW.log(40000, this,
						new StringBuilder(StringDecoder.decode("")).append(jarFile).append(StringDecoder.decode(""))
								.append(a_error.toString()).toString());
				return false;
			}
			// Checks again for the file, so a download that reports success but leaves no file
			// still counts as a failure.
			return f.exists();
		}
		return true;
	}

	/**
	 * Fills request attributes only when a connection is obtained. The breadcrumb and JSP dispatch
	 * at the end run in every case, so a failed connection still renders the page, just with fewer
	 * attributes.
	 */
	private void showDatabaseStatus() {
		// Make sure everything is setup and ready

		java.sql.Connection con = null;
		try {
			con = openConnection();

			if (con != null) {
				request.setAttribute(StringDecoder.decode(""), DbConnectionPool.getInstance().getPoolSize());
				// Stores one less than countAvailable(); for example, a pool that reports 3
				// available gives 2.
				request.setAttribute(StringDecoder.decode(""), DbConnectionPool.getInstance().countAvailable() - 1);
				request.setAttribute(StringDecoder.decode(""), con.getMetaData().getDatabaseProductName());
				request.setAttribute(StringDecoder.decode(""), getUsersTableName());

				loadDbUrlDetails();

				// Get count of users
				DefaultSynusersDao u_dao = new DefaultSynusersDao(con);
				final int iCount = u_dao.countUsers();
				// The user count is stored as a String, not an Integer.
				request.setAttribute(StringDecoder.decode(""), new StringBuilder().append(iCount).toString());
			}
		} catch (SQLException se) {
			LoggingFW.log(40000, this, se.getMessage());
		} finally {
			if (con != null) {
				// Releasing in finally returns the borrowed connection to the pool even when a
				// metadata or count query throws.
				DbConnectionPool.getInstance().release(con);
			}
		}

		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""),
				StringDecoder.decode("")), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Needs its parameter to be present; without it, an attribute is set and the status page is
	 * shown instead. Migration happens only when the current persistent type matches the compared
	 * value. Every path that gets past the early returns ends in a redirect, whether or not
	 * anything was migrated.
	 */
	private void performMigration() {
		String jsp = request.getParameter(StringDecoder.decode(""));
		if (jsp == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showDatabaseStatus();
			return;
		}

		// Open the current user repository
		UserManager user_manager = UserManagerFactory.getInstance().createUserManager();
		if (user_manager == null) {
			LoggingFW.log(40000, this,
					StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showDatabaseStatus();
			return;
		}
		try {
			// UserGroups
			List userGroups = null;
			UserGroupManager group_manager = UserManagerFactory.getInstance().createUserGroupManager();

			// The group list is read before the storage settings change, so it reflects the
			// storage in use at the start.
			userGroups = group_manager.getUserGroupHolders(false);

			final String fromType = UserManagerFactory.getInstance().createUserManager().getPersistentType();
			final String XML_FILE = "";
			// For any other persistent type, nothing is written and control falls through to the
			// redirect.
			if (fromType.equals(XML_FILE)) {
				// Switch the storage settings over to the database
				AppConfig.getInstance().setConfigValue("", "");
				AppConfig.getInstance().setConfigValue("", "");
				AppConfig.getInstance().setConfigValue("", "");
				AppConfig.getInstance().setConfigValue("", "");
				AppConfig.getInstance().setConfigValue(
						StringDecoder.decode(""), "");
				AppConfig.getInstance().setConfigValue(
						StringDecoder.decode(""), "");
				// The config is saved before users and groups are copied. An InvalidInputException
				// from setConfigValue skips both copy steps but still reaches the redirect.
				AppConfig.getInstance().saveConfig();

				// Insert data to database
				migrateUsers(user_manager);

				// Insert user groups
				saveUserGroups(userGroups);
			}
		} catch (InvalidInputException v) {
			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.decode("")).append(v.getMessage()).toString(),
					v);
		}
		try {
			// Redirects rather than forwards, so reloading the resulting page does not repeat the
			// migration.
			response.sendRedirect(StringDecoder.decode(""));
		} catch (IOException ie) {
			LoggingFW.log(40000, this, ie.getMessage(), ie);
		}
	}

	/**
	 * Finds a marker in the configured database URL, adds a fixed prefix to the text from that
	 * marker onward, and parses the result with java.net.URL to get host, port and path. getPort
	 * gives -1 when the URL has no explicit port. The last two attributes are copied straight from
	 * config on every call.
	 */
	private void loadDbUrlDetails() {
		// Extract server name and port from DB Url
		String sUrl = AppConfig.getInstance().getStringValue("");
		if (sUrl != null && sUrl.length() > 0) {
			try {
				int iPos = -1;
				// The test is > 0, so a marker at index 0 is treated the same as no marker.
				if ((iPos = sUrl.indexOf(StringDecoder.decode(""))) > 0) {
					URL u = new URL(new StringBuilder(StringDecoder.decode(""))
							.append(sUrl.substring(iPos)).toString());
					request.setAttribute(StringDecoder.decode(""), u.getHost());
					request.setAttribute(StringDecoder.decode(""), u.getPort());
					if (u.getPath() != null) {
						// substring(1) drops the leading slash of the URL path before it is
						// stored.
						request.setAttribute(StringDecoder.decode(""), u.getPath()
								.substring(1));
					}
				}
			} catch (MalformedURLException me) {
				LoggingFW.log(30000, this,
						new StringBuilder(StringDecoder.decode("")).append(me.getMessage())
								.toString());
			}
		}
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(
				""));
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(
				""));
	}

	/**
	 * Borrows its own connection from the pool and returns it in finally. It creates the users
	 * table only when metadata does not list it, but the users patch and the groups table check
	 * run either way. Any SQLException goes back to configureDatabase, which undoes the settings.
	 * a_sDbName receives the driver parameter from configureDatabase.
	 */
	private void createTables(final String a_sDbName, boolean bCopyUsers)
			throws java.sql.SQLException {
		// Creates the user tables when they are missing
		Connection con = DbConnectionPool.getInstance().getConnection();
		try {
			// Check to see if the table exists
			String[] tableTypes = new String[] {
					StringDecoder.decode(""), StringDecoder.decode("") };

			// getTables takes null catalog and schema, so the match is on table name and the given
			// types only; next() is true if any row matches.
			if (!con.getMetaData().getTables(null, null, getUsersTableName(),
					tableTypes).next()) {
				createTable(con, a_sDbName);
			} else {
				// If the table exists skip creating the table
				LoggingFW
						.log(20000, this,
								new StringBuilder(StringDecoder.decode(""))
										.append(getUsersTableName()).append(StringDecoder.decode(""))
										.toString());
			}

			ExSynusers exSynusers = new ExSynusers(con);
			// patchDB also runs on a freshly created table, so both paths reach the same schema
			// state.
			exSynusers.patchDB();

			Exsynusrgroups exGroups = new Exsynusrgroups(con);
			exGroups.createTableIfNecessary();

			// Can we also copy all users from an existing storage?
			if (bCopyUsers) {
				// The copy reuses this connection, so it happens before the connection is
				// released.
				copyUsersToDatabase(con);
			}
		} finally {
			DbConnectionPool.getInstance().release(con);
		}
	}

	/**
	 * Does nothing when a certain config value is non-empty. Otherwise it inserts each user and
	 * then each group through the shared connection. A failed insert is logged with that user's
	 * login or group id and the loop carries on, so one failing row does not stop the rest.
	 */
	private void copyUsersToDatabase(Connection a_con) {
		String sRet = AppConfig.getInstance().getStringValue(StringDecoder.decode(""));
		if (sRet != null && sRet.length() > 0)
			return;

		// Open user manager
		UserManager userManager = UserManagerFactory.getInstance().createUserManager();
		if (userManager == null) {
			LoggingFW.log(40000, this,
					StringDecoder.decode(""));
			return;
		}

		List listUsers = userManager.getAllUsers();
		for (int i = 0; i < listUsers.size(); i++) {
			ExSynusers exUser = new ExSynusers(a_con);
			exUser.setALLOWEDIP("");
			// CREATEDON is the time of the copy, not a value taken from the source user.
			exUser.setCREATEDON(new Timestamp(System
					.currentTimeMillis()));
			exUser.setDISKQUOTA(((UserBean) listUsers.get(i))
					.getDiskQuotaString());
			exUser.setDRDAYS(((UserBean) listUsers.get(i)).getDaysForDeleteRetention());
			exUser.setFULLNAME(((UserBean) listUsers.get(i)).getFullName());
			exUser.setLOGINEMAIL(((UserBean) listUsers.get(i)).getLogin());
			exUser.setNUMVER(((UserBean) listUsers.get(i)).getNumVersionsToKeep());
			exUser.setPASSWORD(((UserBean) listUsers.get(i)).getPassword());
			exUser.setREPPATH(((UserBean) listUsers.get(i))
					.getRepositoryPath());
			// The boolean active flag is mapped to one of two stored strings; an active user gets
			// an empty string.
			exUser.setISACTIVE(((UserBean) listUsers.get(i)).isActive() ? ""
					: StringDecoder.decode(""));
			exUser.setSELFILTER(((UserBean) listUsers.get(i)).getSelFilter());
			exUser.setBANDWIDTH(((UserBean) listUsers.get(i)).getBandwidth());
			exUser.setGROUPID(((UserBean) listUsers.get(i)).getGroupId());

			try {
				exUser.insert();
			} catch (java.sql.SQLException se) {
				LoggingFW.log(40000, this,
						new StringBuilder(StringDecoder.decode("")).append(
								((UserBean) listUsers.get(i)).getLogin())
								.append(StringDecoder.decode(""))
								.append(se.getMessage()).toString());
			}
		}

		// Save user groups
		List listUserGroups = UserManagerFactory.getInstance().createUserGroupManager().getUserGroupHolders(false);
		for (Iterator iter = listUserGroups.iterator(); iter.hasNext();) {
			final UserGroupBean exUserGroup = (UserGroupBean) iter.next();

			Exsynusrgroups exGroup = new Exsynusrgroups(a_con);
			exGroup.setGROUPID(exUserGroup.getGroupId());
			exGroup.setGROUPNAME(exUserGroup.getGroupName());
			exGroup.setMGREMAIL(exUserGroup.getMgrEmail());
			exGroup.setMGRPASSWORD(exUserGroup.getMgrPassword());
			exGroup.setREPTIME(exUserGroup.getRepTime());

			try {
				exGroup.insert();
			} catch (java.sql.SQLException se) {
				LoggingFW.log(40000, this,
						new StringBuilder(StringDecoder.decode("")).append(exGroup.getGROUPID())
								.append(StringDecoder.decode("")).append(se.getMessage()).toString());
			}
		}
	}

	/**
	 * Upserts by group id: groups that fetchUserGroup cannot find are added, and the others are
	 * modified with the source values.
	 */
	private void saveUserGroups(List<UserGroupBean> listUserGroups) {
		UserGroupManager group_manager = UserManagerFactory.getInstance().createUserGroupManager();

		for (Iterator iter = listUserGroups.iterator(); iter.hasNext();) {
			final UserGroupBean holder = (UserGroupBean) iter.next();

			DefaultUserGroupHolder new_holder = new DefaultUserGroupHolder();
			new_holder.setGroupId(holder.getGroupId());
			new_holder.setGroupName(holder.getGroupName());
			new_holder.setManagerEmail(holder.getMgrEmail());
			new_holder.setPassword(holder.getMgrPassword());
			new_holder.setRepTime(holder.getRepTime());
			new_holder.setGroupId(holder.getGroupId());

			if (group_manager.fetchUserGroup(holder.getGroupId()) == null) {
				group_manager.addUserGroup(new_holder);
			} else {
				group_manager.modifyUserGroup(new_holder);
			}
		}

		// Multiple changes are made, store them as one
		group_manager.save();
	}

	/**
	 * Reads the driver, server, database name, user, password and extra parameters from the
	 * request. It then builds a driver class and JDBC URL from one of two templates, chosen by the
	 * driver value. Each setting uses set-or-add: when setConfigValue returns false, the key is
	 * added with flag 1. The config is saved only on the success path, after the table setup and
	 * the user manager class entries.
	 */
	private void configureDatabase() {
		String sDriver = request.getParameter(StringDecoder.decode(""));
		String sServer = request.getParameter(StringDecoder.decode(""));
		String sDbName = request.getParameter(StringDecoder.decode(""));
		String sUser = request.getParameter(StringDecoder.decode(""));
		String sPassword = request.getParameter(StringDecoder.decode(""));
		String sParams = request.getParameter(StringDecoder.decode(""));

		String sDriverUrl;
		String sDbUrl;
		if (sDriver.equals(StringDecoder.decode(""))) {
			sDriverUrl = StringDecoder.decode("");
			// The URL is prefix + server + separator + database name + params; for example, server
			// "db1" and database "sync" sit between the fixed pieces in that order.
			sDbUrl = new StringBuilder(StringDecoder.decode(""))
					.append(sServer).append(StringDecoder.decode("")).append(sDbName)
					.append("").append(sParams).toString();
		} else {
			sDriverUrl = StringDecoder.decode("");
			sDbUrl = new StringBuilder(StringDecoder.decode("")).append(sServer)
					.append(StringDecoder.decode("")).append(sDbName)
					.append("").append(sParams).toString();
		}

		// Add configuration values for database
		try {
			if (!AppConfig.getInstance().setConfigValue("",
					sDriverUrl)) {
				AppConfig.getInstance().addConfigValue("",
						sDriverUrl, (short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue("",
					sDbUrl)) {
				AppConfig.getInstance().addConfigValue("",
						sDbUrl, (short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue("",
					sUser)) {
				AppConfig.getInstance().addConfigValue("",
						sUser, (short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue("",
					sPassword)) {
				AppConfig.getInstance().addConfigValue("",
						sPassword, (short) 1);
			}
		} catch (InvalidInputException ie) {
			LoggingFW.log(40000, this, ie.getMessage());
		}

		// The pool is requested after the settings are written. When it is null,
		// DbConnectionPool.getLastError() supplies the reason shown to the user.
		ConnectionPool cpool = DbConnectionPool.getInstance();
		if (cpool == null) {
			// Failed, remove from session and display error message
			try {
				// Resets two settings in memory; saveConfig is not called on this path.
				AppConfig.getInstance().setConfigValue(
						"", "");
				AppConfig.getInstance().setConfigValue(
						"", "");
			} catch (InvalidInputException v) {
			}

			// Display over JSP
			displayError(
					StringDecoder.decode(""),
					new StringBuilder(StringDecoder.decode(""))
							.append(DbConnectionPool.getLastError())
							.toString());
		} else {
			try {
				// Users are copied only when the parameter is present and equals the expected
				// value; a missing parameter counts as false.
				createTables(sDriver, request.getParameter(StringDecoder.decode("")) != null
						&& request.getParameter(StringDecoder.decode("")).equals(""));
			} catch (java.sql.SQLException e) {
				// Failed, remove from session and display error message
				try {
					AppConfig.getInstance().setConfigValue(
							"", "");
					AppConfig.getInstance().setConfigValue(
							"", "");
				} catch (InvalidInputException v) {
				}

				LoggingFW.log(40000, this,
						new StringBuilder(StringDecoder.decode("")).append(e.getMessage())
								.toString());

				// Display over JSP
				displayError(
						StringDecoder.decode(""),
						new StringBuilder(
								StringDecoder.decode(""))
								.append(DbConnectionPool.getLastError())
								.toString());
				// Returns early so that the user manager class entries are not switched and the
				// config is not saved after a table failure.
				return;
			}

			// Associate with SyncrifyDBManager
			try {
				// Points two config entries at SyncrifyDBManager, using set-or-add so the keys are
				// created if missing.
				if (!AppConfig.getInstance().setConfigValue(
						StringDecoder.decode(""),
						SyncrifyDBManager.class.getName())) {
					AppConfig.getInstance().addConfigValue(
							StringDecoder.decode(""),
							SyncrifyDBManager.class.getName(),
							(short) 1);
				}
				if (!AppConfig.getInstance().setConfigValue(
						StringDecoder.decode(""),
						SyncrifyDBManager.class.getName())) {
					AppConfig.getInstance().addConfigValue(
							StringDecoder.decode(""),
							SyncrifyDBManager.class.getName(),
							(short) 1);
				}
			} catch (InvalidInputException ie) {
				LoggingFW.log(40000, this, ie.getMessage());
			}

			// Save config
			AppConfig.getInstance().saveConfig();

			// Success, display database status page
			showDatabaseStatus();
		}
	}

	/**
	 * Returns null when the pool is unavailable or getConnection throws, and logs both cases at
	 * level 40000. A non-null result is borrowed and must be released to DbConnectionPool by the
	 * caller.
	 */
	private java.sql.Connection openConnection() {
		try {
			ConnectionPool cpool = DbConnectionPool.getInstance();
			if (cpool == null) {
				LoggingFW.log(40000, this,
						new StringBuilder(StringDecoder.decode("")).append(
								DbConnectionPool.getLastError()).toString());
				return null;
			}
			return DbConnectionPool.getInstance().getConnection();
		} catch (java.sql.SQLException se) {
			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.decode("")).append(se.getMessage()).toString(),
					se);
		}
		return null;
	}

	/**
	 * Builds the CREATE statement from fixed pieces around the users table name and runs it once.
	 * An SQLException goes up through createTables to configureDatabase.
	 */
	private void createTable(final java.sql.Connection a_con,
			final String a_sDbName) throws java.sql.SQLException {

		String sTopCreate = new StringBuilder(StringDecoder.decode("")).append(
				getUsersTableName()).append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
				.toString();

		Statement st = a_con.createStatement();
		st.executeUpdate(sTopCreate);
		st.close();
	}

	/**
	 * Chooses which driver JAR to make sure of from a request parameter and records a matching
	 * attribute. A value that matches neither branch leaves bSuccess false, so the error page is
	 * shown with whatever is in sb.
	 */
	private void setupDriver() {
		final String err = request.getParameter(StringDecoder.decode(""));
		StringBuffer sb = new StringBuffer();
		boolean bSuccess = false;
		if (err.equals(StringDecoder.decode(""))) {
			bSuccess = ensureJarExists(sb, StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));

		} else if (err.equals(StringDecoder.decode(""))) {
			bSuccess = ensureJarExists(sb, StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		if (!bSuccess) {
			displayError(
					StringDecoder.decode(""),
					new StringBuilder(StringDecoder.decode(""))
							.append(sb.toString()).toString());
		} else {
			// On success the form is filled in from any existing URL settings before it is
			// dispatched.
			loadDbUrlDetails();
			dispatchToJsp(StringDecoder.decode(""));
		}
	}

	/**
	 * Picks the flow from one request parameter; null or unknown values go to
	 * showSetupOrDashboard.
	 */
	@Override
	protected void dealWithIt() {
		String sId = request.getParameter(StringDecoder.decode(""));
		if (sId != null && sId.equals(StringDecoder.decode(""))) {
			// Make sure the driver is available
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			setupDriver();

		} else if (sId != null && sId.equals(StringDecoder.decode(""))) {
			// Save the database configuration
			configureDatabase();
		} else if (sId != null && sId.equals(StringDecoder.decode(""))) {
			// Perform migration
			performMigration();
		} else {
			showSetupOrDashboard();
		}
	}

	private void showHome() {
		dispatchToJsp(StringDecoder.decode(""));
	}

	private String getUsersTableName() {
		// A throwaway instance made with the no-argument constructor is created only to read the
		// table name.
		ExSynusers exSynusers = new ExSynusers();
		return exSynusers.getTableName();
	}

	/**
	 * The config lookup passes a default, and the result is used without a null check. An empty
	 * type means no database is configured yet, so the home page is shown; otherwise the status
	 * page is shown.
	 */
	private void showSetupOrDashboard() {
		String sDbType = AppConfig.getInstance().getStringValue(
				"", "");
		if (sDbType.length() == 0) {
			// DB Type not configured yet
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
			showHome();
		} else {
			showDatabaseStatus();
		}
	}
}
