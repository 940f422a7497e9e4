/*
 * Sends low-disk-space alert mails and limits how often they go out. lastSentTimes maps a key to
 * the time of its last alert. reportDiskSpace returns early if an alert went out within ten
 * minutes; otherwise it records the time, purges entries older than an hour, and builds a body
 * with the free space, the path, the host name and the first valid address. sendAlert then mails
 * it to a recipient read from AppConfig.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class DiskSpaceReporter {
	
	/**
	 * Hashtable synchronizes each single get or put, but the check-then-put in reportDiskSpace is
	 * two separate calls.
	 */
	private Hashtable<String, Long> lastSentTimes = new Hashtable<String, Long>();
	
	private DiskSpaceReporter() {
	}
	
	private void purgeOldEntries() {
		Enumeration<String> en = lastSentTimes.keys();
		List<String> itemsToRemove = new ArrayList<String>();
		// Keys are collected first and removed in a second loop, so the enumeration is never
		// walked while the table is being changed.
		for ( ; en.hasMoreElements() ; ) { 
			String key = en.nextElement();
			Long val = lastSentTimes.get(key);
			if ( val != null ) {
				// 60000 * 60 is 3,600,000 ms, so an entry is kept for one hour after its last
				// send.
				if ( val < (System.currentTimeMillis() - (60000 * 60))) {
					// older than 1 hour
					itemsToRemove.add(key);
				}
			}
		}
		
		for ( int i = 0; i < itemsToRemove.size(); i++)  {
			lastSentTimes.remove(itemsToRemove.get(i));
		}
	}
	
	private static DiskSpaceReporter instance = null;

	public static DiskSpaceReporter getInstance() {
		if ( instance == null ) {
			instance = new DiskSpaceReporter();
		}
		
		return instance;
	}
	

	public boolean sendAlert( String subject, String body) {
		int ret = new MailSender().send(AppConfig.getInstance().getStringValue(""), subject, body);
		// A return code of 3 counts as failure and gives false, and every other code gives true.
		if ( ret == 3) {
			LoggingFW.log(40000, this, unnamed.I.d(""));
			return false;
		}
		
		return true;
	}
	
	public void reportDiskSpace(File source) {
		// check to see if an email has already been sent
		Long val = lastSentTimes.get(unnamed.I.d(""));
		if ( val != null ) {
			// 60000 * 10 is ten minutes: an alert sent four minutes ago suppresses this one, while
			// one sent eleven minutes ago does not.
			if ( val > (System.currentTimeMillis() - (60000 * 10))) {
				// already sent an email in the last 10 minutes
				return;
			}
		}
		// The time is stored before the mail is attempted, so even a failed send suppresses
		// further alerts for ten minutes.
		lastSentTimes.put(unnamed.I.d(""), new Long(System.currentTimeMillis()));
		purgeOldEntries();
		
		LoggingFW.log(10000, unnamed.I.d(""), unnamed.I.d(""));
		StringBuffer sb = new StringBuffer();
		sb.append(unnamed.I.d(""));
		sb.append(unnamed.I.d(""));
		// File.getFreeSpace returns unallocated bytes on the partition, or 0 when the path does
		// not name one.
		sb.append(FileUtils.formatSize(source.getFreeSpace()));
		sb.append(unnamed.I.d("") + source.getAbsolutePath());
		sb.append(unnamed.I.d(""));
		sb.append(unnamed.I.d(""));
		sb.append(NetworkUtils.getHostName2());
		sb.append(unnamed.I.d(""));
		sb.append(NetworkUtils.getFirstValidAddress());
		sb.append(unnamed.I.d(""));
		
		
		sendAlert(unnamed.I.d(""), sb.toString());
	}
}
