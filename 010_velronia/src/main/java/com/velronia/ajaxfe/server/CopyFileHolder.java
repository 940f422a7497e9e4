/*
 * Collects source files in insertion order with a creation timestamp and a forCopy flag, and
 * renders their base names (File.getName, without directories) as one joined string.
 */
package com.velronia.ajaxfe.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class CopyFileHolder {

	private List<File> sourceFileNames;
	private long creationDate;
	private boolean forCopy;
	
	public boolean isForCopy() {
		return forCopy;
	}

	public List<File> getSourceFileNames() {
		return sourceFileNames;
	}

	public long getCreationDate() {
		return creationDate;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < sourceFileNames.size(); i++) {
			if (i == 0) {
				sb.append(sourceFileNames.get(i).getName());
			} else {
				// The separator goes only before the second and later names, so there is none at
				// either end; an empty list gives an empty string.
				sb.append(StringDecoder.decode("")).append(sourceFileNames.get(i).getName());
			}
		}
		return sb.toString();
	}

	public CopyFileHolder(boolean forCopy) {
		this.forCopy = forCopy;
		// Creation time in milliseconds since the epoch, fixed once when the holder is built.
		this.creationDate = System.currentTimeMillis();
		sourceFileNames = new ArrayList<File>();
	}
	
	public void addASourceFile(File file) {
		sourceFileNames.add(file);
	}
	
	public String getSourceFileNamesOnePerLine() {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < sourceFileNames.size(); i++) {
			if (i == 0) {
				sb.append(sourceFileNames.get(i).getName());
			} else {
				// Same joining as toString, but with a CRLF pair between names.
				sb.append("\r\n").append(sourceFileNames.get(i).getName());
			}
		}
		return sb.toString();
	}
}
