package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.util.FileContentCache;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SyncManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Type 20: a client asks for the state of one file of its repository; the server answers with a
 * {@link FileInfoResponse} (size, modification time and, when the client sent a checksum, the file's checksum), or
 * with an error status when the client may not reach the file. The entry's fields are read as
 * {@link FileSyncHandler} reads them. Written from its caller, the response factory of {@link SyncResponse}.
 */
public class FileQueryRequest extends FileEntryBase {

	/** The checksum a client sends when it needs none back */
	private static final String NO_CHECKSUM = "NO_MD5_REQUIRED";

	public FileQueryRequest(int sessionId, long length) {
		this.sessionId = sessionId;
		this.contentLength = length;
	}

	@Override
	public int getCode() {
		return 20;
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	protected void parseBody(String body) {
	}

	@Override
	public void writeStatus(OutputStream out, int status, String message) {
	}

	@Override
	protected void writeBody(OutputStream os) throws IOException {
		writeString(os, targetPath == null ? "" : targetPath);
		writeString(os, parentPath == null ? "" : parentPath);
		writeString(os, relativeName == null ? "" : relativeName);
		writeString(os, absolutePath == null ? "" : absolutePath);
		writeString(os, sourcePath == null ? "" : sourcePath);
		writeLong(os, lastModified);
		writeLong(os, size);
		writeString(os, checksum == null ? "" : checksum);
	}

	@Override
	protected void readBody(InputStream is) throws VelroniaException, IOException {
		targetPath = readString(is, 1048576);
		parentPath = readString(is, 1048576);
		relativeName = readString(is, 1048576);
		absolutePath = readString(is, 1048576);
		sourcePath = readString(is, 1048576);
		lastModified = readLong(is);
		size = readLong(is);
		checksum = readString(is, 1048576);

		// Normalize the relative name unless the session reports the expected version
		if (!CommonUtil.EMPTY_TEXT.equals(SessionRegistry.getInstance().getSessionMessage(sessionId))) {
			relativeName = normalizePath(relativeName, 1);
		}
	}

	@Override
	public void serve(HttpServletRequest request, HttpServletResponse response, InputStream in, OutputStream out) throws IOException {
		SyncManager sm = SyncManagerFactory.createSyncManager();
		StringBuffer errorMessages = new StringBuffer();
		if (!sm.isAcceptable(targetPath, parentPath, sourcePath, absolutePath, relativeName, errorMessages)) {
			StatusResponse statusResponse = new StatusResponse(sessionId, contentLength);
			statusResponse.setStatusMessage(StatusResponse.ERROR, errorMessages.toString());
			statusResponse.writeTo(out);
			return;
		}

		SyncManager.SMFileType fileType = SyncManager.SMFileType.regular;
		SyncJob job = SessionRegistry.getInstance().expireSession(sessionId);
		if (job != null && job.isRecursive()) {
			fileType = SyncManager.SMFileType.dynamic;
		}

		File file = sm.getAbsoluteFile(targetPath, sourcePath, absolutePath, relativeName, fileType);
		if (file == null) {
			LoggingFW.log(40000, this, targetPath + "/" + sourcePath + "/" + absolutePath + "/" + relativeName);
			StatusResponse statusResponse = new StatusResponse(sessionId, contentLength);
			statusResponse.setStatusMessage(StatusResponse.ERROR, "");
			statusResponse.writeTo(out);
			return;
		}

		FileInfoResponse info = new FileInfoResponse(sessionId, 0);
		if (file.exists()) {
			info.setSize(file.length());
			info.setModifiedTime(file.lastModified());
			if (checksum != null && checksum.length() > 0 && !checksum.equals(NO_CHECKSUM)) {
				info.setChecksum(new FileContentCache().readFileCached(file));
			} else {
				info.setChecksum(NO_CHECKSUM);
			}
		}
		info.writeTo(out);
	}
}
