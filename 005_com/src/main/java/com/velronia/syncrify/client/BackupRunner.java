package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.NameFilterFactory;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.RestoreSelection;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.syncrify.transfer.ChecksumResponse;
import com.velronia.syncrify.transfer.DeltaChecksumMessage;
import com.velronia.syncrify.transfer.FileTransferRequest;
import com.velronia.syncrify.transfer.FileDataResponse;
import com.velronia.syncrify.transfer.FileSyncHandler;
import com.velronia.syncrify.transfer.StatusResponse;
import com.velronia.syncrify.transfer.SyncRequestAction;
import com.velronia.syncrify.transfer.SyncRequestHandler;
import com.velronia.syncrify.transfer.SyncResponse;

import com.velronia.syncrify.util.ServerToken;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The client's backup engine. A run opens a session on the backup server, offers each file of the
 * profile's folders to it and sends the files whose copy on the server differs, then closes the
 * session, which makes the server record the run. It speaks the sync protocol of the server's
 * transfer package: each message is one POST to the server's sync servlet, answered by one
 * message. Written from its callers.
 */
public class BackupRunner {

	/** The path of the server's sync servlet under its base URL */
	private static final String SYNC_PATH = "sync";

	/** The time a message may take on the wire */
	private static final int TIMEOUT = ResolvingConnector.TEN_MINUTES;

	/** Set by a caller: a scheduled run, a run forced although the profile has no schedule, a run the window started */
	public boolean scheduled;
	public boolean forceRun;
	public boolean startedFromUi;

	/** Set by a caller: log each source folder, log each message */
	public boolean debugSource;
	public boolean debugMode;

	private final BackupListener listener;
	private boolean modeFlag;
	private int status;
	private boolean retry;

	/** What the session of the last run transferred: files, bytes, failures */
	private final SessionData sessionData = new SessionData();

	/** What one session has done, which closing it reports */
	public static class SessionData {
		int files;
		int failures;
		long bytes;
		long startTime;
		String message = "";
	}

	public BackupRunner(BackupListener listener) {
		this.listener = listener == null ? new NullBackupListener() : listener;
	}

	/** @return the status of the last run: 0 when it succeeded, below 0 when it failed */
	public int getStatus() {
		return status;
	}

	/** @return whether the last run failed in a way a later retry may mend (the server did not answer) */
	public boolean shouldRetry() {
		return retry;
	}

	/** Makes the transfers of the session mirror the folder: files the folder lacks go on the server too */
	public void setModeFlag(boolean modeFlag) {
		this.modeFlag = modeFlag;
	}

	public SessionData getSessionData() {
		return sessionData;
	}

	// ---------------------------------------------------------------- the wire

	/** @return the URL of the sync servlet of the server at the given base URL */
	public static String toUrl(String serverUrl) {
		return BackupProfile.normalizeUrl(serverUrl, 0) + SYNC_PATH;
	}

	/** Opens a POST connection to the given URL */
	public static HttpURLConnection openConnection(String url, int timeout) throws IOException {
		HttpURLConnection c = new ResolvingConnector().openConnectionWithTimeout(url, timeout, timeout);
		c.setDoOutput(true);
		c.setDoInput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/octet-stream");
		return c;
	}

	/** Sends one message to the server and reads its answer; an answer the server could not give is a status */
	private SyncResponse exchange(String serverUrl, SyncResponse message) throws IOException, VelroniaException {
		String url = toUrl(serverUrl);
		HttpURLConnection c = openConnection(url, TIMEOUT);
		try (OutputStream out = c.getOutputStream()) {
			message.writeTo(out);
		}
		if (debugMode) {
			LoggingFW.log(10000, this, url + ": " + message.getCode());
		}
		return SyncResponse.fromConnection(c, "" + VersionManager.getInstance().getBuildNumber(), url);
	}

	private static String errorOf(SyncResponse response) {
		if (response instanceof StatusResponse && ((StatusResponse) response).getStatus() != StatusResponse.OK) {
			return ((StatusResponse) response).getMessage();
		}
		return null;
	}

	// ---------------------------------------------------------------- sessions

