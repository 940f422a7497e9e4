/*
 * Handles the administrator pages for users, user groups, backup profiles, retention data and
 * cloud shares, one action per request. dealWithIt reads the action parameter and calls one
 * private method, which reads request parameters and works through the user, group, replication
 * and cloud manager singletons. Most actions end in a view method such as showUserList,
 * showProfileList, showGroupList or showRestorePage, which sets request attributes and forwards to
 * a JSP. Changes to users and groups reach storage only when save() follows addUser, modifyUser or
 * removeUser. The session holds a PendingTask from createProfile and a cloud profile name from
 * showRestorePage between requests, and some actions start background threads that outlive the
 * request.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.filecloud.FileCloudFactory;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.SimpleLoginHandler;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.bean.ActiveClientBean;
import com.velronia.syncrify.bean.Brander;
import com.velronia.syncrify.bean.DeleteRetentionCleanBean;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.bean.UserGroupBean;
import com.velronia.syncrify.bean.UserProfileBean;
import com.velronia.syncrify.repository.RepositoryResolver;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.cloud.SnapshotSummaryWriter;
import com.velronia.syncrify.cloud.CloudBackupProfile;
import com.velronia.syncrify.cloud.CloudManager;
import com.velronia.syncrify.d.ActiveClientRegistry;
import com.velronia.syncrify.connection.ClientConnection;
import com.velronia.syncrify.replication.ReplicationManager;
import com.velronia.syncrify.users.DefaultUserGroupHolder;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserGroupManager;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.UserBandwidthFixer;
import com.velronia.syncrify.util.PendingTask;
import com.velronia.syncrify.util.AdminNotifier;
import com.velronia.syncrify.util.LoginThrottle;
import com.velronia.syncrify.util.NotificationTemplates;
import com.velronia.syncrify.util.RepositoryExceptionStore;
import com.velronia.syncrify.util.RepositoryMetaUpdater;
import com.velronia.syncrify.util.RepositoryStats;
import com.velronia.syncrify.util.RemotePasswordMonitor;
import com.velronia.syncrify.util.ReportSender;
import com.velronia.syncrify.util.ProbeFileLocator;
import com.velronia.syncrify.util.ReadOnlyFlag;
import com.velronia.syncrify.util.FilterRules;
import com.velronia.syncrify.util.SyncSettings;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class UserHandler extends SyncrifyHandler {
	private static final String emptyText = "";
	private static final String emptyMarker = "";
	/**
	 * Looks up the user named by the login parameter and, if found, asks
	 * RepositoryMetaUpdater.updateUserAsync to recompute that user's repository data. Both
	 * branches set a message attribute and end in showUserList, so the list page is drawn whether
	 * or not the login exists.
	 */
	private void refreshUsage() {
		final String login = request.getParameter(StringDecoder.decode(""));
		final UserManager mgr = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder user;
		if ((user = mgr.fetchUserHolder(login, null)) != null) {
			final RepositoryMetaUpdater su = new RepositoryMetaUpdater();
			su.updateUserAsync(user, false);
			final String messageText = StringDecoder.decode("");
			request.setAttribute(StringDecoder.decode(""), messageText);
			showUserList();
		} else {
			// A missing login is only logged at level 40000 and reported on the list page, not
			// shown as an error page.
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			final String messageText = StringDecoder.decode("");
			request.setAttribute(StringDecoder.decode(""), messageText);
			showUserList();
		}
	}
	/**
	 * Shows how many failed attempts LoginThrottle has counted for one user and profile. An
	 * unknown login ends in displayError and nothing is counted.
	 */
	private void computeUserStat() {
		final String login = request.getParameter(StringDecoder.decode(""));
		final String profile = request.getParameter("");
		DefaultUserHolder userHolder;
		if ((userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, null)) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		final LoginThrottle throttle = LoginThrottle.getInstance();
		final int count = throttle.getFailureCount(userHolder, profile);
		// The count is stored as text, so a count of 3 reaches the JSP as "3".
		request.setAttribute(StringDecoder.decode(""), count + "");
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Previews what a retention cleanup would remove for one user without deleting files: it runs
	 * the cleanup with false, logs and shows the file count and byte total, then draws the
	 * retention page. A missing login parameter falls back to the user list, and an unknown login
	 * to an error page.
	 */
	private void showRetentionPreview() {
		final String login;
		if ((login = request.getParameter(StringDecoder.decode(""))) == null) {
			showUserList();
			return;
		}
		/* we should always find him, but let's be on the safe side */
		if (UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, null) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		final FilterRules rMgr = new FilterRules(login);
		// deleteEntries gets a fixed argument here, while showDeleteRetention passes it a day
		// count parsed from the request.
		rMgr.deleteEntries(7654321);
		// cleanup(false) only collects the totals; purgeRetainedFiles calls cleanup(true) on the
		// same FilterRules type.
		final DeleteRetentionCleanBean info = rMgr.cleanup(false);
		// The byte total is logged twice, once through formatBytes and once through
		// formatBytesDetailed; the page message built next uses only the short form.
		LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(info.getTotalFiles()).append(StringDecoder.decode("")).append(CommonUtil.formatBytes(info.getTotalBytes())).append(StringDecoder.decode("")).append(CommonUtil.formatBytesDetailed(info.getTotalBytes()))
				.append(StringDecoder.decode("")).toString());
		request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(info.getTotalFiles()).append(StringDecoder.decode("")).append(CommonUtil.formatBytes(info.getTotalBytes())).toString());
		// showDeleteRetention reads the same login parameter again and renders the list, so this
		// method draws no page of its own.
		showDeleteRetention();
	}
	/**
	 * Builds four parallel text buffers (profile names, non-versioned, versioned and delta sizes)
	 * plus a summed savings figure for the profile list. It sorts a copy, so the caller's list
	 * keeps its order.
	 */
	private void setProfileAttributes(final List<UserProfileBean> userProfiles) {
		final List<UserProfileBean> profileList = new ArrayList<UserProfileBean>();
		profileList.addAll(userProfiles);
		Collections.sort(profileList);
		final StringBuffer sb = new StringBuffer();
		final StringBuffer nvf = new StringBuffer();
		final StringBuffer vf = new StringBuffer();
		final StringBuffer df = new StringBuffer();
		int count = 0;
		long totalSavings = 0;
		// The listing cap comes from a system property; text that is not a number gives 25.
		final int maxListing = CommonUtil.parseIntOrDefault(System.getProperty("", StringDecoder.decode("")), 25);
		// The cap is checked after an entry is appended, so 30 profiles with a cap of 25 give
		// exactly 25 entries, and a cap of 0 or less still gives one. totalSavings covers only the
		// entries that were appended.
		for(final UserProfileBean profile : profileList) {
			sb.append("").append(profile.getProfileName()).append(StringDecoder.decode(""));
			nvf.append("").append(profile.getNonVersionedSizeStr()).append(StringDecoder.decode(""));
			vf.append("").append(profile.getVersionedSizeStr()).append(StringDecoder.decode(""));
			df.append("").append(profile.getDeltaSizeStr()).append(StringDecoder.decode(""));
			count++;
			totalSavings += profile.getTotalSavingsAsBytes();
			if (count >= maxListing) {
				break;
			}
		}
		request.setAttribute(StringDecoder.decode(""), sb);
		request.setAttribute(StringDecoder.decode(""), nvf);
		request.setAttribute(StringDecoder.decode(""), vf);
		request.setAttribute(StringDecoder.decode(""), df);
		request.setAttribute(StringDecoder.decode(""), CommonUtil.formatBytes(totalSavings));
		// The extra attribute is set only when at least one profile was listed, so an empty list
		// leaves it unset.
		if (count > 0) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
	}
	/**
	 * Removes the user named by the login parameter and redraws the list. It is refused while the
	 * replication state is 1, in which case only a message is shown.
	 */
	private void deleteUser() {
		/* user should not be allowed to do this operation when system is in inactive state */
		if (ReplicationManager.getInstance().getActiveState() == 1) {
			request.setAttribute(StringDecoder.decode(""), getMessageText());
			showUserList();
			return;
		}
		final String login = request.getParameter(StringDecoder.decode(""));
		final UserManager mgr = UserManagerFactory.getInstance().createUserManager();
		mgr.removeUser(login);
		// removeUser changes only the manager's data; save() is what persists the removal.
		mgr.save();
		showUserList();
	}
	/**
	 * Shows the retention entries of one user and, when the request carries a day count, first
	 * deletes entries with that count. A missing login parameter leads back to the user list and
	 * an unknown login to an error page.
	 */
	private void showDeleteRetention() {
		/* The parameter in the request will tell us which user's delete retention we need to manage */
		final String login;
		if ((login = request.getParameter(StringDecoder.decode(""))) == null) {
			showUserList();
			return;
		}
		DefaultUserHolder user;
		if ((user = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, null)) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		final FilterRules rMgr = new FilterRules(login);
		String deleteDate;
		if ((deleteDate = request.getParameter(StringDecoder.decode(""))) != null) {
			final int days;
			// Text that is not a number parses to 0, as does "0", and both skip the deletion; "30"
			// calls deleteEntries(30) before the list is read.
			if ((days = CommonUtil.parseIntOrDefault(deleteDate, 0)) != 0) {
				rMgr.deleteEntries(days);
			}
		}
		// The list is read before close(), and the user's name and configured retention days are
		// set as attributes next to it.
		final List<?> list = rMgr.listEntries(true);
		request.setAttribute(StringDecoder.decode(""), list);
		request.setAttribute(StringDecoder.decode(""), user.getFullName());
		request.setAttribute(StringDecoder.decode(""), user.getDaysForDeleteRetention() + "");
		rMgr.close();
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Draws the user list for one group, together with the per-user size buffers, the group
	 * drop-down and settings values. It is the fallback view for most actions and for an unknown
	 * action.
	 */
	private void showUserList() {
		// When no user slot is left, hasUserSlot is false and the attribute gets a value other
		// than the empty text.
		if (hasUserSlot()) {
			request.setAttribute(StringDecoder.decode(""), "");
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		int groupId;
		// Without a group parameter, a settings value of 1 selects -1 (users of all groups, as the
		// fallback below uses it) and anything else selects group 0. A group parameter that is not
		// a number also gives 0.
		if (request.getParameter(StringDecoder.decode("")) == null) {
			if (new SyncSettings().getIntProperty("") == 1) {
				groupId = -1;
			} else {
				groupId = 0;
			}
		} else {
			groupId = CommonUtil.parseIntOrDefault(request.getParameter(StringDecoder.decode("")), 0);
		}
		List<UserBean> list = UserManagerFactory.getInstance().createUserManager().getAllUsers(groupId);
		// A null list from the manager is replaced by an empty one, so the size checks below never
		// see null.
		if (list == null) {
			list = new ArrayList<UserBean>();
		}
		/* nothing in the default group, fall back to the users of all groups */
		if (list.size() == 0 && groupId == 0) {
			if (request.getAttribute(StringDecoder.decode("")) == null) {
				/* Don't overwrite anything that might have been set earlier */
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			// If the fallback finds users, groupId becomes -1 so the group drop-down built below
			// selects all groups and matches the list shown.
			list = UserManagerFactory.getInstance().createUserManager().getAllUsers(-1);
			if (list.size() > 0) {
				groupId = -1;
			}
		}
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute("", list);
		setUserAttributes(list);
		UserGroupManager uMgr = UserManagerFactory.getInstance().createUserGroupManager();
		request.setAttribute(StringDecoder.decode(""), uMgr.getHtmlOptions(groupId));
		String profileName;
		// The first config lookup wins unless it returns null or empty text; then a second key is
		// read.
		if ((profileName = AppConfig.getInstance().getStringValue("", "")) == null || profileName.isEmpty()) {
			profileName = AppConfig.getInstance().getStringValue("");
		}
		request.setAttribute("", profileName);
		final SyncSettings settings = new SyncSettings();
		request.setAttribute("", settings.getProperty(""));
		request.setAttribute(StringDecoder.decode(""), settings.getProperty(""));
		addBreadcrum(StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Runs the retention cleanup for real with cleanup(true) for the user named by the login
	 * parameter, then redraws the user list with a message. The missing and unknown login cases
	 * behave as in showRetentionPreview.
	 */
	private void purgeRetainedFiles() {
		final String login;
		if ((login = request.getParameter(StringDecoder.decode(""))) == null) {
			showUserList();
			return;
		}
		/* we should always find him, but let's be on the safe side */
		if (UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, null) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		final FilterRules rMgr = new FilterRules(login);
		rMgr.cleanup(true);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		showUserList();
	}
	/**
	 * Shows the status page of one profile: encryption, whether retention is on, a
	 * platform-specific value and a breadcrumb that includes the login. It stops early on the JRE
	 * warning page or on an error page when the user or the repository data cannot be loaded.
	 */
	private void showProfileStatus() {
		// do nothing if we have unsupported Java release
		if (displayJreUpgradeWarning()) {
			return;
		}
		PendingTask task = null;
		// createProfile stores a PendingTask in the session under this key; it is checked before
		// the profile status is shown.
		if ((task = (PendingTask) request.getSession().getAttribute("")) != null) {
			if (task.isCompleted()) {
				request.getSession().removeAttribute(""); /* remove so that if user hits refresh, he should not see this page again */
				task = null;
			} else {
				showPendingTaskOrHome();
			}
		}
		final String login = request.getParameter(StringDecoder.decode(""));
		DefaultUserHolder userHolder;
		if ((userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, null)) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		final String profileName = request.getParameter("");
		final RepositoryMetaUpdater backupModule = new RepositoryMetaUpdater();
		// loadRepositoryStats returns null when the repository data cannot be read, which leads to
		// an error page.
		final RepositoryStats stats = backupModule.loadRepositoryStats(userHolder, profileName);
		if (stats == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		request.setAttribute("", stats.isEncrypted() + "");
		// Retention counts as on only when the user's retention days are above zero, so 0 gives
		// "false".
		request.setAttribute(StringDecoder.decode(""), (userHolder.getDaysForDeleteRetention() > 0) + "");
		// The platform family decides which of two values the JSP receives.
		if (PlatformDetector.isOsFamilyA()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), new BreadcrumbHolder(new StringBuilder(StringDecoder.decode("")).append(login).toString(), StringDecoder.decode(""),
				StringDecoder.decode("")), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	@Override
	protected void dealWithIt() {
		final String firstInstall = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "");
		final int state = new LicenseManager().getLicenseType();
		if (firstInstall == null || firstInstall.trim().length() == 0 || state == 0) {
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		/* set the top tab. It is used to highlight current tab in the header */
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		String param1st;
		// Every branch first checks param1st for null, so a request with no action falls through
		// to the final else.
		if ((param1st = request.getParameter(StringDecoder.decode(""))) != null && param1st.equals(StringDecoder.decode(""))) {
			addUser();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			deleteUser();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showProfiles();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showUserEditForm();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			disconnectActiveClients();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showUserProfiles();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showProfileList();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			deleteRepository();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showDeleteRetention();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showRetentionPreview();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			purgeRetainedFiles();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			refreshUsage();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			updateUserLimit();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			// The same method serves two actions: true sets the profile's read-only flag and false
			// clears it.
			setProfileEnabled(true);
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			setProfileEnabled(false);
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			// false removes a file entry from the profile's read-only list and true adds one.
			updateProfileList(false);
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			updateProfileList(true);
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			computeUserStat();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			runSqlQuery();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			updateUser();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showProfileStatus();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			createProfile();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showPendingTaskOrHome();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showRestorePage();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			updateProfileCloud();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			startCloudSync();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			// true raises the cloud share's frequency by one and false lowers it, but not below
			// zero.
			adjustVersions(true);
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			adjustVersions(false);
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			updateCloudConfig();
		} else if (param1st != null && param1st.equals("")) {
			showCloudState();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showUserDetails();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			loginAsUser();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showRepositoryPage();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showRepositoryOptions();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			runAsyncSync();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showGroupList();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			saveUserGroup();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showGroupDetails();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showGroupEditForm();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			assignUsersToGroup();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			deleteGroup();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showRepositoryPath();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			createUserRepository();
		} else if (param1st != null && param1st.equals(StringDecoder.decode(""))) {
			showProfileAccess();
		} else {
			showUserList();
		}
	}
	/**
	 * Flips the versioned flag of the cloud share found for the login and profile parameters and
	 * persists all shares. When no share matches, nothing changes and the restore page is drawn
	 * anyway.
	 */
	private void updateCloudConfig() {
		final String profileName = request.getParameter("");
		final String userLogin = request.getParameter(StringDecoder.decode(""));
		CloudBackupProfile share;
		if ((share = CloudManager.getInstance().findShare(userLogin, profileName)) != null) {
			share.setVersioned(!share.isVersioned());
			CloudManager.getInstance().saveShares();
		}
		showRestorePage();
	}
	/**
	 * Creates a user from the add form after checking the replication state, the license slot and
	 * every field. Field errors are gathered into one buffer so a single message lists all missing
	 * or bad fields. Only after the user is saved are the repository folder written to config and
	 * the welcome mail sent.
	 */
	private void addUser() {
		// user should not be allowed to do this operation when system is in inactive state
		if (ReplicationManager.getInstance().getActiveState() == 1) {
			request.setAttribute(StringDecoder.decode(""), getMessageText());
			showUserList();
			return;
		}
		// don't let users create more users than what are allowed by the product
		if (!hasUserSlot()) {
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		final String fullName = request.getParameter(StringDecoder.decode(""));
		String login = request.getParameter("");
		final String password = request.getParameter("");
		String repositoryFolder = request.getParameter(StringDecoder.decode(""));
		final String diskQuota = request.getParameter("");
		final int userGroupId = CommonUtil.parseIntOrDefault(request.getParameter(StringDecoder.decode("")), 0);
		// The login is trimmed before the checks and before the duplicate lookup, so " bob " and
		// "bob" count as the same login.
		if (login != null) {
			login = login.trim();
		}
		final StringBuffer error = new StringBuffer();
		if (fullName == null || fullName.trim().length() == 0) {
			error.append(StringDecoder.decode(""));
		}
		if (login == null || login.trim().length() == 0) {
			error.append(StringDecoder.decode(""));
		}
		if (password == null || password.trim().length() == 0) {
			error.append(StringDecoder.decode(""));
		}
		if (repositoryFolder == null || repositoryFolder.trim().length() == 0) {
			error.append(StringDecoder.decode(""));
		}
		final String quota;
		// A missing quota is stored as empty text, never as null.
		if (diskQuota == null) {
			quota = "";
		} else {
			quota = diskQuota;
		}
		/* convert the repository path to an absolute one */
		final StringBuffer fmtPath = new StringBuffer();
		if (repositoryFolder != null && repositoryFolder.length() > 0) {
			repositoryFolder = repositoryFolder.trim();
			// resolveRepositoryPath returns an absolute path or null; on null it has already put
			// the reason into fmtPath, which goes into the error text.
			repositoryFolder = resolveRepositoryPath(repositoryFolder, fmtPath);
			if (repositoryFolder == null) {
				error.append(StringDecoder.decode("")).append(fmtPath).append(StringDecoder.decode(""));
			}
		}
		/* the login must not be taken already */
		final UserManager userMgr = UserManagerFactory.getInstance().createUserManager();
		// The lookup runs even when the login is missing; an existing user with this login adds an
		// error.
		if (userMgr.fetchUserHolder(login, null) != null) {
			error.append(StringDecoder.decode(""));
		}
		if (error.length() > 0) {
			// send user back to the same page with feedback on what he missed
			final String msg = new StringBuilder(StringDecoder.decode("")).append(error.toString()).append(StringDecoder.decode("")).toString();
			request.setAttribute(StringDecoder.decode(""), msg);
			showUserList();
			return;
		}
		int numVersions;
		// The version count is checked only after the other fields pass, so a bad count is
		// reported on its own. A missing or non-numeric value throws NumberFormatException and
		// ends with a message; a negative one such as -3 is stored as 0.
		try {
			numVersions = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
			if (numVersions < 0) {
				numVersions = 0;
			}
		} catch (final Throwable ignore) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showUserList();
			return;
		}
		final DefaultUserHolder holder = new DefaultUserHolder();
		holder.setFullName(fullName);
		holder.setLogin(login);
		holder.setPassword(password);
		holder.setRepositoryPath(repositoryFolder);
		holder.setNumVersionsToKeep(numVersions);
		holder.setDiskQuota(quota);
		// New users start active, with bandwidth 0, empty filter text, the group from the form (0
		// when missing or not a number) and the retention days from the settings.
		holder.setRequiredBandwidthInKBPS(0);
		holder.setActive(true);
		holder.setSelFilter("");
		holder.setGroupId(userGroupId);
		final SyncSettings settings = new SyncSettings();
		holder.setDaysForDeleteRetention(settings.getIntProperty(""));
		/* Add this data to persistent store */
		userMgr.addUser(holder);
		// save() persists the new user before anything below can fail, so a config or mail error
		// does not undo the user.
		userMgr.save();
		try {
			// setConfigValue returns false when the key is absent; the value is then added with
			// the short flag 1. An InvalidInputException from either call is swallowed, leaving
			// the config unchanged.
			if (!AppConfig.getInstance().setConfigValue("", repositoryFolder)) {
				AppConfig.getInstance().addConfigValue("", repositoryFolder, (short) 1);
			}
		} catch (final InvalidInputException e) {
			// keep the configuration as it is
		}
		// The welcome mail goes out only when the form option equals the expected value;
		// sendWelcomeEmail catches its own errors.
		if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals("")) {
			sendWelcomeEmail(holder);
		}
		showUserList();
	}
	/**
	 * Shows the edit form of an existing group with the users of group 0 for selection. A missing,
	 * non-numeric or non-positive group id shows the group list instead.
	 */
	private void showGroupEditForm() {
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")),
				StringDecoder.decode(""));
		final int groupId = CommonUtil.parseIntOrDefault(request.getParameter(""), -1);
		if (groupId > 0) {
			final UserGroupManager gMgr = UserManagerFactory.getInstance().createUserGroupManager();
			// A positive id that matches no group makes fetchUserGroup return null, and the next
			// line dereferences it.
			final DefaultUserGroupHolder existingGroupOnEdit = gMgr.fetchUserGroup(groupId);
			final List<UserBean> uList = UserManagerFactory.getInstance().createUserManager().getAllUsers(0);
			request.setAttribute("", existingGroupOnEdit.getGroupName());
			request.setAttribute("", existingGroupOnEdit.getManagerEmail());
			request.setAttribute(StringDecoder.decode(""), uList);
			dispatchToJsp(StringDecoder.decode(""));
		} else {
			showGroupList();
		}
	}
	/**
	 * Shows the profile access page for one user from a UserBean. An unknown login sets a message
	 * and returns to the user list.
	 */
	private void showProfileAccess() {
		final String login = request.getParameter(StringDecoder.decode(""));
		UserBean userBean;
		if ((userBean = UserManagerFactory.getInstance().createUserManager().fetchUserBean(login)) == null) {
			request.setAttribute("", StringDecoder.decode(""));
			showUserList();
			return;
		}
		// set a new bread crum so that user can go back to the place he was in
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), userBean);
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Deletes one profile's repository folder, deregisters it from replication, and deletes and
	 * passes on two side files next to it. It then redraws the profile list.
	 */
	private void deleteRepository() {
		final String login = request.getParameter(StringDecoder.decode(""));
		DefaultUserHolder userHolder;
		if ((userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, null)) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		final File repositoryFolder = userHolder.getFullRepositoryPath();
		final String strProfilePath = request.getParameter("");
		final File profilePath = new File(repositoryFolder, strProfilePath);
		// The profile parameter is taken relative to the user's full repository path, and
		// RepositoryResolver maps that path to the folder actually used.
		final File repository = RepositoryResolver.getInstance().resolve(profilePath);
		if (!repository.isDirectory() || !repository.exists()) {
			/* not a usable folder, try the directory registered for this profile instead */
			final File brokenRepository = RepositoryExceptionStore.getInstance().getDirectory(login, strProfilePath);
			if (brokenRepository != null) {
				CommonUtil.deleteFile(brokenRepository);
				ReplicationManager.getInstance().unregisterTask(brokenRepository);
			}
		} else {
			CommonUtil.deleteFile(repository);
			ReplicationManager.getInstance().unregisterTask(repository);
		}
		// Both side files are built from the resolved repository path, in either branch above.
		// Each is deleted locally and then handed to ReplicationManager.backupFileForAll.
		final File readWriteProtectionFile = new File(repository.getAbsolutePath() + "");
		readWriteProtectionFile.delete();
		ReplicationManager.getInstance().backupFileForAll(readWriteProtectionFile);
		final File archiveFile = new File(repository.getAbsolutePath() + BackupProfile.ARCHIVE_SUFFIX);
		archiveFile.delete();
		ReplicationManager.getInstance().backupFileForAll(archiveFile);
		showProfileList();
	}
	/**
	 * Builds one UserProfileBean per profile of the user whose repository data loads, filling
	 * sizes, counts, dates, flags and replication state. Profiles whose stats are null or not
	 * loaded are skipped, so the result can be shorter than the profile list.
	 */
	private List<UserProfileBean> collectProfiles(final String login, final DefaultUserHolder userHolder) {
		final File testFile = new ProbeFileLocator().locate();
		// restoreWithProbe is true when the probe file is missing (null or not on disk) and false
		// when it exists.
		final boolean restoreWithProbe = (testFile != null && testFile.exists() ? false : true);
		final List<String> repositories = userHolder.getProfiles(true);
		final List<UserProfileBean> profileBeans = new ArrayList<UserProfileBean>();
		for (int i = 0; i < repositories.size(); i++) {
			// A new RepositoryMetaUpdater is created for each profile.
			final RepositoryMetaUpdater backupModule = new RepositoryMetaUpdater();
			final RepositoryStats stats = backupModule.loadRepositoryStats(userHolder, repositories.get(i));
			if (stats != null && stats.isLoaded()) {
				final long lastAccess = stats.getLastAccess();
				final boolean encrypted = stats.isEncrypted();
				final UserProfileBean bean = new UserProfileBean();
				bean.setDiskUsed(stats.getDiskSize());
				bean.setTotalBytesForDeltaFiles(stats.getTotalBytesDeltaFiles());
				bean.setTotalBytesForFilesWithVersion(stats.getTotalBytesVersionedFiles());
				bean.setTotalDeltaFiles(stats.getTotalDeltaFiles());
				bean.setTotalFiles(stats.getTotalFiles());
				bean.setTotalVersionedFiles(stats.getTotalVersionedFiles());
				bean.setTotalSavings(stats.getTotalSavings());
				bean.setProfileName(repositories.get(i));
				// A last access time of 0 is shown as fixed text instead of a formatted date.
				bean.setLastAccessDate(lastAccess == 0 ? StringDecoder.decode("") : CommonUtil.formatDate(lastAccess));
				bean.setEncrypted(encrypted ? "Yes" : "");
				bean.setReadonly(new ReadOnlyFlag(userHolder, repositories.get(i)).isReadOnly());
				bean.setCloudable(CloudManager.getInstance().deleteShare(login, repositories.get(i)));
				// Only replication state 2 is copied into the bean; other states leave its
				// default.
				if (ReplicationManager.getInstance().getActiveState() == 2) {
					bean.setDrState(2);
				}
				// Without a probe file every profile gets state -1. With one, the state is 2 when
				// the stats report the file as present and 1 otherwise.
				if (restoreWithProbe) {
					bean.setRwpState(-1);
				} else {
					bean.setRwpState(stats.isFileExisting() ? 2 : 1);
				}
				// Manual restore is disabled only for encrypted profiles whose name starts with
				// the given prefix.
				if (repositories.get(i).startsWith("") && encrypted) {
					bean.setManualRestoreDisabled(true);
				}
				profileBeans.add(bean);
			}
		}
		return profileBeans;
	}
	/**
	 * Works like setProfileAttributes but for users: it sorts a copy, caps the listing at the same
	 * system-property limit (25 when the value is not a number) and sums getSavingsDueToDelta of
	 * the listed users only.
	 */
	private void setUserAttributes(final List<UserBean> users) {
		final List<UserBean> userList = new ArrayList<UserBean>();
		userList.addAll(users);
		Collections.sort(userList);
		final StringBuffer login = new StringBuffer();
		final StringBuffer nvf = new StringBuffer();
		final StringBuffer vf = new StringBuffer();
		final StringBuffer df = new StringBuffer();
		int count = 0;
		final int maxListing = CommonUtil.parseIntOrDefault(System.getProperty("", StringDecoder.decode("")), 25);
		long totalSavings = 0;
		for(final UserBean bean : userList) {
			login.append("").append(bean.getLogin()).append(StringDecoder.decode(""));
			nvf.append("").append(bean.getNonVersionedSizeStr()).append(StringDecoder.decode(""));
			vf.append("").append(bean.getVersionedSizeStr()).append(StringDecoder.decode(""));
			df.append("").append(bean.getDeltaSizeStr()).append(StringDecoder.decode(""));
			count++;
			totalSavings += bean.getSavingsDueToDelta();
			if (count >= maxListing) {
				break;
			}
		}
		request.setAttribute(StringDecoder.decode(""), login);
		request.setAttribute(StringDecoder.decode(""), nvf);
		request.setAttribute(StringDecoder.decode(""), vf);
		request.setAttribute(StringDecoder.decode(""), df);
		request.setAttribute(StringDecoder.decode(""), CommonUtil.formatBytes(totalSavings));
		if (count > 0) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
	}
	/**
	 * Collects this user's profile data from every server ReplicationManager lists, keyed by
	 * server id, and renders it with a breadcrumb built from request parameters.
	 */
	private void showRepositoryPage() {
		final String login = request.getParameter(StringDecoder.decode(""));
		final String profile = request.getParameter("");
		final List<String> servers = ReplicationManager.getInstance().getServerList();
		final Hashtable<String, String> data = new Hashtable<String, String>();
		for(final String serverId : servers) {
			try {
				// A VelroniaException from one server is logged with that server's id and message,
				// so the other servers are still asked. Hashtable.put needs a non-null value from
				// backupServerData.
				data.put(serverId, ReplicationManager.getInstance().backupServerData(login, profile, serverId));
			} catch (final VelroniaException e) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(serverId).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), new BreadcrumbHolder(new StringBuilder(StringDecoder.decode("")).append(request.getParameter(StringDecoder.decode(""))).toString(),
				StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(request.getParameter(StringDecoder.decode(""))).toString()), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), data);
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Returns true for any path that already exists, file or folder; otherwise it returns the
	 * result of mkdirs, which also creates missing parent folders.
	 */
	private boolean ensureDirectory(final File folder) {
		if (!folder.exists()) {
			return folder.mkdirs();
		}
		return true;
	}
	/**
	 * Turns a repository path from the form into an absolute path, or returns null after appending
	 * the reason to fmtPath. msg1 reports a path in an unaccepted form and msg2 a folder that
	 * could not be created.
	 */
	private String resolveRepositoryPath(String path, final StringBuffer fmtPath) {
		if (path == null) {
			return null;
		}
		final File folder = new File(path).getAbsoluteFile();
		final String msg1 = new StringBuilder(StringDecoder.decode("")).append(folder).append(StringDecoder.decode("")).toString();
		final String msg2 = new StringBuilder(StringDecoder.decode("")).append(folder.getAbsolutePath()).toString();
		// On platform family A, a path that begins with neither prefix is accepted only with a
		// drive letter. "C:\data" or "D:" is returned as absolute without creating the folder,
		// while "x" or "data" is rejected with msg1.
		if (PlatformDetector.isOsFamilyA()) {
			if (!path.startsWith("") && !path.startsWith(StringDecoder.decode(""))) {
				if (path.length() > 1 && path.charAt(1) == ':') {
					// it's starting with a drive letter such as C: which is fine
					return folder.getAbsolutePath();
				} else {
					fmtPath.append(msg1);
					return null;
				}
			}
			// A path beginning with one of the prefixes is created if needed; when mkdirs fails
			// the reason is msg2.
			if (!ensureDirectory(folder)) {
				fmtPath.append(msg2);
				return null;
			}
			return folder.getAbsolutePath();
		} else {
			// On other platforms only a path with the prefix is accepted, and its folder is not
			// created here. Anything else falls through to msg1 and null.
			if (path.startsWith("")) {
				return folder.getAbsolutePath();
			}
		}
		fmtPath.append(msg1);
		return null;
	}
	/**
	 * Fills the welcome template with the server name, the login and the brand line and mails it
	 * through AdminNotifier, using the login as the recipient address. Any Throwable is only
	 * logged, so addUser still finishes after a mail failure.
	 */
	private void sendWelcomeEmail(final DefaultUserHolder holder) {
		try {
			final NotificationTemplates notifications = new NotificationTemplates();
			final String welcome = notifications.loadCachedFile("", "");
			/* fetch the name of the server from app config */
			String serverName;
			// When the config holds no server name, a warning is logged and the host of the page
			// URL is used.
			if ((serverName = AppConfig.getInstance().getStringValue("", "")) == null || serverName.isEmpty()) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				serverName = getPageUrlHost();
			}
			/* values filled into the template */
			final Hashtable<String, String> info = new Hashtable<String, String>();
			info.put(StringDecoder.decode(""), serverName);
			info.put(StringDecoder.decode(""), holder.getLogin());
			info.put(StringDecoder.decode(""), Brander.getInstance().getLine1());
			final String messageOut = CommonUtil.applyTemplate(welcome, info, StringDecoder.decode(""));
			final String subject = new StringBuilder(StringDecoder.decode("")).append(Brander.getInstance().getLine1()).toString();
			final String email = holder.getLogin();
			final AdminNotifier notifier = new AdminNotifier();
			notifier.sendToAdminAttached(email, subject, messageOut, true, null);
		} catch (final Throwable e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getClass().getName()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}
	/**
	 * Moves every user named in parameters with the given name prefix into the group from the
	 * request, then saves once after the loop. A missing, non-numeric or non-positive group id
	 * changes nothing and only shows the group list.
	 */
	private void assignUsersToGroup() {
		final int groupId = CommonUtil.parseIntOrDefault(request.getParameter(""), -1);
		if (groupId > 0) {
			final UserManager uMgr = UserManagerFactory.getInstance().createUserManager();
			final List<String> list = getParameterNamesStartingWith(StringDecoder.decode(""));
			for(final String parameterName : list) {
				String login;
				if ((login = request.getParameter(parameterName)) != null) {
					DefaultUserHolder userHolder;
					// A login that matches no user makes fetchUserHolder return null, and the next
					// line dereferences it.
					userHolder = uMgr.fetchUserHolder(login, null);
					userHolder.setGroupId(groupId);
					uMgr.modifyUser(userHolder);
				}
			}
			uMgr.save();
		}
		showGroupList();
	}
	/**
	 * Renders the group list with replication time options that have no preset value. The extra
	 * flag is set only when group 0 has at least one user.
	 */
	private void showGroupList() {
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
		final UserGroupManager gMgr = UserManagerFactory.getInstance().createUserGroupManager();
		final List<? extends UserGroupBean> list = gMgr.getUserGroupHolders(true);
		request.setAttribute(StringDecoder.decode(""), list);
		request.setAttribute(StringDecoder.decode(""), CommonUtil.buildRepTimeOptions(null));
		final List<UserBean> uList = UserManagerFactory.getInstance().createUserManager().getAllUsers(0);
		final int size = uList.size();
		if (size > 0) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Changes the frequency of the cloud share found for the login and profile by one step, never
	 * below zero (0 minus one stays 0), and persists the shares. Without a matching share only the
	 * restore page is drawn.
	 */
	private void adjustVersions(final boolean addMore) {
		final String profileId = request.getParameter("");
		final String login = request.getParameter(StringDecoder.decode(""));
		CloudBackupProfile profile;
		if ((profile = CloudManager.getInstance().findShare(login, profileId)) != null) {
			if (addMore) {
				profile.setFrequency(profile.getFrequency() + 1);
			} else {
				if (profile.getFrequency() > 0) {
					profile.setFrequency(profile.getFrequency() - 1);
				}
			}
			CloudManager.getInstance().saveShares();
		}
		showRestorePage();
	}
	/**
	 * Shows whether a user's profile is read-only, as "true" or "false". The flag's entry list is
	 * read and added only when the profile is read-only.
	 */
	private void updateUserLimit() {
		final String login = request.getParameter(StringDecoder.decode(""));
		final String profileName = request.getParameter("");
		DefaultUserHolder userHolder;
		if ((userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, null)) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		final ReadOnlyFlag rof = new ReadOnlyFlag(userHolder, profileName);
		final boolean isReadWriteProtected = rof.isReadOnly();
		request.setAttribute(StringDecoder.decode(""), new StringBuilder().append(isReadWriteProtected).toString());
		if (isReadWriteProtected) {
			request.setAttribute(StringDecoder.decode(""), rof.readEntries());
		}
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Passes the lock value and an hour count to LoginThrottle.lockUser for one user, then shows
	 * the profile list. An hour value that is missing or not a number becomes -1.
	 */
	private void updateUser() {
		final String login = request.getParameter(StringDecoder.decode(""));
		final String lockValue = request.getParameter("");
		int hours;
		try {
			hours = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		} catch (final Exception ignore) {
			hours = -1;
		}
		final UserManager mgr = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder user;
		if ((user = mgr.fetchUserHolder(login, null)) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		final LoginThrottle throttle = LoginThrottle.getInstance();
		throttle.lockUser(user, lockValue, hours);
		showProfileList();
	}
	/**
	 * Adds or edits a user group: a group id parameter means edit mode, its absence means a new
	 * group with an id from nextGroupId. The manager key is lower-cased and, for a new group, must
	 * be unused by any group and any user. After saving, a new group can pull in the default-group
	 * users whose address matches the manager's.
	 */
	private void saveUserGroup() {
		final String groupId = request.getParameter("");
		final UserGroupManager uMgr = UserManagerFactory.getInstance().createUserGroupManager();
		final UserManager uuMgr = UserManagerFactory.getInstance().createUserManager();
		final DefaultUserGroupHolder existingGroup;
		final DefaultUserHolder existingUser;
		final DefaultUserGroupHolder group = new DefaultUserGroupHolder();
		boolean newEntry = (groupId == null); // groupId is present only in edit mode
		if (groupId == null) {
			group.setGroupId(nextGroupId(uMgr));
		} else {
			// In edit mode the id must be a number; any other text throws NumberFormatException.
			group.setGroupId(Integer.parseInt(groupId));
		}
		String lookupKey;
		if ((lookupKey = request.getParameter("")) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		// Lower-casing before both lookups makes "Ann@x" and "ann@x" the same key.
		lookupKey = lookupKey.toLowerCase();
		existingGroup = uMgr.fetchUserGroup(lookupKey, null);
		existingUser = uuMgr.fetchUserHolder(lookupKey, null);
		// in add mode, neither a group nor a user may already use this key
		if (newEntry && (existingGroup != null || existingUser != null)) {
			final String email = EmailAddressUtil.normalizeAddress(lookupKey);
			final String name = CommonUtil.substringFrom(lookupKey, email.length() + 1);
			final String msg = new StringBuilder(String.valueOf(name)).append(StringDecoder.decode("")).append(email).toString();
			request.setAttribute(StringDecoder.decode(""), msg);
			showGroupList();
			return;
		}
		group.setGroupName(request.getParameter(""));
		group.setManagerEmail(lookupKey);
		group.setPassword(request.getParameter(StringDecoder.decode("")));
		final String repTime = request.getParameter(StringDecoder.decode(""));
		// Only a value of exactly four characters is stored; anything else leaves the group's
		// replication time unset.
		if (repTime != null && repTime.length() == 4) {
			group.setRepTime(repTime);
		}
		if (groupId == null) {
			uMgr.addUserGroup(group);
		} else {
			final DefaultUserGroupHolder originalGroup;
			if ((originalGroup = uMgr.fetchUserGroup(Integer.parseInt(groupId))) == null) {
				request.setAttribute("", StringDecoder.decode(""));
				showGroupList();
				return;
			}
			// keep the stored password when none was entered
			if (group.getPassword().equals(StringDecoder.decode(""))) {
				group.setPassword(originalGroup.getPassword());
			}
			uMgr.modifyUserGroup(group);
		}
		uMgr.save();
		boolean changed = false;
		// The membership pass runs only for new groups and only when the option parameter has the
		// expected value; it looks at users of group 0 only.
		if (groupId == null && request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals("")) {
			final List<UserBean> uList = uuMgr.getAllUsers(0);
			final String email = EmailAddressUtil.normalizeAddress(group.getManagerEmail());
			for(final UserBean bean : uList) {
				final String uEmail;
				// Both addresses go through normalizeAddress and are compared ignoring case. A
				// login that normalizes to null is skipped.
				if ((uEmail = EmailAddressUtil.normalizeAddress(bean.getLogin())) != null && uEmail.equalsIgnoreCase(email)) {
					// move every user with the manager's address into the new group
					final DefaultUserHolder uBean = uuMgr.fetchUserHolder(bean.getLogin(), null);
					uBean.setGroupId(group.getGroupId());
					changed = true;
				}
			}
			// The user manager is saved only when at least one user was moved.
			if (changed) {
				uuMgr.save();
			}
		}
		showGroupList();
	}
	/**
	 * Logs the current session in as the user named by the request, by handing this handler's
	 * connection, request, response and worker to a SimpleLoginHandler. It passes authorization
	 * level 1 and the user's stored password. An unknown login gets a plain text reply instead.
	 */
	private void loginAsUser() {
		final UserManager uMgr = UserManagerFactory.getInstance().createUserManager();
		final String profileName = request.getParameter(StringDecoder.decode(""));
		DefaultUserHolder userHolder;
		if ((userHolder = uMgr.fetchUserHolder(profileName, null)) == null) {
			displayText(StringDecoder.decode(""));
			return;
		}
		userHolder.getPassword();
		// finish the login through SimpleLoginHandler
		final SimpleLoginHandler slh = new SimpleLoginHandler();
		slh.setAuthorizationLevel(1);
		slh.setDbConnection(getDbConnection());
		slh.setRequest(request);
		slh.setResponse(response);
		slh.setWorker(worker);
		slh.proceedWithLogin(false, 1, profileName, userHolder.getPassword(), StringDecoder.decode(""));
	}
	/**
	 * Creates a cloud share from the form and redraws the restore page. A missing or non-numeric
	 * frequency throws NumberFormatException out of this method, and versioning is on only when
	 * its parameter equals the expected value.
	 */
	private void updateProfileCloud() {
		final String repositoryName = request.getParameter("");
		final String login = request.getParameter(StringDecoder.decode(""));
		final String bucketName = request.getParameter("");
		final int frequency = Integer.parseInt(request.getParameter(""));
		final boolean version = (request.getParameter("") == null ? false : request.getParameter("").equals(StringDecoder.decode("")));
		CloudManager.getInstance().addShare(bucketName, repositoryName, login, frequency, version);
		showRestorePage();
	}
	/**
	 * Saves the user edit form into the stored user and redraws the user list; it is refused while
	 * the replication state is 1. An unknown login is only logged and the list is drawn unchanged.
	 */
	private void showUserProfiles() {
		/* user should not be allowed to do this operation when system is in inactive state */
		if (ReplicationManager.getInstance().getActiveState() == 1) {
			request.setAttribute(StringDecoder.decode(""), getMessageText());
			showUserList();
			return;
		}
		final UserManager uMgr = UserManagerFactory.getInstance().createUserManager();
		String profileName;
		if ((profileName = request.getParameter(StringDecoder.decode(""))) != null) {
			profileName = profileName.trim();
		}
		DefaultUserHolder userHolder;
		if ((userHolder = uMgr.fetchUserHolder(profileName, null)) != null) {
			userHolder.setFullName(request.getParameter(StringDecoder.decode("")));
			String pwd;
			// An empty or missing password field keeps the old password. RemotePasswordMonitor
			// gets the old password before setPassword replaces it; in the reverse order both
			// values would be the new one.
			if ((pwd = request.getParameter("")) != null && pwd.length() > 0) {
				RemotePasswordMonitor.getInstance().registerPasswordChange(profileName, userHolder.getPassword(), pwd);
				userHolder.setPassword(pwd);
			}
			userHolder.setDiskQuota(request.getParameter(""));
			/* the user is active only when the parameter is present */
			userHolder.setActive(request.getParameter(StringDecoder.decode("")) != null);
			userHolder.setReportRecipient(request.getParameter(StringDecoder.decode("")));
			userHolder.setGroupId(CommonUtil.parseIntOrDefault(request.getParameter(StringDecoder.decode("")), 0));
			try {
				// A missing or non-numeric version count is ignored and the stored value stays.
				userHolder.setNumVersionsToKeep(Integer.parseInt(request.getParameter(StringDecoder.decode(""))));
			} catch (final Throwable ignore) {}
			String strDeleteDays;
			// Non-numeric or missing retention days become 0 rather than keeping the old value.
			if ((strDeleteDays = request.getParameter(StringDecoder.decode(""))) != null && CommonUtil.isNumeric(strDeleteDays)) {
				userHolder.setDaysForDeleteRetention(Integer.parseInt(strDeleteDays));
			} else {
				userHolder.setDaysForDeleteRetention(0);
			}
			/* bandwidth limit, raised to the minimum when auto fix is enabled */
			String str;
			// With auto fix on, a positive value below the minimum is raised to it and a message
			// says so. With a minimum of 64, "10" is stored as 64, while "0" stays 0 and is not
			// raised.
			if ((str = request.getParameter(StringDecoder.decode(""))) != null && CommonUtil.isNumeric(str)) {
				final boolean autoFix = UserBandwidthFixer.isAutoFixEnabled();
				int kbps = Integer.parseInt(str);
				if (autoFix && kbps > 0 && kbps < UserBandwidthFixer.getMinimumBandwidth()) {
					kbps = UserBandwidthFixer.getMinimumBandwidth();
					request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(UserBandwidthFixer.getMinimumBandwidth()).toString());
				}
				userHolder.setRequiredBandwidthInKBPS(kbps);
			} else {
				userHolder.setRequiredBandwidthInKBPS(0);
			}
			// static (configured) IP restrictions
			if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
				userHolder.setAllowedIPAddresses(request.getParameter(StringDecoder.decode("")));
			}
			userHolder.setSelFilter(request.getParameter(StringDecoder.decode("")) == null ? "" : request.getParameter(StringDecoder.decode("")));
			uMgr.modifyUser(userHolder);
			uMgr.save();
		} else {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(profileName).toString());
		}
		showUserList();
	}
	/**
	 * Deletes a group after moving its members to group 0. A missing, non-numeric or non-positive
	 * id shows a message on the user list.
	 */
	private void deleteGroup() {
		int groupId;
		if ((groupId = CommonUtil.parseIntOrDefault(request.getParameter(""), -1)) <= 0) {
			request.setAttribute("", StringDecoder.decode(""));
			showUserList();
			return;
		}
		/* move the members of the group to the default group */
		final UserManager uMgr = UserManagerFactory.getInstance().createUserManager();
		final List<UserBean> uList = uMgr.getAllUsers(groupId);
		final Iterator<UserBean> iter = uList.iterator();
		while (iter.hasNext()) {
			final UserBean b = iter.next();
			final DefaultUserHolder holder;
			if ((holder = uMgr.fetchUserHolder(b.getLogin(), null)) != null) {
				holder.setGroupId(0);
				uMgr.modifyUser(holder);
			}
		}
		// The members are saved in group 0 before the group is removed.
		uMgr.save();
		UserManagerFactory.getInstance().createUserGroupManager().removeUserGroup(groupId);
		UserManagerFactory.getInstance().createUserGroupManager().save();
		showGroupList();
	}
	/**
	 * Renders one user's profile list with the sorted size buffers from setProfileAttributes. An
	 * unknown login shows an error page.
	 */
	private void showProfileList() {
		final String login = request.getParameter(StringDecoder.decode(""));
		DefaultUserHolder userHolder;
		if ((userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, null)) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		request.setAttribute(StringDecoder.decode(""), userHolder.getFullName());
		final PatternFileFilter pff = new PatternFileFilter();
		pff.setMode(2);
		pff.setDefaultAccept(true);
		// collectProfiles leaves out profiles whose stats do not load, so the page can show fewer
		// profiles than the user has.
		final List<UserProfileBean> list = collectProfiles(login, userHolder);
		request.setAttribute("", list);
		setProfileAttributes(list);
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Starts a cloud upload for one share on a new thread, unless CloudManager already has a
	 * summary object for that profile, in which case only the restore page is drawn. A share that
	 * is not found sets a message.
	 */
	private void startCloudSync() {
		final String profileId = request.getParameter("");
		final String cloudProfileId = request.getParameter(StringDecoder.decode(""));
		CloudBackupProfile profile;
		if ((profile = CloudManager.getInstance().findShare(cloudProfileId, profileId)) != null) {
			SnapshotSummaryWriter info;
			if ((info = CloudManager.getInstance().getShare(profile.getProfileName())) != null) {
				showRestorePage();
				return;
			}
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					// processShare runs on the new thread, so this request does not wait for the
					// upload.
					CloudManager.getInstance().processShare(profile);
				}
			};
			final Thread t = new Thread(r);
			t.start();
			// The 2000 ms pause gives the new thread time to start before the restore page reads
			// the share's progress.
			CommonUtil.sleepMillis(2000);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute("", StringDecoder.decode(""));
		}
		showRestorePage();
	}
	/**
	 * Returns one more than the highest group id, starting from 1, so groups 3 and 7 give 8 and no
	 * groups give 2. Ids 0 and 1 are never returned.
	 */
	private int nextGroupId(final UserGroupManager uMgr) {
		final List<UserGroupBean> list = uMgr.getUserGroupHolders(false);
		int max = 1;
		for(final UserGroupBean group : list) {
			if (group.getGroupId() >= max) {
				max = group.getGroupId();
			}
		}
		return max + 1;
	}
	/**
	 * Lists every user login for selection and, when a query is given, runs it on the selected
	 * user's database from FilterRules. Each header and data row goes into the output list as one
	 * string.
	 */
	private void runSqlQuery() {
		final UserManager uMgr = UserManagerFactory.getInstance().createUserManager();
		final List<UserBean> users = uMgr.getAllUsers();
		final List<String> userProfileList = new ArrayList<String>();
		for(final UserBean bean : users) {
			userProfileList.add(bean.getLogin());
		}
		request.setAttribute(StringDecoder.decode(""), userProfileList);
		final String sqlQuery;
		if ((sqlQuery = request.getParameter(StringDecoder.decode(""))) != null && sqlQuery.length() > 0) {
			final List<String> output = new ArrayList<String>();
			/* run query against the selected user's database and collect the output */
			final FilterRules rMgr = new FilterRules(request.getParameter(StringDecoder.decode("")));
			final Connection conn = rMgr.getConnection();
			try {
				final Statement stmt = conn.createStatement();
				// execute returns true when the first result is a result set and false when it is
				// an update count.
				final boolean rs = stmt.execute(sqlQuery);
				if (rs) {
					final ResultSet results = stmt.getResultSet();
					final ResultSetMetaData rsMeta = results.getMetaData();
					int columns = rsMeta.getColumnCount();
					/* header for the column names */
					StringBuffer header = new StringBuffer();
					header.append(StringDecoder.decode(""));
					// JDBC columns are numbered from 1, hence colIndex + 1 for names and values.
					for(int colIndex = 0; colIndex < columns; colIndex++) {
						header.append(new StringBuilder(StringDecoder.decode("")).append(rsMeta.getColumnName(colIndex + 1)).append(StringDecoder.decode("")).toString());
					}
					output.add(header.toString());
					/* and now the actual data */
					while (results.next()) {
						StringBuffer buffer = new StringBuffer();
						buffer.append(StringDecoder.decode(""));
						for(int colIndex = 0; colIndex < columns; colIndex++) {
							String data = results.getString(colIndex + 1);
							// A null column value is replaced by fixed text so the row can still
							// be built.
							if (data == null) {
								data = StringDecoder.decode("");
							}
							buffer.append(new StringBuilder(StringDecoder.decode("")).append(data).append(StringDecoder.decode("")).toString());
						}
						buffer.append(StringDecoder.decode(""));
						output.add(buffer.toString());
					}
				} else {
					/* no result set, report the update count */
					final int result = stmt.getUpdateCount();
					output.add(new StringBuilder(StringDecoder.decode("")).append(result).append(StringDecoder.decode("")).toString());
				}
				rMgr.close();
			} catch (final SQLException ex) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(ex.getMessage()).toString());
				output.add(new StringBuilder(StringDecoder.decode("")).append(ex.getMessage()).append(StringDecoder.decode("")).toString());
			}
			request.setAttribute(StringDecoder.decode(""), output);
		}
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Fills the edit form of one user with stored values, the group options and optional parts. An
	 * unknown login gets a plain text reply.
	 */
	private void showUserEditForm() {
		final UserManager mgr = UserManagerFactory.getInstance().createUserManager();
		final String profileName = request.getParameter(StringDecoder.decode(""));
		DefaultUserHolder user;
		if ((user = mgr.fetchUserHolder(profileName, null)) == null) {
			displayText(StringDecoder.decode(""));
			return;
		}
		request.setAttribute(StringDecoder.decode(""), new StringBuilder().append(user.getNumVersionsToKeep()).toString());
		request.setAttribute("", user.getDiskQuota());
		request.setAttribute("", user.getPassword());
		request.setAttribute(StringDecoder.decode(""), user.getFullName());
		request.setAttribute(StringDecoder.decode(""), profileName);
		request.setAttribute("", profileName);
		request.setAttribute(StringDecoder.decode(""), user.getRequiredBandwidthInKBPS()); // in KBPS
		request.setAttribute(StringDecoder.decode(""), user.getSelFilter());
		request.setAttribute(StringDecoder.decode(""), user.getReportRecipient());
		request.setAttribute(StringDecoder.decode(""), UserManagerFactory.getInstance().createUserGroupManager().getHtmlOptions(user.getGroupId()));
		/* only needed if the login is not a valid Email address */
		if (!EmailAddressUtil.isValidAddress(profileName)) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		if (!user.isActive()) {
			request.setAttribute("", "");
		}
		// Retention days are shown only when the config value is above 0; when it is not set the
		// default is 100, which shows them.
		if (AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 100) > 0) {
			request.setAttribute(StringDecoder.decode(""), user.getDaysForDeleteRetention());
		}
		// do we show allowed client IP access list?
		if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), user.getAllowedIPAddresses());
		}
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Renders the result page of a finished PendingTask from its message, redirect and status.
	 */
	private void showPendingTask(final PendingTask task) {
		request.setAttribute(StringDecoder.decode(""), task.getMessage());
		request.setAttribute(StringDecoder.decode(""), task.getRedirect());
		request.setAttribute("", task.getStatus());
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Gives the fixed message shown by deleteUser, addUser, showUserProfiles and showProfiles when
	 * the replication state is 1.
	 */
	private String getMessageText() {
		return StringDecoder.decode("");
	}
	/**
	 * Validates the target folder of a new profile, starts a PendingTask that sets up the profile,
	 * and puts the task in the session for the progress page. Path problems are reported through
	 * showProfileStatus.
	 */
	private void createProfile() {
		final String userLogin = request.getParameter(StringDecoder.decode(""));
		final String profileName = request.getParameter("");
		final String rootPath = request.getParameter(StringDecoder.decode(""));
		// A missing version count becomes empty text, which Integer.parseInt rejects with
		// NumberFormatException; so do non-numeric values.
		final int numVersions = Integer.parseInt(request.getParameter(StringDecoder.decode("")) == null ? "" : request.getParameter(StringDecoder.decode("")));
		final String quota = request.getParameter(StringDecoder.decode(""));
		final boolean encrypt = (request.getParameter(StringDecoder.decode("")) != null);
		if (rootPath == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showProfileStatus();
			return;
		}
		/* make sure the target folder exists */
		final File targetFolder;
		// A missing folder is created with its parents. An existing plain file is rejected, so the
		// task only ever gets a folder.
		if (!(targetFolder = new File(rootPath)).exists()) {
			if (!targetFolder.mkdirs()) {
				request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(rootPath).append(StringDecoder.decode("")).append(StringDecoder.decode("")).toString());
				showProfileStatus();
				return;
			}
		} else {
			if (targetFolder.isFile()) {
				request.setAttribute(StringDecoder.decode(""), new StringBuilder(String.valueOf(rootPath)).append(StringDecoder.decode("")).toString());
				showProfileStatus();
				return;
			}
		}
		final PendingTask task = new PendingTask(targetFolder, userLogin, profileName, quota, numVersions, encrypt, request.getParameter(StringDecoder.decode("")));
		task.start();
		request.getSession().setAttribute("", task); // the session keeps a handle on the running task for the progress page
		// showPendingTaskOrHome reads the task from the session key set just above and shows its
		// status.
		showPendingTaskOrHome();
	}
	/**
	 * Adds a file name to or removes it from a profile's read-only entry list and writes the list
	 * back, then shows the profile list. A null entry list starts empty.
	 */
	private void updateProfileList(final boolean add) {
		final String fileName = request.getParameter("");
		final String profileName = request.getParameter(StringDecoder.decode(""));
		final String loginForReadWrite = request.getParameter("");
		DefaultUserHolder userHolder;
		if ((userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(profileName, null)) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		final ReadOnlyFlag rof = new ReadOnlyFlag(userHolder, loginForReadWrite);
		List<String> clientFiles;
		if ((clientFiles = rof.readEntries()) == null) {
			clientFiles = new ArrayList<String>();
		}
		if (add) {
			// Adding skips a name that is already listed, so the list holds no duplicates from
			// this method.
			if (!clientFiles.contains(fileName)) {
				clientFiles.add(fileName);
			}
		} else { // remove entry
			// Removing a name that is not listed leaves the list unchanged, but it is still
			// written back.
			clientFiles.remove(fileName);
		}
		// write back
		rof.writeEntries(clientFiles);
		showProfileList();
	}
	/**
	 * Shows a user's current repository folder as an absolute path, together with a config value,
	 * on the form that createUserRepository receives.
	 */
	private void showRepositoryPath() {
		final String userName = request.getParameter(StringDecoder.decode(""));
		DefaultUserHolder user;
		if ((user = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userName, null)) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		// set a new bread crum so that user can go back to the place he was in
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
		final File homeFolder = new File(user.getRepositoryPath());
		request.setAttribute(StringDecoder.decode(""), homeFolder.getAbsolutePath());
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Prepares a repository entry for the user and profile with the client's IP and renders the
	 * details page only when that succeeds; otherwise it shows an error page.
	 */
	private void showUserDetails() {
		final String login = request.getParameter(StringDecoder.decode(""));
		final String profileFolder = request.getParameter("");
		DefaultUserHolder userHolder;
		if ((userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, null)) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		request.setAttribute(StringDecoder.decode(""), login);
		final RepositoryMetaUpdater mc = new RepositoryMetaUpdater();
		if (mc.prepareEntry(userHolder, profileFolder, ClientIpResolver.getClientIp(request), true).isSuccessful()) {
			dispatchToJsp(StringDecoder.decode(""));
		} else {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		}
	}
	/**
	 * true sets the read-only flag of the user's profile and false clears it, then the profile
	 * list is redrawn.
	 */
	private void setProfileEnabled(final boolean frozen) {
		final String login = request.getParameter(StringDecoder.decode(""));
		final String profileName = request.getParameter("");
		final UserManager uMgr = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder user;
		if ((user = uMgr.fetchUserHolder(login, null)) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		final ReadOnlyFlag frozenFile = new ReadOnlyFlag(user, profileName);
		if(frozen) {
			frozenFile.setReadOnly();
		} else {
			frozenFile.clearFlag();
		}
		showProfileList();
	}
	/**
	 * Shows the user's active client connections when there are any, and otherwise the user's
	 * profiles from collectProfiles. It is refused while the replication state is 1.
	 */
	private void showProfiles() {
		if (ReplicationManager.getInstance().getActiveState() == 1) {
			request.setAttribute(StringDecoder.decode(""), getMessageText());
			showUserList();
			return;
		}
		final String login = request.getParameter(StringDecoder.decode(""));
		final List<ActiveClientBean> clients = ActiveClientRegistry.getInstance().listActiveClients(login);
		/* Set a new bread crumb so that user can go back to the place he was in */
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
		if (clients != null && clients.size() > 0) {
			request.setAttribute(StringDecoder.decode(""), clients);
		} else {
			final UserManager uMgr = UserManagerFactory.getInstance().createUserManager();
			DefaultUserHolder userHolder;
			// The user is looked up only when no clients are active; with clients, even an unknown
			// login reaches the page.
			if ((userHolder = uMgr.fetchUserHolder(login, null)) == null) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
			List<UserProfileBean> profileBeans;
			profileBeans = collectProfiles(login, userHolder);
			request.setAttribute("", profileBeans);
		}
		request.setAttribute(StringDecoder.decode(""), login);
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Without an enterprise license, the user count must stay below the configured maximum (1 if
	 * not set). With a maximum of 5 and 5 users this returns false, and with an enterprise license
	 * it is always true.
	 */
	private boolean hasUserSlot() {
		final UserManager uMgr = UserManagerFactory.getInstance().createUserManager();
		final long max = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 1);
		final LicenseManager lm = new LicenseManager();
		if (!lm.isEnterpriseLicense() && uMgr.getTotalUserCount() >= max) {
			return false;
		}
		return true;
	}
	/**
	 * Shows the detail page of one group with its replication time preselected. A missing or
	 * non-numeric id throws NumberFormatException, and an unknown id shows a message on the group
	 * list.
	 */
	private void showGroupDetails() {
		final int groupId = Integer.parseInt(request.getParameter(""));
		final UserGroupManager gMgr = UserManagerFactory.getInstance().createUserGroupManager();
		final DefaultUserGroupHolder group = gMgr.fetchUserGroup(groupId);
		if (group == null) {
			request.setAttribute("", StringDecoder.decode(""));
			showGroupList();
			return;
		}
		final UserGroupBean userGroup = new UserGroupBean(group);
		request.setAttribute("", userGroup);
		request.setAttribute(StringDecoder.decode(""), CommonUtil.buildRepTimeOptions(userGroup.getRepTime()));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Shows the cloud upload state of the profile that showRestorePage stored in the session. With
	 * no stored name, or no summary object for it, the page is drawn without state data.
	 */
	private void showCloudState() {
		String profileId;
		if ((profileId = (String) request.getSession().getAttribute("")) != null) {
			/* profile could have been deleted in the meantime */
			SnapshotSummaryWriter info;
			if ((info = CloudManager.getInstance().getShare(profileId)) != null) {
				request.setAttribute(StringDecoder.decode(""), info);
			}
		}
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Shows the cloud share page for one profile, or the provider list to set up a share when none
	 * is found. With no cloud provider configured it shows a message page instead.
	 */
	private void showRestorePage() {
		if (displayJreUpgradeWarning()) {
			return;
		}
		// nothing to show when no cloud provider is configured
		if (CloudManager.getInstance().getProviderCount() == 0) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		final String userLogin = request.getParameter("");
		final String profileId = request.getParameter(StringDecoder.decode(""));
		CloudBackupProfile share;
		if ((share = CloudManager.getInstance().findShare(profileId, userLogin)) == null) {
			request.setAttribute(StringDecoder.decode(""), FileCloudFactory.getInstance().getAvailableProviders());
		} else {
			request.setAttribute("", share.getProfileName());
			request.setAttribute("", share.getUserLogin());
			request.setAttribute("", share.getFrequency());
			request.setAttribute("", share.getBucketName());
			request.setAttribute("", share.isVersioned() ? "Yes" : "");
			// A last run time of 0 is shown as fixed text instead of a date.
			request.setAttribute(StringDecoder.decode(""), share.getLastBackupRanAt() == 0 ? StringDecoder.decode("") : CommonUtil.formatDate(share.getLastBackupRanAt()));
			final SnapshotSummaryWriter info = CloudManager.getInstance().getShare(share.getProfileName());
			// The profile name stays in the session so later showCloudState requests know which
			// share to report.
			request.getSession().setAttribute("", share.getProfileName());
			if (info != null) {
				request.setAttribute(StringDecoder.decode(""), info);
			}
		}
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), new BreadcrumbHolder(new StringBuilder(StringDecoder.decode("")).append(profileId).toString(), StringDecoder.decode(""),
				StringDecoder.decode("")), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Marks every connected client of a user for disconnection by setting status 7 on its
	 * connection. Only connections with status 1 are changed; others are logged and counted as not
	 * disconnected.
	 */
	private void disconnectActiveClients() {
		final String login = request.getParameter(StringDecoder.decode(""));
		final List<ActiveClientBean> clients = ActiveClientRegistry.getInstance().listActiveClients(login);
		final int total = clients.size();
		int disconnected = 0;
		for(final ActiveClientBean client : clients) {
			final String clientPK = client.getClientPK();
			ClientConnection connection;
			// The first client without a connection stops the loop, sets a message and hands over
			// to createUserRepository.
			if ((connection = ActiveClientRegistry.getInstance().findConnection(clientPK)) == null) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				createUserRepository();
				return;
			}
			if (connection.getStatus() != 1) {
				LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(connection.getClientId()).append(StringDecoder.decode("")).append(login).append(StringDecoder.decode("")).toString());
				continue;
			}
			disconnected++;
			connection.setStatus(7);
			connection.setStatusMessage("");
		}
		// When every client was changed, including the case of no clients (0 of 0), a summary is
		// shown directly. Otherwise the message depends on the total: a fixed text for a single
		// client, or counts such as 2 of 3.
		if (disconnected == total) {
			request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(total).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).toString());
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		if (total == 1) {
			request.setAttribute("", StringDecoder.decode(""));
		} else {
			request.setAttribute("", new StringBuilder(StringDecoder.decode("")).append(disconnected).append(StringDecoder.decode("")).append(total).append(StringDecoder.decode("")).toString());
		}
		showProfiles();
	}
	/**
	 * Only renders the repository options page with a breadcrumb built from two request
	 * parameters.
	 */
	private void showRepositoryOptions() {
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), new BreadcrumbHolder(new StringBuilder(StringDecoder.decode("")).append(request.getParameter(StringDecoder.decode(""))).toString(),
				StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(request.getParameter(StringDecoder.decode(""))).toString()), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Checks the source and target folders and starts moveRepository on a new thread to copy the
	 * user's repository to newRoot/login. The reply only says the move has started; the outcome
	 * arrives by mail.
	 */
	private void createUserRepository() {
		final String login = request.getParameter(StringDecoder.decode(""));
		final DefaultUserHolder user;
		if ((user = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, null)) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		final File sourceFolder = user.getFullRepositoryPath();
		final String newRoot = request.getParameter(StringDecoder.decode(""));
		// The target is always a subfolder named after the login under the new root.
		final File targetFolder = new File(newRoot, user.getLogin());
		if (!sourceFolder.exists()) {
			request.setAttribute("", new StringBuilder(StringDecoder.decode("")).append(sourceFolder.getAbsolutePath()).toString());
			showRepositoryPath();
			return;
		}
		// An existing target is used as is; a missing one must be creatable with its parents.
		if (!targetFolder.exists() && !targetFolder.mkdirs()) {
			request.setAttribute("", StringDecoder.decode(""));
			showRepositoryPath();
			return;
		}
		/* the move can take long, so it runs in the background */
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				moveRepository(user, sourceFolder, targetFolder);
			}
		};
		new Thread(r).start();
		request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(AppConfig.getInstance().getStringValue("")).append(StringDecoder.decode("")).toString());
		showUserList();
	}
	/**
	 * Copies the repository to its new location and reports the result by mail. Only a copy without errors switches
	 * the user to the new location and removes the old folder.
	 */
	private void moveRepository(final DefaultUserHolder user, final File sourceLocationPure, final File targetLocationPure) {
		final List<String> errors = new ArrayList<String>();
		// copyDirectory returns the number of copied items and adds one text per failed item to
		// errors.
		final int count = FileUtils.copyDirectory(sourceLocationPure, targetLocationPure, errors);
		String subject = new StringBuilder(StringDecoder.decode("")).append(user.getLogin()).toString();
		String contents = new StringBuilder(String.valueOf(ReportSender.getInstance().buildHeader())).append("\r\n").append(StringDecoder.decode("")).append(user.getLogin()).append(StringDecoder.decode("")).append("\r\n").append("\r\n")
				.append(StringDecoder.decode("")).append(sourceLocationPure.getAbsolutePath()).append("\r\n").append(StringDecoder.decode("")).append(targetLocationPure.getAbsolutePath()).append("\r\n").append(StringDecoder.decode("")).append(count).append(
						"\r\n").append("\r\n").append(StringDecoder.decode("")).toString();
		if (errors.size() > 0) {
			// errors were found in copy, the source stays where it is
			subject = StringDecoder.decode("");
			contents = new StringBuilder(String.valueOf(ReportSender.getInstance().buildHeader())).append("\r\n").append(StringDecoder.decode("")).append("\r\n").append("\r\n").append(StringDecoder.decode(""))
					.append(sourceLocationPure.getAbsolutePath()).append("\r\n").append(StringDecoder.decode("")).append(targetLocationPure.getAbsolutePath()).append("\r\n").append(StringDecoder.decode("")).append(count).append("\r\n").append("\r\n")
					.append(StringDecoder.decode("")).append("\r\n").append("\r\n").append(CommonUtil.join(errors, "\r\n")).append("\r\n").append("\r\n").append(StringDecoder.decode("")).toString();
		} else {
			// The parent of the target is the new root, so this stores the same kind of root path
			// that was combined with the login. The old folder is deleted only after the user is
			// saved.
			user.setRepositoryPath(targetLocationPure.getParentFile().getAbsolutePath());
			UserManagerFactory.getInstance().createUserManager().modifyUser(user);
			UserManagerFactory.getInstance().createUserManager().save();
			FileUtils.deleteRecursively(sourceLocationPure);
		}
		// The report is mailed in both cases, with the error list in the failure text.
		ReportSender.getInstance().sendMail(contents, subject);
	}
	/**
	 * With no task in the session it shows the user list. A finished task gets its result page,
	 * and a running one a status page. The task stays in the session here; showProfileStatus is
	 * the method that removes a finished one.
	 */
	private void showPendingTaskOrHome() {
		PendingTask task;
		if ((task = (PendingTask) request.getSession().getAttribute("")) == null) {
			showUserList();
			return;
		}
		if (task.isCompleted()) {
			showPendingTask(task);
			return;
		}
		/* the task is still running, show its status */
		request.setAttribute("", task.getStatus());
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Starts ReplicationManager.syncUsers on a new thread with two request parameters and draws
	 * the user list with a message without waiting for the sync.
	 */
	private void runAsyncSync() {
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				final String pp = request.getParameter(StringDecoder.decode(""));
				final String ip = request.getParameter("");
				ReplicationManager.getInstance().syncUsers(pp, ip);
			}
		};
		final Thread t = new Thread(r);
		t.start();
		request.setAttribute(StringDecoder.decode(""),
				StringDecoder.decode(""));
		showUserList();
	}
}
