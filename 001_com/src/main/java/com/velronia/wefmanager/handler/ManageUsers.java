/*
 * Serves the user-management pages of the admin web UI. handle() reads one request parameter
 * naming an action, checks it against a fixed chain of keys, and calls the matching private
 * method. Each action reads further parameters and changes the shared singletons (UserManager,
 * SecurityManager, AppConfig, TwoFactorAuthManager, RecycleBin). It persists changes through their
 * save calls, then fills request attributes and dispatches to a JSP, redirects, or falls back to
 * the user list through showDefaultPage. Before any action runs, handle() sets title, breadcrumbs,
 * a remembered login and a license flag, and reads the license type that main-page actions use to
 * pick a reduced page below type 3.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.handler.SimpleLoginHandler;
import com.velronia.sradef.util.PasswordPolicy;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.RbArtifactBean;
import com.velronia.wefmanager.recyclebin.RecycleBin;
import com.velronia.wefmanager.web.SortOrder;
import com.velronia.wefmanager.recyclebin.RecycleEntry;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.FileScanTask;
import com.velronia.wefmanager.auth.FileStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Handler for showing user management page
 */
public class ManageUsers extends SynaManHandler {

	/**
	 * Shared neutral value used to clear flag attributes for the JSPs and passed as the fixed
	 * extra argument to SecurityManager.addUser and UserManager.addOrModifyUser.
	 */
	private static final String DEFAULT_VALUE = "";

	/**
	 * Passed as the log source when saveUser logs a derived home path.
	 */
	public static final String LOG_STR = "";

	public static final byte QA_THROW_ERROR = 1;

	/**
	 * Message used in two places: saveUser appends it to the error buffer, and showNewUserPage
	 * sets it as an attribute once the user limit is reached.
	 */
	public static final String ERROR_MAX_USERS_REACHED = "";

	public static final byte QA_THROW_ERROR_AND_ALERT = 2;

	public static final byte QA_ALERT = 3;
	
	/**
	 * Called by handle() on every request before the action runs; it asks UserManager to check its
	 * integrity only when the user list is empty, so the normal case costs one size check.
	 */
	private void ensureUsersExist(){
		if ( UserManager.getInstance().getUsers().size() == 0 ){
			UserManager.getInstance().ensureIntegrity();
		}
	}

	/**
	 * junctionPk is a position in the user's folder-mapping list, not a key, so indexes shown on a
	 * page only stay valid until the list changes. Any exception from the lookup, the number
	 * parsing or the removal ends in the internal-server-error page, and in that case save is
	 * never reached.
	 */
	private void removeFolderMapping() {
		String userLogin = request.getParameter(StringDecoder.decode(""));
		String junctionPk = request.getParameter(StringDecoder.decode(""));
		try {
			UserHolder tmpUser = UserManager.getInstance().fetchUserByLogin(userLogin);
			List<UserFolder> lists = tmpUser.getFolderMappings();
			// Because parseInt yields an int, this is List.remove(int index), which shifts every
			// later mapping down by one; for example, removing index 1 of three mappings makes the
			// old index 2 become index 1.
			lists.remove(Integer.parseInt(junctionPk));
			// Persists the shortened list before the user list is rendered, so the page reflects
			// the stored state.
			UserManager.getInstance().save();
			this.showDefaultPage();
		} catch ( Exception e ){
			this.displayInternalServerError();
		}
	}
	
	private void deleteUser() {
		String userLogin = request.getParameter(StringDecoder.decode(""));
		// The 2FA record is removed and saved only when removeUser reports success, so a failed
		// removal keeps the user's 2FA data; the user list is shown either way.
		if (UserManager.getInstance().removeUser(userLogin, true)) {
			TwoFactorAuthManager.getInstance().removeRecord(userLogin);
			TwoFactorAuthManager.getInstance().saveRecords();
		}
		this.showDefaultPage();
	}

