/*
 * Holds the outcome of one scan: an infected flag, an optional error message, the file and a
 * threat name. A new result starts as not infected, and its constructor is package-private, so
 * only code in this package creates them.
 */
package com.velronia.wefmanager.antivirus;

import java.io.File;

public class ScanResult {

	private boolean infected = false;
	private String errorMessage;
	private File file;
	private String theatName;

	
	
	public boolean isInfected() {
		return infected;
	}
	public void setInfected(boolean infected) {
		this.infected = infected;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public void setFile(File file) {
		this.file = file;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public File getFile() {
		return file;
	}
	public String getThreatName() {
		return theatName;
	}
	public void setThreatName(String theatName) {
		this.theatName = theatName;
	}

	ScanResult() {}
}
