/*
 * Holds the details of one file access and derives the path, name and mode strings that
 * AbstractFileAccessLogger writes out. The fields are public; the constructor fills them and sets
 * mode to MODE_TWO, and callers may overwrite mode afterwards.
 */
package com.velronia.commons.fileaccess;

import java.io.File;

import unnamed.StringDecoder;

/**
 * A record that describes a file access and all the relevant components
 */
public class FileAccessRecord {

	public File sourceFile;
	public File targetFile;
	public String user = "";
	public FileAccessEvent event;
	public String client;
	public String sessionId;
	public String shareName;
	public String detail;
	public String extra;
	public int mode;

	public static final int MODE_ZERO = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;

	/**
	 * Any mode other than MODE_TWO is returned as decimal text, so mode 1 gives "1"; for MODE_TWO,
	 * the text depends on whether the target is null and, if not, whether it is an existing file
	 * on disk.
	 */
	public String getMode() {
		if(mode != MODE_TWO) {
			return mode + "";
		}
		
		if(targetFile != null){
			if(targetFile.isFile()) {
				return "";
			}else {
				return "";
			}
		}else {
			return "";
		}
	}
	
	public FileAccessRecord(File aSource, File aDest, FileAccessEvent aFileAccessEvent, String aClient, String aSessionId, String aShareName, String aDetail, String anExtra){
		sourceFile = aSource;
		targetFile = aDest ; 
		event = aFileAccessEvent ; 
		client = aClient; 
		sessionId = aSessionId; 
		shareName = aShareName; 
		detail = aDetail;
		extra = anExtra;
		mode = MODE_TWO;
	}
	
	public String getTargetParentPath() {
		return parentPathOf(targetFile);
	}

	public String getSourceParentPath() {
		return parentPathOf(sourceFile);
	}
	
	/**
	 * A directory yields its own absolute path, and nameOf gives it an empty name, so a folder
	 * /a/b logs /a/b in the path column and nothing in the name column.
	 */
	private String parentPathOf(File aFile) {
		if(aFile == null) {
			return "";
		}
		if(aFile.isDirectory()) {
			return aFile.getAbsolutePath();
		}
		return aFile.getParentFile().getAbsolutePath();
	}

	public String getSourceName() {
		return nameOf(sourceFile);
	}
	
	/**
	 * A null extra becomes an empty string; one specific value is swapped for another before
	 * returning.
	 */
	public String getExtra() {
		if(extra == null) {
			return "";
		}
		if(extra.equals(StringDecoder.decode(""))) {
			return StringDecoder.decode("");
		}
		return extra;
	}
	
	private String nameOf(File aFile) {
		if(aFile == null) {
			return "";
		}
		if(aFile.isDirectory()) {
			return "";
		}
		return aFile.getName();
	}

	public String getTargetName() {
		return nameOf(targetFile);
	}
}
