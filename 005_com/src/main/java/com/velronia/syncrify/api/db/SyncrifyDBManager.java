/*
 * Stores users and user groups in a relational database and answers the sync manager's questions
 * about users, login checks and repository file locations. Each method that touches the database
 * borrows a connection through getDBConnectionFromPool. It then works through a per-row record or
 * a collection DAO made by the protected factory methods, and on its main path logs and returns
 * the connection in a finally block. Logins are lowercased both when inserted and when looked up,
 * so row keys do not depend on case. fetchUserHolder is the hub that the credential check, the IP
 * check, file resolution and user removal all go through. Every change is written at once, so save
 * and reload have nothing to do.
 */
package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.backup.ConfigPathResolver;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.bean.UserGroupBean;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.transfer.SyncResponse;
import com.velronia.syncrify.users.DefaultUserGroupHolder;
import com.velronia.syncrify.users.DefaultUserGroupManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserGroupManager;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.util.NameValidator;
import com.velronia.syncrify.util.RepositoryExceptionStore;
import com.velronia.syncrify.util.RepositoryMetaUpdater;
import com.velronia.syncrify.util.SyncSettings;
import com.velronia.syncrify.auth.AuthManager;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Instances hold no fields of their own; all state lives in the database and the shared pool, so
 * any instance behaves like any other.
 */
public class SyncrifyDBManager implements SyncManager, UserManager, UserGroupManager {

	public static final String DBCONF_CONN_URL 	= "";
	public static final String DBCONF_USER			= "";
	public static final String DBCONF_DRIVER_CLASS	= "";
	public static final String DBCONF_PWD			= "";

	@Override
	public void removeUserGroup(int groupId) {
		// Ids of zero or below are ignored before a connection is taken. A missing group is only
		// logged, and a failure during fetch or delete is logged and swallowed, so the caller gets
		// no signal of the outcome.
		if (groupId<=0)
			return;
		Connection conn = this.getDBConnectionFromPool();
		if (conn==null)
			return;

		boolean rv = false;
		Exsynusrgroups grpRec = getUserGroupRecord(conn);

		try {
			// delete is only called after fetchByPk has reported that the row exists.
			rv = grpRec.fetchByPk(groupId);
			if (rv)
				grpRec.delete();
			else
				LoggingFW.log(30000, this, StringDecoder.decode("") + groupId + StringDecoder.decode(""));
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(conn);
		}
	}

	/*
	 * Creates the group record bound to the given connection
	 */
	protected Exsynusrgroups getUserGroupRecord(Connection conn) {
		return new Exsynusrgroups(conn);
	}

	/*
	 * Creates the user record bound to the given connection
	 */
	protected ExSynusers getUserRecord(Connection conn) {
		return new ExSynusers(conn);
	}

	@Override
	public UserBean fetchUserBean(String login) {
		// The login is checked against the allowed character set before getAllUsers puts it into
		// its query; a rejected login gives null, the same as an unknown one.
		if (!isValidLoginName(login)) {
			return null;
		}
		// -1 leaves the row limit off and false skips table setup; if several rows come back, the
		// first in query order is returned.
		List<UserBean> lstUsers = this.getAllUsers(false, -1, login);
		if (lstUsers == null || lstUsers.size() == 0)
			return null;
		else
			return lstUsers.get(0);
	}

	@Override
	public boolean save() {
		// Each add, modify and remove call writes to the database straight away, so nothing is
		// pending and this always reports success.
		return true;
	}

	@Override
	public void modifyUser(DefaultUserHolder user) {
		Connection conn = this.getDBConnectionFromPool();
		if (conn==null)
			return;

		boolean rv = false;
		// The lookup uses the lowercased login, matching how addUser stores LOGINEMAIL, so a
		// holder with login "AB_1" updates the row "ab_1". When no row matches, nothing is written
		// and nothing is logged.
		ExSynusers exUsers = getUserRecord(conn);

		try {
			rv = exUsers.fetchByPk(user.getLogin().toLowerCase());
			if (rv) {
				// Every listed column is overwritten from the holder, including password and group
				// id, so the holder must be fully populated or its defaults replace the stored
				// values.
				exUsers.setALLOWEDIP(user.getAllowedIPAddresses());
				exUsers.setDISKQUOTA(user.getDiskQuota());
				exUsers.setDRDAYS(user.getDaysForDeleteRetention());
				exUsers.setFULLNAME(user.getFullName());
				exUsers.setNUMVER(user.getNumVersionsToKeep());
				exUsers.setPASSWORD(user.getPassword());
				exUsers.setREPPATH(user.getRepositoryPath());
				// Two markers are written here, the first for active users; toUserHolder and
				// getAllUsers read null or that first marker back as active.
				exUsers.setISACTIVE(user.isActive() ? "" : StringDecoder.decode(""));
				exUsers.setSELFILTER(user.getSelFilter());
				exUsers.setBANDWIDTH(user.getRequiredBandwidthInKBPS());
				exUsers.setREPORTRECIPIENT(user.getReportRecipient());
				exUsers.setGROUPID(user.getGroupId());
				exUsers.post();
			}
		} catch (Throwable e) {
			// The exception is logged without its message and not rethrown.
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(conn);
		}
	}

