/*
 * Runs the user administration pages: handle() reads an action parameter and passes control to one
 * private method, which changes users, folder mappings, quotas, MFA records, configuration values
 * or recycle bin artifacts and then renders a view. Every action reads the current request and
 * writes request attributes for the JSP it forwards to. The session carries the selected login and
 * the recycle bin owner from one request to the next. Shared state lives in the UserManager,
 * AppConfig, SecurityManager, TwoFactorAuthManager and RecycleBin singletons, and changes are
 * persisted through their save methods before the page is shown. handle() always runs the
 * superclass handler and the user integrity check before it dispatches.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.DirectoryMetadata;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.SimpleLoginHandler;
import com.velronia.sradef.util.PasswordPolicy;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.RbArtifactBean;
import com.velronia.wefmanager.recycler.RecycleBin;
import com.velronia.wefmanager.recycler.RbArtifact;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.FileScanTask;
import com.velronia.wefmanager.util.DiagnosticsReport;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Uses request, response, dispatchToJsp, displayText, displayError, displayInternalServerError and
 * the page title and breadcrumb setters, none of which are declared here, so they come from
 * SynaManHandler.
 */
public class ManageUsers extends SynaManHandler {

	/**
	 * Serves two roles: it is the logging source passed to LoggingFW in saveUser, and it is the
	 * request attribute key under which showUserList, showUsersPage and showUserDetails publish
	 * values.
	 */
	public static final String LOG_STR = "";

	/**
	 * Put into request attributes in place of a flag value, so the JSP receives a string rather
	 * than a missing attribute when a feature is off.
	 */
	private static final String NO_VALUE = "";
	/**
	 * Used in two places: showAddUserForm publishes it as the error text, and saveUser appends it
	 * to the collected validation message when the user limit is reached.
	 */
	public static final String ERROR_MAX_USERS_REACHED = "";


	public static final byte QA_THROW_ERROR_AND_ALERT = 2;
	public static final byte QA_THROW_ERROR = 1;
	public static final byte QA_ALERT = 3;

	/**
	 * Updates the MFA record of the requested login. When {@code disabled} is true the disabled-until time
	 * is cleared, otherwise it is moved forward by the number of minutes read from a system property.
	 */
	private void setTfaDisabled(boolean disabled) {

		// The login comes straight from the request; an unknown login gives a null record, so
		// nothing changes but the list is still shown.
		final String login = request.getParameter(StringDecoder.decode(""));
		final TwoFactorAuthManager tfaManager = TwoFactorAuthManager.getInstance();
		final TFARecord record = tfaManager.getRecord(login);

		if (null != record) {
			// The snooze length is read in minutes. Integer.parseInt is not guarded, so a
			// non-numeric property value throws NumberFormatException out of this method.
			final int tfaSnoozeTime = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
			if (disabled) {				
				record.setDisabledUntil(0l);				
			} else {
				// The long literal 60000l makes the product a long. For example, a snooze of 30
				// gives 30 * 60000 = 1,800,000 ms, which moves the time to 30 minutes after now.
				record.setDisabledUntil(System.currentTimeMillis() + 60000l * tfaSnoozeTime);
			}			
		}

		// No save of the MFA records happens here; only the in-memory record returned by getRecord
		// is changed.
		refreshUserList();

	}


	/**
	 * Shows the Add User form, or an error page when the maximum number of users has been reached.
	 */
	private void showAddUserForm(final int licType) {

		/*
		 * Do not show the add user form if the license does not allow for it.
		 */
		if (UserManager.getInstance().isMaxUsersReached()) {
			// The return after the dispatch means none of the form attributes below are set when
			// the limit is reached.
			request.setAttribute(StringDecoder.decode(""), ERROR_MAX_USERS_REACHED);
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		// Both properties are read with a default, so the comparison is made against a value even
		// when the property is unset.
		final boolean editionFlag = System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
		final boolean modeFlag = System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""));

