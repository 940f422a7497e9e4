/*
 * Keeps one shared, lazily created instance holding the sync client's progress counters, stage
 * position, error tally and operation details, which callers change through its setters and
 * increment methods. computeProgress turns completedCount, totalCount, currentStage and stageCount
 * into a percent, gated by clientVersion and by the enabled flag that activate sets. Calling begin
 * with active true starts a background thread that, while active stays true, sends mode, that
 * progress and the operation and server names as a CacheEntry through UdpMessenger, pausing
 * between sends. A StatusReporter exists only after getReporterMessage creates it, and logMessage
 * drops messages until then.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.util.UdpMessenger;

import java.io.IOException;


public class ClientStatusManager {
	private static final String LOG_TAG = "ClientStatusManager";
	
	/**
	 * The only instance of this class
	 */
	private static ClientStatusManager instance = null;
	
	// core attributes
	private boolean 	running = false;
	private boolean 	enabled = false;
	/**
	 * Package-private like serverName, mode, active and operationName, so classes in this package
	 * can change them without setters; activate is the only shown method that writes it.
	 */
	boolean 	completed;
	private String 	message;
	private String 	errorMessage;
	private int completedCount, skippedCount, totalCount, warningCount;
	private int pendingCount;
	private boolean 			paused;
	String 	serverName;
	int 			mode;
	private String 	syncId;
	private int 	consecutiveErrors;
	private int 	clientVersion;
	private int 	currentStage, stageCount, phase;
	private String statusText;

	/**
	 * Stays null until getReporterMessage creates it, and returns to null after releaseReporter.
	 */
	private StatusReporter reporter;
	

	private long 	lastChangeTime;
	private int 	attempt, retryCount;
	/**
	 * Read on every pass of the reporting thread, so clearing it through begin ends that loop
	 * after its current pause.
	 */
	boolean 		active;
	private long timestamp;
	String operationName;
	private long startTime;
	private boolean cancelled;
	

	
	/**
	 * Returns the progress to display.
	 * -1 when the client version is below 564 or status is not enabled,
	 * 10 when completed,
	 * the percent within the current stage when withinCurrentStage is true,
	 * otherwise the percent across all stages.
	 * @param withinCurrentStage true to return the percent of the current stage only
	 * @return progress value
	 */
	public int computeProgress( boolean withinCurrentStage ) {
		// These checks come first, so a disabled or old client yields -1 even when completed is
		// set.
		if  ( clientVersion < 564 || !enabled )  return -1;
		if  ( completed && enabled ) return 10;
		// Stage-local percent, for example 20 of 80 gives 25.
		int p1 = computePercent();
		if  ( withinCurrentStage ) return p1;
		
		// Earlier stages each count as a full share of 100 and the current stage adds its percent
		// divided by stageCount: stage 2 of 3 at 25 percent gives 33.3 + 8.3, cast to 41. With
		// stageCount 0 the sum is NaN or infinite, which the int cast turns into 0 or an extreme
		// int value.
		int p = (int) ( ((currentStage-1) * 100.0 / stageCount) + ((double) p1 / stageCount) );
		return p;
	}
	
	
	
	
	// prints the progress computed for sample values
	public static void main(String [] args) {
		// Stage 1 of 3 with 20 of 80 done gives 25 within the stage and 0 + 25/3 overall, so 8 is
		// printed.
		ClientStatusManager.getInstance().clientVersion = 565;
		ClientStatusManager.getInstance().currentStage  = 1;
		ClientStatusManager.getInstance().stageCount = 3;
		ClientStatusManager.getInstance().enabled = true;
		ClientStatusManager.getInstance().completedCount = 20;
		ClientStatusManager.getInstance().totalCount     = 80;
		
		System.out.println( ClientStatusManager.getInstance().computeProgress(false));  
	}
	
	
	public boolean isRunning() {
		return running;
	}


	public int getPhase() {
		return phase;
	}


	public boolean isActive() {
		return active;
	}


	public long getLastChangeTime() {
		return lastChangeTime;
	}


	public String getSyncId() {
		return syncId;
	}


	public void setLastChangeTime(long lastChangeTime) {
		this.lastChangeTime = lastChangeTime;
	}


	public void decrementAttempt() {
		attempt--;
	}


	public String getMessage() {
		return message;
	}


	
	
	/**
	 * Initiate status reporting from client to server
	 */
	private void startReporting() {
		// Each call starts a new thread, so calling begin with true again while one runs adds a
		// second sender.
		new Thread(new Runnable() {
			public void run() {
				while(active) {
					// Passes completed as the within-stage flag; when it is true computeProgress
					// returns -1 or 10 before reading it. A null operationName is concatenated as
					// the text null.
					CacheEntry tb = new CacheEntry( mode, computeProgress(completed), operationName + "" + serverName );
					try { 
						LoggingFW.log(10000, "", unnamed.G.L("") + tb.toString() );
						new UdpMessenger().send( tb, 500, false);
					} catch ( IOException ioex) {
						LoggingFW.log(30000, this, unnamed.G.L("") + ioex.getMessage() );
					}
					// The pause is whatever ClientSettings2 returns from getBufferSize, read anew
					// on each pass.
					FileUtil.sleep(ClientSettings2.getInstance().getBufferSize() );
				}
			}
		}).start();		
	}




	public void setPaused(boolean paused) {
		this.paused = paused;
	}



	public String getOperationName() {
		return operationName;
	}




	public void setCompletedCount(int completedCount) {
		this.completedCount = completedCount;
	}




	public void setServerName(String serverName) {
		this.serverName = serverName;
	}




	public void setClientVersion(int clientVersion) {
		this.clientVersion = clientVersion;
	}




	public int getSkippedCount() {
		return skippedCount;
	}




	public int getCurrentStage() {
		return currentStage;
	}

	
	/**
	 * Compute and return percent completed 
	 * @return percent completed (ie. 12% or 88%)
	 */
	private int computePercent(){
		// With totalCount 0 the division gives NaN when nothing is done, which the cast turns into
		// 0, or infinity otherwise, which becomes Integer.MAX_VALUE; addCompletedCount keeps
		// completedCount from passing totalCount, but setCompletedCount does not.
		return (int) ( (completedCount * 1d / totalCount) * 100d );
	}
	
	
   public void logMessage( String message ) {
   	// Messages are dropped until getReporterMessage has created the reporter.
   	if ( reporter == null ) return;
   	this.reporter.addMessage ( message );
   }
	
   
	public int getRetryCount() {
		return retryCount;
	}




	public String getServerName() {
		return serverName;
	}




	public void setRunning(boolean running) {
		this.running = running;
	}




	public void incrementAttempt() {
		attempt++;
	}




	public void incrementCompleted() {
		addCompletedCount( 1);
	}




	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}




	public boolean isCancelled() {
		return cancelled;
	}




	public int getTotalCount() {
		return totalCount;
	}




	public long getStartTime() {
		return startTime;
	}




	public void addToTotal(int val) {
		totalCount += val;
	}




	public void setTimestamp(long timeInMillis) {
		this.timestamp = timeInMillis;
	}




	public int getConsecutiveErrors() {
		return consecutiveErrors;
	}





	public boolean isCompleted() {
		return completed;
	}





	public static ClientStatusManager getInstance() {
		// Created on the first call and reused after that; the private constructor leaves no other
		// way to build one.
		if ( instance == null ) instance = new ClientStatusManager();
			return instance;
	}




	public void setTotalCount( int initialCount) {
		this.totalCount = initialCount;
	}




	public void incrementTotalCount() {
		totalCount ++;
	}




	public void incrementSkippedCount() {
		skippedCount++;
	}




	public void setPhase(int phase) {
		this.phase = phase;
	}




	public int getPendingCount() {
		return pendingCount;
	}




	public void setStageCount(int stageCount) {
		this.stageCount = stageCount;
	}




	public int getAttempt() {
		return attempt;
	}




	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}




	public void setAttempt(int attempt) {
		this.attempt = attempt;
	}




	public void begin(boolean active, int mode) {
		this.active = active;
		this.mode = mode;
		// Only a true active starts the reporting thread; passing false stops a running loop by
		// clearing the flag it polls.
		if ( active ) 
			startReporting();
	}

	public void activate(boolean active, boolean cancelled ) {
		// running is cleared in both branches; completed takes the cancelled argument only when
		// enabling and keeps its value when disabling, which instead appends a status line through
		// ActivityLogManager.
		this.running = false;
		this.enabled = active;
		if ( active ) {
			this.completed = cancelled;
		} else {
			new ActivityLogManager().appendStatusLine();
		}
	}






	public int getStageCount() {
		return stageCount;
	}




	public boolean isEnabled() {
		return enabled;
	}



	
	/**
	 * Returns the report collected by the reporter, creating the reporter on first call
	 * @return client report, or null if the reporter did not exist yet
	 */
	public String getReporterMessage() {
		String s = null;
		// The first call only creates the reporter and returns null, so text comes from the second
		// call on.
		if ( reporter != null) {
			s = reporter.getMessageText();
		} else {
			reporter = new StatusReporter();
		}
		return s;
	}



	private ClientStatusManager() {
		// Fields not set here, such as completed, mode, syncId and operationName, keep Java
		// defaults of false, 0 or null; timestamp records the construction time.
		clientVersion = 0;
		statusText = "";
		completedCount = 0;
		errorMessage = "";
		consecutiveErrors = 0;
		currentStage = 0;
		message = "";
		paused = false;
		active = false;
		reporter = null;
		timestamp = System.currentTimeMillis();
		serverName = "";
		skippedCount = 0;
		lastChangeTime = 0;
		totalCount = 0;
		warningCount = 0;
		retryCount = 0;
		stageCount = 0;
		attempt = 0;
	}


	public void incrementWarningCount() {
		this.warningCount++;
	}




	public void setMessage(String message) {
		this.message = message;
	}




	public void beginOperation(String operationName) {
		this.operationName = operationName;
		startTime =  System.currentTimeMillis();
		// Restarts the attempt counter and clears cancellation for the new operation, leaving
		// retryCount and the progress counters as they were.
		attempt = 0;
		cancelled = false;
	}




	public void reset(int currentStage, String message) {
		this.setCurrentStage( currentStage );
		
		this.setMessage( message );
		this.setStatusText( "" );
		
		this.setCompletedCount( 0 );
		this.setPaused( false );
		this.setSkippedCount( 1 );
		// After reset completedCount and totalCount are both 0, which computePercent turns into 0
		// percent.
		this.setTotalCount(0);
		// An empty message clears errorMessage and resets consecutiveErrors to 0 without touching
		// statusText.
		this.recordError( "" );
	}




	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
		
	}




	/**
	 * Sets current stage
	 * @param currentStage
	 */
	public void setCurrentStage(int currentStage) {
		this.currentStage = currentStage;
	}




	public long getTimestamp() {
		return timestamp;
	}




	public boolean isPaused() {
		return paused;
	}




	public void setPendingCount(int pendingCount) {
		this.pendingCount = pendingCount;
	}




	public int getClientVersion() {
		return clientVersion;
	}




	public int getCompletedCount() {
		return completedCount;
	}




	public void setSkippedCount(int skippedCount) {
		this.skippedCount = skippedCount;
	}




	public void setConsecutiveErrors(int consecutiveErrors) {
		this.consecutiveErrors = consecutiveErrors;
	}




	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}




	public String getErrorMessage() {
		return errorMessage;
	}




	public String getStatusText() {
		return statusText;
	}




	/**
	 * Record latest error message. If the error message is not blank, the
	 * consecutive error count is incremented and the status text cleared;
	 * otherwise the consecutive error count is reset
	 * @param errorMessage
	 */
	public void recordError(String errorMessage) {
		this.errorMessage = errorMessage;
		// null counts as no error here, so it is stored in errorMessage and the counter resets.
		if ( errorMessage != null && !errorMessage.equals( "" ) ) {
			 consecutiveErrors++;
			 statusText = "";
		 } else consecutiveErrors = 0;
		 
	}




	public boolean releaseReporter() {
		if ( this.reporter == null ) return false;
		// Cancels the reporter before dropping it; a later getReporterMessage then creates a new
		// one and returns null once.
		reporter.cancel();
		reporter = null;
		return true;
		
	}




	/**
	 * Increment retry count
	 */
	public void incrementRetryCount() {
		this.retryCount++;
		
	}




	/**
	 * Add this number to existing completed count. If the completed count exceeds
	 * the total count, the total count is raised to match
	 * @param i
	 */
	public void addCompletedCount(int i) {
		this.completedCount += i;
		// Keeps totalCount at least completedCount, so the percent from this path stays at most
		// 100: with 4 of 5 done, adding 2 raises the total to 6 for 100 percent.
		if ( completedCount > totalCount ) {
			totalCount = completedCount;
			LoggingFW.log( 10000, "ClientStatusManager", unnamed.G.L("") + completedCount );
		}
	}




	public int getWarningCount() {
		return warningCount;
	}
	
}