	@Override
	public int getTotalUserCount() {
		// A record with no connection is built only to read the table name, so the count query
		// targets the same table as the record classes.
		String tableName = new ExSynusers().getTableName();
		String sql = StringDecoder.decode("") + tableName;

		Connection conn = this.getDBConnectionFromPool();
		if (conn==null)
			return 0;

		int count = 0;
		Statement stmt;
		ResultSet rs;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			// The count is the first column of the first row; no row, a failed query or no
			// available connection all give 0.
			if (rs.next())
				count = rs.getInt(1);
			// The statement and result set are closed only when the query succeeds; the connection
			// goes back to the pool in finally either way.
			rs.close();
			stmt.close();
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			count = 0;
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(conn);
		}

		return count;
	}

	/*
	 * Creates the user collection bound to the given connection
	 */
	protected DefaultSynusersDao getUserRecordCollection(Connection conn) {
		return new DefaultSynusersDao(conn);
	}

	@Override
	public boolean isUserValid(String login, String password, String clientIpAddress) {
		// Credentials are checked by fetchUserHolder; with a null password that method returns the
		// user without checking them.
		DefaultUserHolder user = fetchUserHolder(login, password);
		if (user == null)
			return false;
		// A null or empty allowed-IP list puts no limit on the client address; otherwise
		// SecurityManager.searchForAllowedIP decides from the stored list and the client address.
		if (user.getAllowedIPAddresses()!=null && user.getAllowedIPAddresses().length()!=0) {
			boolean rv = com.velronia.sradef.config.SecurityManager.searchForAllowedIP(user.getAllowedIPAddresses(), clientIpAddress);
			return rv;
		} else
			return true;
	}

	/*
	 * Creates the group collection bound to the given connection
	 */
	protected SynusrgroupsConnectedDao getUserGroupsCollection(Connection conn) {
		return new SynusrgroupsConnectedDao(conn);
	}

	protected void returnDBConnectionToPool(Connection conn) {
		// Callers run this in finally blocks, so a connection goes back to the pool even when a
		// query throws.
		DbConnectionPool.getSharedInstance().returnConnection(conn);
	}

	private DefaultUserHolder toUserHolder(String login, ExSynusers exUsers) {
		// The retention default comes from the sync settings and is used only when the DRDAYS
		// column is null.
		int defret = new SyncSettings().getIntProperty("");

		DefaultUserHolder user = new DefaultUserHolder();

		user.setAllowedIPAddresses(exUsers.getALLOWEDIP());
		// Null columns are mapped to defaults: no creation date gives 0, no retention gives
		// defret, no version count gives 0 and no filter gives an empty string. For example, a row
		// with NUMVER null and DRDAYS 7 yields 0 versions and 7 days.
		user.setCreationDate(exUsers.getCREATEDON()==null? 0: exUsers.getCREATEDON().getTime());
		user.setDaysForDeleteRetention(exUsers.getDRDAYS()==null? defret: exUsers.getDRDAYS());
		user.setDiskQuota(exUsers.getDISKQUOTA());
		user.setFullName(exUsers.getFULLNAME());
		// The login is the lowercased key passed in by fetchUserHolder, not a column read from the
		// row.
		user.setLogin(login);
		user.setNumVersionsToKeep(exUsers.getNUMVER()==null? 0: exUsers.getNUMVER());
		user.setPassword(exUsers.getPASSWORD());
		user.setRepositoryPath(exUsers.getREPPATH());
		user.setRequiredBandwidthInKBPS(exUsers.getBANDWIDTH());
		// This comparison ignores case, whereas getAllUsers compares the same column with case.
		user.setActive(exUsers.getISACTIVE()==null||exUsers.getISACTIVE().equalsIgnoreCase(""));
		user.setSelFilter(exUsers.getSELFILTER()==null? "": exUsers.getSELFILTER());
		user.setReportRecipient(exUsers.getREPORTRECIPIENT());
		user.setGroupId(exUsers.getGROUPID());
		
		return user;
	}

	@Override
	public DefaultUserGroupHolder fetchUserGroup(String login, String password) {
		Connection conn = this.getDBConnectionFromPool();
		if (conn==null)
			return null;

		Exsynusrgroups grpRec = getUserGroupRecord(conn);
		DefaultUserGroupHolder grpHolder;
		try {
			// The group is found by a two-argument fetchByPk on the login and password. A miss, an
			// SQL error or any other failure gives null.
			boolean rv = grpRec.fetchByPk(login, password);	
			// Returning from inside try still runs finally, so the connection is handed back on
			// this path too.
			if (!rv) 
				return null;
			grpHolder = new DefaultUserGroupHolder();
			grpHolder.setGroupId(grpRec.getGROUPID());
			grpHolder.setGroupName(grpRec.getGROUPNAME());
			grpHolder.setManagerEmail(grpRec.getMGREMAIL());
			grpHolder.setPassword(grpRec.getMGRPASSWORD());
			grpHolder.setRepTime(grpRec.getREPTIME());
			return grpHolder;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return null;
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return null;
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(conn);
		}
	}

	/**
	 * Builds one UserBean per row matched by a query made of decoded fragments, an optional row
	 * limit and an optional login filter. Besides its columns, each bean gets a profile count and
	 * disk usage computed from the user's repository, so the cost grows with the number of users
	 * and their data.
	 */
	public List<UserBean> getAllUsers(boolean createTable, int maxCount, String partialLogin) {
		Connection conn = this.getDBConnectionFromPool();
		if (conn==null)
			return null;
		List<UserBean> lstUserBeans = new ArrayList<UserBean>();
		// When asked, the user table is patched and the group table created before the query, so a
		// fresh database can be read on first use.
		if (createTable) {
			
			new ExSynusers(conn).patchDB();
			new Exsynusrgroups(conn).createTableIfNecessary();
		}
		DefaultSynusersDao dao = getUserRecordCollection(conn);
		try {
			// A null partialLogin drops the login clause. A negative maxCount, such as the -1
			// passed by getAllUsers(), drops the limit clause, while 0 still adds one.
			String strPartial = partialLogin==null ? "": StringDecoder.decode("") + partialLogin + "";
			String strCount = maxCount>=0? StringDecoder.decode("") + maxCount: "";
			
			int recCount = dao.query(StringDecoder.decode("") + strCount + strPartial + StringDecoder.decode(""));
			// The loop reads getCurrent and advances with moveNext once per row that query
			// counted, so the count and the cursor stay in step.
			for (int i=0; i<recCount; i++) {
				// A holder that carries only login and repository path is enough for the profile
				// lookup and the usage computation below.
				DefaultUserHolder userHolder = new DefaultUserHolder();
				userHolder.setRepositoryPath(dao.getCurrent().getREPPATH());
				userHolder.setLogin(dao.getCurrent().getLOGINEMAIL());

				UserBean userBean= new UserBean();
				userBean.setFullName(dao.getCurrent().getFULLNAME());
				userBean.setLogin(dao.getCurrent().getLOGINEMAIL());
				userBean.setRepositoryPath(dao.getCurrent().getREPPATH());
				userBean.setProfileCount(userHolder.getProfiles(true).size());
				// Null NUMVER and DRDAYS become 0 here, unlike toUserHolder, which uses the
				// configured retention default for DRDAYS.
				userBean.setNumVersionsToKeep(dao.getCurrent().getNUMVER()==null? 0: dao.getCurrent().getNUMVER());
				userBean.setDiskQuotaString(dao.getCurrent().getDISKQUOTA());
				userBean.setDiskUsed(new RepositoryMetaUpdater().computeUserUsage(userHolder));
				userBean.setDaysForDeleteRetention(dao.getCurrent().getDRDAYS()==null? 0: dao.getCurrent().getDRDAYS());
				userBean.setPassword(dao.getCurrent().getPASSWORD());
				userBean.setActive(dao.getCurrent().getISACTIVE()==null || dao.getCurrent().getISACTIVE().equals(""));
				userBean.setSelFilter(dao.getCurrent().getSELFILTER());
				userBean.setBandwidth(dao.getCurrent().getBANDWIDTH());
				userBean.setReportRecipient(dao.getCurrent().getREPORTRECIPIENT());
				userBean.setGroupId(dao.getCurrent().getGROUPID());

				lstUserBeans.add(userBean);
				dao.moveNext();
			}
		} catch (Throwable e) {
			// A failure part-way through is logged and the beans gathered so far are still
			// returned; null is returned only when no connection was available.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(conn);
		}
		return lstUserBeans;
	}

	@Override
	public DefaultUserGroupHolder fetchUserGroup(int groupId) {
		Connection conn = this.getDBConnectionFromPool();
		if (conn==null)
			return null;

		Exsynusrgroups grpRec = getUserGroupRecord(conn);
		DefaultUserGroupHolder grpHolder;
		try {
			// The mapping is the same as in the login-based lookup, except that the holder's id is
			// the one passed in rather than the column value.
			boolean rv = grpRec.fetchByPk(Integer.valueOf(groupId));	
			if (!rv) 
				return null;
			grpHolder = new DefaultUserGroupHolder();
			grpHolder.setGroupId(groupId);
			grpHolder.setGroupName(grpRec.getGROUPNAME());
			grpHolder.setManagerEmail(grpRec.getMGREMAIL());
			grpHolder.setPassword(grpRec.getMGRPASSWORD());
			grpHolder.setRepTime(grpRec.getREPTIME());
			return grpHolder;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return null;
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return null;
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(conn);
		}
	}

	/**
	 * Note that the connection must be returned to the pool by the caller   
	 */
	protected Connection getDBConnectionFromPool() {
		try {
			// Null is returned both when no shared pool exists and when the pool throws, and every
			// caller here checks for null before using the connection.
			if (DbConnectionPool.getSharedInstance() == null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return null;
			}	
			return DbConnectionPool.getSharedInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		}
		return null;
	}

	@Override
	public void addUserGroup(DefaultUserGroupHolder holder) {
		Connection conn = this.getDBConnectionFromPool();
		if (conn==null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}

		// Group ids must be positive, matching removeUserGroup, which ignores ids of zero or
		// below.
		if (holder==null || holder.getGroupId()<=0)
			return;
		Exsynusrgroups syngrp = getUserGroupRecord(conn);
		syngrp.setGROUPID(holder.getGroupId());
		syngrp.setGROUPNAME(holder.getGroupName());
		syngrp.setMGREMAIL(holder.getManagerEmail());
		syngrp.setMGRPASSWORD(holder.getPassword());

		// Only a four-character report time is stored; for example "1230" is kept, while "123" or
		// a null value is stored as null.
		if (holder.getRepTime()!=null && holder.getRepTime().length()==4) 
			syngrp.setREPTIME(holder.getRepTime());
		else
			syngrp.setREPTIME(null);
		try {
			// A failed insert is logged with its message and not rethrown.
			syngrp.insert();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(conn);
		}
	}
	
	@Override
	public File getAbsoluteFile(String userLogin, String projectId, String repositoryName, String fileName, SMFileType fileType) {
		// The user is fetched with a null password, so no credential check happens here; only
		// whether the login exists matters.
		DefaultUserHolder userHolder = fetchUserHolder(userLogin, null);
		if (userHolder == null)
			return null;

		// Project id and repository name are checked with NameValidator before they are joined
		// into a path.
		if (!NameValidator.isValidName(projectId)) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + projectId + StringDecoder.decode(""));
			return null;
		}

		if (!NameValidator.isValidName(repositoryName)) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + repositoryName + StringDecoder.decode(""));
			return null;
		}

		fileName = SyncResponse.normalizePath(fileName, 1);
		File repositoryPath = null;

		// Dynamic files are resolved by the project manager from the repository name and file name
		if (fileType == SMFileType.dynamic) {
			return ProjectManager.getInstance().resolveFile(userLogin, repositoryName, fileName);
		}

		// A directory registered for this user and project takes precedence over the user's repository
		if (( repositoryPath = RepositoryExceptionStore.getInstance().getDirectory(userLogin, projectId))!=null) {
			// Here the path is the registered directory, then the repository name, then the file
			// name, without the project id, since the directory was looked up for that user and
			// project.
			File targetFile = new File(repositoryPath, repositoryName + CommonUtil.PATH_SEPARATOR + fileName);
			// The containment check runs on the joined path before resolution. For example, a
			// fileName that normalizes to ../../x lifts the target above repositoryPath, and the
			// call returns null.
			if (!isWithinDirectory(repositoryPath, targetFile)) {
				LoggingFW.log(40000, this, "Invalid file name: " + fileName);
				return null;
			}
			return new File(ConfigPathResolver.getInstance().resolvePath(targetFile.getPath(), ConfigPathResolver.FLAG_NONE));
		}

		// The user's repository is created on demand; if it still does not exist afterwards
		// because mkdirs failed, the lookup ends with null.
		File path = userHolder.getFullRepositoryPath();
		if (!path.exists())
			path.mkdirs();
		if (!path.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + path.getAbsolutePath() + StringDecoder.decode(""));
			return null;
		}

		// Under the user's repository, the layout is project id, then repository name, then file
		// name.
		File targetFile = new File(path, "" + CommonUtil.PATH_SEPARATOR +  projectId + CommonUtil.PATH_SEPARATOR + repositoryName + CommonUtil.PATH_SEPARATOR + fileName);
		if (!isWithinDirectory(path, targetFile)) {
			LoggingFW.log(40000, this, "Invalid file name: " + fileName);
			return null;
		}
		// Only a target that passed the check is handed to ConfigPathResolver with FLAG_NONE, and
		// its result becomes the returned file.
		return new File(ConfigPathResolver.getInstance().resolvePath(targetFile.getPath(), ConfigPathResolver.FLAG_NONE));
	}

	private static boolean isWithinDirectory(File base, File target) {
		try {
			// Both paths are made absolute and normalized, so . and .. segments are collapsed
			// before the prefix test. Path.startsWith compares whole name elements, so /data/u
			// does not contain /data/user2. A malformed path raises InvalidPathException and
			// counts as outside.
			Path basePath = base.toPath().toAbsolutePath().normalize();
			Path targetPath = target.toPath().toAbsolutePath().normalize();
			return targetPath.startsWith(basePath);
		} catch (InvalidPathException e) {
			return false;
		}
	}
	
	@Override
	public List<UserGroupBean> getUserGroupHolders(boolean computeStat) {

		Connection conn = this.getDBConnectionFromPool();
		if (conn==null)
			return null;

		List<UserGroupBean> lstHolders = new ArrayList<UserGroupBean>();

		SynusrgroupsConnectedDao grpCollection = getUserGroupsCollection(conn);
		try {
			// Groups are read with current and next, once per counted row; a failure part-way
			// through keeps the groups read so far.
			int recCount = grpCollection.query(StringDecoder.decode(""));
			for (int i=0; i<recCount; i++) {
				UserGroupBean grpBean = new UserGroupBean();
				grpBean.setGroupId(grpCollection.current().getGROUPID());
				grpBean.setGroupName(grpCollection.current().getGROUPNAME());
				grpBean.setMgrEmail(grpCollection.current().getMGREMAIL());
				grpBean.setMgrPassword(grpCollection.current().getMGRPASSWORD());
				grpBean.setRepTime(grpCollection.current().getREPTIME());
				lstHolders.add(grpBean);
				grpCollection.next();
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(conn);
		}

		// User counts are computed only when computeStat is set, and only after the connection has
		// been returned; getHtmlOptions passes false.
		if (computeStat)
			DefaultUserGroupManager.computeUserCount(lstHolders);

		return lstHolders;
	}


	@Override
	public void reload() {
		// No action required
	}

	@Override
	public void setDiskUsage(String login, long diskUsage) {
		// Null or empty logins are ignored. Otherwise only DISKUSED of the lowercased login's row
		// changes, and a missing row is only logged.
		if (login == null || login.length() == 0)
			return;
		Connection conn = this.getDBConnectionFromPool();
		if (conn==null)
			return;

		boolean rv = false;
		ExSynusers exUsers = getUserRecord(conn);
		try {
			rv = exUsers.fetchByPk(login.toLowerCase());
			if (rv) {
				exUsers.setDISKUSED(diskUsage);
				exUsers.post();
			} else {
				LoggingFW.log(30000, this, StringDecoder.decode("") + login + StringDecoder.decode(""));
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(conn);
		}
	}

	@Override
	public Set<String> getAllRepositories() {
		Connection conn = this.getDBConnectionFromPool();
		if (conn==null)
			return null;

		// The HashSet keeps each repository path once, even when several users share it. An SQL
		// failure leaves the paths collected so far, and null comes back only when no connection
		// is available.
		Set<String> setOfRepositories = new HashSet<String>();

		DefaultSynusersDao userColl = getUserRecordCollection(conn);
		try {
			int recCount = userColl.loadAll();
			for (int i=0; i<recCount; i++) {
				setOfRepositories.add(userColl.getCurrent().getREPPATH());
				userColl.moveNext();
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(conn);
		}


		return setOfRepositories;
	}

	@Override
	public List<UserBean> getAllUsers(int maxCount) {
		// false is passed on by the two-argument overload as createTable, with no login filter.
		return getAllUsers(false, maxCount);

	}

	@Override
	public DefaultUserHolder fetchUserHolder(String login, String password) {
		DefaultUserHolder user = null;
		Connection conn = this.getDBConnectionFromPool();
		if (conn==null)
			return null;
		// A null login exits before the try whose finally returns the connection, so the
		// connection is returned here explicitly.
		if (login==null) {
			returnDBConnectionToPool(conn);
			return user;
		}
		ExSynusers exUsers = getUserRecord(conn);
		try {
			// Lowercasing matches the key written by addUser.
			login = login.toLowerCase();
			boolean rv = exUsers.fetchByPk(login);	
			if (!rv) 
				return user;
			// toUserHolder runs before any password check, so the holder is built even for
			// attempts that end in null.
			user = toUserHolder(login, exUsers);
			// A null password returns the user with no credential check. Otherwise the checks run
			// in this order: the user is returned if AuthManager.authenticate accepts the pair; it
			// is returned if the stored password is empty and resolveUser gives a non-null result;
			// null comes back if the stored password differs from the supplied one.
			if (password==null)
				return user;
			else if (AuthManager.getInstance().authenticate(login, password))
				return user;

			// An empty stored password is accepted only if the authenticator accepts the credentials
			if (exUsers.getPASSWORD().equals("") && AuthManager.getInstance().resolveUser(login, password, "", "") != null)
				return user;
			else if (!exUsers.getPASSWORD().equals(password))
				return null;

		} catch (SQLException e) {
			// Any failure, SQL or otherwise, gives null, the same answer as a wrong password or an
			// unknown login.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return null;
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return null;
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(conn);
		}

		// Reached only when the stored password equals the supplied one after both AuthManager
		// checks declined.
		return user;
	}


	@Override
	public void removeUser(String login) {
		if (login == null || login.length() == 0)
			return;
		Connection conn = this.getDBConnectionFromPool();
		if (conn==null)
		    return;
		// fetchUserHolder takes its own pooled connection while conn is still held, so this call
		// needs two at once. The repository directory is deleted recursively before the row; an
		// unknown login is logged, and the row delete is still attempted.
		DefaultUserHolder userHolder = fetchUserHolder(login, null);
		if (userHolder == null)
			LoggingFW.log(40000, this, StringDecoder.decode("") + login + StringDecoder.decode(""));
		else {
			File repositoryPath = userHolder.getFullRepositoryPath();
			CommonUtil.deleteRecursively(repositoryPath);
		}

		ExSynusers exUsers = getUserRecord(conn);

		try {
			boolean rv = exUsers.fetchByPk(login.toLowerCase());
			if (rv) {
				exUsers.delete();
			} else {
				LoggingFW.log(30000, this, StringDecoder.decode("") + login + StringDecoder.decode(""));
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(conn);
		}

	}

	private boolean isValidLoginName(String login) {
		// Accepts only letters, digits, @, ., - and _; Character.isLetterOrDigit also admits
		// non-ASCII letters. For example, "ab.c-1@d" passes and "ab c" fails at the space. An
		// empty login has nothing to reject and passes.
		char[] chArray = login.toCharArray();
		int i = 0;
		for (char ch: chArray) {
			if (Character.isLetterOrDigit(ch) || ch == '@' || ch == '.' || ch == '-' || ch == '_') {
				i++;
				continue;
			} else {
				return false;
			}
		}
		// i counts accepted characters, so reaching here means every character passed.
		if (i == login.length())
			return true;
		else
			return false;

	}

	@Override
	public void modifyUserGroup(DefaultUserGroupHolder user) {
		Connection conn = this.getDBConnectionFromPool();
		if (conn==null)
			return;

		boolean rv = false;
		// The group is found by id. Unlike addUserGroup, the report time is written without the
		// four-character check.
		Exsynusrgroups exUserGroups = getUserGroupRecord(conn);
		try {
			rv = exUserGroups.fetchByPk(user.getGroupId());
			if (rv) {
				exUserGroups.setGROUPNAME(user.getGroupName());
				exUserGroups.setMGREMAIL(user.getManagerEmail());
				exUserGroups.setMGRPASSWORD(user.getPassword());
				exUserGroups.setREPTIME(user.getRepTime());
				exUserGroups.post();
			}
		} catch (Throwable e) {	// Regardless of what happens, return the connection to the pool
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(conn);
		}
		
	}

	@Override
	public List<UserBean> getAllUsers() {
		return getAllUsers(false, -1);
	}

	@Override
	public String getPersistentType() {
		return "";
	}

	@Override
	public String getHtmlOptions(int selectedGroupId) {
		StringBuffer sb = new StringBuffer();
		// Groups come without user counts; a null list, meaning no connection, yields an empty
		// string.
		List<UserGroupBean> lst = this.getUserGroupHolders(false);
		Comparator<UserGroupBean> comparator = new Comparator<UserGroupBean>() {
			@Override
			public int compare(UserGroupBean o1, UserGroupBean o2) {
				return o1.getGroupName().compareTo(o2.getGroupName());
			}
		};
		
		if (lst == null)
			return "";
		// Groups are sorted by name with String.compareTo, so the order depends on case and
		// compares UTF-16 code units.
		Collections.sort(lst, comparator);
		String selectedStr = "";
		for (UserGroupBean b: lst) {
			// The selection marker is added only for the group whose id equals selectedGroupId;
			// with an id that no group has, none is marked.
			if (selectedGroupId == b.getGroupId())
				selectedStr = StringDecoder.decode("");
			else
				selectedStr = "";
			// Each group produces one line ending in CR LF, built from decoded fragments around
			// the id, the marker and the name.
			sb.append(StringDecoder.decode("")).append(b.getGroupId()).append("").append(selectedStr).append(StringDecoder.decode("")).append(b.getGroupName()).append(StringDecoder.decode("")).append("\r\n");
		}
		return sb.toString();
	}

	@Override
	public boolean isAcceptable(String login, String password, String clientIPAddr, String repositoryPath, String clientOSUserName,
			StringBuffer clientComputerName) {
		// The result depends only on fetchUserHolder finding the login and accepting the password;
		// isUserValid is the method that also applies the allowed-IP list.
		DefaultUserHolder user = fetchUserHolder(login, password);
		if (user == null)
			return false;
		return true;
	}

	public List<UserBean> getAllUsers(boolean filter, int maxCount) {
		// A null partialLogin means no login filter.
		return this.getAllUsers(filter, maxCount, null);
	}

	@Override
	public void addUserProfile(String login, String profileName) {
	}

	@Override
	public void addUser(DefaultUserHolder holder) {
		Connection conn = this.getDBConnectionFromPool();
		if (conn==null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}

		ExSynusers exUser = getUserRecord(conn);

		// The creation time is set to now and the login is lowercased, so later lookups in any
		// case find the row.
		exUser.setCREATEDON(new java.sql.Timestamp(System.currentTimeMillis()));
		exUser.setDISKQUOTA(holder.getDiskQuota());
		exUser.setDRDAYS(holder.getDaysForDeleteRetention());
		exUser.setFULLNAME(holder.getFullName());
		exUser.setLOGINEMAIL(holder.getLogin().toLowerCase());
		exUser.setNUMVER(holder.getNumVersionsToKeep());
		exUser.setPASSWORD(holder.getPassword());
		exUser.setREPPATH(holder.getRepositoryPath());
		// ISACTIVE, ALLOWEDIP, SELFILTER, BANDWIDTH and REPORTRECIPIENT are not set here; a null
		// ISACTIVE reads back as active, and modifyUser writes the others.
		exUser.setGROUPID(holder.getGroupId());
		try {
			// A failed insert is logged with its message and not rethrown.
			exUser.insert();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} finally {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			returnDBConnectionToPool(conn);
		}
	}

}
