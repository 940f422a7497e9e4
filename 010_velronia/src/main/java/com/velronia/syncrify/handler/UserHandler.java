/*
 * Handles the admin web actions for users, user groups, profiles, delete retention, repository
 * moves, backup sessions and cloud jobs. dealWithIt picks one private action method by comparing
 * the request's action parameter. Most actions read request parameters, load a DefaultUserHolder
 * through a UserManager from UserManagerFactory, and change it or singletons such as
 * BackupScheduler, CloudManager and ClientSessionManager. They then set request attributes and end
 * on a page, usually through showUserList, showUserProfiles, showUserGroups or showCloudSettings.
 * User and group changes are staged with add, modify or remove calls and written with save. A
 * started SessionBackup is kept in the HTTP session so later requests can show its progress, and
 * profile backups, repository moves and cloud syncs run on new threads that outlive the request.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.filecloud.FileCloudFactory;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ByteCodec;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.SimpleLoginHandler;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.bean.ActiveClientBean;
import com.velronia.syncrify.bean.Brander;
import com.velronia.syncrify.bean.DeleteRetentionCleanBean;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.bean.UserGroupBean;
import com.velronia.syncrify.bean.UserProfileBean;
import com.velronia.syncrify.client.SyncSource;
import com.velronia.syncrify.cloud.SnapshotSummaryWriter;
import com.velronia.syncrify.cloud.CloudManager;
import com.velronia.syncrify.cloud.CloudableProfile;
import com.velronia.syncrify.session.ClientSessionManager;
import com.velronia.syncrify.fileredirect.FileRedirectorHolder;
import com.velronia.syncrify.users.DefaultUserGroupHolder;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserGroupManager;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.DiskUsageMetaUpdater;
import com.velronia.syncrify.util.SessionBackup;
import com.velronia.syncrify.util.RemotePasswordMonitor;
import com.velronia.syncrify.util.LoginThrottler;
import com.velronia.syncrify.util.ConfigBootstrap;
import com.velronia.syncrify.util.AlertNotifier;
import com.velronia.syncrify.util.ReadOnlyFlag;
import com.velronia.syncrify.util.DeleteRetentionCleaner;
import com.velronia.syncrify.util.MailSender;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.TransferStats;
import com.velronia.syncrify.util.EmailTemplateCache;
import com.velronia.syncrify.util.ServerSettings;
import com.velronia.syncrify.util.BandwidthFixer;
import com.velronia.syncrify.util.SettingsStore;
import com.velronia.syncrify.backup.BackupScheduler;
import com.velronia.syncrify.ping.PingData;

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

/**
 * The sub handler that handles user specific operations.
 */
public class UserHandler extends SyncrifyHandler {
	private static final String OP_SESSIBACKUP_REFERNCE = "";
	private static final String OP_CLOUD_PROGRESS_REFERENCE = "";

	/**
	 * Resolves a repository path. If the returned string is null, the
	 * validation has failed and the reason is appended to sbAlerts.
	 */
	private String resolvePath(String str, StringBuffer sbAlerts) {
		// A null path returns null without appending any alert, so a caller that needs a message
		// must handle null itself; addUser only calls this for a non-empty path.
		if (str == null) {
			return null;
		}

		// Relative input is resolved against the process working directory; the prefix checks
		// below test the raw str, not this absolute form.
		File folder = new File(str).getAbsoluteFile();

		// a is the expected-format text appended when no accepted form matches; b is the alert
		// appended when a folder on the Windows branch cannot be created.
		final String a = StringDecoder.decode("") + folder + StringDecoder.decode("");
		final String b = StringDecoder.decode("") + folder.getAbsolutePath();

		// Accepted path prefixes differ between Windows and other systems
		String correctPathLooksLike = null;
		// On the category-zero OS two prefix forms are accepted and their folder is created if
		// missing, while a drive-letter form is accepted without creating anything, e.g. D:\repo
		// has ':' at index 1 and returns its absolute path directly.
		if (OsDetector.isCategoryZero()) {
			// for windows
			if (str.startsWith("") || str.startsWith(StringDecoder.decode(""))) {
				// ensureDirectory returns false only when mkdirs fails, so an existing folder
				// passes and its absolute path is returned.
				if (!ensureDirectory(folder)) {
					sbAlerts.append(b);
					return null;
				} else {
					return folder.getAbsolutePath();
				}
			} else if (str.length() > 1 && str.charAt(1) == ':') {
				return folder.getAbsolutePath();
			}
			// Reaching this point means no accepted form matched, so the expected-format text is
			// appended rather than the creation alert.
			correctPathLooksLike = a;
		} else {
			// for non windows
			if (str.startsWith("")) {
				return folder.getAbsolutePath();
			}
			correctPathLooksLike = a;
		}

		sbAlerts.append(correctPathLooksLike);
		return null;
	}

