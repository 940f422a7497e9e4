package com.velronia.wefmanager.mailfilter;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.wefmanager.util.DataFolders;

import java.io.File;

import unnamed.StringDecoder;

public class TempDirCleanupTask implements ScheduledTask {
	private static TempDirCleanupTask	instance	= null;

	//
	// Delete folders from the temp directory whose time has expired. Each
	// directory in the temp directory is named after its expiration time
	// (epoch time in milliseconds). Any directories with epoch time less than
	// the current time will be deleted.
	//
	private void deleteExpiredDirectories() {
		File[] files = (new File(DataFolders.getInstance().getFolderPath(1))).listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			try {
				long expirationTime = FileUtil.parseLongStrict(files[i].getName());
				if (expirationTime < System.currentTimeMillis()) {
					if (files[i].isDirectory()) {
						FileUtil.deleteDirectory(files[i]);
					}
				}
			} catch (NumberFormatException e) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + files[i].getAbsolutePath());
			} catch (VelroniaException e) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + files[i].getAbsolutePath());
			}
		}
	}

	public void runScheduledTask(boolean isTest) {
		if (isTest)
			return;

		deleteExpiredDirectories();

	}

	private TempDirCleanupTask() {
		TaskScheduler.getInstance().addTask(this);
	}
	public static TempDirCleanupTask getInstance() {
		if (instance == null) {
			instance = new TempDirCleanupTask();
		}
		return instance;
	}

	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}
}
