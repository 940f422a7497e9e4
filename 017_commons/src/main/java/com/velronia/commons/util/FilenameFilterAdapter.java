package com.velronia.commons.util;

import com.velronia.commons.util.fileio.FileIOFactory;
import com.velronia.commons.util.regex.MatchingEngine;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Adapter class that be used by any listing functions to filter out certain kinds of extras. Simple (non-regex)
 * matching of accepted extensions is case insensitive on Windows and Mac.
 * 
 * This class supports both simple suffix matching and Regex filters.
 */
public class FilenameFilterAdapter implements FilenameFilter {

	/**
	 * Evaluated once, when the class loads.
	 */
	public static final boolean caseInSensitive = OSInfo.isWindows() || OSInfo.isMac();

	public static final int DIRECTORIES = 2;
	public static final int FILES = 1;
	public static final int FILES_AND_DIRECTORIES = 3;
	private boolean acceptAllByDefault = false;// if true, returns true by default unless explicitly rejected
	private ArrayList<String> acceptedExtensions = new ArrayList<String>(10);
	private boolean excludeHidden = false;
	private boolean excludeReadonly = false;
	private int fileType = FILES; 
	private boolean regex = false;

	private ArrayList<String> rejectedExtensions = new ArrayList<String>(10);

	/**
	 * Compared with File.lastModified, milliseconds since the epoch; 0 or less turns the check
	 * off.
	 */
	private long dateAfter = 0;
	
	private boolean skipFiltersForDirectories = false;	// false, if filters should be applied

	/**
	 * Constructor that assumes that the String parameters supplied during call to {@link #acceptExtension(String)} are plain suffixes.
	 */
	public FilenameFilterAdapter() {
		regex = false;
	}

	/**
	 * Constructor that assumes that the String parameters supplied during call to {@link #acceptExtension(String)} are either plain suffixes or Regular expressions depending
	 * 
	 * @param regex True if the parameters are Regular Expressions, False if they are plain suffixes.
	 */
	public FilenameFilterAdapter(boolean regex) {
		this.regex = regex;
	}

