package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * A specialized response that is sent to the client. For each file, it writes
 * an entry with the file name, the file size and the last modified time.
 * 
 * The listing ends with a termination entry:<BR>
 * [file name] which is empty
 * [file size] which is -1
 * [last modified] which is 0
 */
public class DirectoryListingResponse extends SyncResponse {
	
	/** The path of the folder to synchronize. */
	private String serverPath;
	
	/** The local path */
	private String localPath;
	
	/** The file name */
	private String fileName;
	
	/** The name of the item */
	private String targetName;

	/** Absolute paths of the files to skip while listing */
	private List<String> excludes = new ArrayList<String>();
	
	private File root;

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	/**
	 * Writes out the files recursively, skipping the excluded paths. 
	 * @param offset An integer to trancate from the path of each file 
	 * @param output OutputStream object to write data to 
	 * @param root File pointing to the root directory which needs to be replicated
	 */
	private void sendFiles(int offset, OutputStream output, File root) {		
		LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + root.getAbsolutePath());
		File[] files;
		if ( (files = root.listFiles()) == null) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode("") + root.getAbsolutePath());
			return;
		}
		
		String path;
		for (int j=0; j<files.length; j++) {
			if (excludes.contains(files[j].getAbsolutePath())) {
				LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + files[j].getAbsolutePath());
				continue;
			}
			
			if (files[j].isDirectory()) {
				sendFiles(offset, output, files[j]);
				continue;
			}
			
			path = files[j].getAbsolutePath();
			
			FileEntry entity = new FileEntry();
			entity.setName(path.substring(offset + 1));				// Remove prefix and the leading seperator
			entity.setSize(files[j].length());
			entity.setModified(files[j].lastModified());

			// Write details of this file to the client application
			entity.writeTo(output, sessionId);
		}
	}
	
	
	/**
	 * Adds absolute paths that are skipped while listing files. 
	 * @param list List of absolute paths that needs to be ignored.
	 */ 
	public void addExcludes(Collection<String> list) {
		if (list != null) {
			excludes.addAll(list);
		}
	}
	
	/**
	 * Setter of targetName 
	 * @param targetName New value of targetName 
	 */ 
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
	
	/**
	 * Accessor of serverPath 
	 * @return serverPath 
	 */ 
	public String getServerPath() {
		return serverPath;
	}
	
	@Override
	protected void readBody(InputStream input) throws VelroniaException, IOException {
		fileName = readString(input, 1048576);
		serverPath = readString(input, 1048576);
		targetName = readString(input, 1048576);
		localPath = readString(input, 1048576);
	}
	
	/**
	 * Accessor of fileName 
	 * @return fileName 
	 */ 
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * Constructor
	 * @param sessionId Current session for this communication 
	 * @param sizeOfBody Size of the body
	 */
	public DirectoryListingResponse(int sessionId, long sizeOfBody) {
		super(sessionId, 0);
	}
	
	/**
	 * Sets the local path of the file or directory that is to be backed up.  
	 * When no local path is given, it is derived from the file.
	 * @param file File object or a file that is being backed up
	 * @param localPath Actual absolute path on the local disk of the file or
	 * directory that is being backed up 
	 */ 
	public void resolveLocalPath(File file, String localPath) {
		if (localPath == null || localPath.length() == 0) {
			this.localPath = getFileName(null, file);
			return;
		}
		this.localPath = localPath;
	}

	@Override
	public void writeStatus(OutputStream response, int version, String md5) {
	}

	@Override
	protected void parseBody(String body) {
	}

	/**
	 * Accessor of targetName 
	 * @return targetName 
	 */ 
	public String getTargetName() {
		return targetName;
	}
	
	/**
	 * Setter of root 
	 * @param root New value of root 
	 */ 
	public void setRoot(File root) {
		this.root = root;
	}

	/**
	 * Setter of localPath 
	 * @param localPath New value of localPath 
	 */ 
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	/**
	 * Setter of fileName 
	 * @param fileName New value of fileName 
	 */ 
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	@Override
	public int getCode() {
		return 15;
	}

	/**
	 * Accessor of localPath 
	 * @return localPath 
	 */ 
	public String getLocalPath() {
		return localPath;
	}
	
	/**
	 * Accessor of root 
	 * @return root 
	 */ 
	public File getRoot() {
		return root;
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		int offset;
		writeString(output, fileName);
		writeString(output, serverPath);
		writeString(output, targetName);
		writeString(output, localPath);

		if (CommonUtil.isRootDrive(root)) {
			offset = root.getAbsolutePath().length() - 1;
		} else {
			offset = root.getAbsolutePath().length();
		}
		
		sendFiles(offset, output, root);
		
		// Now write the termination message to the client
		FileEntry entry = new FileEntry();
		entry.setName("");
		entry.setSize(-1L);
		entry.setModified(0L);
		entry.writeTo(output, -2);
	}
	
	@Override
	public void serve(HttpServletRequest req, HttpServletResponse resp, InputStream input, OutputStream output) throws IOException {
		
		SessionRegistry sessionRegistry = SessionRegistry.getInstance();
		SyncJob job;
		
		if ( (job = sessionRegistry.expireSession(sessionId)) == null) {
			StatusResponse stat = new StatusResponse(sessionId, 0);
			stat.setStatusMessage(StatusResponse.ERROR,  StringDecoder.xorDecode(""));
			stat.writeTo(output);
			return;
		}
		
		SyncManager.SMFileType type = SyncManager.SMFileType.regular;
		if (job != null) {
			type = job.isRecursive() ? SyncManager.SMFileType.dynamic : SyncManager.SMFileType.regular;
		}
		
		TextAction action = new TextAction(sessionId, 0);
		
		String mutualExclusionMessage = job.getMessage();
		job.incrementPassNumber();
		
		boolean flag = ! CommonUtil.DEFAULT_VALUE.equals(mutualExclusionMessage);

		long count = 0L;
		FileEntry entry = null;
		while (true) {
			entry = new FileEntry();				
			entry.readFrom(input, flag);
			
			// An entry with size -1 and modified time 0 ends the list
			if (entry.getSize() != -1l || entry.getModified() != 0) {
				
				FileSyncItem item = new FileSyncItem();
				item.setPath(entry.getName());
				
				File file;
				if ( (file = SyncManagerFactory.createSyncManager().getAbsoluteFile(fileName, targetName, localPath, entry.getName(), type)) != null) {
					if (file.exists() && file.length() == entry.getSize()) {
						long millis = adjustBytes(entry.getModified(), 1);
						if (LoggingFW.isDebugEnabled(StringDecoder.xorDecode(""))) {
							LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + file.getName() 
									+ StringDecoder.xorDecode("") + CommonUtil.formatTimestamp(file.lastModified())
									+ StringDecoder.xorDecode("") + CommonUtil.formatTimestamp(millis));
						}
						file.setLastModified(millis);	
						++count;
					}
				}
			} else {
				break;
			}
		}

		action.setContent(count + StringDecoder.xorDecode(""));
		action.writeTo(output);
	}

	@Override
	protected String getHeaderText() {
		return "";
	}
}
