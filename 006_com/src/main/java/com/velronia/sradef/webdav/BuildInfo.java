/*
 * Holds the locations of an info file and a notice file plus an optional version override, reached
 * through the lazily created shared instance from getInstance. initFiles sets the file paths;
 * until it runs, readInfoFile returns its built-in fallback text and readNoticeFile returns an
 * empty string. I/O failures are logged at level 40000 instead of being thrown.
 */
package com.velronia.sradef.webdav;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class BuildInfo {

	private File infoFile;
	private File noticeFile;
	
	private String fullVersion;
	
	private static BuildInfo me = null;
	private static final Object READ_FAILED_MSG = "";
	
	private BuildInfo(){
	}

	public String readInfoFile(){
		if (infoFile != null && infoFile.exists()){
			try {
				return FileUtils.readText(infoFile);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.d("") + e.getMessage());
			}
		}

		// Falls back to the built-in text when the info file is missing or unreadable
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.d("" ));
		sb.append(StringDecoder.d("" ));
		sb.append(StringDecoder.d("" ));
		sb.append(StringDecoder.d("" ));
		sb.append(StringDecoder.d("" ));
		sb.append(StringDecoder.d("" ));
		sb.append(READ_FAILED_MSG);
		sb.append(StringDecoder.d("" ));
		sb.append(StringDecoder.d("" ));
		sb.append(StringDecoder.d("" ));
		sb.append(StringDecoder.d("" ));
		sb.append(StringDecoder.d("" ));

		return sb.toString();
	}
	
	
	/**
	 * Creates info and notice files if they do not exist.
	 */
	public void initFiles(File infoFile, String infoText, File noticFile, String noticeText) {
		
		// Paths are stored before the existence check so later reads use them even when writing
		// fails.
		this.infoFile = infoFile;
		this.noticeFile = noticFile;

		// Returns early only when both files exist; if either is missing, both texts are resolved
		// and written, info first, so a failure there skips the notice file.
		if (infoFile.exists() && noticFile.exists())
			return;
		
		try {
			infoText = FileUtils.resolveText(infoText, 5 * 1000);
			FileUtils.writeText(infoFile, infoText);
			
			noticeText = FileUtils.resolveText(noticeText, 5 * 1000);
			FileUtils.writeText(noticFile, noticeText);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.d("") + e.getMessage());
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.d("") + t.getMessage());
		}
		
	}
	

	public String getVersionString(){
		// Without an override the string is rebuilt from VersionManager on every call rather than
		// cached.
		if (fullVersion == null)return (StringDecoder.d( "" ) + VersionManager.getInstance().getFullVersion());
		return (fullVersion);
	}
	
	public String readNoticeFile(){
		// An unset, missing or unreadable notice file all yield an empty string.
		if (noticeFile == null || !noticeFile.exists())return ("");

		try {
			return FileUtils.readText(noticeFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.d("") + e.getMessage());
		}
		return ""; // will get here if the notice file cannot be read
		
	}	
	
	public static BuildInfo getInstance(){
		
		if (me == null)
			me = new BuildInfo();
		
		return (me);
	}

	public void setFullVersion(String fullVersion) {
		this.fullVersion = fullVersion;
	}
}
