package com.velronia.ajaxtail.server;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.listener.TailListener;
import com.velronia.commons.tailer.FileTailer;
import com.velronia.commons.util.CircularBuffer;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

/**
 * This object stores the state of a tail of a given client. As such, this
 * object should be stored in the user session. The client issues repeated
 * requests to get the status of tailing.
 */
public class TailHolderInSession implements TailListener {
	private long creationTime;
	private long lastAccessTime;
	String tailFilter;
	private String clientIp;
	private String sessionId;

	FileTailer tailReader = null;
	private boolean dataReady = false;
	/**
	 * Minutes; shouldClientStopWatching multiplies by 60000. Zero or less disables the limit, as
	 * it does for maxFileSize (bytes).
	 */
	private int maxWatchingTime;
	private boolean stale = false;
	/**
	 * processTail marks the holder stale after this many minutes without getData;
	 * checkForSessionExpiration waits twice as long.
	 */
	private int timeoutMinutes = 1;
	private String userLoginId = null;
	private boolean manuallyAborted = false;

	private long maxFileSize;
	private CircularBuffer lineBuffer = null;
	int linesToDisplay;

	/**
	 * Incremented in the constructor, decremented in finalize.
	 */
	public static int instanceCounter = 0;

	public TailHolderInSession(File watchFile, String sessionIdentifier, String clientIpAddress, String filter, int linesToDisplay) {
		creationTime = System.currentTimeMillis();
		lastAccessTime = creationTime;
		this.clientIp = clientIpAddress;
		this.watchFile = watchFile;
		this.linesToDisplay = linesToDisplay;
		this.tailFilter = filter;
		this.sessionId = sessionIdentifier; 
		// The thread reads watchFile, linesToDisplay and tailFilter, so they must be assigned
		// before this call.
		startTailThread();
		instanceCounter++;
	}

	/**
	 * This method should be called before a watch is discarded.
	 */
	public void abortWatching() {
		if ( tailReader != null ){
			tailReader.stop();
		}
	}

	public void checkForSessionExpiration() {
		// Twice the timeout interval has passed since the data was last accessed.
		if ((lastAccessTime) < System.currentTimeMillis() - (1000L * 60 * timeoutMinutes << 1)){
			stale = true;
		}
	}

	/**
	 * This method can be called from the constructor or after the watch was updated.
	 */
	private void startTailThread() {
		// Stops the previous reader. tailReader is replaced only when the new task runs.
		abortWatching();
		dataReady = false;
		TailThreadTask backgroundTask = new TailThreadTask(this, this);
		new Thread(backgroundTask).start();
	}

