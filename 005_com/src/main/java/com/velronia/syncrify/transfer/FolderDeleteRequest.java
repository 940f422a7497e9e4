package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.contract.SyncManager.SMFileType;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Asks whether a folder deletion should go ahead, based on the deleted-folder
 * markers found on the way up from the folder.
 */
public class FolderDeleteRequest extends SyncResponse {

	private String filePath;
	private String userName;
	private String folderPath;
	private String deviceName;
	private String targetName;
	private String relativePath;
	private String sourceName;
	private int clientVersion2=0;
	private static final String TAG =  "FolderDeleteTWSRequest";
	private long deleteTime;
	
	/**
	 * Informational flags from the client.
	 */
	private int flags;
	
	/**
	 * Recursively goes up the directory structure looking for deleted-folder markers.
	 * A marker that is not older than the delete time cancels the deletion; older markers
	 * are removed.
	 * @param incomingFolder the folder that is proposed for deletion
	 * @return <code>true</code> if the deletion was cancelled, <code>false</code> once the root is passed.
	 */
	private boolean removeDeletedFolders(File incomingFolder, SyncStateHandler sh) {
		File folder = incomingFolder;
		
		if (folder==null)
			return false;
		
		File tombstone = new File(folder+"._synDeletedDir");
		
		if (tombstone.exists()) {
			if (this.deleteTime<=tombstone.lastModified()) {
				LoggingFW.log(10000,TAG, unnamed.StringDecoder.xorDecode("")+tombstone.getAbsolutePath());
				sh.setTimestamp(tombstone.lastModified());
				return true;
			}
		
			// We can go ahead and delete the tomb stone				
			if (!tombstone.delete())
				LoggingFW.log(30000, this, new StringBuilder(unnamed.StringDecoder.xorDecode(""))
						.append(tombstone)
						.append(unnamed.StringDecoder.xorDecode(""))
						.append(CommonUtil.formatDate(tombstone.lastModified()))
						.append(unnamed.StringDecoder.xorDecode(""))
						.append(CommonUtil.formatDate(deleteTime)).toString());
			LoggingFW.log(10000,TAG, unnamed.StringDecoder.xorDecode("")+tombstone+unnamed.StringDecoder.xorDecode(""));
		}
		
		folder = folder.getParentFile();
		return removeDeletedFolders(folder, sh);
	}
	
	public int computeVersion() {
		return clientVersion2;
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	public int getCode() {
		return 27;
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	public String getFolderPath() {
		return folderPath;
	}

	public int getFlags() {return flags;}
	
	public String getUserName() {
		return userName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getTargetName() {
		return targetName;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public long getDeleteTime() {return deleteTime;}
	
	/**
	 * Empty implementation. This message has no parser.
	 */
	@Override
	protected void parseBody(String bodyText) {
	}

	@Override
	protected void readBody(InputStream inputStream) throws VelroniaException, IOException {
		userName = readString(inputStream, 1048576);
		sourceName = readString(inputStream, 1048576);
		deviceName = readString(inputStream, 1048576);
		folderPath = readString(inputStream, 1048576);
		relativePath = readString(inputStream, 1048576);
		targetName = readString(inputStream, 1048576);
		filePath = readString(inputStream, 1048576);
		if (clientVersion>=779)
			deleteTime = readLong(inputStream);
	}

	@Override
	protected void writeBody(OutputStream out) throws IOException {
		writeString(out, userName);
		writeString(out, sourceName);
		writeString(out, deviceName);
		writeString(out, folderPath);
		writeString(out, relativePath);
		writeString(out, targetName);
		writeString(out, filePath);
		if (clientVersion2>=779)
			writeLong(out, deleteTime);
	}
	
	/**
	 * Constructs the object based on the session id that comes in.
	 * @param sessionID hash code representing the remote system
	 */
	public FolderDeleteRequest(int sessionID, long compatLevel) {
		super(sessionID, 0);
	}

	@Override
	public void serve(HttpServletRequest req, HttpServletResponse resp, InputStream inputStream, OutputStream out) throws IOException {

		SMFileType type = SMFileType.regular;
		SyncJob job = SessionRegistry.getInstance().expireSession(sessionId);
		if (job != null)
			type = (job.isRecursive())?SMFileType.dynamic:SMFileType.regular;

		File file =  SyncManagerFactory.createSyncManager().getAbsoluteFile(userName, deviceName, relativePath, filePath, type);
	
		SyncStateHandler sh = new SyncStateHandler(sessionId, 0);
		boolean flag = removeDeletedFolders(file, sh);
		sh.setEnabled(flag);
		sh.writeTo(out);
	}

	@Override
	public void writeStatus(OutputStream out, int statusCode, String statusMessage) {
	}
	
	public void setDeleteTime(long time) { deleteTime = time;}

	public void setFilePath(String string) {
		this.filePath = string;
	}

	public void setFolderPath(String string) {
		this.folderPath = string;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setClientVersion2(int clientVersion2) {this.clientVersion2 = clientVersion2;}
	
	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public void setFlags(int flag) {flags = flag;}
}
