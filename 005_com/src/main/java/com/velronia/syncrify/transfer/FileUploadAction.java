package com.velronia.syncrify.transfer;

import unnamed.StringDecoder;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.util.FileTransferState;
import com.velronia.syncrify.util.FileVersioner;
import com.velronia.syncrify.util.OptionGate;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SyncMode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Contains a file being received from a client (i.e., upload)
 */
public class FileUploadAction extends SyncResponse {

	/** Expected size of the file content */
	private long expectedLength = 0;
	
	/** Initial state */
	public static final int MODE_WRITE = 1;

	/** Content is being appended to the file */
	public static final int MODE_APPEND = 2;

	/** All expected bytes were written */
	public static final int MODE_REPLACE = 3 ;

	/** Fewer bytes than expected were written */
	public static final int MODE_SKIP = 4 ;

	/** Current state of the object */
	private int state ;
	
	/** Status code to send to the client */
	private int statusCode ;

	/** Message to be sent to the client */
	private String resultMessage;
	
	/** Number of bytes written so far */
	private long bytesWritten ;

	/** Label taken from the header */
	private String label;

	/**
	 * Constructor
	 * @param contentCode Content code
	 * @param contentLength Content length
	 */
	public FileUploadAction(int contentCode, long contentLength) {
		super(contentCode, contentLength);
		state = MODE_WRITE ;
	}

	/**
	 * Copy the uploaded content into the file
	 * @return boolean true if successful; false otherwise 
	 */
	@Override
	public boolean isValid(int action, String path) {
		return copyToFile(action, false, path) ;
	}

	/**
	 * Set the expected size of the content
	 * @param expectedLength
	 */
	public void setExpectedLength(long expectedLength) {
		this.expectedLength = expectedLength;
	}
	
	/**
	 * Get the expected size of the content
	 */
	public long getExpectedLength() {
		return expectedLength;
	}

	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#parseBody(java.lang.String)
	 */
	@Override
	protected void parseBody(String p) {
		label = p ;
	}

