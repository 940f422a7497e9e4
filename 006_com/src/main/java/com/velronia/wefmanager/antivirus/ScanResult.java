/*
 * Holds the outcome of one scan. The package-private constructor means only classes in this
 * package can create instances.
 */
package com.velronia.wefmanager.antivirus;

import java.io.File;

/**
 * Class to hold information about the results of virus scanning
 */
public class ScanResult {
	private File	scannedFile;
	private String	virusName;
	private String	errorMessage;
	/**
	 * Stays false unless a scanner sets it, so a result that holds only an error message reads as
	 * not infected.
	 */
	private boolean	infected = false;
	
	public String getVirusName() {
		return virusName;
	}
	
	public void setScannedFile(File scannedFile) {
		this.scannedFile = scannedFile;
	}
	
	public void setInfected(boolean infected) {
		this.infected = infected;
	}
	
	public void setVirusName(String virusName) {
		this.virusName = virusName;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public boolean getInfected() {
		return infected;
	}

	ScanResult() {
		// do nothing
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	
	public File getScannedFile() {
		return scannedFile;
	}
}
