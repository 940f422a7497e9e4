/*
 * Serializable snapshot of one upload's progress, returned by
 * FileManagerServer.getUploadingFileStatus. It does no computation: every value is set from
 * outside, and most are kept as ready-formatted strings.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

@SuppressWarnings("serial")
public class UploadingFileStatus implements Serializable {
	
	/**
	 * Size, amount sent, times and speed are text, so callers display them directly and can't do
	 * arithmetic on them without parsing.
	 */
	private String approximateSize, transferredSoFar, fileName, timeElapsed, timeRemaining, speed;
	private String percentDoneString;
	/**
	 * Numeric progress; percentDoneString holds a separate text form, and neither setter updates
	 * the other, so whoever fills the object must keep them consistent.
	 */
	private double percentDone;
	/**
	 * Error text for the upload; it stays null until setErrorMsg is called.
	 */
	private String errorMsg;

	public String getErrorMsg() {
		return errorMsg;
	}
	public void setTransferredSoFar(String transferredSoFar) {
		this.transferredSoFar = transferredSoFar;
	}
	public void setApproximateSize(String approximateSize) {
		this.approximateSize = approximateSize;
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
	public String getSpeed() {
		return speed;
	}
	public String getTransferredSoFar() {
		return transferredSoFar;
	}
	public void setPercentDone(double percentDone) {
		this.percentDone = percentDone;
	}
	public void setTimeRemaining(String timeRemaining) {
		this.timeRemaining = timeRemaining;
	}
	public void setSpeed(String speed) {
		this.speed = speed;
	}
	public void setTimeElapsed(String timeElapsed) {
		this.timeElapsed = timeElapsed;
	}
	public String getFileName() {
		return fileName;
	}
	public String getTimeRemaining() {
		return timeRemaining;
	}
	public String getApproximateSize() {
		return approximateSize;
	}
	public String getPercentDoneString() {
		return percentDoneString;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	public void setPercentDoneString(String percentDoneString) {
		this.percentDoneString = percentDoneString;
	}
}