	/**
	 * Opens a session on the server.
	 * @param serverUrl the server's base URL
	 * @param login the account's login
	 * @param password the account's password
	 * @param configFlags the session's flags for the server
	 * @param secretKey the key the files are encrypted with, empty for none
	 * @param repositoryName the name of the profile, the server's folder of the account that takes its files
	 * @param maxFileSize the largest file the session sends, 0 for no limit
	 * @param versionPolicy the server's versioning of the files, 0 for none
	 * @param timeZoneOffset this computer's offset to UTC in milliseconds
	 * @param selectionSpec the folders the session selects, null for all
	 * @param recursive whether the server takes the folders with their sub-folders
	 * @param numVersions how many versions of each file the server keeps
	 * @param autoRename whether the server renames a file that another session holds
	 * @param threads the parallel transfers the session runs
	 * @param compress whether the files are compressed on the wire
	 * @param verbose whether the server logs each file
	 * @param incremental whether only changed files are sent
	 * @return the session's id, 0 when the server refused it
	 */
	public int openSession(String serverUrl, String login, String password, int configFlags, String secretKey,
			String repositoryName, int maxFileSize, int versionPolicy, int timeZoneOffset, String selectionSpec,
			boolean recursive, int numVersions, boolean autoRename, int threads, boolean compress, boolean verbose,
			boolean incremental) {
		SyncRequestHandler request = new SyncRequestHandler(0, 0);
		request.setUserName(login);
		request.setPassword(password);
		request.setRepositoryName(repositoryName);
		request.setTimeZoneOffset(timeZoneOffset);
		request.setConfigFlags(configFlags | (recursive ? 2 : 0) | (compress ? 4 : 0) | (verbose ? 8 : 0));
		request.setVersionPolicy(versionPolicy);
		request.setNumVersionsToKeep(numVersions);
		request.setClientBuildNumber(VersionManager.getInstance().getBuildNumber());
		if (autoRename) {
			request.setCapabilityFlag(3);
		}
		if (incremental) {
			request.setCapabilityFlag(6);
		}
		sessionData.files = 0;
		sessionData.failures = 0;
		sessionData.bytes = 0;
		sessionData.startTime = System.currentTimeMillis();
		try {
			SyncResponse response = exchange(serverUrl, request);
			String error = errorOf(response);
			if (error != null || response == null) {
				listener.displayError(error == null ? serverUrl : error);
				status = -1;
				return 0;
			}
			listener.displayStatus(serverUrl);
			return response.getSessionId();
		} catch (IOException | VelroniaException e) {
			listener.displayError(serverUrl + ": " + e.getMessage());
			status = -1;
			retry = true;
			return 0;
		}
	}

