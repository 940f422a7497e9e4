/*
 * Holds the outcome of one scan: an infected flag, a result text such as the reported finding, the
 * file, and an error message. It starts uninfected with every reference null, and scanners fill it
 * in through the setters.
 */
package com.velronia.wefmanager.antivirus;

import java.io.File;

public class ScanResult {

	private File file;
	private String errorMessage;

	private boolean infected = false;
	private String result;
	
	public String getResult() {
		return result;
	}
	
	public void setInfected( boolean infected) {
		this.infected = infected;
	}
	
	public File getFile() {
		return file;
	}
	
	public boolean isInfected() {
		return infected;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Package-private, so only classes in this package can create results.
	 */
	ScanResult() {
		
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public void setResult(String result) {
		this.result = result;
	}
	
	public void setFile(File file) {
		this.file = file;
	}
	
}
