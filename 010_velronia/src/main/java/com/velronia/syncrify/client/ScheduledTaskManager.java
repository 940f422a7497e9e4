package com.velronia.syncrify.client;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

import java.io.File;
import java.util.GregorianCalendar;

/**
 * Reads, creates, edits and deletes Windows scheduled task entries through WindowsTaskScheduler.
 */
public class ScheduledTaskManager implements FileStore {

	@Override
	public String read(String fileName) {
		
		if (!canRead(fileName)) {
			return UNAVAILABLE;
		}

		if (WindowsTaskScheduler.getInstance().getTaskInfo(prefixTaskName(fileName))) {
			StringBuffer buffer = new StringBuffer();
			String CRLF = "\r\n";
			buffer.append(FileUtil.pad(LocalizerHelper.getInstance().getMessage(StringDecoder.decode("")), 10, ' '))  
			.append(StringDecoder.decode("")).append(WindowsTaskScheduler.getInstance().getReportPath()) 
			.append(CRLF);
			buffer.append(FileUtil.pad(LocalizerHelper.getInstance().getMessage(StringDecoder.decode("")), 10, ' ')) 
			.append(StringDecoder.decode("")).append(WindowsTaskScheduler.getInstance().getTaskName())
			.append(CRLF);
			buffer.append(FileUtil.pad(LocalizerHelper.getInstance().getMessage(StringDecoder.decode("")), 10, ' ')) 
			.append(StringDecoder.decode("")).append(formatLastRun(WindowsTaskScheduler.getInstance().getTaskState())) 
			.append(CRLF);
			buffer.append(FileUtil.pad(LocalizerHelper.getInstance().getMessage(StringDecoder.decode("")), 10, ' '))  
			.append(StringDecoder.decode("")).append(formatLastRun(WindowsTaskScheduler.getInstance().getOutputPath())) 
			.append(CRLF);

			return buffer.toString();
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode("") + fileName);
			return "";
		}
	}

	@Override
	public boolean canRead(String fileName) {

		if (!WindowsTaskScheduler.getInstance().isLoaded()){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}
		
		boolean canRead = false;
		try {
			canRead = (WindowsTaskScheduler.getInstance().taskExists(toTaskKey(fileName)));
		} catch (UnsatisfiedLinkError le){
			LoggingFW.log(40000, this, StringDecoder.decode("") + le.getMessage());
		}
		return canRead;
	}

	/**
	 * Builds the scheduler key of a task by appending a fixed suffix to its prefixed name
	 * @param taskName
	 * @return
	 */
	private String toTaskKey(String taskName) {
		return prefixTaskName(taskName) + StringDecoder.decode("");
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public void delete(String fileName) {
		if (!WindowsTaskScheduler.getInstance().deleteTask(toTaskKey(fileName))) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + fileName + StringDecoder.decode("") + WindowsTaskScheduler.getInstance().getLogPath());
		}
	}

	private String formatLastRun(String millisAsStr) {
		long millis = parseTimeMillis(millisAsStr);

		if (millis > 0) {
			return FileUtil.formatDate(millis);
		} else if (millis == -1) {
			return StringDecoder.decode("");
		} else {
			// millis = -2: the timestamp could not be parsed
			return StringDecoder.decode("");
		}
	}
	
	/**
	 * Opens the scheduled task entry for editing
	 */
	@Override
	public void create2(String taskName){
		
		String schPath;
		if ((schPath = WindowsTaskScheduler.getInstance().editTask(prefixTaskName(taskName))) != null) {
			LoggingFW.log(40000, this, schPath);
		}
	}

	private String resolveExecutablePath(String applicationDir) {
		
		File test = new File(applicationDir, StringDecoder.decode(""));
		if (test.exists()){
			return test.getAbsolutePath();
		}
		
		test = new File(applicationDir, StringDecoder.decode(""));
		if (test.exists()){
			return test.getAbsolutePath();
		}
 
		return applicationDir + FileUtil.FILE_SEPARATOR + System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
	@Override
	public long lastModified(String fileName) {

		if (WindowsTaskScheduler.getInstance().getTaskInfo(prefixTaskName(fileName))) {
			return parseTimeMillis(WindowsTaskScheduler.getInstance().getOutputPath());
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode("") + fileName);
			return -1;
		}
	}

	@Override
	public void mkdirs(String dirName) {

	}

	/**
	 * Parses a timestamp made of year, month, day, hour and minute into milli seconds.
	 * Returns -1 if the first part is empty and -2 if fewer than five parts are present.
	 * @param timeStamp
	 * @return
	 */
	private long parseTimeMillis(String timeStamp) {

		CommandLine cLine = new CommandLine(timeStamp, "");

		if (cLine.getTokenCount() < 5) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + timeStamp);
			return -2; // indicate invalid state
		}

		if (cLine.getToken(0).equals("")) {
			return -1;
		} else {
			// year month, date, hour, minute
			GregorianCalendar gc = new GregorianCalendar();
			gc.set(Integer.parseInt(cLine.getToken(0)), Integer.parseInt(cLine.getToken(1)) - 1, // January = 0
					Integer.parseInt(cLine.getToken(2)), Integer.parseInt(cLine.getToken(3)), Integer.parseInt(cLine.getToken(4)));
			return gc.getTimeInMillis();
		}
	}

	/**
	 * Adds a fixed prefix at the beginning of the task schedule name.
	 * @param taskName Task name without prefix
	 * @return Prefixed version of the task name
	 */
	private String prefixTaskName(String taskName) {
		return StringDecoder.decode("") + taskName;
	}

	@Override
	public boolean exists4(String taskName) {
		
		String execPath 	= System.getProperty(StringDecoder.decode(""));
		String params 		= "" + taskName + SyncSource.TASK_ARG_SUFFIX + "";
		String taskKey		= resolveExecutablePath(execPath);
		
		boolean success = WindowsTaskScheduler.getInstance().addTask(prefixTaskName(taskName), taskKey, params, execPath);
		if (!success){
			LoggingFW.log(40000, this, WindowsTaskScheduler.getInstance().getLogPath());
		}
		
		return success;
	}

}
