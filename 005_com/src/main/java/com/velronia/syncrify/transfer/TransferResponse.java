package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SyncMode;
import com.velronia.syncrify.util.FileTransferState;
import com.velronia.syncrify.util.SessionRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * TransferResponse is like any other SyncResponse except that it transfers an
 * entire file as the body.  Think of it as a file packaged with the additional
 * information 
 */
public class TransferResponse extends SyncResponse {

	/** Set to false when the requested item is not ready yet.  The caller 
	 * should retry again after a reasonable duration using this value. */
	private boolean flag;

	/** This is an instruction code that defines what action the server should
	 * take: 10 sends a temp file, 6 sends the location and 2 sends a versioned
	 * file to the client.  */
	private int requestType = 0;

    /** Header text received in parseBody; returned by getHeaderText when the
     * thread name is not used. */
    private String threadName;
    private static final String EMPTY = "";
    
    /** This is an empty string by default or some text message sent by the 
     * server. */
    private String content; 
    
	@Override
	public int getCode() {
		return 16;
	}

	@Override
	public void writeStatus(OutputStream output, int version, String md5) {
	}

	/**
	 * Sends the temp file of the job to the client and deletes it afterwards
	 * @param output Output stream of the response
	 * @throws IOException 
	 */
	private void sendTempFile(OutputStream output) throws IOException {
		SyncJob job;		
		if ( (job = SessionRegistry.getInstance().expireSession(sessionId)) == null) {
			LoggingFW.log(40000, EMPTY, StringDecoder.xorDecode("") + sessionId);
			
	        StatusResponse stat = new StatusResponse(sessionId, 0);
	        stat.setStatusMessage(StatusResponse.ERROR, StringDecoder.xorDecode(""));
	        stat.writeTo(output);
	        return;
		}
		
		if (job.isStaleByDefault()) {
			LoggingFW.log(40000, EMPTY, StringDecoder.xorDecode("") + sessionId);
			
	        StatusResponse stat = new StatusResponse(sessionId, 0);
	        stat.setStatusMessage(StatusResponse.ERROR, StringDecoder.xorDecode("") + SessionRegistry.DEFAULT_VALUE + StringDecoder.xorDecode(""));
	        stat.writeTo(output);
			return;
		}
		
		if (! job.isForced()) {
			TransferResponse response = new TransferResponse(sessionId, 0);
			response.setRequestType(this.requestType);
			response.setFlag(false);
			response.setContent(job.getLastResult());
			response.writeTo(output);
			return;
		}

		String location;
		File file;
		
		location = job.getSourcePath();
		if (location == null) {
			location = StringDecoder.xorDecode("");
		}
		
		file = new File(location);
		
		if (file.exists()) {
			CommonUtil.copyFileTo(file, output);			
			job.setSourcePath(null);						// Now file is gone, so this should not be used anymore
			file.delete();
			return;
		}
		
        StatusResponse stat = new StatusResponse(sessionId, 0);
        stat.setStatusMessage(StatusResponse.ERROR, StringDecoder.xorDecode(""));
        stat.writeTo(output);
	}


