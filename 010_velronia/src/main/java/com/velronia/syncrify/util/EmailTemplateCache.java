package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;

import static unnamed.StringDecoder.decode;

public class EmailTemplateCache {

	public static final String NEW_USER_NOTIFICATION_URL = "http://templates.example/files/NewUserNotification.html";
	public static final String BACKUP_REPORT_URL = "http://templates.example/files/BackupReport.html";
	
	public static final String BACKUP_REPORT_FILE = "BackupReport.html";
	public static final String NEW_USER_NOTIFICATION_FILE = "NewUserNotification.html";
	
	/**
	 * Returns the html formatted message of the email 
	 * @param templateFileName e.g. "NewUserNotification.html"
	 * @param templatePublicUrl URL the template is downloaded from when it is not cached
	 * @return html formatted message of the email
	 */
	public String getCachedTemplate(String templateFileName, String templatePublicUrl){
		File emailTemplateFileCache = new File(StaticConfig.getInstance().getConfigFolder(), templateFileName);
		String sTemplate = "";
		
		// If the cached file is older than 30 days, drop it from the cache when it
		// contains the marker or cannot be read; it is then downloaded again
		if (emailTemplateFileCache.exists()){
			if (emailTemplateFileCache.lastModified() < System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000){
				try {
					String staleTemplate = FileUtil.readFile(emailTemplateFileCache);
					if (staleTemplate.indexOf(decode("")) > 0){
						emailTemplateFileCache.delete();
					}
				} catch (IOException e){
					emailTemplateFileCache.delete();
				}
			}
		}
		
		if (!emailTemplateFileCache.exists()){
			String checkUrl = templatePublicUrl;
			try {
				sTemplate = FileUtil.readUrl(checkUrl);
				FileUtil.writeFile(emailTemplateFileCache, sTemplate);			
			} catch (VelroniaException e){
				LoggingFW.log(30000, this, decode("") + checkUrl 
						+ decode(""));
				return sTemplate;
			}
		} else {
			try {
				sTemplate = FileUtil.readFile(emailTemplateFileCache);
				if (sTemplate.isEmpty()){
					// Delete this from cache
					emailTemplateFileCache.delete();	
				}
			} catch (IOException e){
				LoggingFW.log(30000, this, decode("") 
						+ e.getMessage());
				return sTemplate;
			}
		}
		
		return sTemplate;
	}
}
