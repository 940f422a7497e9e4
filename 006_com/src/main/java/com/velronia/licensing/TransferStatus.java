/*
 * Mutable holder for one transfer's state: priority, report URL, source and destination paths,
 * total bytes, elapsed time, retry counters, error text and description, plus integer status
 * constants. Setters store values as given, without validation. The fields are package-private, so
 * code in the same package can also change them without using the setters.
 */
package com.velronia.licensing;

public class TransferStatus {

	// Status values
	public static final int STATUS_UNKNOWN = -1;
	/**
	 * The numbered statuses start at 1, and STATUS_UNKNOWN is -1.
	 */
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_DONE = 2;
	public static final int STATUS_PAUSED = 3;
	public static final int STATUS_CANCELLED = 4;

	// Priority level
	int priority;
	
	// The URL to report to
	String reportUrl;
	
	// The source path
	String sourcePath;
		
	// The destination path
	String destinationPath;
	
	// The total number of bytes
	long totalBytes;

	// The elapsed time
	long elapsedMillis;
	
	// The current retry count and max retries
	int retryCount;
	/**
	 * No code here relates this to retryCount; each setter accepts any int.
	 */
	int maxRetries;
	
	// The current error text, if any
	String errorText;
	
	// Descriptive information
	String description;
	
	
	/**
	 * Leaves every field at its Java default, so numeric getters return 0 and string getters
	 * return null until the matching setter is called.
	 */
	public TransferStatus() {
		
	}



	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	public String getReportUrl() {
		return reportUrl;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public int getPriority() {
		return priority;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getElapsedMillis() {
		return elapsedMillis;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setReportUrl(String reportUrl) {
		this.reportUrl = reportUrl;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setElapsedMillis(long elapsedMillis) {
		this.elapsedMillis = elapsedMillis;
	}

	public String getDescription() {
		return description;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}
	
}
