/*
 * Stores and reads users and user groups in a database through pooled JDBC connections. It also
 * maps a user's profile, IP folder and relative path to a file on disk. Most data methods borrow a
 * connection from DbConnectionPool, wrap it in a record object (ExSynusers, Exsynusrgroups) or a
 * cursor (DefaultSynusersCursor, UserGroupRecordCollection), and hand the connection back in a
 * finally block. Failures are logged through LoggingFW and turned into null, 0, an empty or
 * partial list, or a silent return, so callers never see an exception. Authentication and path
 * lookups both go through fetchUserHolder, which turns a user row into a DefaultUserHolder.
 */
package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.maintenance.ConnectionPool;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.auth.AuthManager;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.bean.UserGroupBean;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.transfer.ProtocolResponse;
import com.velronia.syncrify.fileredirect.FileRedirectorHolder;
import com.velronia.syncrify.users.DefaultUserGroupHolder;
import com.velronia.syncrify.users.DefaultUserGroupManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserGroupManager;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.util.DiskUsageMetaUpdater;
import com.velronia.syncrify.util.NameValidator;
import com.velronia.syncrify.util.ServerSettings;
import com.velronia.syncrify.util.SettingsStore;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

public class SyncrifyDBManager implements SyncManager, UserManager, UserGroupManager {

	public static final String DBCONF_DRIVER_CLASS	= "";

	public static final String DBCONF_CONN_URL	= "";
	public static final String DBCONF_PWD = ""; 
	public static final String DBCONF_USER	= "";
	


	/**
	 * The class has no instance fields, so there is nothing to reload; every read queries the
	 * database again.
	 */
	@Override
	public void reload() {
	}
	
	/**
	 * Reports success without doing any work, because addUser, modifyUser, removeUser and the
	 * group methods write straight to the database with insert, post or delete.
	 */
	@Override
	public boolean save() {

		return true;
	}
	
	

	@Override
	public String getPersistentType() {
		return "";
	}

	/**
	 * The login is checked before getAllUsers joins it into the SQL condition; the method returns
	 * the first matching row, or null if there is no connection or no match. A null login throws
	 * here, because isValidLogin reads its characters.
	 */
	@Override
	public UserBean fetchUserBean(String login) {
		if (!isValidLogin(login)) {
			return null;
		}
		List<UserBean> allUsers = getAllUsers(false, -1, login);
		if (allUsers != null && allUsers.size() != 0) {
			return allUsers.get(0);
		}
		return null;
	}

	// Accepts only letters, digits and the characters @ . - _
	private boolean isValidLogin(String login) {
		// Any other character returns false at once, so counter equals the length whenever the
		// loop finishes; an empty login passes with 0 == 0.
		int counter = 0;
		for(char ch : login.toCharArray()) {
			if (Character.isLetterOrDigit(ch) || ch == '@' || ch == '.' || ch == '-' || ch == '_') {
				counter++;
			}
			else {
				return false;
			}
		}
		if (counter == login.length()) {
			return true;
		}
		return false;
	}	
	
	/**
	 * Loads every user with no login filter; limitSizeTo below 0 means no row limit.
	 */
	public List<UserBean> getAllUsers(boolean createTable, int limitSizeTo) {
		return getAllUsers(createTable, limitSizeTo, null);
	}

	@Override
	public List<UserBean> getAllUsers(int limitSizeTo) {
		return getAllUsers(false, limitSizeTo);
	}
	
	@Override
	public List<UserBean> getAllUsers() {
		return getAllUsers(false, -1);
	}