	/**
	 * Shows either the user's active clients or, when none are connected, the user's backup
	 * profiles on the same page; the username parameter selects the user.
	 */
	private void showUserBackups() {
		// Backup list is not allowed for backup only license
		if (BackupScheduler.getInstance().getLicenseState() == 1) {
			request.setAttribute(StringDecoder.decode(""), getDefaultPage());
			showUserList();
			return;
		}

		String username = request.getParameter(StringDecoder.decode(""));

		// If there are active clients, show them instead of the backup list
		List arrList = ClientSessionManager.getInstance().listActiveClients(username);

		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""),
		        StringDecoder.decode("")), StringDecoder.decode(""));
		// A null or empty client list falls through to building profile beans from each profile's
		// on-disk meta data via buildProfileBeans.
		if (arrList != null && arrList.size() > 0) {
			request.setAttribute(StringDecoder.decode(""), arrList);
		} else {
			// There are no active clients, OK, show them the lists.
			UserManager um = UserManagerFactory.getInstance().createUserManager();
			DefaultUserHolder userHolder = um.fetchUserHolder(username, null);

			// An unknown user ends the request with an error page, even though the breadcrumb has
			// already been added.
			if (userHolder == null) {
				super.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}

			List<UserProfileBean> profileDetails = buildProfileBeans(username, userHolder);
			request.setAttribute("", profileDetails);
		}
		request.setAttribute(StringDecoder.decode(""), username);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Validates the new-user form, gathers every problem into one alert string, and only when none
	 * remain builds and saves a DefaultUserHolder, records the repository path in AppConfig and
	 * optionally sends a welcome mail; every path ends in showUserList or a forward.
	 */
	private void addUser() {
		if (BackupScheduler.getInstance().getLicenseState() == 1) {
			request.setAttribute(StringDecoder.decode(""), getDefaultPage());
			showUserList();
			return;
		}

		// Make sure that only so many users can be added
		if (canAddUser() == false) {
			worker.forwardToPage(StringDecoder.decode(""), request, response);
			return;
		} else {
			String gn = request.getParameter(StringDecoder.decode(""));
			String un = request.getParameter("");
			String pw = request.getParameter("");
			String ph = request.getParameter(StringDecoder.decode(""));
			String dq = request.getParameter("");

			// The group id falls back to 0 when the parameter is missing or not a number; 0 is
			// also the group deleteUserGroup moves members back to.
			int ng = ByteCodec.toInt(request.getParameter(StringDecoder.decode("")), 0);

			// The login is trimmed before the duplicate check and before it is stored, so leading
			// or trailing spaces do not produce a second login.
			if (un != null) {
				un = un.trim();
			}

			// Checks do not stop at the first failure: a blank name and a blank password, for
			// example, both append their alerts and the admin sees both messages together.
			StringBuffer sbAlerts = new StringBuffer();
			if (gn == null || gn.trim().length() == 0) {
				sbAlerts.append(StringDecoder.decode(""));
			}

			if (un == null || un.trim().length() == 0) {
				sbAlerts.append(StringDecoder.decode(""));
			}

			if (pw == null || pw.trim().length() == 0) {
				sbAlerts.append(StringDecoder.decode(""));
			}

			if (ph == null || ph.trim().length() == 0) {
				sbAlerts.append(StringDecoder.decode(""));
			}

			if (dq == null) {
				dq = "";
			}

			// For disk quota an empty string makes sense, but not for
			// repository paths
			StringBuffer sbRepositoryPathAlerts = new StringBuffer();
			// The path is replaced by the absolute form from resolvePath, so the stored value is
			// the resolved folder; a null result adds the path-specific alerts wrapped between two
			// fixed texts.
			if (ph != null && ph.length() > 0) {
				ph = resolvePath(ph.trim(), sbRepositoryPathAlerts);

				if (ph == null) {
					sbAlerts.append(StringDecoder.decode("")).append(sbRepositoryPathAlerts)
					        .append(StringDecoder.decode(""));
				}
			}

			UserManager um = UserManagerFactory.getInstance().createUserManager();
			// A non-null holder means the login is already taken; the same variable is reused
			// further down for the new holder.
			DefaultUserHolder uh = um.fetchUserHolder(un, null);
			if (uh != null) {
				// User already exists
				sbAlerts.append(StringDecoder.decode(""));
			}

			// Any alert stops creation before the versions field is parsed, so a bad versions
			// value is reported only on a later attempt once the other fields pass.
			if (sbAlerts.length() > 0) {
				// Do not create user account, notify about the wrong input
				request.setAttribute(StringDecoder.decode(""),
				        StringDecoder.decode("") + sbAlerts.toString() + StringDecoder.decode(""));
				showUserList();
				return;
			}

			// Make sure that number of version to keep is a positive number
			int vk = -2;
			try {
				vk = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
				if (vk < 0) {
					vk = 0;
				}
			} catch (Throwable th) {
				// Invalid inputs
				request.setAttribute(StringDecoder.decode(""),
				        StringDecoder.decode(""));
				showUserList();
				return;
			}

			// New accounts start active, with no bandwidth limit, an empty selection filter and
			// the server's default delete-retention days.
			uh = new DefaultUserHolder();
			uh.setFullName(gn);
			uh.setLogin(un);
			uh.setPassword(pw);
			uh.setRepositoryPath(ph);
			uh.setNumVersionsToKeep(vk);
			uh.setDiskQuota(dq);
			uh.setRequiredBandwidthInKBPS(0); // No bandwidth restriction
			uh.setActive(true); // Make it active by default
			uh.setSelFilter("");
			uh.setGroupId(ng);

			ServerSettings q = new ServerSettings();
			// ServerSettings supplies the retention default only for new accounts; updateUser
			// later overwrites it from the edit form.
			uh.setDaysForDeleteRetention(q.getInt(""));

			// The holder is added to the manager and then saved, the same stage-then-save order
			// the other user changes in this handler follow.
			um.addUser(uh);
			um.save();

			// Remember the repository root; failing to store it is not fatal
			try {
				// When setConfigValue reports false the value is added instead, with a type flag
				// of 1; an InvalidInputException from either call is ignored, so the new user
				// stays created.
				if (AppConfig.getInstance().setConfigValue("", ph) == false) {
					AppConfig.getInstance().addConfigValue("", ph, (short) 1);
				}
			} catch (InvalidInputException e) {
				// Nothing to do
			}

			// See if we'll send email to the user
			if (request.getParameter(StringDecoder.decode("")) != null
			        && request.getParameter(StringDecoder.decode("")).equals("")) {
				sendWelcomeEmail(uh);
			}
		}

		showUserList();
	}

	/**
	 * Updates a user's information.
	 */
	private void updateUser() {
		if (BackupScheduler.getInstance().getLicenseState() == 1) {
			request.setAttribute(StringDecoder.decode(""), getDefaultPage());
			showUserList();
			return;
		}

		UserManager um = UserManagerFactory.getInstance().createUserManager();

		String un = request.getParameter(StringDecoder.decode(""));

		if (un != null) {
			un = un.trim();
		}

		// Find the user information
		DefaultUserHolder uh = um.fetchUserHolder(un, null);
		// Form values overwrite the fetched holder in place; nothing is modified or saved when the
		// login is unknown.
		if (uh != null) {
			uh.setFullName(request.getParameter(StringDecoder.decode("")));

			// Change the password only if it is set. Otherwise, leave it as is
			String npw = request.getParameter("");
			// An empty password field keeps the stored password. The monitor is told before
			// setPassword runs, because uh.getPassword() would afterwards already return the new
			// value.
			if (npw != null && npw.length() > 0) {
				// Notify the password monitor
				RemotePasswordMonitor.getInstance().registerPassword(un,
				        uh.getPassword(), npw);

				// set the new password
				uh.setPassword(npw);
			}

			uh.setDiskQuota(request.getParameter(""));
			// Active works as a checkbox: any submitted value, even an empty one, means active,
			// and an absent parameter means inactive.
			uh.setActive(request.getParameter(StringDecoder.decode("")) != null);
			uh.setReportRecipient(request.getParameter(StringDecoder.decode("")));
			uh.setGroupId(ByteCodec.toInt(
			        request.getParameter(StringDecoder.decode("")), 0));
			// A missing or non-numeric versions value makes parseInt throw, and the catch leaves
			// the previous count in place.
			try {
				uh.setNumVersionsToKeep(Integer.parseInt(request
				        .getParameter(StringDecoder.decode(""))));
			} catch (Throwable th) {
				// If we cannot store the new value, keep the old value
			}

			String delRetention = request.getParameter(StringDecoder.decode(""));
			// Retention becomes 0 when the field is missing or not numeric, so clearing the field
			// changes the stored value instead of keeping it.
			if (delRetention != null && ByteCodec.isNumeric(delRetention)) {
				uh.setDaysForDeleteRetention(Integer.parseInt(delRetention));
			} else {
				uh.setDaysForDeleteRetention(0);
			}

			String minbandwidth = request.getParameter(StringDecoder.decode(""));
			// Example: with auto fix on and a minimum of 64, an entry of 20 is raised to 64 and a
			// notice is set; 0 stays 0 because the rule only applies to positive values, and a
			// non-numeric or missing entry removes the limit.
			if (minbandwidth != null && ByteCodec.isNumeric(minbandwidth)) {
				// If auto fix is on, enforce the minimum bandwidth
				boolean isAutoApplyBWRule = BandwidthFixer.isAutoFixEnabled();

				int minbandwidthint = Integer.parseInt(minbandwidth);

				if (isAutoApplyBWRule && minbandwidthint > 0
				        && minbandwidthint < BandwidthFixer.getMinimumBandwidth()) {
					minbandwidthint = BandwidthFixer.getMinimumBandwidth();
					request.setAttribute(
					        StringDecoder.decode(""),
					        StringDecoder.decode("")
					                + BandwidthFixer.getMinimumBandwidth());
				}

				uh.setRequiredBandwidthInKBPS(minbandwidthint);
			} else {
				// remove bandwidth restrictions
				uh.setRequiredBandwidthInKBPS(0);
			}

			// Allowed IP addresses are written only while the AppConfig flag is on, so with the
			// flag off any stored list is left as it was.
			if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
				uh.setAllowedIPAddresses(request
				        .getParameter(StringDecoder.decode("")));
			}

			// A missing filter becomes empty, the same value addUser stores for new accounts.
			uh.setSelFilter(request.getParameter(StringDecoder.decode("")) == null ? ""
			        : request.getParameter(StringDecoder.decode("")));

			um.modifyUser(uh);
			um.save();
		} else {
			// An unknown login is logged at level 40000 and the list is shown without setting any
			// message for the admin.
			LoggingFW
			        .log(40000,
			                this,
			                StringDecoder.decode("")
			                        + un);
		}

		showUserList();
	}

	/**
	 * Loads the UserBean view of one account; an unknown login sets a message and falls back to
	 * the user list rather than an error page.
	 */
	private void viewUser() {
		String un = request.getParameter(StringDecoder.decode(""));
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		UserBean u = um.fetchUserBean(un);

		if (u == null) {
			request.setAttribute("", StringDecoder.decode(""));
			showUserList();
			return;
		}

		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""),
		        StringDecoder.decode("")), StringDecoder.decode(""));

		request.setAttribute(StringDecoder.decode(""), u);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Renders the summary, log and status of a SessionBackup; showSessionBackup calls it once
	 * isFinished reports true.
	 */
	private void showSessionResult(SessionBackup sb) {
		request.setAttribute(StringDecoder.decode(""), sb.getSummary());
		request.setAttribute(StringDecoder.decode(""), sb.getLog());
		request.setAttribute("", sb.getStatus());

		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""),
		        StringDecoder.decode("")), StringDecoder.decode(""));

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Runs the delete retention cleanup for a user and shows the user list.
	 */
	private void resetUserRetention() {
		String username = request.getParameter(StringDecoder.decode(""));
		if (username == null) {
			showUserList();
		}

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = um.fetchUserHolder(username, null);
		if (uh == null) {
			super.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		// cleanup(true) runs the delete-retention cleanup for this user; showDeleteRetentionTotals
		// instead calls cleanup(false) and reads totals from the returned bean.
		new DeleteRetentionCleaner(username).cleanup(true);
		request.setAttribute(StringDecoder.decode(""),
		        StringDecoder.decode(""));

		showUserList();
	}

	/**
	 * Shows the retention stats
	 */
	private void showRetentionStats() {
		String username = request.getParameter(StringDecoder.decode(""));
		if (username == null) {
			showUserList();
		}

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = um.fetchUserHolder(username, null);
		if (uh == null) {
			super.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		// The cleaner is closed after the listing is read, so every use of dcr must stay between
		// this line and close.
		DeleteRetentionCleaner dcr = new DeleteRetentionCleaner(username);

		String strDeletePrevious = request.getParameter(StringDecoder.decode(""));
		int days = 0;
		// Any non-zero day count from the form runs deleteRecords first, so the listing below
		// already reflects that deletion; 0, missing or non-numeric input skips it.
		if (strDeletePrevious != null && ((days = ByteCodec.toInt(strDeletePrevious, 0)) != 0)) {
			dcr.deleteRecords(days);
		}

		List deletedEntries = dcr.listDeletedEntries(true);
		request.setAttribute(StringDecoder.decode(""), deletedEntries);
		request.setAttribute(StringDecoder.decode(""), uh.getFullName());
		request.setAttribute(StringDecoder.decode(""), uh.getDaysForDeleteRetention() + "");
		dcr.close();

		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""),
		        StringDecoder.decode("")), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void showDeleteRetentionTotals() {
		String username = request.getParameter(StringDecoder.decode(""));
		if (username == null) {
			showUserList();
		}

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = um.fetchUserHolder(username, null);
		if (uh == null) {
			super.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		LoggingFW
		        .log(20000, this,
		                StringDecoder.decode(""));
		// 7654321 days is about 20,956 years. deleteRecords runs with that count before
		// cleanup(false), whose bean supplies the file and byte totals that are logged and shown.
		int days = 7654321; // Just some crazy number
		DeleteRetentionCleaner dcr = new DeleteRetentionCleaner(username);
		dcr.deleteRecords(days);
		DeleteRetentionCleanBean cleanupResult = dcr.cleanup(false);

		LoggingFW
		        .log(20000,
		                this,
		                StringDecoder.decode("")
		                        + cleanupResult.getTotalFiles()
		                        + StringDecoder.decode("")
		                        + ByteCodec
		                                .formatBytes(cleanupResult.getTotalBytes())
		                        + StringDecoder.decode("")
		                        + ByteCodec.formatNumber(cleanupResult.getTotalBytes()) + StringDecoder.decode(""));

		request.setAttribute(
		        StringDecoder.decode(""),
		        StringDecoder.decode("")
		                + cleanupResult.getTotalFiles()
		                + StringDecoder.decode("")
		                + ByteCodec.formatBytes(cleanupResult.getTotalBytes()));

		// The method ends on the retention stats page, which reads the username again and lists
		// the remaining deleted entries.
		showRetentionStats();
	}

	/**
	 * Builds four parallel text buffers (names, non-versioned sizes, versioned sizes, delta sizes)
	 * from a sorted copy of the profiles, plus the formatted total savings, for the profile chart.
	 */
	private void setProfileAttributes(List<UserProfileBean> lProfiles) {
		List lList = new ArrayList();
		// Sorting a copy leaves the caller's list in its original order; showUserProfiles also
		// sets that list as its own request attribute.
		lList.addAll(lProfiles);
		Collections.sort(lList);

		StringBuffer sbProfileNames = new StringBuffer();
		StringBuffer sbNonVerCounts = new StringBuffer();
		StringBuffer sbVerCounts = new StringBuffer();
		StringBuffer sbSavings = new StringBuffer();
		int count = 0;
		long totalSavings = 0;
		// The cap comes from a system property, with 25 used when neither the property nor its
		// default parses as a number; e.g. with a cap of 25 and 40 profiles, only the first 25
		// sorted entries are added.
		int c21 = ByteCodec.toInt(System.getProperty("",
		        StringDecoder.decode("")), 25);

		for (Iterator iterator = lList.iterator(); iterator.hasNext();) {
			UserProfileBean b = (UserProfileBean) iterator.next();
			sbProfileNames.append("").append(b.getProfileName())
			        .append(StringDecoder.decode(""));

			sbNonVerCounts.append("").append(b.getNonVersionedSizeStr())
			        .append(StringDecoder.decode(""));

			sbVerCounts.append("").append(b.getVersionedSizeStr())
			        .append(StringDecoder.decode(""));

			sbSavings.append("").append(b.getDeltaSizeStr())
			        .append(StringDecoder.decode(""));

			count++;
			// Savings are summed only over the entries added, so the total matches the chart
			// rather than all profiles.
			totalSavings += b.getTotalSavingsAsBytes();

			if (count >= c21) {
				break;
			}
		}

		request.setAttribute(StringDecoder.decode(""), sbProfileNames);
		request.setAttribute(StringDecoder.decode(""), sbNonVerCounts);
		request.setAttribute(StringDecoder.decode(""), sbVerCounts);
		request.setAttribute(StringDecoder.decode(""), sbSavings);
		request.setAttribute(StringDecoder.decode(""), ByteCodec.formatBytes(totalSavings));
		// The extra flag is set only when at least one entry was added; an empty list leaves it
		// unset.
		if (count > 0) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
	}

	/**
	 * Calculate quota for a profile
	 */
	private void calculateQuota() {
		String username = request.getParameter(StringDecoder.decode(""));
		String profile = request.getParameter("");

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = um.fetchUserHolder(username, null);
		if (uh == null) {
			super.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		// LoginThrottler computes the quota from the holder and the profile name, and the page
		// receives it as text.
		int quota = LoginThrottler.getInstance().getQuota(uh, profile);
		request.setAttribute(StringDecoder.decode(""), quota + "");

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Returns false if callers should not be able to add any more users
	 */
	private boolean canAddUser() {
		// The allowed count is read under a key that is passed through ByteCodec.unscramble first,
		// with 1 as the default when the key has no value.
		long numAllowedUsers = AppConfig.getInstance().getIntValue(
		        ByteCodec.unscramble(StringDecoder.decode("")),
		        1);

		LicenseManager lb = new LicenseManager();
		// A full license skips the count check entirely; otherwise, with a limit of 1 and one
		// existing user, 1 >= 1 blocks any further additions.
		if (lb.isFullLicense() == false
		        && UserManagerFactory.getInstance().createUserManager()
		                .getTotalUserCount() >= numAllowedUsers) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Starting a background thread, because triggering backups can take long
	 * time
	 */
	private void startSyncInBackground() {
		// The username and profile name are read inside run, on the new thread, not at the time
		// the thread is created.
		Runnable x = new Runnable() {
			@Override
			public void run() {
				// Start the backup action
				String un = request.getParameter(StringDecoder.decode(""));
				String pn = request.getParameter("");
				BackupScheduler.getInstance().backupProfile(un, pn);

			}
		};

		// start a new thread
		Thread t = new Thread(x);
		// The thread is started and never joined; the page shows its started message at once while
		// backupProfile keeps running.
		t.start();

		request.setAttribute(StringDecoder.decode(""),
		        StringDecoder.decode(""));
		showUserList();
	}

	/**
	 * Validates or creates the export folder, starts a SessionBackup into it and keeps the
	 * instance in the HTTP session so showSessionBackup and showUserStats can report its progress
	 * on later requests.
	 */
	private void startBackup() {
		String username = request.getParameter(StringDecoder.decode(""));
		String profile = request.getParameter("");
		File exportLocation = null;

		String exportFolder = request.getParameter(StringDecoder.decode(""));
		int threads = Integer
		        .parseInt(request.getParameter(StringDecoder.decode("")) == null ? ""
		                : request.getParameter(StringDecoder.decode("")));
		String favName = request.getParameter(StringDecoder.decode(""));
		boolean preserveFolder = request.getParameter(StringDecoder.decode("")) != null;

		// Each failure sets a message and returns to the stats page. The checks run in this order:
		// the parameter is present, the folder exists or mkdirs creates it, and the path is not a
		// regular file.
		if (exportFolder == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showUserStats();
			return;
		} else {
			// Lets make sure that the folder is accessible
			exportLocation = new File(exportFolder);
			if (exportLocation.exists() == false) {
				boolean isCreated = exportLocation.mkdirs();
				if (isCreated == false) {
					request.setAttribute(
					        StringDecoder.decode(""),
					        StringDecoder.decode("")
					                + exportFolder
					                + StringDecoder.decode("")
					                + StringDecoder.decode(""));
					showUserStats();
					return;
				}
			} else if ((exportLocation.isFile() == true)) {
				request.setAttribute(StringDecoder.decode(""),
				        exportFolder + StringDecoder.decode(""));
				showUserStats();
				return;
			}
		}

		SessionBackup sb = new SessionBackup(exportLocation, username, profile,
		        favName, threads, preserveFolder, request.getParameter(StringDecoder.decode("")));

		// Start the backup
		sb.start();

		// Store this instance so that the progress can be displayed later
		request.getSession().setAttribute("", sb);

		showSessionBackup();
	}

	/**
	 * Toggles the versioning flag of a cloud job.
	 */
	private void toggleCloudable() {
		String provider = request.getParameter("");
		String username = request.getParameter(StringDecoder.decode(""));

		CloudableProfile p = CloudManager.getInstance().getJob(username, provider);
		// An unknown job is ignored; a found job has its versioning flag inverted, and all jobs
		// are saved through CloudManager.
		if (p != null) {
			p.setVersioned(!p.isVersioned());
			CloudManager.getInstance().saveJobs();
		}

		showCloudSettings();
	}

	private void showUserGroupDetail() {
		// parseInt throws NumberFormatException for a missing or non-numeric id, whereas the other
		// group actions go through ByteCodec.toInt with a -1 fallback.
		int groupId = Integer.parseInt(request.getParameter(""));
		DefaultUserGroupHolder ugh = UserManagerFactory
		        .getInstance().createUserGroupManager().fetchUserGroup(groupId);

		if (ugh == null) {
			request.setAttribute("",
			        StringDecoder.decode(""));
			showUserGroups();
		} else {
			// The bean wraps the holder for the page, and its repetition time is handed to
			// getTimeOptions, whereas showUserGroups passes null.
			UserGroupBean ug = new UserGroupBean(ugh);
			request.setAttribute("", ug);
			request.setAttribute(StringDecoder.decode(""),
			        ByteCodec.getTimeOptions(ug.getRepTime()));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
		}
	}

	/**
	 * Logs the admin in as the selected user by passing the user's stored password to a new
	 * SimpleLoginHandler.
	 */
	private void loginAsUser() {
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		String pn = request.getParameter(StringDecoder.decode(""));
		DefaultUserHolder uh = um.fetchUserHolder(pn, null);
		if (uh == null) {
			displayText(StringDecoder.decode(""));
			return;
		}

		String fp = uh.getPassword();

		// Transfer the control to SimpleLoginHandler
		SimpleLoginHandler sl = new SimpleLoginHandler();
		// The login handler is given this handler's connection, request, response and worker, so
		// its output goes to the current response.
		sl.setAuthorizationLevel(1);

		// Supply all the necessary parameters
		sl.setDbConnection(getDbConnection());
		sl.setRequest(request);
		sl.setResponse(response);
		sl.setWorker(worker);

		// Log in as the user
		sl.proceedWithLogin(false, 1, pn, fp, StringDecoder.decode(""));
	}

	private void setQuota() {
		String username = request.getParameter(StringDecoder.decode(""));
		String profile = request.getParameter("");
		// -1 remains when the field is missing or not a number, and is passed on to recordAttempt
		// unchanged.
		int quota = -1;
		try {
			quota = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		} catch (Exception e) {
			// Invalid input keeps -1
		}

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = um.fetchUserHolder(username, null);
		if (uh == null) {
			super.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		LoginThrottler.getInstance().recordAttempt(uh, profile, quota);

		// Just show the profile page once again.
		showUserProfiles();
	}

	private void resetProfileData() {
		String un = request.getParameter(StringDecoder.decode(""));

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = um.fetchUserHolder(un, null);
		if (uh != null) {
			DiskUsageMetaUpdater metaUpdator = new DiskUsageMetaUpdater();
			// The refresh runs asynchronously, so the message is set and the list shown before the
			// meta data has been rebuilt.
			metaUpdator.refreshUserMetaAsync(uh, false);

			String info = StringDecoder.decode("");
			request.setAttribute(StringDecoder.decode(""), info);
			showUserList();
		} else {
			// An unknown user is logged and the list is still shown, with a different message.
			LoggingFW.log(40000, this,
			        StringDecoder.decode(""));
			String info = StringDecoder.decode("");
			request.setAttribute(StringDecoder.decode(""), info);
			showUserList();
		}
	}

	/**
	 * Sets or clears the read-only flag on one profile through ReadOnlyFlag, then shows the
	 * profiles page, where buildProfileBeans reads the flag back.
	 */
	private void setProfileReadonly(boolean readonly) {
		String username = request.getParameter(StringDecoder.decode(""));
		String profile = request.getParameter("");

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = um.fetchUserHolder(username, null);
		if (uh == null) {
			super.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		ReadOnlyFlag rf = new ReadOnlyFlag(uh, profile);
		if (readonly) {
			rf.markReadOnly();
		} else {
			rf.clearReadOnly();
		}

		showUserProfiles();
	}

	/**
	 * Deletes a profile folder at its redirected location or, when that is not a directory, the
	 * folder SettingsStore locates. It then removes two companion files next to the redirected
	 * path and reports each deletion to BackupScheduler.
	 */
	private void deleteRepository() {
		String username = request.getParameter(StringDecoder.decode(""));

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = um.fetchUserHolder(username, null);
		if (uh == null) {
			super.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		File repositoryHome = uh.getFullRepositoryPath();
		String profile = request.getParameter("");
		File profileHome = new File(repositoryHome, profile);
		// FileRedirectorHolder maps the logical profile folder to its storage location; the
		// companion file names below are built from this redirected path, even when the located
		// folder was the one deleted.
		File target = FileRedirectorHolder.getInstance().resolve(profileHome);
		if (target.isDirectory() && target.exists()) {
			ByteCodec.deleteFolder(target);
			BackupScheduler.getInstance().notifyFolderDeleted(target);
		} else {
			// The profile folder may live somewhere else
			File located = SettingsStore.getInstance().findProfileFolder(username, profile);
			if (located != null) {
				ByteCodec.deleteFolder(located);
				BackupScheduler.getInstance().notifyFolderDeleted(located);
			}
		}

		// Remove the companion files stored next to the profile folder
		File firstCompanion = new File(target.getAbsolutePath() + "");
		// File.delete returns false without throwing when the file is absent; the result is not
		// checked and the scheduler is notified either way.
		firstCompanion.delete();
		BackupScheduler.getInstance().notifyFileDeleted(firstCompanion);
		File secondCompanion = new File(target.getAbsolutePath() + SyncSource.COMPANION_FILE_SUFFIX);
		secondCompanion.delete();
		BackupScheduler.getInstance().notifyFileDeleted(secondCompanion);

		showUserProfiles();
	}

	private void createCloudProfile() {
		String provider = request.getParameter("");
		String username = request.getParameter(StringDecoder.decode(""));
		String profile = request.getParameter("");
		int frequency = Integer.parseInt(request.getParameter(""));
		// versioned is true only when the parameter is present and equals the expected value; a
		// missing parameter gives false rather than an exception.
		boolean versioned = request.getParameter("") != null
		        && request.getParameter("").equals(StringDecoder.decode(""));

		CloudManager.getInstance().addJob(profile, username, provider, frequency, versioned);

		showCloudSettings();
	}

	/**
	 * Validates a repository move and starts the copy on a background thread. On a clean copy,
	 * that thread points the user at the new location and deletes the old tree.
	 */
	private void moveRepository() {
		String un = request.getParameter(StringDecoder.decode(""));

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		final DefaultUserHolder uh = um.fetchUserHolder(un, null);
		if (uh == null) {
			super.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		final File srcF = uh.getFullRepositoryPath();
		final String df = request.getParameter(StringDecoder.decode(""));
		// Example: destination /store and login bob give /store/bob, and after a clean copy the
		// stored repository path becomes the parent, /store.
		final File dfroot = new File(df, uh.getLogin()); // Always in the folder
		                                                  // for the user

		// First validate, if what was being asked is even possible
		if (srcF.exists() == false) {
			request.setAttribute("",
			        StringDecoder.decode("")
			                + srcF.getAbsolutePath());
			showRepositoryInfo();
			return;
		}

		if (dfroot.exists() == false) {
			if (dfroot.mkdirs() == false) {
				request.setAttribute("",
				        StringDecoder.decode(""));
				showRepositoryInfo();
				return;
			}
		}

		// Copy the files asynchronously
		Runnable x = new Runnable() {
			@Override
			public void run() {
				copyFolderForUser(uh, srcF, dfroot);
			}
		};

		// start a new thread
		Thread t = new Thread(x);
		t.start();

		request.setAttribute(StringDecoder.decode(""),
		        StringDecoder.decode("")
		                + AppConfig.getInstance().getStringValue("")
		                + StringDecoder.decode(""));

		showUserList();
	}

	private void deleteUser() {
		if (BackupScheduler.getInstance().getLicenseState() == 1) {
			request.setAttribute(StringDecoder.decode(""), getDefaultPage());
			showUserList();
			return;
		}

		String un = request.getParameter(StringDecoder.decode(""));

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		// The user record is removed and saved; the repository folder on disk is not touched here.
		um.removeUser(un);
		um.save();

		showUserList();
	}

	private void showUserGroupMembers() {
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""),
		        StringDecoder.decode("")),
		        new BreadcrumbHolder(StringDecoder.decode(""),
		                StringDecoder.decode(""), StringDecoder.decode("")),
		        StringDecoder.decode(""));

		int groupId = ByteCodec.toInt(request.getParameter(""),
		        -1);

		// Ids of 0 or less, including the -1 fallback for missing input, go back to the groups
		// list.
		if (groupId > 0) {
			DefaultUserGroupHolder ugh = UserManagerFactory
			        .getInstance().createUserGroupManager().fetchUserGroup(groupId);
			// The page receives all users of group 0 next to the selected group's name and manager
			// email.
			List users = UserManagerFactory.getInstance()
			        .createUserManager().getAllUsers(0);

			request.setAttribute("", ugh.getGroupName());
			request.setAttribute("", ugh.getManagerEmail());
			request.setAttribute(StringDecoder.decode(""), users);

			dispatchToJsp(StringDecoder.decode(""));
		} else {
			showUserGroups();
		}
	}

	private void showUserGroups() {
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""),
		        StringDecoder.decode("")), StringDecoder.decode(""));

		UserGroupManager u = UserManagerFactory.getInstance()
		        .createUserGroupManager();
		List lg = u.getUserGroupHolders(true);

		request.setAttribute(StringDecoder.decode(""), lg);
		request.setAttribute(StringDecoder.decode(""), ByteCodec
		        .getTimeOptions(null));

		// Only flag the page when at least one user is present
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		List ul = um.getAllUsers(0);
		if (ul.size() > 0) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Shows the job details for a username and bucket when such a job exists, otherwise the
	 * providers available for creating one; the cloud job actions return here after they finish.
	 */
	private void showCloudSettings() {
		// Go to the JRE Upgrade pages if that is what need to be done
		if (displayJreUpgradeWarning()) {
			return;
		}

		// With no providers configured, the request is forwarded elsewhere with a message instead
		// of rendering an empty page.
		if (CloudManager.getInstance().getProviderCount() == 0) {
			// We do not have any providers configured, do not show empty page
			request.setAttribute(StringDecoder.decode(""),
			        StringDecoder.decode(""));
			worker.forwardToPage(StringDecoder.decode(""), request, response);
			return;
		}

		String bn = request.getParameter(""); // Bucket name
		String un = request.getParameter(StringDecoder.decode(""));
		CloudableProfile p = CloudManager.getInstance().getJob(un, bn);
		if (p == null) {
			request.setAttribute(StringDecoder.decode(""),
			        FileCloudFactory.getInstance().getAvailableProviders());
		} else {
			request.setAttribute("", p.getBucketName());
			request.setAttribute("",
			        p.getCloudFriendlyName());
			request.setAttribute("", p.getFrequency());
			request.setAttribute("",
			        p.getProfileName());
			request.setAttribute("", p.isVersioned() ? "Yes" : "");
			request.setAttribute(
			        StringDecoder.decode(""),
			        p.getLastBackupRanAt() == 0 ? StringDecoder.decode("")
			                : ByteCodec.formatDate(p.getLastBackupRanAt()));
			SnapshotSummaryWriter bs = CloudManager.getInstance().getStats(p.getBucketName());
			// The bucket name is kept in the session so showCloudProgress, which gets no bucket
			// parameter, can look up the same stats later.
			request.getSession().setAttribute("",
			        p.getBucketName());
			// startCloudSync treats non-null stats for a bucket as a sync in progress and does not
			// start another.
			if (bs != null) {
				request.setAttribute(
				        StringDecoder.decode(""), bs);
			}
		}

		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""),
		        StringDecoder.decode("")),
		        new BreadcrumbHolder(StringDecoder.decode("") + un,
		                StringDecoder.decode(""), StringDecoder.decode("")),
		        StringDecoder.decode(""));

		dispatchToJsp(StringDecoder.decode(""));
	}

	private void runDiagnostics() {
		String userName = request.getParameter(StringDecoder.decode(""));
		String userProfileName = request.getParameter("");

		// For each name from BackupScheduler, listUserDiffs is called with the requested user and
		// profile plus that name, and its result is stored under that name.
		List usernames = BackupScheduler.getInstance().getUserList();
		Hashtable ht = new Hashtable();
		for (Iterator iterator = usernames.iterator(); iterator.hasNext();) {
			String un = (String) iterator.next();
			try {
				List changeList = BackupScheduler.getInstance()
				        .listUserDiffs(userName, userProfileName, un);
				ht.put(un, changeList);
			} catch (VelroniaException e) {
				// Not a major problem, we can just keep going on
				LoggingFW
				        .log(40000,
				                this,
				                StringDecoder.decode("")
				                        + un
				                        + StringDecoder.decode("")
				                        + e.getMessage());
			}
		}

		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""),
		        StringDecoder.decode("")),
		        new BreadcrumbHolder(StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")),
		                StringDecoder.decode(""),
		                StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))),
		        StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), ht);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Adds or removes a group id in the entry list that ReadOnlyFlag keeps for one profile folder,
	 * saves the list and shows the profiles page.
	 */
	private void setUserGroupMembership(boolean inGroup) {
		String groupId = request.getParameter("");
		String userName = request.getParameter(StringDecoder.decode(""));
		String folderName = request.getParameter("");

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = um.fetchUserHolder(userName, null);
		if (uh == null) {
			super.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		ReadOnlyFlag rf = new ReadOnlyFlag(uh, folderName);
		List entries = rf.getEntries();
		if (entries == null) {
			// No entries yet, start with an empty list
			entries = new ArrayList();
		}

		if (inGroup) {
			// The contains check keeps duplicates out, so adding the same id twice stores it once;
			// removing an absent id leaves the list unchanged.
			if (entries.contains(groupId) == false) {
				entries.add(groupId);
			}
		} else {
			entries.remove(groupId);
		}
		rf.saveEntries(entries);

		showUserProfiles();
	}

	private int nextGroupId(UserGroupManager ugm) {
		// Find the highest group id and add one to it
		List lug = ugm.getUserGroupHolders(false);

		// Starting from 1 means the first group gets id 2: ids 3 and 7 give 8, and an empty list
		// gives 2.
		int maxid = 1;
		for (Iterator iterator = lug.iterator(); iterator.hasNext();) {
			UserGroupBean ugb = (UserGroupBean) iterator.next();
			if (ugb.getGroupId() >= maxid) {
				maxid = ugb.getGroupId();
			}
		}

		return maxid + 1;
	}

	private void assignGroupToUsers() {
		int groupId = ByteCodec.toInt(request.getParameter(""),
		        -1);

		if (groupId > 0) {
			UserManager um = UserManagerFactory.getInstance().createUserManager();
			// Each parameter whose name starts with the fixed prefix carries one login to move
			// into the group; all changes are saved once after the loop.
			List unames = getParameterNamesStartingWith(StringDecoder.decode(""));
			for (Iterator iterator = unames.iterator(); iterator.hasNext();) {
				String ts = (String) iterator.next();
				String username = request.getParameter(ts);
				if (username != null) {
					DefaultUserHolder uh = um.fetchUserHolder(username, null);
					uh.setGroupId(groupId);
					um.modifyUser(uh);
				}
			}

			um.save(); // Commit all the changes
		}

		showUserGroups();
	}

	private void showRepositoryInfo() {
		String pn = request.getParameter(StringDecoder.decode(""));
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = um.fetchUserHolder(pn, null);
		if (uh == null) {
			super.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""),
		        StringDecoder.decode("")), StringDecoder.decode(""));

		// The stored repository path is shown in absolute form, resolved against the working
		// directory when relative, next to a configured value from AppConfig.
		File f = new File(uh.getRepositoryPath());
		request.setAttribute(StringDecoder.decode(""), f.getAbsolutePath());
		request.setAttribute(StringDecoder.decode(""),
		        AppConfig.getInstance().getStringValue(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Shows the user list page.
	 */
	private void showUserList() {
		// The add-user control follows canAddUser, the same license check addUser applies before
		// reading the form.
		if (canAddUser()) {
			request.setAttribute(StringDecoder.decode(""), "");
		} else {
			request.setAttribute(StringDecoder.decode(""),
			        StringDecoder.decode(""));
		}

		// Without a filter parameter, the server setting picks -1 when it equals 1 and 0
		// otherwise; with the parameter, its numeric value is used, or 0 when it is not a number.
		int filter = 0;

		String f = request.getParameter(StringDecoder.decode(""));
		if (f == null) {
			ServerSettings q = new ServerSettings();
			if (q.getInt("") == 1) {
				filter = -1;
			} else {
				filter = 0;
			}
		} else if (f != null) {
			filter = ByteCodec.toInt(request.getParameter(StringDecoder.decode("")), 0);
		}

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		List lList = um.getAllUsers(filter);
		if (lList == null) {
			lList = new ArrayList();
		}

		// Example: filter 0 returning no users sets a notice, unless a message is already set, and
		// reloads with -1; if that list is also empty the filter stays 0, and getHtmlOptions
		// receives 0.
		if (lList.size() == 0 && filter == 0) {
			// We don't have users in the default group, lets switch to all.
			if (request.getAttribute(StringDecoder.decode("")) == null) {
				request.setAttribute(StringDecoder.decode(""),
				        StringDecoder.decode(""));
			}

			lList = UserManagerFactory.getInstance().createUserManager().getAllUsers(-1);
			if (lList.size() > 0) {
				filter = -1;
			}
		}

		request.setAttribute(StringDecoder.decode(""),
		        StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""),
		        StringDecoder.decode(""));
		request.setAttribute("", lList);

		setUserListAttributes(lList);

		request.setAttribute(StringDecoder.decode(""), UserManagerFactory
		        .getInstance().createUserGroupManager().getHtmlOptions(filter));

		// A non-empty configured value is used as is; otherwise the value is read from a second
		// key without a default.
		String defaultPa = AppConfig.getInstance().getStringValue("", "");
		if (defaultPa != null && defaultPa.isEmpty() == false) {
			// This has been set before hand
		} else {
			defaultPa = AppConfig.getInstance().getStringValue("");
		}

		request.setAttribute("", defaultPa);
		ServerSettings q = new ServerSettings();

		request.setAttribute("",
		        q.getString(""));
		request.setAttribute(StringDecoder.decode(""),
		        q.getString(""));

		addBreadcrum(StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Returns the list of user profiles linked to a user name, built from the
	 * on disk meta data.
	 * 
	 * @param username
	 * @param uh
	 * @return The profile beans
	 */
	private List<UserProfileBean> buildProfileBeans(String username,
	        DefaultUserHolder uh) {

		List<UserProfileBean> lUserProfiles = new ArrayList<UserProfileBean>();
		boolean isInvalidLicense = false;

		// A missing config file marks the license invalid for every bean, which sets the rwp state
		// to -1 instead of 1 or 2.
		File f = new ConfigBootstrap().getConfigFile();
		if (f == null || f.exists() == false) {
			isInvalidLicense = true;
		}

		// Each entry is a profile name, cast to String below and used to read that profile
		// folder's meta data.
		List profiles = uh.getProfiles(true);

		for (int count = 0; count < profiles.size(); count++) {
			// Take the folder and get information about its meta data.
			TransferStats ts = new DiskUsageMetaUpdater().readFolderMeta(uh,
			        (String) profiles.get(count));
			// A profile is kept only when its stats exist and isCancelled reports true; all others
			// are skipped.
			if (ts == null || ts.isCancelled() == false) {
				continue;
			}

			// Stats fields feed differently named bean fields: getFilesChecked supplies the last
			// access time and isComplete the encryption flag, and the setters below keep the same
			// cross mapping.
			long lastAccess = ts.getFilesChecked();
			boolean isEncrypted = ts.isComplete();
			UserProfileBean upb = new UserProfileBean();

			upb.setDiskUsed(ts.getBytesSent());
			upb.setTotalBytesForDeltaFiles(ts.getElapsedMillis());
			upb.setTotalBytesForFilesWithVersion(ts.getBytesRemoved());
			upb.setTotalDeltaFiles(ts.getBytesWritten());
			upb.setTotalFiles(ts.getFilesDeleted());
			upb.setTotalVersionedFiles(ts.getErrorCount());
			upb.setTotalSavings(ts.getBytesCopied());
			upb.setProfileName((String) profiles.get(count));
			// A last access of 0 shows fixed text instead of a formatted date.
			upb.setLastAccessDate(lastAccess == 0 ? StringDecoder.decode("") : ByteCodec
			        .formatDate(lastAccess));
			upb.setEncrypted(isEncrypted ? "Yes" : "");

			upb.setReadonly(new ReadOnlyFlag(uh, (String) profiles.get(count)).isReadOnly());
			upb.setCloudable(CloudManager.getInstance().hasJob(username, (String) profiles.get(count)));

			// License state 2 sets the DR state on every bean; any other state leaves the bean's
			// default.
			if (BackupScheduler.getInstance().getLicenseState() == 2) {
				upb.setDrState(2);
			}

			if (isInvalidLicense == true) {
				upb.setRwpState(-1);
			} else {
				upb.setRwpState(ts.isPaused() ? 2 : 1);
			}
			String upn = (String) profiles.get(count);
			// Encrypted profiles that pass the name prefix check are flagged to disable manual
			// restore.
			if (upn.startsWith("")
			        && isEncrypted) {
				upb.setManualRestoreDisabled(true);
			}

			lUserProfiles.add(upb);
		}

		return lUserProfiles;
	}

	/**
	 * Creates the email from a template and sends it to the user's login name
	 */
	private void sendWelcomeEmail(DefaultUserHolder uh) {
		try {
			EmailTemplateCache etc = new EmailTemplateCache();

			String template = etc.getCachedTemplate("", "");

			// With no configured host, a warning is logged and the host of the current page URL is
			// used, so the mail carries the host the admin is browsing on.
			String s = AppConfig.getInstance().getStringValue("", "");
			if (s == null || s.isEmpty()) {
				LoggingFW
				        .log(30000,
				                this,
				                StringDecoder.decode(""));
				s = getPageUrlHost();
			}
			// Three values (host, login and branding line) are filled into the template by
			// ByteCodec.fillTemplate.
			Hashtable ht = new Hashtable();
			ht.put(StringDecoder.decode(""), s);
			ht.put(StringDecoder.decode(""), uh.getLogin());
			ht.put(StringDecoder.decode(""), Brander.getInstance().getLine1());

			String msg = ByteCodec.fillTemplate(template, ht,
			        StringDecoder.decode(""));

			String subj = StringDecoder.decode("")
			        + Brander.getInstance().getLine1();
			MailSender ms = new MailSender();
			// The login is passed as the recipient address.
			ms.sendAdminMailQuiet(uh.getLogin(), subj, msg, true, null);
		} catch (Throwable e) {
			// Any Throwable, from the template or the mail, is logged and not rethrown, so addUser
			// continues to the user list.
			LoggingFW
			        .log(40000,
			                this,
			                StringDecoder.decode("")
			                        + e.getClass().getName()
			                        + StringDecoder.decode("")
			                        + e.getMessage());
		}
	}

	private void deleteUserGroup() {
		int groupId = ByteCodec.toInt(request.getParameter(""),
		        -1);
		// Ids of 0 or less, including the -1 fallback, are rejected.
		if (groupId <= 0) {
			request.setAttribute("",
			        StringDecoder.decode(""));
			showUserList();
		} else {
			// Move the users of this group back to the default group
			UserManager um = UserManagerFactory.getInstance().createUserManager();
			// Members are moved to group 0 and saved before the group is removed, so no user keeps
			// the deleted id.
			List ul = um.getAllUsers(groupId);

			for (Iterator it = ul.iterator(); it.hasNext();) {
				UserBean ub = (UserBean) it.next();

				DefaultUserHolder uh = um.fetchUserHolder(ub.getLogin(), null);
				if (uh != null) {
					uh.setGroupId(0);
					um.modifyUser(uh);
				}
			}
			um.save();

			// Now, delete the group
			UserManagerFactory
			        .getInstance().createUserGroupManager().removeUserGroup(groupId);
			UserManagerFactory
			        .getInstance().createUserGroupManager().save();

			showUserGroups();
		}

	}

	private String getDefaultPage() {
		return StringDecoder.decode("");
	}

	private void showSessionBackup() {
		// Looks up the SessionBackup that startBackup stored; when there is none, the user list is
		// shown.
		SessionBackup sb = (SessionBackup) request.getSession().getAttribute("");
		if (sb == null) {
			showUserList();
			return;
		}

		// A finished backup shows its result page; otherwise the status page is rendered, so a
		// later request shows newer status.
		if (sb.isFinished() == true) {
			showSessionResult(sb);
		} else {
			request.setAttribute("", sb.getStatus());
			addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""),
			        StringDecoder.decode("")), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
		}
	}

	/**
	 * Renders the help page with a breadcrumb whose text and link include request parameter
	 * values.
	 */
	private void showHelpPage() {
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""),
		        StringDecoder.decode("")),
		        new BreadcrumbHolder(StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")),
		                StringDecoder.decode(""),
		                StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))),
		        StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void saveUserGroup() {
		String gId = request.getParameter("");

		UserGroupManager ug = UserManagerFactory.getInstance().createUserGroupManager();
		UserManager um = UserManagerFactory.getInstance().createUserManager();

		DefaultUserGroupHolder dug = new DefaultUserGroupHolder();
		// A missing group id means a new group with an id from nextGroupId; otherwise the given id
		// is parsed and the existing group is modified further down.
		boolean isAddingGroup = gId == null;

		if (gId == null) {
			// This is a new group Id
			dug.setGroupId(nextGroupId(ug));
		} else {
			dug.setGroupId(Integer.parseInt(gId));
		}

		String em = request.getParameter("");
		if (em == null) {
			displayError(
			        StringDecoder.decode(""),
			        StringDecoder.decode(""));
			return;
		}

		em = em.toLowerCase();

		// group names as well as user names cannot be duplicates
		DefaultUserGroupHolder dug1 = ug.fetchUserGroup(em, null);
		DefaultUserHolder duh = um.fetchUserHolder(em, null);
		if (isAddingGroup && (dug1 != null || duh != null)) {
			String i1 = Mailer.getDomain(em);
			String dn = ByteCodec.removeLastChars(em, 1 + i1.length());
			dn += StringDecoder.decode("")
			        + i1;

			request.setAttribute(StringDecoder.decode(""), dn);
			showUserGroups();
			return;
		}

		dug.setGroupName(request.getParameter(""));
		dug.setManagerEmail(em);
		dug.setPassword(request.getParameter(StringDecoder.decode("")));

		String tm = request.getParameter(StringDecoder.decode(""));
		// Only a value of exactly four characters is stored as the repetition time; any other
		// length leaves the holder's own value.
		if (tm != null && tm.length() == 4) {
			dug.setRepTime(tm);
		}

		if (gId == null) {
			ug.addUserGroup(dug);
		} else {
			DefaultUserGroupHolder odge = ug.fetchUserGroup(Integer
			        .parseInt(gId));
			if (odge == null) {
				request.setAttribute("",
				        StringDecoder.decode(""));
				showUserGroups();
				return;
			}

			// When editing, a password equal to the fixed marker value keeps the existing group's
			// password.
			if (dug.getPassword().equals(StringDecoder.decode(""))) {
				// Set the old password
				dug.setPassword(odge.getPassword());
			}

			ug.modifyUserGroup(dug);
		}
		ug.save();

		// Users whose login shares the manager's email domain join the new group
		boolean isChangedUser = false;
		if (isAddingGroup
		        && request.getParameter(StringDecoder.decode("")) != null
		        && request.getParameter(StringDecoder.decode("")).equals("")) {
			List allusers = um.getAllUsers(0);
			String mangementEmail = Mailer.getDomain(dug.getManagerEmail());

			for (Iterator iterator = allusers.iterator(); iterator.hasNext();) {
				UserBean ub = (UserBean) iterator.next();

				String email = Mailer.getDomain(ub.getLogin());
				// Logins without a domain give null and are skipped.
				if (email == null) {
					continue;
				}

				if (email.equalsIgnoreCase(mangementEmail)) {
					DefaultUserHolder onew = um.fetchUserHolder(ub.getLogin(),
					        null);
					onew.setGroupId(dug.getGroupId());
					isChangedUser = true;
				}
			}

			if (isChangedUser == true) {
				um.save();
			}
		}

		showUserGroups();
	}

	private void adjustCloudVersions(boolean isIncrement) {
		String bn = request.getParameter("");
		String un = request.getParameter(StringDecoder.decode(""));
		CloudableProfile p = CloudManager.getInstance().getJob(un, bn);

		// Increment has no upper bound, while decrement stops at 0: 1 becomes 0 and 0 stays 0.
		// saveJobs persists the change, and unknown jobs are ignored.
		if (p != null) {
			if (isIncrement) {
				p.setFrequency(p.getFrequency() + 1);
			} else {
				if (p.getFrequency() > 0) {
					p.setFrequency(p.getFrequency() - 1);
				}
			}
			CloudManager.getInstance().saveJobs();
		}

		showCloudSettings();
	}

	/**
	 * Calls FileUtils class to copy files
	 * 
	 * @param oldUser
	 * @param oldF
	 * @param newF
	 */
	private void copyFolderForUser(DefaultUserHolder oldUser, File oldF,
	        File newF) {
		List errors = new ArrayList();
		// Runs on the thread started by moveRepository; copyDirectory returns the number of copied
		// files and appends each failure message to errors.
		int fileCopied = FileUtils.copyDirectory(oldF, newF, errors);

		String title = StringDecoder.decode("") + oldUser.getLogin();
		String message = AlertNotifier.getInstance().getMessageHeader()
		        + "\r\n" + StringDecoder.decode("") + oldUser.getLogin()
		        + StringDecoder.decode("")
		        + "\r\n" + "\r\n" + StringDecoder.decode("") + oldF.getAbsolutePath()
		        + "\r\n" + StringDecoder.decode("") + newF.getAbsolutePath()
		        + "\r\n" + StringDecoder.decode("") + fileCopied + "\r\n"
		        + "\r\n" + StringDecoder.decode("");
		// Any copy error keeps the old location and files and sends a failure alert listing the
		// errors, one per line; only a copy without errors updates the user and deletes the
		// source.
		if (errors.size() > 0) {
			title = StringDecoder.decode("");
			message = AlertNotifier.getInstance().getMessageHeader()
			        + "\r\n"
			        + StringDecoder.decode("")
			        + "\r\n"
			        + "\r\n"
			        + StringDecoder.decode("") + oldF.getAbsolutePath()
			        + "\r\n"
			        + StringDecoder.decode("") + newF.getAbsolutePath()
			        + "\r\n"
			        + StringDecoder.decode("") + fileCopied + "\r\n"
			        + "\r\n"
			        + StringDecoder.decode("") + "\r\n"
			        + "\r\n"
			        + ByteCodec.join(errors, "\r\n") + "\r\n"
			        + "\r\n" + StringDecoder.decode("");

		} else {
			// The user's repository now lives at the new location
			oldUser.setRepositoryPath(newF.getParentFile().getAbsolutePath());
			UserManagerFactory.getInstance().createUserManager()
			        .modifyUser(oldUser);
			UserManagerFactory.getInstance().createUserManager().save();

			// The old tree is deleted only after the new location has been saved for the user.
			FileUtils.deleteRecursively(oldF);
		}

		AlertNotifier.getInstance().sendAlert(message, title);
	}

	/**
	 * Shows the statistics page of a user profile.
	 */
	private void showUserStats() {
		if (displayJreUpgradeWarning()) {
			return;
		}

		Object obj = null;
		// A finished backup in the session is removed so a new one can be started; an unfinished
		// one has its status page rendered.
		SessionBackup sb = (SessionBackup) request.getSession().getAttribute("");
		if (sb != null) {
			if (sb.isFinished() == true) {
				request.getSession().removeAttribute("");
				obj = null;
			} else {
				// A backup session is still running, show its page
				showSessionBackup();
			}
		}

		String username = request.getParameter(StringDecoder.decode(""));
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = um.fetchUserHolder(username, null);
		if (uh == null) {
			super.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		String profile = request.getParameter("");
		// Missing meta data for the profile ends with an error page before any stats attributes
		// are set.
		TransferStats ts = new DiskUsageMetaUpdater().readFolderMeta(uh, profile);
		if (ts == null) {
			super.displayError(
			        StringDecoder.decode(""),
			        StringDecoder.decode(""));
			return;
		}
		request.setAttribute("", ts.isComplete() + "");

		// The page gets a true or false string telling whether retention is above 0 days.
		request.setAttribute(StringDecoder.decode(""), (uh.getDaysForDeleteRetention() > 0) + "");
		if (OsDetector.isCategoryZero()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""),
		        StringDecoder.decode("")),
		        new BreadcrumbHolder(StringDecoder.decode("") + username,
		                StringDecoder.decode(""),
		                StringDecoder.decode("")),
		        StringDecoder.decode(""));

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Displays the current progress of uploading data to the cloud.
	 */
	private void showCloudProgress() {
		// The bucket name comes from the session value set by showCloudSettings; without it, or
		// without stats, the page renders with no stats attribute.
		String bucketName = (String) request.getSession().getAttribute("");
		if (bucketName != null) {
			SnapshotSummaryWriter bs = CloudManager.getInstance().getStats(bucketName);
			if (bs != null) {
				request.setAttribute(
				        StringDecoder.decode(""), bs);
			}
		}

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Validates the profile meta data for the client address and shows the
	 * result page.
	 */
	private void verifyEmail() {
		String un = request.getParameter(StringDecoder.decode(""));
		String pn = request.getParameter("");

		DefaultUserHolder uh = UserManagerFactory.getInstance()
		        .createUserManager().fetchUserHolder(un, null);

		if (uh == null) {
			super.displayError(
			        StringDecoder.decode(""),
			        StringDecoder.decode(""));
			return;
		}

		request.setAttribute(StringDecoder.decode(""), un);

		DiskUsageMetaUpdater dm = new DiskUsageMetaUpdater();
		// The client address resolved from the request goes into the meta validation, and isValid
		// picks between the result page and an error page.
		if (dm.validateFileAndReadMeta(uh, pn,
		        ClientIpResolver.getClientAddress(request), true).isValid()) {
			dispatchToJsp(StringDecoder.decode(""));
		} else {
			super.displayError(
			        StringDecoder.decode(""),
			        StringDecoder.decode(""));
		}
	}

	/**
	 * Uses the same chart-buffer logic as setProfileAttributes, but over UserBean entries and
	 * summing getSavingsDueToDelta for the users added, with the same cap and 25 fallback.
	 */
	private void setUserListAttributes(List lGroups) {
		List lList = new ArrayList();
		lList.addAll(lGroups);
		Collections.sort(lList);

		StringBuffer sbUserNames = new StringBuffer();
		StringBuffer sbNonVerCounts = new StringBuffer();
		StringBuffer sbVerCounts = new StringBuffer();
		StringBuffer sbSavings = new StringBuffer();
		int count = 0;
		int c21 = ByteCodec.toInt(System.getProperty("",
		        StringDecoder.decode("")), 25);
		long totalSavings = 0;

		for (Iterator iterator = lList.iterator(); iterator.hasNext();) {
			UserBean b = (UserBean) iterator.next();

			sbUserNames.append("")
			        .append(b.getLogin()).append(StringDecoder.decode(""));

			sbNonVerCounts
			        .append("")
			        .append(b.getNonVersionedSizeStr())
			        .append(StringDecoder.decode(""));

			sbVerCounts
			        .append("")
			        .append(b.getVersionedSizeStr()).append(StringDecoder.decode(""));

			sbSavings.append("")
			        .append(b.getDeltaSizeStr()).append(StringDecoder.decode(""));

			totalSavings += b.getSavingsDueToDelta();

			count++;
			if (count >= c21) {
				break;
			}
		}

		request.setAttribute(StringDecoder.decode(""), sbUserNames);
		request.setAttribute(StringDecoder.decode(""), sbNonVerCounts);
		request.setAttribute(StringDecoder.decode(""), sbVerCounts);
		request.setAttribute(StringDecoder.decode(""), sbSavings);
		request.setAttribute(StringDecoder.decode(""), ByteCodec.formatBytes(totalSavings));
		if (count > 0) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
	}

	/**
	 * No action runs until a licensed user id is configured and the license type is non-zero. One
	 * action method is then chosen by the action parameter, and the user list is the fallback.
	 */
	@Override
	protected void dealWithIt() {
		// Make sure that the application has been licensed
		AppConfig ab = AppConfig.getInstance();
		// The key and the forward target both pass through ByteCodec.unscramble; a blank id or a
		// license type of 0 forwards to that target.
		String userId = ab.getStringValue(ByteCodec.unscramble(StringDecoder.decode("")), "");
		int totalClients = new LicenseManager().getLicenseType();
		if (userId == null || userId.trim().length() == 0 || totalClients == 0) {
			worker.forwardToPage(ByteCodec.unscramble(StringDecoder.decode("")), request, response);
			return;
		}

		String action = StringDecoder.decode("");
		request.setAttribute(StringDecoder.decode(""), action);

		String a = request.getParameter(StringDecoder.decode(""));
		// Branches are tested in order and the first match wins; a null action matches none and
		// falls through to showUserList.
		if (a != null && a.equals(StringDecoder.decode(""))) {
			addUser();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			deleteUser();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			showUserBackups();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			showUserEditForm();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			stopActiveClients();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			updateUser();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			showUserProfiles();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			deleteRepository();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			showRetentionStats();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			showDeleteRetentionTotals();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			resetUserRetention();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			resetProfileData();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			showCloudAccess();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			setProfileReadonly(true);
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			setProfileReadonly(false);
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			setUserGroupMembership(false);
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			setUserGroupMembership(true);
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			calculateQuota();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			runSqlQuery();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			setQuota();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			showUserStats();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			startBackup();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			showSessionBackup();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			showCloudSettings();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			createCloudProfile();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			startCloudSync();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			adjustCloudVersions(true);
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			adjustCloudVersions(false);
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			toggleCloudable();
		} else if (a != null && a.equals("")) {
			showCloudProgress();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			verifyEmail();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			loginAsUser();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			runDiagnostics();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			showHelpPage();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			startSyncInBackground();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			showUserGroups();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			saveUserGroup();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			showUserGroupDetail();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			showUserGroupMembers();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			assignGroupToUsers();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			deleteUserGroup();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			// Shows the current location so that it can be changed
			showRepositoryInfo();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			moveRepository();
		} else if (a != null && a.equals(StringDecoder.decode(""))) {
			viewUser();
		} else {
			showUserList();
		}
	}

	/**
	 * Lists all user logins for selection and, when a query is given, runs it on the connection of
	 * the DeleteRetentionCleaner for the chosen database name, turning the results into text rows
	 * for the page.
	 */
	private void runSqlQuery() {
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		List ul = um.getAllUsers();
		List elements = new ArrayList();
		for (Iterator iterator = ul.iterator(); iterator.hasNext();) {
			UserBean ub = (UserBean) iterator.next();
			elements.add(ub.getLogin());
		}
		request.setAttribute(StringDecoder.decode(""), elements);

		String q = request.getParameter(StringDecoder.decode(""));
		if (q != null && q.length() > 0) {
			List lResults = new ArrayList();

			String dbName = request.getParameter(StringDecoder.decode(""));
			DeleteRetentionCleaner dcr = new DeleteRetentionCleaner(
			        dbName);
			// The cleaner supplies the JDBC connection and is closed once the statement has
			// completed.
			Connection connection = dcr.getConnection();
			try {
				Statement statement = connection.createStatement();
				// execute returns true when the first result is a result set; otherwise
				// getUpdateCount gives the affected row count, e.g. an UPDATE touching 3 rows
				// reports 3.
				boolean isResultSet = statement.execute(q);

				if (isResultSet) {
					ResultSet rs = statement.getResultSet();
					ResultSetMetaData m = rs.getMetaData();
					int cols = m.getColumnCount();

					StringBuffer noBored = new StringBuffer();
					noBored.append(StringDecoder.decode(""));
					// JDBC column indexes start at 1, hence count + 1 for the names here and the
					// values below.
					for (int count = 0; count < cols; count++) {
						noBored.append(StringDecoder.decode("")
						        + m.getColumnName(count + 1)
						        + StringDecoder.decode(""));
					}
					lResults.add(noBored.toString());

					// Print records
					while (rs.next()) {
						noBored = new StringBuffer();
						noBored.append(StringDecoder.decode(""));
						for (int count = 0; count < cols; count++) {
							String col = rs.getString(count + 1);
							// SQL NULL comes back as null from getString and is replaced by fixed
							// text.
							if (col == null) {
								col = StringDecoder.decode("");
							}
							noBored.append(StringDecoder.decode("") + col
							        + StringDecoder.decode(""));
						}
						noBored.append(StringDecoder.decode(""));
						lResults.add(noBored.toString());
					}
				} else {
					// Statements without a result set report the update count
					int rowaccurence = statement.getUpdateCount();
					lResults.add(StringDecoder.decode("")
					        + rowaccurence + StringDecoder.decode(""));
				}

				dcr.close();
				request.setAttribute(StringDecoder.decode(""), lResults);
			} catch (SQLException e) {
				LoggingFW.log(40000, this,
				        StringDecoder.decode("") + e.getMessage());
				lResults
				        .add(StringDecoder.decode("") + e.getMessage()
				                + StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), lResults);
			}
		}

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Returns true when the path exists, even as a regular file, or when mkdirs creates it with
	 * all missing parents; false only when creation fails.
	 */
	private boolean ensureDirectory(File folder) {
		if (folder.exists() == false) {
			return folder.mkdirs();
		}
		return true;
	}

	private void showUserProfiles() {
		String un = request.getParameter(StringDecoder.decode(""));

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = um.fetchUserHolder(un, null);
		if (uh == null) {
			super.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		request.setAttribute(StringDecoder.decode(""),
		        uh.getFullName());

		FileFilterRules rules = new FileFilterRules();
		rules.setFileType(2);
		rules.setDefaultAccept(true);
		// The same bean list feeds the table attribute and, through a sorted copy, the chart
		// attributes.
		List lProfiles = buildProfileBeans(un, uh);
		request.setAttribute("", lProfiles);
		setProfileAttributes(lProfiles);

		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""),
		        StringDecoder.decode("")), StringDecoder.decode(""));

		dispatchToJsp(StringDecoder.decode(""));
	}

	private void showCloudAccess() {
		String username = request.getParameter(StringDecoder.decode(""));
		String profileFolder = request.getParameter("");

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = um.fetchUserHolder(username, null);
		if (uh == null) {
			super.displayError(
			        StringDecoder.decode(""),
			        StringDecoder.decode(""));
			return;
		}

		// The read-only state reaches the page as text; the entry list kept by
		// setUserGroupMembership is added only for a read-only profile.
		ReadOnlyFlag rf = new ReadOnlyFlag(uh, profileFolder);
		boolean isR = rf.isReadOnly();
		request.setAttribute(StringDecoder.decode(""), isR + "");

		if (isR) {
			List prefsToShow = rf.getEntries();
			request.setAttribute(StringDecoder.decode(""), prefsToShow);
		}

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Asks each active client of a user to stop by setting its session's protocol version to 7 and
	 * clearing the payload; clients on a protocol version other than 1 are logged and skipped.
	 */
	private void stopActiveClients() {
		String un = request.getParameter(StringDecoder.decode(""));
		List arrList = ClientSessionManager.getInstance().listActiveClients(un);
		int totalUsers = arrList.size();
		int totalStoppedUsers = 0;
		for (Iterator iterator = arrList.iterator(); iterator.hasNext();) {
			ActiveClientBean abb = (ActiveClientBean) iterator.next();
			String pk = abb.getClientPK();
			PingData pd = ClientSessionManager.getInstance().getClientSession(pk);

			// A missing session ends the loop at once and hands over to moveRepository with a
			// message; clients already changed keep their new state.
			if (pd == null) {
				// The client may have logged out in the meantime
				request.setAttribute(StringDecoder.decode(""),
				        StringDecoder.decode(""));
				moveRepository();
				return;
			} else if (pd.getProtocolVersion() != 1) {
				// Not fatal, log it and continue with the other clients
				LoggingFW
				        .log(30000,
				                this,
				                StringDecoder.decode("")
				                        + pd.getClientHostName()
				                        + StringDecoder.decode("")
				                        + un
				                        + StringDecoder.decode(""));
				continue;
			}

			totalStoppedUsers++;
			pd.setProtocolVersion(7);
			pd.setPayload("");
		}

		// When every listed client was stopped (also when none were listed, 0 == 0), the request
		// is forwarded with the count. Otherwise a single-client message or a stopped-of-total
		// message, e.g. 2 of 3, is set.
		if (totalStoppedUsers == totalUsers) {
			request.setAttribute(StringDecoder.decode(""),
			        StringDecoder.decode("")
			                + totalUsers
			                + StringDecoder.decode("")
			                + StringDecoder.decode("")
			                + StringDecoder.decode(""));
			worker.forwardToPage(StringDecoder.decode(""), request, response);
			return;
		} else if (totalUsers == 1) {
			request.setAttribute("",
			        StringDecoder.decode(""));
		} else {
			request.setAttribute("",
			        StringDecoder.decode("")
			                + totalStoppedUsers
			                + StringDecoder.decode("") + totalUsers
			                + StringDecoder.decode(""));
		}

		showUserBackups();
	}

	/**
	 * Fills the edit form from the stored holder, including the current password, and adds
	 * optional fields only when their conditions hold.
	 */
	private void showUserEditForm() {
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		String pn = request.getParameter(StringDecoder.decode(""));

		DefaultUserHolder uh = um.fetchUserHolder(pn, null);
		if (uh == null) {
			displayText(StringDecoder.decode(""));
			return;
		} else {
			request.setAttribute(StringDecoder.decode(""),
			        uh.getNumVersionsToKeep() + "");
			request.setAttribute("", uh.getDiskQuota());
			request.setAttribute("", uh.getPassword());
			request.setAttribute(StringDecoder.decode(""), uh.getFullName());
			request.setAttribute(StringDecoder.decode(""), pn);
			request.setAttribute("", pn);
			request.setAttribute(StringDecoder.decode(""), uh.getRequiredBandwidthInKBPS());
			request.setAttribute(StringDecoder.decode(""), uh.getSelFilter());
			request.setAttribute(StringDecoder.decode(""), uh.getReportRecipient());
			request.setAttribute(StringDecoder.decode(""), UserManagerFactory
			        .getInstance().createUserGroupManager().getHtmlOptions(uh.getGroupId()));

			// A login that is not a valid email address sets an extra flag for the form.
			if (!Mailer.isValidEmail(pn)) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}

			if (uh.isActive() == false) {
				request.setAttribute(StringDecoder.decode(""), "");
			}

			// Delete retention as a day count
			if (AppConfig.getInstance().getIntValue(
			        StringDecoder.decode(""), 100) > 0) {
				request.setAttribute(StringDecoder.decode(""),
				        uh.getDaysForDeleteRetention());
			}

			// Allowed IP addresses appear only under the same AppConfig flag that updateUser
			// checks before storing them.
			if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
				request.setAttribute(StringDecoder.decode(""),
				        StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), uh.getAllowedIPAddresses());
			}

			dispatchToJsp(StringDecoder.decode(""));
		}
	}

	private void startCloudSync() {
		String bn = request.getParameter("");
		String un = request.getParameter(StringDecoder.decode(""));
		CloudableProfile p = CloudManager.getInstance().getJob(un, bn);

		if (p != null) {
			// Non-null stats for the bucket count as a sync in progress, so the settings page is
			// shown without starting a second one.
			SnapshotSummaryWriter bs = CloudManager.getInstance().getStats(p.getBucketName());
			if (bs != null) {
				showCloudSettings();
				return;
			}

			// Run the upload in a separate thread
			Runnable x = new Runnable() {
				@Override
				public void run() {
					// p is captured by the runnable, which works because p is never reassigned.
					CloudManager.getInstance().syncJob(p);
				}
			};

			// start a new thread
			Thread t = new Thread(x);
			// The thread is not joined; this request pauses 2000 ms before rendering, which gives
			// the sync time to begin before showCloudSettings looks up its stats.
			t.start();

			// Give the upload a moment to start
			ByteCodec.sleep(2000);

			request.setAttribute(StringDecoder.decode(""),
			        StringDecoder.decode(""));
		} else {
			request.setAttribute("",
			        StringDecoder.decode(""));
		}
		showCloudSettings();
	}
}
