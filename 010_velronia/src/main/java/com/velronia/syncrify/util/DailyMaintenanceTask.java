package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileTail;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.syncrify.backup.BackupScheduler;
import com.velronia.syncrify.bean.AccessLogHolderBeanByDate;
import com.velronia.syncrify.bean.LastRunRecordBean;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.reports.RunRecordHolder;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserGroupIdentifier;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DailyMaintenanceTask implements EndOfDayTask {

	private static final String EMPTY = "";
	private static final String	NEWLINE 		= "\r\n";

	@Override
	public void runEndOfDayTask() {
		LoggingFW.log(10000, EMPTY, unnamed.G.L(""));
		(new ConfigFileLister()).execute();
		LoggingFW.log(10000, EMPTY, unnamed.G.L(""));
		purgeDataFolder();
		LoggingFW.log(10000, EMPTY, unnamed.G.L(""));
		deleteOldTempFiles();
		LoggingFW.log(10000, EMPTY, unnamed.G.L(""));

		BackupReporter.getInstance().scheduleRetentionCleanup();

		if (AppConfig.getInstance().getBooleanValue(unnamed.G.L(""))) {
			LoggingFW.log(10000, EMPTY, unnamed.G.L(""));
			sendDailyReport(-1); // -1 means all groups
		} else {
			LoggingFW.log(10000, EMPTY, unnamed.G.L(""));
		}
		LoggingFW.log(10000, EMPTY, unnamed.G.L(""));
		saveWeeklyUserHistory();
		runPeriodicChecks();
		
		// Cleanup of temp files older than the configured number of days
		long maxAge = 86400000L * Integer.parseInt(System.getProperty(
				unnamed.G.L(""),
				unnamed.G.L("")));
		com.velronia.commons.util.TempFileManager.getInstance().cleanupOlderThanAsync(maxAge);
		
		new MaintenanceRunner().runAsync();
		
	}

	/**
	 * Check and delete all matching files in servers data folder.
	 */
	void purgeDataFolder() {  
		try {
			FileFilterRules fl = new FileFilterRules(true);
			fl.addInclude(unnamed.G.L("")); 
			File[] dataFolderFiles = new File( StaticConfig.getInstance().getDataFolder() + unnamed.G.L("")).listFiles( fl );
			if (dataFolderFiles != null) {
				for (int i = 0; i < dataFolderFiles.length; i++) {
					dataFolderFiles[i].delete();
				}
			}
		} catch (Exception e) {
			LoggingFW.log(40000,  this, e.getMessage(), e); 
		}
	}



	private AccessLogHolderBeanByDate getLastAccessLog(String userId, boolean useSynchriboxDatesInCaseAccessLogDoesNotExist) {
		DefaultUserHolder dd =  UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, null); 
		if (dd == null) {
			return null;
		}
		dd.getSyncriBoxFolder();
		File accessFolder = dd.getFullRepositoryPath(); 
		File accessLog = new File(accessFolder, unnamed.G.L(""));

		long lastModificationDateOfSyncriBoxProfile = 0;
		if (useSynchriboxDatesInCaseAccessLogDoesNotExist) {
			File syncriBoxProfile = dd.getSyncriBoxProfileFile();
			if (syncriBoxProfile != null) {
				lastModificationDateOfSyncriBoxProfile = syncriBoxProfile.lastModified();
			}
		}

		// access.log does not exist and we have no usable syncribox date. 
		if (!accessLog.exists()) {
			if (useSynchriboxDatesInCaseAccessLogDoesNotExist && (lastModificationDateOfSyncriBoxProfile > 0)) {  
				AccessLogHolderBeanByDate dummyAccessLog= new AccessLogHolderBeanByDate();
				dummyAccessLog.setStartTime(lastModificationDateOfSyncriBoxProfile);
				dummyAccessLog.setEndTime(lastModificationDateOfSyncriBoxProfile + 10000);

				dummyAccessLog.setDummyRecordForSyncribox(true);
				dummyAccessLog.setUserEmail(userId);
				return dummyAccessLog;				
			}
			return null;
		}

		FileTail tailer = new FileTail(accessLog.getAbsolutePath());
		final List<String> tmpLstReadLines = new ArrayList<String> (2);
		tailer.tail(5 ,  EMPTY, true, tmpLstReadLines);

		// Read lines and try to get a valid Access Log 
		for (int i = tmpLstReadLines.size() - 1; i >= 0; i--) {
			try {
				AccessLogHolderBeanByDate logEntry = new AccessLogHolderBeanByDate(tmpLstReadLines.get(i), userId) ;

				// Let's get the last backup time with SyncriBox Dates. If it is greater then only use it.
				if (useSynchriboxDatesInCaseAccessLogDoesNotExist && (logEntry.getEndTime() < lastModificationDateOfSyncriBoxProfile)) {

					logEntry.setStartTime(lastModificationDateOfSyncriBoxProfile);
					logEntry.setEndTime(lastModificationDateOfSyncriBoxProfile + 10000);

					logEntry.setDummyRecordForSyncribox(true);
				}
				return logEntry;
			} catch (InvalidInputException iie) {
				LoggingFW.log(30000, this, iie.getMessage());
			}
		}

		if (useSynchriboxDatesInCaseAccessLogDoesNotExist && (lastModificationDateOfSyncriBoxProfile > 0)) {  
			AccessLogHolderBeanByDate dummyAccessLog= new AccessLogHolderBeanByDate();
			dummyAccessLog.setStartTime(lastModificationDateOfSyncriBoxProfile);
			dummyAccessLog.setEndTime(lastModificationDateOfSyncriBoxProfile + 10000);

			dummyAccessLog.setDummyRecordForSyncribox(true);
			dummyAccessLog.setUserEmail(userId);
			return dummyAccessLog;				
		}

		// Access log exists but we couldn't parse it for some reason.
		return null;
	}


	@Override
	public String getEodTaskName() {
		return EMPTY;
	}


	private void appendLastRunReport( StringBuffer body, List<LastRunRecordBean> pendingRecords) {
		body.append(unnamed.G.L("")).append(unnamed.G.L(""));
		if (pendingRecords.size() == 0) {
			body.append(NEWLINE);
			body.append(unnamed.G.L(""));
			body.append(unnamed.G.L(""));
			body.append(unnamed.G.L(""));
		}

		String bgcolor;
		for (int i = 0; i < pendingRecords.size(); i++) {
			if (pendingRecords.get(i).getActiveBackupStartTime() > 0) { 		// skip run records where the run is in progress
				continue; 
			}

			if (i % 2 == 0) {
				bgcolor = unnamed.G.L("");
			} else {
				bgcolor = unnamed.G.L("");
			}
			body.append(NEWLINE);
			body.append(unnamed.G.L("")).append(bgcolor).append(unnamed.G.L(""));
			body.append(unnamed.G.L("")).append(pendingRecords.get(i).getLogin()).append(unnamed.G.L(""));	// User
			body.append(unnamed.G.L("")).append(pendingRecords.get(i).getProfileName()).append(unnamed.G.L("")); // Profile
			body.append(unnamed.G.L("")).append(pendingRecords.get(i).getHostName()).append(unnamed.G.L("")); // Hostname
			body.append(unnamed.G.L("")).append(com.velronia.commons.util.FileUtil.formatTime(pendingRecords.get(i).getLastRunEndTime())).append(unnamed.G.L("")); // Last Run
			body.append(unnamed.G.L("")).append(com.velronia.commons.util.FileUtil.formatTime(pendingRecords.get(i).getNextRun())).append(unnamed.G.L("")); // Next Run
			body.append(unnamed.G.L(""));
		}
		body.append(unnamed.G.L(""));
	}

	private void appendHtmlHeader(StringBuffer body) {
		body.append(unnamed.G.L("")).append(NEWLINE);
		body.append(unnamed.G.L("")).append(NEWLINE);
		body.append(unnamed.G.L("")).append(NEWLINE);
		body.append(unnamed.G.L("")).append(NEWLINE);
		body.append(unnamed.G.L("")).append(NEWLINE);
		body.append(unnamed.G.L("")).append(NEWLINE);
		body.append(unnamed.G.L("")).append(NEWLINE);
		body.append(unnamed.G.L("")).append(NEWLINE);
		body.append(unnamed.G.L("")).append(NEWLINE);
		body.append(unnamed.G.L("")).append(NEWLINE);
		body.append(unnamed.G.L("")).append(NEWLINE);
		body.append(unnamed.G.L(""));
	}

	
	
	/**
	 * Builds and returns an HTML formatted report. 
	 * @param groupId int group identifier of the intended recipients. -1 means all
	 * @return  a string representing the HTML markup for the daily report.
	 */
	private String buildReport(int groupId) {

		int backupWait = AppConfig.getInstance().getIntValue(unnamed.G.L(""), 24);	// number of hours during which we look for recent backups

		List<File> accessLogs = BackupReporter.getInstance().listRecentReports(backupWait / 24 + 1);
		List<UserBean> allUsers = null;
		UserGroupIdentifier ugi = null;
		if (groupId == -1) {
			allUsers = UserManagerFactory.getInstance().createUserManager().getAllUsers();
		} else {
			allUsers = UserManagerFactory.getInstance().createUserManager().getAllUsers(groupId);
			ugi = new UserGroupIdentifier(groupId);
		}
		List<AccessLogHolderBeanByDate> thisGroup = new ArrayList<AccessLogHolderBeanByDate>();	// Access log entries within the window, for the current group only.
		Set<String> allUserIds = new HashSet<String>();	// Stores logins of all active users (irrespective of groups). 
		for (int i = 0; i < allUsers.size(); i++) {				// Here we collect user ids that are active.
			if (allUsers.get(i).isActive() && allUsers.get(i).getLogin() != null) {
				allUserIds.add(allUsers.get(i).getLogin().toLowerCase());
			}
		}

		List<AccessLogHolderBeanByDate> otherUsers = new ArrayList<AccessLogHolderBeanByDate>();	// Last access log entries of users without a recent backup.
		// This is the time window during which the backup would have occurred or would occur.
		// we should use this to collect access logs
		long windowStart = System.currentTimeMillis() -  backupWait * 3600000L;	
		String windowStartAsString = com.velronia.commons.util.FileUtil.formatTime(windowStart);
		for (int i = 0; i < accessLogs.size(); i++) { 
			removeRecentlyActiveUsers(accessLogs.get(i),allUserIds, backupWait);
			collectAccessLogs(accessLogs.get(i), thisGroup, groupId, windowStart);
		}
		collectUserAccessLogs(allUserIds, otherUsers, true);

		return buildReportHtml(thisGroup, otherUsers, windowStartAsString, ugi);
	}

	/**
	 * 
	 * This method scours the access logs and reads all entires. Out of them it collects all qualifying 
	 * items into 'accessLogsForGroup'. 
	 * 
	 * @param logFile File whose entries are to be collected
	 * @param accessLogsForGroup List where qualifying entries are added to
	 * @param groupId int identifer of the group. This is used to filter out those users who don't belong to the group of concern. 
	 * @param windowStart long value representing a millisecond value from January 1, 1970. If positive, this
	 * method will ignore any entries that ended before this value. 
	 */
	public void collectAccessLogs(File logFile, List<AccessLogHolderBeanByDate> accessLogsForGroup, int groupId, long windowStart) {
		FileTail fileTail = new FileTail(logFile.getAbsolutePath());
		final List<String> tmpLstReadLines = new ArrayList<String> (200);
		fileTail.tail(2000,  EMPTY, true, tmpLstReadLines); 
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		for (int i = tmpLstReadLines.size()-1; i >= 0; i--) { 
			try {
				AccessLogHolderBeanByDate tmpCur = new AccessLogHolderBeanByDate(tmpLstReadLines.get(i)) ;

				// We ignore local backups and anything ending before our window
				if ((AppConfig.getInstance().getBooleanValue("") || !tmpCur.getProfileName().startsWith("")) &&				// either you are processing local back up OR profile associated with the log is not of a local backup
						(windowStart <= 0 || tmpCur.getEndTime() >= windowStart)) { 	// window is not set OR the backup ended within the window. 					
					// look for additional information about the user
					tmpCur.setReportDate(BackupReporter.getInstance().parseReportDate(logFile));
					DefaultUserHolder d = um.fetchUserHolder(tmpCur.getUserEmail(), null);
					if (d != null) {
						tmpCur.setUsersFullName(d.getFullName());
						if (groupId < 0) {
							accessLogsForGroup.add(tmpCur);	// -ve groupId indicates all the users
						} else if (d.getGroupId() == groupId) {
							accessLogsForGroup.add(tmpCur);
						}							
					} else {
						accessLogsForGroup.add(tmpCur);	
					}
				}
			} catch (InvalidInputException iie) {
				LoggingFW.log(30000, this, iie.getMessage());
			}
		}
	}

	private void appendAccessLogTable(StringBuffer body, List<AccessLogHolderBeanByDate> accessLogs) {
		body.append(unnamed.G.L("")).append(unnamed.G.L(""));
		if (accessLogs.size() == 0) {
			body.append(NEWLINE);
			body.append(unnamed.G.L(""));
			body.append(unnamed.G.L(""));
			body.append(unnamed.G.L(""));
		}
		String bgcolor;
		for (int i = 0; i < accessLogs.size(); i++) {

			if (i % 2 == 0) {
				bgcolor = unnamed.G.L("");
			} else {
				bgcolor = unnamed.G.L("");
			}
			body.append(NEWLINE);
			body.append(unnamed.G.L("")).append(bgcolor).append(unnamed.G.L(""));
			body.append(unnamed.G.L("")).append(accessLogs.get(i).getUserEmail()).append(unnamed.G.L(""));	// User
			body.append(unnamed.G.L("")).append(accessLogs.get(i).getProfileName()).append(unnamed.G.L("")); // Profile
			body.append(unnamed.G.L("")).append(accessLogs.get(i).getStartTimeString()).append(unnamed.G.L("")); // Started On
			body.append(unnamed.G.L("")).append(accessLogs.get(i).getRanFor()).append(unnamed.G.L("")); // Ran For
			body.append(unnamed.G.L("")).append(accessLogs.get(i).getTotalBytesTransferredString()).append(unnamed.G.L(""));	// Data transferred
			body.append(unnamed.G.L("")).append(accessLogs.get(i).getTotalFiles()).append(unnamed.G.L(""));	// Files transferred
			body.append(unnamed.G.L("")).append(accessLogs.get(i).getTotalErrors()).append(unnamed.G.L(""));	// Errors
			body.append(unnamed.G.L(""));
		}
		body.append(unnamed.G.L(""));
	}

	private void runPeriodicChecks() {

		if (!BackupScheduler.getInstance().isLicenseValid()) {
			LoggingFW.log(10000,  EMPTY, unnamed.G.L(""));
			return;
		}
		
		long lastRegistration = AppConfig.getInstance().getLongValue("", 0L);   // last time registration was sent. 
		long gap 			  = AppConfig.getInstance().getIntValue("", 24); // number of hours registration is supposed to be sent; 
		boolean isTimeToRegister = System.currentTimeMillis() - lastRegistration > (gap * 3600000) - (3600000 / 6) ;  // the interval is shortened by 10 minutes
		File haltRegistrationSignal = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.G.L(""));
		if (haltRegistrationSignal.exists()) {
			LoggingFW.log(20000,  this, unnamed.G.L("") + haltRegistrationSignal.getAbsolutePath() + unnamed.G.L(""));
			return;
		}
		
		 
		if (isTimeToRegister) {
			try {
				if (!AppConfig.getInstance().setConfigValue("",  String.valueOf(System.currentTimeMillis()))){
					AppConfig.getInstance().addConfigValue("",  String.valueOf(System.currentTimeMillis()),	(short) 2);
				}
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException iie) {
				LoggingFW.log(40000, this, iie.getMessage(), iie);
			}
			LoggingFW.log(20000,  this, unnamed.G.L(""));
			long startTime = System.currentTimeMillis();
			BackupScheduler.getInstance().startRegistrationAsync();
			LoggingFW.log(20000,  this, unnamed.G.L("") + com.velronia.commons.util.FileUtil.formatDuration(System.currentTimeMillis() - startTime)); 

		}
		
	}

	
	
	public void removeRecentlyActiveUsers(File logFile, Set<String> userNamesToWorkOn, int backupWait) {
		FileTail fileTail = new FileTail(logFile.getAbsolutePath());
		final List<String> tmpLstReadLines = new ArrayList<String> (200);
		fileTail.tail(2000,  EMPTY, true, tmpLstReadLines); 

		for (int i = tmpLstReadLines.size() - 1; i >= 0; i--) { 
			if (userNamesToWorkOn.size() == 0) {
				break;
			}
			// parse the line
			try {
				AccessLogHolderBeanByDate tmpCur = new AccessLogHolderBeanByDate(tmpLstReadLines.get(i)) ;
				// we ignore local syncribox backups. 
				if (!(AppConfig.getInstance().getBooleanValue("") || !tmpCur.getProfileName().startsWith(""))) {			// either you are processing local back up OR profile associated with the log is not of a local backup
					continue;
				}

				// if this user was active within the backup wait period, then remove them from the set of users that we need to look for
				String userEmail = tmpCur.getUserEmail();
				if (userEmail != null) {
					userEmail = userEmail.toLowerCase();
					if ( (userNamesToWorkOn.contains(userEmail) ) 
							&& (tmpCur.getEndTime() > System.currentTimeMillis() - (3600000L * backupWait)) ) {
						userNamesToWorkOn.remove(userEmail);
					}
				}
			} catch (InvalidInputException iie) {
				LoggingFW.log(30000, this, iie.getMessage());
			}
		}
		// The set now holds the user accounts that were not active within the backup wait period. 
	}

	void saveWeeklyUserHistory() {		// monday
		if (GregorianCalendar.getInstance().get(GregorianCalendar.DAY_OF_WEEK) != 2) {
			return;
		}
		// At this point if it is Monday, then we will save weekly history
		Iterator<UserBean> iterUserBean = UserManagerFactory.getInstance().createUserManager().getAllUsers().iterator();
		while (iterUserBean.hasNext()) {
			iterUserBean.next().saveUserHistory();
		}
	}


	public void collectUserAccessLogs(Set<String> userEmails, List<AccessLogHolderBeanByDate> accessLogsForGroup, boolean useSynchriboxDatesInCaseAccessLogDoesNotExist ) {
		if (userEmails.size()  == 0) {
			return;
		}
		Iterator<String> itUserEmails = userEmails.iterator();
		while (itUserEmails.hasNext()) {
			String userEmailID = itUserEmails.next();
			AccessLogHolderBeanByDate userLogEntry = getLastAccessLog(userEmailID, useSynchriboxDatesInCaseAccessLogDoesNotExist);

			if (userLogEntry == null) {
				userLogEntry = new AccessLogHolderBeanByDate();
				userLogEntry.setEndTime(-1);
				userLogEntry.setStartTime(-1);
				userLogEntry.setUserEmail(userEmailID);
			}
			if (AppConfig.getInstance().getBooleanValue("") || userLogEntry.getProfileName() == null || !userLogEntry.getProfileName().startsWith("")) {			// either you are processing local back up OR profile associated with the log is not of a local backup
				if (userLogEntry.getUserEmail() == null || userLogEntry.getUserEmail().isEmpty()) {
					LoggingFW.log(30000, this, unnamed.G.L("") + userEmailID);  
				}
				accessLogsForGroup.add(userLogEntry);
			}
		}
		Collections.sort(accessLogsForGroup);
	}


	public boolean sendReportEmail(int groupId, String recepientList) {
		Mailer mailer = BaseRequestHandler.getMailer(unnamed.G.L(""));
		String body = buildReport(groupId);
		String subject =  unnamed.G.L("")  + NetworkUtils.getHostName(); 
		try {
			mailer.sendMail(recepientList, EMPTY, EMPTY, subject, body, true);
			return true;
		} catch(VelroniaException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
		}
		return false;
	}


	private void deleteOldTempFiles() {
		File folder = new File(EMPTY);
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		long deleteBefore = System.currentTimeMillis()- (3600000 * 8);
		for (int i = 0; i < files.length; i++) {
			if (files[i].lastModified() < deleteBefore) {
				files[i].delete();
			}
		}
	}


	/**
	 * 
	 * This method generates returns the HTML markup for the daily backup report. It takes information from
	 * report files and combine the information with user details. It then generates the HTML markup for it. 
	 *   
	 * @param currentUserAccessLogs List with user access logs (as in access logs). Each item of this list 
	 * corresponds to one line in the final report and contains information for one profile only. 
	 * 
	 * @param insyncUsers List with user log entries
	 * @param fromTime String representing time stamp when this report started collecting data. 
	 * @return String HTML for daily report
	 */
	private String buildReportHtml(List<AccessLogHolderBeanByDate> currentUserAccessLogs, List<AccessLogHolderBeanByDate> insyncUsers, String fromTime, UserGroupIdentifier ugi ) {

		StringBuffer body = new StringBuffer();
		RunRecordHolder rrhTmp = com.velronia.syncrify.reports.ReportFactory.getInstance().getRunRecordHolder(ugi);
		rrhTmp.getPendingRecords();
		body.append(unnamed.G.L(""));
		appendHtmlHeader(body);

		body.append(new StringBuilder(unnamed.G.L("")).append(fromTime)
				.toString()).append(unnamed.G.L(""));
		body.append(unnamed.G.L("")).append(com.velronia.commons.util.FileUtil.formatCurrentTime()).append(unnamed.G.L(""));

		if (System.getProperty(unnamed.G.L("") , EMPTY).equals(EMPTY))  {
			// pending backups
			body.append(unnamed.G.L("")).append(NEWLINE);
			appendLastRunReport(body, rrhTmp.getPendingRecords());
		}
		// last access logs of users without a recent backup
		body.append(unnamed.G.L("")).append(NEWLINE);
		appendAccessLogTable(body, insyncUsers);
		// access logs within the report window
		body.append(unnamed.G.L(""));
		appendAccessLogTable(body, currentUserAccessLogs);
		body.append(unnamed.G.L(""));
		return body.toString();
	}

	public boolean sendDailyReport(int groupId) {
		if (BackupScheduler.getInstance().getLicenseState() == 1) {
			return true;
		}
		String recepientList = AppConfig.getInstance().getStringValue(unnamed.G.L(""));		// list of recepients for administration report
		if (recepientList ==  null || recepientList.trim().length() == 0) {
			recepientList = AppConfig.getInstance().getStringValue("");
		}
		return sendReportEmail(groupId, recepientList);
	}

}
