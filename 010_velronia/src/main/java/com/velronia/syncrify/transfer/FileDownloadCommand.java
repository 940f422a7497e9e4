/*
 * Copies a file that already exists on the server to another server location and carries the
 * request fields over the protocol. readBody and writeBody serialize seven strings plus an
 * optional modification time. service resolves source and target through a SyncManager, optionally
 * checks the source checksum and that the target is absent, copies, and answers with one
 * TextResponse or TextResponse2. Every failure, including any Throwable, ends in sendError instead
 * of leaving service as an exception.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.util.FileContentCache;
import com.velronia.syncrify.util.SyncManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class FileDownloadCommand extends ProtocolResponse {
	private String userName, expectedMd5;
	private String remotePath, localPath;
	private String fileName, targetPath, alternatePath;
	private long modifiedTime;
	/**
	 * Defaults to 0, so writeBody omits the modification time unless setClientVersion gets at
	 * least 0x465 (1125).
	 */
	private int clientVersion=0; 
	
	@Override
	public int getRevision() { return 35; }
	public void setExpectedMd5(String expectedMd5) {this.expectedMd5 = expectedMd5;}
	public void setLocalPath(String localPath) {this.localPath = localPath;}
	public FileDownloadCommand(int clientId, long timeStamp) { super(clientId, timeStamp); }
	public String getTargetPath() { return targetPath; }
	
	@Override
	protected String getHeaderText() { return ""; }	
	private void sendError(String msg, OutputStream output) throws IOException {
		// Error replies carry result code 2 with client id and timestamp 0, not this command's
		// values.
		TextResponse2 response = new TextResponse2(0, 0);
		response.setResult(2, msg);
		response.write(output);
	}	
	@Override
	protected void setDetail(String detail) { /*  no detail to set, NOOP  */ }
	public void setRemotePathValue(String remotePath) { this.remotePath = remotePath; }
	private void sendSuccess(OutputStream output) throws IOException {
		// Success is a TextResponse with an empty message, a different type from the error reply.
		TextResponse response = new TextResponse(0, 0);		
		response.setMessage("");
		response.write(output);
	}

	@Override
	public void service(HttpServletRequest request,	HttpServletResponse response, InputStream input, OutputStream output) throws IOException {
		try {
			SyncManager sm = SyncManagerFactory.createSyncManager();
			// The source comes from localPath and fileName, the target from targetPath and
			// alternatePath; both share userName and remotePath.
			File srcFile = sm.getAbsoluteFile(userName, remotePath, localPath, fileName, SyncManager.SMFileType.regular);
			File tgtFile = sm.getAbsoluteFile(userName, remotePath, targetPath, alternatePath, SyncManager.SMFileType.regular);
			
			// Verify if file exists on the server.
			if (! srcFile.exists()){
				// A missing source is logged and reported with both resolved paths, and nothing is
				// copied.
				LoggingFW.log( 40000,
							   this, 
							   new StringBuilder(StringDecoder.decode("")).append(localPath).append(StringDecoder.decode("")).append(fileName).toString()
				);							
				sendError(new StringBuilder()
								.append(StringDecoder.decode(""))
								.append(srcFile)
								.append(StringDecoder.decode(""))
								.append(tgtFile)
								.append(StringDecoder.decode("")).toString(), output);
				return;
			}
			
			// The checksum check and the existing-target check run only for a non-empty
			// expectedMd5; without one, copyFile is called even when the target exists.
			if (expectedMd5 != null && expectedMd5.length()  > 0) {
				// Client is sending a non-null md5, therefore this should match with what is on the server
				FileContentCache fcc = new FileContentCache(); 
				String md5 = fcc.readFileCached(srcFile);
	
				// If the calculated checksum does not match, report an error
				if (!md5.equalsIgnoreCase(expectedMd5)) {
					sendError(StringDecoder.decode("").concat(md5).concat(StringDecoder.decode("")).concat(expectedMd5), output);
					return;
				}
				
				// If the expected target file already exists, issue a warning and report an error
				if (tgtFile.exists()){
					LoggingFW.log( 30000, 
								   this, 
								   StringDecoder.decode("").concat(srcFile.toString()).concat(StringDecoder.decode("")).concat(tgtFile.toString()).concat(StringDecoder.decode("")));
								
					sendError(StringDecoder.decode("").concat(srcFile.toString()).concat(StringDecoder.decode("")).concat(tgtFile.toString()).concat(StringDecoder.decode("")), output);
					return;
				}
			}
			
			// On true, a positive modifiedTime is applied to the target; 0, the value when none
			// was read, leaves the copy's timestamp as copyFile set it.
			boolean substituted = FileInfoTool.createDefault().copyFile(srcFile, tgtFile);
			if (substituted) {
				if (modifiedTime > 0) { 
					tgtFile.setLastModified(modifiedTime);
				}
				sendSuccess(output);				
			} else {
				sendError(StringDecoder.decode("").concat(srcFile.toString()).concat(StringDecoder.decode("")).concat(tgtFile.toString()).concat(StringDecoder.decode("")), output);
			}			
		}  catch (Throwable e) {
			// Any Throwable, errors included, is logged with its stack trace, and the reply names
			// both files, the exception class and its message.
			LoggingFW.log(40000, this, e.getMessage(), e);
			sendError(new StringBuilder(StringDecoder.decode("")).append(fileName).append(StringDecoder.decode("")).append(alternatePath).append(StringDecoder.decode("")).append(e.getClass().getName()).append(StringDecoder.decode("")).append(e.getMessage()).toString(), output);
		}
	} // END service
	
	public String getRemotePath() {	return remotePath; }
	public void setUserName(String userName) {	this.userName = userName; }
	@Override
	public void writeEntry(OutputStream os, int blockCount, String FileName) { }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getLocalPath() { return localPath; }
	public String getFileName() { return fileName; }
	/**
	 * Returns alternatePath, the target file name, not a version number.
	 */
	public String getBuildVersion() { return alternatePath; }
	public void setTargetPath(String targetPath) { this.targetPath = targetPath; }
	
	/** @see com.velronia.syncrify.transfer.ProtocolResponse#readBody(InputStream) */				
	@Override
	protected void readBody(InputStream input) throws VelroniaException, IOException {
		// Strings are capped at 1024 for user and path fields and 1048576 for the two file names;
		// the order must match writeBody.
		userName		= readString(input, 1024);
		remotePath 		= readString(input, 1024);
		expectedMd5		= readString(input, 1024);
		localPath 		= readString(input, 1024);
		targetPath 		= readString(input, 1024);
		fileName 		= readString(input, 1048576);
		alternatePath 	= readString(input, 1048576);
		
		// This read is gated on resultCode, while writeBody gates the matching write on
		// clientVersion; both use the threshold 0x465.
		if (resultCode >= 0x465)	// the modification time is only sent from this version on
			modifiedTime = readContentLength(input);
	}
	
	// Getters
	public String getUserName() 	{	return userName;	}
	public int getClientVersion()	{	return clientVersion;	}
	public long getModifiedTime()	{	return modifiedTime;	}

	
	/** Write body content.  @see com.velronia.syncrify.transfer.ProtocolResponse#writeBody(OutputStream) */
	@Override
	protected void writeBody(OutputStream output) throws IOException {
		// Writes the seven strings in readBody's order, then modifiedTime only when clientVersion
		// is at least 0x465.
		writeString(output, userName);
		writeString(output, remotePath);
		writeString(output, expectedMd5);
		writeString(output, localPath);
		writeString(output, targetPath);
		writeString(output, fileName);
		writeString(output, alternatePath);

		if (clientVersion >= 0x465)
			writeLong(output,modifiedTime);
	}

	public void setClientVersion(int clientVersion) { this.clientVersion = clientVersion; }
	public void setAlternatePath(String alternatePath) { this.alternatePath = alternatePath; }
	public void setModifiedTime(long modifiedTime) { this.modifiedTime = modifiedTime; }
	
}
