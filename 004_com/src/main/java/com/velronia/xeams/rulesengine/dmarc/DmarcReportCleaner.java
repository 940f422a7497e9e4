package com.velronia.xeams.rulesengine.dmarc;

import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import java.io.File;

import unnamed.StringDecoder;

public class DmarcReportCleaner implements ScheduledTask {

	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

	public void runScheduledTask(boolean shutdown) {
		if ( shutdown ) {
			return;
		}
		
		deleteExpiredFiles();
	}

	private void deleteExpiredFiles(){
		File dir = DmarcChecker.getReportDirectory();
		
		File[] list = dir.listFiles();
		if ( list == null ) {
			return;
		}
		
		for (File f : list ) {
			if ( f.lastModified() < System.currentTimeMillis() - DmarcChecker.reportRetentionDays * 24l * 60l * 60l * 1000l ) {
				// reportRetentionDays = number of days; 24 hrs in the day; 60 mins in an hour; 
				// 60 seconds in a minute; 1000 milli seconds in a second
				f.delete();
			}
		}
	}
	
	public DmarcReportCleaner() {
		TaskScheduler.getInstance().addTask(this);
	}
	
}
