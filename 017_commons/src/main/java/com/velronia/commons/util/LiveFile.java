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

/**
 * A dynamic text file whose contents are made available to the application in
 * the form of a union of duplicate-eliminated lines in the file or a list of
 * lines in the file. The application can run an 'include' method repeatedly
 * without having to worry about any performance hit, since the file will only
 * be read if it is indeed modified.
 * 
 */
public abstract class LiveFile {

	/** Should duplicate entries be stored in the underlying list **/
	protected boolean duplicatesAllowed;
	
	/**
	 * Are the entries case sensitive? If not, the entries will be put in
	 * all-lower-case form
	 **/
	protected boolean caseSensitive;

	/** Time when the file was last read **/
	protected long lastRead = 0;

	/**
	 * Set of entries representing the lines in the file (duplicates are discarded)
	 **/
	protected Collection<String> data;
	
	/** Should a dummy file be created if one does not exist **/
	protected boolean createDummyIfMissing;

	/**
	 * Initializes the dynamic file
	 * 
	 * @param duplicatesAllowed true if duplicates are allowed
	 * @param caseSensitive true of the data is case-sensitive
	 * @param createDummyIfMissing should a file with dummy contents be created if one does
	 *          not exist on the hard drive
	 */
	public LiveFile(boolean duplicatesAllowed, boolean caseSensitive, boolean createDummyIfMissing) {
		// These fields must be set before readFile() runs, because it reads them.
		this.duplicatesAllowed = duplicatesAllowed;
		this.caseSensitive = caseSensitive;
		this.createDummyIfMissing = createDummyIfMissing;

		// This runs during construction, so a subclass's getFile() must not depend on fields that
		// the subclass constructor sets.
		readFile();
	}

	/**
	 * Verifies if a value is (in keeping with 'caseSensitivity) 'included' in the
	 * underlying dynamic file
	 * 
	 * @param paramToSearch value to search for
	 * @return true if the value is in the underlying file
	 */
	public boolean containsValue(String paramToSearch) {

		// If there is no list, the value cannot be there
		if (data == null)
			return false;
		else {
			// The lowercase request passed to fillSetWithFileEntries has to be mirrored here, or
			// case-insensitive lookups would miss.
			if (!caseSensitive)
				paramToSearch = paramToSearch.toLowerCase();
			return data.contains(paramToSearch);
		}
	}

	/**
	 * Creates a dummy file in the specified location
	 * 
	 * @param theFile place where the file will be created
	 */
	protected void createDummyFile(File theFile) {

		try {
			// Load up the descriptor
			String fileDescription = getFileDescription();
			LineNumberReader reader = new LineNumberReader(new StringReader(fileDescription));

			// Now, walk through the description and start an item with # sign
			String oneLine;
			StringBuffer modifiedDescription = new StringBuffer();
			while ((oneLine = reader.readLine()) != null) {
				// Each description line is prefixed with "# " so the file reader ignores it. The
				// "\r\n" in getFileDescription() still splits into separate lines.
				modifiedDescription.append("# ").append(oneLine).append(TGlob.LINE_SEP);
			}

			// Now, add the default data
			modifiedDescription.append(TGlob.LINE_SEP);
			modifiedDescription.append(getDefaultData()).append(TGlob.LINE_SEP);

			// A write failure is only logged. readFile() then sees the file still missing and
			// falls back to default entries.
			TGlob.saveToFile(theFile, modifiedDescription.toString());

		} catch (IOException ex) {
			LoggingFW.log(40000, this, "Unable to create dummy file. " + theFile + ". Error: " + ex.getMessage());
		}

	}

	/**
	 * Returns the contents as a list
	 * 
	 * @param sorted should we sort the list of contents?
	 * @return contents as a list
	 */
	public List<String> getData(boolean sorted) {
		// The result is a copy, so sorting it or changing it never alters the stored entries.
		List<String> answer = new ArrayList<String>();
		if (data != null) {
			answer.addAll(data);
		}
		if (sorted) {
			Collections.sort(answer);
		}
		return answer;
	}

	/**
	 * Returns the default data written into a newly created dummy file
	 */
	protected String getDefaultData() {
		return "";
	}

	/**
	 * Returns the file that is being read& written to
	 * 
	 * @return the file that is being read& written to
	 */
	protected abstract File getFile();

	/**
	 * Returns the data that should be displayed in the default file
	 */
	protected String getFileDescription() {
		return "Configuration file. Lines starting with a # sign are ignored." + "\r\n" + "Enter one parameter per line.";
	}

	/**
	 * Reads the specified file and populates
	 */
	protected void readFile() {

		File theFile = getFile();

		// Create a dummy file if it is missing and one is wanted
		if (!theFile.exists() && createDummyIfMissing) {
			createDummyFile(theFile);
		}

		// If the file still does not exist, just open things up
		if (!theFile.exists()) {

			// Create the structure ONLY once or Don't recreate the structure, if
			// nothing has been read, just return
			if (data == null) {
				// The list is built only while nothing has been loaded yet. If the file disappears
				// after a successful read, the last contents are kept.
				data = new ArrayList<String>();
				addDefaultEntries();
				// lastRead stays 0, so once the file appears, any positive lastModified triggers a
				// read.
				lastRead = 0;
			}
			return;
		}

		// Now read the file into a list
		Collection<String> tmpData;

		if (duplicatesAllowed)
			tmpData = new HashSet<String>();
		else
			tmpData = new ArrayList<String>();

		TGlob.fillSetWithFileEntries(tmpData, theFile, !caseSensitive);

		// A successful read operation, update the reference
		data = tmpData;

		// Now, add in the default entries
		addDefaultEntries();

		// The time is taken after reading. readIfNecessary() rereads only when lastModified() is
		// strictly later than this value.
		lastRead = System.currentTimeMillis();
	}

	/**
	 * Insert default entries into the data file
	 */
	protected void addDefaultEntries() {
	}

	/**
	 * Reads the file if it is missing or was modified since the last read
	 * 
	 * @return true if the file was read
	 */
	protected boolean readIfNecessary() {
		File theFile = getFile();

		// Nothing to do if the file exists and has not changed since the last read
		if (theFile.exists() && theFile.lastModified() <= lastRead)
			return false;

		// All is well, return true after reading the file
		readFile();
		return true;
	}
}
