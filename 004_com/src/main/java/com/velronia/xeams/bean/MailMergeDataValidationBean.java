/*
 * Result of one mail-merge data check: whether the file was found, the header's column count,
 * total and invalid record counts, an error file of rejected rows and an error message. viewedOnce
 * is a flag that callers set to mark the result as shown; nothing here sets it to true.
 */
package com.velronia.xeams.bean;

import java.io.File;

public class MailMergeDataValidationBean {

	private String error;
	private File errorFile;
	private int totalRecords;
	private int totalInvalidRecords;
	private boolean fileFound = false;
	private int totalColumns;
	private boolean viewedOnce = false;

	public void setErrorFile(File f) {
		errorFile = f;
	}

	public void setTotalRecords(int i) {
		totalRecords = i;
	}

	public void incTotalRecords() {
		totalRecords++;
	}

	public void setError(String string) {
		error = string;
	}

	public void setTotalInvalidRecords(int i) {
		totalInvalidRecords = i;
	}

	public void incTotalInvalidRecords() {
		totalInvalidRecords++;
	}

	public void setFileFound(boolean b) {
		fileFound = b;
	}

	public File getErrorFile() {
		return errorFile;
	}

	public int getTotalColumns() {
		return totalColumns;
	}

	public boolean isFileFound() {
		return fileFound;
	}

	public double getPercentFailure() {
		// No records reports 100 percent failure, so an empty file never looks fully valid.
		if(totalRecords == 0) {
			return 100;
		}
		if(totalInvalidRecords == 0) {
			return 0;
		}
		// Example: 3 invalid of 12 records gives 3 / 12 * 100 = 25.0; the cast avoids integer
		// division.
		return (double)totalInvalidRecords / totalRecords * 100;
	}

	public String getError() {
		return error;
	}

	public void setViewedOnce(boolean b) {
		viewedOnce = b;
	}

	public int getTotalInvalidRecords() {
		return totalInvalidRecords;
	}

	public MailMergeDataValidationBean() {
		viewedOnce = false;
	}

	public void setTotalColumns(int length) {
		totalColumns = length;
	}

	public int getTotalRecords() {
		return totalRecords;
	}

	public boolean isViewedOnce() {
		return viewedOnce;
	}

	

}
