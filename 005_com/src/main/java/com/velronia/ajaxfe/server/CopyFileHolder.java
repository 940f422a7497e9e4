/*
 * Collects the source files of one pending cut or copy, stamping it with the creation time in
 * milliseconds at construction and keeping the copy flag fixed. Both formatters join only the
 * final name of each file, with no trailing separator, and return an empty string when no file was
 * added; getSourceFileNames hands out the live list rather than a copy.
 */
package com.velronia.ajaxfe.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class CopyFileHolder {

	private boolean forCopy;
	private long creationDate;
	private List<File> sourceFileNames;
	
	public long getCreationDate() {
		return creationDate;
	}

	public List<File> getSourceFileNames() {
		return sourceFileNames;
	}
	
	public void addASourceFile (File file) {
		sourceFileNames.add (file);
	}

	public boolean isForCopy() {
		return forCopy;
	}

	public String toString () {
		int i=0, j=0;
		StringBuffer sb = new StringBuffer();
		for (i=0, j=sourceFileNames.size(); i<j; i++) {
			if (i == 0) {
				sb.append(sourceFileNames.get(i).getName());
			} else {
				sb.append(StringDecoder.xorDecode("")).append(sourceFileNames.get(i).getName());				
			}
		}
		return sb.toString();
	}

	public CopyFileHolder(boolean forCopy) {
		super();
		this.forCopy = forCopy;
		creationDate = System.currentTimeMillis();
		sourceFileNames = new ArrayList<File>();
	}

	public String getSourceFileNamesOnePerLine() {
		int i=0, j=0;
		StringBuffer sb = new StringBuffer();
		for (i=0, j=sourceFileNames.size(); i<j; i++) {
			if (i == 0) {
				sb.append(sourceFileNames.get(i).getName());
			} else {
				// Entries are separated with CRLF, so files a.txt and b.txt give a.txt\r\nb.txt.
				sb.append("\r\n").append(sourceFileNames.get(i).getName());				
			}
		}
		return sb.toString();		
	}
	
}
