/*
 * Keeps an in-memory table of live sync jobs keyed by integer session id, shared through one
 * lazily created instance. startSession first purges stale jobs, then builds a SyncJob from the
 * client's arguments, runs the configured access-log command and stores the job. Per-transfer
 * calls look the job up by id to touch it, add byte counts or record and find file entries.
 * endSession closes cached writers, turns the job's folder entries into artifacts, runs the
 * access-log command again, removes the job and appends a line to the user's log. Lookups of
 * unknown ids mostly log and return 0, null or empty text instead of throwing.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.bean.AccessLogHolderBean;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.reports.ReportFactory;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Maintains all the sessions a client connects to. Singleton class.
 * 
 */
public class SessionRegistry {

	/**
	 * Fixed once at class load by parsing a system property with a default; a non-numeric value
	 * makes parseInt throw and the class fails to initialise.
	 */
	public static final int MAX_SESSIONS;
	/**
	 * Hashtable synchronises each single get, put and remove; multi-step sequences here, such as
	 * scan-then-remove, are not atomic as a whole.
	 */
	private Hashtable<Integer, SyncJob> sessions = new Hashtable<Integer, SyncJob>();
	private int instanceNumber;
	private static SessionRegistry instance = null;
	/**
	 * Incremented by every startSession and never decremented by removal, so it is a running
	 * total, not the live size; countSessions(false) gives the live size.
	 */
	private int sessionCount = 0;
	public static final String DEFAULT_VALUE = ""; // Placeholder value
	private static final String EMPTY = "";
	/**
	 * High-water mark of the table size, checked right after each insert in startSession.
	 */
	private int peakSessions = 0;
	private static final String PLACEHOLDER = "";

