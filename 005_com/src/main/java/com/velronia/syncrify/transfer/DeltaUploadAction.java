/*
 * Handles a delta upload request. readBody fills the file's paths, timestamp, size, checksum and
 * block size from the stream, and writeBody writes the same fields back in the same order. serve
 * finds the server-side file through a SyncManager and compares its hash with the client's
 * checksum. It answers with a FileContentResponse whose count marks the outcome: 1 for an absent
 * file, 3 for a match, and 2 when content follows. For that last case it reads the client's block
 * checksums, matches them against the local file, and sends a delta from a temporary file. serve
 * depends on the fields that readBody fills.
 */
package com.velronia.syncrify.transfer;

import unnamed.StringDecoder;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.util.DigestUtil;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SyncManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Contains a delta data for a file being received from a client (i.e., upload)
 */
public class DeltaUploadAction extends FileEntryBase {

	/** Block size */
	private int blockSize ;

	/**
	 * Constructor
	 * @param id Session code
	 * @param size Size
	 */
	public DeltaUploadAction(int id, long size) {
		this.sessionId = id ;
		this.contentLength = size ;
	}

	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#parseBody(java.lang.String)
	 */
	@Override
	protected void parseBody(String p) {
	}

	
	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#readBody(java.io.InputStream)
	 */
	@Override
	protected void readBody(InputStream in) throws VelroniaException, IOException {
		
	    // The field order here must match writeBody exactly, with each string capped at 1024*1024
	    // and the block size read last.
	    targetPath= readString(in, 1024*1024);
	    parentPath = readString(in, 1024*1024);
	    relativeName = readString(in, 1024*1024);
	    absolutePath = readString(in, 1024*1024);
	    sourcePath= readString(in, 1024*1024);
	    lastModified = readLong(in);
	    size = readLong(in);
	    checksum = readString(in, 1024*1024);
	    blockSize = readInt(in);

	    // The relative name is normalized only when the session message differs from
	    // CommonUtil.EMPTY_TEXT; otherwise it stays as the client sent it.
	    String clientType = SessionRegistry.getInstance().getSessionMessage(sessionId);
	    if(!CommonUtil.EMPTY_TEXT.equals(clientType)){
	        relativeName = normalizePath(relativeName, 1) ;
	    }		
	}
	
	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#getHeaderText()
	 */
	@Override
	protected String getHeaderText() {
		return "" ;
	}

	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#writeStatus(java.io.OutputStream, int, java.lang.String)
	 */
	@Override
	public void writeStatus(OutputStream out, int status, String filePathInProgress) {
	}

	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#writeBody(java.io.OutputStream)
	 */
	@Override
	protected void writeBody(OutputStream out) throws IOException {
	    // This mirrors readBody's order field by field, so a receiver can parse the entry back.
	    writeString(out, targetPath);	    
	    writeString(out, parentPath);
	    writeString(out, relativeName);
	    writeString(out, absolutePath);
	    writeString(out, sourcePath);
	    writeLong(out, lastModified) ;
	    writeLong(out, size) ;
	    writeString(out, checksum);
	    writeInt(out, blockSize);
	}
	
	/**
	 * Get the code of this action
	 */
	@Override
	public int getCode() {
		return 13 ;
	}

	
	/**
	 * @return Returns the blockSize.
	 */
	public int getBlockSize() {
		return blockSize;
	}
	
	/**
	 * @param blockSize The blockSize to set.
	 */
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
	
