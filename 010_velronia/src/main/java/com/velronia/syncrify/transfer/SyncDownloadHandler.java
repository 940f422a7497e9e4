/*
 * Serves a download request for one synchronized file. readBody fills the request fields, and
 * service then checks access through a SyncManager, resolves the server file, checks that it is
 * readable and that disk space is available, and registers a ChecksumFileInfo with the
 * JobRegistry. For an existing file that needs patching, it writes a RewriteState header, followed
 * by block checksums when the server digest differs from the request checksum. Very large files in
 * a high job mode are instead written to a temp file on a background thread, while the client
 * receives a TransferRequest. In all other cases the existing file is moved aside or deleted, and
 * a type 2 header is sent.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.BlockChecksumCalculator;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.SyncTaskStatus;
import com.velronia.syncrify.util.SyncFolderRecord;
import com.velronia.syncrify.util.FileContentCache;
import com.velronia.syncrify.util.RunMode;
import com.velronia.syncrify.util.ChecksumFileInfo;
import com.velronia.syncrify.util.NotificationMailer;
import com.velronia.syncrify.util.SyncManagerFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Handles a download request: reads the request fields, checks access to the
 * requested file and sends either the whole file or its block checksums back.
 */
public class SyncDownloadHandler extends FileEntry {
	private static final String EMPTY = "";
	/**
	 * Holds the text given to setDetail; getHeaderText returns it only while the run mode is below
	 * 2.
	 */
	private String th;
	/**
	 * The same tag is used as the job file key in updateJobFile and in a debug log line in
	 * service.
	 */
	private String buildLocalTag() { return getLocalizedText(0, EMPTY); }

	/**
	 * clientId and timestamp key the JobRegistry lookups, name the temp file and go into every
	 * response header this handler writes.
	 */
	public SyncDownloadHandler(int clientId, long timestamp) {
		this.clientId = clientId;
		this.timestamp = timestamp;
	}

	@Override
	protected String getHeaderText() {
		if (RunMode.getInstance().getMode() >= 2) {
			// Use the thread name when the run mode is 2 or higher
			return Thread.currentThread().getName();
		} else {
			if (th == null) {
				return EMPTY;
			} else {
				return th; // To set this, setDetail() was called
			}
		}
	}
	