	/**
	 * Constructor that assumes that the String parameters supplied during call to {@link #acceptExtension(String)} are plain suffixes
	 */
	public FilenameFilterAdapter(String oneExtension) {
		regex = false;
		acceptExtension( oneExtension );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	@Override
	public boolean accept(File dir, String name) {
		// dir must not be null.
		File candidate = new File(dir.getAbsolutePath(), name);

		if ( excludeHidden ) {
			if ( candidate.exists() && candidate.isHidden() ) {
				return false;
			}
		}

		if ( excludeReadonly ) {
			// Only existing regular files are checked for writability.
			if ( candidate.exists() && candidate.isFile() ) { // calling FileIOFactory.createFileIO() only if necessary 
				if ( ! FileIOFactory.createFileIO().isWritable( candidate ) ) {
					// If readonly, then false, otherwise true
					return false;
				}
			}
		}
		
		// If it is a directory and the fileType is file, then return false
		if ( candidate.isDirectory() && fileType == FILES ) {
			return false;
		}

		// If it is a file and the fileType is directory, then return false
		if ( ! candidate.isDirectory() && fileType == DIRECTORIES ) {
			return false;
		}

		if (candidate.isDirectory() && name != null && name.length() == 0 ) {
			// If it is directory, then for matching sake, set the name as name of the directory; otherwise
			// since name is empty, it will match only against empty regexes
			name = candidate.getName();
		}
		
		// From here name must not be null.
		if ( name.endsWith("\\") ) {
			// Directory names are matched with a trailing "/", so a trailing "\" is converted to "/"
			name = name.substring( 0, name.length()-1) + "/";
		}
		
		// Directories always end in "/" from here on. For example, "logs" becomes "logs/", so a
		// suffix or pattern ending in "/" selects directories.
		if ( candidate.isDirectory() && ! name.endsWith("/")) {
			name += "/";
		}
	
		// Rejections run before acceptances, so a name matching both lists is rejected.
		for (int i = 0; i < rejectedExtensions.size(); i++) {
			String oneExt = (String) rejectedExtensions.get(i);
			if (regex) {
				// This exact pattern is treated as a leading-dot test instead of being passed to
				// MatchingEngine. For example, ".cache/" matches and "a.txt" does not.
				if ( oneExt.equals("\\..*") ) {
					if ( name.startsWith(".") ) {
						return false;
					}

				} else {
					if (MatchingEngine.search( name, oneExt)) {
						// A match means that it is rejected
						return false; // rejected
					}
				}

			} else {
				// Simple rejection suffixes are always compared case-sensitively, unlike simple
				// acceptances below.
				if (name.endsWith(oneExt)) {
					return false; // rejected
				}
			}
		}

		// If a date is specified, reject files not modified after it
		if ( dateAfter > 0 && candidate.isFile() && candidate.lastModified() <= dateAfter ) {
			// A file modified exactly at dateAfter is also rejected; directories and a dateAfter
			// of 0 skip this test.
			return false;  // required: only newer files;
		}
		
		// Rejections and the date check have already run, so this only bypasses the accepted list.
		if ( skipFiltersForDirectories && candidate.isDirectory() ) {
			// Directories that got this far are accepted without checking the accepted extensions
			return true;
		}
		
		
		// If no rejected found, check accepted
		for (int i = 0; i < acceptedExtensions.size(); i++) {
			String oneExt = (String) acceptedExtensions.get(i);
			
			if (regex) {
				// Matching regex
				if ( oneExt.equals("\\..*") ) {
					if ( name.startsWith(".") ) {
						return true;
					}

				} else {
					if (MatchingEngine.search( name, oneExt)) {
						return true; // accepted
					}
				}
				
			} else {
				// Matching simple
				if ( caseInSensitive && name != null && oneExt != null ) {
					// If on Windows or Mac (i.e. case insensitive)
					if (name.toLowerCase().endsWith(oneExt.toLowerCase())) {
						return true; // accepted
					}
				} else {
					if (name.endsWith(oneExt)) {
						return true; // accepted
					}
				}
			}
		}

		// Reached when nothing in the accepted list matched, including when that list is empty.
		return acceptAllByDefault;
	}

	/**
	 * Null is ignored; duplicates are kept.
	 */
	public void acceptExtension(String extension) {
		if ( extension != null ) {
			acceptedExtensions.add(extension);
		}
	}

	/**
	 * Converts a DOS filter, which supports * and ?, to a regex by replacing all . with \. , all * with .* and all ?
	 * with .
	 */
	public String dosFilter2Regex(String dosFilter) {
		// For example, "*.t?t" becomes ".*\.t.t". No anchors are added, other regex metacharacters
		// pass through unchanged, and a null filter throws.
		StringBuffer answer = new StringBuffer(dosFilter.length() + 10);
		char[] chars = dosFilter.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {
			case '.':
				answer.append("\\.");
				break;

			case '*':
				answer.append(".*");
				break;

			case '?':
				answer.append(".");
				break;

			default:
				answer.append(chars[i]);
				break;

			}
		}
		return answer.toString();
	}

	
	public long getDateAfter() {
		return dateAfter;
	}

	public boolean isAcceptAllByDefault() {
		return acceptAllByDefault;
	}
	
	public boolean isSkipFiltersForDirectories() {
		return skipFiltersForDirectories;
	}
	
	public void rejectExtension(String extension) {
		if ( extension != null ) {
			rejectedExtensions.add(extension);
		}
	}

	public void setAcceptAllByDefault(boolean acceptAllByDefault) {
		this.acceptAllByDefault = acceptAllByDefault;
	}

	public void setDateAfter(long dateAfter) {
		this.dateAfter = dateAfter;
	}

	public void setExcludeHidden(boolean excludeHidden) {
		this.excludeHidden = excludeHidden;
	}

	public void setExcludeReadonly(boolean excludeReadonly) {
		this.excludeReadonly = excludeReadonly;
	}

	/**
	 * @param newType Use {@link FilenameFilterAdapter#FILES}, {@link FilenameFilterAdapter#DIRECTORIES}
	 */
	public void setFileType(int newType) { 
		// Not validated: any value other than FILES or DIRECTORIES, such as FILES_AND_DIRECTORIES,
		// passes both type checks.
		fileType = newType;
	}

	public void setRegex(boolean regex) {
		this.regex = regex;
	}

	public void setSkipFiltersForDirectories(boolean skipFiltersForDirectories) {
		this.skipFiltersForDirectories = skipFiltersForDirectories;
	}
	
	@Override
	public String toString() {
		StringBuffer answer = new StringBuffer( 64 );
		answer.append( "Accepted Ext: [").append( TGlob.listToCSV( acceptedExtensions ) ).append( "] Rejected Ext: [" );
		answer.append( TGlob.listToCSV( rejectedExtensions ) ).append( "]" ).append( " regex: " ).append( regex );
		answer.append( ", fileType: " ).append( fileType);
		return answer.toString();
	}
	
}
