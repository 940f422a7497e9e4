/*
 * Runs the end-of-day housekeeping sequence and builds and emails an HTML report of users' backup
 * activity. runEndOfDayTask archives the config, deletes data-folder and stale files, schedules a
 * report purge, optionally sends the report, saves user histories, runs the periodic backup job
 * and cleans the temp file manager. The report path is sendDailyReport, then sendReportEmail, then
 * buildReport, then buildReportHtml. buildReport reads recent history files, uses
 * removeActiveUsers to strip users active within the window, and collects matching access records.
 * The users left over get last-access rows through collectUserRecords and fetchLastAccess, so
 * removeActiveUsers must finish before collectUserRecords runs.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.FileTail;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.bean.AccessLogHolderBeanByDate;
import com.velronia.syncrify.bean.LastRunRecordBean;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.reports.LastRunReport;
import com.velronia.syncrify.reports.ReportFactory;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserGroupIdentifier;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Generates and emails the daily status email that summarizes every user's
 * backup activity for the past day.
 */
public class DailyReportTask implements EndOfDayTask {

	/**
	 * CRLF separator appended between HTML rows and header lines of the mail body.
	 */
	private static final String NEWLINE = "\r\n";
	/**
	 * Shared constant passed as the argument to every config lookup, prefix test, tail call and
	 * decoder call in this class.
	 */
	private static final String EMPTY = "";

	/**
	 * Scans the tail of an access-log file and removes from the given set any user whose most
	 * recent access in the log falls within the last {@code hours} hours (i.e. an active user
	 * whose absence should not be reported on).
	 *
	 * @param inFile the access-log file to scan
	 * @param inUsersEmail the set of user emails to check (updated in place)
	 * @param hours the cutoff window in hours
	 */
	public void removeActiveUsers( File inFile, Set<String> inUsersEmail, int hours) {
		// The list capacity of 200 is only a sizing hint; the tail call may fill it with more
		// lines.
		FileTail fileTail = new FileTail( inFile.getAbsolutePath());
		List<String> linesFound = new ArrayList<String>( 200 );
		// Fills linesFound from the end of the file; the loop then walks it from the last element
		// to the first.
		fileTail.tail( 2000, EMPTY, true, linesFound);
		nextLine:
		for ( int i = linesFound.size() - 1; i >= 0; i--) {
			// Stops early once every candidate has been removed, so the remaining lines are never
			// parsed.
			if ( inUsersEmail.size() == 0) {
				return;		// all users processed
			}
			try {
				// A line that cannot be parsed throws InvalidInputException, which is logged at
				// level 30000 and skipped, so one bad line does not end the scan.
				AccessLogHolderBeanByDate accessLog = new AccessLogHolderBeanByDate( linesFound.get( i ));
				// When the boolean config flag is false, entries whose profile name starts with
				// the prefix are ignored and cannot mark a user as active.
				if ( AppConfig.getInstance().getBooleanValue( EMPTY) == false && accessLog.getProfileName().startsWith( EMPTY)) {
					continue nextLine;
				}
				String userEmail = accessLog.getUserEmail();
				if ( userEmail != null) {
					// Lowercased because buildReport fills the set with lowercased logins; without
					// this, mixed-case emails would never match.
					userEmail = userEmail.toLowerCase();
					// With hours = 24 the cutoff is now minus 86,400,000 ms, and an entry ending
					// after it removes the user. Later entries for that user no longer match,
					// because the user is already gone from the set.
					if ( inUsersEmail.contains( userEmail) && accessLog.getEndTime() > (System.currentTimeMillis() - (1 * 60 * 60 * 1000L) * hours) ) {
						inUsersEmail.remove( userEmail);
					} else {
						continue nextLine;
					}
				} else {
					continue nextLine;
				}
			} catch ( InvalidInputException ex) {
				LoggingFW.log( 30000, this, ex.getMessage());
				continue nextLine;
			}
		}
	}

