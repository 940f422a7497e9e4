package com.velronia.xeams.rulesengine.dmarc;

import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import java.io.File;

import unnamed.StringDecoder;

/**
 * This class cleans up old report files once in a scheduled time. It registers itself with the scheduler when instantiated. 
 */
public class ReportFileCleaner implements ScheduledTask {

	public ReportFileCleaner() {
		TaskScheduler.getInstance().register(this);
	}
	
	@Override
	public void runScheduledTask(boolean cancelled) {
		if ( cancelled )
			return;
		
		deleteExpiredFiles();
	}

	private void deleteExpiredFiles() {
		
		File [] list;
		if ( (list =DmarcChecker.getReportDirectory().listFiles()) == null)
			return;
		
		for ( File f: list) {
			if ( f.lastModified() < (System.currentTimeMillis() - ( 24L * 3600 * 1000 * DmarcChecker.reportRetentionDays)))	// older than retentionDays days
				f.delete();
		}
		
	}

	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

}
