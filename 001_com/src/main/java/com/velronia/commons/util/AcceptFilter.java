package com.velronia.commons.util;

import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.regex.RegexUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Filename filter that accepts files/folders matching specified patterns. The filter will support
 * either suffixes such as '.jsp' or regular expressions like .*\.jsp
 *
 */
public class AcceptFilter
	implements FilenameFilter
	{
	private ArrayList<String> includes = new ArrayList<>(10);
	// Ignore case while testing with includes on Windows / Mac
	public static final boolean caseInsensitive = (OSInfo.isWindows() || OSInfo.isMac());


	private boolean excludeHidden = false;
	private boolean requireAccessible = false;

	public final static int TYPE_FILES = 1;
	public final static int TYPE_DIRECTORIES = 2;
	public final static int TYPE_ALL = 3;
	private int fileType = TYPE_FILES;
	private ArrayList<String> excludes = new ArrayList<>(10);
	private boolean defaultAccept = false;

	// If greater than zero, files whose modified time is at or before the
	// specified time are rejected. Directories are not affected by this test.
	private long modifiedAfter = 0;
	private boolean acceptDirectories = false;

	private boolean useRegex = false;


	public void setAcceptDirectories(boolean in_acceptDirectories) {
		acceptDirectories = in_acceptDirectories;
	}

	/**
	 * Adds a pattern to exclude a file or directory. Names matching the pattern are rejected.
	 *
	 * <p>Depending on {@link #setUseRegex(boolean)}, the pattern is either a regular expression
	 * or a suffix the name has to end with.
	 *
	 * <p><b>Warning</b>: if using regular expressions like .*\.jsp then while specifying java code, the '\' has
	 * to be escaped, i.e .*\\.jsp should be specified via the java code.
	 *
	 * @param aExcludePattern
	 *            A pattern to exclude. If the pattern matches, then the file is NOT accepted.
	 */
	public void addExclude(String aExcludePattern) {

		if (aExcludePattern != null) {
			excludes.add(aExcludePattern);
		}
	}


	/**
	 * Constructs a filter that matches suffixes and accepts files only by default.
	 *
	 */
	public AcceptFilter() {
		super();
	}


	/**
	 * Constructs a simple filter object with a single include pattern.
	 * @param aInclude
	 */
	public AcceptFilter(String aInclude) {
		super();
		addInclude(aInclude);
	}


	@Override
	public String toString() {
		return unnamed.I.C("") + FileUtil.listToString(includes) + unnamed.I.C("") + FileUtil.listToString(excludes) + unnamed.I.C("") + useRegex + unnamed.I.C("") + fileType;
	}


	/**
	 * Constructs a simple filter object that filters based on regular expressions
	 * or suffixes and starts with file type TYPE_FILES.
	 * @param useRegularExpressions True implies that filters are regular expressions. Otherwise, suffixes
	 * are used.
	 */
	public AcceptFilter(boolean useRegularExpressions) {
		super();
		this.useRegex = useRegularExpressions;

	}


	/**
	 * Rejects hidden files and directories when set to true.
	 *
	 */
	public void setExcludeHidden(boolean in_value) {
		excludeHidden = in_value;
	}



	/**
	 * Adds a pattern to be included.
	 * <p>
	 * Depending on {@link #setUseRegex(boolean)}, the pattern is either a regular expression
	 * or a suffix the name has to end with.
	 *
	 * <p>Names that are not excluded and match no include pattern are accepted only if
	 * <code>setDefaultAccept(true)</code> was called.
	 *
	 * @param aPattern Pattern to include.
	 */
	public void addInclude(String aPattern) {
		if (aPattern != null) {
			includes.add(aPattern);
		}
	}


	public boolean getAcceptDirectories() {
		return acceptDirectories;
	}

	/**
	 * Accepts only <em>regular</em> files, directories or both.
	 *
	 */
	public void setFileType(int in_value) {
		this.fileType = in_value;
	}


	/**
	 * Value returned for names that match no include pattern. Names matching an exclude
	 * pattern are rejected regardless of the value used by this method.
	 *
	 * @param in_defaultAccept
	 *            Defaults to false.
	 */
	public void setDefaultAccept(boolean in_defaultAccept) {
		this.defaultAccept = in_defaultAccept;
	}


	/**
	 * Files whose modified time is at or before this time are rejected.
	 * Directories are not affected by this test.
	 *
	 * @return time in milliseconds.
	 */
	public long getModifiedAfter() {
		return this.modifiedAfter;
	}


	/**
	 * If greater than zero, then will reject files whose modified time is at or before the specified time.
	 * Directories are not affected by this test.
	 *
	 * @param in_modifiedAfter time in milliseconds.
	 */
	public void setModifiedAfter(long in_modifiedAfter) {
		this.modifiedAfter = in_modifiedAfter;
	}


	public boolean getDefaultAccept() {
		return defaultAccept;
	}

	/**
	 * Rejects existing files that are not accessible. To use this method, set it to
	 * true before using accept
	 *
	 * @param in_requireAccessible default is false.
	 *
	 */
	public void setRequireAccessible(boolean in_requireAccessible) {
		this.requireAccessible = in_requireAccessible;
	}

	/**
	 * Include/exclude will be based on regular expressions or suffixes
	 */
	public void setUseRegex(boolean in_value) {
		useRegex = in_value;
	}



	/**
	 * This method checks to see if the file should be included. Exclude patterns are tested
	 * before include patterns.
	 *
	 * @param dir Input folder
	 * @param fileName Name of the file in dir to be checked
	 *
	 * @return False for files matching an exclude pattern, true for files matching
	 * at least one include pattern, otherwise the default accept value
	 */
	@Override
	public boolean accept(File dir, String fileName) {
		// Check if hidden files should be excluded
		File file = new File(dir.getAbsolutePath(), fileName);
		if (excludeHidden && file.exists() && file.isHidden()) {
			return false;
		}


		if (requireAccessible) {
			if (file.exists() && file.isFile()) {
				if (!FileSystemProbe.createOperations().isAccessible(file)) {
					return false;
				}
			}
		}

		// First check file type filter
		if (file.isDirectory() && fileType == TYPE_FILES) {
			return false;
		}
		else if (!file.isDirectory() && fileType == TYPE_DIRECTORIES) {
			return false;
		}

		if (file.isDirectory() && fileName != null && fileName.length() == 0) {
			fileName = file.getName();
		}


		// Replace the last character when the name ends with the marker
		if (fileName.endsWith(unnamed.I.C(""))) {
			fileName = fileName.substring(0, fileName.length() - 1);
			fileName += "";
		}

		// Directory names have to end with the suffix
		if (file.isDirectory() && !fileName.endsWith("")) {
			fileName += "";
		}


		// Determine if matches any one of the 'exclude' filters (this is applied first)
		String eachExclude;
		for (int i = 0; i < excludes.size(); i++) {
			eachExclude = excludes.get(i);
			if (useRegex) // we got regular expression
			{
				if (eachExclude.equals(unnamed.I.C("")))
				{
					if (fileName.startsWith(unnamed.I.C(""))) {
						return false;
					}
				}
				else {
					if (RegexUtils.contains(fileName, eachExclude)) {
						return false;
					}
				}
			}

			else {
				if (fileName.endsWith(eachExclude) ) {
					return false;
				}
			}
		}


		// If we need to test with last modified time, lets do that next
		if (modifiedAfter > 0) {
			if (file.isFile()) {
				if (file.lastModified() <= modifiedAfter) {
					return false;
				}
			}
		}

		// For a folder, check if 'acceptDirectories' is true. If it is,
		// then return true, and no need to check for includes
		if (acceptDirectories) {
			if (file.isDirectory()) {
				return true;
			}
		}


		// Determine if matches any one of the 'include' filters
		for (int i = 0; i < includes.size(); i++) {
			eachExclude = includes.get(i);
			if (useRegex) // we got regular expression
			{
				if (eachExclude.equals(unnamed.I.C(""))) {
					if (fileName.startsWith(unnamed.I.C(""))) {
						return true;
					}
				}
				else {
					if (RegexUtils.contains(fileName, eachExclude)){
						return true;
					}
				}
			}

			else {
				// First check if the operating system ignores case or not
				if (caseInsensitive && fileName != null && eachExclude != null) {
					if (fileName.toLowerCase().endsWith(eachExclude.toLowerCase())) {
						return true;
					}
				}
				else {   // Ok, case is important
					if (fileName.endsWith(eachExclude) ) {
						return true;
					}
				}
			}
		}

		return defaultAccept;   // Returns false, unless reset
	}


	/**
	 * Convenience method to convert a glob string to a regular expression
	 * @param glob glob-style regular expression like *.txt etc.
	 * @return String pattern compatible with Pattern.compile
	 */
	public String globToRegex(String glob) {
		StringBuffer out = new StringBuffer(glob.length() + 10);
		char[] in = glob.toCharArray();
		int i = 0;

		while (i < in.length) {
			switch (in[i]) {
				case '*':
					out.append(unnamed.I.C(""));
					break;
				case '.':
					out.append(unnamed.I.C(""));
					break;
				case '?':
					out.append(unnamed.I.C(""));
					break;
				default:
					out.append(in[i]);
			}
			i++;
		}
		return out.toString();
	}

}
