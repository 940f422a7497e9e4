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

import unnamed.StringDecoder;

public abstract class FileBackedList {
	protected long lastRead = 0;
	protected boolean duplicatesAllowed;
	protected boolean createDummyIfMissing;
	protected boolean caseSensitive;
	protected Collection<String> data;

	protected abstract File getFile();

	public FileBackedList(boolean duplicatesAllowed, boolean caseSensitive,
			boolean createDummyIfMissing) {
		this.duplicatesAllowed = duplicatesAllowed;
		this.caseSensitive = caseSensitive;
		this.createDummyIfMissing = createDummyIfMissing;
		readFile();
	}

	/**
	 * This method is used to read the file into memory, creating it first if
	 * it is missing and allowed to be created.
	 * 
	 */
	protected void readFile() {
		File file = getFile();
		if (!file.exists() && createDummyIfMissing) {
			createDummyFile(file);
		}
		if (!file.exists()) {
			if (data==null){
				data=new ArrayList<String>();
				addDefaultEntries();
				lastRead=0;
			}
			return;
		}
		Collection<String> temp;
		if (duplicatesAllowed)
			temp=new HashSet<String>();
		else
			temp=new ArrayList<String>();
		TGlob.fillSetWithFileEntries(temp, file, !caseSensitive);
		data = temp;
		addDefaultEntries();
		lastRead = System.currentTimeMillis();
	}

	protected void addDefaultEntries() {
		
	}
	/**
	 * Return the description of this file. 
	 */
	protected String getFileDescription() {
		return StringDecoder.decode("");
	}
	
	/**
	 * This method is used to read the file only if it is modified. This call
	 * makes sure that the data is always latest and available in memory.
	 * 
	 * @return True if the file was actually read
	 */
	public boolean readIfNecessary() {
		File file = getFile();
		if (!file.exists() || file.lastModified() > lastRead) {
			readFile();
			return true;
		}
		return false;
	}

	/**
	 * This method is used to check if the list contains the given entry.
	 * 
	 * @param entry
	 *            Entry to check.
	 * @return True if the entry is found.
	 */
	public boolean containsValue(String entry) {
		if (data==null) return false;
		String s = entry;
		if (!caseSensitive) {
			s = s.toLowerCase();
		}
		return data.contains(s);
	}

	/**
	 * Method to be overridden in each file that derives from this class. The
	 * class needs to provide its default contents.
	 * 
	 * @return Default contents of the file
	 */
	protected String getDefaultData() {
		return "";
	}

	/**
	 * If the given file does not exist, it gets created with an informational
	 * message and some default data which can be overriden in each derived
	 * class.
	 * 
	 * @param file
	 *            File that was not found on disk and hence is being created.
	 */
	protected void createDummyFile(File file) {
		try {
			String line;
			StringBuffer buff = new StringBuffer();
			String temp = getFileDescription();
			LineNumberReader in = new LineNumberReader (new StringReader(temp));
			while ((line = in.readLine()) != null) {
				buff.append(StringDecoder.decode(""))
						.append(line).append(TGlob.LINE_SEP);
			}
			buff.append(TGlob.LINE_SEP);
			buff.append(getDefaultData()).append(TGlob.LINE_SEP);
			TGlob.saveToFile(file, buff.toString());
		} catch (IOException e) {
			LoggingFW
					.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(file)
							.append(StringDecoder.decode("")).append(e.getMessage()).toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Get all the contents of this file.
	 * 
	 * @param sortAsc
	 *            Flag indicating whether the returned list needs to be sorted
	 *            asc.
	 * @return List containing file contents
	 */
	public List<String> getData(boolean sortAsc) {
		List<String> list = new ArrayList<String>();
		if (data!=null)
			list.addAll(data);
		if (sortAsc) {
			Collections.sort(list);
		}
		return list;
	}
}
