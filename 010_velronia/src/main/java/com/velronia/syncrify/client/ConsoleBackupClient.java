/*
 * Console front end of the backup client. It parses command-line options and then does one of
 * three things: runs a saved job file in batch mode through BackupEngine, performs a one-off
 * backup or local block-level delta copy from positional source and target arguments, or opens
 * interactive menus to create, edit, scan and run saved BackupProfile jobs. As the engine's
 * BackupEventListener it receives status, error and completion callbacks; in batch mode a
 * completed run produces a report, an optional e-mail and deletion of the log file. Parsed options
 * are kept in instance fields that later methods read, so runCommandLine must finish parsing
 * before any action runs. The job field is assigned only by runJobFile, and writeJobReport and
 * getPreferredHostIndex read it.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.listener.ProgressListener;
import com.velronia.commons.listener.StatusListener;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaSyncEngine;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FilterRulesParser;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.TextBanner;
import com.velronia.commons.util.fileio.FileMover;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.filesigdb.FileSigDatabase;
import com.velronia.filesigdb.FileSigStore;
import com.velronia.sradef.util.VersionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ConsoleBackupClient implements BackupEventListener {

	/**
	 * Read from a system property and parsed as an integer when the class loads; every exit code
	 * below is a fixed offset from it. With a base of 0, success is 1, failure 2, usage 3 and
	 * invalid argument 100.
	 */
	private static final int exitCodeBase = Integer.parseInt(System.getProperty("", ""));

	/**
	 * Returned only when a job file run in batch mode succeeds.
	 */
	private static final int EXIT_SUCCESS = 1 + exitCodeBase;
	private static final int EXIT_FAILURE = 2 + exitCodeBase;
	/**
	 * Returned after informational actions (version, property dump, menu, job creation, listing)
	 * and when no source argument was given.
	 */
	private static final int EXIT_USAGE = 3 + exitCodeBase;

	/** Width to which prompts are padded */
	private static final int PROMPT_WIDTH = 25;

	/**
	 * Returned for an unknown option, a missing target, a missing label or a source path that does
	 * not exist.
	 */
	public static final int EXIT_INVALID_ARGUMENT = 100 + exitCodeBase;
	
	/**
	 * Stays -1 unless a schedule option sets 0, 2 or 1; passed unchanged to BackupEngine.runJob in
	 * batch mode.
	 */
	private int scheduleType = -1;
	/**
	 * Loaded by runJobFile and read by writeJobReport and getPreferredHostIndex; null in every
	 * other mode.
	 */
	private BackupProfile job;
	/**
	 * Set when an argument ends with the job file extension. It suppresses status and info output,
	 * lets setLogFile keep the log file, and lets backupCompleted write a report.
	 */
	private boolean batchMode;
	/**
	 * Assigned only in batch mode through setLogFile; writeJobReport passes it to the report
	 * generator and then deletes it.
	 */
	private File logFile;
	/**
	 * Filled from options. userName is handed to runJob; backupRoot must be non-empty before a
	 * remote-target backup starts.
	 */
	private String label, userName, backupRoot;
	/**
	 * When true, copyFileDelta writes a block log stream, a report and a copy of the delta to
	 * extra files.
	 */
	private boolean writeLogFile = false;
	/**
	 * Job file path, set either by an option or by a positional argument ending with the job
	 * extension; the later of the two wins.
	 */
	private String configPath;
	/**
	 * Set only by an option. startBackupFromArgs validates this field, which is separate from the
	 * positional source it receives as a parameter.
	 */
	private String sourcePath;
	/**
	 * Must be set or unset together with outputFile; runJobFile rejects a run where only one of
	 * the two is given.
	 */
	private File referenceFile;
	private File outputFile;
	/**
	 * When non-null, copyFileDelta also writes the block map report to this path.
	 */
	private String mapFile;
	/**
	 * Prints the parsed source, target and label before a run, and the elapsed time of a
	 * successful delta copy.
	 */
	private boolean verbose = false;

	public void printUsage() {
		System.out.println(unnamed.G.L(""));
	}

	/**
	 * Main application entry point
	 * 
	 * @param args arguments passed to the application from the command line
	 */
	public static void main(String[] args) {

		ConsoleBackupClient client = new ConsoleBackupClient();
		// With fewer than two arguments the usage text is printed without parsing, so a job file
		// passed alone never reaches runCommandLine.
		if (args.length < 2) {
			client.printUsage();
			return;
		}

		client.runCommandLine(args);

	}


	/**
	 * Keeps asking for a source path until the answer is empty; a path that does not exist prints
	 * a message and asks again. For an existing path it asks for a key and processes that one
	 * source, then returns. The recursive flag is forwarded as the encrypt flag of
	 * backupSingleFile.
	 */
	private void promptAndCopy(boolean recursive) {
		String source;
		while (!(source = FileUtil.getValueFromUser(unnamed.G.L(""), "")).isEmpty()) {
			File sourceFile = new File(source);
			if (sourceFile.exists()) {
				String dest = FileUtil.getValueFromUser(unnamed.G.L(""), "");
				// The key must be 1 to 16 characters; any other length prints a message and ends
				// the prompt without asking again.
				if (!dest.isEmpty() && dest.length() <= 16) {
					if (sourceFile.isDirectory()) {
						// A further answer, compared case-insensitively with one word, decides
						// whether processDirectory descends into subdirectories.
						processDirectory(sourceFile, recursive, dest,
								FileUtil.getValueFromUser(unnamed.G.L(""), "").equalsIgnoreCase(unnamed.G.L("")));
						return;
					}
					backupSingleFile(sourceFile, dest, recursive);
					return;
				}
				System.out.println(unnamed.G.L(""));
				return;
			}
			System.out.println(unnamed.G.L(""));
		}
	}

	/**
	 * Walks one directory level and descends into subdirectories only when unattended is true;
	 * otherwise they are skipped. Each regular file is printed and passed to backupSingleFile with
	 * the same key and flag. The recursive flag also chooses which of two messages prefixes each
	 * file.
	 */
	private void processDirectory(File file, boolean recursive, String dest, boolean unattended) {
		File[] files = file.listFiles();
		// listFiles returns null when the path is not a readable directory, and the method then
		// returns silently.
		if (files == null) { return; }
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				if (unattended) {
					processDirectory(files[i], recursive, dest, unattended);
				}
			} else {
				String msg = recursive ? unnamed.G.L("") : unnamed.G.L("");
				System.out.print(msg + files[i] + " ");
				backupSingleFile(files[i], dest, recursive);
				System.out.println(unnamed.G.L(""));
			}
		}
	}

	/**
	 * Displays a menu and lets the user choose what kind of action needs to be performed
	 */
	private void showMainMenu() {

		System.out.println();
		System.out.println();
		System.out.println();
		System.out.println();
		TextBanner.printBanner("");

		// Redisplays the menu after each action; answers that match no choice just show it again,
		// and only the exit choice returns.
		while (true) {

			printHeader(unnamed.G.L(""));

			System.out.println(unnamed.G.L(""));
			System.out.println(unnamed.G.L(""));
			System.out.println(unnamed.G.L(""));
			System.out.println(unnamed.G.L(""));
			System.out.println(unnamed.G.L(""));

			String action = FileUtil.getValueFromUser(unnamed.G.L(""), unnamed.G.L(""));
			if (action.equalsIgnoreCase(unnamed.G.L(""))) {
				return;
			} else if (action.equalsIgnoreCase("")) {
				promptAndCopy(false);
			} else if (action.equalsIgnoreCase("")) {
				promptAndCopy(true);
			} else if (action.equalsIgnoreCase(unnamed.G.L(""))) {
				runChosenJob();
			} else if (action.equalsIgnoreCase(unnamed.G.L(""))) {
				scanDirectories();
			} else if (action.equalsIgnoreCase(unnamed.G.L(""))) {
				printEnvironmentInfo();
			}

		} // end while

	}

	/**
	 * Prompts the user for various backup options.
	 * 
	 * @return always <code>true</code>
	 */
	private boolean promptOptions(BackupProfile job) {

		printHeader(unnamed.G.L(""));

		job.setEncrypt(promptLine(unnamed.G.L(""), job.isEncrypt() ? "" : unnamed.G.L(""), 1)
				.equalsIgnoreCase(unnamed.G.L("")));
		job.setQuickScan(promptLine(unnamed.G.L(""), job.isQuickScan() ? "" : unnamed.G.L(""), 1)
				.equalsIgnoreCase(unnamed.G.L("")));
		job.setIncludeHidden(promptLine(unnamed.G.L(""), job.isIncludeHidden() ? "" : unnamed.G.L(""), 1)
				.equalsIgnoreCase(unnamed.G.L("")));
		// The bandwidth answer maps to a fixed cap of 10,000,000 or to 0, which means no cap.
		job.setMaxBandwidth(promptLine(unnamed.G.L(""), job.getMaxBandwidth() > 0 ? "" : unnamed.G.L(""), 1)
				.equalsIgnoreCase(unnamed.G.L("")) ? 10000000 : 0);
		job.setEmailNotification(promptLine(unnamed.G.L(""), job.isEmailNotification() ? "" : unnamed.G.L(""), 1)
				.equalsIgnoreCase(unnamed.G.L("")));
		job.setEmailRecipient(promptLine(unnamed.G.L(""), job.getEmailRecipient(), 0));
		return true;
	}

	/**
	 * Retrieves information from the user about the directories/files that need to be backed up.
	 * 
	 * @param job
	 * @return <code>true</code> if the user entered at least one file/folder name
	 */
	private boolean promptSourceEntries(BackupProfile job) {

		printHeader(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));

		for (BackupFolder folder : job.getBaseFolders()) {
			System.out.println(unnamed.G.L("") + folder.getPath());
		}

		boolean updated = false;

		List<BackupFolder> baseFolders = promptPaths();
		if (baseFolders != null && baseFolders.size() > 0) {
			job.getBaseFolders().addAll(baseFolders);
			updated = true;
		}

		// buildFileEntries receives the job's full folder list after the additions above.
		List<PrefixedName> fileEntries = buildFileEntries(job.getBaseFolders());
		if (fileEntries != null && fileEntries.size() > 0) {
			job.getIndividualFiles().addAll(fileEntries);
			updated = true;
		}

		return updated;
	}
	
	/**
	 * Asks for up to 51 paths to back up. An empty entry stops accepting more folders.
	 * 
	 * @return A list of {@link BackupFolder} reflecting the base folders to back up
	 */
	private List<BackupFolder> promptPaths() {

		printHeader(unnamed.G.L(""));

		List<BackupFolder> folders = new ArrayList<BackupFolder>();
		String path = promptExistingPath(unnamed.G.L(""), "");
		if (path != null) {
			addSourceEntry(folders, path);
		}

		for (int i = 0; i < 50; i++) {

			path = promptExistingPath(unnamed.G.L(""), "");
			if (path == null) {
				break;
			} else if (path.length() == 0) {
				break;
			}
			addSourceEntry(folders, path);
		}
		return folders;
	}

	/**
	 * Prompts the user for a label for this job.
	 * 
	 * @return <code>true</code> if the label was changed
	 */
	private boolean promptLabel(BackupProfile job) {
		printHeader(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
		System.out.println();

		String oldLabel = job.getLabel();
		if (oldLabel != null && !oldLabel.isEmpty()) {
			System.out.println(unnamed.G.L(""));
		} else if (FileUtil.getValueFromUser(unnamed.G.L(""), unnamed.G.L("")).equalsIgnoreCase(unnamed.G.L(""))) {
			return false;
		}

		String label = FileUtil.getValueFromUser(unnamed.G.L(""), "");
		if (label.isEmpty()) {
			job.setLabel("");
			return true;// erasing label is possible
		} else if (label.equals(oldLabel)) {
			return false;
		}

		// Labels are cut to their first 16 characters, so a 20-character entry keeps 16, and the
		// shortened value is printed.
		if (label.length() > 16) {
			label = label.substring(0, 16);
			System.out.println(unnamed.G.L("") + label);
		}
		job.setLabel(label);
		return true;
	}

	/**
	 * Prompts the user for the account details on the server.
	 * 
	 * @return <code>true</code> if a non-empty value was entered for the second prompt
	 */
	private boolean promptDestination(BackupProfile job) {

		job.setUserId(FileUtil.getValueFromUser(unnamed.G.L(""), job.getUserId()));

		String server = FileUtil.getValueFromUser(unnamed.G.L(""), "");
		if (server.length() > 0) {
			job.setPassword(server);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Prompts the user for scheduled backup options and determines how to run the job.
	 * 
	 * @return <code>true</code> if the schedule was changed
	 */
	private boolean promptRunMode(BackupProfile job) {

		int mode = job.getScheduleType();
		// Default interval for the interval prompt; replaced by the stored value when the job
		// already runs on an interval.
		int minutes = 60;

		if (mode == 3 || mode == 0 || mode == 4) {
			System.out.println(unnamed.G.L(""));

		} else if (mode == 2) {
			System.out.println(unnamed.G.L("") + job.getScheduleValue() + unnamed.G.L(""));
			minutes = job.getScheduleValue();

		} else if (mode == 1) {
			// For type 1 the schedule value holds minutes since midnight; 570 splits into hour 9
			// and minute 30.
			int hour = job.getScheduleValue() / 60;
			int min = job.getScheduleValue() - hour * 60;

			StringBuffer sb = new StringBuffer();
			try {
				// Days are tested as bit flags 1, 2, 4, 8, 16, 32 and 64, one per weekday.
				if (job.isDaySelected(1)) {
					sb.append(unnamed.G.L(""));
				}
				if (job.isDaySelected(2)) {
					sb.append(unnamed.G.L(""));
				}
				if (job.isDaySelected(4)) {
					sb.append(unnamed.G.L(""));
				}
				if (job.isDaySelected(8)) {
					sb.append(unnamed.G.L(""));
				}
				if (job.isDaySelected(16)) {
					sb.append(unnamed.G.L(""));
				}
				if (job.isDaySelected(32)) {
					sb.append(unnamed.G.L(""));
				}
				if (job.isDaySelected(64)) {
					sb.append(unnamed.G.L(""));
				}
			} catch (InvalidInputException e) {
				// If a day check throws, the partial list is dropped and the output reports that
				// no day is set.
				sb.setLength(0); // start over
			}

			if (sb.length() == 0) {
				System.out.println(unnamed.G.L(""));
			} else {
				System.out.println(unnamed.G.L("") + hour + unnamed.G.L("") + min + unnamed.G.L("")
						+ sb.toString());
			}
		}

		System.out.println();
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
		String answer = FileUtil.getValueFromUser(unnamed.G.L(""), unnamed.G.L(""));
		if (answer.equalsIgnoreCase(unnamed.G.L(""))) {
			return false;
		} else if (answer.equalsIgnoreCase(unnamed.G.L(""))) {
			job.setScheduleType(3);
			return true;
		} else if (answer.equalsIgnoreCase(unnamed.G.L(""))) {
			String str = FileUtil.getValueFromUser(unnamed.G.L(""), "" + minutes);
			job.setScheduleType(2);
			// The shown default is passed to FileUtil.parseInt as its second argument, alongside
			// the typed text.
			job.setScheduleValue(FileUtil.parseInt(str, minutes));
			return true;
		} else if (answer.equalsIgnoreCase(unnamed.G.L(""))) {
			int mins = promptTimeMinutes();
			// The time is stored before the day answers are read; the schedule type is set to 1
			// only after the days.
			job.setScheduleValue(mins);

			// Ask the user on which days the job should run
			boolean day1 = FileUtil.getValueFromUser(unnamed.G.L(""), "").equalsIgnoreCase(unnamed.G.L(""));
			boolean day2 = FileUtil.getValueFromUser(unnamed.G.L(""), "").equalsIgnoreCase(unnamed.G.L(""));
			boolean day3 = FileUtil.getValueFromUser(unnamed.G.L(""), "").equalsIgnoreCase(unnamed.G.L(""));
			boolean day4 = FileUtil.getValueFromUser(unnamed.G.L(""), "").equalsIgnoreCase(unnamed.G.L(""));
			boolean day5 = FileUtil.getValueFromUser(unnamed.G.L(""), "").equalsIgnoreCase(unnamed.G.L(""));
			boolean day6 = FileUtil.getValueFromUser(unnamed.G.L(""), "").equalsIgnoreCase(unnamed.G.L(""));
			boolean day7 = FileUtil.getValueFromUser(unnamed.G.L(""), "").equalsIgnoreCase(unnamed.G.L(""));

			job.setDays(day1, day2, day3, day4, day5, day6, day7);
			job.setScheduleType(1);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Prompts the user for a time of day until it can be parsed.
	 * 
	 * @return The entered time in minutes since midnight
	 */
	private int promptTimeMinutes() {

		while (true) {
			String str = promptLine(unnamed.G.L(""), unnamed.G.L(""), 2);
			SimpleDateFormat sdf = new SimpleDateFormat(unnamed.G.L(""));
			try {
				Calendar cal = new GregorianCalendar();
				cal.setTime(sdf.parse(str));
				return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
			} catch (ParseException e) {
				System.out.println(unnamed.G.L("") + e.getMessage());
			}

		}
	}

	/**
	 * Performs the backup as per arguments supplied on the command line. Targets that do not start with one of the
	 * recognized prefixes are updated locally through a block level delta copy.
	 */
	private void startBackupFromArgs(boolean encrypt, boolean limitBandwidth, boolean compress, boolean readsingleFile, String sourcePath,
			String targetFolder, String label, String backupRoot, boolean dryRun) {

		// The target is lower-cased before the prefix test, so the prefixes match in any case.
		boolean isRemoteTarget = targetFolder.toLowerCase().startsWith(unnamed.G.L(""))
				|| targetFolder.toLowerCase().startsWith(unnamed.G.L(""));

		if (!isRemoteTarget) {

			try {
				StringBuffer errorMessage = new StringBuffer();
				// A false result leaves its reason in errorMessage; both that reason and an
				// IOException message are only printed, and the method returns in either case.
				if (!copyFileDelta(sourcePath, targetFolder, errorMessage)) {
					System.out.println(errorMessage.toString());
				}
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
			return;
		}

		// Validate user arguments
		if (this.sourcePath == null || this.sourcePath.trim().length() == 0) {
			System.err.println(unnamed.G.L(""));
			printUsage();
			return;
		}

		if (this.backupRoot == null || this.backupRoot.trim().length() == 0) {
			System.err.println(unnamed.G.L(""));
			printUsage();
			return;
		}

		if (this.configPath == null || this.configPath.trim().length() == 0) {
			System.err.println(unnamed.G.L(""));
			printUsage();
			return;
		}

		if (!readsingleFile && (label == null || label.trim().length() == 0)) {
			System.err.println(unnamed.G.L(""));
			printUsage();
			return;
		}

		File folderObj = new File(sourcePath);
		if (!folderObj.exists()) {
			System.err.println(unnamed.G.L("") + sourcePath + unnamed.G.L(""));
			printUsage();
			return;
		}

		if (readsingleFile) {
			// The field values, not the parameters, supply source, root and config path here; the
			// positional source is passed only as folderObj.
			runSingleFileBackup(encrypt, limitBandwidth, compress, this.sourcePath, this.backupRoot, this.configPath, folderObj, targetFolder,
					label, backupRoot);
			System.out.println(unnamed.G.L("") + this.configPath + unnamed.G.L(""));
		} else {
			runScheduledJob(encrypt, limitBandwidth, compress, this.sourcePath, this.backupRoot, this.configPath, folderObj, targetFolder, label,
					new ArrayList<String>(), backupRoot, 0, dryRun);
		}
	}

	/**
	 * Registers the job with the {@link BackupEngine} and, if registration succeeds, runs it.
	 */
	private void runScheduledJob(boolean encrypt, boolean limitBandwidth, boolean compress, String baseDirs, String archiveDataDir, String jobPath,
			File targetFolderObj, String targetFolder, String label, List<String> excludeFiles, String backupRoot, int currProcIndex,
			boolean dryRunMode) {

		// The two steps map the flag to a cap of 10,000,000 when limiting and 0 otherwise.
		int maxBand = limitBandwidth ? 1 : 0;
		maxBand = maxBand != 0 ? 10000000 : 0;

		BackupEngine be = new BackupEngine(this);
		int jobId;
		if ((jobId = be.registerJob(targetFolder, baseDirs, archiveDataDir, 1, backupRoot, jobPath, maxBand, 0,
				TimeZone.getDefault().getOffset(System.currentTimeMillis()), null, false, 0, dryRunMode, 0, false, false, false)) > 0) {
			be.setCompress(compress);
			BackupFolder folder = new BackupFolder(targetFolderObj.getAbsolutePath(), label, "");
			be.runBackup(new BackupProfile(jobPath), jobId, encrypt, baseDirs, archiveDataDir, jobPath, targetFolderObj, targetFolder, label,
					excludeFiles, null, "", "", false, currProcIndex, 1, null, 0, 0, false, folder, null);
			be.completeJob(1, jobId, targetFolder, be.getRunResult(), baseDirs, jobPath);
		}
	}

	/**
	 * Creates a job for a single file or folder and saves it through the {@link ServerClient}.
	 */
	private void runSingleFileBackup(boolean encrypt, boolean limitBandwidth, boolean compress, String sourcePath, String backupRoot, String configPath,
			File targetFolderObj, String targetFolder, String label, String server) {

		int maxBand = limitBandwidth ? 10000000 : 0;

		BackupProfile job = new BackupProfile(configPath);
		job.setEncrypt(encrypt);
		job.setQuickScan(!limitBandwidth);
		job.setLabel(server);
		job.setPassword(backupRoot);
		job.setJobFilePath(configPath);
		job.setEmailNotification(true);

		job.setServerUrl(targetFolder);
		job.setCompressionLevel(compress ? 1 : 0);
		job.setUserId(sourcePath);
		job.setMaxBandwidth(maxBand);

		BackupFolder folderDetails = new BackupFolder();
		folderDetails.setLocalPath(targetFolderObj.getAbsolutePath());

		// If a label was not passed by the caller, deduce it
		if (label != null && label.trim().length() != 0) {
			folderDetails.setPath(label);
		} else {
			folderDetails.setPath(BackupProfile.createFolderName(targetFolderObj, job.getBaseFolders()));
		}

		job.getBaseFolders().add(folderDetails);

		// The job is saved locally before the upload, so the job file exists even when saveJob
		// fails; that failure is only logged at level 40000.
		job.save(false);

		ServerClient serverClient = new ServerClient();
		try {
			serverClient.saveJob(job);
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
		}
	}

	/**
	 * Prompt the user for server URL
	 */
	private boolean promptServerUrl(BackupProfile job) {

		while (true) {
			System.out.println(unnamed.G.L("") + job.getServerUrl());
			String url = FileUtil.getValueFromUser(unnamed.G.L(""), "");
			if (url.length() <= 0)
				return false;
			try {
				job.setServerUrl(FileUtil.normalizeUrl(url));
				return true;
			} catch (MalformedURLException e) {
				System.out.println(unnamed.G.L(""));
				System.out.println(unnamed.G.L(""));
			}
		}
	}

	/**
	 * Displays information about the job and lets the user modify it or run it
	 * 
	 * @param jobPath used to load job settings
	 */
	private void showJobDetails(String jobPath) {

		printHeader(unnamed.G.L(""));
		System.out.println();

		BackupProfile job = new BackupProfile(jobPath);

		// Output job information
		System.out.println(unnamed.G.L("") + job.getJobName());
		System.out.println(unnamed.G.L("") + job.getDescription());
		System.out.println(unnamed.G.L("") + job.getServerUrl());
		System.out.println(unnamed.G.L("") + job.getUserId());
		if (job.getEmailRecipient() != null && job.getEmailRecipient().length() > 0) {
			System.out.println(unnamed.G.L("") + job.getUserId());
		}
		System.out.println(unnamed.G.L("") + FileUtil.formatDate(job.getLastRunTime()));
		long nextRun = job.getTimeUntilNextRun(0L);
		System.out.println(unnamed.G.L("") + job.getCompressionDescription());
		// A non-positive time until the next run prints a message instead of a date; otherwise the
		// current time plus that delay is formatted.
		System.out.println(unnamed.G.L("") + (nextRun <= 0L ? unnamed.G.L("") : FileUtil.formatDate(System.currentTimeMillis() + nextRun)));
		System.out.println(unnamed.G.L("") + (job.isQuickScan() ? "" : unnamed.G.L("")));
		System.out.println(unnamed.G.L("") + (job.isEncrypt() ? "" : unnamed.G.L("")));
		System.out.println(unnamed.G.L("") + (job.getMaxBandwidth() > 0 ? "" : unnamed.G.L("")));
		System.out.println(unnamed.G.L("") + (job.isVersioningEnabled() ? "" : unnamed.G.L("")));
		// The password and label lines are printed only when a system property has one specific
		// value.
		if (System.getProperty(unnamed.G.L(""), "").equals(unnamed.G.L(""))) {
			System.out.println(unnamed.G.L("") + job.getPassword() + unnamed.G.L(""));
			System.out.println(unnamed.G.L("") + job.getLabel() + unnamed.G.L(""));
		}

		while (true) {

			String action = readMenuChoice();
			if (action.equalsIgnoreCase(unnamed.G.L(""))) {
				return;
			}
			if (action.equalsIgnoreCase(unnamed.G.L(""))) {
				System.exit(0);
			}

			// Reset on every pass. The checks below are independent ifs, not an else chain, so if
			// several matched, the last result would decide whether the job is saved.
			boolean updated = false;

			if (action.equalsIgnoreCase("")) {
				updated = promptSourceEntries(job);
			}
			if (action.equalsIgnoreCase("") && confirmAndRemember(job)) {
				return;
			}
			if (action.equalsIgnoreCase(unnamed.G.L(""))) {
				updated = promptServerUrl(job);
			}
			if (action.equalsIgnoreCase(unnamed.G.L(""))) {
				updated = promptDestination(job);
			}
			if (action.equalsIgnoreCase("")) {
				updated = promptScheduleType(job);
			}
			if (action.equalsIgnoreCase(unnamed.G.L(""))) {
				updated = promptRunMode(job);
			}
			if (action.equalsIgnoreCase(unnamed.G.L(""))) {
				updated = promptLabel(job);
			}
			if (action.equalsIgnoreCase(unnamed.G.L(""))) {
				updated = promptOptions(job);
			}
			if (!updated)
				continue;

			job.save(true);
		} // end while true
	}

	/**
	 * Asks for confirmation and uploads the job to the server.
	 * 
	 * @return <code>true</code> if the job was remembered
	 */
	private boolean confirmAndRemember(BackupProfile job) {

		String answer = FileUtil.getValueFromUser(unnamed.G.L(""), unnamed.G.L(""));
		if (answer.equalsIgnoreCase(unnamed.G.L(""))) {

			ServerClient serverClient = new ServerClient();
			boolean status = serverClient.uploadJob(job);
			if (status) {
				BackupProfile.rememberJob(job.getJobName());
				return true;
			} else {
				answer = FileUtil.getValueFromUser(unnamed.G.L(""), "");
				if (answer.equalsIgnoreCase(unnamed.G.L(""))) {
					BackupProfile.rememberJob(job.getJobName());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Chooses the compression level: three answers select levels 0, 2 and 1, and any other answer
	 * leaves the level unchanged and returns false.
	 */
	private boolean promptScheduleType(BackupProfile job) {

		printHeader(unnamed.G.L(""));

		System.out.println(unnamed.G.L("") + job.getCompressionDescription());
		System.out.println();
		System.out.println(unnamed.G.L("") + Localizer.getInstance().getMessage(unnamed.G.L("")));
		System.out.println(unnamed.G.L("") + Localizer.getInstance().getMessage(unnamed.G.L("")));
		System.out.println(unnamed.G.L("") + Localizer.getInstance().getMessage(unnamed.G.L("")));
		System.out.println(unnamed.G.L(""));

		String answer = promptLine(unnamed.G.L(""), unnamed.G.L(""), 1);
		if (answer.equalsIgnoreCase(unnamed.G.L(""))) {
			job.setCompressionLevel(0);
			return true;
		} else if (answer.equalsIgnoreCase("")) {
			job.setCompressionLevel(2);
			return true;
		} else if (answer.equalsIgnoreCase(unnamed.G.L(""))) {
			job.setCompressionLevel(1);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Generates and saves the report of a finished job, sends a notification e-mail if the job asks for one and
	 * deletes the log file.
	 */
	private void writeJobReport(int status, long costTime, int attemptCount, String jobPath, int modeFlag, String userName,
			boolean isSequentialBackup) {

		SyncReporter sr = new SyncReporter();

		long endDate = System.currentTimeMillis();
		costTime = endDate - costTime;

		BackupStats backupStats = sr.generateReport(job, status, logFile, costTime, endDate, true, attemptCount, ClientSettings2.getInstance()
				.isSyncOnStart(), isSequentialBackup);
		String htmlSummary = backupStats.getSummary();

		ServerClient serverClient = new ServerClient();
		if (job != null) {
			String recipient = job.getEmailRecipient();
			String hostUrl = serverClient.buildHostUrl(job.getHostAddress(getPreferredHostIndex(), true), "");
			MessageFormatter mf = serverClient.getMessageFormatter(job.getMessageFormatId());
			String serverHTMLReport;

			// For warnings and failures a non-empty userName replaces the job's recipient; a clean
			// success always goes to the job's own recipient.
			if (status >= 0) {
				if (!backupStats.hasWarnings()) {
					serverHTMLReport = mf.formatSuccess(job);
				} else {
					serverHTMLReport = mf.formatWarning(job);
					if (userName != null && !userName.isEmpty()) {
						recipient = userName;
					}
				}
			} else {
				serverHTMLReport = mf.formatFailure(job);
				if (userName != null && !userName.isEmpty()) {
					recipient = userName;
				}
			}

			boolean succeeded = status >= 0 && !backupStats.hasWarnings();
			// Mail goes out for one mode value in every case, for another only when the run did
			// not succeed cleanly, and for a third only when it did. It also needs the job's
			// notification flag.
			boolean sendEmail = modeFlag == ClientSettings2.instanceCount
					|| (modeFlag == ClientSettings2.defaultLogLevel && !succeeded)
					|| (modeFlag == ClientSettings2.defaultPoolSize && succeeded);

			if (job.isEmailNotification() && sendEmail) {
				ServerClient sc = new ServerClient();
				// The full HTML report is attached when the generator produced one; otherwise the
				// plain summary is sent with the HTML flag off.
				if (backupStats.hasHtmlReport) {
					sc.sendEmail(hostUrl, job.getUserId(), job.getPassword(), recipient, serverHTMLReport, backupStats.htmlReport, true, false);
				} else {
					sc.sendEmail(hostUrl, job.getUserId(), job.getPassword(), recipient, serverHTMLReport, htmlSummary, false, false);
				}
			}
		}

		String eol = "\r\n";
		// Initial capacity only; the buffer grows if the summary is longer.
		StringBuffer sb = new StringBuffer(32000);
		sb.append(eol).append(eol).append(unnamed.G.L("")).append(eol);
		sb.append(htmlSummary);

		sr.saveReport(jobPath, sb);

		// Delete the sync log file
		if (logFile != null) {
			LoggingFW.log(10000, this, new StringBuilder(CounterState.getInstance().getValueString())
					.append(unnamed.G.L("")).append(logFile)
					.toString());
			logFile.delete();
		}

	}

	/**
	 * Checks to see if the path entered by the user exists. If not, it asks whether the user wants to keep the value anyway.
	 * 
	 * @return The path entered by the user, or <code>null</code>
	 */
	private String promptExistingPath(String msg, String defaultValue) {
		String folder = promptLine(msg, defaultValue, 0);
		if (folder.equalsIgnoreCase(unnamed.G.L("")) || folder.length() == 0)
			return null;

		if (!new File(folder).exists()) {
			System.out.println(indentPrefix() + unnamed.G.L(""));
			if (promptLine(unnamed.G.L(""), "", 1).equalsIgnoreCase(unnamed.G.L(""))) {
				return folder;
			} else {
				return null;
			}
		}
		return folder;
	}

	/**
	 * Writes information about the current JRE on the command line
	 */
	private void printEnvironmentInfo() {
		System.out.println(unnamed.G.L("") + Charset.defaultCharset().name());
		System.out.println(unnamed.G.L("") + FileUtil.getLocaleInfo());
	}

	/**
	 * Pads an empty string to PROMPT_WIDTH (25) and, if that produced any characters, adds one
	 * more space, so printed lines align with padded prompts.
	 */
	private String indentPrefix() {
		String prefix = FileUtil.padRight("", PROMPT_WIDTH, ' ');
		if (prefix.length() > 0) {
			prefix += " ";
		}
		return prefix;
	}

	/**
	 * Called by the {@link BackupEngine} to inform user of current backup progress
	 * 
	 * @param msg describes the current status
	 */
	@Override
	public void displayStatus(String msg) {

		ClientStatusManager.getInstance().setServerName(msg);

		if (!batchMode) {
			System.out.println(msg);
		}
	}

	/**
	 * Called by the {@link BackupEngine} when there is an error and the user needs to be informed
	 * 
	 * @param msg Message being displayed
	 */
	@Override
	public void displayError(String msg) {
		// Errors go to standard error in every mode, unlike status and info messages.
		System.err.println(msg);
	}

	@Override
	public void displayInfoMessage(String msg) {
		if (!batchMode) {
			System.out.println(msg);
		}
	}

	/**
	 * Not used
	 * 
	 * @param count
	 */
	@Override
	public void updatePercentComplete(int count) {
	}

	/**
	 * Not used
	 * 
	 * @param count
	 */
	@Override
	public void updateCurrentlyRunningBackupIndex(int count) {
	}

	/**
	 * Not used
	 */
	public void setTaskList(List<TypedRecord> taskList) {
	}

	protected void onReset() {
	}

	@Override
	public void incrementThreadCount() {
	}

	@Override
	public void decrementThreadCount() {
	}

	/**
	 * Fields not reset here keep their declared defaults: scheduleType -1, the flags false, and
	 * label, job and logFile null.
	 */
	public ConsoleBackupClient() {
		mapFile = null;
		sourcePath = null;
		backupRoot = null;
		configPath = null;
		batchMode = false;
		userName = null;
		outputFile = null;
		referenceFile = null;
	}

	@Override
	public void setLogFile(File logFile) {
		// Outside batch mode the log file is not kept, so writeJobReport has nothing to delete.
		if (batchMode)
			this.logFile = logFile;
	}

	/**
	 * Parses the command line arguments and performs the requested action
	 * 
	 * @return the exit code
	 */
	public int runCommandLine(String[] args) {

		int count = 0;
		String source = null, targetPath = null;
		boolean encrypt = true, limitBandwidth = false, compress = false;
		boolean singleFile = false;
		int printVersion = 0;
		String backupServer = "";
		boolean dryRun = false;
		int printHelp = 0;

		boolean dumpProps = false;
		String backupJobName = null;
		int createJob = 0;

		int i = 0;
		while (i < args.length) {
			String opt = args[i];
			if (opt.startsWith("")) {
				// Each value-taking option consumes the next argument only if one exists; as the
				// last argument its condition fails and matching continues with the later
				// branches. The backupJobName option reads args[i + 1] without advancing i, so
				// that value is examined again as the next token.
				if (opt.equals(unnamed.G.L("")) && i + 1 < args.length)
					mapFile = args[++i];
				else if (opt.equals(unnamed.G.L("")) && i + 1 < args.length)
					sourcePath = args[++i];
				else if (opt.equals(unnamed.G.L("")) && i + 1 < args.length)
					referenceFile = new File(args[++i]);
				else if (opt.equals(unnamed.G.L("")) && i + 1 < args.length)
					outputFile = new File(args[++i]);
				else if (opt.equals(unnamed.G.L("")) && i + 1 < args.length) {
					// The schedule value is consumed even when it matches none of the three words,
					// leaving scheduleType unchanged.
					String newValue = args[i + 1];
					if (newValue.equalsIgnoreCase(unnamed.G.L(""))) {
						scheduleType = 0;
					} else if (newValue.equalsIgnoreCase(unnamed.G.L(""))) {
						scheduleType = 2;
					} else if (newValue.equalsIgnoreCase(unnamed.G.L(""))) {
						scheduleType = 1;
					}
					++i;

				} else if (opt.equals(unnamed.G.L("")) && i + 1 < args.length)
					userName = args[++i];
				else if (opt.equals(unnamed.G.L("")) && i + 1 < args.length)
					backupRoot = args[++i];
				else if (opt.equals(unnamed.G.L("")) && i + 1 < args.length)
					configPath = args[++i];
				else if (opt.equals(unnamed.G.L("")) && i + 1 < args.length)
					label = args[++i];
				else if (opt.equals(unnamed.G.L("")) && i + 1 < args.length)
					backupServer = args[++i];
				else if (opt.equals(unnamed.G.L("")))
					verbose = true;
				else if (opt.equals(unnamed.G.L("")))
					printHelp = 1;
				else if (opt.equals(unnamed.G.L("")))
					writeLogFile = true;
				else if (opt.equals(unnamed.G.L("")))
					encrypt = false;
				else if (opt.equals(unnamed.G.L("")))
					compress = true;
				else if (opt.equals(unnamed.G.L("")))
					limitBandwidth = true;
				else if (opt.equals(unnamed.G.L("")))
					singleFile = true;
				else if (opt.equals(unnamed.G.L("")))
					createJob = 1;
				else if (opt.equals(unnamed.G.L("")))
					dryRun = true;
				else if (opt.equals(unnamed.G.L("")))
					printVersion = 1;
				else if (opt.equals(unnamed.G.L("")) && i + 1 < args.length)
					backupJobName = args[i + 1];
				else if (opt.equals(unnamed.G.L("")))
					dumpProps = true;
				else if (!opt.equals(unnamed.G.L("")) && !opt.equals(unnamed.G.L("")) && !opt.equals(unnamed.G.L(""))) {
					// Any token reaching this branch that is not one of three accepted words stops
					// parsing at once with EXIT_INVALID_ARGUMENT.
					System.out.println(unnamed.G.L("") + opt);
					return EXIT_INVALID_ARGUMENT;
				}

			} else if (opt.endsWith(BackupProfile.JOB_FILE_EXTENSION)) {
				// The job file argument does not count as a positional argument.
				configPath = opt;
				batchMode = true;
			} else if (count == 0) {
				// count limits positional capture to source then target.
				++count;
				source = opt;
			} else if (count == 1) {
				++count;
				targetPath = opt;
			}
			++i; // next item
		} // end while

		// Only the first matching action runs: version, property dump, menu, job creation,
		// listing, batch job, then a backup from positional arguments.
		if (printVersion != 0) {
			System.out.println(unnamed.G.L("") + VersionManager.getInstance().getFullVersion());
			System.out.println(unnamed.G.L(""));
			return EXIT_USAGE;

		} else if (dumpProps) {
			printSystemProperties();
			return EXIT_USAGE;

		} else if (printHelp != 0) {
			showMainMenu();
			return EXIT_USAGE;

		} else if (createJob != 0) {
			createJobInteractively();
			return EXIT_USAGE;
		} else if (backupJobName != null) {
			File signFile = new File(backupJobName);
			try {
				// Writes a directory listing of the given path to standard output, or a fixed
				// message if it does not exist; an IOException only prints its stack trace.
				writeFileContents(System.out, signFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return EXIT_USAGE;
		} else if (batchMode && (source == null && targetPath == null)) {

			// The job file runs only without positional arguments. With them, the backup path
			// below runs, and batchMode stays true, so status and info output is still suppressed.
			LoggingFW.log(20000, this, CounterState.getInstance().getValueString() + unnamed.G.L("") + configPath);

			boolean okay = runJobFile(configPath);

			LoggingFW.log(20000, this, CounterState.getInstance().getValueString() + unnamed.G.L("") + configPath);

			if (okay) {
				return EXIT_SUCCESS;
			} else {
				return EXIT_FAILURE;
			}

		} else if (source == null) {
			System.err.println(unnamed.G.L(""));
			printUsage();
			return EXIT_USAGE;

		} else if (targetPath == null) {
			System.err.println(unnamed.G.L(""));
			printUsage();
			return EXIT_INVALID_ARGUMENT;
		} else if (!singleFile && label == null) {
			System.err.println(unnamed.G.L(""));
			printUsage();
			return EXIT_INVALID_ARGUMENT;
		}
		if (!(new File(source).exists())) {
			System.out.println(unnamed.G.L("") + source + unnamed.G.L(""));
			printUsage();
			return EXIT_INVALID_ARGUMENT;
		} else if (verbose) {
			System.out.println(unnamed.G.L("") + source);
			System.out.println(unnamed.G.L("") + targetPath);
			System.out.println(unnamed.G.L("") + label);
		}

		// The timing covers startBackupFromArgs; any Throwable it raises is logged at level 40000,
		// and the elapsed time is still printed.
		long startTime = System.currentTimeMillis();

		try {
			startBackupFromArgs(encrypt, limitBandwidth, compress, singleFile, source, targetPath, label, backupServer, dryRun);
		} catch (Throwable t) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + unnamed.G.L("")
					+ t.getMessage(), t);
		}
		long endDate = System.currentTimeMillis();
		System.out.println(unnamed.G.L("") + FileUtil.formatDuration(endDate - startTime));
		return EXIT_FAILURE;
	}

	/**
	 * Loads the job named by the path without its extension, checks that it loaded and is valid,
	 * and checks that reference and output files come as a pair. It then prepares and runs the job
	 * through a standalone BackupEngine. Status deactivation and saving run info happen after
	 * every attempted run, successful or not. Returns true only when runJob returned 0.
	 */
	private boolean runJobFile(String backupJobName) {

		// Remove the job file extension
		backupJobName = backupJobName.substring(0, backupJobName.length() - BackupProfile.JOB_FILE_EXTENSION.length());

		// The substring above assumes the name ends with the job extension; a name shorter than
		// the extension throws StringIndexOutOfBoundsException.
		job = new BackupProfile(backupJobName);

		String err = job.getLoadError();
		if (err != null) {
			displayError(unnamed.G.L("") + err + unnamed.G.L(""));

			return false;
		} else if (!job.isValid()) {
			displayError(unnamed.G.L("") + backupJobName + unnamed.G.L(""));

			return false;
		}

		// Reference and output file must either both be set or both be unset
		boolean outputFileChecking = (outputFile != null && referenceFile != null) ? true : false;

		// A half-specified pair clears both fields and fails the run, so neither file is used
		// later.
		if (outputFile == null && referenceFile != null || outputFile != null && referenceFile == null) {
			outputFile = null;
			referenceFile = null;
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + unnamed.G.L(""));
			return false;
		}

		BackupEngine backupEngine = new BackupEngine(this);
		backupEngine.standalone = true;

		// When preparation fails and a certain directory exists in the data directory, the method
		// returns quietly. Otherwise backupCompleted is called with status -1, which in batch mode
		// writes a failure report and may send mail.
		if (!job.prepareForRun(outputFileChecking)) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + unnamed.G.L("")
					+ job.getJobName());

			File dir = new File(DataDirectory.getInstance().getDataDir(), unnamed.G.L(""));
			if (dir.exists()) {
				return false;
			}
			backupCompleted(-1, 20L, -1, job.getNotificationMode(), "", true);
			return false;
		}

		boolean success = false;
		try {
			// A Throwable from runJob is logged and leaves success false; the cleanup below still
			// runs.
			success = backupEngine.runJob(job, referenceFile, outputFile, true, userName, scheduleType, false) == 0;
		} catch (Throwable t) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + unnamed.G.L("")
					+ t.getMessage(), t);
		}

		ClientStatusManager.getInstance().activate(false, outputFile != null);
		// A failure to save run info is logged only and does not change the result.
		if (!job.saveRunInfo()) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + unnamed.G.L("")
					+ job.getJobName());
		}

		return success;
	}

	/**
	 * Updates <code>file2</code> from <code>file1</code> using a block level delta. If <code>file2</code> does not exist, the whole file is copied.
	 * 
	 * @param errorMessage receives the reason of a failure
	 * @return <code>true</code> if the target file was updated
	 * @throws IOException
	 */
	private boolean copyFileDelta(String file1, String file2, StringBuffer errorMessage) throws IOException {

		DeltaSyncEngine dSigReader = new DeltaSyncEngine();

		File fileFrom = new File(file1);
		File fileTo = new File(file2);

		if (!fileTo.exists()) {
			FileUtil.copyFile(fileFrom, fileTo);
			System.out.println(unnamed.G.L(""));
			return true;
		}

		// The rebuilt file is named after the current time in milliseconds and lives in the
		// target's own directory, so the final rename stays on one file system.
		File fileToTemp = new File(fileTo.getParent(), System.currentTimeMillis() + unnamed.G.L(""));
		File fileDelta = TempFileManager.getInstance().createTempFileOnExit(unnamed.G.L(""));

		long startTime = System.currentTimeMillis();

		// The chunk size depends on both file lengths; the printed count is divideRoundUp of the
		// source length by that size.
		int readChunkSize = dSigReader.computeReadChunkSize(fileFrom.length(), fileTo.length());
		System.out.println(unnamed.G.L("") + readChunkSize + unnamed.G.L("")
				+ dSigReader.divideRoundUp(fileFrom.length(), readChunkSize));

		// Compute the blocks of the original file and index them by their checksum
		ChecksumBlock[] origBlocks = dSigReader.computeBlocks(fileTo, readChunkSize);
		Map origBlocksMap = dSigReader.indexBlocksByChecksum(origBlocks);

		List originalRanges = dSigReader.collectBlocks(origBlocksMap, (byte) 3);

		// Scan the new file
		dSigReader.scanFile(fileFrom, origBlocksMap, readChunkSize, null, origBlocks.length, false, true);

		OutputStream log = null;
		if (writeLogFile) {
			FileOutputStream fos = new FileOutputStream(unnamed.G.L(""));
			log = new BufferedOutputStream(fos);
		}

		// The delta holds the source data not found among the indexed target blocks, with the
		// collected ranges and chunk size; the log stream is null unless writeLogFile is set.
		dSigReader.writeNewFile(fileFrom, fileDelta, origBlocksMap, originalRanges, readChunkSize, log);

		if (writeLogFile) {
			dSigReader.writeReport(origBlocksMap, new File(unnamed.G.L("")));
			FileUtil.copyFile(fileDelta, new File(unnamed.G.L("")));
			log.close();
		}

		// Rebuilds the new version into fileToTemp from the target's blocks and the delta; fileTo
		// itself is not changed here.
		dSigReader.mergeFiles(origBlocks, readChunkSize, fileDelta, fileTo, fileToTemp);

		if (mapFile != null) {
			dSigReader.writeReport(origBlocksMap, new File(mapFile));
		}

		try {
			String file1MD5 = HashUtil.hashFileWithLog(fileFrom);// source
			String file2MD5 = HashUtil.hashFileWithLog(fileToTemp);// rebuilt target
			if (file1MD5.equals(file2MD5)) {
				// The target is deleted before the rename because File.renameTo onto an existing
				// file fails on some platforms; if deletion fails, the rebuilt file is left and
				// false is returned.
				if (!fileTo.delete()) {
					errorMessage.append(unnamed.G.L("") + fileTo.getAbsolutePath());
					return false;
				}

				if (fileToTemp.renameTo(fileTo)) {
					if (verbose) {
						System.out.println(unnamed.G.L("") + FileUtil.formatDuration(System.currentTimeMillis() - startTime));
					}
					return true;
				}
				// At this point, the target file has been deleted
				errorMessage.append(unnamed.G.L("") + fileToTemp.getAbsolutePath() + unnamed.G.L("")
						+ fileTo.getAbsolutePath() + unnamed.G.L(""));
				// Fallback after a failed rename: the rebuilt data is copied into place, and the
				// temporary file is removed when the JVM exits. The method still returns false
				// with a message.
				FileUtil.copyFile(fileToTemp, fileTo);
				fileToTemp.deleteOnExit();
			} else {
				errorMessage.append(unnamed.G.L(""));
			}

		} catch (VelroniaException e) {
			// A hashing failure is only logged, and the method then returns false with the target
			// unchanged.
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + e.getMessage());
		}
		return false;
	}

	private void writeFileContents(OutputStream os, File file) throws IOException {

		if (file != null && file.exists()) {
			FileUtils.writeDirectoryListing(file, os);
			return;
		}

		// getBytes uses the platform default charset.
		os.write(unnamed.G.L("").getBytes());
		os.flush();
	}

	/**
	 * Lets the user choose a saved job and shows its details.
	 */
	private void runChosenJob() {

		String jobPath = chooseSavedJob();
		showJobDetails(jobPath);
	}

	/**
	 * Walks through the base directories of a chosen job and updates the file signature database of each one.
	 */
	private void scanDirectories() {

		// Ask user to choose a saved job
		String jobPath = chooseSavedJob();

		BackupProfile job = new BackupProfile(jobPath);

		Iterator<BackupFolder> bfIter = job.getBaseFolders().iterator();
		while (bfIter.hasNext()) {
			BackupFolder bf = bfIter.next();
			final String baseDir = bf.getPath();
			File baseDirObj = new File(baseDir);
			if (!baseDirObj.isDirectory())
				continue;

			FileSigStore db = new FileSigDatabase();
			db.setDatabasePath(job.getSignatureDbPath(bf.getFolderId()));

			String prefix = bf.getPrefix();
			// The literal chosen depends on whether the folder already had a prefix, but the old
			// prefix text itself is not kept.
			if (job.getFolderRules() != null && job.getFolderRules().getValue().length() > 0) {
				if (prefix != null && !prefix.isEmpty()) {
					prefix = unnamed.G.L("") + job.getFolderRules().getValue();
				} else {
					prefix = unnamed.G.L("") + job.getFolderRules().getValue();
				}
			}

			FileFilterRules filter = new FilterRulesParser().parse(prefix, 3);

			StatusListener fallBackProgressListener = new StatusListener() {
				@Override
				public void statusChanged(int status, String msg, int barInfo) {
					// Null messages are ignored; messages starting with one literal go to standard
					// error and all others to standard output.
					if (msg == null)
						return;
					else if (msg.startsWith(unnamed.G.L(""))) {
						System.err.println(msg);
					} else {
						System.out.println(msg);
					}
				}
			};

			try {
				// A database that reports it needs rebuilding is reset before the scan, so that
				// folder is fully rescanned.
				if (db.needsRebuild()) {
					db.reset();
					System.out.println(unnamed.G.L("") + baseDirObj + unnamed.G.L(""));
				}
				db.scan(baseDirObj, true, filter, fallBackProgressListener, job.getExclusionFilter(bf));
				db.close();
			} catch (VelroniaException e1) {
				System.out.println("" + e1.getMessage());
				return;
			}
		} // end while
	}

	/**
	 * Lists the saved jobs and lets the user choose one of them
	 * 
	 * @return The job chosen by the user
	 */
	private String chooseSavedJob() {

		printHeader(unnamed.G.L(""));

		while (true) {
			List<String> profileNames = BackupProfile.listJobs(false);
			int i = 1;
			while (i <= profileNames.size()) {
				System.out.println(i + unnamed.G.L("") + profileNames.get(i - 1));
				i++;
			}
			System.out.println();
			String opt = FileUtil.getValueFromUser(unnamed.G.L(""), unnamed.G.L(""));
			if (opt.equalsIgnoreCase(unnamed.G.L(""))) {
				System.exit(0);
			}
			int job = FileUtil.parseInt(opt, -1);
			if (job > 0 && job <= profileNames.size())
				return profileNames.get(job - 1);
			System.out.println(unnamed.G.L(""));
		}
	}

	/**
	 * Prompts for up to 50 individual files and assigns each one to the base folder containing it.
	 * 
	 * @param baseFolders
	 * @return A list of {@link PrefixedName} objects
	 */
	private List<PrefixedName> buildFileEntries(List<BackupFolder> baseFolders) {

		printHeader(unnamed.G.L(""));

		List<PrefixedName> files = new ArrayList<PrefixedName>();
		for (int i = 0; i < 50; i++) {

			String path = promptExistingPath(unnamed.G.L(""), "");
			if (path == null) {
				break;
			}

			PrefixedName pn = new PrefixedName();
			pn.setPath(path);

			Iterator<BackupFolder> in = baseFolders.iterator();
			while (in.hasNext()) {
				BackupFolder bf = in.next();
				if (bf.getFolderId() == null || bf.getFolderId().isEmpty()) {
					continue;
				}
				if (path.startsWith(bf.getPath())) {
					pn.setFolderId(bf.getFolderId());
				}
			}

			files.add(pn);
		}

		return files;
	}

	/**
	 * Sends the padded <code>prompt</code> to the console and returns the value entered by the user.
	 * 
	 * @param prompt Message to send to the console
	 * @param defaultValue Default value passed on to the console input
	 * @param minLen Minimum length expected; asks the user to reenter if not met, up to 30 times
	 * @return The value entered by the user, or an empty string if no valid value was entered
	 */
	private String promptLine(String prompt, String defaultValue, int minLen) {
		for (int i = 0; i < 30; i++) {

			String value = FileUtil.getValueFromUser(FileUtil.padRight(prompt, PROMPT_WIDTH, ' '), defaultValue);
			if (value.length() >= minLen)
				return value;

			System.out.println(FileUtil.padRight("", PROMPT_WIDTH, ' ') + unnamed.G.L(""));
		}
		return "";
	}

	@Override
	public boolean askAQuestion(String question) {
		question = FileUtil.getValueFromUser(question + unnamed.G.L(""), unnamed.G.L(""));
		if (question != null && question.equalsIgnoreCase(unnamed.G.L(""))) {
			return true;
		}
		return false;
	}

	/**
	 * Reads and returns the menu choice provided by the user
	 */
	private String readMenuChoice() {
	
		System.out.println();
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
		System.out.println();

		String choice = FileUtil.getValueFromUser(unnamed.G.L(""), unnamed.G.L(""));
		return choice;
	}

	/**
	 * Prints the given string as a line between two lines of hyphens
	 * 
	 * @param msg to print
	 */
	private void printHeader(String msg) {
		// The hyphen lines are as long as the message, so a four-character header gets four
		// hyphens above and below, all behind the same indent.
		System.out.println(indentPrefix() + FileUtil.padLeft("", msg.length(), '-'));
		System.out.println(indentPrefix() + msg);
		System.out.println(indentPrefix() + FileUtil.padLeft("", msg.length(), '-'));
	}

	/**
	 * Prompts the user for the settings of a new backup job and saves it
	 */
	private void createJobInteractively() {

		printHeader(unnamed.G.L(""));

		String setupFile = promptLine(unnamed.G.L(""), "", 1);
		if (BackupProfile.jobExists(setupFile)) {
			BackupProfile job = new BackupProfile(setupFile);
			System.out.println(unnamed.G.L("") + job.getJobFile().getAbsolutePath());
			return;
		}

		String targetServer = promptLine(unnamed.G.L(""), "", 7);
		String targetFolder = promptLine(unnamed.G.L(""), "", 3);
		String userName = promptLine(unnamed.G.L(""), "", 1);
		BackupProfile job = new BackupProfile(setupFile);
		job.setServerUrl(targetServer);
		job.setUserId(targetFolder);
		job.setPassword(userName);
		promptSourceEntries(job);

		printHeader(unnamed.G.L(""));

		job.setEncrypt(promptLine(unnamed.G.L(""), "", 1).equalsIgnoreCase(unnamed.G.L("")));
		job.setQuickScan(promptLine(unnamed.G.L(""), "", 1).equalsIgnoreCase(unnamed.G.L("")));
		job.setIncludeHidden(promptLine(unnamed.G.L(""), unnamed.G.L(""), 1).equalsIgnoreCase(unnamed.G.L("")));
		job.setMaxBandwidth(promptLine(unnamed.G.L(""), unnamed.G.L(""), 1).equalsIgnoreCase(unnamed.G.L("")) ? 10000000 : 0);
		job.setEmailNotification(promptLine(unnamed.G.L(""), "", 1).equalsIgnoreCase(unnamed.G.L("")));
		job.setEmailRecipient(promptLine(unnamed.G.L(""), "", 0));

		// Label
		String label = promptLine(unnamed.G.L(""), "", 0);
		if (label != null && label.length() > 16) {
			// Same 16-character limit as promptLabel; the shortened label is printed.
			label = label.substring(0, 16);
			System.out.println(unnamed.G.L("") + label);
		}
		job.setLabel(label);

		configureJob(job);

		job.save(false);
		System.out.println(unnamed.G.L("") + job.getJobFile().getAbsolutePath());
	}

	/**
	 * Prompts the user for the schedule of the job and checks whether the server can be reached
	 * 
	 * @param job Settings for this job
	 */
	private void configureJob(BackupProfile job) {

		printHeader(unnamed.G.L(""));

		if (promptLine(unnamed.G.L(""), "", 1).equalsIgnoreCase(unnamed.G.L(""))) {

			boolean isOnInterval = promptLine(unnamed.G.L(""), unnamed.G.L(""), 1).equalsIgnoreCase(unnamed.G.L(""));
			if (isOnInterval) {

				// Prompt for interval value
				int interval = 60;
				String str = promptLine(unnamed.G.L(""), unnamed.G.L(""), 1);
				int n = FileUtil.parseInt(str, interval);
				job.setScheduleType(2);
				job.setScheduleValue(n);
			} else {
				int mins = promptTimeMinutes();
				job.setScheduleType(1);
				job.setScheduleValue(mins);
				// Ask the user on which days the job should run
				boolean day1 = promptLine(unnamed.G.L(""), "", 1).equalsIgnoreCase(unnamed.G.L(""));
				boolean day2 = promptLine(unnamed.G.L(""), "", 1).equalsIgnoreCase(unnamed.G.L(""));
				boolean day3 = promptLine(unnamed.G.L(""), "", 1).equalsIgnoreCase(unnamed.G.L(""));
				boolean day4 = promptLine(unnamed.G.L(""), "", 1).equalsIgnoreCase(unnamed.G.L(""));
				boolean day5 = promptLine(unnamed.G.L(""), "", 1).equalsIgnoreCase(unnamed.G.L(""));
				boolean day6 = promptLine(unnamed.G.L(""), "", 1).equalsIgnoreCase(unnamed.G.L(""));
				boolean day7 = promptLine(unnamed.G.L(""), "", 1).equalsIgnoreCase(unnamed.G.L(""));

				job.setDays(day1, day2, day3, day4, day5, day6, day7);

			}
		}

		ServerClient sc = new ServerClient();
		int errCode = sc.activate();

		if (errCode != 1) {
			System.out.println(unnamed.G.L(""));
			System.out.println(unnamed.G.L(""));
			System.out.println(unnamed.G.L(""));
			System.out.println(unnamed.G.L(""));
		}
	}

	private void printSystemProperties() {

		// Properties keys are Objects, so each one is turned into text with toString.
		Enumeration<Object> keys = System.getProperties().keys();
		List<String> listing = new ArrayList<String>();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			listing.add(key + unnamed.G.L("") + System.getProperty(key));
		}
		int i = 0;
		// Sorting the key-value lines alphabetically makes the logged dump come out in key order.
		Collections.sort(listing);
		while (i < listing.size()) {
			LoggingFW.log(20000, CounterState.getInstance().getValueString() + unnamed.G.L(""), listing.get(i++));
		}
	}

	@Override
	public void fileProcessed(String fileName, int fileFamily, long tmpFileId) {
		// Families 2 and 3 print the name with the temporary file id; 4 and 5 print the name only;
		// any other family prints nothing.
		switch (fileFamily) {
		case 2:
			System.out.println(fileName + unnamed.G.L("") + tmpFileId + unnamed.G.L(""));
			break;
		case 3:
			System.out.println(fileName + unnamed.G.L("") + tmpFileId + unnamed.G.L(""));
			break;
		case 5:
			System.out.println(fileName + unnamed.G.L(""));
			break;
		case 4:
			System.out.println(fileName + unnamed.G.L(""));
			break;
		}
	}

	@Override
	public boolean isRestoreAborted() {
		// Always false, so the console client never asks the engine to stop a restore.
		return false;
	}

	@Override
	public void restoreCompleted(int status, int errorCount, long fileCount, File file) {
	}

	@Override
	public boolean isBackupAborted() {
		// Always false; a backup run from the console cannot be aborted through this listener.
		return false;
	}

	@Override
	public int getPreferredHostIndex() {
		// Uses the job field, which is null unless runJobFile loaded a job.
		return HostSelector.getInstance().getPreferredIndex(job);
	}

	@Override
	public void backupCompleted(int status, long costTime, int attemptCount, int modeFlag, String userName, boolean isSequentialBackup) {

		LoggingFW.log(20000, this, CounterState.getInstance().getValueString() + unnamed.G.L("")
				+ FileUtil.formatDuration(costTime));

		// Reports are written only in batch mode and never for status 3; configPath is used as the
		// report's job path.
		if (batchMode && status != 3) {
			writeJobReport(status, costTime, attemptCount, this.configPath, modeFlag, userName, isSequentialBackup);
		}
	}

	/**
	 * Encrypts or decrypts a single file in place with the given key, keeping its modification time.
	 */
	private void backupSingleFile(File file, String key, boolean encrypt) {
		AesFileCipher cipher = new AesFileCipher(new ProgressListener() {
			int lastPercent = 0;

			@Override
			public void updateCurrentlyProcessing(int status, String name) {
			}

			@Override
			public void updatePercentDone(int status, int percent) {
				// Prints one mark per increase in percentage and ends the line at 100, so repeated
				// reports of the same value print nothing.
				if (percent > lastPercent) {
					System.out.print(unnamed.G.L(""));
					lastPercent = percent;
					if (percent == 100) {
						System.out.println("");
					}
				}
			}
		});
		try {
			// When encrypting and the header check with the key's hashCode returns a positive
			// value, the file is skipped with a message instead of being processed.
			if (encrypt && cipher.readEncryptionHeader(file, key.hashCode()) > 0L) {
				System.out.print(" " + Localizer.getInstance().format(unnamed.G.L(""), file.getAbsolutePath()));
				return;
			}
			File tempFile = TempFileManager.getInstance().createTempFile(unnamed.G.L(""), false);
			cipher.process(file, tempFile, key, encrypt);
			// Read before the delete, because the original file's time is gone once it is removed.
			long lastModified = file.lastModified();
			if (!file.delete()) {
				LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + unnamed.G.L("") + file.getAbsolutePath());
				System.out.println(Localizer.getInstance().format(unnamed.G.L(""), file.getAbsolutePath(), file.getName()));
			}
			if (!FileMover.getInstance().moveFile(tempFile, file)) {
				LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + unnamed.G.L("") + tempFile.getAbsolutePath()
						+ unnamed.G.L("") + file.getAbsolutePath());
				String msg = Localizer.getInstance().format(unnamed.G.L(""), file.getAbsoluteFile());
				System.out.println(msg);
			}
			file.setLastModified(lastModified);
		} catch (IOException e) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + unnamed.G.L("") + e.getMessage());
			System.out.println(Localizer.getInstance().format(unnamed.G.L(""), file.getAbsolutePath(), e.getMessage()));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + unnamed.G.L("") + e.getMessage());
			System.out.println(Localizer.getInstance().format(unnamed.G.L(""), file.getAbsolutePath(), e.getMessage()));
		}
	}

	/**
	 * Asks for an exclusion string, which may be empty, and appends a folder with the absolute
	 * local path. The name comes from createFolderName, which receives the folders collected so
	 * far.
	 */
	private void addSourceEntry(List<BackupFolder> folders, String path) {
		String exclusions = promptLine(unnamed.G.L(""), "", 0);
		File file = new File(path);
		BackupFolder folder = new BackupFolder();
		folder.setLocalPath(file.getAbsolutePath());
		folder.setPath(BackupProfile.createFolderName(file, folders));
		folder.setExclusions(exclusions);
		folders.add(folder);
	}

}
