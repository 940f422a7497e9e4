/*
 * Handles a client's request to check one file on the server. readBody parses the paths, key,
 * timestamps, size and MD5 request. service then asks a SyncManager whether the request is
 * acceptable and resolves it to a File. It answers with either a TextResponse2 error or a
 * FileStatusResponse describing that file. writeBody emits the same fields in the same order
 * readBody reads them, so the two must change together.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.util.FileContentCache;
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

public class FileCheckResponse extends FileEntry {

	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	public void writeEntry(OutputStream out, int pi, String pl) {

	}

	@Override
	public int getRevision() {
		return 20;
	}

	/**
	 * The jobId is kept in timestamp, and service passes it on as the job id of every reply it
	 * builds.
	 */
	public FileCheckResponse(int handle, long jobId) {
		this.clientId = handle;
		this.timestamp = jobId;
	}

	@Override
	protected void writeBody(OutputStream os) throws IOException {
 
		// Each null string field is logged and replaced by "invalid" before anything is written.
		// This changes the object itself and keeps null away from writeString.
		if (this.remotePath == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			this.remotePath = "invalid";
		}
		if (this.alias == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			this.alias = "invalid";
		}

		if (this.relativePath == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			this.relativePath = "invalid";
		}

		if (this.key == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			this.key = "invalid";
		}

		if (this.rootPath == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			this.rootPath = "invalid";
		}
		
		if (this.md5 == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			this.md5 = "invalid";
		}		
		this.writeString(os, remotePath);
		this.writeString(os, alias);
		this.writeString(os, relativePath);
		this.writeString(os, key);
		this.writeString(os, rootPath);
		// The two longs sit between rootPath and md5, the same position where readBody reads them
		// with readContentLength.
		this.writeLong(os, lastModified);
		this.writeLong(os, size);
		this.writeString(os, md5);
	}

	@Override
	protected void readBody(InputStream is) throws VelroniaException, IOException {
		
		this.remotePath = this.readString(is, 1048576);
		this.alias = this.readString(is, 1048576);

		this.relativePath = this.readString(is, 1048576);

		this.key = this.readString(is, 1048576);

		this.rootPath = this.readString(is, 1048576);

		this.lastModified = this.readContentLength(is);
		this.size = this.readContentLength(is);
		this.md5 = this.readString(is, 1048576);

		// The job name is looked up by clientId. For any job other than FileUtil.LOCAL_TYPE,
		// convertSeparators with argument 1 rewrites the relative path before service uses it.
		String job = JobRegistry.getInstance().getJobName(clientId);

		if (!FileUtil.LOCAL_TYPE.equals(job)) {
			this.relativePath = convertSeparators(this.relativePath, 1);
		}
	}

	@Override
	protected void setDetail(String line) {
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response, InputStream is, OutputStream os) throws IOException {

		if (request == null || is == null || os == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}

		SyncManager syncManager = SyncManagerFactory.createSyncManager();

		// Approve the request.

		StringBuffer stringBuffer = new StringBuffer();
		// isAcceptable writes its rejection reason into the StringBuffer. On rejection that text
		// goes back in a TextResponse2 with result 3, and no file lookup happens.
		if (!syncManager.isAcceptable(remotePath, alias, rootPath, key, relativePath, stringBuffer)) {
			TextResponse2 textResponse2 = new TextResponse2(clientId, timestamp);
			textResponse2.setResult(3, stringBuffer.toString());
			textResponse2.writeHeader(os);
			return;
		}

		SyncTaskStatus jobStatus = null;
		// The lookup defaults to regular; only an active job for this clientId that is a dry run
		// switches it to dynamic.
		SyncManager.SMFileType type = SyncManager.SMFileType.regular;
		if ((jobStatus = JobRegistry.getInstance().getActiveJob(clientId)) != null) {
			type = jobStatus.isDryRun() ? SyncManager.SMFileType.dynamic : SyncManager.SMFileType.regular;
		}

		File file;
		// A null file means the request could not be mapped to a path. The client gets a generic
		// result-3 message, while the path parts go to the log.
		if ((file = syncManager.getAbsoluteFile(remotePath, rootPath, key, relativePath, type)) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + remotePath + StringDecoder.decode("") + rootPath + StringDecoder.decode("") + key + StringDecoder.decode("") + relativePath);

			TextResponse2 textResponse2 = new TextResponse2(clientId, timestamp);
			textResponse2.setResult(3, "Internal server error occurred. Check the logs on the server for more details.");
			textResponse2.writeHeader(os);
			return;
		}

		FileStatusResponse fsr = new FileStatusResponse(clientId, timestamp);

		// When the file does not exist, the reply keeps zero for both longs and a null md5.
		// FileStatusResponse writes that md5 as an empty string.
		if (file.exists()) {
			fsr.setSize(file.lastModified());
			fsr.setModTime(file.length());

			// Hashing runs only when the client sent a non-empty md5 other than "NO_MD5_REQUIRED".
			// For example, an empty md5 makes the reply carry "NO_MD5_REQUIRED" without reading
			// the file's content.
			if (md5.length() > 0 && !md5.equals("NO_MD5_REQUIRED")) {
				FileContentCache fcc = new FileContentCache();
				fsr.setMd5(fcc.readFileCached(file));
			} else {
				fsr.setMd5("NO_MD5_REQUIRED");
			}

		}
		fsr.writeHeader(os);
	}
}
