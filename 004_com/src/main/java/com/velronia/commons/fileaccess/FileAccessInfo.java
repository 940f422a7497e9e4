package com.velronia.commons.fileaccess;

import java.io.File;

import unnamed.StringDecoder;

/**
 * <p> This class is used to communicate information about the file
 * access that has occurred. </p>  
 * 
 * <p> When a file access occurs, the information about the file access
 * is collected and passed to a {@link FileAccessNotifier}.  It then notifies
 * {@link FileAccessListener} objects about the file access - all listeners are passed
 * a {@link FileAccessInfo}</p>
 * 
 * @see FileAccessListener
 * @see FileAccessNotifier
 */
public class FileAccessInfo {
	
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_SINGLE = 1;
	public static final int MODE_NONE = 2;
	
	/*
	 * sourceFile: source of the file access, if any.
	 * 
	 * targetFile: destination of the file access, if any.
	 */
	public File sourceFile, targetFile;
	
	public String clientAddress, userName = "";
	public String userAgent;
	public String sessionId;
	public String displayName;
	public int mode = MODE_NONE;
	public String extraInfo;
	public FileAccessEvent event; 
	
	/**
	 * Get the path of directory containing the source file. If it can't be determined, an
	 * empty string is returned.
	 * 
	 * @return String  e.g. /myPath/subPath or an empty string.
	 * @see #sourceFile
	 */
	public String getSourcePath() {
		return getDirectoryPath(sourceFile);
	}
	
	/**
	 * Get the path of directory containing the target file. If it can't be determined, an
	 * empty string is returned.
	 * 
	 * @return String  e.g. /myPath/subPath or an empty string.
	 * @see #targetFile
	 */
	public String getTargetPath() {
		return getDirectoryPath(targetFile);
	}
	
	/**
	 * Only get the file name and not any parent folders, if any.
	 * 
	 * @return String  Base name of the source file if it can be found. Otherwise, an empty string.
	 * @see #sourceFile
	 */
	public String getSourceName() {
		return getFileName(sourceFile);
	}
	
	/**
	 * Only get the file name and not any parent folders, if any.
	 * 
	 * @return String  Base name of the target file if it can be found. Otherwise, an empty string.
	 * @see #targetFile
	 */
	public String getTargetName() {
		return getFileName(targetFile);
	}
	
	/**
	 * Name used when displaying to the user. 
	 * 
	 * @return String  e.g. "my document"
	 * @see #displayName
	 */
	public String getDisplayName() {
		if (displayName == null) return "";
		if (displayName.equals(StringDecoder.decode(""))) return StringDecoder.decode("");
		
		return displayName;
	}
	
	/**
	 * Get the contents of the status field. If a mode other than MODE_NONE is set,
	 * the mode is returned as text; otherwise an empty string is returned.
	 */
	public String getStatusText() {
		if (mode != MODE_NONE) {
			return mode + "";
		} else {
			if (targetFile != null) {
				if (targetFile.isFile()) {
					return "";
				} else {
					return "";
				}
			} else {
				return "";
			}
		}
	}
	
	/**
	 * Based on the given file, return the path of its parent directory. If the file is 
	 * a directory, its own path is returned. If it is null, an empty string is
	 * returned.
	 * 
	 * @param file
	 * @return String
	 */
	private String getDirectoryPath(File file) {
		if (file == null) return "";
		return (file.isDirectory() ? file.getAbsolutePath() : file.getParentFile().getAbsolutePath());
	}
	
	/**
	 * Only gets the base name of the file. If the file is null or is
	 * a directory, an empty string is returned. 
	 * 
	 * @param file
	 * @return String  Base name of the file
	 * @see File#getName()
	 */
	private String getFileName(File file) {
		if (file == null) return "";
		if (file.isDirectory()) return ""; 
		
		return file.getName();
	}
	
	/**
	 * @param sourceFile	File
	 * @param targetFile	File
	 * @param event			FileAccessEvent
	 * @param clientAddress	String
	 * @param userAgent		String
	 * @param sessionId		String
	 * @param extraInfo		String	Extra information that may assist in later analysis and helpful for troubleshooting. 
	 * @param displayName	String  A name that is used when displaying to the user.
	 */
	public FileAccessInfo (File sourceFile, File targetFile, FileAccessEvent event, String clientAddress, String userAgent, 
								String sessionId, String extraInfo, String displayName) {
		this.sourceFile = sourceFile;
		this.targetFile = targetFile;
		this.event = event;
		this.clientAddress = clientAddress;
		this.userAgent = userAgent;
		this.sessionId = sessionId;
		this.extraInfo = extraInfo;
		this.displayName = displayName;
	}

}