		request.setAttribute(StringDecoder.decode(""), NO_VALUE);
		// This attribute gets the decoded value only when the edition flag is false and the
		// license is Enterprise or higher; in every other case it gets NO_VALUE.
		request.setAttribute(StringDecoder.decode(""), (editionFlag == false && LicBean.getInstance().isEntOrHigher() == true? StringDecoder.decode("") : NO_VALUE));
		// Depends on the license level alone, unlike the attribute above, which also checks the
		// edition flag.
		request.setAttribute(StringDecoder.decode(""), (LicBean.getInstance().isEntOrHigher() == true? StringDecoder.decode("") : NO_VALUE));
		if (modeFlag == true) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
		}
		// An optional AppConfig switch adds one more attribute. When the switch is off, that
		// attribute is not set at all.
		if (AppConfig.getInstance().getBooleanValue("") == true) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		dispatchToJsp(StringDecoder.decode(""));

		return;
	}

	/**
	 * Toggle a user permission on one of the user's folder mappings.
	 */
	private void toggleFolderPermission() {

		// Three inputs drive the toggle: the login, the position of the mapping in the user's
		// list, and the name of the permission to flip.
		final String login = request.getParameter(StringDecoder.decode(""));
		final String index = request.getParameter(StringDecoder.decode(""));
		final String permission = request.getParameter(StringDecoder.decode( ""));
		try {
			UserManager um = UserManager.getInstance();
			UserHolder holder = um.fetchUserByLogin(login);
			// The index is a position in getFolderMappings(). A non-numeric index, an index out of
			// range or an unknown login all raise an exception, and the catch below turns it into
			// an internal server error page.
			UserFolder uFolder = (UserFolder) holder.getFolderMappings().get(Integer.parseInt(index));
			// Each branch flips exactly one boolean by reading it and writing its negation. A
			// permission name that matches no branch flips nothing, but the save and refresh still
			// run.
			if (permission.equals("")) {
				final boolean r = uFolder.isAllowRead();
				uFolder.setAllowRead(! r);
			} else if (permission.equals(StringDecoder.decode(""))) {
				final boolean w = uFolder.isAllowWrite();
				uFolder.setAllowWrite(! w);
			} else if (permission.equals(StringDecoder.decode(""))) {
				final boolean sf = uFolder.isIncludeFolders();
				uFolder.setIncludeFolders(! sf);
			} else if (permission.equals(StringDecoder.decode(""))) {
				final boolean c = uFolder.isAllowCopyPaste();
				uFolder.setAllowCopyPaste(! c);
			} else if (permission.equals(StringDecoder.decode(""))) {
				final boolean d = uFolder.isAllowDelete();
				uFolder.setAllowDelete(! d);
			} else if (permission.equals(StringDecoder.decode(""))) {
				final boolean n = uFolder.isAllowNewFolder();
				uFolder.setAllowNewFolder(! n);
			} else if (permission.equals(StringDecoder.decode(""))) {
				final boolean r = uFolder.isAllowRename();
				uFolder.setAllowRename(! r);
			} else if (permission.equals(StringDecoder.decode(""))) {
				final boolean z = uFolder.isAllowZipUnzip();
				uFolder.setAllowZipUnzip(! z);
			}
			// Saves the whole UserManager state, because UserFolder holds the changed flag only in
			// memory.
			um.save();
			refreshUserList();
			return;
		} catch (Exception ex) {
			displayInternalServerError();
		}

	}

	/**
	 * Display the list of all users. When sendRedirect is true the browser is redirected instead; if the
	 * redirect fails, the list is displayed directly.
	 */
	private void showUserList(final boolean sendRedirect) {
		// The redirect sends the browser to fetch the list in a new request. Request attributes
		// set earlier do not survive it, which is why saveUser only asks for a redirect when there
		// is no error message.
		if (sendRedirect == true) {
			try {
				response.sendRedirect(StringDecoder.decode(""));
				// A successful redirect returns at once. Dispatching to a JSP afterwards would
				// write to a response that has already been committed.
				return;
				
			} catch (IOException e) {
				// A failed redirect is logged at level 40000 and control falls through, so the
				// list is rendered directly instead.
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
			
		}
		request.setAttribute(LOG_STR, UserManager.getInstance().getUsers());
		dispatchToJsp(StringDecoder.decode(""));
		return;
	}

	/**
	 * Display a list of non-public folders NOT yet assigned to the selected user, so that one of them can be
	 * picked and assigned.
	 */
	private void showAvailableFolders() {

		// An unknown login leaves perms null. Every non-public folder is then offered, because the
		// else branch further down appends each one without a match check.
		final String login = request.getParameter(StringDecoder.decode(""));
		UserManager um = UserManager.getInstance();
		UserHolder holder = um.fetchUserByLogin(login);
		List perms = null;
		if (holder != null) {
			perms = holder.getFolderMappings();
		}

		UserManager userManager = UserManager.getInstance();
		List folders = userManager.getFolders();

		// Collects markup text, one entry per folder that can still be assigned. The result stays
		// empty when every folder is public or already mapped.
		StringBuffer buff = new StringBuffer();

		for (int index = 0; index < folders.size(); index++) {
			boolean found = false;
			// A folder that is readable or writable by the public is skipped, whether or not the
			// user already has it.
			if (((FolderHolder) folders.get(index)).isPublicRead() || ((FolderHolder) folders.get(index)).isPublicWrite()) {
				// skip it because it is public now so no point assigning it
			} else {
				if (perms != null) {
					Iterator userFolders = perms.iterator();
					while (userFolders.hasNext()) {
						UserFolder uFolder = (UserFolder) userFolders.next();
						// A mapping with a null shared folder key never matches. The loop keeps
						// scanning after a match, but the found flag stays true once set.
						final String pk = uFolder.getSharedFolderNamePk();
						final String fpk = ((FolderHolder) folders.get(index)).getPkName();
						if (pk != null) {
							if (pk.equals(fpk)) {					// Match found
								found = true;
							}
						}
					}
					if (found == true) {
						// The folder is there. Don't add it to the options
					} else {
						// The key is wrapped in double quotes by FileUtils.quote, and the shared
						// name goes through escapeHtml. A name such as A&B is emitted as A&amp;B,
						// so it cannot break the surrounding markup.
						buff.append(StringDecoder.decode(""))
						.append(FileUtils.quote(((FolderHolder) folders.get(index)).getPkNameNeverNull(), '"', '"'))
						.append(StringDecoder.decode("")).append(escapeHtml(((FolderHolder) folders.get(index)).getSharedName())).append(StringDecoder.decode(""));
					}
				} else {
					buff.append(StringDecoder.decode(""))
					.append(FileUtils.quote(((FolderHolder) folders.get(index)).getPkNameNeverNull(), '"', '"'))
					.append(StringDecoder.decode("")).append(escapeHtml(((FolderHolder) folders.get(index)).getSharedName())).append(StringDecoder.decode(""));
				}
			}
		}  // end for

		// The JSP receives the built markup as a single string attribute.
		request.setAttribute(StringDecoder.decode(""), buff.toString());
		dispatchToJsp(StringDecoder.decode(""));
		return;

	}

	/**
	 * Cleans up files/folders from within the home directories of every user.
	 */
	private void cleanupHomeFolders() {
		// The returned size is formatted with FileUtils.formatSize for the message. A result of 0
		// or less adds no message, and the list is refreshed in every case.
		final long size = UserManager.getInstance().cleanupHomeFolderForEveryUser();
		if (size > 0) {
			request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(FileUtils.formatSize(size)).toString());
		}

		refreshUserList();
	}

	/**
	 * Validates the submitted user details and adds or modifies the user. Validation errors are collected
	 * into one message that is shown along with the user list.
	 */
	private void saveUser(final int licType) {

		String userType = request.getParameter(StringDecoder.decode(""));
		String loginDetails = request.getParameter(StringDecoder.decode(""));
		String oldLogin = request.getParameter(StringDecoder.decode(""));
		String password = request.getParameter("");
		String homeFolderLocation = request.getParameter(StringDecoder.decode(""));
		// A checkbox style flag: the parameter only has to be present, whatever its value.
		final boolean forcePwdChange = request.getParameter(StringDecoder.decode("")) != null;
		
		// A missing or unparsable browser type falls back to 0, the second argument passed to
		// parseIntOrDefault.
		int browserType = FileUtils.parseIntOrDefault(request.getParameter(StringDecoder.decode("")), 0);
		String userPrefs = request.getParameter("");
		// A missing or whitespace-only preference string is replaced with a decoded default before
		// it is stored.
		if (userPrefs == null || userPrefs.trim().equals("")) {
			userPrefs = StringDecoder.decode("");		
		}
		// allowRoot selects the path for editing an existing user. It skips the reserved-login,
		// duplicate-login, home-path and user-limit checks, and it leaves the SecurityManager
		// entry untouched.
		final boolean allowRoot = request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));	
		String fpk = request.getParameter(StringDecoder.decode(""));
		// True only when the parameter is present and equals the compared value; otherwise false,
		// including when the parameter is absent.
		boolean showRecycleBin = (null != request.getParameter("") && request.getParameter("").equals("")) ? true : false;
		// Set to true further down only for an edit where showMessage must replace the usual list
		// view.
		boolean allowFailure = false;

		// Every validation failure appends its text here, and the user is saved only while the
		// buffer stays empty. All checks therefore run and report together, instead of stopping at
		// the first error.
		StringBuffer displayMessage = new StringBuffer();
		if (userType == null) {
			displayMessage.append(StringDecoder.decode(""));
		}
		if (loginDetails == null) {
			displayMessage.append(StringDecoder.decode(""));
		}
		if (password == null) {
			displayMessage.append(StringDecoder.decode(""));
		}
		// When no old login is sent, the old login equals the new one. The remove-then-add
		// sequence below then acts on the same login.
		if (oldLogin == null) {
			oldLogin = loginDetails;
		}
		// Normalising a missing key here is what lets isAdded be computed later without a null
		// check.
		if (fpk == null) {
			fpk = "";
		}
		loginDetails = loginDetails.trim();
		if (allowRoot == false) {
			if (loginDetails.equalsIgnoreCase(""))						{		displayMessage.append(StringDecoder.decode("")); }
		}
		if (allowRoot == false) {
			// On the new-user path an existing login is an error, so this path cannot overwrite an
			// account.
			if (UserManager.getInstance().fetchUserByLogin(loginDetails) != null)		{		displayMessage.append(StringDecoder.decode("")); }
		}

		// A configured home directory base overrides the submitted home folder
		if (allowRoot == false) {
			// When the configured string is not blank, the home path is computed from the login
			// and the submitted location is discarded; the chosen path is logged at level 10000.
			if (AppConfig.getInstance().getStringValue("").trim().length() > 0) {
				homeFolderLocation = UserManager.getInstance().calculateHomeDirectoryPath(loginDetails, true);
				LoggingFW.log(10000, LOG_STR, new StringBuilder(StringDecoder.decode("")).append(homeFolderLocation).toString());
			}
		}

		// Validate the password against the policy unless this is the template user
		if (!loginDetails.equalsIgnoreCase(UserManager.templateUserName)) {		
			// validateWithDefaults returns null for an acceptable password; any other result is a
			// message that is wrapped and appended to the errors.
			PasswordPolicy pp = new PasswordPolicy();
			String pwdIsValidMessage = pp.validateWithDefaults(password);
			if (pwdIsValidMessage != null) {
				displayMessage.append(new StringBuilder(StringDecoder.decode("")).append(pwdIsValidMessage).append(StringDecoder.decode("")).toString());
			}
		}

		// Check whether the maximum number of users has been reached
		if (allowRoot == false) {
			// The user limit is checked only when adding a user, so edits still succeed once the
			// limit has been reached.
			if (UserManager.getInstance().isMaxUsersReached() == true)		{		displayMessage.append(StringDecoder.decode("")).append(ERROR_MAX_USERS_REACHED).append(StringDecoder.decode("")); }
		}

		/*
		 * Save user only if no error message was set earlier on. 
		 */
		if (displayMessage.length() == 0) {	
			if (allowRoot == false) {
				if (loginDetails.equalsIgnoreCase(UserManager.templateUserName)) {
					// The template user skipped the policy check above, so it gets a random
					// 12-character password in place of whatever was submitted.
					password = FileUtils.randomPassword(12);
				}


				com.velronia.sradef.config.SecurityManager sm = com.velronia.sradef.config.SecurityManager.getInstance();
				// The old login is removed before the new one is added, so the security store
				// keeps a single entry for a user whose login changes.
				sm.removeUser(oldLogin);										// in case it's there, we have to remove it

				com.velronia.sradef.config.SecurityManager.SecurityHolder sh = com.velronia.sradef.config.SecurityManager.getInstance().addUser(
						loginDetails, 				// login 
						password, 					// password 
						"", 
						1);

				// A configuration switch marks the new security entry so that the user must change
				// the password.
				if (AppConfig.getInstance().getBooleanValue("") == true) {
					// Force a password change
					sh.setLmdToForcePwdChange();
				}
				// Persists the security store. UserManager is saved separately, inside
				// addOrModifyUser.
				sm.saveConfig();
			}
		}

		// isAdded is true exactly when the fpk parameter was missing or empty. For example, a form
		// posted without fpk counts as an add.
		boolean isAdded = fpk.equals("") ? true : false;
		if (displayMessage.length() > 0) {
			// The collected errors are wrapped once and shown with the list. No user data is
			// written in that case.
			request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(displayMessage.toString()).append(StringDecoder.decode("")).toString());

		} else {

			// An existing user without an encrypted home folder gets the message page instead of the user list
			if (allowRoot == true) {
				UserHolder theUser = UserManager.getInstance().fetchUserByLogin(oldLogin);
				// Only an edit of an existing user qualifies here: one whose home folder is not
				// encrypted and who asked for the recycle bin. Such an edit ends on the message
				// page.
				if (theUser != null && theUser.isHfEncrypted() == false && showRecycleBin == true) {
					allowFailure = true;
				}
			}

			final String folderNamePk = request.getParameter("");
			// A non-empty shared folder key selects the overload of addOrModifyUser that also
			// receives the folder key; otherwise the overload without it is used.
			if (folderNamePk != null && folderNamePk.length() > 0) {
				UserManager.getInstance().addOrModifyUser(
						userType, 				// User type
						oldLogin, 				// Old login
						loginDetails, 			// Login
						password, 				// Pwd
						"", 
						folderNamePk, 			// Shared folder pk
						isAdded, 
						homeFolderLocation, 	// Home folder	
						userPrefs,				// Pref
						showRecycleBin, 
						forcePwdChange, 
						browserType);			// Browser type
			} else {
				UserManager.getInstance().addOrModifyUser(
						userType, 				// User type
						oldLogin,
						loginDetails, 			// Login
						password, 				// Pwd
						"", 
						isAdded, 
						homeFolderLocation, 	// Home folder
						userPrefs,
						showRecycleBin, 
						forcePwdChange, 
						browserType);			// Browser type
			}
		}

		// A specific parameter value sends the browser back to the users page instead of the list,
		// whether or not there were errors.
		if (request.getParameter(StringDecoder.decode("")) != null) {
			if (request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				showUsersPage(licType);
				return;
			}
		}

		if (allowFailure == true) {
			// showMessage receives the old login as its message text.
			showMessage(oldLogin);
		} else {
			// A redirect is only requested when there are no errors, because a redirect would drop
			// the error attribute set above.
			showUserList(displayMessage.length() == 0);			// using redirect!
		}

	}

	/**
	 * Deletes the artifact whose id is in the request, then re-renders the bin. showRecycleBin
	 * finds the owning login in the request or the session, so the bin shown is the one last
	 * opened.
	 */
	private void deleteRecycleArtifact(final int licType) {
		String artifactId = request.getParameter(StringDecoder.decode(""));
		RbArtifact artifact = RecycleBin.getInstance().getArtifact(artifactId);
		RecycleBin.getInstance().deleteArtifact(artifact);
		showRecycleBin(licType);

	}

	/**
	 * Generates login codes with different expiry times for the requested user and displays them.
	 */
	private void sendLoginCodes() {

		final String login = request.getParameter(StringDecoder.decode(""));
		final UserManager um = UserManager.getInstance();
		final UserHolder holder = um.fetchUserByLogin(login);

		// For an unknown login the response is a plain text error, not a page.
		if (holder == null) {
			displayText(StringDecoder.decode(""));
			return;
		}

		request.setAttribute(StringDecoder.decode(""), holder.getFullNameNeverBlank());

		final com.velronia.sradef.config.SecurityManager sm = com.velronia.sradef.config.SecurityManager.getInstance();
		// The stored password is combined with the login in every code, so a later password change
		// affects codes created here.
		final String password = sm.getPassword(login);

		try {
			// The first code is created with an expiry of -1L, unlike the nine after it, whose
			// expiry times lie in the future.
			final String code00 = SimpleLoginHandler.createCode(holder.getLogin(), password, -1L);
			// One day is 24 * 60 * 60 * 1000 = 86,400,000 ms. For 180 days, 180 * 86,400 =
			// 15,552,000 still fits in an int, and the final multiplication by the long 1000l
			// yields 15,552,000,000 without overflow.
			final String code01 = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 24 * 60 * 60 * 1000l);
			final String code02 = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000l);
			final String code03 = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000l);
			final String code04 = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000l);
			final String code05 = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 14 * 24 * 60 * 60 * 1000l);
			final String code06 = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 21 * 24 * 60 * 60 * 1000l);
			final String code07 = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 30 * 24 * 60 * 60 * 1000l);
			final String code08 = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 90 * 24 * 60 * 60 * 1000l);
			final String code09 = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 180 * 24 * 60 * 60 * 1000l);

			// The same diagnostics report, generated once, is prefixed to every code, so all ten
			// attributes share it.
			final String userInfo = DiagnosticsReport.generate(true);
			final String prefix = userInfo + StringDecoder.decode("");
			request.setAttribute(StringDecoder.decode(""), prefix + code00);
			request.setAttribute(StringDecoder.decode(""), prefix + code01);
			request.setAttribute(StringDecoder.decode(""), prefix + code02);
			request.setAttribute(StringDecoder.decode(""), prefix + code03);
			request.setAttribute(StringDecoder.decode(""), prefix + code04);
			request.setAttribute(StringDecoder.decode(""), prefix + code05);
			request.setAttribute(StringDecoder.decode(""), prefix + code06);
			request.setAttribute(StringDecoder.decode(""), prefix + code07);
			request.setAttribute(StringDecoder.decode(""), prefix + code08);
			request.setAttribute(StringDecoder.decode(""), prefix + code09);
			dispatchToJsp(StringDecoder.decode(""));

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			displayText(StringDecoder.decode(""));
			return;
		}

	}

	private void exportOlderFiles() {

		// A missing or unparsable day count yields -1, which shows the input form instead of
		// running the export.
		int days = FileUtils.parseIntOrDefault(request.getParameter(StringDecoder.decode("")), -1);

		if (days == -1) {
			setDeeperPageTitle(StringDecoder.decode(""));
			setBreadcrumbs(new String[][] { { "", "app" }, { StringDecoder.decode(""), StringDecoder.decode("") } });
			// The form is prefilled with the configured integer, and 0 is used when nothing is
			// configured.
			request.setAttribute(StringDecoder.decode(""), "" + AppConfig.getInstance().getIntValue("", 0));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		final UserManager um = UserManager.getInstance();
		final List users = um.getUsers();

		try {
			final DirectoryMetadata allTotals = new DirectoryMetadata(0, 0l);
			// The content type is set before getOutputStream, because the whole export is written
			// straight to the response.
			response.setContentType(StringDecoder.decode(""));
			final OutputStream os = response.getOutputStream();
			for (Iterator iterator = users.iterator(); iterator.hasNext();) {
				final UserHolder userHolder = (UserHolder) iterator.next();
				// Each user writes its own entries to the shared stream and returns its totals,
				// which are summed into allTotals for the closing summary.
				final DirectoryMetadata totals = userHolder.showOlderFiles(os, days, true, null);
				allTotals.addAnother(totals);
			}
			// The summary is appended after all users, encoded as UTF-8 and using CRLF line ends.
			os.write(new StringBuilder(StringDecoder.decode("")).append(allTotals.getTotalFiles()).append("\r\n")
					.append(StringDecoder.decode("")).append(FileUtils.formatCount(allTotals.getTotalBytes())).append(StringDecoder.decode(""))
					.append(FileUtils.formatSize(allTotals.getTotalBytes())).append(StringDecoder.decode("")).toString().getBytes(StandardCharsets.UTF_8));

		} catch (IOException e) {
			// An IOException is only logged. Output already written for earlier users stays in the
			// response.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}

	}

	private void calculateUserDiskUsage(final int licType) {

		// The parameter value is looked up as a login. An unknown value skips the calculation, but
		// the users page is still shown.
		String homeDir = request.getParameter(StringDecoder.decode(""));

		final UserManager um = UserManager.getInstance();
		final UserHolder holder = um.fetchUserByLogin(homeDir);
		if (holder != null) {
			holder.calculateDiskUsage();
		}
		showUsersPage(licType);

	}

	/**
	 * Lets the user manager restore its defaults when no users exist.
	 */
	private void ensureUserIntegrity() {
		final List list = UserManager.getInstance().getUsers();
		if (list.size() == 0) {
			// handle() calls this before every action, so an empty user list is repaired before
			// any action reads it.
			UserManager.getInstance().ensureIntegrity();
		}
	}


	private void showUsersPage(final int licType) {
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][] { { "", "app" }, { StringDecoder.decode(""), response.encodeURL(StringDecoder.decode("")) }, { StringDecoder.decode(""), StringDecoder.decode("") } });

		// Lower license types only get a fixed page
		if (licType < 3) {
			// The return comes before the user list and configuration attributes are set, so the
			// fixed page gets none of them.
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		request.setAttribute(ManageUsers.LOG_STR, UserManager.getInstance().getUsers());

		// The configured string is published only when the key is configured; otherwise the
		// attribute is left unset.
		if (AppConfig.getInstance().isConfigured("") == true) {
			request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(""));
		}

		if (AppConfig.getInstance().isConfigured("") == true) {
			// Configured values 3 and 2 each select a branch, and any other configured value, as
			// well as an unconfigured key, falls through to the same attribute set. In each case
			// one attribute gets a decoded value and the other two do not.
			if (AppConfig.getInstance().getLongValue("") == 3) {	
				request.setAttribute(StringDecoder.decode(""), "");
				request.setAttribute(StringDecoder.decode(""), "");
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

			} else if (AppConfig.getInstance().getLongValue("") == 2) {	
				request.setAttribute(StringDecoder.decode(""), "");
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), "");

			} else {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), "");
				request.setAttribute(StringDecoder.decode(""), "");
			}

		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), "");
		}

		dispatchToJsp(StringDecoder.decode(""));
	}

	private void assignHomeDirectories() {

		// Returns how many users received a home directory. The manager is saved only when that
		// count is positive.
		int cnt = UserManager.getInstance().assignHomeDirectoryToEveryUser();
		if (cnt > 0) {
			UserManager.getInstance().save();
			request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(cnt).append(StringDecoder.decode("")).toString());
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		refreshUserList();

	}

	/**
	 * Add a folder to a user, with the permissions given by the presence of the permission parameters.
	 */
	private void addFolderToUser() {

		final String login = request.getParameter(StringDecoder.decode(""));
		final String pk = request.getParameter(StringDecoder.decode(""));
		// A missing login or key produces a message on the list and changes nothing.
		if (login == null || pk == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			refreshUserList();
			return;
		}

		// The folder is looked up by its key alone, with no user passed, so the lookup is not tied
		// to the target user.
		final FolderHolder fh =  UserManager.getInstance().fetchFolderByPk(pk, (UserHolder) null);

		final UserManager um = UserManager.getInstance();
		final UserHolder uh = um.fetchUserByLogin(login);



		// Each failed lookup is logged on its own at level 20000 with the value that was not
		// found, and then one shared message is shown.
		if (fh == null || uh == null) {
			if (fh == null) {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(pk).toString());	
			}
			if (uh == null) {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(login).toString());	
			}
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			refreshUserList();
			return;
		}

		// Each permission is true when its parameter is present, so an unticked checkbox, which
		// the browser does not send, means false.
		final boolean allowCopyPaste = request.getParameter(StringDecoder.decode("")) != null;
		final boolean allowRead = request.getParameter("") != null;
		final boolean allowWriteAndUpload = request.getParameter("") != null;
		final boolean allowDelete = request.getParameter(StringDecoder.decode("")) != null;
		final boolean allowNewFolder = request.getParameter(StringDecoder.decode("")) != null;
		final boolean allowRename = request.getParameter(StringDecoder.decode("")) != null;
		final boolean allowZipUnzip = request.getParameter(StringDecoder.decode("")) != null;
		final boolean includeFolders = request.getParameter(StringDecoder.decode("")) != null;

		uh.addFolder(fh, allowCopyPaste, allowRead, allowWriteAndUpload, allowDelete, allowNewFolder, allowRename, allowZipUnzip, includeFolders);

		// addFolder changes the user in memory only, so the save here is what persists the new
		// mapping.
		um.save();

		refreshUserList();

		return;
	}

	/**
	 * Save configuration values passed as parameter.
	 */
	private void saveConfigValue(final int licType) {
		String configValueLong = request.getParameter(StringDecoder.decode(""));
		if (configValueLong != null) {
			try {
				// An existing key is updated; a missing key is added with type code 1, unlike the
				// 2 used by saveConfigTextValue.
				if (AppConfig.getInstance().isConfigured("")) {
					AppConfig.getInstance().setConfigValue("", configValueLong);
				} else {
					AppConfig.getInstance().addConfigValue("", configValueLong, (short) 1);
				}
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				// A rejected value is logged and not saved, and the users page is shown either
				// way.
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());	
			}			
		}
		showUsersPage(licType);
	}

	/**
	 * Display the list of all users.
	 */
	private void refreshUserList() {
		showUserList(false);
	}

	private void removeUser2() {
		String login = request.getParameter(StringDecoder.decode(""));
		// The MFA record is removed and saved only when removeUser reports success, so a failed
		// removal keeps the user's MFA data.
		if (UserManager.getInstance().removeUser(login, true) == true) {

			TwoFactorAuthManager.getInstance().removeRecord(login);
			TwoFactorAuthManager.getInstance().saveRecords();
		}		
		refreshUserList();
	}

	/**
	 * Deletes the home directory of the user.
	 */
	private void deleteHomeDirectory() {
		String login = request.getParameter(StringDecoder.decode(""));
		if (login == null) {
			// A missing login shows an error page instead of the list.
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		UserHolder uh = UserManager.getInstance().fetchUserByLogin(login);
		if (uh != null) {
			File f = uh.getHomeDirectory();
			if (f != null) {
				// The FileScanTask and the message are only used when the home directory is set
				// and exists on disk; otherwise the list is shown without a message.
				if (f.exists()) {
					FileScanTask fst = new FileScanTask(true);
					// The task is started through executeAsync, and the list is rendered right
					// away rather than after the task ends.
					fst.executeAsync(f, true);
					request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(AppConfig.getInstance().getStringValue("")).append(StringDecoder.decode("")).toString());
				}
			}
		}
		refreshUserList();
	}

	private void showUserDetails() {
		String login = request.getParameter(StringDecoder.decode(""));
		UserHolder fd = UserManager.getInstance().fetchUserByLogin(login);
		if (fd != null) {
			request.setAttribute(StringDecoder.decode(""), fd.getFullName());
			request.setAttribute(StringDecoder.decode(""), fd.getLogin());
			request.setAttribute(StringDecoder.decode(""), fd.getLogin());
		}

		boolean editionFlag = System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")); 
		request.setAttribute(StringDecoder.decode(""), editionFlag == false && LicBean.getInstance().isEntOrHigher() == true? StringDecoder.decode(""): NO_VALUE);
		request.setAttribute(StringDecoder.decode(""), (LicBean.getInstance().isEntOrHigher() == true? StringDecoder.decode(""): NO_VALUE));
		// Browser type 1 turns this flag on; any other value gives NO_VALUE.
		request.setAttribute(StringDecoder.decode(""), (fd.getBrowserType() == 1? StringDecoder.decode("") : NO_VALUE) );

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), fd.getHomePath());
		request.setAttribute(LOG_STR, fd.getEmail());
		// Booleans and numbers are published as strings with String.valueOf, matching the other
		// string attributes.
		request.setAttribute(StringDecoder.decode(""), String.valueOf(fd.isEmailSameAsLogin()));

		request.setAttribute(LOG_STR, fd.getQuota());
		request.setAttribute("", (fd.isHfEncrypted() == true? StringDecoder.decode("") : ""));		 
		request.setAttribute(StringDecoder.decode(""), String.valueOf(fd.getAutoCleanDays()));
		if (fd.isRecyclingBinEnabled()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));		 
		} else {
			request.setAttribute(StringDecoder.decode(""), ""); 
		}
		if (AppConfig.getInstance().getBooleanValue("") == true) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));	
		}

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Cleans up the home folder of the given user.
	 */
	private void cleanHomeFolder() {
		String nickName = request.getParameter(StringDecoder.decode(""));
		if (nickName == null) {
			// A missing parameter and an unknown login both put a message on the list instead of
			// cleaning anything.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			refreshUserList();
			return;
		}

		UserHolder holder = UserManager.getInstance().fetchUserByLogin(nickName);
		if (holder == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			refreshUserList();
			return;
		}

		// simulateOlderFiles runs before autoCleanHomeFolder on the same holder, in that order.
		holder.simulateOlderFiles();
		holder.autoCleanHomeFolder();
		refreshUserList();

	}

	/**
	 * Set the same quota for all users except level 2 users and the template user.
	 */
	private void setQuotaForAll(final int licType) {
		// The quota text is applied as given. No format check happens here, so an empty parameter
		// sets an empty quota for every user that is not skipped.
		final String quota = request.getParameter(StringDecoder.decode(""));
		if (quota != null) {
			for (Iterator iterator = UserManager.getInstance().getUsers().iterator(); iterator.hasNext();) {
				final UserHolder userHolder = (UserHolder) iterator.next();
				// Users at level 2 and the template user keep their own quota.
				if (userHolder.getLevel() == 2) {
					continue;
				}
				if (userHolder.matches(UserManager.templateUserName)) {
					continue;
				}
				userHolder.setQuota(quota);
			}
			UserManager.getInstance().save();
			// Disk usage is recalculated for everyone after the save, so the page reflects the new
			// quota.
			UserManager.getInstance().calculateDiskUsageForEveryOne(false);
		}

		showUsersPage(licType);
	}

	/**
	 * Removes a folder mapping, identified by its index, from a user.
	 */
	private void removeFolderMapping() {
		String login = request.getParameter(StringDecoder.decode(""));
		String fidx  = request.getParameter(StringDecoder.decode(""));
		try {
			UserManager um = UserManager.getInstance();
			UserHolder holder = um.fetchUserByLogin(login);
			// Integer.parseInt yields an int, so List.remove(int) deletes by position, not by
			// value. Later mappings shift down one place, which changes the index of every mapping
			// after the removed one.
			holder.getFolderMappings().remove(Integer.parseInt(fidx));;
			um.save();
			refreshUserList();
			return;
		} catch (Exception ex) {
			displayInternalServerError();
		}

	}


	@Override
	public boolean handle() {
		// The superclass handler runs first and its return value is ignored; the title and
		// breadcrumbs set next apply to every action.
		super.handle();
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][] { { "", "app" }, { StringDecoder.decode(""), StringDecoder.decode("") } });

		String action = request.getParameter(StringDecoder.decode(""));

		// Remember the selected login in the session
		String login = request.getParameter(StringDecoder.decode(""));
		// A login in the request is stored both in the request and in the session. Without one,
		// the session value is copied back into the request, so the selection survives across
		// requests.
		if (login != null) {
			request.setAttribute(StringDecoder.decode(""), login);
			request.getSession().setAttribute("", login);
		} else if (request.getSession().getAttribute("") != null) {
			request.setAttribute(StringDecoder.decode(""), request.getSession().getAttribute(""));
		}

		// Adapt according to license type
		int licType = LicBean.getInstance().getLicType();
		// The attribute depends only on whether the license type is 3 or higher.
		request.setAttribute(StringDecoder.decode(""), (licType >= 3? "" : ""));
		ensureUserIntegrity();

		// The first action that matches wins. A null action or one that matches no branch falls
		// through to the user list.
		if (action != null && action.equals(StringDecoder.decode("")))		{			showAddUserForm(licType); }
		else if (action != null && action.equals(StringDecoder.decode("")))		{			saveUser(licType); }
		else if (action != null && action.equals(StringDecoder.decode("")))	{			showAvailableFolders(); }
		else if (action != null && action.equals(StringDecoder.decode("")))		{			addFolderToUser(); }
		else if (action != null && action.equals(StringDecoder.decode("")))		{			removeUser2(); }
		else if (action != null && action.equals(StringDecoder.decode("")))	{			showUserDetails(); }
		else if (action != null && action.equals(StringDecoder.decode("")))	{			removeFolderMapping(); }
		else if (action != null && action.equals(StringDecoder.decode("")))	{			assignHomeDirectories(); }
		else if (action != null && action.equals(StringDecoder.decode("")))	{			toggleFolderPermission(); }

		else if (action != null && action.equals(StringDecoder.decode("")))	{			sendLoginCodes(); }
		else if (action != null && action.equals ("")) 				{			showUsersPage(licType); }
		else if (action != null && action.equals (StringDecoder.decode("")))		{			setTfaDisabled(true); }
		else if (action != null && action.equals (StringDecoder.decode("")))		{			setTfaDisabled(false); }
		
		else if (action != null && action.equals(StringDecoder.decode("")))		{			saveConfigValue(licType); }
		else if (action != null && action.equals(StringDecoder.decode("")))	{			setQuotaForAll(licType);  }
		else if (action != null && action.equals(StringDecoder.decode("")))			{			saveConfigTextValue(licType); }
		else if (action != null && action.equals(StringDecoder.decode("")))	{			calculateUserDiskUsage(licType); }
		else if (action != null && action.equals(StringDecoder.decode("")))	{			deleteHomeDirectory(); }
		else if (action != null && action.equals(StringDecoder.decode("")))	{			showRecycleBin(licType); }
		else if (action != null && action.equals(StringDecoder.decode("")))			{	deleteRecycleArtifact(licType); }
		else if (action != null && action.equals(StringDecoder.decode("")))		{			cleanupHomeFolders(); }
		else if (action != null && action.equals(StringDecoder.decode("")))		{			exportOlderFiles(); }
		else if (action != null && action.equals(StringDecoder.decode("")))		{			cleanHomeFolder(); }
		else {
			refreshUserList();
		}

		// Returns true whatever the outcome of the action.
		return true;
	}

	private void showMessage(final String message) {
		// The text reaches the JSP only through this request attribute.
		request.setAttribute(StringDecoder.decode(""), message);
		dispatchToJsp(StringDecoder.decode(""));
	}

	private static String escapeHtml(final String text) {
		// Null passes through unchanged, so callers get null back rather than an exception.
		if (text == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			// Only five characters are replaced, so "a<b" becomes "a&lt;b" and ' becomes &#39;;
			// every other character is copied as is.
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void showRecycleBin(final int licType) {

		// The session key under which the last bin owner is kept between requests.
		final String HANDLED_KEY = StringDecoder.decode("");

		
		String lName = request.getParameter(StringDecoder.decode(""));
		if (lName == null) {
			// Without a login parameter the owner remembered in the session is used; with neither,
			// a message is shown on the list.
			lName = (String) request.getSession().getAttribute(HANDLED_KEY);
		}
		if (lName == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			refreshUserList();
			return;
		}

		// Lower license types get a fixed page before any title, breadcrumb or artifact work.
		if (licType < 3) {
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		setDeeperPageTitle(new StringBuilder(StringDecoder.decode("")).append(lName).append(StringDecoder.decode("")).toString());
		setBreadcrumbs(new String[][] { { "", "app" }, { StringDecoder.decode(""), response.encodeURL(StringDecoder.decode("")) }, { StringDecoder.decode(""), StringDecoder.decode("") } });

		// The sorting order comes from a request parameter and is resolved by RecycleBin; it is
		// passed with the owner to listArtifacts.
		RecycleBin.ArtifactSortingOrder aso = RecycleBin.getInstance().getSortingOrder(request.getParameter(StringDecoder.decode("")));
		List artifactList = RecycleBin.getInstance().listArtifacts(aso, lName);

		// Transform into a bean
		List rbBeanList = new ArrayList();
		for (Iterator iterator = artifactList.iterator(); iterator.hasNext();) {
			RbArtifact artifact = (RbArtifact) iterator.next();
			// Each artifact is wrapped in an RbArtifactBean, so the JSP reads beans, not
			// RbArtifact objects.
			RbArtifactBean rbArtifactBean = new RbArtifactBean(artifact);
			rbBeanList.add(rbArtifactBean);
		}
		request.setAttribute(StringDecoder.decode(""), rbBeanList);
		// The owner is stored only after a successful listing, so deleteRecycleArtifact can
		// re-render this bin without a login parameter.
		request.getSession().setAttribute(HANDLED_KEY, lName);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Save configuration values passed as parameter.
	 */
	private void saveConfigTextValue(final int licType) {
		String configValueText = request.getParameter(StringDecoder.decode(""));
		if (configValueText != null) {
			try {
				// A false result from setConfigValue leads to adding the value with type code 2;
				// both paths then save the configuration.
				if (AppConfig.getInstance().setConfigValue("", configValueText) == false) {
					AppConfig.getInstance().addConfigValue("", configValueText, (short) 2);
				} 
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());	
			}		 
		}
		showUsersPage(licType);
	}
}
