package com.velronia.syncrify.transfer;

import unnamed.StringDecoder;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.util.FilterRules;
import com.velronia.syncrify.util.RepositoryMetaUpdater;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncContractRegistry;
import com.velronia.syncrify.util.SyncJob;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SyncRequest is sent from the client to the server as a request to
 * perform synchronization.
 */
public class SyncRequestAction extends SyncResponse {

	/** Full synchronization */
	public static final int KIND_FULL = 1;
	
	/** Incremental synchronization */
	public static final int KIND_INCREMENT = 2;
	
	/** Full or Incremental sync */
	private int mode;
	
	/** Timestamp */
	private long timestamp = 0 ;
	
	/** Files location */
	private String path;
	
	/** Name of the folder */
	private String folder;

	/**
	 * Constructor
	 * @param contentCode Content code
	 * @param contentLength Content length (ignored, 0 is used)
	 */
	public SyncRequestAction(int contentCode, long contentLength) {
		super(contentCode, 0);
	}

	/**
	 * Get the code of this action
	 * @return int 12
	 */
	@Override
	public int getCode() {
		return 12 ;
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
		mode = readInt(in) ;
		timestamp = readLong(in) ;
		path = readString(in, 1024*1024);
		folder = readString(in, 1024*1024);
	}

	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#getHeaderText()
	 */
	@Override
	protected String getHeaderText() {
		return "" ;
	}

	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#writeBody(java.io.OutputStream)
	 */
	@Override
	protected void writeBody(OutputStream out) throws IOException {
	    writeInt(out, mode);
	    writeLong(out, timestamp);
	    writeString(out, path);
	    writeString(out, folder);
	}

	/**
	 * @return Returns the timestamp.
	 */
	public long getTimestamp() {
		return timestamp;
	}
	/**
	 * @param timestamp The timestamp to set.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	/**
	 * @return Returns the path.
	 */
	public String getPath() {
		return path;
	}
	/**
	 * @param path The path to set.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the mode
	 */
	public int computeVersion() {
		return mode;
	}

	/**
	 * @param mode the mode to set
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * @return the folder
	 */
	public String getFolder() {
		return folder;
	}

	/**
	 * @param folder the folder to set
	 */
	public void setFolder(String folder) {
		this.folder = folder;
	}
	
	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#serve(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.io.InputStream, java.io.OutputStream)
	 */
	@Override
	public void serve(HttpServletRequest req, HttpServletResponse resp, InputStream in, OutputStream out) throws IOException {
		TextAction ta = new TextAction(sessionId, 0);
		ta.setContent(StringDecoder.xorDecode(""));
		ta.writeTo(out);

		new FilterRules(sessionId).cleanup(true) ;

		SyncJob job = SessionRegistry.getInstance().endSession(sessionId, timestamp, path, folder) ;
		startSync(job) ; //start data sync

		checkFreeSpace() ;
		
		SyncContractRegistry.getInstance().relay(path, folder);
	}
	
	/**
	 * Update the repository metadata for the path and folder, either in the
	 * current thread or in a new one, depending on the configuration.
	 * @param job Synchronization job
	 */
	private void startSync(final SyncJob job) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				new RepositoryMetaUpdater().updateMetaForUser(path, folder, true, false);
			}
		} ;
		
		if(AppConfig.getInstance().getBooleanValue(StringDecoder.xorDecode(""))){
			runnable.run();
		}else{
			new Thread(runnable) .start() ;
		}
		
	}
	
	private void checkFreeSpace() {
		if (!BackupManager.getInstance().isLicensed()) return ;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				BackupManager.getInstance().backupProfile(path, folder);
			}
		}; 
		
		new Thread(r).start();		
	}

	/**
	 * @see com.velronia.syncrify.transfer.SyncResponse#writeStatus(java.io.OutputStream, int, java.lang.String)
	 */
	@Override
	public void writeStatus(OutputStream out, int status, String filePathInProgress) {
		//Empty
	}

}
