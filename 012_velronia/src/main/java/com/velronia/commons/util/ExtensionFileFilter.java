/*
 * Decides which files pass both a Swing file chooser and a java.io directory listing. The chooser
 * path accepts every directory and hands other files to the name check. That check first applies
 * the file type setting, then rejects names matching any exclude pattern, then accepts names
 * matching any include pattern. Patterns are plain suffixes unless regex is set, in which case
 * RegexUtil matching is used.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.regex.RegexUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Filename filter that returns true if the extension matches 
 * 
 */

public final class ExtensionFileFilter extends javax.swing.filechooser.FileFilter implements java.io.FilenameFilter {

	/**
	 * A file chooser filter: accepts folders and the files that end in the extension.
	 */
	public ExtensionFileFilter (String description, String extension) {
		regex = false;
		this.description = description;
		addExtension (extension);
	}

	@Override
	public final boolean accept (File f) {
		// Directories return true here before the name check, where the default file type 1 would
		// reject them.
		return f.isDirectory () || accept (f.getParentFile (), f.getName ());
	}

	@Override
	public final String getDescription () {
		return description;
	}

	public ExtensionFileFilter () {		
		regex = false;
	}
	
	public ExtensionFileFilter (boolean pRegEx) {
		regex = true;
	}	
	
	/**
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	@Override
	public final boolean accept(File dir, String name) {
		
		// The full path is rebuilt so the directory tests below look at the real entry on disk.
		File file = new File (dir.getAbsolutePath () + TGlob.FILE_SEP + name);
		// fileType 1 = files only, 2 = directories only
		if (file.isDirectory () && fileType == 1) {
			return false;
		}		
		if (!file.isDirectory () && fileType == 2) {
			return false;
		}
		
		// An empty name given for a directory is replaced with the directory's own name, so the
		// patterns have something to match.
		if (file.isDirectory () && name != null && name.length () == 0) {
			name = file.getName ();			
		}

		// It has to check exclude before it goes to include 
		for (int i = 0; i < excludeExtensions.size (); i++) {
			String pattern = (String)excludeExtensions.get (i);
			if (regex) {
				if (RegexUtil.matchesPattern (name, pattern, false)) {				
					return false;
				}
			}
			else {
				// In suffix mode the pattern is matched literally: ".txt" and "txt" both match
				// "a.txt", but only "txt" matches "atxt".
				if (name.endsWith (pattern)) {
					return false;
				}			
			}
		}
						
		// Reached only if no exclude pattern matched; the first include match wins, and with no
		// include patterns every file is rejected.
		for (int i = 0; i < includeExtensions.size (); i++) {
			String pattern = (String)includeExtensions.get (i);
			if (regex) {				
				if (RegexUtil.matchesPattern (name, pattern, false)) {
					return true;
				}
			}
			else {
				if (name.endsWith (pattern)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Adds the extension to the list of accepted extensions. 
	 */
	public final void addExtension (String ext) {
		// A null extension is not stored, so the pattern loops never meet null.
		if (ext != null) {
			includeExtensions.add (ext);
		}
	}
	
	@Override
	public final String toString () {
		
		return "Accepted Ext: [" + TGlob.listToCSV (includeExtensions) + "] Rejected Ext: [" + TGlob.listToCSV (excludeExtensions) + "]" +
				" regex: " + regex + ", fileType: " + fileType;		
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	//                      Nothing below this line
	/////////////////////////////////////////////////////////////////////////////////////	
	private ArrayList includeExtensions;
	private ArrayList excludeExtensions;
	private boolean regex;
	private int fileType;
	private boolean strict;
	
	private boolean verbose;
	private String description;
		
	/**
	 * Field defaults
	 */
	{
		includeExtensions = new ArrayList (10);
		excludeExtensions = new ArrayList (10);
		verbose = false;
		// With 1, only files pass the name check; with 2, only directories pass; any other value
		// lets both through.
		fileType = 1;
		strict = false;
	}

}