	private String defaultLabel() {
		return getSettingOrDefault(0, "") ;
	}
	
	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#readBody(java.io.InputStream)
	 */
	@Override
	protected void readBody(InputStream in) throws VelroniaException, IOException {
		expectedLength = readLong(in); // read the expected length from the stream
		FileTransferState fileInProgress = SessionRegistry.getInstance().findFileEntry(sessionId, defaultLabel(), contentLength, true);
		if (fileInProgress != null) {
			restoreModified(fileInProgress) ;
			fileInProgress.ensureParentDirectory();
			checkDiskSpace(fileInProgress.getFile(), true);
			long originalLength = fileInProgress.getFile().length();
			FileOutputStream fileOut = new FileOutputStream(fileInProgress.getFile(), true);
			BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut) ;
			bytesWritten=0;
			state = MODE_APPEND;
			
			//Copy content to file one byte at a time.
			for (int i = 0; i < expectedLength; i++) {
				int nextByte;
				if((nextByte = in.read()) == -1){
					LoggingFW.log(30000, this, StringDecoder.xorDecode(""));
					break ;
				}
				bufferedOut.write(nextByte);
				bytesWritten++;
			}
			
			//close the streams
			bufferedOut.close() ;
			fileOut.close() ;
			
			//Capture statistics
			recordTransfer(originalLength, fileInProgress.getFile().length()) ;
			fileInProgress.getFile().setLastModified(fileInProgress.getBytesDone());
			SessionRegistry.getInstance().addBytesTransferred(sessionId, bytesWritten);
			
			if (bytesWritten == expectedLength) {
				resultMessage = expectedLength + StringDecoder.xorDecode("") ;
				state = MODE_REPLACE ;
			} else {
				resultMessage = StringDecoder.xorDecode("")+expectedLength+StringDecoder.xorDecode("")+bytesWritten;
				state = MODE_SKIP;
				statusCode = 2 ;
			}
		} else {
			if (expectedLength<Integer.MAX_VALUE) {
				readAndCopy(in, (int)expectedLength) ;
			}
			resultMessage = "" ;
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + contentLength);
			statusCode = 2 ;
		}
	}

	/**
	 * Check if the original file needs to be retained in the version directory
	 * @param fa File associated with the file in progress
	 */
	private void restoreModified(FileTransferState fa) {
		
		// if retention days is greater than 0, keep a version of a non-empty file
		if (SessionRegistry.getInstance().getRetryCount(sessionId) > 0) {
			
			if (fa.getFile().length()>0) {
				long modified = fa.getFile().lastModified() ;
				File nextVersion = new FileVersioner().nextVersionFile(fa.getFile(), 0) ;
				CommonUtil.writeBytes(nextVersion, "".getBytes()) ;
				nextVersion.setLastModified(modified) ;
			}
		}

		
	}

	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#serve(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.io.InputStream, java.io.OutputStream)
	 */
	@Override
	public void serve(HttpServletRequest req, HttpServletResponse resp, InputStream in, OutputStream out) throws IOException {
		if (state == MODE_REPLACE) {
			TextAction ta = new TextAction(sessionId, contentLength);
			ta.setContent(resultMessage.toString());
			ta.writeTo(out);
			SessionRegistry.getInstance().removeItem(sessionId, defaultLabel(), 4);
			return ;
		}
		StatusResponse sor = new StatusResponse(sessionId, contentLength);
		sor.setStatusMessage(statusCode, resultMessage.toString());
		sor.writeTo(out);
	}

	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#writeStatus(java.io.OutputStream, int, java.lang.String)
	 */
	@Override
	public void writeStatus(OutputStream out, int status, String path) {
		String filePathInProgress = path ;
		FileTransferState fa = SessionRegistry.getInstance().findFileEntry(sessionId, filePathInProgress, contentLength, true);

		if (fa==null) {
			StatusResponse sor = new StatusResponse(sessionId, contentLength);
			sor.setStatusMessage(2, StringDecoder.xorDecode(""));
			try {
				sor.writeTo(out);
			} catch (IOException e) {
				LoggingFW.log(40000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("")+e.getMessage());
			}
			return ;
		}
		
		//Store the content of the file on the server.
		if (copyToFile(status, true, filePathInProgress)) {
			TextAction ta = new TextAction(sessionId, contentLength);
			ta.setContent(StringDecoder.xorDecode(""));
			try {
				ta.writeTo(out);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		} else{
			StatusResponse sor = new StatusResponse(sessionId, contentLength);
			sor.setStatusMessage(2, StringDecoder.xorDecode("")+fa.getFile().getName());
			try {
				sor.writeTo(out);
			} catch (IOException e) {
				LoggingFW.log(40000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("")+e.getMessage());
			}
		}
		
		if(fa!=null){
			checkAndRecordFile(fa.getFile(), debugMode, 2) ;
		}
		
		// now update the session status
		SessionRegistry.getInstance().removeItem(sessionId, filePathInProgress, 1);
	}

	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#getHeaderText()
	 */
	@Override
	protected String getHeaderText() {
		if(SyncMode.getInstance().getMode()>=2){
			return Thread.currentThread().getName() ;
		}else if(label==null){
			return "" ;
		}else{
			return label ;
		}
	}

	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#writeBody(java.io.OutputStream)
	 */
	@Override
	protected void writeBody(OutputStream out) throws IOException {
		writeLong(out, expectedLength) ;
	}

	/**
	 * Get the code of this action
	 */
	@Override
	public int getCode() {
		return 7;
	}


	
	private boolean copyToFile(int status, boolean needOriginalLastModified, String filePathInProgress) {
		
		FileTransferState fa = SessionRegistry.getInstance().findFileEntry(sessionId, filePathInProgress, contentLength, true);
		if (fa==null) {
			return false ; 
		}
		
		SyncJob job = SessionRegistry.getInstance().expireSession(sessionId) ;
		if (job!=null) {
			job.setStatusMessage(StringDecoder.xorDecode(""), fa.getFile().getAbsolutePath());
		}

		FileOutputStream fileUploadStream = null ;
		BufferedOutputStream out = null ;
		
		try {
			//If it's an update, keep the old version on the file system
			if (status == MODE_WRITE) {
	
				restoreModified(fa) ;
				if(OptionGate.getInstance().isAllowed(3)) {
					throw new IOException(StringDecoder.xorDecode("")) ;
				}
				
			}
	
			fileUploadStream = new FileOutputStream(fa.getFile(), true);
			out = new BufferedOutputStream(fileUploadStream);
			CommonUtil.copyFileTo(fa.getBlockFile(contentLength, getCode()), out) ;
			out.close() ;
			fileUploadStream.close() ;
			SessionRegistry.getInstance().addBytesTransferred(sessionId, fa.getBlockFile(contentLength, getCode()).length());
			fa.getBlockFile(contentLength, getCode()).delete() ;
			if (needOriginalLastModified) {
				fa.getFile().setLastModified(fa.getBytesDone());
			} else {
				// one day earlier
				fa.getFile().setLastModified(fa.getBytesDone()-86400000L);
			}
		}
		catch (IOException ex) { //file save fails, leave a trace in the log
			LoggingFW.log(40000, this, ex.getMessage()) ;
			return false ;
		} finally {
			if (out!=null) {
				try{out.close();out = null ;}catch(IOException ex){}
			}
			if (fileUploadStream!=null){
				try{fileUploadStream.close();fileUploadStream=null;}catch(IOException ex){}
			}
		}
		return true ;
		
	}
}
