package com.velronia.wefmanager.auth;

import static unnamed.StringCipher.decode;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.NetworkUtils;

/**
 * Enables sending a report via email about low disk space for
 * various directories.
 */
public class DiskSpaceReporter {
	private static DiskSpaceReporter instance = null;
	
	// Time of the last report per key.
	private Hashtable<String, Long> lastReported = new Hashtable<String, Long>();

	public boolean sendReport(String subject, String msg ){
		int rc = new EmailSender().sendToAdminOnce(SettingsRegistry.getInstance().getString(""), subject, msg);
		if( rc == 3 ){
			LoggingFW.log(40000, this, decode(""));
			return false;
		}
		return true;
	}
	
	/**
	 * Orchestrates the check on the disk space of the available path.
	 * @param toCheck
	 */
	public void reportDiskSpace(File toCheck){
		// Look to see when we last sent a report
		Long timeStamp = lastReported.get(decode(""));
		
		if( timeStamp != null && timeStamp > (System.currentTimeMillis() - (1000 * 60 * 10)) ){
			// A disk space report was sent less than 10 minutes ago. Do not submit one.
			return ;
		}
		
		lastReported.put(decode(""), new Long(System.currentTimeMillis()));

		// Look for old entries and remove them!
		purgeOldReports();
		
		LoggingFW.log(10000, decode(""), decode(""));

		StringBuffer msg = new StringBuffer();
		// Build the report text
		msg.append(decode(""))
		.append(decode("")).append(FileUtils.formatSize(toCheck.getFreeSpace()))
		.append(decode("") + toCheck.getAbsolutePath())
		.append(decode(""))
		.append(decode(""))
		.append(NetworkUtils.getLocalHostName()).append(decode("")).append(NetworkUtils.getPrimaryAddress()).append(decode(""));

		sendReport(decode(""), msg.toString());
	}

	
	private DiskSpaceReporter(){
	}
	
	/**
	 * Singleton interface. Returns a single instance of this class
	 */
	public static DiskSpaceReporter getInstance(){
		if( instance == null ){
			instance = new DiskSpaceReporter();
		}
		return instance;
	}
	
	private void purgeOldReports(){
		// Any reports greater than 1 hour old must be deleted!
		Enumeration<String> enu = lastReported.keys();
		List<String> toPurge = new ArrayList<String>();

		while(enu.hasMoreElements()){
			String key = enu.nextElement();
			
			Long timeStamp = lastReported.get(key);
			
			if( timeStamp != null && timeStamp < (System.currentTimeMillis() - (1000 * 60 * 60)) ){
				// Older than one hour.
				toPurge.add(key);
			}
		}

		for(int i = 0; i < toPurge.size(); i++){
			lastReported.remove(toPurge.get(i));
		}
	}
}
