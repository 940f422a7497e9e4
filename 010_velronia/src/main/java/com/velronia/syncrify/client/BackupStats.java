/*
 * Keeps the counters, status text and flags for one backup run, in package-private fields that
 * same-package code fills in directly. Public accessors expose the flagged and completed states,
 * the message and the last run time. getSummary joins summaryHead and label, and decodeMessage
 * runs a message through Localizer.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;

/**
 * Statistics gathered during the backup
 */
public class BackupStats {
	
	boolean flagged = false;
	
	
	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}


	String description;		/** Stats description */
	
	long filesSkipped = 0;
	
	long bytesSkipped = 0;
	
	long bytesCopied = 0;
	
	long filesDeleted = 0;
	
	long filesTotal = 0;
	
	long filesFailed =0;
	
	long retries = 0;	
	
	long filesUpdated = 0;
	
	long filesAdded = 0;
	
	// Name of the file/directory that was processed last.
	String lastFile;
	
	String status;			/** Success or Failed */
	String message;
	String backupPath;
	String details;
	
	long elapsed;			/** Number of millis required to complete the backup */
	
	String target;        /** Target */
	
	
	
	public boolean isCompleted() {
		return completed;
	}


	public boolean isFlagged() {
		return flagged;
	}

	
	boolean completed = false;
	
	
	
	public void setLastRunTime(long lastRunTime) {
		this.lastRunTime = lastRunTime;
	}


	public void setMessage(String message) {
		this.message = message;
	}


	public String getSummary() {
		
		
		// Null parts are replaced with "" and stored back, so after one call neither field is
		// null. For example, summaryHead null and label "Docs" gives "Docs".
		if ( summaryHead == null )
			summaryHead = "";
		
		if (label == null )
			label = "";
				
		return summaryHead + label;
	}


	long lastRunTime;
	
	public BackupStats() {}


	public long getLastRunTime() {
		return lastRunTime;
	}


	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	String summaryHead;

	public String  decodeMessage(String message) { 
		
		// The number is passed as the format argument, and its text form "-911" is then handed to
		// FileUtil.replace with an empty replacement.
		int bm = -911;
		
		message = Localizer.getInstance().format(message, bm );
		
		message = FileUtil.replace(message, "" + bm , "" ); 
		
		return message;
	
	}

	
	public String getMessage() {
		
		
		
		return message;
		
	}


	public String label;	// Profile label
	   
}