	/**
	 * Compute the block checksums and write them to the stream
	 */
	public ChecksumBlock[] computeBlocks(OutputStream out, File targetFile, DeltaMerger merger, int blockSize) {
		// An IOException is logged at level 40000 and turned into a null result, so callers must
		// check for null.
		try {
			return merger.writeChecksums(out, targetFile, blockSize) ;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage()) ;
			return null ;
		}
	}


	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#serve(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.io.InputStream, java.io.OutputStream)
	 */
	@Override
	public void serve(HttpServletRequest req, HttpServletResponse resp, InputStream in, OutputStream out) throws IOException {
		
		// The file type stays regular unless this session has a job that is recursive; the type is
		// then passed to getAbsoluteFile.
		SyncManager.SMFileType fileType = SyncManager.SMFileType.regular ;
		
		SyncJob job = SessionRegistry.getInstance().expireSession(sessionId) ;
		if (job!=null) {
			fileType = job.isRecursive()?SyncManager.SMFileType.dynamic:SyncManager.SMFileType.regular ;
		}
		
		SyncManager sdp = SyncManagerFactory.createSyncManager();
		File targetFile = sdp.getAbsoluteFile(targetPath, sourcePath, absolutePath, relativeName, fileType);
		
		// The response reuses this request's session id and contentLength.
		FileContentResponse fcr = new FileContentResponse(sessionId, contentLength) ;
		boolean computeDelta = true ;
		String localChecksum="" ;
		try {
			// A zero-size entry skips hashing the file. A VelroniaException from hashing is logged
			// and leaves localChecksum as "", so the match branch below is then taken only if the
			// client checksum is also empty.
			if (size==0) {
				localChecksum = StringDecoder.xorDecode("") ;
			} else {
				localChecksum = DigestUtil.hashFile(targetFile) ;
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e) ;
		}
	    		
		// Existence is tested before the checksum, so a missing file always gets count 1 and
		// timestamp 0.
		if (!targetFile.exists()) {
			computeDelta = false ;
		    fcr.setCount(1);
		    fcr.setTimestamp(0);
	
		} else if (checksum.equalsIgnoreCase(localChecksum)) { 
	    	// The checksums match ignoring case, so no content is sent; count 3 carries the local
	    	// timestamp.
	    	computeDelta = false ;
		    fcr.setCount(3);
		    fcr.setTimestamp(targetFile.lastModified());
	    }
		

		// This branch is reached only for an existing file whose checksum differs.
		if (computeDelta) {
			
		    fcr.setCount(2);
		    fcr.setTimestamp(targetFile.lastModified());


			//Read the checksums sent by the client
			DeltaMerger dm = new DeltaMerger() ;
			ChecksumBlock[] blocks = dm.readChecksums(in) ;
			
			// If the block checksums cannot be read, a status 2 message is written instead of file
			// content and serving stops.
			if(blocks==null) {
				StatusResponse sor = new StatusResponse(sessionId, contentLength);
				sor.setStatusMessage(2, StringDecoder.xorDecode("")) ;
				sor.writeTo(out) ;
				return ;
			}
			
			//Index the blocks by their checksum
			Map index = dm.indexByChecksum(blocks) ;
		    	
			//If the job's level is at least 435 and the file is empty, send the original
			if (job!=null && job.getErrorLevel()>=435 && size==0) {
				// This shortcut sends the whole target file rather than a delta, still under count
				// 2.
				fcr.setContentFile(targetFile);
			    fcr.writeTo(out);
			    return ;
			}


		    //create a temporary file for delta
			File fileContaining = TempFileManager.getInstance().createTempFileWithInfix(StringDecoder.xorDecode(""));
		    // findMatches runs over the same index after the entries are selected, and writeDelta
		    // then uses the index, the selected entries and blockSize to fill the temp file.
		    List deltas = dm.selectEntries(index, (byte) 3) ;
		    dm.findMatches(targetFile, index, blockSize, null, blocks.length, false, true) ;
		    dm.writeDelta(targetFile, fileContaining, index, deltas, blockSize, null) ;
		    
		    fcr.setContentFile(fileContaining) ;
			fcr.writeTo(out) ;
			// The temp file is deleted once the response has been written.
			fileContaining.delete() ;

		}else{
		   	// The count and timestamp were already set by the absent or matching branch, and no
		   	// content file is attached.
		   	fcr.writeTo(out) ;
		}
		
	    
	}
		
}
