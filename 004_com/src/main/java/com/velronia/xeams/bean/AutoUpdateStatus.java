/*
 * Keeps one shared record of an update download's progress, filled by the download callbacks and
 * read by the status getters. The status starts as WAITING, becomes DOWNLOADING in downloadStarted
 * and COMPLETED in downloadEnded. Errors accumulate as separate lines in errorMessages. The
 * getters and most callbacks are synchronized on the instance, so readers see values written
 * together.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.contract.DownloadListener;

public class AutoUpdateStatus implements DownloadListener {
	
	private static AutoUpdateStatus instance = null;

	public static final int DOWNLOADING = 1;
	public static final int WAITING = 2;
	public static final int COMPLETED = 3;
	
	private int currentSize;
	private int bytesDownloaded;
	private int totalPercentDone;
	private int currentPercentDone;
	private int totalDownloadCount;
	private String currentResourceName;
	private StringBuffer errorMessages;
	private int status;
	
	public synchronized int getCurrentSize() {
		return currentSize;
	}
	
	/**
	 * Returns the same buffer object, not a copy, so callers see later appends and can also modify
	 * it.
	 */
	public synchronized StringBuffer getErrorMessages() {
		return errorMessages;
	}	
	
	private AutoUpdateStatus() {
		reset();
	}
	
	public synchronized int getTotalPercentDone() {
		return totalPercentDone;
	}
	
	public static AutoUpdateStatus getInstance() {
		if ( instance == null ) {
			instance = new AutoUpdateStatus();
		}
		
		return instance;
	}
	
	public synchronized void downloadCount(int totalCount) {
		totalDownloadCount = totalCount;
	}
	
	public synchronized int getBytesDownloaded() {
		return bytesDownloaded;
	}
	
	public synchronized void downloadEnded() {
		status = COMPLETED;
	}
	
	public synchronized void downloadError(String message) {
		errorMessages.append( message ).append( TGlob.LINE_SEP );
	}

	/**
	 * Status messages are ignored; only the numbers passed to downloadStatus are kept.
	 */
	public void downloadStatusMessage(String message, int currentLength) {
	}
	
	/**
	 * Only the constructor calls reset, so the single instance never returns to WAITING after a
	 * download has started.
	 */
	private void reset() {
		errorMessages = new StringBuffer( 512 );
		
		totalDownloadCount = 0;

		currentResourceName = "";
		bytesDownloaded = 0;
		totalPercentDone = 0;
		currentPercentDone = 0;		
		currentSize = 0;
		
		status = WAITING;
	}

	/**
	 * Starting a resource leaves the byte count and percentages at their last values until the
	 * next downloadStatus call.
	 */
	public synchronized void downloadStarted(String resourceName, int estimateedSizeKB) {
		status = DOWNLOADING;
		
		currentResourceName = resourceName;
		currentSize = estimateedSizeKB;
	}

	/**
	 * The totals and current-resource percentages are stored exactly as supplied, with no range
	 * check.
	 */
	public synchronized void downloadStatus(int downloadedBytes, int totalPercent, int currentPercent) {
		bytesDownloaded = downloadedBytes;
		totalPercentDone = totalPercent;
		currentPercentDone = currentPercent;
	}
	
	public synchronized int getStatus() {
		return status;
	}

	public synchronized int getCurrentPercentDone() {
		return currentPercentDone;
	}
	
	public synchronized int getTotalDownloadCount() {
		return totalDownloadCount;
	}
	
	public synchronized String getCurrentResourceName() {
		return currentResourceName;
	}
}
