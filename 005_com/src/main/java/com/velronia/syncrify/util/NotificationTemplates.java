package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * This class provides the internal notification templates that are used by Syncrify. Templates are downloaded
 * and cached in the config folder.
 * 
 */
public class NotificationTemplates {

	public static final String NEW_USER_NOTIFICATION_URL = "http://templates.example/files/NewUserNotification.html";
	public static final String BACKUP_REPORT_FILE = "BackupReport.html";
	public static final String BACKUP_REPORT_URL = "http://templates.example/files/BackupReport.html";
	public static final String NEW_USER_NOTIFICATION_FILE = "NewUserNotification.html";
	
	/*
	 * Loads a template from internet. Does not load again if available from cache, unless a cached copy older than
	 * 30 days contains the marker text or cannot be read. 
	 */
	public String loadCachedFile(String strFileName, String strURL) {

		String retval = "";		
		
		File file = new File (StaticConfig.getInstance().getConfigFolder(), strFileName);

		// Older than 30 days: delete it if it contains the marker text
		if (file.exists() && file.lastModified() < System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L) {
			try {
				String cached = CommonUtil.readFile (file);
				if (cached.indexOf(StringDecoder.decode("")) > 0) {
					file.delete();
				}
			} catch (IOException ioe) {
				// No worries, delete this file
				file.delete();
			}
		}
		
		// Download
		if (!file.exists()) {
			String downloadURL = strURL;
			try {
				retval = CommonUtil.readUrl(downloadURL);
				CommonUtil.writeFile(file, retval);
			} catch (VelroniaException e) {
				// Download failed, an empty template is returned
				LoggingFW.log(30000, this, StringDecoder.decode("") + downloadURL + StringDecoder.decode(""));
			}
		} else {
			try {
				retval = CommonUtil.readFile(file);
				if (retval.isEmpty()) {
					file.delete();
				}
			} catch (IOException e) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());	
			}
		
		}
		
		return retval;
	}
	
	
}
