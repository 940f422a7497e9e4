/*
 * Describes one MySQL backup file by name, timestamp, status and mode, and builds command text for
 * dumping it into, or restoring it from, a folder. Entries sort by timestamp through compareTo.
 * Both command builders produce text only for MODE_LOCAL and return an empty string otherwise. A
 * new entry has mode 0 (MODE_NONE) until setMode is called. Folder paths in commands use forward
 * slashes, and four system properties read once at class load are embedded in both.
 */
package com.velronia.syncrify.client.plugin.mysql;

import java.io.File;

import unnamed.StringDecoder;

public class BackupFileEntry implements Comparable<BackupFileEntry>{

	private String name;
	private long timestamp;
	private int status;		
	private int mode;
	
	/**
	 * Each is read from a system property when the class loads, with a fallback default, and is
	 * shared by every entry.
	 */
	public static String tempDir			= System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
	public static String userHome			= System.getProperty(StringDecoder.xorDecode(""), "");
	public static String osName				= System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
	public static String fileSeparator		= System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
	
	public static final int MODE_NONE		= 0;
	public static final int MODE_LOCAL		= 1;
	public static final int MODE_REMOTE		= 2;
	public static final int MODE_REMOTE_ALT	= 2;

	
	public static final int STATUS_DONE		= 1;
	public static final int STATUS_PENDING	= 3;
	public static final int STATUS_FAILED	= 4;
	public static final int STATUS_SKIPPED	= 5;
	
	/**
	 * Orders entries oldest first: timestamp 100 compared with 200 returns -1. Relational
	 * comparison avoids the overflow that casting a long difference to int could cause.
	 */
	public int compareTo(BackupFileEntry obj2) {
		if(obj2.timestamp > timestamp) {
			return -1;
		}else if (obj2.timestamp < timestamp) {
			return 1;
		}else {
			return 0;
		}
	}
	public void setStatus(int val) {
		this.status = val;
	}
	public void setTimestamp(long val) {
		this.timestamp = val;
	}
	/**
	 * Joins the entry name and a fixed suffix inside folder; nothing is checked on disk.
	 */
	public File resolveFile(File folder) {
		File file = new File(folder, name + StringDecoder.xorDecode(""));
		return file;
	}
	/**
	 * Replaces each backslash with a slash, so C:\dumps\db becomes C:/dumps/db; other characters
	 * pass through unchanged.
	 */
	private String toForwardSlashes(String fileName) {
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < fileName.length(); i++) {
			if(fileName.charAt(i) == '\\') {
				buffer.append('/');
			}else {
				buffer.append(fileName.charAt(i));
			}
		}
		return buffer.toString();
	}
	/**
	 * Joins the output folder, the entry name and the shared properties with fixed separators; for
	 * any mode other than MODE_LOCAL the buffer stays empty.
	 */
	public String buildDumpCommand(File outputFolder) {
		StringBuffer buffer = new StringBuffer();
		if(mode == MODE_LOCAL) {
			buffer
				.append(StringDecoder.xorDecode(""))
				.append(toForwardSlashes(outputFolder.getAbsolutePath()))
				.append(StringDecoder.xorDecode(""))
				.append(name)
				.append(StringDecoder.xorDecode(""))
				.append(StringDecoder.xorDecode(""))
				.append(tempDir)
				.append(StringDecoder.xorDecode(""))
				.append(userHome)
				.append(StringDecoder.xorDecode(""))
				.append(osName)
				.append(StringDecoder.xorDecode(""))
				.append(fileSeparator)
				.append("");

		}
		
		return buffer.toString();
	}
	public String getName() {
		return name;
	}
	public void setName(String val) {
		this.name = val;
	}
	/**
	 * Only MODE_LOCAL yields text, built from the restore folder, the shared properties and the
	 * entry name. The skipExisting step runs for every mode, before the mode check.
	 */
	public String buildRestoreCommand(File restoreFolder, boolean skipExisting) {
		
		StringBuffer buffer = new StringBuffer();

		
		if(skipExisting) {
			// Delete the given file before building the command
			restoreFolder.delete();
		}
		
		if(mode == MODE_LOCAL) {
			buffer
				.append(StringDecoder.xorDecode(""))
				.append(toForwardSlashes(restoreFolder.getAbsolutePath()))
				.append(StringDecoder.xorDecode(""))
				.append(tempDir)
				.append(StringDecoder.xorDecode(""))
				.append(userHome)
				.append(StringDecoder.xorDecode(""))
				.append(osName)
				.append(StringDecoder.xorDecode(""))		
				.append(fileSeparator)				
				.append(StringDecoder.xorDecode(""))				
				.append(name)
				.append(StringDecoder.xorDecode(""));
				
		}
		
		return buffer.toString();
		
	}
	public int getStatus() {
		return status;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public long getTimestamp() {
		return timestamp;
	}
}
