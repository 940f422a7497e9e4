/*
 * Keeps one shared, in-memory table of sync job statuses keyed by job number and drives each job
 * through its life. startJob first closes stale jobs, then fills a SyncTaskStatus from its many
 * arguments, runs an optional external stats command, registers the job with ReportFactory, stores
 * it and updates the counters. While a job runs, callers look it up by number to record files,
 * bytes and events, and touchJob refreshes its timestamp. endJob publishes folder artifacts,
 * reruns the stats command, removes the job and appends an access-log line to the user's
 * repository. Expired or stale jobs are dropped by getActiveJob and closeStaleJobs.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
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

public class JobRegistry {
	/**
	 * Parsed once when the class loads; a property value that is not an integer makes parseInt
	 * throw NumberFormatException, which fails class initialization.
	 */
	public static final int systemLimit = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
	/**
	 * Hashtable synchronizes each single call and rejects null keys and values; iteration in the
	 * methods below walks its elements or keys one at a time.
	 */
	private Hashtable<Integer, SyncTaskStatus> jobs = new Hashtable<Integer, SyncTaskStatus>();
	/**
	 * Incremented only in startJob and never decremented, so it counts starts, not live jobs.
	 */
	private int totalJobCount;
	/**
	 * Highest table size seen right after a startJob insert.
	 */
	private int peakJobCount;
	private static final String defaultText = "";
	public static final String defaultLabel = "";
	private static final String defaultPrefix = "";
	private static JobRegistry instance = null;
	/**
	 * Copied into each access-log bean written by endJob.
	 */
	private int instanceNumber;
	private JobRegistry() {
		totalJobCount = 0;
		peakJobCount = 0;
	}

	/**
	 * Created on the first call; later calls return the same object.
	 */
	public static JobRegistry getInstance() {
		if (instance == null) {
			instance = new JobRegistry();
		}
		return instance;
	}
	/**
	 * When the configured flag is true the call does nothing, not even logging; otherwise it logs
	 * the message and removes that message's entry from the job's status. Unknown job numbers are
	 * ignored after logging.
	 */
	public void recordEvent(int jobNumber, String message, int starting) {
		if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
			return;
		}
		LoggingFW.log(10000, this, StringDecoder.decode("") + message);
		SyncTaskStatus status = jobs.get(new Integer(jobNumber));
		if (status == null) {
			return;
		}
		status.removeEntry(message, starting);
	}
	public void setInstanceNumber(int i) {
		instanceNumber = i;
	}
	public int getInstanceNumber() {
		return instanceNumber;
	}
	/**
	 * Returns the attempts value given to startJob; an unknown job gives 0, the same as a job
	 * started with zero attempts.
	 */
	public int getJobValue(int jobNumber) {
		SyncTaskStatus status = jobs.get(new Integer(jobNumber));
		if (status == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + jobNumber
					+ StringDecoder.decode(""));
			return 0;
		}
		return status.getAttempts();
	}
	/**
	 * Passes size to the status's addByteCount; unknown job numbers are silently ignored.
	 */
	public void setJobTimestamp(int jobNumber, long size) {
		SyncTaskStatus status = jobs.get(new Integer(jobNumber));
		if (status != null) {
			status.addByteCount(size);
		}
	}
	/**
	 * Returns the reason given to startJob, or FileUtil.DEFAULT_VALUE when the job is unknown.
	 */
	public String getJobName(int jobNumber) {
		SyncTaskStatus status = jobs.get(new Integer(jobNumber));
		if (status == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + jobNumber
					+ StringDecoder.decode(""));
			return FileUtil.DEFAULT_VALUE;
		}
		return status.getReason();
	}
	/**
	 * Clears the status's entries and temp files before the mapping is removed. The logged count
	 * is size minus one, computed while the job is still in the table.
	 */
	public void removeJob(int jobNumber) {
		SyncTaskStatus status = jobs.get(new Integer(jobNumber));
		if (status != null) {
			status.clearEntries();
			status.deleteTempFiles();
			if (LoggingFW.isDebugEnabled(defaultLabel) ) {
				LoggingFW.log(10000, defaultLabel, StringDecoder.decode("") + jobNumber + StringDecoder.decode("")
						+ (jobs.size() - 1));
			}
		} else {
			LoggingFW.log(10000, defaultLabel, StringDecoder.decode("") + jobNumber + StringDecoder.decode(""));
			if (LoggingFW.isDebugEnabled(defaultLabel) ) {
				LoggingFW.log(10000, defaultLabel, StringDecoder.decode("") + jobNumber + StringDecoder.decode("")
						+ (jobs.size() - 1));
			}
		}
		
		// Try removing it anyway, if you can find an object by the given number
		jobs.remove(new Integer(jobNumber));
	}
	/**
	 * An expired job is removed as a side effect of this lookup, so callers get null both for
	 * unknown and for expired jobs.
	 */
	public SyncTaskStatus getActiveJob(int jobNumber) {
		SyncTaskStatus status = jobs.get(new Integer(jobNumber));
		if (status == null) {
			return null;
		}
		if (status.isExpired()) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + jobNumber + StringDecoder.decode(""));
			removeJob(jobNumber);
			return null;
		}
		return status;
	}
	/**
	 * Returns the depth, which startJob fills from its transferFactor argument; 0 when unknown.
	 */
	public int getJobProgress(int jobNumber) {
		SyncTaskStatus status = jobs.get(new Integer(jobNumber));
		if (status == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + jobNumber
					+ StringDecoder.decode(""));
			return 0;
		}
		return status.getDepth();
	}
	/**
	 * Joins the job numbers with a separator, putting none before the first; an empty table
	 * returns a fixed fallback text instead of an empty result.
	 */
	public String describeJobIds() {
		Enumeration jobKeys = jobs.keys();
		StringBuffer sb = new StringBuffer();
		while (jobKeys.hasMoreElements()) {
			// Buffer length decides whether a separator is needed, which works because a boxed
			// number never prints as empty.
			if (sb.length() == 0) {
				sb.append(jobKeys.nextElement());
			} else {
				sb.append(StringDecoder.decode("")).append(jobKeys.nextElement());
			}
		}
		if (sb.length() == 0) {
			return StringDecoder.decode("");
		} else {
			return sb.toString();
		}
	}
	public int getTotalJobCount() {
		return totalJobCount;
	}
	/**
	 * Adds size to the status's running total via addBytesTotal; unknown jobs are ignored.
	 */
	public void setJobBytes(int jobNumber, long size) {
		SyncTaskStatus status = jobs.get(new Integer(jobNumber));
		if (status != null) {
			status.addBytesTotal(size);
		}
	}
	/**
	 * The timestamp is stored in the entry's file-size field, and findJobFile later compares that
	 * field: update with 5000, then a lookup with 5000 returns the entry while one with 5001
	 * returns null. The done counter grows on every call, including repeated file names.
	 */
	public void updateJobFile(int jobNumber, String fileName, long timestamp, ChecksumFileInfo ife) {
		SyncTaskStatus status = jobs.get(new Integer(jobNumber));
		if (status != null) {
			ife.setFileSize(timestamp);
			status.putEntry(ife, fileName);
			status.incrementDone();
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
	}
	/**
	 * Skips stale jobs and matches folder path to source and path to destination, both
	 * case-insensitively; the first match in Hashtable enumeration order wins.
	 */
	public SyncTaskStatus findJobByPair(String source, String destination) {
		Enumeration jobKeys = jobs.elements();
		while (jobKeys.hasMoreElements()) {
			SyncTaskStatus status = (SyncTaskStatus) jobKeys.nextElement();
			if (status.isStale()) {
				continue;
			}
			if (status.getFolderPath() != null && status.getFolderPath().equalsIgnoreCase(source)) {
				if (status.getPath() != null && status.getPath().equalsIgnoreCase(destination)) {
					return status;
				}
			}
		}
		return null;
	}
	/**
	 * Matches against the description, which startJob fills from its software argument, not
	 * against the name field.
	 */
	public SyncTaskStatus findJobByName(String user) {
		if (jobs == null) {
			return null;
		}
		Enumeration jobKeys = jobs.elements();
		while (jobKeys.hasMoreElements()) {
			SyncTaskStatus status = (SyncTaskStatus) jobKeys.nextElement();
			if (status.getDescription().equalsIgnoreCase(user)) {
				return status;
			}
		}
		return null;
	}
	public void writeReport(Writer writer, String url) {}
	public int getPeakJobCount() {
		return peakJobCount;
	}
	/**
	 * Arguments reach setters under other names, e.g. measure becomes folderPath, uploadPath
	 * becomes path, downloadPath becomes message, software becomes description, user becomes name
	 * and userTimeout becomes total. Stale jobs are closed first so they do not inflate the peak
	 * count.
	 */
	public SyncTaskStatus startJob( int jobid, int userTimeout, String reason, String target, int attempts, String user, String measure, String uploadPath, String downloadPath, int transferrater, int transferFactor, long progress, long overalltransferrate, boolean profile, int remoteMachineNumber, int totalEsAllErrors, int totalEsConfiguration, String asset, String software, String accountingType) {
		closeStaleJobs();
		SyncTaskStatus status = new SyncTaskStatus();
		// sizeBytes holds the start time in milliseconds; endJob reads it back as the access log's
		// start time.
		status.setSizeBytes(System.currentTimeMillis());
		status.setReason(reason);
		status.setAttempts(attempts);
		status.setTarget(target);
		status.setName(user);
		status.setTotal(userTimeout);
		status.setFolderPath(measure);
		// Timestamp starts at now and is refreshed by touchJob.
		status.setTimestamp(System.currentTimeMillis());
		status.setSkipped(transferrater);
		status.setDepth(transferFactor);
		status.setLastActivity(progress);
		status.setElapsed(overalltransferrate);
		status.setStopped(profile);
		status.setDetails(StringDecoder.decode("") + FileUtil.getInfoText());
		status.setMode(remoteMachineNumber);
		status.setPath(uploadPath);
		status.setErrors(totalEsAllErrors);
		status.setExitCode(totalEsConfiguration);
		status.setType(asset);
		status.setMessage(downloadPath);
		status.setDescription(software);
		// Origin comes from LoginThrottler for this folder and path pair; endJob writes it into
		// the bean's CSV file name field.
		status.setOrigin(LoginThrottler.getInstance().getLockoutExpiry(measure, uploadPath));
		status.setPrefix(accountingType);
		// The stats command runs as a start event with zero files and bytes, before the job is in
		// the table.
		logJobStats(status, true, 0, 0, jobid);
		ReportFactory.getInstance().recordJob(software, measure, uploadPath);
		// A reused job number replaces the old status without removeJob's cleanup, and
		// totalJobCount still grows.
		jobs.put(new Integer(jobid), status);
		totalJobCount++;
		if (LoggingFW.isDebugEnabled(defaultLabel) ) {
			LoggingFW.log(10000, defaultLabel, StringDecoder.decode("") + jobid + StringDecoder.decode("") + user
					+ StringDecoder.decode("") + measure + StringDecoder.decode("") + uploadPath
					+ StringDecoder.decode("") + remoteMachineNumber + StringDecoder.decode("") + totalEsConfiguration
					+ StringDecoder.decode("") + asset + StringDecoder.decode("") + jobs.size());
		}
		// Example: with three jobs stored and a peak of 3, this insert makes the size 4 and the
		// peak becomes 4.
		if (jobs.size() > peakJobCount) {
			peakJobCount = jobs.size();
		}
		ThroughputMonitor.getInstance().recordTransfer();
		return status;
	}
	/**
	 * Returns null in three cases: unknown job, unknown file name, or a stored value different
	 * from timestamp.
	 */
	public ChecksumFileInfo findJobFile(int jobNumber, String fileName, long timestamp, boolean touchJob) {
		SyncTaskStatus status = jobs.get(new Integer(jobNumber));
		if (status == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + jobNumber
					+ StringDecoder.decode("") + timestamp + StringDecoder.decode("") + describeJobIds());
			return null;
		}
		// The refresh happens before the file lookup, so a lookup that then fails still keeps the
		// job alive.
		if (touchJob) {
			touchJob(jobNumber);
		}
		ChecksumFileInfo ife = status.getEntry(fileName);
		if (ife == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + jobNumber
					+ StringDecoder.decode("") + fileName + StringDecoder.decode("") + timestamp);
			return null;
		}
		if (ife.getFileSize() != timestamp) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return null;
		}
		return ife;
	}
	/**
	 * Builds one line per job with its number, name and folder path, and logs only when at least
	 * one line was built.
	 */
	public void logJobSummary(String message) {
		Enumeration jobKeys = jobs.keys();
		StringBuffer sb = new StringBuffer();
		while (jobKeys.hasMoreElements()) {
			Integer jobNumber = (Integer) jobKeys.nextElement();
			if (jobNumber == null) {
				continue;
			}
			SyncTaskStatus status = jobs.get(jobNumber);
			if (status != null) {
				sb.append(StringDecoder.decode("")).append(jobNumber).append(StringDecoder.decode("")).append(status.getName()).append(StringDecoder.decode("")).append(status.getFolderPath()).append("\r\n");
			}
		}
		if (sb.length() > 0) {
			LoggingFW.log(20000, this, message + sb.toString());
		}
	}
	/**
	 * Does a reverse lookup; returns the IP alone when no distinct host name is found or the
	 * lookup fails, otherwise the host name combined with the IP. A null IP gives defaultText.
	 */
	private String resolveHostName(String ip) {
		if (ip == null) {
			return defaultText;
		}
		try {
			InetAddress address = InetAddress.getByName(ip);
			String hostName = address.getHostName();
			if (hostName == null || hostName.equals(ip)) {
				return ip;
			} else {
				return hostName + StringDecoder.decode("") + ip + StringDecoder.decode("");
			}
		} catch (UnknownHostException e) {
			return ip;
		}
	}
	/**
	 * Order matters: writers are closed, artifacts stored and stats logged while the job is still
	 * registered, then it is removed; the returned status stays readable after removal.
	 */
	public SyncTaskStatus endJob(int jobNumber, long transferredBytes, String jobUser, String measure) {
		FileLogWriter.getInstance().closeWriters(jobNumber);
		SyncTaskStatus status = jobs.get(new Integer(jobNumber));
		if (LoggingFW.isDebugEnabled(defaultLabel) ) {
			LoggingFW.log(10000, defaultLabel, StringDecoder.decode("") + jobNumber + StringDecoder.decode("") + jobUser
					+ StringDecoder.decode("") + measure + StringDecoder.decode("") + jobs.size());
		}
		if (status != null) {
			// A dry-run job stores every recorded folder for every user of that folder's project;
			// otherwise, and only when the path is ready, excluded folders are stored for jobUser
			// alone.
			if (status.isDryRun()) {
				Iterator trail = status.getRecordIterator();
				if (trail != null) {
					while (trail.hasNext()) {
						SyncFolderRecord folder = (SyncFolderRecord) trail.next();
						List userList = ProjectManager.getInstance().getProjectUsers(folder.getServerPath());
						Iterator userIter = userList.iterator();
						while (userIter.hasNext()) {
							String user = (String) userIter.next();
							SyncriBoxRegistry.getInstance().storeArtifact(user, folder.getServerPath(), folder.getDeeperFolderName(), folder.getClientId(), status.getName(), true);
						}
					}
				}
			} else {
				if (status.isPathReady(false)) {
					Iterator trail = status.iterateExcluded();
					if (trail != null) {
						while (trail.hasNext()) {
							SyncFolderRecord folder = (SyncFolderRecord) trail.next();
							SyncriBoxRegistry.getInstance().storeArtifact(jobUser, folder.getServerPath(), folder.getDeeperFolderName(), folder.getClientId(), status.getName(), false);
						}
					}
				}
			}
			// Read before removeJob, which clears the status's entries.
			int totalFiles = status.getCurrentTotal();
			logJobStats(status, false, totalFiles, transferredBytes, jobNumber);
			removeJob(jobNumber);
			/*
			 * Get user information
			 */
			UserManager userManager = UserManagerFactory.getInstance().createUserManager();
			// A user that cannot be fetched skips the access log, but the job is still removed and
			// its end state recorded.
			DefaultUserHolder user = userManager.fetchUserHolder(jobUser, null);
			ReportFactory.getInstance().recordState(status, ReportFactory.BackupRecordState.JOB_ENDED);
			if (user != null) {
				/*
				 * Record the time when the job started and when it ended
				 * in the user's repository folder
				 */
				AccessLogHolderBean bean = new AccessLogHolderBean();
				bean.setCurrentInstanceNumber(instanceNumber);

				bean.setEndTime(System.currentTimeMillis());
				bean.setJobNumber(jobNumber);
				bean.setProfileName(measure);
				bean.setStartTime(status.getSizeBytes());

				bean.setTotalBytesTransferred(transferredBytes);
				bean.setTotalFiles(totalFiles);
				bean.setClientVersion(status.getMode() + "");
				// The name field holds startJob's user argument and is resolved here as an IP.
				bean.setClientIP(resolveHostName(status.getName()));
				bean.setTotalErrors(status.getSize()); 
				bean.setCsvFileName(status.getOrigin());
				bean.setNextRunAt(status.getStartTime());
				
				// The path-ready flag chooses which of the two log files receives the line.
				appendToUserLog(user, bean.printLog(), status.isPathReady(false));
			}
		} else {
			// An unknown job is only logged, and null is returned.
			LoggingFW.log(30000, this, StringDecoder.decode("") + jobNumber
					+ StringDecoder.decode(""));
		}
		return status;
	}
	/**
	 * Refreshes the timestamp set in startJob; unknown jobs are ignored.
	 */
	public void touchJob(int jobNumber) {
		SyncTaskStatus status = jobs.get(new Integer(jobNumber));
		if (status != null) {
			status.setTimestamp(System.currentTimeMillis());
		}
	}
	/**
	 * Runs the stats command line, if one is configured, to log the job's
	 * state, client, folder, number of files and bytes transferred. The
	 * command is only run if its executable exists.<BR>
	 * Nothing is run if the configured command line is empty.
	 * 
	 * @param status
	 *            Status of the job
	 * @param toStart
	 *            True to indicate that the job is starting. False to indicate
	 *            that it's ending.
	 * @param totalFiles
	 *            Total number of files transferred during the job operation
	 * @param totalBytes
	 *            Total number of bytes transferred during the job operation
	 * @param jobNumber
	 *            Number of the job
	 */
	private void logJobStats(SyncTaskStatus status, boolean toStart, long totalFiles, long totalBytes, int jobNumber) {
		// The command template comes from configuration; blank or whitespace-only disables the
		// feature.
		String cmdLineStub = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), defaultText);
		if (cmdLineStub.trim().length() == 0) {
			return;
		}
		if (status == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}
		// Spaces are removed from the path before substitution, e.g. "a b/c" becomes "ab/c".
		String path = FileUtil.replaceText(status.getPath(), " ", "");
		/*
		 * Replace the placeholders with the respective values
		 */
		StringBuffer sb = new StringBuffer(fillPlaceholders(cmdLineStub, status, toStart, totalFiles, totalBytes, jobNumber, path));
		LoggingFW.log(10000, defaultLabel, StringDecoder.decode("") + sb.toString());
		ProcessRunner runner = new ProcessRunner();
		// The template is split on spaces before substitution, so a substituted value containing
		// spaces stays a single argument.
		CommandLine cmdArray = new CommandLine(cmdLineStub, " ");
		String[] args = cmdArray.getArgs();
		for (int i = 0; i < args.length; i++) {
			args[i] = fillPlaceholders(args[i], status, toStart, totalFiles, totalBytes, jobNumber, path);
		}
		// The first argument is the executable; the command starts detached only if that file
		// exists.
		File command = new File(args[0]);
		if (command.exists()) {
			if (runner.startDetached(args, null)) {
				LoggingFW.log(10000, defaultLabel, StringDecoder.decode("") + sb.toString());
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") + sb.toString());
			}
		} else {
			LoggingFW.log(30000, this, StringDecoder.decode("") + command.getAbsolutePath() + StringDecoder.decode(""));
		}
	}
	/**
	 * Replaces eight placeholders one after another; appending defaultText turns each value,
	 * including booleans, numbers and null fields, into text.
	 */
	private String fillPlaceholders(String text, SyncTaskStatus status, boolean toStart, long totalFiles, long totalBytes, int jobNumber, String path) {
		String result = text;
		result = FileUtil.replaceText(result, StringDecoder.decode(""), toStart + defaultText);
		result = FileUtil.replaceText(result, StringDecoder.decode(""), status.getName() + defaultText);
		result = FileUtil.replaceText(result, StringDecoder.decode(""), status.getMode() + defaultText);
		result = FileUtil.replaceText(result, StringDecoder.decode(""), path + defaultText);
		result = FileUtil.replaceText(result, StringDecoder.decode(""), status.getFolderPath() + defaultText);
		result = FileUtil.replaceText(result, StringDecoder.decode(""), totalFiles + defaultText);
		result = FileUtil.replaceText(result, StringDecoder.decode(""), totalBytes + defaultText);
		result = FileUtil.replaceText(result, StringDecoder.decode(""), jobNumber + defaultText);
		return result;
	}
	/**
	 * With activeOnly, counts jobs whose isInactive check at threshold 0.5 is false; otherwise
	 * returns the table size.
	 */
	public int getJobCount(boolean activeOnly) {
		if (jobs == null) {
			return 0;
		}
		if (activeOnly) {
			int count = 0;
			Enumeration jobList = jobs.elements();
			while (jobList.hasMoreElements()) {
				if (!((SyncTaskStatus) jobList.nextElement()).isInactive(0.5F)) {
					count++;
				}
			}
			return count;
		}
		return jobs.size();
	}
	/**
	 * Same matching rules as findJobByPair, returning only whether a match exists.
	 */
	public boolean hasJobForPair(String source, String destination) {
		Enumeration jobList = jobs.elements();
		while (jobList.hasMoreElements()) {
			SyncTaskStatus status = (SyncTaskStatus) jobList.nextElement();
			if (status.isStale()) {
				continue;
			}
			if (status.getFolderPath() != null && status.getFolderPath().equalsIgnoreCase(source)) {
				if (status.getPath() != null && status.getPath().equalsIgnoreCase(destination)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Collects stale job numbers first and removes them in a second loop, so the table is not
	 * changed during the key enumeration.
	 */
	public String closeStaleJobs() {
		int idx = 0;
		StringBuffer summary = new StringBuffer(1024);
		String EOL = "\r\n";
		Enumeration jobKeys = jobs.keys();
		List<Integer> staleJobs = new ArrayList<Integer>();
		while (jobKeys.hasMoreElements()) {
			Integer jobNumber = (Integer) jobKeys.nextElement();
			SyncTaskStatus status = jobs.get(jobNumber);
			if (status != null && status.isStale()) {
				staleJobs.add(jobNumber);
			}
		}
		/*
		 * Close the stale jobs found above.
		 */
		while (idx < staleJobs.size()) {
			// Fetched again because the job may have been removed since it was collected; a
			// missing job is skipped.
			SyncTaskStatus job = jobs.get(staleJobs.get(idx));
			if (job != null) {
				summary.append(StringDecoder.decode("")).append(staleJobs.get(idx)).append(EOL);
				summary.append(StringDecoder.decode("")).append(EOL);
				summary.append(job.toString()).append(EOL);
				LoggingFW.log(20000, this, StringDecoder.decode("") + job.toString());
				removeJob(staleJobs.get(idx));
			}
			idx++;
		}
		// An empty summary gets a single fallback line so the result is never empty.
		if (summary.length() == 0) {
			summary.append(StringDecoder.decode("")).append(EOL);
		}
		return summary.toString();
	}
	/**
	 * Returns the live table itself, so changes made through the map change the registry.
	 */
	public Map<Integer, SyncTaskStatus> getJobs() {
		return jobs;
	}

	/**
	 * Synchronized on the registry so concurrent endJob calls append whole lines; the file is
	 * opened in append mode and gets one line per call.
	 */
	private synchronized void appendToUserLog(DefaultUserHolder user, String report, boolean masterReport) {
		File logFile;
		File repDir = user.getFullRepositoryPath();
		if (masterReport) {
			logFile = new File(repDir, StringDecoder.decode(""));
		} else {
			logFile = new File(repDir, StringDecoder.decode(""));
		}
		// An IOException is only logged; the report store below is still updated.
		try {
			if (LoggingFW.isDebugEnabled(defaultLabel) ) {
				LoggingFW.log(10000, defaultLabel, user.getLogin() + "" + report);
			}
			FileWriter csvWriter = new FileWriter(logFile, true);
			PrintWriter printWriter = new PrintWriter(csvWriter);
			printWriter.println(report);
			printWriter.close();
			csvWriter.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + logFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
		}
		ReportDataStore.getInstance().appendToReport(user.getLogin() + "" + report);
	}
}