	/**
	 * Save user
	 */
	private void saveUser(int licType) {
		// Runs in four stages: read the form, collect every failed check in errorBuf, update the
		// login account in SecurityManager, then update the user in UserManager; the last two run
		// only while errorBuf is empty.
		String originalLogin = request.getParameter(StringDecoder.decode(""));
		String login = request.getParameter(StringDecoder.decode(""));
		String loginFL = request.getParameter(StringDecoder.decode(""));
		String password = request.getParameter("");
		String homePath = request.getParameter(StringDecoder.decode(""));
		String email = request.getParameter(StringDecoder.decode(""));
		// Presence alone counts, as with a checkbox field: any value, even an empty one, makes
		// this true.
		boolean emailSameAsLogin = (null != request.getParameter(StringDecoder.decode("")));
		if ( email == null || email.trim().equals("")){
			email = StringDecoder.decode("");
		}
		// encryptHF selects between two paths. When false, the login must be non-blank and unused,
		// the user limit applies, and the SecurityManager account is rewritten. When true, all of
		// these are skipped.
		boolean encryptHF = request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		String inputCheckMessage = request.getParameter(StringDecoder.decode(""));
		// True only when the parameter is present and equals the expected literal; a missing
		// parameter gives false without touching equals.
		boolean assignHomeDirectory = (request.getParameter("") != null) && request.getParameter("").equals("");
		boolean forceChangePassword = false;

		// Every later decision tests errorBuf's length, and zero means the whole form passed.
		StringBuffer errorBuf = new StringBuffer();
		if ( originalLogin == null ){
			errorBuf.append(StringDecoder.decode(""));
		}
		if ( login == null ) {
			errorBuf.append(StringDecoder.decode(""));
		}
		if ( password == null ){
			errorBuf.append(StringDecoder.decode(""));
		}
		// Without this field the account is treated as keyed by its new login. loginFL is the name
		// removed from SecurityManager and the name looked up in the encryptHF branch.
		if ( loginFL == null ){
			loginFL = login;
		}
		if ( inputCheckMessage == null ){
			inputCheckMessage = DEFAULT_VALUE;
		}
		
		// From here on the trimmed login is used for every check and for storage, so "bob " and
		// "bob" count as the same user.
		login = login.trim();
		if ( false == encryptHF ){
			if ( login.equalsIgnoreCase("") ){
				errorBuf.append(StringDecoder.decode(""));
			}
			// A taken login is an error only on the non-encryptHF path; on the other path the user
			// is expected to exist.
			if ( UserManager.getInstance().fetchUserByLogin(login) != null ){
				errorBuf.append(StringDecoder.decode(""));
			}
		}
		
		// When this configuration string is non-blank, the submitted home path is discarded and
		// UserManager derives one from the login; the result is logged.
		if ( false == encryptHF && AppConfig.getInstance().getStringValue("").trim().length() > 0 ) {
			homePath = UserManager.getInstance().calculateHomeDirectoryPath(login, true);
			LoggingFW.log(10000, LOG_STR, StringDecoder.decode("") + homePath);
		}
		
		String tmpErr;
		// The template user is exempt from the password policy. For everyone else, a non-null
		// result from validatePassword is the policy message, which is wrapped and appended.
		if ( login.equalsIgnoreCase(UserManager.templateUserName) == false && (tmpErr = new PasswordPolicy().validatePassword(password)) != null ){	// Null means no error in password
			errorBuf.append(StringDecoder.decode("")).append(tmpErr).append(StringDecoder.decode(""));
		}

		// The user limit is checked only when a new account is being created, that is, on the
		// non-encryptHF path.
		if ( encryptHF == false && UserManager.getInstance().isMaxUsersReached() ){
			errorBuf.append(StringDecoder.decode("")).append(ERROR_MAX_USERS_REACHED).append(StringDecoder.decode(""));
		}
		
		// Only if there are no previous errors
		if ( errorBuf.length() == 0 && encryptHF == false ){

			// Force password to be 12 characters long when we are creating the template user
			if ( login.equalsIgnoreCase(UserManager.templateUserName) ) {
				// The random value also reaches addOrModifyUser below, so the template user never
				// keeps the password typed into the form.
				password = FileUtil.generateRandomString(12);
			}

			// Removing loginFL before adding login turns a rename into a replacement rather than
			// leaving two accounts. With the order reversed, a save where loginFL equals login
			// would delete the account it just added.
			SecurityManager.getInstance().removeUser(loginFL);
			SecurityManager.getInstance().addUser(login, password, DEFAULT_VALUE, 1);
			// When this configuration flag is set, the new account must change its password at
			// next login; saveConfig below persists both changes at once.
			if ( AppConfig.getInstance().getBooleanValue("") ) {
				SecurityManager.getInstance().setLmdToForcePwdChange(login);	// Change password at next login
			}

			SecurityManager.getInstance().saveConfig();
		}

		// A missing parameter was replaced by DEFAULT_VALUE above, so this is false unless the
		// literal was sent; it is passed on as 1 or 0.
		boolean recycle = inputCheckMessage.equals("");
		// On any error, the combined messages are wrapped into one attribute and no user data is
		// changed in UserManager.
		if ( errorBuf.length() > 0 ){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")	+ errorBuf.toString() + StringDecoder.decode(""));
		} else {
			// forceChangePassword becomes true only on the encryptHF path, for a stored user not
			// yet hf-encrypted, with assignHomeDirectory set; it selects the message page below.
			if ( encryptHF ){
				UserHolder holder = UserManager.getInstance().fetchUserByLogin(loginFL);
				if ( holder != null ){
					if ( false == holder.isHfEncrypted() && assignHomeDirectory ){
						forceChangePassword = true;
					} else {
						forceChangePassword = false;
					}
				}
			}
			
			String additionalValue;
			// Two overloads exist: the extra value is passed only when its parameter is present
			// and non-empty.
			if ( (additionalValue = request.getParameter("")) != null && additionalValue.length() > 0 ){
				UserManager.getInstance().addOrModifyUser(originalLogin, loginFL, login, password, DEFAULT_VALUE, additionalValue, recycle ? 1:0, homePath, email, assignHomeDirectory, emailSameAsLogin);	// Recycle
			} else {
				UserManager.getInstance().addOrModifyUser(originalLogin, loginFL, login, password, DEFAULT_VALUE, recycle ? 1:0, homePath, email, assignHomeDirectory, emailSameAsLogin);	// Recycle
			}
		}

		// Picks the response. A matching parameter shows the main page. Otherwise
		// forceChangePassword shows the message for loginFL. Otherwise listUsers runs: with no
		// errors it redirects, and with errors it renders the list in this request so the error
		// attribute reaches the JSP.
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))){
			this.showMainPage(licType);
		} else if (forceChangePassword ){
			this.showMessage(loginFL);
		} else {
			this.listUsers(errorBuf.length() == 0);
		}
	}
	
	// Show new user page
	private void showNewUserPage(int licType) {
		// At the limit, the error page is dispatched and none of the form attributes below are
		// prepared.
		if ( UserManager.getInstance().isMaxUsersReached() ){
			request.setAttribute(StringDecoder.decode(""), ERROR_MAX_USERS_REACHED);
			this.dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		// Reads a JVM system property with a decoded default; together with the license level, a
		// case-insensitive match decides whether one option is offered on the form.
		String param = System.getProperty("", StringDecoder.decode(""));
		boolean maxReached = param.equalsIgnoreCase(StringDecoder.decode(""));
		
		boolean expire = System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""));
		
		request.setAttribute(StringDecoder.decode(""), DEFAULT_VALUE);
		// This attribute gets the decoded marker only when the property check above failed and the
		// license is Enterprise or higher; otherwise it stays neutral.
		request.setAttribute(StringDecoder.decode(""), maxReached == false && LicBean.getInstance().isEntOrHigher() ? StringDecoder.decode("") : DEFAULT_VALUE);
		
		request.setAttribute(StringDecoder.decode(""), LicBean.getInstance().isEntOrHigher() ? StringDecoder.decode("") : DEFAULT_VALUE);
		
		// A second system property, compared exactly, switches one more attribute between the
		// marker and the neutral value.
		if ( expire ) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), DEFAULT_VALUE);
		}
		
		// Set only when the configuration flag is on; when it is off the attribute is left unset
		// rather than cleared.
		if ( AppConfig.getInstance().getBooleanValue("") ){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		this.dispatchToJsp(StringDecoder.decode(""));
	}
	
	@Override
	public boolean handle() {
		// The base handler runs first and its return value is ignored; this handler always reports
		// the request as handled.
		super.handle();
		this.setDeeperPageTitle(StringDecoder.decode(""));
		this.setBreadcrumbs(new String[][]{ {"", "app"}, {StringDecoder.decode(""), StringDecoder.decode("")}});
		String requestor = request.getParameter(StringDecoder.decode(""));
		
		String userLogin = null;
		// A login in the parameters is stored both on the request and in the session, so later
		// requests without the parameter still show it through the session branch.
		if ( (userLogin = request.getParameter(StringDecoder.decode(""))) != null ){
			request.setAttribute(StringDecoder.decode(""), userLogin);
			request.getSession().setAttribute("", userLogin);
		} else if ( request.getSession().getAttribute("") != null ){
			request.setAttribute(StringDecoder.decode(""), request.getSession().getAttribute(""));
		}
		
		int licType = LicBean.getInstance().getLicType();
		// Marks the page for license types 3 and above, the same threshold showMainPage uses to
		// choose between its two JSPs.
		request.setAttribute(StringDecoder.decode(""), licType >= 3 ? "" : DEFAULT_VALUE);
		
		// Runs before any action, so actions such as saveUser and listUsers work on a user list
		// UserManager has checked.
		ensureUsersExist();
		
		// The first matching comparison wins. A null or unknown requestor falls through to
		// showDefaultPage, so a bare request shows the user list.
		if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.showNewUserPage(licType);
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.saveUser(licType);
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.showAvailableFolders();
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.addFolderToUser();
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.deleteUser();
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.showUserDetails();
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.removeFolderMapping();
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.assignHomeDirectories();
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.toggleFolderPermission();
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.showLoginCodes();
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.showMainPage(licType);
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			// Both requestor values call the same method; only the boolean argument differs.
			setTwoFactorDisabled(true);
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			setTwoFactorDisabled(false);
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.saveDefaultConfig(licType);
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.setQuotaForAll(licType);
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.saveOptionalConfig(licType);
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.calculateUserDiskUsage(licType);
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.emptyHomeDirectory();
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.showRecycledArtifacts(licType);
		} else if ( requestor != null && requestor.equals(StringDecoder.decode(""))){
			this.deleteRecycledArtifact(licType);
		} else {
			this.showDefaultPage();
		}
		
		return true;
	}

	/** Show login codes of a user in JSP file*/
	private void showLoginCodes() {
		// An unknown login gives a plain text reply and no codes are built.
		String login = request.getParameter(StringDecoder.decode(""));
		UserHolder holder;
		if ( (holder = UserManager.getInstance().fetchUserByLogin(login)) == null ){
			this.displayText(StringDecoder.decode(""));
			return;
		}
		request.setAttribute(StringDecoder.decode(""), holder.getFullNameNeverBlank());

		// Each code is built from the login, the stored password and an expiry timestamp in
		// milliseconds; -1 is the value passed for the code named never.
		String password = SecurityManager.getInstance().getPassword(login);
		try {
			String never = SimpleLoginHandler.createCode(holder.getLogin(), password, -1);
			
			// The long literal keeps the arithmetic in long. One day is 86,400,000 ms, and 180
			// days is 15,552,000,000 ms, which would overflow an int.
			String oneDay = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 86400L*1000);
			String twoDays = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 86400L*1000*2);
			String threeDays = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 86400L*1000*3);
			
			String oneWeek = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 86400L*1000*7);
			String twoWeeks = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 86400L*1000*14);
			String threeWeeks = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 86400L*1000*21);

			String oneMonth = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 86400L*1000*30);
			String threeMonths = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 86400L*1000*90);
			String sixMonths = SimpleLoginHandler.createCode(holder.getLogin(), password, System.currentTimeMillis() + 86400L*1000*180);

			// Every code is appended to the same base URL plus a decoded suffix, giving ten links
			// with different expiries.
			String url = FileStore.getBaseUrl(true) + StringDecoder.decode("");

			request.setAttribute(StringDecoder.decode(""), url + never);
			request.setAttribute(StringDecoder.decode(""), url + oneDay);
			request.setAttribute(StringDecoder.decode(""), url + twoDays);
			request.setAttribute(StringDecoder.decode(""), url + threeDays);
			
			request.setAttribute(StringDecoder.decode(""), url + oneWeek);
			request.setAttribute(StringDecoder.decode(""), url + twoWeeks);
			request.setAttribute(StringDecoder.decode(""), url + threeWeeks);
			
			request.setAttribute(StringDecoder.decode(""), url + oneMonth);
			request.setAttribute(StringDecoder.decode(""), url + threeMonths);
			request.setAttribute(StringDecoder.decode(""), url + sixMonths);
			
			this.dispatchToJsp(StringDecoder.decode(""));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			this.displayText(StringDecoder.decode(""));
		}
	}

	/**
	 * List users in JSP file
	 */
	private void listUsers(boolean sendRedirect) {
		// On success the method returns right after the redirect. If sendRedirect throws, the
		// failure is logged and the list is rendered in this request instead.
		if ( sendRedirect ) {
			try {
				response.sendRedirect(StringDecoder.decode(""));
				return;
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
		}
		List<UserHolder> users = UserManager.getInstance().getUsers();
		this.request.setAttribute("", users);
		this.dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Save default configuration 
	 */
	private void saveDefaultConfig(int licType) {
		// A missing parameter leaves the configuration untouched and only re-shows the main page.
		String quota = request.getParameter(StringDecoder.decode(""));
		if ( quota != null ) {
			try {
				// The value is updated when it is already configured and otherwise added with type
				// 1; saveConfig then persists it. Invalid input is logged, and the main page is
				// shown in every case.
				if ( AppConfig.getInstance().isConfigured("")){
					AppConfig.getInstance().setConfigValue("", quota);
				} else {
					AppConfig.getInstance().addConfigValue("", quota, (short) 1);
				}
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
			
		}
		this.showMainPage(licType);
	}
	
	
	/**
	 * Show available folders based on user's current properties
	 */
	private void showAvailableFolders() {
		// For an unknown login the mappings stay null, so every non-public folder is offered.
		String login = request.getParameter(StringDecoder.decode(""));
		
		List<UserFolder> ones = null;
		UserHolder holder;
		if ( (holder = UserManager.getInstance().fetchUserByLogin(login)) != null ){
			ones = holder.getFolderMappings();
		}
		
		List<FolderHolder> sources = UserManager.getInstance().getFolders();	// Every one 
		StringBuffer sb = new StringBuffer();
		boolean duplicate;
		for ( int i=0; i<sources.size(); i++){
			// Folders with public read or public write are never offered, since they need no
			// per-user mapping.
			if ( sources.get(i).isPublicRead() || sources.get(i).isPublicWrite()){
				continue;
			}
			
			// See if 'sources.get(i)' is already in 'ones'
			duplicate = false;
			if ( ones != null ){
				Iterator<UserFolder> iterator =  ones.iterator();
				while( iterator.hasNext() ){
					// Mappings with a null folder key never count as duplicates, so they do not
					// hide any folder.
					String tmpStr = iterator.next().getSharedFolderNamePk();
					if ( tmpStr != null && tmpStr.equals(sources.get(i).getPkName()) ) {
						duplicate = true;
					}
				}
			}
			
			// Display 'sources.get(i)' if it is not on the user list
			if ( duplicate == false ) {
				sb.append(StringDecoder.decode("")).append(FileUtil.replaceChar(sources.get(i).getPkNameNeverNull(), '"', '"'))
					.append(StringDecoder.decode("")).append(sources.get(i).getSharedName()).append(StringDecoder.decode(""));
			}
		}
		
		// The offered folders are passed to the JSP as one pre-built text fragment rather than as
		// a list.
		request.setAttribute(StringDecoder.decode(""), sb.toString());
		this.dispatchToJsp(StringDecoder.decode(""));
	}

	private void showMainPage(int lic) {
		this.setDeeperPageTitle(StringDecoder.decode(""));
		this.setBreadcrumbs(new String[][]{ {"", "app"}, {StringDecoder.decode(""), this.response.encodeURL(StringDecoder.decode(""))}
											,{StringDecoder.decode(""), StringDecoder.decode("")}});

		// Below license type 3 a different JSP is dispatched, and no user list or configuration
		// attributes are prepared.
		if ( lic < 3 ){
			this.dispatchToJsp(StringDecoder.decode(""));	// Lower license types get a different page
		} else {
			List<UserHolder> users = UserManager.getInstance().getUsers();
			this.request.setAttribute("", users);

			if (( AppConfig.getInstance().isConfigured(""))){
				request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(""));
			}
			
			// Check configuration to determine what action to take
			if ( AppConfig.getInstance().isConfigured("") ){
				if ( AppConfig.getInstance().getLongValue("") == 3L ){
					request.setAttribute(StringDecoder.decode(""), DEFAULT_VALUE);
					request.setAttribute(StringDecoder.decode(""), DEFAULT_VALUE);
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				} else if ( AppConfig.getInstance().getLongValue("") == 2L ){
					request.setAttribute(StringDecoder.decode(""), DEFAULT_VALUE);
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
					request.setAttribute(StringDecoder.decode(""), DEFAULT_VALUE);
				} else {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
					request.setAttribute(StringDecoder.decode(""), DEFAULT_VALUE);
					request.setAttribute(StringDecoder.decode(""), DEFAULT_VALUE);
				}
			} else {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), DEFAULT_VALUE);
				request.setAttribute(StringDecoder.decode(""), DEFAULT_VALUE);
			}
			
			this.dispatchToJsp(StringDecoder.decode(""));
		}
	}

	/** Show list of users */
	private void showDefaultPage() {
		// Renders without redirecting, so attributes set by the calling action in this request,
		// such as messages, reach the list page.
		this.listUsers(false);
	}
	
	/**
	 * Save optional configuration 
	 */
	private void saveOptionalConfig(int licType) {
		String txt = request.getParameter(StringDecoder.decode(""));
		if ( txt != null ) {
			try {
				// setConfigValue returns false when the key does not exist yet; only then is the
				// value added, with type 2, before saving.
				boolean result = AppConfig.getInstance().setConfigValue("", txt);
				
				// Add the value when it does not exist yet
				if ( result == false ){
					AppConfig.getInstance().addConfigValue("", txt, (short) 2);
				}
				
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
			
		}
		this.showMainPage(licType);
	}
	
	
	/** Show a message*/
	private void showMessage(String userLogin){
		request.setAttribute(StringDecoder.decode(""), userLogin);
		this.dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * List arrifacts in RB in JSP file
	 */
	private void showRecycledArtifacts(int licType) {
		// The login comes from the parameter when present and otherwise from the session; it is
		// written back to the session below, so sort changes and deleteRecycledArtifact work
		// without resending it.
		String SESSION_KEY = StringDecoder.decode("");
		String userLogin = request.getParameter(StringDecoder.decode("")); 	// If this is not null then first time request coming from user page. If null, fill it from session.
		if ( userLogin == null ){
			userLogin = (String)request.getSession().getAttribute(SESSION_KEY);	// If still null, then somebody messed up the flow
		}
		
		// With no login from either source, an error attribute is set and the user list is shown.
		if ( userLogin == null ){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showDefaultPage();
			return;
		} else {
			if ( licType < 3 ){
				dispatchToJsp(StringDecoder.decode(""));
			} else {
				setDeeperPageTitle(StringDecoder.decode("") + userLogin + StringDecoder.decode(""));
				setBreadcrumbs(new String[][]{ {"", "app"}, {StringDecoder.decode(""), this.response.encodeURL(StringDecoder.decode(""))}
												,{StringDecoder.decode(""), StringDecoder.decode("")}});

				// The sort order is parsed from a parameter by RecycleBin and passed into the
				// listing of entries for this user's home.
				final SortOrder sortingOrder = RecycleBin.getInstance().parseSortOrder(request.getParameter(StringDecoder.decode("")));	// Determine sorting order
				List<RecycleEntry> list = RecycleBin.getInstance().listByUserHome(sortingOrder, userLogin );
				
				// Convert to bean
				List<RbArtifactBean> beans = new ArrayList<RbArtifactBean>();
				List<RecycleEntry> listRbArtifacts = list;
				Iterator<RecycleEntry> iterator = listRbArtifacts.iterator();
				while( iterator.hasNext() ){
					beans.add(new RbArtifactBean(iterator.next()));
				}
				
				this.request.setAttribute(StringDecoder.decode(""), beans);
				this.request.getSession().setAttribute(SESSION_KEY, userLogin);
				this.dispatchToJsp(StringDecoder.decode(""));
			}
		}
	}
	
	/**
	 * junctionPk is a list position as in removeFolderMapping. fieldName selects one of eight
	 * flags, which is inverted; an unrecognized name changes nothing, but save still runs. Any
	 * exception, including from lookup or parsing, ends in the internal-server-error page.
	 */
	private void toggleFolderPermission(){
		String userLogin = request.getParameter(StringDecoder.decode(""));
		String junctionPk = request.getParameter(StringDecoder.decode(""));
		String fieldName = request.getParameter(StringDecoder.decode(""));
		
		try {
			UserHolder tmpUser = UserManager.getInstance().fetchUserByLogin(userLogin);
			List<UserFolder> ones = tmpUser.getFolderMappings();
			UserFolder uf = ones.get(Integer.parseInt(junctionPk));
			
			if ( fieldName.equals("")){
				uf.setAllowRead(!uf.isAllowRead());
			} else if ( fieldName.equals(StringDecoder.decode(""))){
				uf.setAllowWrite(!uf.isAllowWrite());
			} else if ( fieldName.equals(StringDecoder.decode(""))){
				uf.setIncludeFolders(!uf.isIncludeFolders());
			} else if ( fieldName.equals(StringDecoder.decode(""))){
				uf.setAllowCopyPaste(!uf.isAllowCopyPaste());
			} else if ( fieldName.equals(StringDecoder.decode(""))){
				uf.setAllowDelete(!uf.isAllowDelete());
			} else if ( fieldName.equals(StringDecoder.decode(""))){
				uf.setAllowNewFolder(!uf.isAllowNewFolder());
			} else if ( fieldName.equals(StringDecoder.decode(""))){
				uf.setAllowRename(!uf.isAllowRename());
			} else if ( fieldName.equals(StringDecoder.decode(""))){
				uf.setAllowZipUnzip(!uf.isAllowZipUnzip());
			}
			
			UserManager.getInstance().save();
			this.showDefaultPage();
		} catch ( Exception e ){
			this.displayInternalServerError();
		}
	}
	
	/**
	 * Users with level 2 and the template user are skipped; every other user gets the quota string
	 * exactly as submitted.
	 */
	private void setQuotaForAll(int licType) {
		String quota = request.getParameter(StringDecoder.decode(""));
		if ( quota != null ) {
			Iterator<UserHolder> tmpIterator = UserManager.getInstance().getUsers().iterator();
			UserHolder holder;
			while( tmpIterator.hasNext() ){
				if ( (holder = tmpIterator.next()).getLevel() == 2 ){
					continue;
				}
				if ( holder.matches(UserManager.templateUserName) ){
					continue;	// Do not set quota for template user
				}
				holder.setQuota(quota);
			}
			UserManager.getInstance().save(); 
			// Runs after save, so recalculated disk usage is measured against the stored quotas.
			UserManager.getInstance().calculateDiskUsageForEveryOne();	// Recalculate disk usage for every user
		}
		this.showMainPage(licType);
	}
	
	/**
	 * Each permission is true when its parameter is present, whatever its value. Unchecked
	 * checkboxes send nothing, so they give false.
	 */
	private void addFolderToUser() {
		String userLogin = request.getParameter(StringDecoder.decode(""));
		String folderPk = request.getParameter(StringDecoder.decode(""));
		if ( userLogin != null && folderPk != null ) {
			
			// Do they both exist?
			FolderHolder folderHolder = UserManager.getInstance().fetchFolderByPk(folderPk, (UserHolder) null);
			UserHolder userHolder = UserManager.getInstance().fetchUserByLogin(userLogin);
			// A mapping is added and saved only when both the folder and the user exist. Otherwise
			// each missing side is logged, both if both are missing, and the same message
			// attribute is set.
			if ( folderHolder != null && userHolder != null ){
				boolean allowRead = false;
				boolean allowWrite = false;
				boolean includeFolders = false;
				boolean allowCopyPaste = false;
				boolean allowDelete = false;
				boolean allowNewFolder = false;
				boolean allowRename = false;
				boolean allowZipUnzip = false;
				
				if ( request.getParameter(StringDecoder.decode("")) != null ){
					allowRead = true;
				}
				if ( request.getParameter("") != null ){
					allowWrite = true;
				}
				if ( request.getParameter("") != null ){
					includeFolders = true;
				}
				if ( request.getParameter(StringDecoder.decode("")) != null ){
					allowCopyPaste = true;
				}
				if ( request.getParameter(StringDecoder.decode("")) != null ){
					allowDelete = true;
				}
				if ( request.getParameter(StringDecoder.decode("")) != null ){
					allowNewFolder = true;
				}
				if ( request.getParameter(StringDecoder.decode("")) != null ){
					allowRename = true;
				}
				if ( request.getParameter(StringDecoder.decode("")) != null ){
					allowZipUnzip = true;
				}
				
				userHolder.addFolder(
						folderHolder
						, allowRead
						, allowWrite
						, includeFolders
						, allowCopyPaste
						, allowDelete
						, allowNewFolder
						, allowRename
						, allowZipUnzip
						);
				UserManager.getInstance().save(); 
				showDefaultPage();
			} else {
				// Display a message
				if ( folderHolder == null ){
					LoggingFW.log(20000, this, StringDecoder.decode("") + folderPk);
				}
				if ( userHolder == null ){
					LoggingFW.log(20000, this, StringDecoder.decode("") + userLogin);
				}
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				showDefaultPage();
			}
		} else {
			// Display message
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showDefaultPage();
		}
	}
	
	private void assignHomeDirectories() {
		int count;
		// save runs only when at least one user was given a home directory; the count is placed in
		// the message, so a count of 3 reports three users.
		if ( (count = UserManager.getInstance().assignHomeDirectoryToEveryUser()) > 0 ) {
			UserManager.getInstance().save(); 
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + count + StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		this.showDefaultPage();
	}
	
	private void calculateUserDiskUsage(int lic) {
		String userLogin = request.getParameter(StringDecoder.decode(""));
		
		UserHolder holder;
		// An unknown login is ignored. The recalculation is not followed by a save call here; the
		// main page is shown next.
		if ( (holder = UserManager.getInstance().fetchUserByLogin(userLogin)) != null ){
			holder.calculateDiskUsage();
		}
		
		this.showMainPage(lic);
	}
	
	// Display details of an existing user
	private void showUserDetails() {
		String oldLogin = request.getParameter(StringDecoder.decode(""));
		UserHolder holder;
		// Name and login attributes are set only when the user is found; the login is stored under
		// two attribute names.
		if ( (holder = UserManager.getInstance().fetchUserByLogin(oldLogin)) != null ){
			request.setAttribute(StringDecoder.decode(""), holder.getFullName());
			request.setAttribute(StringDecoder.decode(""), holder.getLogin());
			request.setAttribute(StringDecoder.decode(""), holder.getLogin());
		}

		// The same system-property check as in showNewUserPage decides, together with the license
		// level, whether the option is offered.
		boolean maxUsersReached = System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
		
		request.setAttribute(StringDecoder.decode(""), maxUsersReached == false && LicBean.getInstance().isEntOrHigher() ? StringDecoder.decode("") : DEFAULT_VALUE);

		request.setAttribute(StringDecoder.decode(""), LicBean.getInstance().isEntOrHigher() ? StringDecoder.decode("") : DEFAULT_VALUE);

		// Browser type 1 turns this attribute on; any other value clears it.
		request.setAttribute(StringDecoder.decode(""), holder.getBrowserType() == 1 ? StringDecoder.decode("") : DEFAULT_VALUE);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), holder.getHomePath());
		request.setAttribute("", holder.getEmail());
		// String concatenation turns the boolean into "true" or "false" for the JSP.
		request.setAttribute(StringDecoder.decode(""), "" + holder.isEmailSameAsLogin());
		request.setAttribute(StringDecoder.decode(""), holder.getQuota());
		request.setAttribute("", holder.isHfEncrypted() ? StringDecoder.decode("") : DEFAULT_VALUE);
		
		// The recycle-bin flag is mapped to the marker or the neutral value; the configuration
		// flag below sets its attribute only when on.
		if ( holder.isRecyclingBinEnabled() ){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), DEFAULT_VALUE);
		}
		if ( AppConfig.getInstance().getBooleanValue("") ){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	private void emptyHomeDirectory() {
		String username;
		// Without the parameter, an error page is shown and the user list is not rendered.
		if ( (username = request.getParameter(StringDecoder.decode(""))) == null ){
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		UserHolder holder;
		if ( (holder = UserManager.getInstance().fetchUserByLogin(username)) != null ){
			File dir = holder.getHomeDirectory();
			// The scan task runs only on an existing home directory. The result message, which
			// includes a configuration value, is set only in that case, and the user list is shown
			// either way.
			if ( dir != null && dir.exists() ){
				FileScanTask dc = new FileScanTask(true);
				dc.execute(dir, true);
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + AppConfig.getInstance().getStringValue("") + StringDecoder.decode(""));
			}
		}
		showDefaultPage();
	}

	private void deleteRecycledArtifact(int lic){
		String rbpk = request.getParameter(StringDecoder.decode(""));
		// The entry is looked up by the key parameter and removed. The list is then re-rendered,
		// taking the login from the session value that showRecycledArtifacts stored.
		RecycleEntry artifact = RecycleBin.getInstance().getArtifact(rbpk);
		RecycleBin.getInstance().removeArtifact(artifact);
		showRecycledArtifacts(lic);
	}

	private void setTwoFactorDisabled(boolean disabled){
		String username = request.getParameter(StringDecoder.decode(""));
		TFARecord record;
		
		// A user without a 2FA record is left unchanged; the user list is shown either way.
		if ( (record = TwoFactorAuthManager.getInstance().getRecord(username)) != null ){
			// The property gives minutes; because duration is a long, the multiplication below
			// stays in long. For example, 30 minutes adds 1,800,000 ms to the current time.
			long duration = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));	// Duration in minutes
			if ( disabled ){
				record.setDisabledUntil(0);	// Enable 2FA
			} else {
				record.setDisabledUntil(System.currentTimeMillis() + duration*60*1000);
			}
		}
		showDefaultPage();
	}
}