	/**
	 * Builds UserBeans from the user table, optionally filtered to one login and limited in size.
	 * It returns null only when no connection is available; after an error it returns the rows
	 * collected so far.
	 */
	public List<UserBean> getAllUsers(boolean createTable, int limitSizeTo, String loginEmail) {
		Connection con = getDBConnectionFromPool();
		if (con == null) {
			return null;
		}
		List<UserBean> users = new ArrayList<UserBean>();
		// The users table is patched and the groups table created before the query runs, so the
		// select works against the schema these record classes expect.
		if (createTable) {
			ExSynusers dm = new ExSynusers(con);
			dm.patchDB();
			new Exsynusrgroups(con).createTableIfNecessary();
		}
		DefaultSynusersCursor userCollection = getUserRecordCollection(con);
		try {
			String sqlCondition = loginEmail == null ? "" : StringDecoder.decode("") + loginEmail + "";
			String limitPrefix = limitSizeTo >=0 ? StringDecoder.decode("") + limitSizeTo : "";
			String sql = StringDecoder.decode("") + limitPrefix + sqlCondition + StringDecoder.decode("");
			int rows = userCollection.loadRows(sql);
			
			 // loadRows returns the row count; getCurrent reads the cursor's current row, and
			 // moveNext at the end of each pass moves it to the next row.
			 for (int i = 0; i < rows; i++) {
				// The holder gets only the repository path and login, which is enough for
				// getProfiles and DiskUsageMetaUpdater to work out the profile count and disk
				// totals for this row.
				DefaultUserHolder userHolder = new DefaultUserHolder();
				userHolder.setRepositoryPath(userCollection.getCurrent().getREPPATH());
				userHolder.setLogin(userCollection.getCurrent().getLOGINEMAIL());
				UserBean userBean = new UserBean();
				userBean.setFullName(userCollection.getCurrent().getFULLNAME());
				userBean.setLogin(userCollection.getCurrent().getLOGINEMAIL());
				userBean.setRepositoryPath(userCollection.getCurrent().getREPPATH());
				int count = userHolder.getProfiles(true).size();
				userBean.setProfileCount(count);
				// A null NUMVER or DRDAYS column becomes 0 in the bean.
				userBean.setNumVersionsToKeep(userCollection.getCurrent().getNUMVER() == null ? 0 : userCollection.getCurrent().getNUMVER());
				userBean.setDiskQuotaString(userCollection.getCurrent().getDISKQUOTA());
				userBean.setDiskUsed(new DiskUsageMetaUpdater().getUserTotals(userHolder));
				userBean.setDaysForDeleteRetention(userCollection.getCurrent().getDRDAYS() == null ? 0 : userCollection.getCurrent().getDRDAYS());
				userBean.setPassword(userCollection.getCurrent().getPASSWORD());
				userBean.setActive(userCollection.getCurrent().getISACTIVE() == null || userCollection.getCurrent().getISACTIVE().equals(""));
				userBean.setSelFilter(userCollection.getCurrent().getSELFILTER());
				userBean.setBandwidth(userCollection.getCurrent().getBANDWIDTH());
				userBean.setReportRecipient(userCollection.getCurrent().getREPORTRECIPIENT());
				userBean.setGroupId(userCollection.getCurrent().getGROUPID());
				users.add(userBean);
				
				userCollection.moveNext();
			}
			 return users;
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		}
		finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(con);
		}
		return users;
	}

	@Override
	public DefaultUserHolder fetchUserHolder(String login, String password) {
		// Looks up a user by lowercased login. A null password means a plain lookup with no
		// credential check. Otherwise the user is accepted by AuthManager.authenticate, by
		// AuthManager.resolveUser (tried only for one stored-password value), or by the stored
		// password equalling the given one, in that order.
		Connection con = getDBConnectionFromPool();
		if (con == null) {
			return null;
		}
		if (login == null) {
			// The connection is returned by hand here because this return comes before the try
			// whose finally would do it.
			returnDBConnectionToPool(con);
			return null;
		}
		ExSynusers dm = getUserRecord(con);
		try {
			// addUser stores logins in lower case, so lowercasing here makes lookups match
			// regardless of the case the caller used.
			login = login.toLowerCase();
			if (!dm.fetchByPk(login)) {
				return null;
			}
			DefaultUserHolder uh = buildUserHolder(login, dm);
			
			// getAbsoluteFile and removeUser call with a null password to get the holder without
			// authenticating.
			if (password == null) {
				return uh;
			}
			
			if (AuthManager.getInstance().authenticate(login, password)) {
				return uh;
			}
			if (dm.getPASSWORD().equals("")) {
				if (AuthManager.getInstance().resolveUser(login, password, "", "") != null) {
					return uh;
				}
			}
			if (dm.getPASSWORD().equals(password)) {
				return uh;
			}
			return null;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e );
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e );
		}
		finally {
			LoggingFW.log(10000, this, StringDecoder.decode("") );
			returnDBConnectionToPool(con);
		}
		return null;
	}
	
	/**
	 * Copies one user row into a DefaultUserHolder. A null DRDAYS falls back to an integer from
	 * ServerSettings, a null CREATEDON gives creation time 0, a null NUMVER gives 0, and a null
	 * SELFILTER gives an empty filter.
	 */
	private DefaultUserHolder buildUserHolder(String login, ExSynusers dm) {
		
		int daysForRetentionLocal = new ServerSettings().getInt("");
		
		DefaultUserHolder uh = new DefaultUserHolder();
		uh.setAllowedIPAddresses(dm.getALLOWEDIP());
		uh.setCreationDate(dm.getCREATEDON() == null ? 0 : dm.getCREATEDON().getTime());
		uh.setDaysForDeleteRetention(dm.getDRDAYS() == null ? daysForRetentionLocal : dm.getDRDAYS());
		uh.setDiskQuota(dm.getDISKQUOTA());
		uh.setFullName(dm.getFULLNAME());
		uh.setLogin(login);
		uh.setNumVersionsToKeep(dm.getNUMVER() == null ? 0 : dm.getNUMVER());
		uh.setPassword(dm.getPASSWORD());
		uh.setRepositoryPath(dm.getREPPATH());
		uh.setRequiredBandwidthInKBPS(dm.getBANDWIDTH());
		uh.setActive(dm.getISACTIVE() == null || dm.getISACTIVE().equalsIgnoreCase(""));
		uh.setSelFilter(dm.getSELFILTER() == null ? "" : dm.getSELFILTER());
		uh.setReportRecipient(dm.getREPORTRECIPIENT());
		uh.setGroupId(dm.getGROUPID());
		return uh;
	}

	
	
	
	
	
	@Override
	public boolean isUserValid(String login, String password, String ip) {
		DefaultUserHolder uh = fetchUserHolder(login, password);
		if (uh == null) {
			return false;
		}
		if (uh.getAllowedIPAddresses() == null || uh.getAllowedIPAddresses().length() == 0) {
			return true;
		}
		return com.velronia.sradef.config.SecurityManager.searchForAllowedIP(uh.getAllowedIPAddresses(), ip);
	}

	
	@Override
	public boolean isAcceptable(String login, String fullname, String password, String repositoryPath, String allowedIPAddresses, StringBuffer errorSB) {
		DefaultUserHolder uh = fetchUserHolder(login, fullname);
		if ( uh == null) {
			return false;
		}
		return true;
	}

	@Override
	public void addUserProfile(String login, String profile) {
	}

	@Override
	public File getAbsoluteFile(String login, String profile, String ip, String relativePath, SMFileType fileType) {
		DefaultUserHolder uh = fetchUserHolder(login, null);
		if (uh == null) {
			return null;
		}

		if (!NameValidator.isValidName(profile)) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + profile + StringDecoder.decode(""));
			return null;
		}
		if (!NameValidator.isValidName(ip)) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ip + StringDecoder.decode(""));
			return null;
		}
		// Separators are converted before the path is joined to a base folder and checked by
		// isInside.
		relativePath = ProtocolResponse.convertSeparators(relativePath, 1);
		// For dynamic files the profile is not used; ProjectManager resolves the path from login,
		// ip and path alone.
		if (fileType == SMFileType.dynamic) {
			return ProjectManager.getInstance().resolveFile(login, ip, relativePath);
		}
		
		File profileVaultRootLocation = null;
		// When the settings store supplies a folder for this login and profile, it takes
		// precedence and the repository path is never touched.
		File profileRootFolder =  SettingsStore.getInstance().getOrCreateFolder(login, profile);
		if (profileRootFolder != null) {
			File file1 = new File (profileRootFolder, ip +  FileUtil.SEPARATOR + relativePath);
			// A relativePath such as "../../x" normalizes to a location outside the ip folder, so
			// the method returns null instead of a file.
			if (!isInside(new File(profileRootFolder, ip), file1)) {
				return null;
			}
			return FileRedirectorHolder.getInstance().redirect(file1);
		}
		
		
		File repositoryPathLocation = uh.getFullRepositoryPath();
		
		// mkdirs can fail without throwing, so a second exists check follows; if the folder is
		// still missing, the failure is logged and null is returned.
		if (!repositoryPathLocation.exists()) {
			repositoryPathLocation.mkdirs();
		}
		
		if (!repositoryPathLocation.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + repositoryPathLocation.getAbsolutePath() + StringDecoder.decode(""));
			return null;
		}
		
		File file1 = new File (repositoryPathLocation, FileUtil.SEPARATOR + profile + FileUtil.SEPARATOR + ip +  FileUtil.SEPARATOR + relativePath);
		// The base for this check is repository/profile/ip, matching the three parts joined into
		// file1 above.
		if (!isInside(new File(new File(repositoryPathLocation, profile), ip), file1)) {
			return null;
		}
		return FileRedirectorHolder.getInstance().redirect(file1);
	}

	/**
	 * Both paths are made absolute and normalized before comparing. Path.startsWith compares whole
	 * name elements, so with base /r/p/ip the path /r/p/ip/../ip2/x normalizes to /r/p/ip2/x and
	 * is rejected, even though its text begins with "/r/p/ip".
	 */
	private static boolean isInside(File base, File file) {
		return file.toPath().toAbsolutePath().normalize()
				.startsWith(base.toPath().toAbsolutePath().normalize());
	}

	@Override
	public void addUser(DefaultUserHolder user) {

		Connection con = getDBConnectionFromPool();
		if (con == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}
		ExSynusers dm = getUserRecord(con);
		dm.setCREATEDON(new Timestamp(System.currentTimeMillis()));
		dm.setDISKQUOTA(user.getDiskQuota());
		dm.setDRDAYS(user.getDaysForDeleteRetention());
		dm.setFULLNAME(user.getFullName());
		dm.setLOGINEMAIL(user.getLogin().toLowerCase());
		dm.setNUMVER(user.getNumVersionsToKeep());
		dm.setPASSWORD(user.getPassword());
		dm.setREPPATH(user.getRepositoryPath());
		dm.setGROUPID(user.getGroupId());
		try {
			dm.insert();
		} catch (SQLException e) {
			// An insert failure, such as a duplicate login, is only logged; the caller is not
			// told.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(con);
		}
	}

	@Override
	public void modifyUser(DefaultUserHolder user) {
		Connection con = getDBConnectionFromPool();
		if (con == null) {
			return;
		}
		ExSynusers dm = getUserRecord(con);
		try {
			if (dm.fetchByPk(user.getLogin().toLowerCase())) {
				dm.setALLOWEDIP(user.getAllowedIPAddresses());
				dm.setDISKQUOTA(user.getDiskQuota());
				dm.setDRDAYS(user.getDaysForDeleteRetention());
				dm.setFULLNAME(user.getFullName());
				dm.setNUMVER(user.getNumVersionsToKeep());
				dm.setPASSWORD(user.getPassword());
				dm.setREPPATH(user.getRepositoryPath());
				dm.setISACTIVE(user.isActive() ? "" : StringDecoder.decode(""));
				dm.setSELFILTER(user.getSelFilter());
				dm.setBANDWIDTH(user.getRequiredBandwidthInKBPS());
				dm.setREPORTRECIPIENT(user.getReportRecipient());
				dm.setGROUPID(user.getGroupId());
				dm.post();
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") );
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(con);
		}
	}

	@Override
	public void removeUser(String login) {
		if (login == null || login.length() == 0) {
			return;
		}
		Connection con = getDBConnectionFromPool();
		if (con == null) {
			return;
		}
		// fetchUserHolder borrows and returns a second pooled connection while con is still held,
		// so this method briefly needs two connections from the pool.
		DefaultUserHolder uh = fetchUserHolder(login, null);
		if (uh == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + login + StringDecoder.decode(""));
		} else {
			File file = uh.getFullRepositoryPath();
			FileUtil.deleteRecursively(file);
		}
		
		ExSynusers dm = getUserRecord(con);
		try {
			if (dm.fetchByPk(login.toLowerCase())) {
				dm.delete();
			}
			else {
				LoggingFW.log(30000, this, StringDecoder.decode("") + login + StringDecoder.decode(""));
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(con);
		}
	}

	

	@Override
	public List<UserGroupBean> getUserGroupHolders(boolean shouldComputeUserCount) {
		Connection con = getDBConnectionFromPool();
		if (con == null) {
			return null;
		}
		List<UserGroupBean> userGroups = new ArrayList<UserGroupBean>();
		
		UserGroupRecordCollection userGroupCollection = getUserGroupsCollection(con);
		try {
			int rows = userGroupCollection.loadGroups(StringDecoder.decode(""));
			
			 for (int i = 0; i < rows; i++) {
				UserGroupBean userGroup = new UserGroupBean();
				userGroup.setGroupId(userGroupCollection.current().getGROUPID());
				userGroup.setGroupName(userGroupCollection.current().getGROUPNAME());
				userGroup.setMgrEmail(userGroupCollection.current().getMGREMAIL());
				userGroup.setMgrPassword(userGroupCollection.current().getMGRPASSWORD());
				userGroup.setRepTime(userGroupCollection.current().getREPTIME());
				userGroups.add(userGroup);
				
				userGroupCollection.moveNext();
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		}
		finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(con);
		}
		if (shouldComputeUserCount) {
			DefaultUserGroupManager.computeUserCount(userGroups);
		}
		return userGroups;
	}
	
	@Override
	public int getTotalUserCount() {
		ExSynusers dm = new ExSynusers();
		String sql = StringDecoder.decode("") + dm.getTableName();
		Connection con = getDBConnectionFromPool();
		if (con == null) {
			return 0;
		}
		try {
			int count = 0;
			Statement stmt = con.createStatement();
			ResultSet jdbcRS = stmt.executeQuery(sql);
			
			if (jdbcRS.next()) {
				count = jdbcRS.getInt(1);
			}
			jdbcRS.close();
			stmt.close();
			return count;
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(con);
		}
		return 0;
	}


	@Override
	public void addUserGroup(DefaultUserGroupHolder user) {
		Connection con = getDBConnectionFromPool();
		if (con == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") );
			return;
		}
		if (user == null || user.getGroupId() <= 0) {
			returnDBConnectionToPool(con);
			return;
		}
		Exsynusrgroups dm = getUserGroupRecord(con);
		dm.setGROUPID(user.getGroupId());
		dm.setGROUPNAME(user.getGroupName());
		dm.setMGREMAIL(user.getManagerEmail());
		dm.setMGRPASSWORD(user.getPassword());
		try {
			dm.insert();
		} catch (SQLException e) {
			LoggingFW.log(40000, this,  StringDecoder.decode("") + e.getMessage());
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode("") );
			returnDBConnectionToPool(con);
		}
	}

	@Override
	public void modifyUserGroup(DefaultUserGroupHolder user) {
		Connection con = getDBConnectionFromPool();
		if (con == null) {
			return;
		}
		Exsynusrgroups dm = getUserGroupRecord(con);
		try {
			if (dm.fetchByPk(user.getGroupId())) {
				dm.setGROUPNAME(user.getGroupName());
				dm.setMGREMAIL(user.getManagerEmail());
				dm.setMGRPASSWORD(user.getPassword());
				dm.setREPTIME(user.getRepTime());
				dm.post();
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") );
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode("") );
			returnDBConnectionToPool(con);
		}
	}

	@Override
	public void removeUserGroup(int groupId) {
		if (groupId <= 0) {
			return;
		}
		Connection con = getDBConnectionFromPool();
		if (con == null) {
			return;
		}
		Exsynusrgroups dm = getUserGroupRecord(con);
		try {
			if (dm.fetchByPk(groupId)) {
				dm.delete();
			}
			else {
				LoggingFW.log(30000, this, StringDecoder.decode("") + groupId + StringDecoder.decode(""));
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode("") );
			returnDBConnectionToPool(con);
		}
	}

	@Override
	public DefaultUserGroupHolder fetchUserGroup(String password, String group) {
		Connection con = getDBConnectionFromPool();
		if (con == null) {
			return null;
		}
		
		Exsynusrgroups dm = getUserGroupRecord(con);
		try {
			if (!dm.fetchByPk(password,group)) {
				return null;
			}
			
			DefaultUserGroupHolder ugMgr = new DefaultUserGroupHolder();
			ugMgr.setGroupId(dm.getGROUPID());
			ugMgr.setGroupName(dm.getGROUPNAME());
			ugMgr.setManagerEmail(dm.getMGREMAIL());
			ugMgr.setPassword(dm.getMGRPASSWORD());
			ugMgr.setRepTime(dm.getREPTIME());
			return ugMgr;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e );
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e );
		}
		finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(con);
		}
		return null;
	}

	@Override
	public DefaultUserGroupHolder fetchUserGroup(int groupId) {
		Connection con = getDBConnectionFromPool();
		if (con == null) {
			return null;
		}
		
		Exsynusrgroups dm = getUserGroupRecord(con);
		try {
			if (!dm.fetchByPk(groupId)) {
				return null;
			}
			
			DefaultUserGroupHolder ugMgr = new DefaultUserGroupHolder();
			// The group id comes from the argument, which fetchByPk has just matched, rather than
			// from the row.
			ugMgr.setGroupId(groupId);
			ugMgr.setGroupName(dm.getGROUPNAME());
			ugMgr.setManagerEmail(dm.getMGREMAIL());
			ugMgr.setPassword(dm.getMGRPASSWORD());
			ugMgr.setRepTime(dm.getREPTIME());
			return ugMgr;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e );
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e );
		}
		finally {
			LoggingFW.log(10000, this, StringDecoder.decode("") );
			returnDBConnectionToPool(con);
		}
		return null;
	}

	@Override
	public String getHtmlOptions(int currentSelectionValue) {
		StringBuffer htmlOptions = new StringBuffer();
		List<UserGroupBean> existingGroups = getUserGroupHolders(false);
		Comparator<UserGroupBean> groupBeanComparator = new Comparator<UserGroupBean>() {

			@Override
			public int compare(UserGroupBean o1, UserGroupBean o2) {
				return o1.getGroupName().compareTo(o2.getGroupName());
			}
			
		};
		if (existingGroups == null) {
			return "";
		}
		Collections.sort(existingGroups, groupBeanComparator);
		for (UserGroupBean gm :  existingGroups) {
			String selected = "";
			if (currentSelectionValue == gm.getGroupId()) {
				selected = StringDecoder.decode("");
			}
			htmlOptions.
				append(StringDecoder.decode("")).
				append(gm.getGroupId()).
				append("").
				append(selected).
				append(StringDecoder.decode("")).
				append(gm.getGroupName()).
				append(StringDecoder.decode("")).
				append("\r\n");
		}
		return htmlOptions.toString();
	}

	@Override
	public Set<String> getAllRepositories() {
		Connection con = getDBConnectionFromPool();
		if (con == null) {
			return null;
		}
		Set<String> repositories = new HashSet<String>();
		DefaultSynusersCursor userCollection = getUserRecordCollection(con);
		try {
			int rows = userCollection.loadAll();
			
			for (int i = 0; i < rows; i++) {
				String repositoryPath = userCollection.getCurrent().getREPPATH();
				repositories.add(repositoryPath);				
				userCollection.moveNext();
			}
			return repositories;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		}
		finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(con);
		}
		return repositories;
	}
	
	@Override
	public void setDiskUsage(String login, long diskUsed) {
		if (login == null || login.length() == 0) {
			return;
		}
		Connection con = getDBConnectionFromPool();
		if (con == null) {
			return;
		}
		
		ExSynusers dm = getUserRecord(con);
		try {
			if (!dm.fetchByPk(login.toLowerCase())) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + login + StringDecoder.decode(""));
			}
			else {
				dm.setDISKUSED(diskUsed);
				dm.post();
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(con);
		}
	}
	

	/**
	 * These factories are protected so a subclass can supply other record and cursor objects for
	 * the same connection.
	 */
	protected ExSynusers getUserRecord(Connection con) {
		return new ExSynusers(con);
	}
	
	protected Exsynusrgroups getUserGroupRecord(Connection con) {
		return new Exsynusrgroups(con);
	}
	
	protected UserGroupRecordCollection getUserGroupsCollection(Connection con) {
		return new UserGroupRecordCollection(con);
	}

	/**
	 * Gets a user record collection
	 */
	protected DefaultSynusersCursor getUserRecordCollection(Connection con) {
		return new DefaultSynusersCursor(con);
	}

	/**
	 * Returns the connection to the pool.
	 */
	protected void returnDBConnectionToPool(Connection con) {
		// Every connection taken with getDBConnectionFromPool is handed back here, usually from a
		// finally block.
		DbConnectionPool.getSharedInstance().returnConnection(con);
	}

	/**
	 * Returns a DB connection from the connection pool.
	 */
	protected Connection getDBConnectionFromPool() {
		// A missing shared pool or an SQLException is logged and gives null; every caller treats
		// null as "no database" and returns early.
		try {
			ConnectionPool pool = DbConnectionPool.getSharedInstance();
			if (pool == null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return null;
			}
			return DbConnectionPool.getSharedInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		}
		return null;
	}


	
}
