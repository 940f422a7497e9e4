/*
 * Serves the report pages: dealWithIt picks one view from the request parameters and the caller's
 * authorization bits, and each view loads data from the user manager, the archived reports, the
 * active client registry or the application config. Every view stores its results as request
 * attributes, adds a breadcrumb and forwards to a JSP, so attributes must be set before
 * dispatchToJsp is called. Access is gated first on a config value and the license type. A caller
 * with bit 8 but not bit 2 is limited to the group in their session, and a caller with neither bit
 * sees their own access log or a host report. buildUserOptions both sets an attribute and returns
 * a fallback login, so callers run it before showUserAccessLog.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileTail;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.bean.AccessLogHolderBean;
import com.velronia.syncrify.bean.ActiveClientBean;
import com.velronia.syncrify.bean.LastRunRecordBean;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.cloud.CloudManager;
import com.velronia.syncrify.d.ActiveClientRegistry;
import com.velronia.syncrify.reports.LastRunReport;
import com.velronia.syncrify.reports.ReportFactory;
import com.velronia.syncrify.users.DefaultUserGroupHolder;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserGroupIdentifier;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.DailyReportTask;
import com.velronia.syncrify.util.EntryListResponse;
import com.velronia.syncrify.util.ParamValidator;
import com.velronia.syncrify.util.BackupReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * @see LastRunReport
 * @see ReportFactory
 */
public class Reporter extends SyncrifyHandler {
	/**
	 * Shared default for config lookups and a fixed attribute value.
	 */
	private static final String emptyValue = "";
	
