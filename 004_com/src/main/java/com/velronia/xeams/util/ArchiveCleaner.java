/*
 * Periodically removes stale files from three archive_tmp folders. start() creates the single
 * instance, and its constructor registers it with the TaskScheduler. The scheduler then calls
 * runScheduledTask, which counts unpaused ticks and sweeps on every sixth one. A sweep compares
 * each file's last-modified hour with the current hour and deletes the file when they differ.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.rulesengine.RulesEngine;
import unnamed.StringDecoder;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

class ArchiveCleaner implements ScheduledTask{
	/**
	 * Unpaused ticks seen so far; this count decides when the sixth-tick sweep runs.
	 */
	int tickCount;

	private static ArchiveCleaner instance;
	
	public static void start(){
		// Later calls do nothing, so the task is registered with the scheduler only once.
		if(instance == null){
			instance = new ArchiveCleaner();
		}
	}
	
	@Override
	public String getScheduledTaskName(){
		return StringDecoder.decode("");
	}

	private ArchiveCleaner(){
		TaskScheduler.getInstance().addTask(this);
	}

	@Override
	public void runScheduledTask(boolean isPaused){
		if(isPaused){
			return;
		}
		tickCount++;
	
		// Counts 1 to 5 return here, count 6 sweeps, and so do 12, 18 and so on.
		if(tickCount % 6 != 0){
			return;
		}
		deleteStaleArchives();
	}

        /**
         * Deletes files in the archive_tmp folders of keys 1, 2 and 0 whose
         * last-modified hour differs from the current hour.
         */
	private void deleteStaleArchives(){
		
		File[] files = null;
		String folderName = RulesEngine.resolveKey(1,"") + File.separator + "archive_tmp";
		File folder = new File(folderName);
		
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Read once, so all three folders are compared against the same hour.
		int currentHour = cal.get(Calendar.HOUR);
		
		if(folder.exists()){
			// listFiles gives null when the path is not a directory or cannot be read, and then
			// the folder is skipped.
			if( (files=folder.listFiles()) != null){
				for(int i=0; i<files.length; i++){
					Calendar cal2 = GregorianCalendar.getInstance();
					cal2.setTimeInMillis(files[i].lastModified());
					if(currentHour - cal2.get(Calendar.HOUR) != 0){
						files[i].delete();
					}
				}
			}
		}
		
		File folder2 = new File(RulesEngine.resolveKey(2,"") + File.separator + "archive_tmp");
		if(folder2.exists()){
			if( (files=folder2.listFiles()) != null){
				for(int i=0; i<files.length; i++){
					Calendar cal2 = GregorianCalendar.getInstance();
					cal2.setTimeInMillis(files[i].lastModified());
					if(currentHour - cal2.get(Calendar.HOUR) != 0){
						files[i].delete();
					}
				}
			}
		}
		
		File folder3 = new File(RulesEngine.resolveKey(0,"") + File.separator + "archive_tmp");
		if(folder3.exists()){
			if( (files=folder3.listFiles()) != null){
				for(int i=0; i<files.length; i++){
					Calendar cal2 = GregorianCalendar.getInstance();
					cal2.setTimeInMillis(files[i].lastModified());
					if(currentHour - cal2.get(Calendar.HOUR) != 0){
						files[i].delete();
					}
				}
			}
		}
	}
}
