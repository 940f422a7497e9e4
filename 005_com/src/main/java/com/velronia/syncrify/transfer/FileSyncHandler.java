/*
 * Handles one file-sync request and decides how the receiving side answers it. readBody fills the
 * path, timestamp, size and checksum fields, and writeBody emits them in the same order. serve
 * checks authorization, file access and disk space, and registers a FileTransferState in
 * SessionRegistry. It then chooses a strategy. For an existing, non-small file with priority other
 * than 2, applyFileMetadata sets mode 1 or 3 and sendFile writes the DeltaChecksumMessage, plus
 * block checksums in mode 3, either inline or on a background thread into a temp file. Otherwise
 * mode 2 is used, and any existing file is copied or deleted first.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.util.FileContentCache;
import com.velronia.syncrify.util.FileTransferState;
import com.velronia.syncrify.util.FolderCacheEntry;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SyncManagerFactory;
import com.velronia.syncrify.util.SyncMode;
import com.velronia.syncrify.util.ThrottledAlertSender;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileSyncHandler extends FileEntryBase {

	private String threadName;
	private static final String DEFAULT_TEXT = "";

	/**
	 * Called only from receiveToTempFile; the temp file name embeds sessionId and contentLength.
	 */
	public File checkFreeSpace() {
		// Creates the temporary file that receives a transfer handled in the background
		return TempFileManager.getInstance().fileFor(unnamed.F.c("") + sessionId + "" + contentLength + unnamed.F.c(""), true);
	}

	/**
	 * Starts a plain, unjoined thread running receiveToTempFile; serve answers the client without
	 * waiting for it to finish.
	 */
	private void runInBackground(final File source, final SyncJob job, final DeltaChecksumMessage dcm, final FileTransferState fts) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				receiveToTempFile(source, job, dcm, fts);
			}
		};

		Thread thread = new Thread(r);
		thread.start();
	}

	@Override
	public void writeStatus(OutputStream out, int count, String errMessages) {
	}

	/**
	 * Every early rejection writes a StatusResponse (status 3 for refusal or failure, 2 for an
	 * unreadable or unwritable file) and returns without throwing.
	 */
	@Override
	public void serve(HttpServletRequest request, HttpServletResponse response, InputStream in, OutputStream out) throws IOException {

		if (request == null || in == null || out == null) {
			LoggingFW.log(40000, this, unnamed.F.c(""));
		}

		// Make sure the client is authorized to write
		SyncManager sm = SyncManagerFactory.createSyncManager();
		StringBuffer errorMessages = new StringBuffer();

		// isAcceptable appends its reasons to errorMessages, and they are sent back verbatim with
		// status 3.
		if (sm.isAcceptable(targetPath, parentPath, sourcePath, absolutePath, relativeName, errorMessages) == false) {
			StatusResponse statusResponse = new StatusResponse(sessionId, contentLength);
			statusResponse.setStatusMessage(3, errorMessages.toString());
			statusResponse.writeTo(out);
			return;
		}

		// Get the file reference
		SyncManager.SMFileType fileType = SyncManager.SMFileType.regular;
		// The job may be null here; when present, a recursive job makes the file resolve as the
		// dynamic type instead of regular.
		SyncJob job = SessionRegistry.getInstance().expireSession(sessionId);

		if (job != null) {
			fileType = job.isRecursive() ? SyncManager.SMFileType.dynamic : SyncManager.SMFileType.regular;
		}

		File file = sm.getAbsoluteFile(targetPath, sourcePath, absolutePath, relativeName, fileType);

		if (file == null) {
			LoggingFW.log(40000, this, unnamed.F.c("") + targetPath + unnamed.F.c("") + sourcePath + unnamed.F.c("") + absolutePath + unnamed.F.c("") + relativeName);
			StatusResponse statusResponse = new StatusResponse(sessionId, contentLength);
			statusResponse.setStatusMessage(3, "");
			statusResponse.writeTo(out);
			return;
		}

		// A file that does not exist yet passes; an existing one must be both readable and
		// writable.
		if (file.exists() && !(file.canRead() && file.canWrite())) {
			LoggingFW.log(40000, this, unnamed.F.c("") + absolutePath + "" + relativeName + unnamed.F.c("") + targetPath + unnamed.F.c("") + sourcePath + unnamed.F.c(""));
			StatusResponse statusResponse = new StatusResponse(sessionId, contentLength);
			statusResponse.setStatusMessage(2, "");
			statusResponse.writeTo(out);
			return;
		}

		if (LoggingFW.isDebugEnabled("")) {
			LoggingFW.log(10000, "", unnamed.F.c("") + file.getAbsolutePath() + unnamed.F.c("") + file.exists() + unnamed.F.c("") + file.length());
		}

		if (job != null) {
			job.setStatusMessage(unnamed.F.c(""), file.getAbsolutePath());
		}

		// Check available space
		try {
			// The target location is checked first, then a freshly created default temp file,
			// which is deleted only if both checks pass.
			checkDiskSpace(file, true);
			// Perform checks on the temp folder as well
			File tempFile = TempFileManager.getInstance().createDefaultTempFile();
			checkDiskSpace(tempFile, false);
			tempFile.delete();
		} catch (VelroniaException e) {
			// Set the sessionId and content length to default values
			StatusResponse statusResponse = new StatusResponse(0, 0);
			statusResponse.setStatusMessage(3, e.getMessage());
			statusResponse.writeTo(out);

			// Error code 2 from the space check additionally triggers a throttled quota report for
			// targetPath.
			if (e.getErrorCode() == 2) {
				ThrottledAlertSender.getInstance().sendQuotaReport(targetPath);
			}

			LoggingFW.log(40000, "", unnamed.F.c("") + e.getMessage());
			return;
		}

		if (LoggingFW.isDebugEnabled("")) {
			LoggingFW.log(10000, "", unnamed.F.c("") + getSessionId2() + unnamed.F.c("") + file.getAbsolutePath());
		}

		DeltaChecksumMessage dcm = new DeltaChecksumMessage(sessionId, contentLength);
		FileTransferState fileTransferState = new FileTransferState(sessionId);
		fileTransferState.setFile(file);
		fileTransferState.setSourceName(sourcePath);
		fileTransferState.setChecksum(targetPath);
		fileTransferState.setBytesDone(adjustBytes(lastModified, 1));

		// The state is registered before any data is written, so it is already in the registry
		// while a background thread is still filling it.
		SessionRegistry.getInstance().recordFileUpdate(sessionId, getSessionId2(), contentLength, fileTransferState);

		if (job.hasCurrentDir(false) || job.isRecursive()) {

			// Build up the folder cache here
			String relativePath;
			// The folder cache keeps the parent part of relativeName, e.g. "a/b/c.txt" gives "a/b"
			// and "c.txt" gives "".
			File relativeFile = new File(relativeName);

			if (relativeFile.getParentFile() == null) {
				relativePath = "";
			} else {
				relativePath = relativeFile.getParentFile().getPath();
			}

			// Recursive jobs add the entry directly; other jobs queue it as a pending item.
			FolderCacheEntry fce = new FolderCacheEntry(absolutePath, relativePath, -1, job.getBackupName(), job.isRecursive());
			if (job.isRecursive()){
				job.addEntry(fce);
			} else {
				job.addPendingItem(fce);
			}
		}

		// Decide the strategy
		boolean isSmallFile = size > 0 &&
				size < CommonUtil.parseIntOr(System.getProperty("", unnamed.F.c("")), 4096);

		// isSmallFile needs a positive size below a threshold parsed with a fallback of 4096, so
		// size 1000 is small and size 0 is not. The delta path needs an existing file, a priority
		// other than 2 and a file that is not small.
		if (file.exists() && job.getPriority() != 2 && !isSmallFile) {

			// The limit is in megabytes: with the default 250, only files over 1048576 × 250 =
			// 262,144,000 bytes qualify, and only if the job's error level exceeds 600.
			int maxBackgroundSize = AppConfig.getInstance().getIntValue(unnamed.F.c(""), 250);
			if (job != null && job.getErrorLevel() > 600 && file.length() > 1048576L * maxBackgroundSize) {

				TransferResponse fileResponseMessage = new TransferResponse(sessionId, contentLength);
				// The reply carries a false flag and request type 2, this handler's code.
				fileResponseMessage.setFlag(false);
				fileResponseMessage.setRequestType(this.getCode());

				fileResponseMessage.setContent(unnamed.F.c("") + file.getName() + unnamed.F.c(""));
				fileTransferState.setActive(true);

				LoggingFW.log(10000, "", unnamed.F.c(""));

				runInBackground(file, job, dcm, fileTransferState);

				LoggingFW.log(10000, "", unnamed.F.c(""));
				CommonUtil.sleepQuietly(1000); // Allow the other thread a little time to catch up

				// Send the response; the file is handled in the background thread
				fileResponseMessage.writeTo(out);
				// Flushed before returning so the client gets the reply while the background
				// thread keeps working.
				out.flush();
				return;

			} else {
				try {
					if (LoggingFW.isDebugEnabled("")) {
						LoggingFW.log(10000, "", unnamed.F.c(""));
					}

					// applyFileMetadata sets the mode that sendFile then branches on, so it must
					// run first.
					applyFileMetadata(file, job, dcm);
					sendFile(out, file, job, dcm, fileTransferState);

					if (LoggingFW.isDebugEnabled("")) {
						LoggingFW.log(10000, "", unnamed.F.c("") + file.getName() + unnamed.F.c("") + dcm.getMode() + unnamed.F.c("") + dcm.getBlockSize() + unnamed.F.c("") + dcm.getLength() + unnamed.F.c("") + ((dcm.computeVersion() == null) ? unnamed.F.c("") : dcm.computeVersion()));
					}
				} catch (IOException e) {
					// A socket failure wrapped as the cause is logged with the cause's message;
					// either way the IOException is rethrown to the caller.
					if (e.getCause() != null && e.getCause() instanceof SocketException) {
						LoggingFW.log(40000, this, unnamed.F.c("") + sessionId + unnamed.F.c("") + file.getAbsolutePath() + unnamed.F.c("") + e.getCause().getMessage());
					} else {
						LoggingFW.log(40000, this, unnamed.F.c("") + sessionId + unnamed.F.c("") + file.getAbsolutePath() + unnamed.F.c("") + e.getMessage());
					}
					throw e;
				}

				return;
			}

		}

		if (LoggingFW.isDebugEnabled("")) {
			if (job.getPriority() == 2) {
				LoggingFW.log(10000, "", unnamed.F.c("") + file.getAbsolutePath());
			} else {
				LoggingFW.log(10000, "", file.getAbsolutePath() + unnamed.F.c(""));
			}
		}

		// Reached when the file is missing, the priority is 2 or the file is small, so the delta
		// steps are skipped.
		dcm.setMode(2);

		if (file.exists() && (job.getPriority() == 2 || isSmallFile)) {
			// With retries pending, the existing file is copied to a name with a unique suffix
			// instead of being deleted; a failed copy is deleted and only warned about.
			if (job.getRetryCount() > 0) {
				// Keep a copy of the existing file
				File newFile = new File(file.getParentFile(), file.getName() + "" + CommonUtil.generateUniqueId());
				boolean isSuccess = FileSystemProbe.createOperations().copyFile(file, newFile);
				fileTransferState.setTempFile(newFile);

				if (!isSuccess) {
					LoggingFW.log(30000, this, unnamed.F.c("") + file);
					newFile.delete();
				}

			} else if (file.delete() == false) { // Delete the file silently
				LoggingFW.log(30000, this, unnamed.F.c("") + file.getAbsolutePath() + unnamed.F.c(""));
			}

		}

		// Passing a null state is allowed here because in mode 2 sendFile touches the state in
		// neither of its branches.
		sendFile(out, file, job, dcm, null);

		if (LoggingFW.isDebugEnabled("")) {
			LoggingFW.log(10000, "", unnamed.F.c("") + file.getName() + unnamed.F.c("") + dcm.getMode() + unnamed.F.c("") + dcm.getBlockSize() + unnamed.F.c("") + dcm.getLength() + unnamed.F.c("") + ((dcm.computeVersion() == null) ? unnamed.F.c("") : dcm.computeVersion()));
		}
	}

	@Override
	public int getCode() {
		return 2;
	}

	/**
	 * From SyncMode 2 upward the header is the current thread's name; below that it is the value
	 * stored by parseBody, or "" if none arrived.
	 */
	@Override
	protected String getHeaderText() {

		if (SyncMode.getInstance().getMode() >= 2) {
			return Thread.currentThread().getName();
		}

		return (threadName == null) ? "" : threadName;
	}

	/**
	 * Runs on the background thread and writes the checksum message into a buffered temp file
	 * instead of the response. An IOException deletes the partial temp file, and in both outcomes
	 * the state is then marked inactive.
	 */
	private void receiveToTempFile(File file, SyncJob job, DeltaChecksumMessage dcm, FileTransferState fileTransferState) {
		// Writes the transfer data for the file into a temporary file
		File tempFile = null;
		BufferedOutputStream bo = null;

		try {

			tempFile = checkFreeSpace();
			FileOutputStream fo = new FileOutputStream(tempFile);
			bo = new BufferedOutputStream(fo);

			LoggingFW.log(10000, "", unnamed.F.c("") + file + unnamed.F.c("") + tempFile.getAbsolutePath());

			applyFileMetadata(file, job, dcm);
			sendFile(bo, file, job, dcm, fileTransferState);

			// Closing flushes the buffer, so the size logged next reflects all written bytes.
			bo.close();

			LoggingFW.log(10000, "", unnamed.F.c("") + CommonUtil.formatSize(tempFile.length()));

		} catch (IOException e) {
			if (tempFile != null) {
				tempFile.delete();
			}

			LoggingFW.log(40000, this, unnamed.F.c("") + file + unnamed.F.c("") + e.getMessage());
		}

		LoggingFW.log(10000, "", unnamed.F.c("") + file.getAbsolutePath());

		fileTransferState.setActive(false);
	}

	/**
	 * Writes the DeltaChecksumMessage header and, in mode 3 only, the block checksums. Modes 0 and
	 * 1 mark the state complete, which needs a non-null state, and mode 2 writes just the header.
	 */
	private void sendFile(OutputStream out, File file, SyncJob job, DeltaChecksumMessage dcm, FileTransferState fileTransferState) throws IOException {
		if (dcm.getMode() == 1 || dcm.getMode() == 0) {
			LoggingFW.log(10000, this, file.getName() + unnamed.F.c(""));
			if (fileTransferState != null) {
				fileTransferState.setComplete(true);
			}
		}

		DeltaMerger dm = new DeltaMerger();
		int blockSize = 0;

		if (job == null) {
			LoggingFW.log(10000, this, unnamed.F.c(""));
		}

		if (job != null) {
			job.setStatusMessage(unnamed.F.c(""), file.getAbsolutePath());
		}

		// A changed file is updated using checksums, which need a block size
		if (dcm.getMode() == 3) {
			// The block size comes from the sender's size and the local length; it stays 0 in
			// every other mode, and it must be set before dcm.writeTo so the header carries it.
			blockSize = dm.chooseChunkSize(size, file.length());
			dcm.setBlockSize(blockSize);
		}

		dcm.writeTo(out);

		if (job != null) {
			job.setLastResult(unnamed.F.c("") + file.getName());
		}
		long startTime = System.currentTimeMillis();

		if (dcm.getMode() == 3) {
			// The state records the peer's checksum, the block size and the result of
			// writeChecksums for this transfer.
			fileTransferState.setDescription(checksum);
			fileTransferState.setStatus(blockSize);
			fileTransferState.setChecksumBlocks(dm.writeChecksums(out, file, blockSize));
		}

		// The timed interval starts after the header is written, so it covers only checksum
		// writing.
		String message = CommonUtil.formatDuration(System.currentTimeMillis() - startTime);
		if (job != null) {
			job.setStatusMessage(unnamed.F.c("") + message + unnamed.F.c(""), file.getAbsolutePath());
		}
	}

	@Override
	protected void parseBody(String vStr) {
		// The raw header text is kept as threadName for getHeaderText.
		threadName = vStr;
	}

	private String getSessionId2(){
		// Setting 0 with a "" default serves as the second key passed to recordFileUpdate.
		return getSettingOrDefault(0, "");
	}

	@Override
	protected void readBody(InputStream is) throws VelroniaException, IOException {
		// The field order and types must match writeBody exactly: five strings, two longs, then
		// the checksum string, with each string read using the limit 1048576.
		targetPath = readString(is, 1048576);
		parentPath = readString(is, 1048576);
		relativeName = readString(is, 1048576);
		absolutePath = readString(is, 1048576);
		sourcePath = readString(is, 1048576);
		lastModified = readLong(is);
		size = readLong(is);
		checksum = readString(is, 1048576);

		String version = SessionRegistry.getInstance().getSessionMessage(sessionId);

		// Normalize the relative name unless the session reports the expected version
		if (!CommonUtil.EMPTY_TEXT.equals(version)) {
			// A null session message also differs from CommonUtil.EMPTY_TEXT, so it triggers
			// normalization too.
			relativeName = normalizePath(relativeName, 1);
		}

		// A negative timestamp is only warned about and is still used afterwards.
		if (lastModified < 0) {
			LoggingFW.log(30000, this, unnamed.F.c("") + lastModified + unnamed.F.c("") + size + unnamed.F.c("") + absolutePath + unnamed.F.c("") + relativeName);
		}

		if (checksum == null) {
			// A missing checksum becomes a fixed placeholder, which later takes part in the
			// signature comparison in applyFileMetadata.
			checksum = "0000000000000000000";
			LoggingFW.log(30000, this, unnamed.F.c("") + lastModified + unnamed.F.c("") + size + unnamed.F.c("") + absolutePath + unnamed.F.c("") + relativeName);
		}

		// Runs last, once every field has been read.
		checkSession();
	}

	/**
	 * Compares the locally cached signature with the peer's checksum to pick the mode. For
	 * example, "abc" against "abc" gives mode 1 and the local timestamp is updated, while "abc"
	 * against "abd" gives mode 3. It also removes the session from the registry and copies the
	 * local length and signature into dcm.
	 */
	private void applyFileMetadata(File file, SyncJob job, DeltaChecksumMessage dcm) {

		job.setStatusMessage(unnamed.F.c(""), file.getAbsolutePath());
		FileContentCache hp = new FileContentCache();
		String signature = hp.readFileCached(file);

		SessionRegistry.getInstance().removeSession(sessionId);

		// A null signature also yields mode 1, but only with a warning and no timestamp change.
		if (signature == null || signature.equals(checksum) == true) {
			dcm.setMode(1);

			if (signature == null) {
				LoggingFW.log(30000, this, unnamed.F.c("") + file);
			} else {
				if (LoggingFW.isDebugEnabled("")) {
					LoggingFW.log(10000, "", unnamed.F.c("") + file.getAbsolutePath() + unnamed.F.c("") + CommonUtil.formatTime(file.lastModified()) + unnamed.F.c("") + CommonUtil.formatTime(lastModified));
				}

				file.setLastModified(adjustBytes(lastModified, 1));
			}
		} else {
			dcm.setMode(3);

			// The job's file total grows only when absolutePath is null or empty.
			if (absolutePath == null || absolutePath.length() == 0) {
				job.incrementTotalFiles();
			}
		}
		dcm.setLength(file.length());
		dcm.setSignature((signature == null) ? "" : signature);
	}

	/**
	 * Only the session id and content length are set here; every other field comes from readBody.
	 */
	public FileSyncHandler(int sessionId, long length) {
		this.sessionId = sessionId;
		this.contentLength = length;

	}

	/**
	 * Each null string field is logged and replaced in place with "", so the handler itself is
	 * changed by writing. The order mirrors readBody.
	 */
	@Override
	public void writeBody(OutputStream out) throws IOException {

		if (targetPath == null) {
			LoggingFW.log(30000, this, unnamed.F.c(""));
			targetPath = "";
		}

		if (parentPath == null) {
			LoggingFW.log(30000, this, unnamed.F.c(""));
			parentPath = "";
		}

		if (relativeName == null) {
			LoggingFW.log(30000, this, unnamed.F.c(""));
			relativeName = "";
		}

		if (absolutePath == null) {
			LoggingFW.log(30000, this, unnamed.F.c(""));
			absolutePath = "";
		}

		if (sourcePath == null) {
			LoggingFW.log(30000, this, unnamed.F.c(""));
			sourcePath = "";
		}

		if (checksum == null) {
			LoggingFW.log(30000, this, unnamed.F.c(""));
			checksum = "";
		}

		writeString(out, targetPath);
		writeString(out, parentPath);
		writeString(out, relativeName);
		writeString(out, absolutePath);
		writeString(out, sourcePath);
		writeLong(out, lastModified);
		writeLong(out, size);
		writeString(out, checksum);

		// The negative-timestamp check happens after writing, so it only warns and does not stop
		// the value being sent.
		if (lastModified < 0) {
			LoggingFW.log(30000, this, unnamed.F.c("") + lastModified + unnamed.F.c("") + size + unnamed.F.c("") + absolutePath + unnamed.F.c("") + relativeName);
		}
	}
}