	/**
	 * Returns the most recent access-log entry for a user from the tail of their history file.
	 * Returns null if the user is invalid or no entry could be found.
	 * @param inUserEmail the email of the user
	 * @param fillDefault true of we need to fill the defaults. If false, it ignores the SyncriBox profile stuff
	 * @return the most recent matching entry, or null
	 */
	private AccessLogHolderBeanByDate fetchLastAccess( String inUserEmail, boolean fillDefault) {

		// An unknown user yields null here, and collectUserRecords then builds a placeholder row
		// for that user.
		DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder( inUserEmail, null);
		if ( userHolder == null) {
			return null;
		}
		userHolder.getSyncriBoxFolder();
		File dir = userHolder.getFullRepositoryPath();
		// The history file sits inside the user's repository folder.
		File file = new File( dir, StringDecoder.xorDecode( EMPTY));

		// Stays 0, meaning no profile time is known, unless fillDefault is true and the profile
		// file reports a modification time.
		long syncriBoxProfileTime = 0;
		if ( fillDefault) {
			File profilesFile = userHolder.getSyncriBoxProfileFile();
			if ( profilesFile != null) {
				// File.lastModified returns 0 for a missing file, so the checks below treat a
				// missing profile file the same as no profile file.
				syncriBoxProfileTime = profilesFile.lastModified();
			}
		}

		if ( file.exists() == false) {
			// With no history file, a synthetic 10-second record is built from the profile time
			// and flagged as a dummy. For example, time T gives start T and end T + 10000.
			if ( fillDefault && syncriBoxProfileTime > 0) {
				AccessLogHolderBeanByDate accessBean = new AccessLogHolderBeanByDate();
				accessBean.setStartTime( syncriBoxProfileTime);
				accessBean.setEndTime( syncriBoxProfileTime + (10 * 1000));

				accessBean.setDummyRecordForSyncribox( true);
				accessBean.setUserEmail( inUserEmail);
				return accessBean;
			} else {
				return null;
			}
		}

		FileTail fileTail = new FileTail( file.getAbsolutePath());
		List<String> linesFound = new ArrayList<String>( 2 );
		// Only a handful of trailing lines are read; the first one that parses, counting from the
		// end of the list, is returned.
		fileTail.tail( 5, EMPTY, true, linesFound);
		nextLine:
		for ( int i = linesFound.size() - 1; i >= 0;) {
			try {
				AccessLogHolderBeanByDate accessBean = new AccessLogHolderBeanByDate( linesFound.get( i ), inUserEmail);

				// If the profile file was modified after the entry ended, the entry's times are
				// replaced with the synthetic 10-second window and it is flagged as a dummy.
				if ( fillDefault && (accessBean.getEndTime() < syncriBoxProfileTime)) {
					accessBean.setStartTime( syncriBoxProfileTime);
					accessBean.setEndTime( syncriBoxProfileTime + (10 * 1000));
					accessBean.setDummyRecordForSyncribox( true);
				}
				return accessBean;
			} catch ( InvalidInputException ex) {
				LoggingFW.log( 30000, this, ex.getMessage());
				continue nextLine;
			} finally {
				i--;
			}
		}

		// Reached when no tailed line parsed or none was found; it applies the same fallback as a
		// missing history file.
		if ( fillDefault && syncriBoxProfileTime > 0) {
			AccessLogHolderBeanByDate accessBean = new AccessLogHolderBeanByDate();
			accessBean.setStartTime( syncriBoxProfileTime);
			accessBean.setEndTime( syncriBoxProfileTime + (10 * 1000));

			accessBean.setDummyRecordForSyncribox( true);
			accessBean.setUserEmail( inUserEmail);
			return accessBean;
		}
		return null;
	}

	/**
	 * Returns the shared constant as this task's name.
	 */
	@Override
	public String getEodTaskName() {
		return EMPTY;
	}