	/**
	 * Synchronized with buildHtml and rebuildLineBuffer so a read never sees a half-filled buffer.
	 */
	private synchronized void appendLines(String inLines) {
		try {
			if (lineBuffer == null) {
				// Created lazily, sized by the linesToDisplay in effect at that moment.
				lineBuffer = new CircularBuffer(linesToDisplay);
			}
		} catch (InvalidInputException e) {

			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		// Break the incoming text into lines.
		LineNumberReader reader = new LineNumberReader(new StringReader(inLines));
		try {
			String line = "";
	        while ( ( line = reader.readLine()) != null ){
	        	lineBuffer.add(line);
	        }
		} catch (IOException e) {
			// Ignore
		}
	}

	@Override
	public void finalize() {
		instanceCounter--;
		LoggingFW.log(10000, "TailHolderInSession", "Removing tail from session: User ID: " + userLoginId
				+ ", client IP: " + clientIp + ". Instance count: " + instanceCounter);
	}

	/*
	 * Returns the IP address of the client system.
	 */
	public String getClientIP() {
		return clientIp;
	}

	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * Returns tail data in HTML format.
	 * 
	 * @param resetDataAccessFlag
	 * @return
	 */
	public String getData(boolean resetDataAccessFlag) {
		// Only a true flag extends the holder's life; false reads without touching the access
		// time.
		if (resetDataAccessFlag == true) {
			lastAccessTime = System.currentTimeMillis();
		}
		
		String htmlStr = buildHtml();
		
		return htmlStr;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public int getLinesToDisplay() {
		return linesToDisplay;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public int getMaxWatchingTime() {
		return maxWatchingTime;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUserLoginId() {
		return userLoginId;
	}

	/**
	 * Returns the file currently being tailed.
	 */
	public File getWatchFile() {
		return watchFile;
	}

	/**
	 * Indicates whether tail data has been received since the watch was started.
	 * 
	 * @return
	 */
	public boolean isDataReady() {
		return dataReady;
	}

	public boolean isManuallyAborted(){
		return manuallyAborted;
	}
	
	public boolean isStale() {
		return stale;
	}

	public void manuallyAbortSession(){
		if ( tailReader != null ){
			tailReader.stop();
		}
		// Indicate that the user manually decided to stop the watch. 
		// This flag can be used by the client to get information on what to do.
		manuallyAborted = true;
		stale = true;
	}
	
	File watchFile;

	/**
	 * The actual method to build the data into HTML code.
	 * 
	 * @return
	 */
	private synchronized String buildHtml() {		
		// This method is called by the GUI to get the data that is in our buffer.
		
		if ( lineBuffer == null ){
			return "";
		}
		StringBuffer sb = new StringBuffer(1024 * 4);

		// The buffer is kept so that the same data can be sent again if the client reissues the request.
		for (int i = 0; i < lineBuffer.size(); i++) {
			String str = lineBuffer.get(i).toString();
			// HTML is encoded before spaces become "&nbsp;", so the entity's "&" is not encoded
			// again.
			str = TimeFormatter.encodeHtml(str);

			str = TimeFormatter.replace(str, " ", "&nbsp;",true);

			sb.append(str).append("<br>");
		}

		return sb.toString();
	}

	/**
	 * This is where we process tail data from the FileTailer class.
	 * 
	 * @param newText
	 * @return
	 */
	public boolean processTail(String newText, long watchID) {
		// If a flag was reached for session stale, return immediately.
		if (stale == true) {
			return false;
		}

		// With timeoutMinutes = 1, text arriving 60 s after the last getData marks the holder
		// stale.
		if (lastAccessTime < (System.currentTimeMillis() - 60000L * timeoutMinutes)) {

			// The "getData" does not appear to have been called in a while.
			// The client appears to have abandoned this watching session.
			stale = true;

			return false;
		}

		dataReady = true;
		appendLines(newText);
		return true;
	}

	/**
	 * Copies the existing lines into a buffer sized by the new linesToDisplay. If construction
	 * fails, the old buffer is kept.
	 */
	private synchronized void rebuildLineBuffer(){
		if ( lineBuffer == null ){
			return;
		}
		CircularBuffer newBuffer = null;
		try {
			newBuffer = new CircularBuffer(linesToDisplay);
			for (int i = 0; i < lineBuffer.size(); i++) {
				newBuffer.add(lineBuffer.get(i));
			}
			lineBuffer = newBuffer;
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
	
	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public void setMaxWatchingTime(int maxWatchingTime) {
		this.maxWatchingTime = maxWatchingTime;
	}

	public void setStale(boolean stale) {
		this.stale = stale;
	}

	public void setTailFilter(String tailFilter){
		this.tailReader.setFilter(tailFilter);
	}
	public void setUserLoginId(String userLoginId) {
		this.userLoginId = userLoginId;
	}

	/**
	 * @param file This can be a new file, too.
	 */
	public void setWatchFile(File watchFile) {
		this.watchFile = watchFile;
	}

	/**
	 * By calling this method, it might lead to the shutting down of a tail thread based on some rules.
	 * For example, if the size of the file being tailed is larger than a value.
	 */
	public boolean shouldClientStopWatching(){
		// Size is checked before time. Either breach sets stale.
		if ( watchFile != null && maxFileSize > 0 && watchFile.length() > maxFileSize ){
			LoggingFW.log(20000, this,"Terminating watch for " + watchFile.getAbsolutePath() + " from " + clientIp + ". Max size threshold reached.");
			stale = true;
			return true;
		} else if ( watchFile != null && maxWatchingTime > 0 ){
			long timeSinceCreation = System.currentTimeMillis() - this.creationTime;
			// For example, 30 minutes is 1 800 000 ms. creationTime resets when the file changes,
			// so the limit restarts for each file.
			if ( timeSinceCreation > maxWatchingTime*60000L ){
				LoggingFW.log(20000, this,"Terminating watch for " + watchFile.getAbsolutePath() + " from " + clientIp + ". Max time threshold reached.");
				stale = true;				
				return true;
			}
		}
		return false;
	}

	/**
	 *	Updates the watched file, the number of lines to tail and the filter. The collected
	 *	data is cleared only when the watched file changes.
	 */
	public void updateWatch(File watchFile, String tailFilter, int linesToDisplay ){
		boolean linesDisplayChanged = this.linesToDisplay != linesToDisplay;
		// File.equals compares path strings, so a differently spelled path to the same file counts
		// as a change.
		boolean watchFileChanged = this.watchFile.equals(watchFile) == false;;
		
		// Set the filter that is tracked at our level.
		this.tailFilter = tailFilter;

		// If anything of significance has changed, update our internal values.
		if (linesDisplayChanged || watchFileChanged){
			this.linesToDisplay = linesToDisplay;
			this.watchFile = watchFile;

			// If the watch file just changed, be sure to clear out the old data
			if (watchFileChanged){
				// Cleanup some other important fields.
				this.lineBuffer = null;
				// Clears abort and stale, so a holder reused for a new file starts fresh.
				this.dataReady = false;
				this.creationTime = System.currentTimeMillis();
				this.lastAccessTime = this.creationTime;
				this.manuallyAborted = false;
				this.stale = false;
			} else {
			// At this point, only the number of lines to display changed.
				rebuildLineBuffer();
			}

			// Restarted for either change, so a new reader re-reads with the current settings.
			startTailThread();
		}

		// Push the filter to the reader; it applies to new input.
		if ( tailFilter == null || tailFilter.length() == 0 ){
			tailReader.setFilter(null);
		} else {
			tailReader.setFilter(tailFilter);
		}
		
	}

}
