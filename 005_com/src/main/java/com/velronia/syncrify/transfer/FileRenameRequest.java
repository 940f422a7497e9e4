/*
 * Renames a file or directory inside a synced folder when a sync request asks for it. readBody
 * fills the fields in the same order writeBody writes them. serve resolves the old and new paths
 * through SyncManager, checks by canonical path that both stay inside the base folder, then tries
 * File.renameTo and falls back to a recursive copy. Success is an empty TextAction; any failure is
 * a status 2 message.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.contract.SyncManager.SMFileType;
import com.velronia.syncrify.util.SyncManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class FileRenameRequest extends SyncResponse {

	public static final int TYPE_FILE = 0;
	public static final int TYPE_DIRECTORY = 1;
	
	private String rootFolder;
	private String serverName;
	private String folder;
	private String  subFolder;
	private String oldName, newName;
	/**
	 * Only TYPE_FILE and TYPE_DIRECTORY are handled; serve rejects any other value with an error
	 * status.
	 */
	private int type; // The entry could be a file or a directory
	
	public FileRenameRequest(int sessionId, long contentLength) {
		// contentLength is ignored and clientVersion is set to this server's build number.
		super(sessionId, 0L);
		clientVersion = VersionManager.getInstance().getBuildNumber();
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	public int getCode() {
		return 34;
	}

	@Override
	protected void parseBody(String bodyText) {
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		writeString(output, rootFolder);
		writeString(output, serverName);
		writeString(output, folder);
		writeString(output, subFolder);
		writeString(output, oldName);
		writeString(output, newName);
		writeInt(output, type);
	}

	@Override
	protected void readBody(InputStream input) throws VelroniaException, IOException {
		// Each of the six strings is read with a limit of 1048576 passed to readString, then the
		// type as an int.
		rootFolder = readString(input, 1048576);
		serverName = readString(input, 1048576);
		folder     = readString(input, 1048576);
		subFolder  = readString(input, 1048576);
		oldName    = readString(input, 1048576);
		newName    = readString(input, 1048576);
		type       = readInt(input);
	}

	@Override
	public void writeStatus(OutputStream output, int code, String bodyText) {
	}
	
	/**
	 * computeVersion returns the entry type, not a timestamp.
	 */
	public int computeVersion() {
		return type;
	}

	@Override
	public void serve(HttpServletRequest request, HttpServletResponse response, InputStream input, OutputStream output)
			throws IOException {
		SyncManager syncManager = SyncManagerFactory.createSyncManager();
		File fromFile;
		
		if(type == TYPE_FILE){
			fromFile = syncManager.getAbsoluteFile(rootFolder, folder, subFolder, oldName, SMFileType.regular);
		} else if(type == TYPE_DIRECTORY){
			// Look up the actual entry name inside the folder
			File fromDir  = syncManager.getAbsoluteFile(rootFolder, folder, subFolder, "", SMFileType.regular);
			// For directories the real entry is looked up under the folder by oldName and the
			// first result is used; no match is answered with the success response and nothing is
			// renamed.
			List<String> list = FileUtils.listDirectoryTree(fromDir, "", oldName);

			if(list==null || list.size()==0){
				writeEmptyResponse(output);
				return;
			}
			fromFile = syncManager.getAbsoluteFile(rootFolder, folder, subFolder, list.get(0), SMFileType.regular);
		} else {
			writeString(StringDecoder.xorDecode(""), output);
			return;
		}
		
		File toFile   = syncManager.getAbsoluteFile(rootFolder, folder, subFolder, newName, SMFileType.regular);

		// Both entries must stay inside the folder they are renamed in
		File baseDir  = syncManager.getAbsoluteFile(rootFolder, folder, subFolder, "", SMFileType.regular);
		// Both paths are checked against the base folder so that names containing parent
		// references or separators cannot reach outside it.
		if(!isInside(baseDir, fromFile) || !isInside(baseDir, toFile)){
			writeString(StringDecoder.xorDecode("") + oldName +  StringDecoder.xorDecode("") + newName + StringDecoder.xorDecode(""), output);
			return;
		}

		if(fromFile.renameTo(toFile)){
			writeEmptyResponse(output); // Rename succeeded
			return;
		}

        LoggingFW.log(40000, this, StringDecoder.xorDecode("") + fromFile.getAbsolutePath() + StringDecoder.xorDecode("") + toFile.getAbsoluteFile() + StringDecoder.xorDecode(""));
		// When renameTo fails, for example across file systems, the entry is copied recursively
		// instead.
		int copyFilesCount = CommonUtil.copyFilesRecursive(fromFile, toFile, null, true);
        LoggingFW.log(20000, this, StringDecoder.xorDecode("") + fromFile + StringDecoder.xorDecode("") + toFile + StringDecoder.xorDecode("") + copyFilesCount);

		// Any count of zero or more counts as success, including a copy that moved no files.
		if(copyFilesCount >= 0){
			writeEmptyResponse(output); // Copy succeeded
			return;
		}
		
		// Neither the rename nor the copy succeeded
		writeString(StringDecoder.xorDecode("") + oldName +  StringDecoder.xorDecode("") + newName + StringDecoder.xorDecode(""), output);
	}
	
	/**
	 * Canonical paths resolve "..", "." and symbolic links before comparing. The trailing
	 * separator stops /data/a from matching /data/ab. For example, base /data/a and file
	 * /data/a/../b give /data/b, which fails; the base folder itself also fails because it lacks
	 * the trailing separator.
	 */
	private static boolean isInside(File base, File file) throws IOException{
		String basePath = base.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}
	
	/**
	 * Session 0 and length 0 are used for the reply, and empty content signals success to the
	 * client.
	 */
	private void writeEmptyResponse(OutputStream output) throws IOException{
		TextAction textAction = new TextAction(0, 0);
		textAction.setContent(""); // This means success
		textAction.writeTo(output);		
	}
	
	/**
	 * Despite its name, this sends the text as a status code 2 error response rather than as plain
	 * content.
	 */
	private void writeString(String str, OutputStream output) throws IOException{
		StatusResponse response = new StatusResponse(0, 0);
		response.setStatusMessage(2, str);
		response.writeTo(output);		
	}

	/**
	 * @param rootFolder the rootFolder to set
	 */
	public void setRootFolder(String rootFolder) {
		this.rootFolder = rootFolder;
	}

	/**
	 * @return the rootFolder
	 */
	public String getRootFolder() {
		return rootFolder;
	}

	/**
	 * @param serverName the serverName to set
	 */
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return serverName;
	}

	/**
	 * @param folder the folder to set
	 */
	public void setFolder(String folder) {
		this.folder = folder;
	}

	/**
	 * @return the folder
	 */
	public String getFolder() {
		return folder;
	}

	/**
	 * @param subFolder the subFolder to set
	 */
	public void setSubFolder(String subFolder) {
		this.subFolder = subFolder;
	}

	/**
	 * @return the subFolder
	 */
	public String getSubFolder() {
		return subFolder;
	}

	/**
	 * @param oldName the oldName to set
	 */
	public void setOldName(String oldName) {
		this.oldName = oldName;
	}

	/**
	 * @return the oldName
	 */
	public String getOldName() {
		return oldName;
	}

	/**
	 * @param newName the newName to set
	 */
	public void setNewName(String newName) {
		this.newName = newName;
	}

	/**
	 * @return the newName
	 */
	public String getNewName() {
		return newName;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

}
