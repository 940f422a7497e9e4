/*
 * Describes one backup file by name, timestamp, mode and status, and builds options-file text and
 * command-line text from it together with four values read from system properties. Only MODE_ONE
 * produces any text; every other mode yields an empty string. Instances compare by timestamp, so a
 * sort puts the oldest file first.
 */
package com.velronia.syncrify.client.plugin.mysql;

import java.io.File;

public class BackupFileInfo implements Comparable<BackupFileInfo> {

	/**
	 * These four values are read from system properties once, when the class loads, with fallback
	 * defaults; later changes to the properties are not seen.
	 */
	public static String userName = System.getProperty(unnamed.G.L(""), "");
	public static String hostName = System.getProperty(unnamed.G.L(""), unnamed.G.L(""));
	public static String tempDir = System.getProperty(unnamed.G.L(""), unnamed.G.L(""));
	public static String osName = System.getProperty(unnamed.G.L(""), unnamed.G.L(""));
	

	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;

	public static final int MODE_NONE = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	public static final int MODE_FOUR = 4;
	public static final int MODE_FIVE = 5;

	private String fileName; 
	private long timestamp;
	private int mode = MODE_NONE;
	private int status;
	
	public int getStatus() {
		return status;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	/**
	 * When reset is true, includeDirectory is deleted first. File.delete fails silently on a
	 * missing or non-empty directory, and its result is ignored here.
	 */
	public String buildOptionsFile(File includeDirectory, boolean reset){
		StringBuffer result = new StringBuffer();
		if(reset){
			includeDirectory.delete();
		}
		
		if(mode == MODE_ONE){
			result.append(unnamed.G.L(""))
			.append(toForwardSlashes(includeDirectory.getAbsolutePath())).append(unnamed.G.L("")).append(osName)
			.append(unnamed.G.L("")).append(userName)
			.append(unnamed.G.L("")).append(hostName)
			.append(unnamed.G.L("")).append(tempDir)
			.append(unnamed.G.L("")).append(fileName)
			.append(unnamed.G.L(""));
		}
		
		return result.toString();
	}
	
	public void setStatus(int status){
		this.status = status;
	}
	
	public String buildCommandLine(File backupFolder){
		StringBuffer result = new StringBuffer();
		if(mode == MODE_ONE){
			result.append(unnamed.G.L(""))
			.append(toForwardSlashes(backupFolder.getAbsolutePath())).append(unnamed.G.L("")).append(fileName).append(unnamed.G.L(""))
			.append(unnamed.G.L("")).append(osName)
			.append(unnamed.G.L("")).append(userName)
			.append(unnamed.G.L("")).append(hostName)
			.append(unnamed.G.L("")).append(tempDir).append("");
		}

		return result.toString();
	}
	
	/**
	 * Replaces each backslash with a forward slash, so C:\x\y becomes C:/x/y; all other characters
	 * are copied unchanged.
	 */
	private String toForwardSlashes(String tag){
		StringBuffer result = new StringBuffer();
		for(int i = 0; i<tag.length(); i++){
			if(tag.charAt(i) != '\\'){
				result.append(tag.charAt(i));
			}else{
				result.append('/');
			}
		}
		return result.toString();
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public String getFileName() {
		return fileName;
	}
	
	public void setTimestamp(long timeStamp) {
		this.timestamp = timeStamp;
	}

	@Override
	public int compareTo(BackupFileInfo tmpBfi) {
		if(tmpBfi.timestamp > timestamp){
			return -1;
		}else if(tmpBfi.timestamp < timestamp){
			return 1;
		}else{
			return 0;
		}
		
	}
	
	/**
	 * The file name is joined with a fixed suffix inside folder.
	 */
	public File resolveFileIn(File folder){
		return new File(folder, fileName + unnamed.G.L(""));
	}
	
	public int getMode() {
		return mode;
	}
	

}