	static {
		MAX_SESSIONS = Integer.parseInt(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));	
	}

	/**
	 * Number of sessions created
	 */
	public int getSessionCount() {
		return this.sessionCount;
	}

	/**
	 * Returns the live table itself, so callers see and can change the registry's contents
	 * directly.
	 */
	public Map<Integer, SyncJob> getSessions() {
		return this.sessions;
	}

	/**
	 * Log the sessions
	 */
	public void logSessions(String message) {
		Enumeration<Integer> iter = this.sessions.keys();
		StringBuffer sb = new StringBuffer();
		while (iter.hasMoreElements()) {
			Integer sessionId = (Integer) iter.nextElement();
			if (sessionId == null) {
				continue;
			}
			// The entry may have been removed by another thread between reading its key and this
			// get, hence the null check.
			SyncJob holder = (SyncJob) this.sessions.get(sessionId);
			if (holder != null) {
				sb.append(StringDecoder.xorDecode("")).append(sessionId).append(StringDecoder.xorDecode("")).append(holder.getLabel())
						.append(StringDecoder.xorDecode("")).append(holder.getServerName()).append("\r" + "\n");
			}
		}
		// Nothing is logged when the table holds no sessions.
		if (sb.length() > 0) {
			LoggingFW.log(20000, this, message + sb.toString());
		}
	}

	/**
	 * Refreshes the job's last-check time to now; an unknown id is ignored without logging.
	 */
	public void touchSession(int sessionId) {
		SyncJob holder = (SyncJob) this.sessions.get(new Integer(sessionId));
		if (holder != null) {
			holder.setLastCheckTime(System.currentTimeMillis());
		}
	}

	/**
	 * Joins the ids in Hashtable enumeration order; for ids 7 and 12 the first is appended bare
	 * and the second is prefixed by the separator. An empty table returns a fixed text rather than
	 * an empty string.
	 */
	public String listSessionIds() {

		Enumeration<Integer> iter = this.sessions.keys();
		StringBuffer sb = new StringBuffer();

		while (iter.hasMoreElements()) {
			if (sb.length() == 0) {
				sb.append(iter.nextElement());
			} else {
				sb.append(StringDecoder.xorDecode("")).append(iter.nextElement());
			}
		}
		if (sb.length() == 0) {
			return StringDecoder.xorDecode("");
		}
		return sb.toString();
	}

	/**
	 * Add to the total byte count of given session
	 */
	public void addTotalBytes(int sessionId, long byteCount) {
		// Unknown ids are ignored silently, so bytes reported after removal are dropped.
		SyncJob holder = (SyncJob) this.sessions.get(new Integer(sessionId));
		if (holder != null) {
			holder.addTotalBytes(byteCount);
		}
	}

	/**
	 * Add a session
	 */
	public SyncJob startSession(int sessionId, int threadCount, String sessionMessage, String currentDir, int parallelism, String friendlyName, String userId, String profileName,
			String errorMessage, int retryCount, int errorLevel, long fileSizeValue, long lastBackupTime, boolean enoRequested, int clientVersion, int historyHours, int clientOs,
			String csvFileName, String writePermission, String clientIP) {

		// Purging before the insert keeps stale jobs out of the size and peak figures computed
		// below.
		purgeStaleJobs(); // Clean up old sessions

		SyncJob holder = new SyncJob();

		// This registration time, not the caller's lastBackupTime, is what endSession later reads
		// back as the start time in the user log.
		holder.setLastBackupTime(System.currentTimeMillis());
		holder.setMessage(sessionMessage);
		holder.setThreadCount(parallelism);
		holder.setStatusMessage(currentDir);
		holder.setLabel(friendlyName);
		holder.setParallelism(threadCount);
		holder.setServerName(userId);
		holder.setLastCheckTime(System.currentTimeMillis());
		holder.setAttemptCount(retryCount);
		holder.setRetryCount(errorLevel);
		holder.setQueuedTime(fileSizeValue);
		holder.setStartTime(lastBackupTime);
		holder.setSkipped(enoRequested);
		holder.setLastResult(StringDecoder.xorDecode("") + CommonUtil.getCurrentTimestamp());
		holder.setErrorLevel(clientVersion);
		holder.setCurrentDir(profileName);
		holder.setLimit(historyHours);
		holder.setPriority(clientOs);
		holder.setRawVersion(csvFileName);
		holder.setDestination(errorMessage);
		holder.setBackupName(writePermission);
		// The expiry is taken from LoginThrottle's unlock time for this user and profile pair.
		holder.setExpiryTime(LoginThrottle.getInstance().getUnlockTime(userId, profileName));
		holder.setPrefixToStrip(clientIP);

		// The access-log command runs with the start flag true and zero totals, before the job is
		// visible in the table.
		writeAccessLog(holder, true, 0, 0, sessionId);

		ReportFactory.getInstance().recordStart(writePermission, userId, profileName);

		// A job already stored under the same id is replaced without the cleanup that
		// removeSession performs.
		this.sessions.put(new Integer(sessionId), holder);
		this.sessionCount++;

		if (LoggingFW.isDebugEnabled("")) {
			LoggingFW.log(10000, "",
					StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode("") + friendlyName + StringDecoder.xorDecode("") + userId + StringDecoder.xorDecode("")
							+ profileName + StringDecoder.xorDecode("") + clientVersion + StringDecoder.xorDecode("") + clientOs + StringDecoder.xorDecode("")
							+ csvFileName + StringDecoder.xorDecode("") + this.sessions.size());
		}

		// Example: with 3 jobs left after the purge and a peak of 3, this insert makes the size 4
		// and the peak 4.
		if (this.sessions.size() > this.peakSessions) {
			this.peakSessions = this.sessions.size();
		}

		ActivityMonitor.getInstance().recordActivity();
		return holder;
	}

	/**
	 * Get thread count for given session id
	 * 
	 */
	public int getThreadCount(int sessionId) {
		// Unknown ids are logged at level 40000 and yield 0 rather than an exception.
		SyncJob holder = (SyncJob) this.sessions.get(new Integer(sessionId));
		if (holder == null) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode(""));
			return 0;
		}
		return holder.getThreadCount();
	}

	/**
	 * Appends a line to the user's log file (or archive log file) and passes it
	 * on to the backup reporter. A new writer is created for each line.
	 */
	private synchronized void writeUserLog(DefaultUserHolder user, String data, boolean isArchive) {

		// Synchronized on the registry so concurrent session ends cannot interleave lines in the
		// same log file; both candidate files live in the user's repository directory, chosen by
		// isArchive.
		File syncrifyDir = user.getFullRepositoryPath();
		File currentLog;
		if (isArchive) {
			currentLog = new File(syncrifyDir, StringDecoder.xorDecode(""));
		} else {
			currentLog = new File(syncrifyDir, StringDecoder.xorDecode(""));
		}

		try {
			if (LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, "", user.getLogin() + "" + data);
			}
			// Append mode keeps earlier lines; FileWriter creates the file if it does not exist
			// yet.
			FileWriter fileWriter = new FileWriter(currentLog, true); // Append
			PrintWriter pw = new PrintWriter(fileWriter);
			pw.println(data);
			pw.close();
			fileWriter.close();

		} catch (IOException ioe) {
			LoggingFW.log(40000, this,
					StringDecoder.xorDecode("") + currentLog.getAbsolutePath() + StringDecoder.xorDecode("") + ioe.getMessage());
		}

		// Outside the try, so the reporter gets the line even when writing the file failed.
		BackupReporter.getInstance().appendLine(user.getLogin() + "" + data);

	}

	public void write(Writer pw, String line) {
		// Intentionally does nothing
	}

	/**
	 * Instance number that sessions get associated with; used when writing the
	 * historical log.
	 */
	public int getInstanceNumber() {
		return this.instanceNumber;
	}

	public int getPeakSessions() {
		return this.peakSessions;
	}

	/**
	 * Remove a session from the HashTable
	 * 
	 */
	public void removeSession(int sessionId) {
		// Cleanup runs only when the job exists, but the remove at the end is attempted either
		// way.
		Integer id = new Integer(sessionId);

		SyncJob holder = null;
		if ((holder = (SyncJob) this.sessions.get(id)) != null) {

			holder.clearItems();
			holder.deletePendingFiles();

			if (LoggingFW.isDebugEnabled("")) {
				// The job is still in the table here, so size minus one is the count after
				// removal; with 3 jobs this logs 2.
				LoggingFW.log(10000, "", StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode("") + (this.sessions.size() - 1));
			}
		} else {
			LoggingFW.log(10000, "", StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode(""));
			if (LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, "", StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode("") + (this.sessions.size() - 1));
			}
		}
		// Removing an unknown id is a no-op on the Hashtable.
		this.sessions.remove(new Integer(sessionId));
	}

	/**
	 * Removes the stale sessions and returns a short report
	 */
	public String purgeStaleJobs() {

		final String CR_LF = "\r" + "\n";
		StringBuffer sb = new StringBuffer(1024);

		// Ids are collected first and removed in a second loop so the table is not changed while
		// its keys are enumerated.
		Enumeration<Integer> iter = this.sessions.keys();
		List<Integer> remove = new ArrayList<Integer>();

		while (iter.hasMoreElements()) {
			Integer sessionId = (Integer) iter.nextElement();
			SyncJob holder = this.sessions.get(sessionId);
			if (holder == null) {
				continue;
			}

			if (holder.isStaleByDefault()) {
				remove.add(sessionId);
			}
		}

		// Remove the stale sessions
		for (int i = 0; i < remove.size(); i++) {
			// Fetched again because another thread may have removed the job since the first pass.
			SyncJob holder = this.sessions.get(remove.get(i));
			if (holder != null) {
				sb.append(StringDecoder.xorDecode("")).append(remove.get(i)).append(CR_LF);
				sb.append(StringDecoder.xorDecode("")).append(CR_LF);
				sb.append(holder.toString()).append(CR_LF);
				LoggingFW.log(20000, this, StringDecoder.xorDecode("") + holder.toString());
				// The Integer is unboxed to call removeSession(int), which also clears items and
				// deletes pending files.
				removeSession(remove.get(i));
			}
		}
		// With nothing removed the report still holds one fixed line, so callers never receive an
		// empty string.
		if (sb.length() == 0) {
			sb.append(StringDecoder.xorDecode("")).append(CR_LF);
		}

		return sb.toString();

	}

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static SessionRegistry getInstance() {

		if (instance == null) {
			instance = new SessionRegistry();
		}
		return instance;

	}

	/**
	 * Returns true if a non-stale session of given user works on given directory
	 * on server
	 */
	public boolean isJobRunning(String userId, String serverPath) {

		// startSession stores the user id as the server name and the profile name as the current
		// dir, so those are the fields compared here, case-insensitively. Stale jobs are skipped
		// and the first match wins.
		Enumeration<SyncJob> iter = this.sessions.elements();

		while (iter.hasMoreElements()) {
			SyncJob job = (SyncJob) iter.nextElement();
			if (!job.isStaleByDefault()) {
				if (job.getServerName() != null && job.getServerName().equalsIgnoreCase(userId)) {
					if (job.getCurrentDir() != null && job.getCurrentDir().equalsIgnoreCase(serverPath)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// ------- private
	private SessionRegistry() {
	}

	/**
	 * Add number for bytes that have been transferred.
	 * 
	 */
	public void addBytesTransferred(int sessionId, long byteCount) {
		// Kept apart from addTotalBytes; this feeds the job's transferred-bytes figure, and
		// unknown ids are ignored.
		SyncJob holder = (SyncJob) this.sessions.get(new Integer(sessionId));
		if (holder != null) {
			holder.addTransferredBytes(byteCount);
		}
	}

	/**
	 * Check a session exists. Remove the session if it is expired and return null.
	 * 
	 */
	public SyncJob expireSession(int sessionId) {
		// Returns null both for an unknown id and for an expired job, which is removed with full
		// cleanup, so callers cannot tell the two apart.
		SyncJob holder = (SyncJob) this.sessions.get(new Integer(sessionId));
		if (holder != null && holder.isExpired()) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode(""));
			removeSession(sessionId);
			return null;
		}
		return holder;
	}

	/**
	 * Count active sessions
	 * 
	 */
	public int countSessions(boolean activeOnly) {
		int count = 0;
		// With activeOnly false the raw table size is returned, stale jobs included.
		if (this.sessions == null) {
			return 0;
		}

		/*
		 * Active sessions are sessions that have not been idle
		 */
		if (activeOnly == true) {
			Enumeration<SyncJob> iter = this.sessions.elements();
			while (iter.hasMoreElements()) {
				SyncJob holder = (SyncJob) iter.nextElement();
				// Active here means isStale(0.5F) is false, a different test from the
				// isStaleByDefault used when purging.
				if (holder.isStale(0.5F) == false) {
					count++;
				}
			}
		} else {
			count = this.sessions.size();
		}
		return count;
	}

	/**
	 * Finds a file entry in a session and touches the session if requested.
	 * 
	 */
	public FileTransferState findFileEntry(int sessionId, String clientId, long timestamp, boolean touchSession) {
		FileTransferState fd = null;
		// An unknown session is logged together with all current ids from listSessionIds to help
		// trace mismatches.
		SyncJob siHolder = (SyncJob) this.sessions.get(new Integer(sessionId));
		if (siHolder == null) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode("") + timestamp + StringDecoder.xorDecode("")
					+ listSessionIds());
			return null;
		}

		if (touchSession) {
			touchSession(sessionId);
		}

		if (clientId == null) {// search by timestamp
			// Returns the first item whose timestamp matches. If none does, fd is left holding the
			// last item scanned, or null if there were none, and the checks below turn both cases
			// into a null result.
			for (Iterator<FileTransferState> iter = siHolder.iterateItems(); iter.hasNext();) {
				fd = iter.next();
				if (fd.getTimestamp() == timestamp) {
					return fd;
				}
			}
		} else {
			// For a lookup by client id the stored timestamp must still equal the given one.
			// recordFileUpdate stores the signature as the timestamp, so a stale entry for, say,
			// signature 100 is rejected when 200 is asked for.
			fd = siHolder.getItem(clientId);

		}

		if (fd == null) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode("") + clientId + StringDecoder.xorDecode("")
					+ timestamp);
			return null;
		} else if (fd.getTimestamp() != timestamp) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			return null;
		}

		return fd;
	}

	/**
	 * Mark the end of the session.
	 * 
	 * @param userId ID whose data has been backed up.
	 */
	public SyncJob endSession(int sessionId, long totalBytesTransferred, String userId, String folderName) {

		int totalFilesTransferred = 0;
		SyncJob holder = null;

		// Close all the cached files first //
		ServerSideFolderCacheManager.getInstance().closeWriters(sessionId);

		holder = (SyncJob) this.sessions.get(new Integer(sessionId));
		if (LoggingFW.isDebugEnabled("")) {
			LoggingFW.log(10000, "", StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode("") + userId + StringDecoder.xorDecode("")
					+ folderName + StringDecoder.xorDecode("") + this.sessions.size());
		}

		if (holder != null) {

			/*
			 * For recursive jobs, add the artifacts for every login mapped to the
			 * project of each cached folder
			 */
			Iterator<FolderCacheEntry> iterator = null;
			// Recursive jobs fan out: each cached folder yields one artifact per login mapped to
			// that folder's project, flagged true. Otherwise only the given user gets artifacts
			// from the pending items, flagged false, and only if hasCurrentDir(false) holds.
			if (holder.isRecursive()) {
				iterator = holder.iterateEntries();
				if (iterator != null) {
					while (iterator.hasNext()) {

						FolderCacheEntry fce = (FolderCacheEntry) iterator.next();

						/*
						 * Get all the logins that map to the project, this folder belongs to
						 */
						List<String> logins = ProjectManager.getInstance().getLoginsForProject(fce.getServerPath());
						Iterator<String> iter = logins.iterator();
						while (iter.hasNext()) {
							String login = iter.next();
							SyncriBoxManager.getInstance().addArtifact(login, fce.getServerPath(), fce.getDeeperFolderName(), fce.getClientId(), holder.getLabel(), true);
						}
					}
				}
			} else {
				// Otherwise add the pending entries for the given user only
				if ((holder.hasCurrentDir(false) == true) && (iterator = holder.iteratePendingItems()) != null) {
					while (iterator.hasNext()) {
						FolderCacheEntry fce = (FolderCacheEntry) iterator.next();
						SyncriBoxManager.getInstance().addArtifact(userId, fce.getServerPath(), fce.getDeeperFolderName(), fce.getClientId(), holder.getLabel(), false);
					}
				}

			}

			/*
			 * Write the access log
			 */
			int modCount = holder.getTotalFiles();
			// File count comes from the job's own total, while the byte total comes from the
			// caller; the start flag is false this time.
			writeAccessLog(holder, false, modCount, totalBytesTransferred, sessionId);

			/*
			 * Remove the session from the registry
			 */
			removeSession(sessionId);

			// Labelled block left by break once the user log is written; without a user the block
			// simply ends.
			polling: {

				/*
				 * Find the user's profile
				 */
				UserManager userMgr = UserManagerFactory.getInstance().createUserManager();
				// fetchUserHolder with a null second argument; a null result skips the user log
				// but not the job-ended record below.
				DefaultUserHolder userHolder = userMgr.fetchUserHolder(userId, null);

				/*
				 * Record the end of the job and write the user's log
				 */
				ReportFactory.getInstance().recordState(holder, ReportFactory.BackupRecordState.JOB_ENDED);
				if (userHolder != null) {
					AccessLogHolderBean logHolder = new AccessLogHolderBean();
					logHolder.setCurrentInstanceNumber(this.instanceNumber);
					logHolder.setEndTime(System.currentTimeMillis());
					logHolder.setJobNumber(sessionId);
					logHolder.setProfileName(folderName);
					logHolder.setStartTime(holder.getLastBackupTime());
					logHolder.setTotalBytesTransferred(totalBytesTransferred);
					logHolder.setTotalFiles(modCount);
					logHolder.setClientVersion(holder.getErrorLevel() + "");
					// The job's label goes through resolveHostName, so the log shows host and
					// address when reverse lookup succeeds.
					logHolder.setClientIP(resolveHostName(holder.getLabel()));
					logHolder.setTotalErrors(holder.getErrorCount());
					logHolder.setCsvFileName(holder.getTag());
					logHolder.setNextRunAt(holder.getModifiedTime());
					// hasCurrentDir(false) picks the archive log file instead of the normal one.
					writeUserLog(userHolder, logHolder.printLog(), holder.hasCurrentDir(false));
					break polling;
				}

			}

		} else { // No session info
			// An unknown session is logged at level 30000 and null is returned.
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode(""));
		}

		return holder;
	}

	/**
	 * Get the current retry count for the job associated with the session.
	 */
	public int getRetryCount(int sessionId) {
		// Unknown ids are logged at level 40000 and yield 0.
		SyncJob holder = (SyncJob) this.sessions.get(new Integer(sessionId));
		if (holder == null) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode(""));
			return 0;
		}
		return holder.getRetryCount();
	}

	/**
	 * Record a file modification
	 */
	public void recordFileUpdate(int sessionId, String friendlyName, long signature, FileTransferState fd) {
		SyncJob holder = (SyncJob) this.sessions.get(new Integer(sessionId));
		if (holder != null) {
			// The signature overwrites the entry's timestamp before it is stored; findFileEntry
			// later matches on this value.
			fd.setTimestamp(signature);
			holder.addItem(fd, friendlyName);
			holder.incrementProcessedCount();
		} else {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
		}
	}

	/**
	 * Return the message of given session
	 */
	public String getSessionMessage(int sessionId) {
		SyncJob holder = (SyncJob) this.sessions.get(new Integer(sessionId));
		if (holder == null) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode(""));
			// Returns CommonUtil.EMPTY_TEXT rather than null for an unknown id.
			return CommonUtil.EMPTY_TEXT;
		}

		return holder.getMessage();
	}

	/**
	 * Find a non-stale session of given user matching given value.
	 * 
	 * @return SyncJob or null, if none matches
	 */
	public SyncJob findSession(String fullId, String ipAddress) {

		// Same matching as isJobRunning, using the same stored fields, but the first matching job
		// is returned instead of a flag.
		Enumeration<SyncJob> iter = this.sessions.elements();

		while (iter.hasMoreElements()) {
			SyncJob job = (SyncJob) iter.nextElement();
			if (!job.isStaleByDefault()) {
				if (job.getServerName() != null && job.getServerName().equalsIgnoreCase(fullId)) {
					if (job.getCurrentDir() != null && job.getCurrentDir().equalsIgnoreCase(ipAddress)) {
						return job;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Runs the configured access log command, if any, with the job's details
	 * filled in.
	 */
	private void writeAccessLog(SyncJob job, boolean command, long totalFiles, long totalBytes, int sessionId) {

		/*
		 * Nothing to do without a configured command
		 */
		String template = AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""), "");
		// A missing or whitespace-only template disables the command; this check comes before the
		// null-job check.
		if (template.trim().length() == 0) {
			return;
		}

		if (job == null) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			return;
		}

		// Spaces are stripped so each value stays a single token when the command line is split on
		// spaces below.
		String translatedPath = CommonUtil.replaceAll(job.getCurrentDir(), " ", "");
		String label = CommonUtil.replaceAll(job.getLabel() + "", " ", "");
		String serverName = CommonUtil.replaceAll(job.getServerName() + "", " ", "");

		/*
		 * Stuff the template with raw data
		 */
		template = CommonUtil.replaceAll(template, StringDecoder.xorDecode(""), command + "");
		// The boolean becomes "true" at session start and "false" at end. Example: endSession with
		// 5 files, 1024 bytes and session 9 fills in "false", 5, 1024 and 9.
		template = CommonUtil.replaceAll(template, StringDecoder.xorDecode(""), label);
		template = CommonUtil.replaceAll(template, StringDecoder.xorDecode(""), job.getErrorLevel() + "");
		template = CommonUtil.replaceAll(template, StringDecoder.xorDecode(""), translatedPath + "");
		template = CommonUtil.replaceAll(template, StringDecoder.xorDecode(""), serverName);
		template = CommonUtil.replaceAll(template, StringDecoder.xorDecode(""), totalFiles + "");
		template = CommonUtil.replaceAll(template, StringDecoder.xorDecode(""), totalBytes + "");
		template = CommonUtil.replaceAll(template, StringDecoder.xorDecode(""), sessionId + "");

		LoggingFW.log(10000, "", StringDecoder.xorDecode("") + template);

		ProcessRunner processRunner = new ProcessRunner();
		TokenHolder splitter = new TokenHolder(template, " ");
		File executable = null;
		// The first token must name an existing file; otherwise a warning is logged and nothing
		// runs.
		if ((executable = new File(splitter.getTokenAt(0))).exists()) {

			// Exit code 0 counts as success; stdout and stderr are captured into buffers that are
			// discarded.
			if (processRunner.runCapture(splitter.getAsStringArray(), new StringBuffer(), new StringBuffer()) == 0) {
				LoggingFW.log(10000, "", StringDecoder.xorDecode("") + template);
			} else {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + template);
			}

		} else {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + executable.getAbsolutePath() + StringDecoder.xorDecode(""));
		}

	}

	// Find a session by its backup name
	public SyncJob findByBackupName(String backupName) {

		if (this.sessions == null) {
			return null;
		}
		Enumeration<SyncJob> iter = this.sessions.elements();

		while (iter.hasMoreElements()) {
			SyncJob job = (SyncJob) iter.nextElement();
			// The first job whose backup name, set in startSession, matches case-insensitively is
			// returned.
			if (job.getBackupName().equalsIgnoreCase(backupName)) {
				return job;
			}
		}
		return null;
	}

	/**
	 * If the lookup fails, return IP address
	 * 
	 */
	private String resolveHostName(String ipAddress) {
		// A null input gives an empty string and a failed lookup gives the input back, so a caller
		// always gets a non-null value.
		if (ipAddress == null) {
			return "";
		}
		try {
			String host = InetAddress.getByName(ipAddress).getHostName();
			// getHostName returns the literal address when reverse lookup fails, and returns its
			// input unchanged when given a host name; both cases return the input as is.
			if (host == null || host.equals(ipAddress)) {
				return ipAddress;
			}
			return host + StringDecoder.xorDecode("") + ipAddress + StringDecoder.xorDecode("");
		} catch (UnknownHostException uhe) {
			return ipAddress;
		}
	}

	/**
	 * Remove an item from the session, unless disabled by configuration
	 */
	public void removeItem(int sessionId, String fullPath, int operationType) {
		// When this configuration flag is true, removal is skipped entirely, before any logging.
		if (AppConfig.getInstance().getBooleanValue(StringDecoder.xorDecode(""))) {
			return;
		}
		LoggingFW.log(10000, this, StringDecoder.xorDecode("") + fullPath);
		SyncJob job = null;
		// Unknown sessions are ignored after the debug log line.
		if ((job = (SyncJob) this.sessions.get(new Integer(sessionId))) == null) {
			return;
		}

		job.removeItem(fullPath, operationType);
	}

	/**
	 * The value set here is written into each user log line by endSession.
	 */
	public void setInstanceNumber(int instanceNumber) {
		this.instanceNumber = instanceNumber;
	}
}