	/**
	 * Starts an unjoined thread, so the caller returns while transferToTempFile is still using the
	 * same rs and ci objects.
	 */
	private void runInBackground(final File f, final SyncTaskStatus jobInfo, final RewriteState rs, final ChecksumFileInfo ci) {
		Runnable r = new Runnable() { @Override public void run() { transferToTempFile(f, jobInfo, rs, ci); } };
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * Sets rs type 3 (send block checksums) when a cached digest exists and differs from the
	 * request checksum. Otherwise it sets type 1. For example, digest "abc" against checksum "abd"
	 * gives type 3, while a null or equal digest gives type 1. The current total is counted only
	 * when basePath is empty.
	 */
	private void checkFileState(File f, SyncTaskStatus jobInfo, RewriteState rs) {
		jobInfo.setDetailsWithPrefix(StringDecoder.decode(""), f.getAbsolutePath());
		String digest = new FileContentCache().readFileCached(f);
		
		// Touch this job so that it is not considered dead while the file is processed
		JobRegistry.getInstance().touchJob(clientId);
		if (digest != null && !digest.equals(checksum)) {
			rs.setType(3);
			if (basePath == null || basePath.length() == 0) {
				jobInfo.incrementCurrentTotal();
			}
		} else {
			rs.setType(1);
			if (digest == null) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + f);
			} else {
				if (LoggingFW.isDebugEnabled(EMPTY)) {
                    LoggingFW.log(10000, EMPTY, StringDecoder.decode("") +f.getAbsolutePath() +StringDecoder.decode("") + FileUtil.formatDate(f.lastModified()) +StringDecoder.decode("") + FileUtil.formatDate(lastModified));
                }

				// The contents already match, so only the modification time is aligned to the
				// request's lastModified, using the same adjustOffset that service stores in the
				// queue record.
				f.setLastModified(adjustOffset(lastModified, 1));
			}
		}
		// File size and digest are copied into rs here, so they are available when writeFileTo
		// writes the header; a null digest is sent as EMPTY.
		rs.setFileSize(f.length());
		rs.setChecksum(digest == null ? EMPTY : digest);
	}
	/**
	 * The name combines clientId and timestamp, so each request gets its own temp file name.
	 */
	public File createTempFile() {
		return TempFileManager.getInstance().createNamedFile(StringDecoder.decode("") + clientId + EMPTY + timestamp + StringDecoder.decode(""), true);
	}
	/**
	 * Writes the rs header and, for type 3, streams block checksums of f after it. ci must be
	 * non-null whenever the type is 3, which is why the type 2 call in service passes null.
	 */
	private void writeFileTo(OutputStream out, File f, SyncTaskStatus jobInfo, RewriteState rs, ChecksumFileInfo ci) throws IOException {
		// Types 0 and 1 mean the client will take the file as it is, so the queue record is
		// flagged as changed.
		if (rs.getType() == 1 || rs.getType() == 0) {
			LoggingFW.log(10000, this, f.getName() + StringDecoder.decode(""));

			// Mark the flag in the file info queue file that this file has changed
			if (ci != null) {
				ci.setChanged(true);
			}
		}

		BlockChecksumCalculator sm = new BlockChecksumCalculator();
		int blockSize = 0;
		if (jobInfo == null) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
		}
		if (jobInfo != null) {
			jobInfo.setDetailsWithPrefix(StringDecoder.decode(""), f.getAbsolutePath());
		}
		// The block size comes from the request size and the local length, and it is stored in rs
		// before writeHeader runs.
		if (rs.getType() == 3) {
			blockSize = sm.computeReadChunkSize(this.size, f.length());
			rs.setBlockSize(blockSize);
		}

		rs.writeHeader(out);
		if (jobInfo != null) {
			jobInfo.setDetails(StringDecoder.decode("")+f.getName());
		}
		// Times only the checksum pass; for other types the reported duration is close to zero.
		long d = System.currentTimeMillis();
		if (rs.getType() == 3) {
			// Store the expected checksum and block size in the queue record, then send the block checksums
			ci.setChecksum(checksum);
			ci.setRetryCount(blockSize);
			ci.setRetryCount(sm.computeBlockChecksums(out, f, blockSize));
		}
		String txt = FileUtil.formatDuration(System.currentTimeMillis() - d);
		if (jobInfo != null) {
			jobInfo.setDetailsWithPrefix(StringDecoder.decode("") + txt +StringDecoder.decode(""), f.getAbsolutePath());
		}
	}

	/**
	 * Writes the request fields in wire order.
	 */
	@Override
	public void writeBody(OutputStream out) throws IOException {
		// Replace null fields with empty strings before writing
		if (userName == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			userName = "";
		}
		if (password == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			password = "";
		}
		if (relativePath == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			relativePath = "";
		}
		if (basePath == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			basePath = "";
		}
		if (projectName == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			projectName = "";
		}
		if (checksum == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			checksum = "";
		}
		// Field order must match readBody exactly: five strings, lastModified, size, then
		// checksum.
		writeString(out, userName);
		writeString(out, password);
		writeString(out, relativePath);
		writeString(out, basePath);
		writeString(out, projectName);
		writeLong(out, lastModified);
		writeLong(out, size);
		writeString(out, checksum);
		// A negative lastModified is still sent; it is only logged.
		if (lastModified < 0) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + lastModified +StringDecoder.decode("") +size +StringDecoder.decode("") +basePath +StringDecoder.decode("") +relativePath);
		}
	}

	/**
	 * Reads the request fields in wire order.
	 */
	@Override
	protected void readBody(InputStream in) throws VelroniaException, IOException {
		// Each string read is capped by the 1048576 limit passed to readString, and the order
		// mirrors writeBody.
		userName = readString(in, 1048576);
		password = readString(in, 1048576);
		relativePath = readString(in, 1048576);
		basePath = readString(in, 1048576);
		projectName = readString(in, 1048576);
		// Both long fields are read with readContentLength.
		lastModified = readContentLength(in);
		size = readContentLength(in);
		checksum = readString(in, 1048576);

		// Convert the path separators unless the job name for this client is unset
		String jobDesc = JobRegistry.getInstance().getJobName(clientId);
		// Separators are converted unless the registry reports FileUtil.UNSET_VALUE for this
		// client's job.
		if (!FileUtil.UNSET_VALUE.equals(jobDesc)) {
			relativePath = convertSeparators(relativePath, 1);
		}
		
		if (lastModified < 0) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + lastModified +StringDecoder.decode("") +size +StringDecoder.decode("") +basePath +StringDecoder.decode("") +relativePath);
		}
		// A missing checksum is replaced by a zero checksum
		if (checksum == null) {
			checksum = "0000000000000000000";
			LoggingFW.log(30000, this, StringDecoder.decode("") + lastModified +StringDecoder.decode("") +size +StringDecoder.decode("") +basePath +StringDecoder.decode("") +relativePath);
		}
		// Runs only after every field has been parsed.
		ensureSession();
	}
	@Override
	protected void setDetail(String detail) {
		// The stored value is later returned by getHeaderText.
		th = detail;
	}

	/**
	 * Repeats the synchronous check-and-write sequence into a temp file. If an IOException occurs,
	 * the partial temp file is deleted and the error is logged. ci.setVerified(false) runs in both
	 * cases, clearing the flag that service set before starting the thread.
	 */
	private void transferToTempFile(File f, SyncTaskStatus jobInfo, RewriteState rs, ChecksumFileInfo ci) {
		File tmp = null;
		try {
			tmp = createTempFile();
			FileOutputStream fos = new FileOutputStream(tmp);
			BufferedOutputStream out = new BufferedOutputStream(fos);
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") +f +StringDecoder.decode("") +tmp.getAbsolutePath());
			checkFileState(f, jobInfo, rs);
			writeFileTo(out, f, jobInfo, rs, ci);
			out.close();
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + FileUtil.formatSize(tmp.length()));
		} catch (IOException e) {
			if (tmp != null) {
				tmp.delete();
			}
			LoggingFW.log(40000, this, StringDecoder.decode("") + f + StringDecoder.decode("")+ e.getMessage());
		}

		// Turn off checksum queue verification
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("") +f.getAbsolutePath());
		ci.setVerified(false);
	}
	@Override
	protected int getRevision() {
		// Also passed as the mode of the TransferRequest sent for background transfers.
		return 2;
	}

	@Override
	public void writeEntry(OutputStream outputStream, int errorCode, String errorMessage) {
		
	}
	
	@Override
	public void service(HttpServletRequest req, HttpServletResponse res, InputStream in, OutputStream out) throws IOException {
		if (req == null || in == null || out == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}

		SyncManager sm = SyncManagerFactory.createSyncManager();

		// Check if the user has access to the requested path
		StringBuffer sb = new StringBuffer();
		// isAcceptable fills sb with its reason, and that reason becomes the message of the result
		// 3 response.
		if (!sm.isAcceptable(userName, password, projectName, basePath, relativePath, sb)) {
			TextResponse2 tr = new TextResponse2(clientId, timestamp);
			tr.setResult(3, sb.toString());
			tr.writeHeader(out);
			return;
		}

		// A dry run of the active job uses the dynamic copy of the file, otherwise the regular one
		SyncManager.SMFileType purpose = SyncManager.SMFileType.regular;

		// Check if there is a job running at the moment
		SyncTaskStatus jobInfo = JobRegistry.getInstance().getActiveJob(clientId);
		if (jobInfo != null) { // An active job is registered for this Client Id
			purpose = jobInfo.isDryRun() ? SyncManager.SMFileType.dynamic : SyncManager.SMFileType.regular;
		}
		File f = null;
		// When no file can be resolved, the response is result 3 with an empty message.
		if ((f = sm.getAbsoluteFile(userName, projectName, basePath, relativePath, purpose)) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + userName + StringDecoder.decode("") + projectName + StringDecoder.decode("") + basePath + StringDecoder.decode("") + relativePath);
			TextResponse2 tr = new TextResponse2(clientId, timestamp);
			tr.setResult(3, EMPTY);
			tr.writeHeader(out);
			return;
		}

		// Check if the server side file is not locked
		if (f.exists()) {
			// Only an existing file is checked; a missing file passes on to be created. An
			// existing file that is not both readable and writable is answered with result 2.
			if (!f.canRead() || !f.canWrite()) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+ basePath + EMPTY + relativePath + StringDecoder.decode("") +userName+ StringDecoder.decode("") +projectName+ StringDecoder.decode(""));
				TextResponse2 tr = new TextResponse2(clientId, timestamp);
				tr.setResult(2, EMPTY);
				tr.writeHeader(out);
				return;
			}
		}

		if (LoggingFW.isDebugEnabled(EMPTY)) {
            LoggingFW.log(10000, EMPTY, StringDecoder.decode("") +f.getAbsolutePath() +StringDecoder.decode("") +f.exists() +StringDecoder.decode("") +f.length());
        }
		if (jobInfo != null) {
			jobInfo.setDetailsWithPrefix(StringDecoder.decode(""), f.getAbsolutePath());
		}
		File tmp = null;
		try {
			// The temp file is created only to test space in the temp location and is deleted at
			// once. A VelroniaException with error code 2 also sends a report to the user, and
			// that error response uses client id 0 and timestamp 0.
			checkDiskSpace(f, true); // Check if there is enough space for the file
			tmp = TempFileManager.getInstance().createDefaultTempFile();
			checkDiskSpace(tmp, false); // Check if there is enough space in the temp destination
			tmp.delete();
		} catch (VelroniaException e) {
			TextResponse2 err = new TextResponse2(0, 0L);
			err.setResult(3, e.getMessage());
			err.writeHeader(out);

			if (e.getErrorCode() == 2) {
				NotificationMailer.getInstance().sendUserReport(userName);
			}
			LoggingFW.log(40000, EMPTY, StringDecoder.decode("") + e.getMessage());
			return;
		}
		if (LoggingFW.isDebugEnabled(EMPTY)) {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + buildLocalTag() +StringDecoder.decode("") + f.getAbsolutePath());
		}
		RewriteState rs = new RewriteState(clientId, timestamp);

		// Register the file with the job so that its result can be recorded later
		ChecksumFileInfo ci = new ChecksumFileInfo(clientId);
		ci.setTargetFile(f);
		ci.setDigest(projectName);
		ci.setRelativePath(userName);
		// Uses the same adjustOffset(lastModified, 1) value that checkFileState writes to the
		// file.
		ci.setSequence(adjustOffset(lastModified, 1));
		// The record is registered before any response is written, so the job can see it even if
		// the transfer fails.
		JobRegistry.getInstance().updateJobFile(clientId, buildLocalTag(), timestamp, ci);

		// Add the parent folder of the file to the job's records or exclusions
		if (jobInfo.isPathReady(false) || jobInfo.isDryRun()) {
			// The parent folder comes from relativePath: "a/b.txt" gives "a", and "b.txt" has no
			// parent and gives "". Dry runs add it as a record; otherwise it is added as an
			// exclusion.
			File ff = new File(relativePath);
			String par = null;
			if (ff.getParentFile() == null) {
				par = "";
			} else {
				par = ff.getParentFile().getPath();
			}

			SyncFolderRecord sfr = new SyncFolderRecord(basePath, par, -1L, jobInfo.getDescription(), jobInfo.isDryRun());
			if (jobInfo.isDryRun()) {
				jobInfo.addRecord(sfr);
			} else {
				jobInfo.addExcluded(sfr);
			}
		}

		// Files smaller than the configured threshold are replaced as a whole instead of being patched
		boolean goAhead = false;
		// goAhead stays false when size is zero. With the default threshold of 4096, a size of
		// 1000 sets goAhead to true and a size of 5000 leaves it false.
		if (this.size > 0) {
			int chunk = FileUtil.parseOrDefault(System.getProperty("", StringDecoder.decode("")), 4096);
			if (this.size < chunk) {
				goAhead = true;
			} else {
				goAhead = false;
			}
		}

		// The patch path runs only for an existing file, a job exit code other than 2 and a size
		// that is not below the threshold.
		if (f.exists() && jobInfo.getExitCode() != 2 && !goAhead) {
			// t is in mebibytes (default 250). With t = 250, a file above 262,144,000 bytes in a
			// job mode above 600 takes the background path.
			int t = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 250);
			if (jobInfo != null && jobInfo.getMode() > 600 && f.length() > (1048576L * t)) { // Threshold exceeded
				TransferRequest tr = new TransferRequest(this.clientId, this.timestamp);
				tr.setActive(false);
				tr.setMode(this.getRevision());
				tr.setPayload(StringDecoder.decode("") + f.getName() +StringDecoder.decode(""));
				// Set before the thread starts; transferToTempFile clears it when it finishes.
				ci.setVerified(true);
				LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
				runInBackground(f, jobInfo, rs, ci); // Start downloading asynchronously
				LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
				FileUtil.pauseMillis(1000); // This will give some time for the other thread to start.
				// The client receives an inactive TransferRequest instead of the checksums, which
				// go to the temp file.
				tr.writeHeader(out);
				out.flush();
				return;
			} else {
				try {
					if (LoggingFW.isDebugEnabled(EMPTY)) {
						LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
					}
					checkFileState(f, jobInfo, rs);
					writeFileTo(out, f, jobInfo, rs, ci);

					// The normal synchronous case ends here; the rest of this block only logs.
					if (!LoggingFW.isDebugEnabled(EMPTY)) {
						return;
					}

					LoggingFW.log(10000, EMPTY, StringDecoder.decode("") +f.getName() +StringDecoder.decode("") +rs.getType() +StringDecoder.decode("") +rs.getBuildVersion() +StringDecoder.decode("") +rs.getFileSize() +StringDecoder.decode("") + (rs.getChecksum() == null ? StringDecoder.decode("") : rs.getChecksum()));
					return;
				} catch (IOException enhanced) {
					// When the cause is a SocketException its message is logged; in both cases the
					// exception is rethrown to the caller.
					if (enhanced.getCause() != null && enhanced.getCause() instanceof SocketException) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + clientId +StringDecoder.decode("") +f.getAbsolutePath() +StringDecoder.decode("") +enhanced.getCause().getMessage());
					} else {
						LoggingFW.log(40000, this, StringDecoder.decode("") + clientId +StringDecoder.decode("") +f.getAbsolutePath() +StringDecoder.decode("") +enhanced.getMessage());
					}

					throw enhanced;
				}
			}
		} else {
			if (LoggingFW.isDebugEnabled(EMPTY)) {
				if (jobInfo.getExitCode() == 2) {
					LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + f.getAbsolutePath());
				} else {
					LoggingFW.log(10000, EMPTY, f.getAbsolutePath() +StringDecoder.decode(""));
				}
			}
		}
		// Reached when the file is missing, when the job exit code is 2 or when goAhead is set;
		// type 2 tells the client to send the whole file.
		rs.setType(2);
		if (f.exists() && (jobInfo.getExitCode() == 2 || goAhead)) {
			// With a positive depth the old file is kept under a timestamp-suffixed name and
			// recorded in ci. If the move fails, that target is deleted. With no depth, the file
			// is simply deleted.
			if (jobInfo.getDepth() > 0) {
				// Move the existing file aside under a new name instead of deleting it
				File tt = new File(f.getParentFile(), f.getName() + EMPTY + FileUtil.getTimestampSuffix());
				boolean b = FileInfoTool.createDefault().moveFile(f, tt, true);
				ci.setTempFile(tt);
				if (!b) {
					LoggingFW.log(30000, this, StringDecoder.decode("") +f);
					tt.delete(); // We will ignore the return value for this
				}
			} else {
				boolean b = f.delete();
				if (!b) {
					LoggingFW.log(30000, this, StringDecoder.decode("") +f.getAbsolutePath() + StringDecoder.decode(""));
				}
			}
		}

		// Passing null for ci is fine here, because type 2 skips both the changed flag and the
		// checksum step.
		writeFileTo(out, f, jobInfo, rs, null);
		if (LoggingFW.isDebugEnabled(EMPTY)) {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") +f.getName() +StringDecoder.decode("") +rs.getType() +StringDecoder.decode("") +rs.getBuildVersion() +StringDecoder.decode("") +rs.getFileSize() +StringDecoder.decode("") + (rs.getChecksum() == null ? StringDecoder.decode("") : rs.getChecksum()));
		}
	}
}
