/*
 * Carries a file transfer step in a sync session. writeBody sends a timestamp, a size, an optional
 * modified time, a revision, then a content length and the file's bytes. readBody parses the same
 * layout, but skips fields that older clients do not send. It copies the numbers onto the session
 * found by sessionId. When content follows, readBody saves it to a temporary archive and unzips
 * it. processFiles then archives each extracted file as a backup log and stores the resulting path
 * as the session's tag.
 */
package com.velronia.syncrify.transfer;

import com.velronia.syncrify.util.SyncJob;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ArchiveUtils;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.BackupReporter;
import com.velronia.syncrify.util.SessionRegistry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class FileTransferMessage extends SyncResponse {

	private static final String EMPTY_TEXT_C = "";
	protected long timestamp;
	protected File file;
	protected long size;
	protected long modifiedTime;
	protected int revision;

	public FileTransferMessage(int i, long length) {
		super(i, length);
	}

	/**
	 * Returns the file field: either the file given to setFile or the temporary archive that
	 * readBody created.
	 */
	public File checkFreeSpace() {
		return file;
	}

	@Override
	protected String getHeaderText() {
		return EMPTY_TEXT_C;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public void serve(HttpServletRequest req, HttpServletResponse resp, InputStream is, OutputStream os) throws IOException {
		// Ignores the request and replies with a TextAction built from this message's session id
		// and content length.
		TextAction action = new TextAction(sessionId, contentLength);
		action.setContent(EMPTY_TEXT_C);
		action.writeTo(os);
	}

	@Override
	protected void writeBody(OutputStream os) throws IOException {
		writeLong(os, timestamp);
		writeLong(os, size);
		// -1 marks an absent modified time, which readBody also assigns for clients below version
		// 795.
		if (modifiedTime != -1) {
			writeLong(os, modifiedTime);
		}
		writeInt(os, revision);

		// Do not write file content if there is no file
		if (size == 0 || file == null) { 
			writeLong(os, 0);
			return;
		} else if (file.exists() == false) {
			writeLong(os, 0);
			LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_TEXT_C) + file.getAbsolutePath() + StringDecoder.xorDecode(EMPTY_TEXT_C));
			return;
		} else {
			writeLong(os, file.length());
		}
		
		writeFileContent(os);
	}

	/**
	 * Read the protocol assuming the caller uncompressed the stream
	 */
	@Override
	protected void readBody(InputStream is) throws VelroniaException, IOException {
		timestamp = readLong(is);
		size = readLong(is);

		// Example: with clientVersion 700, modifiedTime becomes -1 without a read, and revision is
		// read because 700 is at least 626.
		if (clientVersion < 795) {
			modifiedTime = -1;
		} else {
			modifiedTime = readLong(is);
		}

		if (clientVersion < 626) {
			revision = -1;
		} else {
			revision = readInt(is);
		}

		LoggingFW.log(10000, EMPTY_TEXT_C, StringDecoder.xorDecode(EMPTY_TEXT_C) + revision);
		long length = readLong(is);
		LoggingFW.log(10000, EMPTY_TEXT_C, StringDecoder.xorDecode(EMPTY_TEXT_C) + length);

		// The session is looked up again in processFiles; here it only takes the revision, size
		// (cast to int) and modified time.
		SyncJob session = SessionRegistry.getInstance().expireSession(sessionId);
		if (session == null) {
			// getCode returns 25 in this class, so the warning is logged for a missing session
			// unless a subclass overrides getCode.
			if (getCode() == 25) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode(EMPTY_TEXT_C) + sessionId);
			}
		} else {
			session.setErrorCount(revision);
			session.setTotalFiles((int) size);
			session.setModifiedTime(modifiedTime);
		}

		if (length > 0) {
			file = TempFileManager.getInstance().createTempFile(StringDecoder.xorDecode(EMPTY_TEXT_C), true, StringDecoder.xorDecode(EMPTY_TEXT_C));
			OutputStream bos = new BufferedOutputStream(new FileOutputStream(file));

			// Only archives below 50 MB are read and extracted
			if (length < 52428800L) {
				// The int cast cannot overflow here, because length is below the 50 MB limit.
				copyStream(is, bos, (int) length, 0);
				bos.close();
				List<String> listOfFiles = new ArrayList<String>();
				// Entries are extracted next to the temporary archive, and their paths are
				// collected in listOfFiles for processFiles.
				ArchiveUtils.unzipMatching(file.getAbsolutePath(), file.getParentFile().getAbsolutePath() + CommonUtil.SEPARATOR, (String) null, listOfFiles);
				processFiles(listOfFiles);
			}
			// The temporary archive is deleted in both branches; the extracted files are handled
			// in processFiles.
			file.delete();
			return;
		}

		// Reached only when the body carries no content.
		LoggingFW.log(10000, EMPTY_TEXT_C, StringDecoder.xorDecode(EMPTY_TEXT_C));
	}

	@Override
	protected void parseBody(String body) {
	}

	protected void writeFileContent(OutputStream os) {
		try {
			LoggingFW.log(10000, EMPTY_TEXT_C, StringDecoder.xorDecode(EMPTY_TEXT_C) + file.length() + StringDecoder.xorDecode(EMPTY_TEXT_C));
			CommonUtil.copyToStream(file, os);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_TEXT_C) + e.getMessage());
		}
	}

	@Override
	public void writeStatus(OutputStream os, int code, String status) {
	}

	public int computeVersion() {
		return revision;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setTimestamp(long timeStamp) {
		this.timestamp = timeStamp;
	}

	public void setFile(File file) {
		this.file = file;
	}
	
	@Override
	public int getCode() {
		return 25;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	protected void processFiles(List<String> files) {
		SyncJob session = SessionRegistry.getInstance().expireSession(sessionId);
		// Without a session, the extracted files are left in place.
		if (session == null) {
			return;
		}

		// Any count other than one is logged as a warning, but every file is still processed.
		if (files.size() != 1) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode(EMPTY_TEXT_C) + files.size());
		}

		File brLogFile; 
		for (int i = 0; i < files.size(); i++) {
			brLogFile = new File(files.get(i)); 
			
			// Each extracted log is archived and the resulting path is stored on the session.
			String zippedBackupReportPath = BackupReporter.getInstance().archiveBackupLog(brLogFile, session.getServerName(), session.getCurrentDir(), System.currentTimeMillis() - session.getLastBackupTime());
			// Each pass overwrites the tag, so with several files only the last archived path
			// remains.
			session.setTag(zippedBackupReportPath);
	
			brLogFile.delete();	
		}
		
	}
}
