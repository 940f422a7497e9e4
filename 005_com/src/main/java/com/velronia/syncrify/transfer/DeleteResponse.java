package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.backup.BackupManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Handles a request from the client to delete a file on the server
 */
public class DeleteResponse extends SyncResponse {

	/**
	 * Path of the file that is to be removed from the server
	 */
	private String path;
	
	/** Command code sent with the request */ 
	private int command;

	/**
	 * Accessor of path 
	 * @return path 
	 */ 
	public String getPath() {
		return path;
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	protected void parseBody(String body) {
	}

	@Override
	protected void readBody(InputStream input) throws VelroniaException,
			IOException {
		path = readString(input, 1048576);
		command = readInt(input);
	}
	
	/**
	 * 
	 * Setter of path 
	 * @param path New value of path 
	 */ 
	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public void serve(HttpServletRequest req, HttpServletResponse resp, InputStream input, OutputStream output) throws IOException {

    	if (BackupManager.getInstance().getLicenseState() != 1) {
    		StatusResponse stat = new StatusResponse(sessionId, contentLength);
    		String msg = StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(req) + StringDecoder.xorDecode("");
    		LoggingFW.log(40000, this, msg);
    		stat.setStatusMessage(StatusResponse.ERROR, msg);
    		stat.writeTo(output);
    		return;
    	}
		
		File file = new File(path);
    	if (! file.exists()) {
    		StatusResponse stat = new StatusResponse(sessionId, contentLength);
    		stat.setStatusMessage(StatusResponse.NOT_FOUND, StringDecoder.xorDecode("") + path + StringDecoder.xorDecode(""));
    		stat.writeTo(output);
    		return;
    	}
    	
    	boolean deleted;
    	if (file.isDirectory()) {
    		deleted = FileUtils.deleteRecursively(file);
    	} else {
    		deleted = file.delete();
    	}
    	
    	if (deleted) {
	        TextAction action = new TextAction(sessionId, contentLength);
	        action.setContent(StringDecoder.xorDecode(""));
	        action.writeTo(output);
    		return;
    	}
    	
		LoggingFW.log(30000, this, StringDecoder.xorDecode("") + path + StringDecoder.xorDecode(""));
		StatusResponse stat = new StatusResponse(sessionId, contentLength);
		stat.setStatusMessage(StatusResponse.NOT_FOUND, StringDecoder.xorDecode("") + path);
		stat.writeTo(output);
	}

	@Override
	public void writeStatus(OutputStream response, int version, String md5) {
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		writeString(output, path);
		writeInt(output, command);
	}

	/**
	 * Constructor
	 * @param sessionId Id of the current session
	 * @param sizeOfBody Size of the body in bytes
	 */
	public DeleteResponse(int sessionId, long sizeOfBody) {
		super(sessionId, sizeOfBody);
	}

	@Override
	public int getCode() {
		return 32;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	/**
	 * Accessor of command 
	 * @return command Command code of this request.
	 */ 
	public int getCommand() {
		return command;
	}
}
