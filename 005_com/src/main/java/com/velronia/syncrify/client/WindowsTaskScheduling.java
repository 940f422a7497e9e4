/*
 * Implements SettingsAccess on top of the WindowsTaskScheduler singleton, keying each scheduled
 * task by a string built from the profile name. isSettingEnabled creates the task, removeSetting
 * passes it to editTask, loadFile deletes it and hasSetting checks that it exists, while
 * getLongSetting and getStringSetting call getTaskInfo first and then read the loaded details back
 * through the scheduler's argument-free getters. Two keys are in use: buildTaskId, and
 * buildTaskName, which adds a suffix to that id; hasSetting and loadFile use the latter, the
 * others the former. Failures are logged at level 40000.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.util.GregorianCalendar;

import unnamed.StringDecoder;

public class WindowsTaskScheduling implements SettingsAccess {

	private String buildTaskName(String profile) {
		return buildTaskId(profile) + StringDecoder.xorDecode("");
	}

	private String buildTaskId(String targetName) {
		String code = StringDecoder.xorDecode("") + targetName;
		return code;
	}

	@Override
	public void removeSetting(String profile) {
		String errorMessage = WindowsTaskScheduler.getInstance().editTask(buildTaskId(profile));
		if (errorMessage != null) {
			LoggingFW.log(40000, this, errorMessage);
		}
	}

	@Override
	public boolean isSettingEnabled(String profile) {
		// The data directory comes from a system property; it both locates the jar and is passed
		// to addTask as its last argument.
		String dataDirectory = System.getProperty(StringDecoder.xorDecode(""));
		String taskInput = new StringBuilder("").append(profile).append(CommonUtil.SEPARATOR).append(
				"").toString();

		String jarPath = resolveJarPath(dataDirectory);

		boolean isSuccess = WindowsTaskScheduler.getInstance().addTask(buildTaskId(profile),
				jarPath, taskInput, dataDirectory);
		if (!isSuccess) {
			LoggingFW.log(40000, this, WindowsTaskScheduler.getInstance().getTime());
		}
		return isSuccess;
	}

	@Override
	public void loadFile(String fromSettingFile) {
		if (!WindowsTaskScheduler.getInstance().deleteTask(buildTaskName(fromSettingFile))) {
			String msg = StringDecoder.xorDecode("") + fromSettingFile + StringDecoder.xorDecode("") + WindowsTaskScheduler.getInstance().getTime();
			LoggingFW.log(40000, this, msg);
		}
	}

	@Override
	public boolean isConfigured() {
		return true;
	}

	@Override
	public boolean hasSetting(String profile) {
		// Without the scheduler loaded, the lookup is skipped and the task is reported missing.
		if (!WindowsTaskScheduler.getInstance().isLoaded()) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			return false;
		}

		boolean exist = false;
		try {
			exist = WindowsTaskScheduler.getInstance().taskExists(buildTaskName(profile));
		} catch (UnsatisfiedLinkError e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("")
					+ e.getMessage());
		}
		return exist;
	}

	@Override
	public void putSetting(String profile) {
	}

	@Override
	public long getLongSetting(String profileName) {

		// getTaskInfo loads the task's details into the scheduler and getName is then read as a
		// time string, so the result is milliseconds, -2 on a bad string, or -1 both for a blank
		// time and for a task that can't be read.
		if (WindowsTaskScheduler.getInstance().getTaskInfo(buildTaskId(profileName))) {
			return parseTimeMillis(WindowsTaskScheduler.getInstance().getName());
		} else {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + profileName);
			return -1;
		}

	}

	/**
	 * Parses a time string holding year, month, day, hour and minute
	 * 
	 * @param timeMillis
	 *          A string representing the time
	 * @return Time in milliseconds since January 1, 1970 or special negative number. If -1, the time is
	 *         blank. If -2, failed to process/parse the time string
	 */
	private long parseTimeMillis(String timeMillis) {

		// Fewer than five tokens gives -2 and the blank case on the first token gives -1;
		// otherwise five numbers are parsed, and Integer.parseInt throws NumberFormatException for
		// any token that isn't one, which this method doesn't catch.
		TokenHolder timeSplit = new TokenHolder(timeMillis, "");
		if (timeSplit.getTokenCount() < 5) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + timeMillis);
			return -2;
		} else if (timeSplit.getTokenAt(0).equals("")) {
			return -1;
		} else {
			GregorianCalendar taskCal = new GregorianCalendar();
			int year = Integer.parseInt(timeSplit.getTokenAt(0));
			// Calendar months count from zero, so a month token of 1 becomes 0, the first month.
			int month = Integer.parseInt(timeSplit.getTokenAt(1)) - 1;
			int day = Integer.parseInt(timeSplit.getTokenAt(2));
			int hour = Integer.parseInt(timeSplit.getTokenAt(3));
			int minute = Integer.parseInt(timeSplit.getTokenAt(4));
			// set leaves seconds and milliseconds at the values the calendar took from the current
			// time when it was built.
			taskCal.set(year, month, day, hour, minute);
			return taskCal.getTimeInMillis();
		}

	}

	/**
	 * Returns a well formatted time
	 * 
	 * @param millis
	 *          Time string that needs to be formatted
	 * @return String representation of the time
	 */
	private String formatTime(String millis) {

		long milliSec = parseTimeMillis(millis);
		// Only positive times are formatted; -1 gets one message and every other value, -2 and 0
		// included, gets the other.
		if (milliSec > 0) {
			return CommonUtil.formatTimestamp(milliSec);
		} else if (milliSec == -1) {
			return StringDecoder.xorDecode("");
		} else {
			return StringDecoder.xorDecode("");
		}
	}

	/**
	 * Returns additional information about the setting
	 * 
	 * @param profileName
	 *          Key of the profile
	 * @return the information text
	 */
	@Override
	public String getStringSetting(String profileName) {
		String infoText = "";

		// No task under buildTaskName gives defaultValue, which comes from SettingsAccess since
		// this class declares none.
		if (!hasSetting(profileName)) {
			infoText = defaultValue;
			return infoText;
		} else if (WindowsTaskScheduler.getInstance().getTaskInfo(buildTaskId(profileName))) {
			// Each line is a label from Messages padded to ten characters, a separator and a
			// value, ending in CRLF; the folder and name values go through formatTime.
			StringBuffer buff = new StringBuffer();
			String newLine = "\r\n";

			buff.append(
					CommonUtil.padRight(Messages.getInstance().getMessage(StringDecoder.xorDecode("")),
							10, ' ')).append(StringDecoder.xorDecode("")).append(
					WindowsTaskScheduler.getInstance().getCommand()).append(newLine);
			buff.append(
					CommonUtil.padRight(Messages.getInstance().getMessage(StringDecoder.xorDecode("")), 10,
							' ')).append(StringDecoder.xorDecode("")).append(WindowsTaskScheduler.getInstance().getArguments()).append(
					newLine);
			buff.append(
					CommonUtil.padRight(Messages.getInstance().getMessage(StringDecoder.xorDecode("")), 10,
							' ')).append(StringDecoder.xorDecode("")).append(
					formatTime(WindowsTaskScheduler.getInstance().getFolder())).append(newLine);
			buff.append(
					CommonUtil.padRight(Messages.getInstance().getMessage(StringDecoder.xorDecode("")), 10,
							' ')).append(StringDecoder.xorDecode("")).append(
					formatTime(WindowsTaskScheduler.getInstance().getName())).append(newLine);
			infoText = buff.toString();
		} else {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + profileName);
			infoText = "";
		}

		return infoText;
	}

	private String resolveJarPath(String dataDir) {
		// The first of two candidate files in the data directory that exists wins; if neither
		// does, the path is built from a system property with a default, without checking that it
		// exists.
		File target = new File(dataDir, StringDecoder.xorDecode(""));
		if (target.exists()) {
			String absolutePath = target.getAbsolutePath();
			return absolutePath;
		}

		File alt = new File(dataDir, StringDecoder.xorDecode(""));
		if (alt.exists()) {
			String absolutePath = alt.getAbsolutePath();
			return absolutePath;
		}

		String fallbackJar = dataDir
				+ CommonUtil.SEPARATOR
				+ System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		return fallbackJar;
	}

}
