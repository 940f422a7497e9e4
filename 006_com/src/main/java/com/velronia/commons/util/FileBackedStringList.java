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

/**
 * This is an abstract class that provides a rudimentary list of strings
 * backed by a text file.
 *
 */
public abstract class FileBackedStringList {
	protected Collection<String> data;
	protected boolean caseSensitive;
	protected boolean createDummyIfMissing;
	protected boolean duplicatesAllowed;
	protected long lastRead = 0;
	
	public FileBackedStringList(boolean duplicatesAllowed, boolean caseSensitive, boolean createDummyIfMissing) {
		this.duplicatesAllowed = duplicatesAllowed;
		this.caseSensitive = caseSensitive;
		this.createDummyIfMissing = createDummyIfMissing;
		readFile ();
	}
	
	/**
	 * Returns the file that will back this 
	 * object. 
	 * @return the backing file
	 */
	protected abstract File getFile ();
	
	protected String getFileDescription () {
		return StringDecoder.decode("");   //$NON-NLS-1$
	}
	
	/**
	 * Returns <code>true</code> if the provided value exists
	 * in the text file as one of the lines. The
	 * <code>value</code> is set to lower case if the underlying
	 * text file was marked case insensitive. 
	 * @param value value to look for
	 * @return <code>true</code> if the value is present
	 */
	public boolean containsValue (String value) {
		if(data == null)
			return false;
		
		if (!caseSensitive) value = value.toLowerCase();
		
		return data.contains(value);
	}
	
	protected void addDefaultEntries () {}
	
	protected void readFile () {
		File file = getFile();
		if (!file.exists() && createDummyIfMissing) 
			createDummyFile (file);
		
		if (!file.exists()) {
			
			// First time reading, there is NO FILE, so use the default content!!
			if (data == null) {
				data = new ArrayList<String>();

				addDefaultEntries();
				lastRead = 0;
			}
			return;
		}
		
		// We use a short term variable so that the member variable doesn't get garbage
		// if there is an error
		Collection<String> dataShortTerm = duplicatesAllowed ? new HashSet<String> () : new ArrayList<String> ();
		FileUtil.readLinesInto (dataShortTerm,file, !caseSensitive);
		
		data = dataShortTerm;
		addDefaultEntries();
		lastRead = System.currentTimeMillis();
	}
	
	protected boolean readIfNecessary () {
		File file = getFile();
		if (file.exists() && file.lastModified() <= lastRead)
			return false;
		
		readFile();
		return true;
	}
	
	protected String getDefaultData () {
		return "";   //$NON-NLS-1$
	}

	protected void createDummyFile (File file) {
		try {
			String description = getFileDescription();
			LineNumberReader lnr = new LineNumberReader(new StringReader(description));
			StringBuffer sb = new StringBuffer ();
			String line;
			while ((line = lnr.readLine())!=null)
				sb.append (StringDecoder.decode("")).append(line).append(FileUtil.LINE_SEPARATOR);   //$NON-NLS-1$
			
			sb.append(FileUtil.LINE_SEPARATOR  ).append(getDefaultData ()).append(FileUtil.LINE_SEPARATOR);
			FileUtil.writeString(file, sb.toString());
		}
		catch(IOException ioe) {
			LoggingFW.log (40000, this, StringDecoder.decode("")+file + StringDecoder.decode("")+ioe.getMessage());  //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	public List<String> getData (boolean sorted) {
		List<String> items = new ArrayList<String> ();
		
		if(data !=null)
			items.addAll(data);
		
		if(sorted) Collections.sort(items);
		
		return items;		
	}
}
