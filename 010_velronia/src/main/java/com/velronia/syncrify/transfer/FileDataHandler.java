/*
 * Receives one chunk of file content for a client's running job and appends it to that job's
 * target file. readBody must run before service: it reads the 8-byte length, looks up the job file
 * in JobRegistry, appends the bytes and leaves state, message and responseCode for service to
 * report. When no job file matches, the body is still consumed and an error result is prepared. A
 * separate path, through writeEntry and acceptsRequest, goes through writeFile: it appends a
 * stored version file to the target, deletes that version file and sets the target's modification
 * time.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ChecksumFileInfo;
import com.velronia.syncrify.util.FeatureFlags;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.RunMode;
import com.velronia.syncrify.util.SyncTaskStatus;
import com.velronia.syncrify.util.VersionedFileStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Receives file content from the client and appends it to the target file of
 * the running job.
 */
public class FileDataHandler extends ProtocolResponse {

	/**
	 * Byte count declared in the body header; writeBody sends it back, and readBody compares it
	 * with bytesWritten to decide success.
	 */
	private long totalLength = 0;
	private String label;
	private long bytesWritten;
	/**
	 * Of these states readBody sets only WRITING, DONE and FAILED; service treats every state
	 * other than DONE as an error.
	 */
	public static final int STATUS_NEW = 1;
	public static final int STATUS_WRITING = 2;
	public static final int STATUS_DONE = 3;
	public static final int STATUS_FAILED = 4;
	/**
	 * Stays NEW when readBody finds no job file, so service then takes the error branch with
	 * responseCode 2.
	 */
	private int state = STATUS_NEW;
	private String message;
	/**
	 * Result code for TextResponse2; set to 2 on a short read or a missing job file, otherwise
	 * left at 0.
	 */
	private int responseCode;

	@Override
	public int getRevision() {
		return 7;
	}

	public void setTotalLength(long totalLength) {
		this.totalLength = totalLength;
	}

	// <LENGTH_CONTENT:8bytes[CONTENT LENGTH IN BYTES]>
	@Override
	protected void readBody(InputStream instream) throws VelroniaException, IOException {
		this.totalLength = readContentLength(instream);

		// The lookup is keyed by client id, the resolved path and this message's timestamp; a null
		// result sends the body to the drain branch below.
		ChecksumFileInfo cfi = JobRegistry.getInstance().findJobFile(clientId, this.resolvePath(), this.timestamp, true);
		if (cfi != null) {
			// Runs before the append, so it sees the target's length and modification time from
			// before this chunk.
			restoreTimestamp(cfi);

			cfi.ensureParentDirectory();
			checkDiskSpace(cfi.getTargetFile(), true);
			// Captured before the append so recordProgress gets both lengths; e.g. 1000 bytes
			// before and 4096 appended gives 1000 and 5096.
			long oldLength = cfi.getTargetFile().length();
			// Append mode, so each chunk extends the existing target instead of replacing it.
			FileOutputStream fos = new FileOutputStream(cfi.getTargetFile(), true);
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			this.bytesWritten = 0;
			this.state = STATUS_WRITING;
			// Copies one byte at a time up to totalLength; at end of stream it logs and stops, so
			// bytesWritten ends up below totalLength.
			for (int i = 0; i < totalLength; i++) {
				int ch = instream.read();
				if (ch == -1) {
					LoggingFW.log(30000, this, StringDecoder.decode(""));
					break;
				}
				bos.write(ch);
				this.bytesWritten++;
			}
			// Closing the buffered stream first flushes it, so the length read just below includes
			// this chunk.
			bos.close();
			fos.close();
			recordProgress(oldLength, cfi.getTargetFile().length());
			// After every chunk the target's modification time is set to the job file's sequence
			// value.
			cfi.getTargetFile().setLastModified(cfi.getSequence());
			JobRegistry.getInstance().setJobBytes(clientId, this.bytesWritten);
			// E.g. totalLength 4096 with the stream ending after 3000 bytes gives FAILED,
			// responseCode 2 and a message carrying both numbers.
			if (this.bytesWritten == totalLength) {
				this.message = totalLength + StringDecoder.decode("");
				this.state = STATUS_DONE;
			} else {
				this.message = StringDecoder.decode("") + totalLength + StringDecoder.decode("") + this.bytesWritten;
				this.state = STATUS_FAILED;
				this.responseCode = 2;
			}
		} else {
			// With no job file the body is still read off the stream so that later reads do not
			// start inside it; copyTo takes an int, so this is done only for lengths below
			// Integer.MAX_VALUE.
			if (totalLength < Integer.MAX_VALUE) {
				this.copyTo(instream, (int) totalLength);
			}
			this.message = "";
			LoggingFW.log(30000, this, StringDecoder.decode("") + this.timestamp);
			this.responseCode = 2;
		}
	}

	@Override
	protected void writeBody(OutputStream outstream) throws IOException {
		this.writeLong(outstream, totalLength);
	}

