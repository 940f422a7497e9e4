package com.velronia.ajaxfu.client;

import java.io.Serializable;

/**
 * Holds statistics for a file that is uploading. It holds information such
 * as file name, size, time left etc
 */
public class UploadingFileStatus implements Serializable {


	/** The % done via a double */
	private double percentDone;

	/** Average upload speed */
	private String speed;

	/** Estimated time remaining */
	private String timeRemaining;

	/** Percent completion as text */
	private String percentDoneString;

	/** Bytes transferred so far, formatted for display */
	private String transferredSoFar;

	/** Elapsed time */
	private String timeElapsed;

	/** Approximate size */
	private String approximateSize;

	/** Name of the file that is uploading */
	private String fileName;


	/**
	 
	 * @uml.property  name="timeElapsed"
	 */
	public String getTimeElapsed() {
		return timeElapsed;
	}

	/**
	 
	 * @uml.property  name="fileName"
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 
	 * @uml.property  name="speed"
	 */
	public void setSpeed(String speed) {
		this.speed = speed;
	}

	/**
	 
	 * @uml.property  name="percentDoneString"
	 */
	public void setPercentDoneString(String percentDoneString) {
		this.percentDoneString = percentDoneString;
	}

	/**
	 
	 * @uml.property  name="percentDone"
	 */
	public void setPercentDone(double percentDone) {
		this.percentDone = percentDone;
	}

	/**
	 
	 * @uml.property  name="percentDone"
	 */
	public double getPercentDone() {
		return percentDone;
	}

	/**
	 
	 * @uml.property  name="fileName"
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 
	 * @uml.property  name="timeRemaining"
	 */
	public void setTimeRemaining(String timeRemaining) {
		this.timeRemaining = timeRemaining;
	}

	/**
	 
	 * @uml.property  name="timeElapsed"
	 */
	public void setTimeElapsed(String timeElapsed) {
		this.timeElapsed = timeElapsed;
	}

	/**
	 
	 * @uml.property  name="approximateSize"
	 */
	public String getApproximateSize() {
		return approximateSize;
	}

	/**
	 
	 * @uml.property  name="timeRemaining"
	 */
	public String getTimeRemaining() {
		return timeRemaining;
	}

	/**
	 
	 * @uml.property  name="transferredSoFar"
	 */
	public void setTransferredSoFar(String transferredSoFar) {
		this.transferredSoFar = transferredSoFar;
	}

	/**
	 
	 * @uml.property  name="approximateSize"
	 */
	public void setApproximateSize(String approximateSize) {
		this.approximateSize = approximateSize;
	}

	/**
	 
	 * @uml.property  name="percentDoneString"
	 */
	public String getPercentDoneString() {
		return percentDoneString;
	}

	/**
	 
	 * @uml.property  name="transferredSoFar"
	 */
	public String getTransferredSoFar() {
		return transferredSoFar;
	}

	/**
	 
	 * @uml.property  name="speed"
	 */
	public String getSpeed() {
		return speed;
	}
}
