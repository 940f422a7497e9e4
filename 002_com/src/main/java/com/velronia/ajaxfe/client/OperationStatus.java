/*
 * Serializable result returned by getFileMetadata, carrying a success flag, summary, error text,
 * byte count and duration in milliseconds.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * It relies on the implicit no-argument constructor that GWT RPC needs. Until its setters run,
 * success is false, both strings are null and both numbers are zero.
 */
public class OperationStatus implements Serializable
{
	private boolean success;
	private String summary;
	private String errorText;
	private long bytesTransferred;
	private long durationMs;
	
	
	public boolean isSuccess() {
		return success;
	}
	public String getSummary() {
		return summary;
	}
	public long getBytesTransferred() {
		return bytesTransferred;
	}
	
	public void setErrorText(String value){
		errorText = value;
	}
	
	public void setBytesTransferred(long bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}
	public String getErrorText() {
		return errorText;
	}
	public void setDurationMs(long durationMs) {
		this.durationMs = durationMs;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public long getDurationMs() {
		return durationMs;
	}
}