    /**
     * Saves three settings when the request asks for it, then always loads the current values into
     * attributes and shows the configuration page; showStatusPage reuses it to render its outcome.
     */
    private void updateConfig(){
        boolean shouldUpdate = request.getParameter(StringDecoder.xorDecode("")) != null && request.getParameter(StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode("")) ? true:false;
        StringBuffer errorMessage = new StringBuffer();
        if ( shouldUpdate){
            // Parsed before any setting is written, so a non-numeric value goes to the catch block
            // and leaves every setting untouched.
            int maxLogFileInDays = 0;
            try {
                maxLogFileInDays    = Integer.parseInt(request.getParameter(StringDecoder.xorDecode("")));
                // The flag is stored as "true" whenever its parameter is present at all, whatever
                // its value. setConfigValue returning false means the key is absent, so it is
                // added with its own short code.
                if ( !AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(""), Boolean.toString(request.getParameter(StringDecoder.xorDecode("")) != null)) ){
                    AppConfig.getInstance().addConfigValue(StringDecoder.xorDecode(""), Boolean.toString(request.getParameter(StringDecoder.xorDecode("")) != null), (short) 4);
                }
                if ( !AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(""), Integer.toString(maxLogFileInDays) )){
                    AppConfig.getInstance().addConfigValue(StringDecoder.xorDecode(""), Integer.toString(maxLogFileInDays), (short) 2);
                }
                if ( !AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(""), request.getParameter(StringDecoder.xorDecode("")))){
                    AppConfig.getInstance().addConfigValue(StringDecoder.xorDecode(""), request.getParameter(StringDecoder.xorDecode("")), (short) 1);
                }
                // Runs only after all three values are set; any failure in the block, including a
                // NumberFormatException, lands in the catch.
                AppConfig.getInstance().saveConfig();
                errorMessage.append(StringDecoder.xorDecode(""));
            } catch (Throwable ex) {
                // The exception message is wrapped in fixed text. The success path also appends
                // its own text to this buffer, so one attribute carries either outcome.
                errorMessage.append(StringDecoder.xorDecode("")).append(ex.getMessage()).append(StringDecoder.xorDecode(""));
            }
        }
        // The attribute is left unset when no update was requested.
        if ( errorMessage.length() > 0)
            request.setAttribute(StringDecoder.xorDecode(""), errorMessage.toString());
        request.setAttribute("", AppConfig.getInstance().getStringValue(""));
        request.setAttribute(StringDecoder.xorDecode(""), AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));
        // The boolean setting is turned into fixed text or a blank for the page.
        request.setAttribute(StringDecoder.xorDecode(""), AppConfig.getInstance().getBooleanValue(StringDecoder.xorDecode("")) ? StringDecoder.xorDecode(""):"");
        request.setAttribute(StringDecoder.xorDecode(""), AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""), emptyValue));
        addBreadcrum(StringDecoder.xorDecode(""));
        dispatchToJsp(StringDecoder.xorDecode(""));
    }
    
    
    /**
     * Lists the records of the active user accounts, checked against the reports
     * of the requested number of hours.
     */
    private void showActiveUsers(){
    	// A numeric request parameter wins; otherwise the configured window is used, defaulting to
    	// 24 hours.
    	int hours = -1;
    	if (request.getParameter(StringDecoder.xorDecode("")) != null && CommonUtil.isNumeric(request.getParameter(StringDecoder.xorDecode(""))) ) {
    		hours = Integer.parseInt(request.getParameter(StringDecoder.xorDecode("")));
        } else {
        	hours = AppConfig.getInstance().getIntValue(StringDecoder.xorDecode(""), 24);
        }
    	
		// Hours are turned into whole days plus one, so a partial day is still covered: 24 gives 2
		// days, 36 gives 2, 0 gives 1.
		List accessLogs 	= BackupReporter.getInstance().listRecentReports(hours/24 + 1);		//number-of-days
		
		// Collect the logins of all active users
		List rawList			= UserManagerFactory.getInstance().createUserManager().getAllUsers();
		// Logins are lowercased, so logins differing only in case make one entry; inactive users
		// and users without a login are left out.
		Set activeUsers 	= new HashSet();
		for (int index = 0; index < rawList.size(); index++) {
			if (((UserBean)rawList.get(index)).isActive() && ((UserBean)rawList.get(index)).getLogin() != null)
				activeUsers.add(((UserBean)rawList.get(index)).getLogin().toLowerCase());
		}
	
    	// The same set and hour window go to every report file in turn, then to
    	// collectUserRecords, which fills activeUsersList.
    	DailyReportTask reportUtil = new DailyReportTask();
		for (int index = 0; index < accessLogs.size(); index++) {
			File f = (File)accessLogs.get(index);
			reportUtil.removeActiveUsers(f, activeUsers, hours);
		}
		
		List activeUsersList = new ArrayList();
		reportUtil.collectUserRecords(activeUsers, activeUsersList, true);
        request.setAttribute(StringDecoder.xorDecode(""), activeUsersList);
        request.setAttribute(StringDecoder.xorDecode(""), Integer.toString(hours));
        addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode("")), StringDecoder.xorDecode(""));
		dispatchToJsp(StringDecoder.xorDecode(""));
    }

    
	/**
	 * Gate, then dispatch: with the config value blank or missing, or a license type of zero, only
	 * a fixed page is shown. With no users at all an error is shown with a link built through
	 * response.encodeURL, which may add the session id.
	 */
	@Override
	protected void dealWithIt() {
        String extraLib = AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""), emptyValue);
        int lt = new LicenseManager().getLicenseType();
        if ( extraLib == null || extraLib.trim().length() == 0 || lt == 0){
        	dispatchToJsp(StringDecoder.xorDecode(""));
            return;
        }
        
        request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        // May be null; the admin branch and submitForm then fall back to the first user returned
        // by buildUserOptions.
        String userId 	= request.getParameter("uid");
        
        List userList = UserManagerFactory.getInstance().createUserManager().getAllUsers();
        if (userList.size() == 0){
            displayError(StringDecoder.xorDecode(""), new StringBuilder(StringDecoder.xorDecode("")).append(response.encodeURL(StringDecoder.xorDecode(""))).append(StringDecoder.xorDecode("")).toString());
            return;
        }
        
        // A download request is handled before any authorization check. Bit 2 is tested before bit
        // 8, so a caller with both takes the first branch, which compares parameters in order and
        // uses the first match.
        if ( request.getParameter(StringDecoder.xorDecode("")) != null){
            submitForm(); 
        } else if ( (worker.getAuthorizationLevel() & 2) == 2) {
        	if (request.getParameter(StringDecoder.xorDecode("")) != null && request.getParameter(StringDecoder.xorDecode("")).equals(""))
        		showFileReport();
        	else if (request.getParameter(StringDecoder.xorDecode("")) != null && request.getParameter(StringDecoder.xorDecode("")).equals("")) { // Show report for specific user id
        		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        		// Called for the options attribute it sets; its return value is used only when no
        		// uid was given.
        		String tmp = buildUserOptions(userId);
        		if (userId == null)
        			userId = tmp;
                showUserAccessLog(userId);
        	} else if ( request.getParameter(StringDecoder.xorDecode("")) != null && request.getParameter(StringDecoder.xorDecode("")).equals("")) { // Show the current active users
        		showActiveUsers();
        	} else if ( request.getParameter(StringDecoder.xorDecode("")) != null && request.getParameter(StringDecoder.xorDecode("")).equals("")) { // Show the entire system
        		showGroupReport(-1);
        	} else if ( request.getParameter(StringDecoder.xorDecode("")) != null && request.getParameter(StringDecoder.xorDecode("")).equals(""))
                showStatusPage();
        	else if ( request.getParameter(StringDecoder.xorDecode("")) != null && request.getParameter(StringDecoder.xorDecode("")).equals(""))
                showSystemStatus();
        	else if (request.getParameter(StringDecoder.xorDecode("")) != null)
        		showHostReport();
        	else {
                // No view parameter matched, so the configuration page is shown.
                updateConfig();
        	}
        } else if ( (worker.getAuthorizationLevel() & 8) == 8) {
        	// When neither parameter matches here, this branch dispatches nothing.
        	if (request.getParameter(StringDecoder.xorDecode("")) != null && request.getParameter(StringDecoder.xorDecode("")).equals(""))
        		showFileReport();
        	else if ( request.getParameter(StringDecoder.xorDecode("")) != null && request.getParameter(StringDecoder.xorDecode("")).equals("")) {
        		// This branch relies on the group holder stored in the session; without it an
        		// error page is shown.
        		DefaultUserGroupHolder groupHolder = (DefaultUserGroupHolder) request.getSession().getAttribute("");
        		if (groupHolder == null) {
        			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        			return;
        		}
        		showGroupReport(groupHolder.getGroupId());
        	}
    		
        } else {
        	if (request.getParameter(StringDecoder.xorDecode("")) != null)
				showHostReport();
			else {
		        // The uid parameter is ignored here: these callers only ever see their own log.
		        userId 	= worker.getCurrentUserName();
		        
		        // Show the access log of the logged-in user
		        request.setAttribute(StringDecoder.xorDecode(""), emptyValue);
	            showUserAccessLog(userId);
			}
        }
	}
	
	
	/**
	 * Shows a specific host report.
	 */
	private void showHostReport(){
    	// All three parameters must pass ParamValidator; the first to fail is logged with its
    	// value and ends the request with an internal server error.
    	String entryName 	= request.getParameter(StringDecoder.xorDecode(""));;
    	String hostName 	= request.getParameter(StringDecoder.xorDecode(""));;
    	String userId 		= request.getParameter("uid");
        if( !ParamValidator.isValid(entryName)) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("")+entryName);
            displayInternalServerError();
			return;
        }
        if( !ParamValidator.isValid(hostName)) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("")+hostName);
            displayInternalServerError();
			return;
        }
        if ( !ParamValidator.isValid(userId)){
            LoggingFW.log(40000, this, StringDecoder.xorDecode("")+userId);
            displayInternalServerError();
            return;
        }
        
    	// Reads one field of the stored report for this user, host and entry.
    	String report = BackupReporter.getInstance().readReportField(userId, hostName, entryName);
        request.setAttribute(StringDecoder.xorDecode(""), report);
		dispatchToJsp(StringDecoder.xorDecode(""));
	}

	
	/**
	 * Shows the last run records. A numeric group id in the request takes precedence; otherwise,
	 * if groupId is greater than zero, only that group is shown. If neither is given, all records are shown.
	 * 
	 * @param groupId an optional group to limit the records to
	 */
	private void showGroupReport(int groupId){
		// A null identifier means the report is not limited to a group.
		UserGroupIdentifier ugi = null;
    	// toInt falls back to -1, but the isNumeric check ensures a number is parsed here.
    	if ( request.getParameter(StringDecoder.xorDecode("")) != null && CommonUtil.isNumeric(request.getParameter(StringDecoder.xorDecode("")))) {
    		ugi = new UserGroupIdentifier(CommonUtil.toInt(request.getParameter(StringDecoder.xorDecode("")), -1));
    	} else if ( groupId > 0) {
    		ugi = new UserGroupIdentifier(groupId);
    	}
    	LastRunReport lastRunReport = ReportFactory.getInstance().createLastRunReport(ugi);
		List activeClients = ActiveClientRegistry.getInstance().getActiveClients();
		// Keys of clients the registry lists as active, built as host, IP and lowercased user id.
		// String.valueOf turns a null host into the text "null" rather than failing.
		Set key4alive = new HashSet();
		ActiveClientBean acb; 
		Iterator iterator = activeClients.iterator();
		while (iterator.hasNext()){
			acb = (ActiveClientBean)iterator.next();
			StringBuilder sb = new StringBuilder(String.valueOf(acb.getClientHostName()));
			sb.append("").append(acb.getClientIP()).append("").append(acb.getUserId().toLowerCase());
			key4alive.add(sb.toString());
			// The debug check only avoids the log call; the key is built either way.
			if (LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, this, StringDecoder.xorDecode("")+sb.toString());
			}
		}
		
		//flag alive records based on ActiveClientRegistry records 
		iterator = lastRunReport.getRecords().iterator();
		LastRunRecordBean lrrb;
		while (iterator.hasNext()){
			lrrb = (LastRunRecordBean)iterator.next();
			StringBuilder sb = new StringBuilder(String.valueOf(lrrb.getHostName()));
			sb.append("").append(lrrb.getIpAddressAsString()).append("").append(lrrb.getLogin().toLowerCase());
			String composite = sb.toString();
			// Both outcomes are written, so the flag reflects only this request's registry
			// snapshot.
			if (key4alive.contains(composite))
				lrrb.setAlive(true);
			else
				lrrb.setAlive(false);
		}
		
		//flag alive records based on ActiveClientRegistry records 
		iterator = lastRunReport.getRecentRecords().iterator();
		while (iterator.hasNext()){
			lrrb = (LastRunRecordBean)iterator.next();
			StringBuilder sb = new StringBuilder(String.valueOf(lrrb.getHostName()));
			sb.append("").append(lrrb.getIpAddressAsString()).append("").append(lrrb.getLogin().toLowerCase());
			String composite = sb.toString();
			if (key4alive.contains(composite))
				lrrb.setAlive(true);
			else
				lrrb.setAlive(false);
		}
		
        request.setAttribute(StringDecoder.xorDecode(""), lastRunReport.getRecords());
        request.setAttribute(StringDecoder.xorDecode(""), lastRunReport.getRecentRecords());
        request.setAttribute(StringDecoder.xorDecode(""), CommonUtil.getCurrentTime());
        // The breadcrumb differs between the whole system and a single group.
        if (ugi == null) { 
            addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode("")), StringDecoder.xorDecode(""));
        } else {
            addBreadcrum(StringDecoder.xorDecode(""));
        }
		dispatchToJsp(StringDecoder.xorDecode(""));
	}

	
	/**
	 * Shows access logs for the specified user
	 */
	@SuppressWarnings("unchecked")
	private void showUserAccessLog(String fullOrLogin){
		// With no matching user, an attribute is set and the method returns early.
		DefaultUserHolder holder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(fullOrLogin, null);
		if (holder == null){
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			return;
		}
		request.setAttribute(StringDecoder.xorDecode(""), holder.getFullName());

		File repositoryFullPath = holder.getFullRepositoryPath();
		// The access log is read from a fixed file inside the user's repository directory.
		File accessLogFile 		= new File(repositoryFullPath, StringDecoder.xorDecode(""));
		
		FileTail fst = new FileTail(accessLogFile.getAbsolutePath());
		List allLines = new ArrayList(200);
		// Reads up to the configured number of last lines, 150 by default, into allLines.
		fst.readLastLines(AppConfig.getInstance().getIntValue(StringDecoder.xorDecode(""), 150), "", true, allLines);
		
		List accessLogList = new ArrayList();
		AccessLogHolderBean aLHB;
		// Walks the lines from the end, reversing the order in which they were read.
		for (int index = allLines.size()-1; index >= 0; index--) {
			try {
				aLHB = new AccessLogHolderBean((String)allLines.get(index));
				// A line is kept when the config flag is on, or its profile has no name, or the
				// name lacks the prefix.
				if (AppConfig.getInstance().getBooleanValue("") || aLHB.getProfileName() == null || !aLHB.getProfileName().startsWith("")) {
					aLHB.setUserEmail(fullOrLogin);
					accessLogList.add(aLHB);
				}
			} catch (InvalidInputException iie) {
				// A line that AccessLogHolderBean cannot parse is logged and skipped, so one bad
				// line does not hide the rest.
				LoggingFW.log(30000, this, iie.getMessage());
			}
		}
		request.setAttribute(StringDecoder.xorDecode(""), accessLogList);
		addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode("")), StringDecoder.xorDecode(""));
		dispatchToJsp(StringDecoder.xorDecode(""));
	}
	
	
	/**
	 * Loads the status report for the port read from a system property; a non-numeric property
	 * value throws NumberFormatException here, which is not caught.
	 */
	private void showSystemStatus(){ 
		int portNumber	= Integer.parseInt(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));
        request.setAttribute(StringDecoder.xorDecode(""), CloudManager.getInstance().loadReport(portNumber));
		addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode("")), StringDecoder.xorDecode(""));
		dispatchToJsp(StringDecoder.xorDecode(""));
	}
	
	/**
	 * Shows the access records of the recent reports for the requested number of days,
	 * limited to a group when one applies.
	 */
	private void showFileReport(){
    	String daysTxt = request.getParameter(StringDecoder.xorDecode(""));
    	// Five days is the default, kept when the parameter is missing or not a number.
    	int days = 5;
    	if ( daysTxt != null) {
    		try {
    			days = Integer.parseInt(daysTxt);
    		} catch (NumberFormatException nfe) {
    			//ignore
    		}
    	}
    	
    	DailyReportTask reportUtil 		= new DailyReportTask();
		List archvReports 				= (List)BackupReporter.getInstance().listRecentReports(days);
		
		List all 				= new ArrayList();
        // A group holder in the session overrides any group id from the request.
        DefaultUserGroupHolder currentGroupHolder = (DefaultUserGroupHolder)request.getSession().getAttribute("");

        // -1 when the parameter is absent or not numeric.
        int paramGroupId = CommonUtil.toInt(request.getParameter(StringDecoder.xorDecode("")), -1);
        if (currentGroupHolder != null)   // Not an administrator, apparently. This is group administrator.
        	paramGroupId = currentGroupHolder.getGroupId(); // Use his group instead
        String hostFilter	= request.getParameter(StringDecoder.xorDecode(""));
        
        for (int index = 0; index < archvReports.size(); index++) {
        	File archvReportFile = (File)archvReports.get(index);
        	// Each archived report adds its matching records to the same list, filtered by group
        	// and host.
        	reportUtil.collectAccessRecords(archvReportFile, all, paramGroupId, 0L, hostFilter);
		}
      
        request.setAttribute(StringDecoder.xorDecode(""), all);
        request.setAttribute(StringDecoder.xorDecode(""), Integer.toString(days));
        request.setAttribute(StringDecoder.xorDecode(""), Integer.toString(paramGroupId));
        // Group options are built only for callers without a session group, and only when a group
        // was chosen.
        if(paramGroupId >= 0 && currentGroupHolder == null ) {
        	request.setAttribute(StringDecoder.xorDecode(""), UserManagerFactory.getInstance().createUserGroupManager().getHtmlOptions(paramGroupId));
        }
        
        if (currentGroupHolder == null) { 
            addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode("")), StringDecoder.xorDecode(""));
        } else {
            addBreadcrum(StringDecoder.xorDecode(""));
        }
        dispatchToJsp(StringDecoder.xorDecode(""));
	}
	
	
	/**
	 * Sends the daily report right away and shows the configuration page with the outcome.
	 */
	private void showStatusPage(){
		// Sends the daily report now; updateConfig then renders the configuration page holding the
		// outcome.
		boolean statusOk = (new DailyReportTask()).sendDailyReport(-1);
		if(statusOk)
            request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		else
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        updateConfig();
	}

	
	/**
	 * Starts a download for the requested entry. On failure, the user's access log is shown with the error.
	 */
	private void submitForm() {
    	String hostName = request.getParameter(StringDecoder.xorDecode(""));
    	String fileCategory = request.getParameter(StringDecoder.xorDecode(""));
    	String userId 	= request.getParameter("uid");
    	
        // initiateDownload writes to the response itself, so on success nothing is dispatched
        // here.
        EntryListResponse ela = new EntryListResponse();
		try {
			ela.initiateDownload(hostName, userId, fileCategory, response);
		} catch (VelroniaException se) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")+se.getMessage());
			request.setAttribute("", se.getMessage());
    		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
    		// On failure the access log view is rebuilt, for the requested uid or, when none was
    		// given, the first user.
    		String tmp = buildUserOptions(userId);
    		if (userId == null)
    			userId = tmp;
            showUserAccessLog(userId);
		}
	}
	
	/**
	 * Builds the user options text, with the chosen user first and the rest sorted, stores it as a
	 * request attribute and returns the first user's login, or null when there are no users.
	 */
	private String buildUserOptions(String selectedUser) {
		List users = UserManagerFactory.getInstance().createUserManager().getAllUsers();
		if (users == null || users.size() == 0)
			return null;
		List sortedList = new ArrayList(users.size());
		
		StringBuffer options = new StringBuffer();
		String selected 		= null;
		String tmpOption 		= null;
		// Login of the first user in the manager's order, used as a fallback by callers.
		String firstUserId 		= null;
		for (int index = 0; index < users.size(); index++) {
			tmpOption = new StringBuilder(StringDecoder.xorDecode("")).append(((UserBean)users.get(index)).getFullName()).append(StringDecoder.xorDecode(""))
						.append(((UserBean)users.get(index)).getLogin()).append(StringDecoder.xorDecode("")).append(((UserBean)users.get(index)).getFullName())
						.append(StringDecoder.xorDecode("")).append(((UserBean)users.get(index)).getLogin()).append(StringDecoder.xorDecode(""))
						.toString();
			// The first option is kept as the top entry by default; when no user was requested it
			// is also kept out of the sorted list.
			if (index == 0) {
				firstUserId = ((UserBean)users.get(index)).getLogin();
				selected = tmpOption;
				if (selectedUser == null)
					continue;
			}
			// A case-insensitive login match replaces the top entry. Example with users Bob, Ann
			// and Cy and "CY" requested: Bob and Ann are sorted, Cy is on top, and the result is
			// Cy, Ann, Bob with "bob"-style login of Bob returned.
			if (selectedUser != null && ((UserBean)users.get(index)).getLogin().equalsIgnoreCase(selectedUser)) {
				selected = tmpOption;
			} else 
				sortedList.add(tmpOption);
		}
		
		// Every option starts with the same text followed by the full name, so this sorts by full
		// name, then login.
		Collections.sort(sortedList);
		
		// Options are joined with CRLF line ends.
		if (selected != null)
			options.append(selected).append("\r\n");
		
		for (int i = 0; i < sortedList.size(); i++)
			options.append((String)sortedList.get(i)).append("\r\n");
		
		request.setAttribute(StringDecoder.xorDecode(""), options.toString());
		// Returned even when another user was selected.
		return firstUserId;
	}
}
