/*
 * A scheduled task that counts the files in the queue directory named by RulesEngine.DEFAULT_TAG
 * that have waited longer than a minimum age, and emails an alert when that count reaches the
 * threshold set in AppConfig. Creating the single instance registers it with TaskScheduler, so the
 * first getInstance call is what schedules it. Each run skips pause mode and calls
 * checkQueueBacklog. lastCheckTime is set only after an alert is sent, so checks repeat on every
 * run until an alert fires, and are then held off for the minimum interval.
 */
package com.velronia.xeams.alerts;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.util.AlertDispatcher;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class QueueAlertTask implements ScheduledTask {

	/**
	 * Time of the last alert sent; it starts at 0, so the first check is never held back.
	 */
	private long lastCheckTime = 0;
	private static QueueAlertTask instance = null;
	
	public static QueueAlertTask getInstance() {
		if (instance == null) {
			instance = new QueueAlertTask();
		}
		return instance;
	}
	
	private QueueAlertTask() {
		// Registration happens here, so only the getInstance path puts this task on the scheduler.
		TaskScheduler.getInstance().addTask(this);
	}
	
	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode(""); //$NON-NLS-1$
	}

	@Override
	public void runScheduledTask(boolean pauseMode) {
		if (pauseMode) return;
		
		checkQueueBacklog();
	}
	
	public void checkQueueBacklog() {
		// Don't check the queue if it has already been checked
		// recently
		int minInterval = TGlob.strToInt( System.getProperty("", StringDecoder.decode("")), 18000000);				 //$NON-NLS-1$
		
		// Don't alert the admin if we are configured to not alert
		int qeueBacklog = AppConfig.getInstance().getPrQueueAlert();
		// A threshold of zero or less turns off queue alerts entirely.
		if (qeueBacklog <= 0) return;
		
		// Skip if an alert was sent within the minimum interval
		if (lastCheckTime > (System.currentTimeMillis() - (minInterval) )) return;

		// Let's plow through the queue now		
		File[] files = listQueueFiles();
		
		// File.listFiles returns null when the directory is missing or cannot be read; in that
		// case, and when the queue is empty, nothing is sent.
		if ( files == null || files.length == 0 ) {
			return;
		}
						
		// The fallback age of 300,000 ms is five minutes; newer files are not counted.
		long minAge = TGlob.strToInt( System.getProperty("", StringDecoder.decode("")), (60*5*1000));  //$NON-NLS-1$ //$NON-NLS-2$
		
		int mailCount = 0;
		// Loop
		for ( File file : files ) {
			// File.lastModified returns 0 when the time cannot be read, so those files are never
			// counted.
			if ( file.lastModified() > 1000 ) { // skip files without a usable timestamp
				// With the five-minute age, a file modified 400,000 ms ago is counted and one
				// modified 100,000 ms ago is not.
				if ( file.lastModified() < ( System.currentTimeMillis()  -  minAge) ) {
					mailCount++;
				}
			}			
		}
		
		// For example, a threshold of 10 with 12 old files sends an alert reporting 12 and starts
		// the quiet interval.
		if (mailCount >= qeueBacklog) {
			sendQueueAlert(mailCount);
			LoggingFW.log(20000, this, StringDecoder.decode("")+mailCount); //$NON-NLS-1$
			lastCheckTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Fetches the message template into a file in the configuration directory and falls back to
	 * built-in text when the fetch yields null or empty text. It then fills in the report header,
	 * the absolute queue path and the count, and sends the result to the recipient taken from a
	 * system property.
	 */
	private void sendQueueAlert(int queueSize) {
		String defaultRecipient = System.getProperty("" ,StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$		
		
		// The message
		String msg = null;

		// --------------------------------
		// Load the message template
		// --------------------------------
		File postMaster = new File( AppConfig.getConfigPath(), StringDecoder.decode("") ); //$NON-NLS-1$			
		msg = TGlob.fetchUrlToLocalFile( StringDecoder.decode("") , postMaster); //$NON-NLS-1$
		if ( msg == null || msg.isEmpty() ) {
			msg = StringDecoder.decode(""); //$NON-NLS-1$
		}
		
		// Tokens
		Hashtable map = new Hashtable();
		map.put( StringDecoder.decode(""), AlertDispatcher.buildReportHeader() ); //$NON-NLS-1$
		map.put( StringDecoder.decode(""), new File(RulesEngine.DEFAULT_TAG).getAbsolutePath() ); //$NON-NLS-1$
		// The count is inserted as decimal text.
		map.put( StringDecoder.decode(""), queueSize + "" ); //$NON-NLS-1$
		
		msg = TGlob.replaceToken(msg, map, StringDecoder.decode("")); //$NON-NLS-1$
		
		AlertDispatcher alertDispatcher = new AlertDispatcher();
		alertDispatcher.sendMessage(defaultRecipient, msg);		
	}
	
	/**
	 * Returns only directory entries whose names match the allowed pattern; it returns null when
	 * the directory cannot be listed.
	 */
	File[] listQueueFiles() {
		File f = new File(RulesEngine.DEFAULT_TAG);
		File[] files = f.listFiles( new FilenameFilter() {			
			@Override
			public boolean accept(File dir, String name) {
				// Null or empty names are rejected before the pattern is applied.
				if ( name == null || name.isEmpty() ) return false;
				
				String allowedPattern = StringDecoder.decode(""); //$NON-NLS-1$
				return name.matches(allowedPattern);
			}
		});
		
		return files;
	}
}
