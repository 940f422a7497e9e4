/*
 * Carries one file's metadata: user id, account name, relative path, checksum, source path,
 * modification time and size. On the sending side, initFromFiles fills the path, checksum, time
 * and size before writeBody sends all seven fields; readBody reads them back in the same order. On
 * the server, service checks the request with SyncManager, resolves the stored file (dynamic
 * storage during a dry-run job) and answers with a ChecksumResponse holding size, modification
 * time and chunk size, followed at once by the block checksums of that file.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.synamerge.DeltaSyncEngine;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.SyncManagerFactory;
import com.velronia.syncrify.util.SyncTaskStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Carries the metadata of a file. The server answers with the block checksums
 * of its own copy of the file.
 */
public class FileMetadata extends ProtocolResponse {

	private String userId;
	private String accountName;

	private String relativePath;
	private String checksum;
	private String sourcePath;
	private long lastModified;
	private long fileSize;

	@Override
	protected void readBody(InputStream instream) throws VelroniaException, IOException {
		// Order must match writeBody exactly; each string is capped at 1048576 and the two longs
		// are read by readContentLength.
		userId = readString(instream, 1048576);
		accountName = readString(instream, 1048576);
		relativePath = readString(instream, 1048576);
		checksum = readString(instream, 1048576);
		sourcePath = readString(instream, 1048576);
		lastModified = readContentLength(instream);
		fileSize = readContentLength(instream);
	}

	@Override
	public int getRevision() {
		return 18;
	}

	@Override
	protected void setDetail(String detail) {
	}

	@Override
	protected void writeBody(OutputStream outstream) throws IOException {
		this.writeString(outstream, userId);
		this.writeString(outstream, accountName);
		this.writeString(outstream, relativePath);
		this.writeString(outstream, checksum);
		this.writeString(outstream, sourcePath);
		this.writeLong(outstream, lastModified);
		this.writeLong(outstream, fileSize);
	}

	/**
	 * Sets the relativePath, checksum, lastModified and fileSize of this entry.
	 * When no checksum is passed, it is computed from the given files.
	 */
	public void initFromFiles(String checksum, File sourceFolder, File targetFilePath, File localTmpFile) {
		// Derives the path relative to the folder; e.g. folder /data and file /data/a/b.txt give
		// "a/b.txt", the +1 skipping the separator after the folder path, which is not skipped for
		// a root folder.
		if (sourceFolder == null) {
			this.relativePath = targetFilePath.getName();
		} else if (FileUtil.isRootFolder(sourceFolder)) {
			this.relativePath = targetFilePath.getAbsolutePath().substring(sourceFolder.getAbsolutePath().length());
		} else if (sourceFolder.equals(targetFilePath)) {
			this.relativePath = targetFilePath.getName();
		} else {
			this.relativePath = targetFilePath.getAbsolutePath().substring(sourceFolder.getAbsolutePath().length() + 1);
		}
		this.relativePath = FileUtil.replace(this.relativePath, StringDecoder.decode(""), "", true);
		// Without a given checksum, fileLabel(sourceFolder, targetFilePath) supplies the value.
		if (checksum == null) {
			this.checksum = fileLabel(sourceFolder, targetFilePath);
		} else {
			this.checksum = checksum;
		}
		// A missing target gets the current time.
		if (targetFilePath.exists()) {
			this.lastModified = targetFilePath.lastModified();
		} else {
			this.lastModified = System.currentTimeMillis();
		}
		// A time of zero or less is replaced by now, written back to the target file and logged at
		// level 30000.
		if (this.lastModified <= 0) {
			this.lastModified = System.currentTimeMillis();
			targetFilePath.setLastModified(this.lastModified);
			LoggingFW.log(30000, this, StringDecoder.decode("") + targetFilePath.getAbsolutePath() + StringDecoder.decode(""));
		}
		// The size comes from localTmpFile, not from the target file.
		this.fileSize = localTmpFile.length();
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp, InputStream instream, OutputStream outstream) throws IOException {
		// These nulls are only logged; execution continues.
		if (req == null || instream == null || outstream == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}

		SyncManager sm = SyncManagerFactory.createSyncManager();
		StringBuffer msg = new StringBuffer();
		// Rejection sends result 3 with SyncManager's message and skips file resolution.
		if (!sm.isAcceptable(this.userId, this.accountName, this.sourcePath, this.checksum, this.relativePath, msg)) {
			TextResponse2 ar = new TextResponse2(clientId, timestamp);
			ar.setResult(3, msg.toString());
			ar.send(outstream);
			return;
		}

		// Dynamic storage during a dry-run job; regular otherwise, including when no job is
		// active.
		SyncManager.SMFileType storageType = SyncManager.SMFileType.regular;
		SyncTaskStatus task = JobRegistry.getInstance().getActiveJob(clientId);
		if (task != null) {
			if (task.isDryRun()) {
				storageType = SyncManager.SMFileType.dynamic;
			} else {
				storageType = SyncManager.SMFileType.regular;
			}
		}
		File file = sm.getAbsoluteFile(userId, this.sourcePath, this.checksum, this.relativePath, storageType);
		// A null or missing file is logged with the four identifiers and answered with result 3
		// and an empty message.
		if (file == null || !file.exists()) {
			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.decode("")).append(userId)
							.append(StringDecoder.decode("")).append(this.sourcePath)
							.append(StringDecoder.decode("")).append(this.checksum)
							.append(StringDecoder.decode("")).append(this.relativePath).toString());

			TextResponse2 ar = new TextResponse2(clientId, timestamp);
			ar.setResult(3, "");
			ar.send(outstream);
			return;
		}

		ChecksumResponse cr = new ChecksumResponse(clientId, timestamp);
		cr.setSize(file.length());
		cr.setModTime(file.lastModified());

		DeltaSyncEngine dse = new DeltaSyncEngine();
		// The chunk size is computed from the client's declared size and the server file's length,
		// then sent as the response code so both sides use the same block size.
		int readChunkSize = dse.computeReadChunkSize(this.fileSize, file.length());
		cr.setCode(readChunkSize);
		// The header goes out first; computeBlockChecksums then writes the checksums straight onto
		// the same stream after it.
		cr.send(outstream);
		dse.computeBlockChecksums(outstream, file, readChunkSize);
	}

	@Override
	public void writeEntry(OutputStream os, int mode, String param) {
		// Always throws, so this message never takes the writeEntry path.
		throw new RuntimeException(StringDecoder.decode(""));
	}

	public FileMetadata(int clientId, long timestamp) {
		super(clientId, timestamp);
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getAccountName() {
		return this.accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}
}