	/**
	 * When the job has progress and the target file is not empty, creates an
	 * empty next version of the target file that keeps the target's
	 * modification time.
	 * 
	 * @param cfi
	 *            the job file whose target file is checked
	 */
	private void restoreTimestamp(ChecksumFileInfo cfi) {
		// Acts only when the job already has progress and the target is non-empty; otherwise
		// nothing is created.
		if (JobRegistry.getInstance().getJobProgress(clientId) > 0) {
			if (cfi.getTargetFile().length() > 0) {
				long timestamp = cfi.getTargetFile().lastModified();
				VersionedFileStore vfs = new VersionedFileStore();
				File partialFile = vfs.createNextVersion(cfi.getTargetFile(), 0);
				FileUtil.writeBytes(partialFile, "".getBytes());
				// The new version gets the target's modification time that was read before it was
				// created.
				partialFile.setLastModified(timestamp);
			}
		}
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp, InputStream instream, OutputStream outstream) throws IOException {
		if (this.state == STATUS_DONE) {
			TextResponse tr = new TextResponse(clientId, timestamp);
			tr.setMessage(this.message.toString());
			tr.send(outstream);
			// The job event with code 4 is recorded only on a complete chunk.
			JobRegistry.getInstance().recordEvent(clientId, this.resolvePath(), 4);
		} else {
			TextResponse2 ar = new TextResponse2(clientId, timestamp);
			ar.setResult(this.responseCode, this.message.toString());
			ar.send(outstream);
		}
	}

	/**
	 * Returns false when no job file matches or any IOException occurs; true after the version
	 * file has been appended, counted, deleted and the date set.
	 */
	private boolean writeFile(int mode, boolean updateFileDate, String key) {
		SyncTaskStatus task;

		ChecksumFileInfo cfi = JobRegistry.getInstance().findJobFile(clientId, key, timestamp, true);
		if (cfi == null) {
			return false;
		}

		if ((task = JobRegistry.getInstance().getActiveJob(clientId)) != null) {
			task.setDetailsWithPrefix(StringDecoder.decode(""), cfi.getTargetFile().getAbsolutePath());
		}

		FileOutputStream fos = null;
		BufferedOutputStream os = null;
		try {
			// In mode 1, restoreTimestamp runs first; if feature flag 3 is on, the thrown
			// IOException lands in the catch below, so the call returns false before the target is
			// opened.
			if (mode == 1) {
				restoreTimestamp(cfi);
				if (FeatureFlags.getInstance().isEnabled(3)) {
					throw new IOException(StringDecoder.decode(""));
				}
			}

			fos = new FileOutputStream(cfi.getTargetFile(), true);
			os = new BufferedOutputStream(fos);

			// The version file is chosen by this timestamp and getRevision(), which is 7; its
			// length is read before the delete below, since after deletion it would no longer be
			// there to measure.
			FileUtil.copyFile(cfi.getVersionFile(timestamp, getRevision()), os);
			os.close();
			fos.close();

			JobRegistry.getInstance().setJobBytes(clientId, cfi.getVersionFile(timestamp, getRevision()).length());

			cfi.getVersionFile(timestamp, getRevision()).delete();

			// writeEntry passes true and acceptsRequest passes false; e.g. a sequence of
			// 1000000000 gives 913600000 on the false branch.
			if (updateFileDate) {
				cfi.getTargetFile().setLastModified(cfi.getSequence());
			} else {
				// one day earlier than the sequence
				cfi.getTargetFile().setLastModified(cfi.getSequence() - 86400000L);
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		} finally {
			// Closes again in every case, including after an exception; failures in these second
			// closes are ignored.
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException ignore) {
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ignore) {
			}
		}
		return true;
	}

	@Override
	public void writeEntry(OutputStream os, int mode, String key) {
		boolean ret;

		// Checked here as well as in writeFile so a missing job file gets its own error response
		// before any write is tried.
		ChecksumFileInfo cfi = JobRegistry.getInstance().findJobFile(clientId, key, timestamp, true);
		if (cfi == null) {
			TextResponse2 errResponse = new TextResponse2(clientId, timestamp);
			errResponse.setResult(2, StringDecoder.decode(""));
			try {
				errResponse.send(os);
			} catch (IOException e) {
				LoggingFW.log(40000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
			return;
		}

		ret = writeFile(mode, true, key);
		if (ret) {
			TextResponse tr = new TextResponse(clientId, timestamp);
			tr.setMessage(StringDecoder.decode(""));
			try {
				tr.send(os);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		} else {
			TextResponse2 errResponse = new TextResponse2(clientId, timestamp);
			errResponse.setResult(2, new StringBuilder(StringDecoder.decode("")).append(cfi.getTargetFile().getName()).toString());
			try {
				errResponse.send(os);
			} catch (IOException e) {
				LoggingFW.log(40000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}

		if (cfi != null) {
			logFileStatus(cfi.getTargetFile(), appendData, 2);
		}

		// The event with code 1 is recorded whether the write succeeded or failed.
		JobRegistry.getInstance().recordEvent(clientId, key, 1);
	}

	@Override
	protected void setDetail(String detail) {
		this.label = detail;
	}

	@Override
	protected String getHeaderText() {
		String threadInfo = "";
		// Uses the thread name when the run mode is 2 or higher, else the label from setDetail,
		// else an empty string.
		if (RunMode.getInstance().getMode() >= 2) {
			threadInfo = Thread.currentThread().getName();
		} else if (label != null) {
			threadInfo = this.label;
		}
		return threadInfo;
	}

	@Override
	public boolean acceptsRequest(int mode, String key) {
		// Performs the whole write, with updateFileDate false; the boolean reports whether it
		// succeeded.
		return writeFile(mode, false, key);
	}

	public FileDataHandler(int clientId, long timestamp) {
		super(clientId, timestamp);
	}

	private String resolvePath() {
		// Key used for the job lookups in readBody and service.
		return getLocalizedText(0, "");
	}

	public long getTotalLength() {
		return totalLength;
	}
}
