/*
 * Carries one snapshot of an upload's progress from the server to the client: the service fills
 * every field for the current session and the popup reads them back. Most values are display-ready
 * strings, and only percentDone stays numeric. A field that is never set stays null, or 0 for
 * percentDone.
 */
package com.velronia.ajaxfu.client;

import java.io.Serializable;

public class UploadingFileStatus implements Serializable {
	private String transferredSoFar;
	private String timeElapsed;
	private String percentDoneString;
	/**
	 * Holds the raw percentage next to its formatted twin, percentDoneString; the server sets both
	 * from the same value and uses 0 when the session has no upload.
	 */
	private double percentDone;
	private String speed;
	private String approximateSize;
	private String timeRemaining;
	private String fileName;

	
	public void setSpeed(String speed) {
		this.speed = speed;
	}
	public void setApproximateSize(String approximateSize) {
		this.approximateSize = approximateSize;
	}
	public void setPercentDone(double percentDone) {
		this.percentDone = percentDone;
	}
	public void setTimeElapsed(String timeElapsed) {
		this.timeElapsed = timeElapsed;
	}
	public void setTimeRemaining(String timeRemaining) {
		this.timeRemaining = timeRemaining;
	}
	public String getApproximateSize() {
		return approximateSize;
	}
	public String getFileName() {
		return fileName;
	}
	public String getSpeed() {
		return speed;
	}
	public void setTransferredSoFar(String transferredSoFar) {
		this.transferredSoFar = transferredSoFar;
	}
	public void setPercentDoneString(String percentDoneString) {
		this.percentDoneString = percentDoneString;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public double getPercentDone() {
		return percentDone;
	}
	public String getTimeElapsed() {
		return timeElapsed;
	}
	public String getTransferredSoFar() {
		return transferredSoFar;
	}
	
	public String getTimeRemaining() {
		return timeRemaining;
	}
	public String getPercentDoneString() {
		return percentDoneString;
	}
	
	
}
