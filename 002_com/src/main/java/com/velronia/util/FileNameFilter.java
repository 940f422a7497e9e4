package com.velronia.util;

import com.velronia.fileops.FileInspector;
import com.velronia.text.regex.RegexUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import unnamed.StringDecoder;

public class FileNameFilter implements FilenameFilter {

	public static final boolean CASE_INSENSITIVE = Platform.isWindows() || Platform.isMac();
	
	private boolean skipHidden = false;
	
	private boolean checkFileRules = false;

	public static final int FILES_ONLY = 1;

	private int fileType = FILES_ONLY;

	private ArrayList<String> excludePatterns = new ArrayList<String>(10);

	private ArrayList<String> includePatterns = new ArrayList<String>(10);

	private boolean includeByDefault = false;

	private long minModified = 0;

	private boolean alwaysIncludeDirs = false;

	private boolean useRegex = false;

	public void setIncludeByDefault(boolean b) {
		this.includeByDefault = b;
	}
	
	public boolean getIncludeByDefault() {
		return includeByDefault;
	}

	public void addExcludePattern(String s) {
		if (s != null) {
			excludePatterns.add(s);
		}
	}

	public void addIncludePattern(String s) {
		if (s != null) {
			includePatterns.add(s);
		}
	}

	// Constructor
	public FileNameFilter() {
		// Empty
	}
	
	public FileNameFilter(String pattern) {
		this.addIncludePattern(pattern);
	}

	public FileNameFilter( boolean useRegex) {
		this.useRegex = useRegex;
	}

	public void setFileType(int i) {
		fileType = i;
	}

	public void setAlwaysIncludeDirs(boolean flag) {
		alwaysIncludeDirs = flag;
	}

	public boolean getAlwaysIncludeDirs() {
		return alwaysIncludeDirs;
	}

	public void setUseRegex(boolean flag) {
		useRegex = flag;
	}

	public void setMinModified(long min) {
		minModified = min;
	}

	public long getMinModified() {
		return minModified;
	}

	public String convertWildcards(String wildcard) {
		StringBuffer s = new StringBuffer(wildcard.length() + 10);

		char[] ch = wildcard.toCharArray();
		for (int i = 0; i < ch.length; i++) {
			switch (ch[i]) {
			case '*':
				s.append(StringDecoder.decode(""));
				break;

			case '.':
				s.append(StringDecoder.decode(""));
				break;

			case '?':
				s.append(StringDecoder.decode(""));
				break;
				
			default:
				s.append(ch[i]);
				break;
			}
		}
		return s.toString();
	}

	@Override
	public boolean accept(File dir, String fileName) {

		// When file is empty the dir is referring to the actual local
		// directory. So, we'll create a file object out of it.
		File file = null;

		file = new File(dir.getAbsolutePath(), fileName);

		// Skip the hidden files - no need to open or examine files that are
		// marked as hidden.
		if (skipHidden && file.exists() && file.isHidden()) {
			return false;
		}
		
		if (checkFileRules && file.exists() && file.isFile()) {
			if (!FileInspector.createFileOperations().isReadable(file)){
				return false;			
			}
		}

		// When the caller wants to matched only the files but the file in
		// question is directory then deny
		if (file.isDirectory() && fileType == FILES_ONLY) {
			return false;
		}

		// When the caller wants to matched only the directories but the file in
		// question is not directory then deny
		if (!file.isDirectory() && fileType == DIRS_ONLY) {
			return false;
		}

		if (file.isDirectory() && fileName != null
				&& fileName.length() == 0) {
			fileName = file.getName();
		}

		if (fileName.endsWith(StringDecoder.decode(""))) {
			fileName = fileName.substring(0, fileName.length() - 1) + "";
		}

		if (file.isDirectory() && !fileName.endsWith("")) {
			fileName += "";
		}

		// Exclude filter is applied first
		for (int i = 0; i < excludePatterns.size(); i++) {
			String pattern = excludePatterns.get(i);
			if (useRegex) {
				if (pattern.equals(StringDecoder.decode(""))) {
					if (fileName.startsWith(StringDecoder.decode(""))) { 
						return false;
					}
				}else if (RegexUtils.contains(fileName, pattern)) {
					return false;
				}
			} else if (fileName.endsWith(pattern)) {
				return false;
			}
		}

		if (minModified > 0 && file.isFile() && file.lastModified() <= minModified) {
			return false;
		}
		
		// When the caller wants to see all the directories regardless of the name of the directory
		if (alwaysIncludeDirs && file.isDirectory()) {
			return true;
		}

		// Check against the matching criteria
		for (int i = 0; i < includePatterns.size(); i++) {
			String pattern = includePatterns.get(i);

			if (useRegex) {
				if (pattern.equals(StringDecoder.decode(""))) {
					if (fileName.startsWith(StringDecoder.decode(""))) { 
						return true;
					}
				}else if (RegexUtils.contains(fileName, pattern)) {
					return true;
				}
			} else {
				if (CASE_INSENSITIVE && fileName != null && pattern != null ) {
					if (fileName.toLowerCase().endsWith(pattern.toLowerCase())) {
						return true;
					}
				} else if (fileName.endsWith(pattern)) {
					return true;
				}
			}
		}

		return includeByDefault;
	}

	@Override
	public String toString() {
		return StringDecoder.decode("") + FileUtils.join(includePatterns) + StringDecoder.decode("")
				+ FileUtils.join(excludePatterns) + StringDecoder.decode("")
				+ useRegex + StringDecoder.decode("") + fileType;
	}

	public void setCheckFileRules(boolean flag) {
		this.checkFileRules = flag;
	}
	
	public void setSkipHidden(boolean flag) {
		this.skipHidden = flag;
	}

    public static final int DIRS_ONLY = 2;

	public static final int ANY_TYPE = 3;
}
