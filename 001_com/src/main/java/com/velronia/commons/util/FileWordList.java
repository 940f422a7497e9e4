/*
 * Loads a word list file into memory, one entry per line, for subclasses that supply the file
 * through getFile. The constructor reads the file once. readIfNecessary reads it again when the
 * file is missing or was modified after the last read. When createDummyIfMissing is set, a missing
 * file is first created from the description lines and the default data.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import unnamed.StringTable;

public abstract class FileWordList {
	protected boolean duplicatesAllowed;
	protected Collection<String> data;
	protected boolean createDummyIfMissing;
	protected boolean caseSensitive;
	protected long lastRead = 0;

	protected String getDefaultData() {
		return "";
	}
	
	public List<String> getData(boolean sort) {
		List<String> output = new ArrayList<String>();
		if (data != null) {
			output.addAll(data);
		}
		
		if (sort) {
			Collections.sort(output);
		}
		
		return output;
	}
	
	protected String getFileDescription() {
		return StringTable.decode("");
	}
	
	public boolean containsValue(String valueToFind) {
		if (data == null) {
			return false;
		}
		// Lines are lowercased on read when the list is not case-sensitive, so the query is
		// lowercased the same way.
		if (!caseSensitive) {
			valueToFind = valueToFind.toLowerCase();
		}
		return data.contains(valueToFind);
	}
	
	protected void readFile() {
		File wordListFile = getFile();
		
		if (!wordListFile.exists() && createDummyIfMissing) {
			createDummyFile(wordListFile);
		}
		
		if (!wordListFile.exists()) {
			// An existing list survives a missing file. Only a read with no data yet gets an empty
			// list, and lastRead stays 0, so the next readIfNecessary tries again.
			if (data == null) {
				data = new ArrayList<String>();
				lastRead = 0;
			}
			return;
		}
		
		Collection<String> tempData = null;
		// With duplicatesAllowed true, the lines go into a HashSet, which keeps one copy of each;
		// with false, an ArrayList keeps every line in file order.
		if (duplicatesAllowed) {
			tempData = new HashSet<String>();
		} else {
			tempData = new ArrayList<String>();
		}
		
		FileUtil.readLinesInto(tempData, wordListFile, !caseSensitive);
		
		// data is replaced as a whole after the read finishes, rather than filled in place.
		data = tempData;
		lastRead = System.currentTimeMillis();
	}

	protected void createDummyFile(File wordListFile) {
		try {
			String defFile = getFileDescription();
			LineNumberReader lnr = new LineNumberReader(new StringReader(defFile));
			String line = null;
			StringBuffer filteredOutput = new StringBuffer();

			while ((line = lnr.readLine()) != null) {
				// Each description line gets a fixed prefix, and a blank line and the default data
				// follow them.
				filteredOutput.append(StringTable.decode("")).append(line).append(FileUtil.LINE_SEPARATOR);
			}
			
			filteredOutput.append(FileUtil.LINE_SEPARATOR);
			filteredOutput.append(getDefaultData()).append(FileUtil.LINE_SEPARATOR);
			FileUtil.writeText(wordListFile, filteredOutput.toString());
		} catch (IOException e) {
			LoggingFW.log(40000, this, 
					new StringBuilder(StringTable.decode("")).append(wordListFile).append(StringTable.decode("")).append(e.getMessage())
						.toString());
			return;
		}
	}
		
	public FileWordList(boolean duplicatesAllowed, boolean caseSensitive, boolean createDummyIfMissing) {
		this.duplicatesAllowed = duplicatesAllowed;
		this.caseSensitive = caseSensitive;
		this.createDummyIfMissing = createDummyIfMissing;
		// getFile runs here, before subclass constructors finish, so it must not rely on subclass
		// fields set in those constructors.
		readFile();
	}
	
	protected abstract File getFile();

	
	protected boolean readIfNecessary() {
		File wordListFile = getFile();
		// Skip re-reading while the file exists and has not changed since the last read
		if (wordListFile.exists() && wordListFile.lastModified() <= lastRead) {
			return false;
		}
		
		readFile();
		return true;
	}
}