	/**
	 * Sends the file of the requested item to the client, or asks the client 
	 * to come back later while the item is still being synced.
	 * @throws IOException 
	 */
	private void sendVersionedFile(OutputStream output) throws IOException {
		SessionRegistry sessionRegistry = SessionRegistry.getInstance();
		SyncJob job;
		
		if( (job = sessionRegistry.expireSession(sessionId)) == null) {
			LoggingFW.log(40000, EMPTY, StringDecoder.xorDecode("") + sessionId);
			
	        StatusResponse stat = new StatusResponse(sessionId, 0);
	        stat.setStatusMessage(StatusResponse.ERROR, StringDecoder.xorDecode(""));
	        stat.writeTo(output);
	        return;
		}
		
		if (job.isStaleByDefault()) {
			LoggingFW.log(40000, EMPTY, StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode("") + job.getServerName());
			
	        StatusResponse stat = new StatusResponse(sessionId, 0);
	        stat.setStatusMessage(StatusResponse.ERROR, StringDecoder.xorDecode("") + SessionRegistry.DEFAULT_VALUE + StringDecoder.xorDecode(""));
	        stat.writeTo(output);
			return;
		}
		
		// Release the session
		sessionRegistry.removeSession(sessionId);
		
		FileTransferState fileInfo;
		if ( (fileInfo = job.getItem(getSetting())) == null) {
			LoggingFW.log(40000, EMPTY, StringDecoder.xorDecode("") + getSetting() + StringDecoder.xorDecode("") + sessionId + StringDecoder.xorDecode("") + job.getServerName());
			
            StatusResponse stat = new StatusResponse(sessionId, contentLength);
            stat.setStatusMessage(StatusResponse.NOT_FOUND, StringDecoder.xorDecode(""));
            stat.writeTo(output);
			return;
		}
		
		LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode("") + fileInfo.getFile().getName() + StringDecoder.xorDecode("")  + getSetting());
		if (fileInfo.isActive()) {			// file is being sync
			// Item is still being synced, so have the client come back after some time 
			TransferResponse response = new TransferResponse(sessionId, contentLength);
			response.setRequestType(this.requestType);
			response.setFlag(false);
			response.setContent(job.getLastResult());
			response.writeTo(output);
			
			LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode("") + fileInfo.getFile().getName() + StringDecoder.xorDecode("") + getSetting());
			return;
		}
		
		FileSyncHandler handler = new FileSyncHandler(sessionId, contentLength);
		File temp = handler.checkFreeSpace();

		if (temp.exists()) {
			LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode("") + fileInfo.getFile().getName() + StringDecoder.xorDecode("") + temp.getName());
			CommonUtil.copyFileTo(temp, output);			
			output.flush();					
			temp.delete();
			
			if (fileInfo != null && fileInfo.isComplete()) {
				// Mark the transfer as done once the item is complete
				SessionRegistry.getInstance().removeItem(sessionId, getSetting(), 7);
			}
		} else {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + temp.getName() + StringDecoder.xorDecode("") + temp.getAbsolutePath() + StringDecoder.xorDecode("") + getSetting() 
					+ StringDecoder.xorDecode("") + fileInfo.getFile().getName());
			
            StatusResponse stat = new StatusResponse(sessionId, contentLength);
            stat.setStatusMessage(StatusResponse.NOT_FOUND, StringDecoder.xorDecode(""));
            stat.writeTo(output);		}
	}


	@Override
	protected void writeBody(OutputStream output) throws IOException {
		if (content == null) {
			content = "";
		}
		
		writeInt(output, requestType);
		writeInt(output, flag ? 1 : 0);
		writeString(output, content);
	}
	
	public TransferResponse(int sessionId, long contentLength) {
		super(sessionId, contentLength);
	}
	
	/**
	 * Accessor of content 
	 * @return content 
	 */ 
	public String getContent() {
		return content;
	}
	
	/**
	 * Setter of flag 
	 * @param flag New value of flag 
	 */ 
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	
	
	/**
	 * Returns the setting word of this request, or an empty string
	 * @return Setting value 
	 */ 
	private String getSetting() {
		return getSettingOrDefault(0, "");
	}
	
	@Override
	protected void readBody(InputStream input) throws VelroniaException,
			IOException {
		requestType = readInt(input);
		flag = readInt(input) == 1 ? true : false;
		content = readString(input, 1048576);
	}

	/**
	 * Setter of content 
	 * @param content New value of content 
	 */ 
	public void setContent(String content) {
		this.content = content;
	}
	
	/**
	 * Setter of requestType 
	 * @param requestType New value of requestType 
	 */ 
	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	@Override
	protected String getHeaderText() {
        String headerText = null;
        if (SyncMode.getInstance().getMode() >= 2) {
            headerText = Thread.currentThread().getName();
        } else {
            headerText = this.threadName == null? EMPTY: this.threadName;
        }
        return headerText;
	}

	/**
	 * Accessor of flag 
	 * @return flag 
	 */ 
	public boolean isFlag() {
		return flag;
	}

	@Override
	protected void parseBody(String value) {
		threadName = value;
	}

	@Override
	public void serve(HttpServletRequest req, HttpServletResponse resp, InputStream input, OutputStream output) throws IOException {

        if (this.requestType == 10) {
            sendTempFile(output);
        } else if (this.requestType == 6) {
            sendLocation(output);
        } else if (this.requestType == 2) {
            sendVersionedFile(output);
        } else {
            LoggingFW.log(40000, EMPTY, StringDecoder.xorDecode("") );
            
            StatusResponse stat = new StatusResponse(sessionId, 0);
            stat.setStatusMessage(StatusResponse.ERROR, StringDecoder.xorDecode(""));
            stat.writeTo(output);
        }
	}

	/**
	 * Accessor of requestType 
	 * @return requestType 
	 */ 
	public int getRequestType() {
		return requestType;
	}
	
	/**
	 * Sends back to client the server-specific location of the target location
	 * once the job is complete.  
	 * @throws IOException 
	 */
	private void sendLocation(OutputStream output) throws IOException {
		SessionRegistry sessionRegistry = SessionRegistry.getInstance();
		
		SyncJob job = null;
		if ( (job = sessionRegistry.expireSession(sessionId)) == null) {
			LoggingFW.log(40000, EMPTY, StringDecoder.xorDecode("") + sessionId);
			
	        StatusResponse stat = new StatusResponse(sessionId, 0);
	        stat.setStatusMessage(StatusResponse.ERROR, StringDecoder.xorDecode(""));
	        stat.writeTo(output);
			return;
		}

		if (job.isStaleByDefault()) {
			LoggingFW.log(40000, EMPTY, StringDecoder.xorDecode("") + sessionId);
			
	        StatusResponse stat = new StatusResponse(sessionId, 0);
	        stat.setStatusMessage(StatusResponse.ERROR, StringDecoder.xorDecode("") + SessionRegistry.DEFAULT_VALUE + StringDecoder.xorDecode(""));
	        stat.writeTo(output);
			return;
		}

		sessionRegistry.removeSession(sessionId);

		if (job.isCompleted() == false) {
			TransferResponse response = new TransferResponse(sessionId, 0);
			response.setRequestType(this.requestType);
			response.setFlag(false);
			response.setContent(job.getLastResult());
			response.writeTo(output);
			return;
		} else {
			TextAction action = new TextAction(sessionId, 0);
			action.setContent(StringDecoder.xorDecode("") + getSetting());
			
			action.writeTo(output);
			
		}	
	}

}