	/**
	 * Writes one table section. An empty list gets a three-fragment placeholder block instead of
	 * rows, and the closing fragment is appended in both cases.
	 */
	private void appendAccessRows( StringBuffer msgBuffer, List<AccessLogHolderBeanByDate> inAccessLogs) {
		msgBuffer.append( StringDecoder.xorDecode( EMPTY) ).append( StringDecoder.xorDecode( EMPTY));
		if ( inAccessLogs.size() == 0) {
			msgBuffer.append( NEWLINE);
			msgBuffer.append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY));
		}
		for ( int i = 0; i < inAccessLogs.size(); i++) {
			// Alternates the row color by index parity: row 0 gets the first value, row 1 the
			// second, row 2 the first again.
			String color = i % 2 == 0 ? StringDecoder.xorDecode( EMPTY)
					:	StringDecoder.xorDecode( EMPTY);
			msgBuffer.append( NEWLINE ).append( StringDecoder.xorDecode( EMPTY) ).append( color).append( StringDecoder.xorDecode( EMPTY));
			// Each row holds the email, profile, start time, duration, bytes transferred, file
			// count and error count, each wrapped in its own opening and closing fragments.
			msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( inAccessLogs.get(i).getUserEmail()).append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( inAccessLogs.get(i).getProfileName()).append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( inAccessLogs.get(i).getStartTimeString()).append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( inAccessLogs.get(i).getRanFor()).append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( inAccessLogs.get(i).getTotalBytesTransferredString()).append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( inAccessLogs.get(i).getTotalFiles()).append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( inAccessLogs.get(i).getTotalErrors()).append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY));
		}
		msgBuffer.append( StringDecoder.xorDecode( EMPTY));
	}

	/**
	 * Runs the steps in a fixed order, each preceded by an info log at level 10000. An exception
	 * thrown by an earlier step that is not caught there ends the sequence before the later steps.
	 */
	@Override
	public void runEndOfDayTask() {
		LoggingFW.log( 10000, EMPTY, StringDecoder.xorDecode( EMPTY));
		new ConfigFileFinder().archiveCurrent();

		LoggingFW.log( 10000, EMPTY, StringDecoder.xorDecode( EMPTY));
		deleteDataFolderFiles();

		LoggingFW.log( 10000, EMPTY, StringDecoder.xorDecode( EMPTY));
		deleteStaleTempFiles();

		LoggingFW.log( 10000, EMPTY, StringDecoder.xorDecode( EMPTY));
		// Only schedules the purge; the report files read later by buildReport are listed in the
		// same run.
		BackupReporter.getInstance().schedulePurge();

		// The report is sent only when this boolean config value is true; -1 selects all users.
		if ( AppConfig.getInstance().getBooleanValue( StringDecoder.xorDecode( EMPTY))) {
			LoggingFW.log( 10000, EMPTY, StringDecoder.xorDecode( EMPTY));
			sendDailyReport( -1);
		} else {
			LoggingFW.log( 10000, EMPTY, StringDecoder.xorDecode( EMPTY));
		}

		LoggingFW.log( 10000, EMPTY, StringDecoder.xorDecode( EMPTY));
		// Returns immediately on any day but Monday.
		saveAllUserHistories();

		// Performs its own licence and semaphore checks, so calling it unconditionally is
		// harmless.
		runPeriodicMaintenance();

		// Cleanup the temp file manager with a TTL of N days (configurable)
		TempFileManager.getInstance().cleanupAsync( (1 * 24 * 60 * 60 * 1000L) *
				Integer.parseInt( System.getProperty( StringDecoder.xorDecode( EMPTY), StringDecoder.xorDecode( EMPTY))));

		// Reached only if the TTL property above parsed as an integer; a NumberFormatException
		// from parseInt would propagate and skip this call.
		new ServerController().start3();
	}

	/**
	 * Deletes entries in the directory whose modification time is older than 8 hours, that is
	 * 28,800,000 ms.
	 */
	private void deleteStaleTempFiles() {
		File dir = new File( EMPTY);
		File[] files = dir.listFiles();
		// File.listFiles returns null when the path is not a directory or cannot be read, so there
		// is nothing to delete.
		if ( files == null) {
			return;
		}
		for ( int i = 0; i < files.length; i++) {
			if ( files[i].lastModified() < System.currentTimeMillis() - (8 * 3600000) ) {
				// The delete result is ignored; entries that fail to delete, such as non-empty
				// directories, are considered again on the next run.
				files[i].delete();
			}
		}
	}

	/**
	 * Deletes all data folder files
	 */
	void deleteDataFolderFiles() {
		// Any exception is logged at level 40000 and swallowed so the rest of the end-of-day
		// sequence still runs.
		try {
			PatternFileFilter filter = new PatternFileFilter( true);
			filter.addInclude( StringDecoder.xorDecode( EMPTY));

			// The path is built by string concatenation, so the suffix must carry its own
			// separator if one is needed.
			File dataFolder = new File( StaticConfig.getInstance().getDataFolder() + StringDecoder.xorDecode( EMPTY));
			File[] files = dataFolder.listFiles( filter);
			if ( files != null) {
		 		for ( int i = 0; i < files.length; i++) {
		 			files[ i ].delete();
				}
		 	}
		} catch ( Exception ex) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex);
		}
	}

	/**
	 * The sections come in this order: header, window start and generation time, optional last-run
	 * rows, users without recent activity, then recent access records. The second list is the
	 * inactive-user list and the first holds the recent records.
	 */
	private String buildReportHtml( List<AccessLogHolderBeanByDate> inOldBackupAccessLogs,
			List<AccessLogHolderBeanByDate> inLastAccessLony,String inLogsSince, UserGroupIdentifier inGroup) {
		StringBuffer msgBuffer = new StringBuffer();

		// inGroup is null when the report covers all users.
		LastRunReport lastRunReport = ReportFactory.getInstance().createReport( inGroup);
	    lastRunReport.getRecords();

		msgBuffer.append( StringDecoder.xorDecode( EMPTY));
		appendReportHeader( msgBuffer);

		msgBuffer.append( StringDecoder.xorDecode( EMPTY) + inLogsSince).append( StringDecoder.xorDecode( EMPTY));
		msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( CommonUtil.formatDateTime(System.currentTimeMillis())).append( StringDecoder.xorDecode( EMPTY));

		// An unset property returns the default, which equals the comparison value, so the
		// last-run section is included unless the property is set to something else.
		if ( System.getProperty( StringDecoder.xorDecode( EMPTY), EMPTY).equals( EMPTY)) {
			msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( NEWLINE);
			appendLastRunRows( msgBuffer, lastRunReport.getRecords());
		}
		msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( NEWLINE);
		appendAccessRows( msgBuffer, inLastAccessLony);
		msgBuffer.append( StringDecoder.xorDecode( EMPTY));

		appendAccessRows( msgBuffer, inOldBackupAccessLogs);
		msgBuffer.append( StringDecoder.xorDecode( EMPTY));

		return msgBuffer.toString();
	}

	/**
	 * Sends the daily status report email to thegiven emailAddress.
	 * @param days the user group to report on, -1 for all
	 * @param emailAddress where to send to
	 */
	public boolean sendReportEmail(int days, String emailAddress) {
		// days is forwarded to buildReport as the group selector, where -1 means all users.
		JavaMailWrapper eValidator		= BaseRequestHandler.getMailer( StringDecoder.xorDecode( EMPTY));

		// A null filter means every collected record is kept.
		String emailBody = buildReport( days, null);

		String subject = new StringBuilder()
				.append( StringDecoder.xorDecode( EMPTY)).append( NetAddresses.getHostNameSilently())
				.toString();
		try {
			// Returns false only when sendMessage throws VelroniaException; that failure is logged
			// at level 40000 with its message.
			eValidator.sendMessage( emailAddress, EMPTY, EMPTY, subject,
					emailBody, true);
		} catch ( VelroniaException ex) {
			LoggingFW.log( 40000, this, new StringBuilder()
					.append( StringDecoder.xorDecode( EMPTY)).append( ex.getMessage())
					.toString());
			return false;
		}
		return true;
	}

	/**
	 * Runs the periodic job when the configured number of hours has passed since its last run,
	 * unless the semaphore file in the config folder exists.
	 */
	private void runPeriodicMaintenance() {
		// An unlicensed install returns before the semaphore check and without touching the stored
		// timestamp.
		if ( BackupManager.getInstance().isLicensed() == false) {
			LoggingFW.log( 10000, EMPTY, StringDecoder.xorDecode( EMPTY));
			return;
		}

		// A missing timestamp defaults to 0, so the very first check always finds the job due.
		long lastBackupTime = AppConfig.getInstance().getLongValue( EMPTY, 0);
		long targetTime = AppConfig.getInstance().getIntValue( EMPTY, 24);
		// The threshold is the configured hours minus 10 minutes. For 24 hours that is 86,400,000
		// − 600,000 = 85,800,000 ms, so a run at the same clock time the previous day still counts
		// as due despite small drift.
		boolean runNow = ( System.currentTimeMillis() - lastBackupTime) > (1 * 60 * 60 * 1000 * targetTime) - (10 * 60 * 1000);

		// If the semaphore file exists, nothing is run
		File semaphore = new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode( EMPTY));
		// Checked before any write, so an existing semaphore file blocks both the run and the
		// timestamp update.
		if  ( semaphore.exists()) {
			LoggingFW.log( 20000, this, StringDecoder.xorDecode( EMPTY) + semaphore.getAbsolutePath() + StringDecoder.xorDecode( EMPTY));
			return;
		}
		if ( runNow) {
			try {
				// The timestamp is stored before the job starts. If the key does not exist yet,
				// setConfigValue returns false and the key is added with type 2, and then the
				// config is saved.
				if ( AppConfig.getInstance().setConfigValue( EMPTY, String.valueOf( System.currentTimeMillis())) == false) {
					AppConfig.getInstance().addConfigValue( EMPTY, String.valueOf( System.currentTimeMillis()),
							(short) 2);
				}
				AppConfig.getInstance().saveConfig();
			} catch ( InvalidInputException ex) {
				// A failed save is only logged; the job still starts below.
				LoggingFW.log( 40000, this, ex.getMessage(), ex);
			}
			LoggingFW.log( 20000, this, StringDecoder.xorDecode( EMPTY));
			long currentTime = System.currentTimeMillis();

			BackupManager.getInstance().runAllAsync();

			// The logged duration covers only the runAllAsync call returning, not the work it
			// starts.
			LoggingFW.log( 20000, this, StringDecoder.xorDecode( EMPTY) + CommonUtil.formatDuration( System.currentTimeMillis() - currentTime));
		}
	}

	/**
	 * Queries the backup folder and builds the report
	 * @param inDays if -1, returns one big compiled report, if given the groupId, only builds report for that group
	 * @param inLogsSince text each record is matched against, or null for no filter
	 * @return the HTML report
	 */
	private String buildReport( int inDays, String inLogsSince) {
		// The window defaults to 24 hours.
		int hoursLast = AppConfig.getInstance().getIntValue( StringDecoder.xorDecode( EMPTY), 24);
		// Integer division sets the number of days to list: 24 hours gives 2, 36 gives 2, and 48
		// gives 3.
		List<File> logFiles = BackupReporter.getInstance().listRecentReports( (hoursLast / 24) + 1);	// Include yesterday's log also

		UserGroupIdentifier ugi = null;
		List<UserBean> users;
		// -1 selects all users and leaves ugi null; any other value filters users by that group id
		// and builds the matching identifier.
		if ( inDays == -1) {
			users = UserManagerFactory.getInstance().createUserManager().getAllUsers();
		} else {
			users = UserManagerFactory.getInstance().createUserManager().getAllUsers( inDays);
			ugi = new UserGroupIdentifier( inDays);
		}

		List<AccessLogHolderBeanByDate> accessLogs = new ArrayList<AccessLogHolderBeanByDate>();
		Set<String> usersEmail = new HashSet<String>();
		for ( int i = 0; i < users.size(); i++) {
			// Only active users with a login become candidates, lowercased so they match
			// removeActiveUsers.
			if ( users.get( i ).isActive() && users.get( i ).getLogin() != null) {
				usersEmail.add( users.get( i ).getLogin().toLowerCase());
			}
		}

		// Start of the window in epoch milliseconds. collectAccessRecords drops entries that ended
		// before it.
		long logsSince = System.currentTimeMillis() - (1 * 60 * 60 * 1000L * hoursLast);

		String logsSinceString = CommonUtil.formatDate(logsSince);

		for ( int i = 0; i < logFiles.size(); i++) {
			// Runs per file, so the candidate set keeps shrinking across files before the leftover
			// users are looked up.
			this.removeActiveUsers( logFiles.get( i ), usersEmail, hoursLast);
			this.collectAccessRecords( logFiles.get( i ), accessLogs, inDays, logsSince, inLogsSince);
		}

		List<AccessLogHolderBeanByDate> lastAccessBean = new ArrayList<AccessLogHolderBeanByDate>();

		// Users still in the set had no activity within the window; fillDefaults true lets the
		// profile-file time stand in for a missing entry.
		this.collectUserRecords( usersEmail, lastAccessBean, true);

		return buildReportHtml( accessLogs, lastAccessBean, logsSinceString, ugi);
	}

	/**
	 * Records with an active backup start time are skipped. Color parity uses the original index,
	 * so a skipped row can give two adjacent rows the same color.
	 */
	private void appendLastRunRows( StringBuffer msgBuffer, List<LastRunRecordBean> lastRunRecords) {
		msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( StringDecoder.xorDecode( EMPTY));
		// The placeholder is written only for an empty list, not when every record was skipped as
		// running.
		if ( lastRunRecords.size() == 0) {
			msgBuffer.append( NEWLINE);
			msgBuffer.append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY));
		}
		for ( int i = 0; i < lastRunRecords.size(); i++) {
			if ( lastRunRecords.get( i ).getActiveBackupStartTime() > 0) {		// If the backup is running, skip from the report
				continue;
			}
			String color = i % 2 == 0 ? StringDecoder.xorDecode( EMPTY)
					:	StringDecoder.xorDecode( EMPTY);
			msgBuffer.append( NEWLINE ).append( StringDecoder.xorDecode( EMPTY) ).append( color).append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY)) 				 .append( lastRunRecords.get(i).getLogin()).append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY)) 			     .append( lastRunRecords.get(i).getProfileName()).append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY))  					 .append( lastRunRecords.get(i).getHostName()).append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY))  					 .append( CommonUtil.formatDate( lastRunRecords.get( i ).getLastRunEndTime())).append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY))  					 .append( CommonUtil.formatDate( lastRunRecords.get( i ).getNextRun())).append( StringDecoder.xorDecode( EMPTY));
			msgBuffer.append( StringDecoder.xorDecode( EMPTY));
		}
		msgBuffer.append( StringDecoder.xorDecode( EMPTY));
	}

	/**
	 * Sends the daily email report for users from a group. If no group id specified, sends the daily report
	 * containing information swaths of users.
	 * @param inGroup -1 for all
	 * @return false means we failed to send email
	 */
	public boolean sendDailyReport( int inGroup) {
		// License state 1 returns true without sending anything, so callers see it as success.
		if ( BackupManager.getInstance().getLicenseState() == 1) {
			return true;
		}
		String emailAddress = AppConfig.getInstance().getStringValue( StringDecoder.xorDecode( EMPTY));

		// Falls back to the second config key when the first is null or only whitespace; that
		// value is passed on without any further check.
		if ( emailAddress == null || emailAddress.trim().length() == 0) {
			emailAddress = AppConfig.getInstance().getStringValue( EMPTY);
		}
		return sendReportEmail( inGroup, emailAddress);
	}

	/**
	 * Reads upto last few thousands records of the user activities and collects access logs and then appends them under
	 * the given List collection.
	 *
	 * @param inHistoryFile the file where to read users activities
	 * @param outAccessLogs where the result will be appended to
	 * @param inGroupId user group you want to filter on, else -1 for all
	 * @param inLogsSince in milliseconds, 0 if undesired
	 * @param inMatchText if given, this is used to filter every email bean
	 */
	public void collectAccessRecords(File inHistoryFile, List<AccessLogHolderBeanByDate> outAccessLogs,
			final int inGroupId, long inLogsSince,String inMatchText) {
		// Reads the tail of the file and walks it from the last element to the first, appending to
		// outAccessLogs in that reversed order.
		FileTail fileTail = new FileTail( inHistoryFile.getAbsolutePath());
		List<String> linesFound = new ArrayList<String>( 200);
		fileTail.tail( 2000, EMPTY, true, linesFound);

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		nextLine:
		for ( int i = linesFound.size() - 1; i >= 0; i--) {
			try {
				AccessLogHolderBeanByDate accessBean = new AccessLogHolderBeanByDate( linesFound.get( i ));
				// Uses the same profile-prefix exclusion rule as removeActiveUsers.
				if ( AppConfig.getInstance().getBooleanValue( EMPTY) == false && accessBean.getProfileName().startsWith( EMPTY)) {
					continue nextLine;
				}
				// A value of 0 or less turns the time filter off.
				if ( inLogsSince > 0) {
					if ( accessBean.getEndTime() < inLogsSince) {
						continue nextLine;
					}
				}
				accessBean.setReportDate( BackupReporter.getInstance().getReportDate( inHistoryFile));

				// An unknown user keeps no full name and is not excluded by the group filter.
				DefaultUserHolder uh = um.fetchUserHolder( accessBean.getUserEmail(), null);
				if ( uh != null) {
					accessBean.setUsersFullName( uh.getFullName());
					// Group filtering applies only when inGroupId is 0 or more.
					if ( inGroupId >= 0 && uh.getGroupId() != inGroupId) {
						continue nextLine;
					}
				}
				// buildReport passes null here.
				if ( accessBean.matchesFilter( inMatchText)) {
					outAccessLogs.add( accessBean );
				}
			} catch ( InvalidInputException ex) {
				// An unparseable line is logged at level 30000 and skipped.
				LoggingFW.log( 30000, this, ex.getMessage());
			}
		}
	}

	/**
	 * Adds one row per email, using a placeholder with start and end -1 when no last access is
	 * found. It then sorts the entire output list by the bean's natural ordering, including
	 * entries that were already in the list.
	 */
	public void collectUserRecords( Set<String> usersEmail, List<AccessLogHolderBeanByDate> outLastAccessLogs,
			boolean fillDefaults) {
		// An empty set returns without sorting the output list.
		if ( usersEmail.size() == 0) {
			return;
		}
		Iterator<String> iterator = usersEmail.iterator();
		nextUser:
		while ( iterator.hasNext()) {
			String userEmail = iterator.next();
			AccessLogHolderBeanByDate accessBean = fetchLastAccess( userEmail, fillDefaults);
			if ( accessBean == null) {				// no record found for the user
				accessBean = new AccessLogHolderBeanByDate();
				accessBean.setEndTime( -1);
				accessBean.setStartTime( -1);
				accessBean.setUserEmail( userEmail);
			}
			// The null check keeps placeholder beans from failing the prefix test.
			if ( AppConfig.getInstance().getBooleanValue( EMPTY) == false && accessBean.getProfileName() != null
					&& accessBean.getProfileName().startsWith( EMPTY)) {
				continue nextUser;
			}
			// A missing email is only logged; the bean is still added.
			if ( accessBean.getUserEmail() == null || accessBean.getUserEmail().isEmpty()) {
				LoggingFW.log( 30000, this, StringDecoder.xorDecode( EMPTY) + userEmail);
			}
			outLastAccessLogs.add( accessBean);
			continue nextUser;
		}
		Collections.sort( outLastAccessLogs);
	}

	/**
	 * Appends eleven fragments, each followed by CRLF, then one final fragment without a
	 * separator.
	 */
	private void appendReportHeader( StringBuffer msgBuffer) {
		msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( NEWLINE);
		msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( NEWLINE);
		msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( NEWLINE);
		msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( NEWLINE);
		msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( NEWLINE);
		msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( NEWLINE);
		msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( NEWLINE);
		msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( NEWLINE);
		msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( NEWLINE);
		msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( NEWLINE);
		msgBuffer.append( StringDecoder.xorDecode( EMPTY)).append( NEWLINE);
		msgBuffer.append( StringDecoder.xorDecode( EMPTY));
	}

	/**
	 * Runs only when the default calendar says it is Monday, and then saves the history of every
	 * user, inactive ones included.
	 */
	void saveAllUserHistories() {
		Calendar today = GregorianCalendar.getInstance();
		if ( today.get( GregorianCalendar.DAY_OF_WEEK ) != GregorianCalendar.MONDAY) {
			return;
		}
		List<UserBean> users = UserManagerFactory.getInstance().createUserManager().getAllUsers();
		Iterator<UserBean> iterator = users.iterator();
		while ( iterator.hasNext()) {
			UserBean userBean = iterator.next();
			userBean.saveUserHistory();
		}
	}

}
