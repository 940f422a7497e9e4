/*
 * Keeps a per-user, per-day activity log in a directory under the data directory: appendLogLine
 * writes one line to today's file, and loadEntries walks day by day from a start date, handing
 * each existing file to readEntries, which turns lines into LogEntry objects through parseEntry.
 * getLogFile builds each day's file name, and readEntries only reads a file once parseDate gets a
 * nonzero date back out of that name, so the two must agree on the name layout. filterByDate
 * narrows a loaded list to one calendar day, and deleteOldFiles prunes the directory by file age
 * on a separate thread. The class holds no state of its own; each call goes back to the file
 * system.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class ActivityLogManager {
	private static final String BLANK = "";
	public static final String EMPTY = "";

	/**
	 * Returns a new list with only the entries whose timestamp falls on the same day as timestamp,
	 * comparing the day starts from CommonUtil.toDayStart; the input list is left as is. Every
	 * entry is logged at level 10000, whether kept or not.
	 */
	public List<LogEntry> filterByDate(List<LogEntry> all, long timestamp) {
		List<LogEntry> relevant = new ArrayList<LogEntry>();
		Iterator<LogEntry> iter = all.iterator();
		while (iter.hasNext()) {
			LogEntry entry = iter.next();
			if (CommonUtil.toDayStart(entry.getTimestamp()).equals(CommonUtil.toDayStart(timestamp))) {
				LoggingFW.log(10000, StringDecoder.xorDecode(""),
						StringDecoder.xorDecode("") + CommonUtil.formatTimestamp(timestamp));
				relevant.add(entry);
			} else {
				LoggingFW.log(10000, StringDecoder.xorDecode(""),
						StringDecoder.xorDecode("") + CommonUtil.formatTimestamp(entry.getTimestamp()));
			}
		}
		return relevant;
	}

	/**
	 * Returns at once; the deletion runs on a new thread, so callers can't tell when it ends or
	 * whether any delete failed.
	 */
	public void deleteOldFiles(final int days) {
		Runnable cleaner = new Runnable() {

			@Override
			public void run() {
				File[] allFiles = getLogDirectory().listFiles(new FileFilter() {

					@Override
					public boolean accept(File pathname) {
						// 86400000 is milliseconds per day, and the long literal keeps the product
						// from overflowing int; with days = 7 a file is picked once its last
						// change is more than 604800000 ms old.
						if (pathname.lastModified() < System.currentTimeMillis() - 86400000L * days) {
							return true;
						} else {
							return false;
						}
					}
				});

				// listFiles returns null when the directory can't be listed, and then nothing is
				// deleted.
				if (allFiles == null) {
					return;
				}

				for (File f : allFiles) {
					f.delete();
				}
			}
		};

		new Thread(cleaner).start();
	}

	/**
	 * Lines with fewer than five tokens give null, which readEntries skips; -1 is the fallback
	 * handed to the parse helpers for each field.
	 */
	private LogEntry parseEntry(String line) {
		TokenHolder fields = new TokenHolder(line, EMPTY);
		if (fields.getTokenCount() < 5) {
			return null;
		}

		LogEntry entry = new LogEntry();
		entry.year = CommonUtil.parseIntOr(fields.getTokenAt(0), -1);
		entry.month = CommonUtil.parseIntOr(fields.getTokenAt(1), -1);
		entry.day = CommonUtil.parseIntOr(fields.getTokenAt(2), -1);
		entry.minElapsed = CommonUtil.parseLongOr(fields.getTokenAt(3), -1);
		entry.maxElapsed = CommonUtil.parseLongOr(fields.getTokenAt(4), -1);

		return entry;
	}

	public List<LogEntry> loadEntries(long fromDate, String userId) {
		ArrayList<LogEntry> ret = new ArrayList<LogEntry>();

		// One step per day from fromDate up to the current time, so a start two and a half days
		// ago visits three files; a start in the future gives an empty list.
		for (long rdate = fromDate; rdate <= System.currentTimeMillis(); rdate += 86400000L) {
			File file = getLogFile(userId, rdate);
			if (!file.exists()) {
				continue;
			}

			readEntries(file, ret);
		}
		return ret;
	}

	/**
	 * Helper method. It builds a log line using the currently initialized values
	 * 
	 * @return Text string representing a log line
	 */
	private String buildLogLine() {
		// Anonymous mode keeps only the user id and current time; the other branch adds host name,
		// server name and session key.
		if (RetentionHelper.getInstance().isAnonymous()) {
			return RetentionHelper.getInstance().getUserId() + BLANK + System.currentTimeMillis() + BLANK + BLANK + BLANK + BLANK
					+ BLANK + BLANK;
		} else {
			return RetentionHelper.getInstance().getUserId() + BLANK + System.currentTimeMillis() + BLANK
					+ RetentionHelper.getInstance().getHostName() + BLANK + RetentionHelper.getInstance().getServerName() + BLANK
					+ RetentionHelper.getInstance().getSessionKey();
		}
	}

	/**
	 * This parses a file name and extracts the date for which the file is created for.
	 * 
	 * @param fileName
	 *          Name of the log file
	 * @return the date in milliseconds, or 0 if it cannot be extracted
	 */
	public long parseDate(String fileName) {
		int length = 9 + BLANK.length();
		if (fileName == null) {
			return 0;
		}
		if (fileName.length() < length) {
			return 0;
		}

		int stIndex = fileName.lastIndexOf(BLANK);
		if (stIndex == -1) {
			return 0;
		}
		stIndex += 1;
		fileName = fileName.substring(stIndex, stIndex + 8);
		try {
			return CommonUtil.parseDate(fileName).getTime();
		} catch (InvalidInputException e) {
			return 0;
		}
	}

	public File getLogDirectory() {
		File entriesDir = new File(DataDirManager.getInstance().getDataDir(), StringDecoder.xorDecode(""));
		if (!entriesDir.exists()) {
			entriesDir.mkdirs();
		}
		return entriesDir;
	}

	public File getLogFile(String userId, long timestamp) {
		File entriesDir = getLogDirectory();
		String dateText = CommonUtil.formatDate(new Date(timestamp));
		File target = new File(entriesDir, userId + BLANK + dateText + BLANK);
		return target;
	}

	/**
	 * Append a log string into the log file. One log file is maintained for each day.
	 * 
	 */
	public void appendLogLine() {
		File file = getLogFile(RetentionHelper.getInstance().getLogPrefix(), System.currentTimeMillis());

		try {
			// The true flag appends, so several calls on the same day add lines to one file.
			FileOutputStream fos = new FileOutputStream(file, true);
			PrintWriter pw = new PrintWriter(fos);

			pw.println(buildLogLine());

			pw.close();
			fos.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					StringDecoder.xorDecode("") + e.getMessage());
		}
	}

	public int readEntries(File sourceFile, List<LogEntry> target) {
		// Returns how many entries were added; a name that parseDate maps to 0 skips the file
		// without opening it.
		int ret = 0;
		long stamp = parseDate(sourceFile.getName());
		if (stamp == 0) {
			return ret;
		}

		String line = null;
		try {
			FileReader freader = new FileReader(sourceFile);
			LineNumberReader reader = new LineNumberReader(freader);
			LogEntry entry;
			while ((line = reader.readLine()) != null) {
				entry = parseEntry(line);
				if (entry == null) {
					continue;
				}

				ret++;
				target.add(entry);
			}
			reader.close();
		} catch (IOException e) {
			LoggingFW.log(30000, this,
					StringDecoder.xorDecode("") + sourceFile
							+ StringDecoder.xorDecode("") + e.getMessage());
		}
		return ret;
	}
}
