package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class FileLogWriter {
	private static FileLogWriter instance;
	/**
	 * {@value}
	 */
	public static final String logPrefix = "";
	/**
	 * {@value}
	 */
	public static final String fileSuffix = "";
	/**
	 * {@value}
	 */
	public static final String separatorSuffix = "";
	private static final String defaultSuffix = "";

	/**
	 * Maps that contain all the writers for various paths and actions
	 */
	private Hashtable<CacheKey, Writer> writers = new Hashtable<CacheKey, Writer>();
	private long lastCleanupTime = 0;

	/**
	 * Factory method
	 * 
	 * @return
	 */
	public static FileLogWriter getInstance() {
		if (instance == null) {
			instance = new FileLogWriter();
		}

		return instance;
	}

	/**
	 * Private default constructor
	 */
	private FileLogWriter() {
	}

	/**
	 * Returns the log folder for the parameters, or the base log folder when user or backup set is missing.
	 * Returns null when the resulting folder would lie outside the base log folder.
	 */
	private File resolveFolder(String userId, String backupSet, String path) {
		File folder;
		String base = AppConfig.getInstance().getStringValue("", StringDecoder.decode(""));

		if (userId == null || backupSet == null) {
			// This is for a global log
			folder = new File(base);
		} else {
			folder = new File(base, userId + FileUtil.separator + backupSet + FileUtil.separator + path);
			if (!isInside(new File(base, ""), folder)) {
				LoggingFW.log(40000, this, "Log folder is outside of the base log folder: " + folder);
				return null;
			}
		}
		return folder;
	}

	/**
	 * Checks whether the folder lies within the root folder
	 */
	private boolean isInside(File root, File folder) {
		try {
			String rootPath = root.getCanonicalPath();
			String folderPath = folder.getCanonicalPath();
			if (folderPath.equals(rootPath)) {
				return true;
			}
			String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
			return folderPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Opens a buffered writer on a new log file in the folder of the given path
	 */
	private Writer openWriter(int type, String userId, String backupSet, String path, long timestamp) {
		Writer fw;
		File logFile;
		File logFolder;

		logFolder = resolveFolder(userId, backupSet, path);
		if (logFolder == null) {
			return null;
		}
		if (logFolder.exists() || logFolder.mkdirs()) {
			// Okay
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode("") + logFolder);
			return null;
		}

		if (timestamp == 0) {
			timestamp = System.currentTimeMillis();
		}

		logFile = new File(logFolder, timestamp + "" + type + "");
		try {
			fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile), ""));
			LoggingFW.log(10000, this, StringDecoder.decode("") + logFile);
			return fw;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return null;
		}
	}

	/**
	 * Reads a long property from status file
	 * 
	 * @param userId
	 * @param backupSet
	 * @param repository
	 * @param type
	 */
	private long readLongProperty(String userId, String backupSet, String repository, String type, String keyPrefix) {
		FileReader fr;
		Properties p;
		File logFile = getStatusFile(userId, backupSet, repository);

		if (logFile == null || !logFile.exists()) {
			return -1;
		}

		p = new Properties();
		try {
			fr = new FileReader(logFile);
			p.load(fr);
			fr.close();
			return Long.parseLong(p.getProperty(keyPrefix + type, ""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + logFile + StringDecoder.decode("") + e.getMessage());
			// We surpass this error by saying there is no pertinent info. Until next time around
			return -2;
		} catch (NumberFormatException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + logFile + StringDecoder.decode("") + e.getMessage());
			// We surpass this error by saying there is no pertinent info. Until next time around
			return -3;
		}
	}

	/**
	 * Close the writers
	 * 
	 * @param type
	 *            the log type; writers of the negated type are closed too
	 */
	public void closeWriters(int type) {
		Enumeration<CacheKey> e;
		Writer fw;
		CacheKey key;
		List<CacheKey> objectsToRemove = new ArrayList<CacheKey>();

		LoggingFW.log(10000, this, StringDecoder.decode("") + type + StringDecoder.decode(""));
		for (e = writers.keys(); e.hasMoreElements();) {
			key = (CacheKey) e.nextElement();
			if (key.type == type || key.type == (type * -1)) {
				objectsToRemove.add(key);
			}
		}

		for (CacheKey cacheKey : objectsToRemove) {
			fw = writers.get(cacheKey);
			if (fw != null) {
				try {
					fw.close();
					writers.remove(cacheKey);
				} catch (IOException e1) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + type);
				}
			}
		}
		LoggingFW.log(10000, "", StringDecoder.decode("") + writers.size());
	}

	/**
	 * Writes the timestamp string to the proper audit file
	 * 
	 * @param type
	 *            the log type
	 * @param userId
	 *            Must be a valid user
	 * @param backupSet
	 *            Just the name of the backup set i.e not the path
	 * @param path
	 *            Must exactly match the path in the filesystem
	 * @return +1 if everything was okay, a negative value otherwise (-3 if disabled by configuration)
	 */
	public int writeTimestampedLine(int type, String userId, String backupSet, String path, String line, long timestamp) {
		Writer fw;
		CacheKey key;

		if (!isEnabled()) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return -3;
		}
		// Occasionally scan the log file folder and delete expired logs
		scheduleCleanup();

		// An empty path is rejected
		if (path == null || path.length() == 0) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
			return -4;
		}

		if (path.endsWith("") || path.endsWith(StringDecoder.decode(""))) {
			path = path.substring(0, path.length() - 1);
		}

		// See if we already have a writer
		if (timestamp == 0) {
			key = new CacheKey(this, type, path);
		} else {
			// Timestamped entries use the negated type
			key = new CacheKey(this, type * -1, path);
		}

		fw = writers.get(key);
		if (fw == null) {
			// No entry in the writers yet
			// Create the writer

			fw = openWriter(type, userId, backupSet, path, timestamp);
			if (fw == null) {
				return -1;
			}
			LoggingFW.log(10000, "", StringDecoder.decode("") + key.toString());
			writers.put(key, fw);
		} else {
			LoggingFW.log(10000, "", StringDecoder.decode("") + key.toString());
		}

		/*
		 * When a line ends with one of the checked suffixes, its last character is dropped.
		 */
		if (line.endsWith("") || line.endsWith(StringDecoder.decode(""))) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + line);
			line = line.substring(0, line.length() - 1);
		}
		try {
			if (line.length() == 0) {
				// Nothing follows this item, so only the path is written
				LoggingFW.log(10000, this, StringDecoder.decode("") + path + StringDecoder.decode("") + type);
				fw.write(path + "\r\n");
			} else {
				fw.write(path + "" + line + "\r\n");
				LoggingFW.log(10000, this, StringDecoder.decode("") + path + StringDecoder.decode("") + line
						+ StringDecoder.decode("") + type);
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return -2;
		}

		return 1;
	}

	/**
	 * Writes the parameter without a timestamp.
	 * 
	 * @param type
	 *            the log type
	 * @param userId
	 *            Must be a valid user
	 * @param backupSet
	 *            Just the name of the backup set i.e not the path
	 * @param path
	 *            Must exactly match the path in the filesystem
	 * @return +1 if everything was okay, a negative value otherwise (-3 if disabled by configuration)
	 */
	public int writeLine(int type, String userId, String backupSet, String path, String line) {
		return writeTimestampedLine(type, userId, backupSet, path, line, 0);
	}

	/**
	 * Is this feature enabled?
	 * 
	 * @return
	 */
	public boolean isEnabled() {
		AppConfig config;
		config = AppConfig.getInstance();
		return config.getBooleanValue("");
	}

	/**
	 * Returns the status file of the parameter
	 * 
	 * @param userId
	 * @param backupSet
	 * @param repository
	 * @return
	 */
	private File getStatusFile(String userId, String backupSet, String repository) {
		File folder = resolveFolder(userId, backupSet, repository);
		if (folder == null) {
			return null;
		}
		return new File(folder, StringDecoder.decode(""));
	}

	/**
	 * Saves a property related to status of the backup. This routine saves to a status file.
	 * 
	 * @param userId
	 * @param backupSet
	 * @param repository
	 * @param type
	 * @param value
	 * @param keyPrefix
	 * @return
	 */
	public synchronized boolean writeProperty(String userId, String backupSet, String repository, String type, long value, String keyPrefix) {
		FileReader fr;
		OutputStream os;
		File logFile = getStatusFile(userId, backupSet, repository);
		if (logFile == null) {
			return false;
		}

		Properties p = new Properties();
		try {
			if (logFile.exists()) {
				fr = new FileReader(logFile);
				p.load(fr);
				fr.close();
			} else {
				if (!logFile.getParentFile().exists()) {
					if (!logFile.getParentFile().mkdirs()) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + logFile.getParent());
					}
				}
			}

			p.put(keyPrefix + type, value + "");
			os = new FileOutputStream(logFile);
			p.store(os, "");
			os.close();
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + logFile + StringDecoder.decode("") + e.getMessage());
		} catch (NumberFormatException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + logFile + StringDecoder.decode("") + e.getMessage());
		}

		return false;

	}

	/**
	 * Returns list of related audit logs
	 * 
	 * @param userId
	 * @param backupSet
	 * @param repository
	 * @return
	 */
	private List<File> listLogFiles(String userId, String backupSet, String repository, long lastScanTime) {
		File folder;
		String fn;
		List<File> list = new ArrayList<File>();
		FileFilterRules filter;
		File[] files;
		long ts;

		folder = resolveFolder(userId, backupSet, repository);
		if (folder == null || !folder.exists()) {
			return list;
		}

		// Setup a filter
		filter = new FileFilterRules();
		filter.addInclude("");

		files = folder.listFiles(filter);
		for (int i = 0; i < files.length; i++) {
			fn = files[i].getName();
			try {
				ts = FileUtil.parseTimestamp(fn);
				if (ts > lastScanTime) {
					list.add(files[i]);
				}
			} catch (VelroniaException e) {
			}
		}

		return list;
	}

	/**
	 * Appends the distinct lines of all files to the buffer and returns their count
	 */
	private int mergeUniqueLines(List<File> listFiles, StringBuffer sb) {
		FileReader fr;
		LineNumberReader lnr;
		String line;
		String separator = "\r\n";

		Set<String> set = new HashSet<String>();

		if (listFiles.size() == 0) {
			return 0;
		}

		for (File file : listFiles) {
			try {
				fr = new FileReader(file);
				lnr = new LineNumberReader(fr);
				while ((line = lnr.readLine()) != null) {
					set.add(line);
				}
				fr.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
			}
		}

		Iterator<String> iter = set.iterator();
		while (iter.hasNext()) {
			line = iter.next();
			sb.append(line).append(separator);
		}

		return set.size();
	}

	/**
	 * Returns list of files changed/deleted since the last time backup was ran. If backup was ran for the first time, or run long time ago, it returns -1.
	 * In that case, the caller needs to do a full scan.
	 * 
	 * @param userId
	 * @param backupSet
	 * @param repository
	 * @return
	 */
	public int readRecentLines(String userId, String backupSet, String repository, String type, StringBuffer sb) {
		List<File> listFiles;
		long lastScanTime, lastFullScanTime;

		lastFullScanTime = readLongProperty(userId, backupSet, repository, type, "");
		int logValidityInDays = AppConfig.getInstance().getIntValue("", 30);

		/*
		 * If a full scan has never been done or has not been done in the past n days(where n is determined by the configuration) set last scan time to NOW.
		 */
		if (lastFullScanTime <= 0 || lastFullScanTime < (System.currentTimeMillis() - (86400000L * logValidityInDays))) {
			writeProperty(userId, backupSet, repository, type, System.currentTimeMillis(), "");
			return -1;
		}

		lastScanTime = readLongProperty(userId, backupSet, repository, type, "");
		if (lastScanTime <= -1) {
			return -1;
		}
		listFiles = listLogFiles(userId, backupSet, repository, lastScanTime);
		return mergeUniqueLines(listFiles, sb);
	}

	/**
	 * Deletes old log files. Those older than the given number of days
	 * 
	 * @param days
	 *            Number of days
	 * @param f
	 *            A folder/file under whose, old files must be deleted
	 */
	private void deleteOldFiles(int days, File f) {
		File[] files;
		String fn;
		long ts;

		if ((files = f.listFiles()) == null) {
			// If the file is not valid, or there is trouble reading the file(may be due to permission) then get out.
			return;
		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				deleteOldFiles(days, files[i]);
			} else {
				if (files[i].isFile()) {
					fn = files[i].getName();
					if (fn.endsWith("")) {
						try {
							ts = FileUtil.parseTimestamp(fn);
							if (ts > 0) {
								if (ts < (System.currentTimeMillis() - (86400000L * days))) {
									files[i].delete();
								}
							}
						} catch (VelroniaException e) {
							// Ignore
						}
					}
				}
			}
		}
	}

	/**
	 * Starts a background deletion of expired log files, at most once every 5 hours
	 */
	private void scheduleCleanup() {
		Runnable runnable;

		// Must be 1000*60=millis in one minute*60 minutes in an hour*5 hours= run every 5 hours
		if (lastCleanupTime > (System.currentTimeMillis() - (1000 * 60 * 60 * 5))) {
			// No need to run
		} else {
			lastCleanupTime = System.currentTimeMillis();
			runnable = new Runnable() {
				@Override
				public void run() {
					AppConfig config;
					int days;
					// We need all files in the root. The routine below will handle that.
					File folder;
					config = AppConfig.getInstance();
					days = config.getIntValue("", 30);
					days += 10;

					folder = resolveFolder(null, null, null);
					deleteOldFiles(days, folder);
				}
			};
			new Thread(runnable).start();
		}
	}

}
