/*
 * Carries a file's identity (user, client, folder, hash, relative path, timestamp and length)
 * across a stream and, when served, answers with checksums of the stored copy of that file. The
 * sender fills the fields through initialize or the setters, and writeBody writes them out; the
 * receiver's readBody reads them back in the same order. serve checks the request with a
 * SyncManager, finds the stored file and writes a ChecksumResponse header followed by block
 * checksums from DeltaMerger.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.contract.SyncManager.SMFileType;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncManagerFactory;
import com.velronia.commons.synamerge.DeltaMerger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class encapsulates File Info required to submit request for file 
 * content. It allows to transmit request info over a stream, and reconstruct 
 * it on the other end. 
 */
public class FileTransferRequest extends SyncResponse {
	
	private String clientId;
	private String relativePath;
	private long lastModified;
	private String hash;
	private String folder;
	private long length;
	private String userId;

	@Override
	protected void readBody(InputStream input) throws VelroniaException, IOException {
		// Fields are read in exactly the order writeBody writes them, with a limit of 1048576
		// passed to each readString; changing the order on either side misaligns every later
		// field.
		userId=readString(input, 1048576);
		clientId=readString(input, 1048576);
		relativePath=readString(input, 1048576);
		hash=readString(input, 1048576);
		folder=readString(input, 1048576);
		lastModified=readLong(input);
		length=readLong(input);
		
	}

	public FileTransferRequest(int code, long sessionId) {
		super(code,sessionId);
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public long computeVersion() {
		return length;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	public long getLastModified() {
		return lastModified;
	}

	@Override
	protected void parseBody(String text) {
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void initialize(String hash, File batchPath, File file, File dest) {
		/*
		 * hash:            The hash to use; computed from batchPath and file when null
		 * batchPath:       The base folder the relative path is computed against
		 * file:            The file for which the relative path and timestamp are taken
		 * dest:            The file whose length is recorded
		 */
		if(batchPath==null){
			// With no batch folder, only the file's own name is kept.
			relativePath=file.getName();
		}else if(CommonUtil.isRootDrive(batchPath)){
			// No +1 here: for a root such as "/", the path already ends in a separator, so
			// "/x/a.txt".substring(1) gives "x/a.txt".
			relativePath=file.getAbsolutePath().substring(batchPath.getAbsolutePath().length());
		}else if(batchPath.equals(file)){
			// When the batch folder is the file itself, the +1 substring below would start past
			// the end of the path and throw, so the name is used instead.
			relativePath=file.getName();
		}else{
			// Example: batchPath "/data/batch" (length 11) and file "/data/batch/sub/a.txt" give
			// substring(12), which is "sub/a.txt".
			relativePath=file.getAbsolutePath().substring(batchPath.getAbsolutePath().length()+1);	// +1 skips the separator
		}
		relativePath=CommonUtil.replace(relativePath,unnamed.F.c(""),"",true);
		// A null hash falls back to what getFileName returns for batchPath and file.
		this.hash=(hash==null)?getFileName(batchPath,file):hash;
		lastModified=(file.exists()) ? file.lastModified():System.currentTimeMillis();			
		// File.lastModified returns 0 when the time is unknown; such a value is replaced by now,
		// written back to the file and logged.
		if(lastModified<=0){	// No valid last modified time, so use now
			lastModified=System.currentTimeMillis();
			file.setLastModified(lastModified);
			LoggingFW.log(30000, this, unnamed.F.c("")+file.getAbsolutePath()+unnamed.F.c(""));
		}
		
		// The length comes from dest, not from file, so it can differ from the file the path was
		// taken from.
		length=dest.length();		
	}
	
	@Override
	public void serve(HttpServletRequest request, HttpServletResponse response, InputStream input, OutputStream output) throws IOException {
		if(request==null || input==null || output==null) {
			LoggingFW.log(40000, this, unnamed.F.c(""));
		}
		SyncManager syncManager=SyncManagerFactory.createSyncManager();
		
        // Check that the request is acceptable
		StringBuffer sb=new StringBuffer();
        // sb collects the reason for refusal, which is sent as the status text with code 3;
        // returning here skips any file lookup.
        if(syncManager.isAcceptable(userId, clientId, folder, hash, relativePath, sb)==false) {
    		StatusResponse errorResponse=new StatusResponse(sessionId, contentLength);
    		errorResponse.setStatusMessage(3,sb.toString());
    		errorResponse.writeTo(output);
    		return;
        }
        
		SMFileType fileType=SMFileType.regular;
		SyncJob job=SessionRegistry.getInstance().expireSession(sessionId);
		if(job!=null){
			// A recursive job selects the dynamic file type; with no job found, the type stays
			// regular.
			fileType=job.isRecursive() ? SMFileType.dynamic : SMFileType.regular;
		}
			
		// Retrieve file
		File f=syncManager.getAbsoluteFile(userId, folder, hash, relativePath, fileType);
        // A missing file gets the same status code 3, but with an empty message.
        if(f==null || f.exists()==false) {	// Not found
			LoggingFW.log(40000, this, unnamed.F.c("")+userId+unnamed.F.c("")+folder+unnamed.F.c("")+hash+unnamed.F.c("")+relativePath);
    		StatusResponse errorResponse=new StatusResponse(sessionId, contentLength);
    		errorResponse.setStatusMessage(3,"");
    		errorResponse.writeTo(output);
    		return;
        }
        
        // Return file checksum
        ChecksumResponse checksumResponse=new ChecksumResponse(sessionId, contentLength);
        checksumResponse.setBlockLength( f.length());
        checksumResponse.setFileSize( f.lastModified());
        
		DeltaMerger md=new DeltaMerger();
		// The chunk size depends on the requester's recorded length and on the stored file's
		// length. The same value goes into the header and into writeChecksums, so the receiver can
		// split its own copy the same way. The header must be written before the checksums.
		int chunkSize=md.chooseChunkSize(length, f.length());
        checksumResponse.setHashAlgorithm(chunkSize);		

        checksumResponse.writeTo(output);
        
        md.writeChecksums(output,f, chunkSize);
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getFolder() {
		return folder;
	}

	@Override
	public int getCode() {
		// Always 18, whatever code was passed to the constructor.
		return 18;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getUserId() {
		return userId;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}
	
	public String getHash() {
		return hash;
	}


	@Override
	protected void writeBody(OutputStream output) throws IOException {
		// This order must match readBody.
		writeString(output, userId);
		writeString(output, clientId);
		writeString(output, relativePath);
		writeString(output, hash);
		writeString(output, folder);
		writeLong(output, lastModified);
		writeLong(output, length);
	}

	@Override
	public void writeStatus(OutputStream output, int errorCode, String statusMessage)  {
		// Always throws, so this request type cannot write a status.
		throw new RuntimeException(unnamed.F.c(""));
	}
}
