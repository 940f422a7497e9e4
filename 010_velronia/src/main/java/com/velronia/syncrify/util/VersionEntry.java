package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.client.fx.VersionRow;

import java.io.File;

/**
 * This object represents a single entry in a list of earlier versions of a
 * file.
 * 
 */
public class VersionEntry extends FileVersion {

	/**
	 * This is the default tag associated with files.
	 */
	public static final String DEFAULT_TAG = "";

	/**
	 * This method returns the given number combined with the default tag to
	 * uniquely identify all rX files
	 * 
	 * @param num Revision number
	 * @return
	 */
	public static String formatSuffix(int num) {
		return FileUtil.replace(DEFAULT_TAG, unnamed.G.L(""), num + "");		
	}
	
	/**
	 * This method converts this {@link VersionEntry} object into a simpler {@link VersionRow} object. 
	 * @return
	 */
	public VersionRow toVersionRow() {
		return new VersionRow (revision, size, timestamp);
	}
	
	/**
	 * Returns the versioned file name based on specified revision number. This
	 * method depends on the formatSuffix method to create the complete prefix.
	 * 
	 * @param seedFile
	 * @param revision
	 * @return
	 */
	public static File versionedFile (File seedFile, int revision) {
		return new File (seedFile.getParentFile(),
						formatSuffix(revision)+seedFile.getName());		
	}
	
	/**
	 * This constructor takes a single string parameter and parses it to
	 * initialize the internal attributes of the VersionEntry object.
	 * <p>
	 * The version string is composed of the following elements: "version,
	 * timestamp, size"
	 * 
	 * @param str the String to parse
	 * @throws InvalidInputException
	 */
	public VersionEntry(String str) throws InvalidInputException {

		if (str == null || str.trim().length() == 0) {
			throw new InvalidInputException(unnamed.G.L(""));
		}
		
		CommandLine cl = new CommandLine(str, "");
		try {
			this.revision = Integer.parseInt(cl.getToken(0));
			this.timestamp = Long.parseLong(cl.getToken(1));
			this.size = Long.parseLong(cl.getToken(2));				
		} catch (Exception e) {
			throw new InvalidInputException(unnamed.G.L("")); 
		}
	}

}