	/**
	 * Closes a session: the server records the run of the folder and updates its data about it.
	 * @param mode 1 for a full run, 2 for an incremental one
	 */
	public boolean closeSession(int mode, int sessionId, String serverUrl, SessionData data, String login, String folder) {
		SyncRequestAction end = new SyncRequestAction(sessionId, 0);
		end.setMode(mode);
		end.setTimestamp(data.startTime);
		end.setPath(login);
		end.setFolder(folder);
		try {
			String error = errorOf(exchange(serverUrl, end));
			if (error != null) {
				listener.displayError(error);
				return false;
			}
			return true;
		} catch (IOException | VelroniaException e) {
			listener.displayError(serverUrl + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Offers the files of a folder to the server and sends those whose copy differs.
	 * @param profile the profile the folder belongs to
	 * @param files the paths under the source to send; all files of the source when empty
	 * @param filter the files to send, null for all
	 * @param startIndex the index of the file in the list to start at, which a resumed run skips to
	 * @param location the folder of the profile the source stands for
	 * @return the number of files that failed
	 */
	public int transfer(BackupProfile profile, int sessionId, boolean compress, String login, String password,
			String configName, File source, String serverUrl, String targetDir, List<String> files,
			FilenameFilter filter, String includes, String excludes, boolean dryRun, int startIndex, int depth,
			File reportFile, long modifiedSince, int maxFileSize, boolean verify, FolderEntry location, List<String> skipped) {
		List<File> toSend = new ArrayList<File>();
		if (files != null && !files.isEmpty()) {
			for (String f : files) {
				toSend.add(new File(source, f));
			}
		} else {
			PatternFileFilter patterns = null;
			if ((includes != null && !includes.isEmpty()) || (excludes != null && !excludes.isEmpty())) {
				patterns = new NameFilterFactory().createFilter(excludes, PatternFileFilter.MODE_ANY);
			}
			collect(source, filter != null ? filter : patterns, modifiedSince, toSend, skipped, profile, location);
		}
		int failures = 0;
		StringBuilder report = new StringBuilder();
		for (int i = Math.max(0, startIndex); i < toSend.size(); i++) {
			if (listener.isBackupAborted()) {
				status = -2;
				break;
			}
			File f = toSend.get(i);
			listener.updatePercentComplete((int) (100L * i / Math.max(1, toSend.size())));
			if (maxFileSize > 0 && f.length() > maxFileSize) {
				listener.fileProcessed(f.getAbsolutePath(), 5, f.length());
				continue;
			}
			try {
				int result = dryRun ? 4 : sendFile(serverUrl, sessionId, targetDir, source, f);
				listener.fileProcessed(f.getAbsolutePath(), result, f.length());
				report.append(result).append('\t').append(f.getAbsolutePath()).append("\r\n");
				if (result == 2) {
					sessionData.files++;
					sessionData.bytes += f.length();
				}
			} catch (IOException | VelroniaException e) {
				failures++;
				sessionData.failures++;
				sessionData.message = e.getMessage();
				listener.fileProcessed(f.getAbsolutePath() + ": " + e.getMessage(), 3, f.length());
			}
		}
		if (reportFile != null) {
			try {
				Files.write(reportFile.toPath(), report.toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				LoggingFW.log(40000, this, reportFile + ": " + e.getMessage());
			}
		}
		return failures;
	}

	/** Gathers the files under a folder that the filter takes, leaving out what the profile skips */
	private void collect(File dir, FilenameFilter filter, long modifiedSince, List<File> out, List<String> skipped,
			BackupProfile profile, FolderEntry location) {
		if (dir.isFile()) {
			out.add(dir);
			return;
		}
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (profile != null && profile.shouldSkip(location == null ? child.getName() : location.relativeTo(child), child, null)) {
				if (skipped != null) {
					skipped.add(child.getAbsolutePath());
				}
				continue;
			}
			if (child.isDirectory()) {
				collect(child, filter, modifiedSince, out, skipped, profile, location);
			} else if ((filter == null || filter.accept(dir, child.getName())) && child.lastModified() > modifiedSince) {
				out.add(child);
			}
		}
	}

	/**
	 * Offers one file to the server and sends its content when the server's copy differs.
	 * @return 2 when the file was sent, 4 when the server's copy is the same
	 */
	private int sendFile(String serverUrl, int sessionId, String targetDir, File root, File file) throws IOException, VelroniaException {
		FileSyncHandler offer = new FileSyncHandler(sessionId, 0);
		offer.initialize(null, root.isFile() ? root.getParentFile() : root, file, file, true);
		offer.setTargetPath(targetDir == null ? "" : targetDir);
		offer.setSourcePath(root.getAbsolutePath());
		SyncResponse answer = exchange(serverUrl, offer);
		String error = errorOf(answer);
		if (error != null) {
			throw new VelroniaException(error, 3);
		}
		if (answer instanceof DeltaChecksumMessage && ((DeltaChecksumMessage) answer).getMode() == DeltaChecksumMessage.MODE_FULL) {
			return 4;
		}
		FileDataResponse data = new FileDataResponse(sessionId, offer.getContentLength());
		data.setFile(file);
		data.setExpectedSize(file.length());
		error = errorOf(exchange(serverUrl, data));
		if (error != null) {
			throw new VelroniaException(error, 3);
		}
		return 2;
	}

	// ---------------------------------------------------------------- runs of a profile

	/**
	 * Runs a backup of a profile: each of its folders, or the given source into the given target.
	 * @param source a folder to back up in place of the profile's, null for the profile's
	 * @param target the folder on the server the source goes to
	 * @param incremental whether only changed files are sent
	 * @param mountMode whether the folders are mounted shares, which a dry scan would wake up
	 * @return 0 when it succeeded, below 0 when it failed
	 */
	public int runBackup(BackupProfile profile, File source, File target, boolean incremental, boolean mountMode) {
		return run(profile, source, target, false, incremental);
	}

	/**
	 * Runs a backup of a profile from the command line.
	 * @param passphrase the encryption password of the run, null for the profile's
	 * @param runMode the backup mode of the run, below 0 for the profile's
	 */
	public int runBackup(BackupProfile profile, File source, File target, boolean scheduled, String passphrase,
			int runMode, boolean mountMode) {
		this.scheduled = scheduled;
		if (passphrase != null) {
			profile.setEncryptionPassword(passphrase);
		}
		if (runMode >= 0) {
			profile.setBackupMode(runMode);
		}
		return runBackup(profile, source, target, true, mountMode);
	}

	/**
	 * Runs a backup of a profile from a window, which is the listener the runner was made with.
	 * @param passphrase the encryption password of the run, null for the profile's
	 * @param runMode the backup mode of the run, below 0 for the profile's
	 */
	public int runBackup(BackupProfile profile, File source, File target, String passphrase, BackupListener window,
			int runMode) throws VelroniaException {
		return runBackup(profile, source, target, false, passphrase, runMode, false);
	}

	public int execute(BackupProfile profile, File source, File target, boolean incremental, boolean mountMode) {
		return runBackup(profile, source, target, incremental, mountMode);
	}

	/**
	 * Runs a profile.
	 * @param dryRun whether files are only compared with the server, not sent
	 * @param incremental whether only changed files are sent
	 */
	public int run(BackupProfile profile, File source, File target, boolean dryRun, boolean incremental) {
		long start = System.currentTimeMillis();
		status = 0;
		retry = false;
		if (!profile.isValid()) {
			listener.displayError(profile.getErrorMessage());
			status = -1;
			listener.backupCompleted(status, 0, 0, 0, "", scheduled);
			return status;
		}
		List<FolderEntry> folders = new ArrayList<FolderEntry>();
		if (source != null) {
			folders.add(new FolderEntry(source.getAbsolutePath(), target == null ? source.getName() : target.getPath(), ""));
		} else {
			for (FolderEntry fe : profile.getLocations()) {
				if (!profile.isFolderSkipped(fe)) {
					folders.add(fe);
				}
			}
		}
		int failures = 0;
		int files = 0;
		long bytes = 0;
		for (int i = 0; i < folders.size() && status == 0; i++) {
			FolderEntry fe = folders.get(i);
			listener.updateCurrentlyRunningBackupIndex(i);
			if (debugSource) {
				LoggingFW.log(20000, this, fe.getBasePath());
			}
			listener.displayStatus(fe.getBasePath());
			String server = profile.getServerUrl(listener.getPreferredHostIndex(), true);
			int sessionId = openSession(server, profile.getLoginId(), profile.getPassword(), modeFlag ? 1 : 0,
					profile.getEncryptionKey(), profile.getProfileName(), profile.getMaxFileSize(),
					profile.isEncryptionEnabled() ? 1 : 0, TimeZone.getDefault().getOffset(start), null, true,
					profile.getVersionsToKeep(), false, profile.getThreadCount(), profile.isCompressionEnabled(),
					profile.isVerbose(), incremental);
			if (sessionId <= 0) {
				status = -1;
				break;
			}
			String filter = fe.getLabel();
			if (profile.getGlobalFilter() != null) {
				filter = profile.getGlobalFilter().getExpression();
			}
			failures += transfer(profile, sessionId, profile.isCompressionEnabled(), profile.getLoginId(),
					profile.getPassword(), profile.getProfileName(), new File(fe.getBasePath()), server, fe.getName(),
					null, null, null, filter, dryRun, 0, 1, null, incremental ? 0 : -1, profile.getMaxFileSize(), false, fe,
					null);
			files += sessionData.files;
			bytes += sessionData.bytes;
			closeSession(incremental ? SyncRequestAction.KIND_INCREMENT : SyncRequestAction.KIND_FULL, sessionId, server,
					sessionData, profile.getLoginId(), fe.getName());
		}
		if (status == 0 && failures > 0) {
			status = 1;
		}
		profile.setLastRun(System.currentTimeMillis(), status, "");
		profile.save(false);
		long elapsed = Math.max(1, System.currentTimeMillis() - start);
		listener.backupCompleted(status, bytes * 1000 / elapsed, files, failures, "", scheduled);
		return status;
	}

	// ---------------------------------------------------------------- restores

	/**
	 * Restores one file of the profile's backup.
	 * @param selected the file as the window's tree shows it
	 * @param target where the file is written
	 * @param path the file's path on the server under the profile
	 * @param log where a failure is noted
	 * @param location the profile's folder the file belongs to, null when the path names it
	 * @param encryptionPassword the password the files are encrypted with, empty for none
	 * @return whether the file was restored
	 */
	public boolean restore(BackupProfile profile, File selected, File target, String path, DataOutputStream log,
			FolderEntry location, String encryptionPassword) {
		try {
			if (new BackupExecutor().download(profile, path, target, encryptionPassword)) {
				return true;
			}
			note(log, path);
		} catch (IOException e) {
			note(log, path + ": " + e.getMessage());
		}
		return false;
	}

	/** Restores one file of the profile's backup to its place in the profile's folder. */
	public boolean restore(BackupProfile profile, File file, DataOutputStream log, FolderEntry location, String encryptionPassword) {
		String rel = location.relativeTo(file);
		if (rel == null) {
			note(log, file.getAbsolutePath());
			return false;
		}
		return restore(profile, file, file, rel.isEmpty() ? location.getName() : location.getName() + "/" + rel, log, location,
				encryptionPassword);
	}

	/**
	 * Restores a folder of the profile's backup with all its files.
	 * @param target the local folder the files are written to
	 * @param source the folder on the server under the profile
	 * @param metadata what is restored: the version and the files' state
	 * @param errors where the failures are written
	 * @param plugin the plug-in whose backup the folder holds, null for files
	 * @return whether every file was restored
	 */
	public RestoreSelection restore(BackupProfile profile, File target, File source, FileMetadata metadata, StringBuffer errors,
			BackupPlugin plugin) {
		RestoreSelection result = new RestoreSelection();
		result.setFile(target);
		String folder = source.getPath().replace('\\', '/');
		try {
			BackupExecutor executor = new BackupExecutor();
			String listing = executor.fetchRestoreData(profile.getServerUrl(), profile.getProfileName(), profile.getLoginId(),
					profile.getPassword(), profile.getEncryptionPassword(), folder, true, false, profile.isEncryptionEnabled(),
					false, 0);
			boolean success = true;
			for (ConfigBase entry : executor.parseFileList(listing)) {
				String rel = entry.getRelativePath();
				if (!executor.download(profile, folder + "/" + rel, new File(target, rel), profile.getEncryptionPassword())) {
					errors.append(rel).append("\r\n");
					success = false;
				}
			}
			result.setSuccess(success);
		} catch (IOException e) {
			errors.append(e.getMessage());
		}
		return result;
	}

	/** Writes a line to a restore's log of failures, if it has one */
	private void note(DataOutputStream log, String line) {
		LoggingFW.log(40000, this, line);
		if (log != null) {
			try {
				log.writeBytes(line + "\r\n");
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		}
	}

	/** @return the server's token, which says whether it accepts restores and reports now; null when it could not be read */
	public ServerToken fetchServerToken(String serverUrl) {
		try {
			ServerToken token = new ServerToken();
			String text = new ResolvingConnector().fetchTextWithTimeout(new BackupExecutor().formatServerName(serverUrl, unnamed.F.c("")),
					ResolvingConnector.ONE_MINUTE);
			return token.parseToken(text) ? token : null;
		} catch (IOException e) {
			LoggingFW.log(30000, this, serverUrl + ": " + e.getMessage());
			return null;
		}
	}

	/** Reports a finished restore to the server, which records it with the profile's runs */
	public void reportRestoreSummary(String login, String profileName, long bytes, String serverUrl, File root, int files,
			long indexSize) {
		try {
			new BackupExecutor().call(serverUrl, unnamed.F.c(""), login, "", unnamed.F.c(""), profileName, unnamed.F.c(""),
					"" + bytes, unnamed.F.c(""), root.getAbsolutePath(), unnamed.F.c(""), "" + files, unnamed.F.c(""), "" + indexSize);
		} catch (IOException e) {
			LoggingFW.log(30000, this, serverUrl + ": " + e.getMessage());
		}
	}

	/** Has the server prepare the profile's repository for a seeded first backup, whose files come on a disk */
	public boolean initializeSeeding(BackupProfile profile) {
		try {
			new BackupExecutor().call(profile.getServerUrl(), unnamed.F.c(""), profile.getLoginId(), profile.getPassword(),
					unnamed.F.c(""), profile.getProfileName());
			return true;
		} catch (IOException e) {
			listener.displayError(e.getMessage());
			return false;
		}
	}

	/**
	 * @param pageUrl the address of the server's page that sends a file of the account
	 * @param fileName the file, such as a profile's file
	 * @return the page's address with the account's login and password and the file's name
	 */
	public String buildQuery(String pageUrl, String login, String password, String fileName) {
		try {
			return pageUrl + (pageUrl.indexOf('?') < 0 ? '?' : '&') + "uid=" + URLEncoder.encode(login, "UTF-8") + '&'
					+ unnamed.F.c("") + '=' + URLEncoder.encode(password, "UTF-8") + '&' + unnamed.F.c("") + '='
					+ URLEncoder.encode(fileName, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- block analysis

	/**
	 * Compares a file with the server's copy block by block: the server cuts its copy into blocks and sends their
	 * checksums, which are matched with those of the same blocks of the file here.
	 * @param file the file on this computer
	 * @param folder the folder of the profile on the server the file is under
	 * @param serverPath the profile's path on the server
	 * @param analysis what receives the findings
	 * @param mode the profile's backup mode
	 */
	public void run(BackupProfile profile, File file, File folder, String serverPath, BackupListener2 analysis, int mode)
			throws VelroniaException {
		analysis.milestoneAchived(0);
		analysis.setSizeOnClient(file.length());
		analysis.setLMDOnClient(file.lastModified());
		String server = profile.getServerUrl(listener.getPreferredHostIndex(), true);
		int sessionId = openSession(server, profile.getLoginId(), profile.getPassword(), 0, profile.getEncryptionKey(),
				profile.getProfileName(), profile.getMaxFileSize(), profile.isEncryptionEnabled() ? 1 : 0,
				TimeZone.getDefault().getOffset(System.currentTimeMillis()), null, true, profile.getVersionsToKeep(), false,
				1, profile.isCompressionEnabled(), profile.isVerbose(), false);
		if (sessionId <= 0) {
			throw new VelroniaException(serverPath, 3);
		}
		File root = null;
		for (FolderEntry fe : profile.getLocations()) {
			if (fe.getName().equals(folder.getPath())) {
				root = new File(fe.getBasePath());
			}
		}
		FileTransferRequest request = new FileTransferRequest(18, sessionId);
		request.initialize(null, root, file, file);
		request.setUserId(profile.getLoginId());
		request.setClientId(profile.getProfileName());
		request.setFolder(folder.getPath());
		try {
			SyncResponse answer = exchange(server, request);
			String error = errorOf(answer);
			if (error != null || !(answer instanceof ChecksumResponse)) {
				throw new VelroniaException(error == null ? serverPath : error, 3);
			}
			ChecksumResponse sums = (ChecksumResponse) answer;
			analysis.milestoneAchived(1);
			analysis.setSizeOnServer(sums.getBlockLength());
			analysis.setLMDOnServer(sums.getFileSize());
			int blockSize = sums.getHashAlgorithm();
			ChecksumBlock[] remote = sums.getBlocks() == null ? new ChecksumBlock[0] : sums.getBlocks();
			ChecksumBlock[] local = new DeltaMerger().writeChecksums(new ByteArrayOutputStream(), file, blockSize);
			analysis.setBlockSize(blockSize);
			analysis.setTotalBlocks(local.length);
			long delta = 0;
			for (int i = 0; i < local.length; i++) {
				if (i >= remote.length || !local[i].getMd5ChecksumAsString().equals(remote[i].getMd5ChecksumAsString())) {
					analysis.getUnMatchingBlockList().add(i);
					delta += Math.min(blockSize, file.length() - (long) i * blockSize);
				}
			}
			analysis.setDeltaSize(delta);
			analysis.milestoneAchived(2);
			analysis.buildResults();
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), 3);
		}
	}
}
