/*
 * Carries out a protocol request to delete the file or directory named by a path sent in the
 * request body. readBody fills target and code from the stream and writeBody writes them back in
 * the same order. service acts on target, so readBody or setTarget must run before it. service
 * checks the scheduler's license state, then whether the path exists, then deletes it, and answers
 * with a TextResponse on success or a TextResponse2 with a result code otherwise.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.backup.BackupScheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class DeleteCommand extends ProtocolResponse {
	private String target;
	private int code;
	
	public DeleteCommand(int aEntityID, long aSessionID){
		super(aEntityID, aSessionID);
	}

	@Override
	protected void setDetail(String aDetail) {
		// Nothing is required
	}

	@Override
	public int getRevision(){
		return 32;
	}
	
	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	protected void writeBody(OutputStream aOS) throws IOException {
		// The field order here must match readBody, or the other side reads the path and the int
		// out of step.
		writeString(aOS, target);
		writeInt(aOS, code);
	}

	@Override
	protected void readBody(InputStream aIS) throws VelroniaException, IOException {
		// The path is read with a cap of 1048576.
		target = readString(aIS, 1048576);
		code = readVersion(aIS);
	}

	@Override
	public void service(HttpServletRequest aReq, HttpServletResponse aRes, InputStream aIS, OutputStream aOS) throws IOException {
		File file;
		
		// Any state other than 1 rejects the request before the file system is touched, logging
		// the client's IP and answering with result 3.
		if (BackupScheduler.getInstance().getLicenseState() != 1){
			TextResponse2 out = new TextResponse2(entityID, sessionID);
			final String msg  = StringDecoder.decode("") + ClientIpResolver.getClientIp(aReq) + StringDecoder.decode("");
			LoggingFW.log(40000, this, msg);				// Add it to the log
			out.setResult(3, msg);
			out.writeHeader(aOS);
			return;
		}
		
		// A relative target resolves against the process's working directory.
		file = new File(target);
		if(!file.exists()){
			TextResponse2 out = new TextResponse2(entityID, sessionID);
			out.setResult(2, StringDecoder.decode("") + target + StringDecoder.decode(""));
			out.writeHeader(aOS);
			return;
		}
		
		boolean deleted = false;
		// A plain File.delete fails on a non-empty directory, so directories go through the
		// recursive delete.
		if(file.isDirectory()){
			deleted = FileUtils.deleteRecursively(file);
		}else{
			deleted = file.delete();
		}

		// Send back response
		if(deleted){ // success
			TextResponse out = new TextResponse(entityID, sessionID);
			out.setMessage(StringDecoder.decode(""));
			out.writeHeader(aOS);
		}else{	// give the reason
			// A failed delete answers with result 2, the same code as a missing path, so only the
			// message tells the two apart.
			LoggingFW.log(30000, this, StringDecoder.decode("") + target + StringDecoder.decode(""));
			TextResponse2 error2 = new TextResponse2(entityID, sessionID);
			error2.setResult(2, StringDecoder.decode("") + target);
			error2.writeHeader(aOS);
		}

	}
	public void setTarget(String target){ this.target = target;}
	public String getTarget(){return this.target;}
	public int getBuildVersion() {	return code;}
	public void setCode(int aCode) { this.code = aCode;}
	
	@Override
	public void writeEntry(OutputStream aOS, int aType, String aContent) {
		// Nothing is required
	}
}
