package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import unnamed.StringDecoder;

public class ServerSideFolderCacheManager {

	public static final String LAT_PREFIX = "LAT_";
	public static final String EMPTY = "";
	public static final String LOG_TAG = "ServerSideFolderCacheManager";

	private static final String CACHE_EXT = ".cache";

	private long lastCleanupTime = 0;

	private static ServerSideFolderCacheManager instance = null;

	// Open cache writers, keyed by variant and path
	private Hashtable<CacheKey, Writer> writers = new Hashtable<CacheKey, Writer>();

	/**
	 * Closes the cache writers of the given variant, both the regular ones and
	 * the ones opened with an explicit time stamp.
	 * 
	 * @param variant
	 *            - Selects which writers to close
	 */
	public void closeWriters(int variant) {

		LoggingFW.log(10000, this, StringDecoder.xorDecode("") + variant + StringDecoder.xorDecode(""));
		// Copy the keys to a List
		List<CacheKey> keys = new ArrayList<CacheKey>();
		for (Enumeration<CacheKey> e = writers.keys(); e.hasMoreElements();) {
			CacheKey key = e.nextElement();
			if (key.variant == variant || key.variant == variant * -1) {
				keys.add(key);
			}
		}

		// Now go through each of the keys (writers) that we copied them and
		// close them
		for (CacheKey key : keys) {
			Writer w = (Writer) writers.get(key);
			if (w == null)
				continue;
			try {
				w.close();
				writers.remove(key);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + variant);
			}
		}
		LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + writers.size());
	}

	/**
	 * Reads the cached lines for a given request that were written after the
	 * last stored time stamp and appends them to the buffer.
	 * 
	 * @param users
	 *            User part of the cache folder
	 * @param id
	 *            ID part of the cache folder
	 * @param selector
	 *            the path whose cached list is read
	 * @param variant
	 *            - Key of the time stamp in the properties file
	 * @return The number of unique lines read, or -1 if no usable cache
	 *         exists. If the stored time stamp is missing or older than the
	 *         configured lifetime, it is reset to the current time.
	 */
	public int readCachedLines(String users, String id, String selector, String variant, StringBuffer sb) {
		// 1. Figure out when the records were saved
		long ts = readTimestamp(users, id, selector, variant, EMPTY);
		int nCacheLifetime = AppConfig.getInstance().getIntValue("", 30);
		if (ts <= 0 || ts < (System.currentTimeMillis() - 86400000L * nCacheLifetime)) {
			saveProperty(users, id, selector, variant, System.currentTimeMillis(), EMPTY);
			return -1;
		}

		// 2. Get the data
		long tsPrev = readTimestamp(users, id, selector, variant, LAT_PREFIX);
		if (tsPrev <= -1)
			return -1;
		List<File> files = listEntriesAfter(users, id, selector, tsPrev);

		// 3. Read the data
		return readUniqueLines(files, sb);
	}

	// private constructor to prevent direct instantiation
	private ServerSideFolderCacheManager() {
	}

	/**
	 * Returns the cache folder for the given users, id and selector, or the
	 * root cache folder if users or id is null.
	 * 
	 * @param users
	 *            User part of the cache folder
	 * @param id
	 *            ID part of the cache folder
	 * @param selector
	 *            the path for which the list of contents is being saved
	 * @return the cache folder
	 */
	private File getCacheDir(String users, String id, String selector) {
		String sPath = AppConfig.getInstance().getStringValue("SSFolderCachePath", StringDecoder.xorDecode(""));

		if (users != null && id != null)
			return new File(sPath, users + CommonUtil.SEPARATOR + id + CommonUtil.SEPARATOR + selector);
		else
			return new File(sPath);
	}

	private Writer openWriter(int variant, String users, String id, String selector, long timestamp) {
		File pathToCache = getCacheDir(users, id, selector);
		if (!pathToCache.exists()) {
			if (!pathToCache.mkdirs()) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + pathToCache);
				return null;
			}
		}

		if (timestamp == 0)
			timestamp = System.currentTimeMillis();
		File f = new File(pathToCache, timestamp + EMPTY + variant + CACHE_EXT);
		try {
			// Create an OutputStream that writes UTF-8 bytes to the Unicode
			// characters that Writers write to it:
			OutputStream out = new FileOutputStream(f);
			Writer writer = new OutputStreamWriter(out, "UTF-8"); //$NON-NLS-1$
			writer = new BufferedWriter((Writer) writer); // Inplement buffering
			LoggingFW.log(10000, this, StringDecoder.xorDecode("") + f);
			return writer;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
		return null;
	}

	/**
	 * Recursively deletes all the cache files in the given directory that are
	 * older than the given number of days
	 * 
	 * @param lifetime
	 *            Number of days after which this item is considered expired
	 * @param dir
	 *            Directory that is scanned for stale files
	 */
	private void deleteStaleFiles(int lifetime, File dir) {
		File[] files = dir.listFiles();

		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				deleteStaleFiles(lifetime, files[i]);
			} else if (files[i].isFile()) {
				String stFile = files[i].getName();
				if (stFile.endsWith(CACHE_EXT)) {
					// Extract the time stamp from the file name
					try {
						long lFileTime = CommonUtil.parseLeadingLong(stFile);
						if (lFileTime > 0 && lFileTime < (System.currentTimeMillis() - 86400000L * lifetime)) {
							files[i].delete();
						}
					} catch (VelroniaException e) {
						// Do nothing, it can be ignored.
					}
				}
			}
		}
	}

	/**
	 * Returns true only if the cache is enabled in the application
	 * configuration
	 */
	public boolean isEnabled() {
		return AppConfig.getInstance().getBooleanValue("ssCacheEnabled");
	}

	/**
	 * Returns the properties file that holds the time stamps of the given
	 * cache folder.
	 */
	private File getPropertiesFile(String users, String id, String selector) {
		return new File(getCacheDir(users, id, selector), StringDecoder.xorDecode(""));
	}

	/**
	 * Writes an entry to the cache using the current time stamp.
	 * 
	 * @return 1 if success<BR>
	 *         -1 if failed to open expected file<BR>
	 *         -2 if could not write to the IO stream<BR>
	 *         -3 if caches are not enabled<BR>
	 *         -4 if empty or null path is passed<BR>
	 */
	public int write(int variant, String users, String id, String selector, String stPath) {
		return writeEntry(variant, users, id, selector, stPath, 0);
	}

	public static ServerSideFolderCacheManager getInstance() {
		if (instance == null)
			instance = new ServerSideFolderCacheManager();
		return instance;
	}

	/**
	 * Writes an entry to the cache. A non-zero time stamp selects a separate
	 * writer whose file is named after that time stamp. Return values are the
	 * same as for {@link #write(int, String, String, String, String)}.
	 */
	public int writeEntry(int variant, String users, String id, String selector, String stPath, long timestamp) {
		if (!isEnabled()) {
			LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
			return -3;
		}

		cleanupIfDue(); // Take this opportunity to delete the stale files

		if (selector == null || selector.length() == 0) {
			LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
			return -4;
		}

		// Hack to fix incorrectly specified paths
		if (selector.endsWith("") || selector.endsWith(StringDecoder.xorDecode(""))) { //$NON-NLS-2$
			selector = selector.substring(0, selector.length() - 1);
		}

		CacheKey key;
		if (0 != timestamp) {
			key = new CacheKey(this, variant * -1, selector);
		} else {
			key = new CacheKey(this, variant, selector);
		}

		Writer writer = writers.get(key);
		if (writer == null) {
			// 1. Open the file first
			writer = openWriter(variant, users, id, selector, timestamp);
			if (writer == null)
				return -1;

			LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + key.toString());

			// 2. After opening the file, save this reference for later use
			writers.put(key, writer);

		} else {
			LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + key.toString());
		}

		// Hack to fix incorrectly specified paths
		if (stPath.endsWith("") || stPath.endsWith(StringDecoder.xorDecode(""))) { //$NON-NLS-2$
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + stPath); //$NON-NLS-1$
			stPath = stPath.substring(0, stPath.length() - 1);
		}

		// 3. Write the data
		try {
			if (stPath.length() == 0) {
				LoggingFW.log(10000, this, StringDecoder.xorDecode("") + selector + StringDecoder.xorDecode("") + variant); //$NON-NLS-1$
				writer.write(selector + "\r\n"); //$NON-NLS-1$
			} else {
				writer.write(selector + EMPTY + stPath + "\r\n"); //$NON-NLS-1$
				LoggingFW.log(10000, this,
						StringDecoder.xorDecode("") + selector + StringDecoder.xorDecode("") + stPath + StringDecoder.xorDecode("") + variant); //$NON-NLS-1$
			}

			return 1;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			return -2;
		}

	}

	/**
	 * Returns list of the cache files of the given folder that were written
	 * after tsPrev.
	 * 
	 * @param users
	 *            User part of the cache folder
	 * @param id
	 *            ID part of the cache folder
	 * @param selector
	 *            the path for which the list of contents is being saved
	 * @return Ready to be read by
	 *         {@link #readUniqueLines(List, StringBuffer)}
	 */
	private List<File> listEntriesAfter(String users, String id, String selector, long tsPrev) {
		File f = getCacheDir(users, id, selector);
		List<File> result = new ArrayList<File>();
		if (!f.exists())
			return result;

		// Get the file
		PatternFileFilter filter = new PatternFileFilter();
		filter.addInclude(CACHE_EXT); // Make sure to include the period
		File[] files = f.listFiles(filter);

		// Go through each and filter out the ones that are not relevant
		for (int i = 0; i < files.length; i++) {
			String fileName = files[i].getName();

			try {
				long lFileTime = CommonUtil.parseLeadingLong(fileName);
				if (lFileTime > tsPrev) {
					result.add(files[i]);
				}
			} catch (VelroniaException e) {
				// Do nothing, it can be ignored.
			}
		}
		return result;
	}

	/**
	 * Stores a meta property (key, value pair) related to the specified path.
	 * 
	 * @param users
	 *            User part of the cache folder
	 * @param id
	 *            ID part of the cache folder
	 * @param selector
	 *            the path for which the list of contents is being saved
	 * @param key
	 *            name of the property
	 * @param value
	 *            value of the property
	 * @param prefix
	 *            A prefix that is put in front of the key
	 * @return true if successful, otherwise false
	 */
	synchronized public boolean saveProperty(String users, String id, String selector, String key, long value, String prefix) {
		File f = getPropertiesFile(users, id, selector);
		Properties props = new Properties();
		try {
			// Read the file first read the properties first
			if (f.exists()) {
				FileReader reader = new FileReader(f);
				props.load(reader);
				reader.close();
			} else // Must be the first time, use the default values
			if (!f.getParentFile().exists()) {
				if (!f.getParentFile().mkdirs()) {
					LoggingFW.log(40000, this, StringDecoder.xorDecode("") + f.getParent());
				}
			}
			props.put(prefix + key, value + EMPTY);
			OutputStream out = new FileOutputStream(f);
			props.store(out, EMPTY);
			out.close();
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + f + StringDecoder.xorDecode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (NumberFormatException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + f + StringDecoder.xorDecode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return false;
	}

	/**
	 * Starts an asynchronous removal of stale cache files, at most once every
	 * five hours
	 */
	private void cleanupIfDue() {
		// Do the cleanup only once in a while to minimize the impact
		if (lastCleanupTime > (System.currentTimeMillis() - 18000000L))
			return;

		lastCleanupTime = System.currentTimeMillis();

		// Delegate the time consuming operation to another
		Runnable cleanup = new Runnable() {
			@Override
			public void run() {

				// Find the cache directory and check for any timed out folders
				int nCacheLifetime = AppConfig.getInstance().getIntValue("SSFolderCacheStaleDays", 30);
				deleteStaleFiles(nCacheLifetime + 10, getCacheDir(null, null, null)); // 10
																						// extra
																						// days
			}
		};
		Thread t = new Thread(cleanup);
		t.start();
	}

	/**
	 * Returns the number of unique lines read. <P>
	 * 
	 * <B>Note:</B> This method only reads the files, should not delete them
	 * yet.
	 * 
	 * @param files
	 *            List of cache files to read
	 * @param sb
	 *            StringBuffer where the unique lines will be appended, each
	 *            followed by a line break
	 */
	private int readUniqueLines(List<File> files, StringBuffer sb) {

		// Collect the lines in a set to drop duplicate paths
		Set<String> lines = new HashSet<String>();
		if (files.size() == 0)
			return 0;

		for (File file : files) {
			try {
				Reader reader;
				reader = new FileReader(file);
				LineNumberReader r = new LineNumberReader(reader);
				String stPath;
				while ((stPath = r.readLine()) != null) {
					lines.add(stPath);
				}

				reader.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + file + StringDecoder.xorDecode("") + e.getMessage());
			}
		}

		// Generate the output string
		for (String line : lines) {
			sb.append(line).append("\r\n");
		}
		return lines.size();
	}

	/**
	 * Reads a time stamp from the property file. Returns -1 if the file does
	 * not exist, -2 if it cannot be read and -3 if the value is not a number.
	 */
	private long readTimestamp(String users, String id, String selector, String key, String prefix) {
		File f = getPropertiesFile(users, id, selector);
		if (!f.exists())
			return -1;

		Properties props = new Properties();
		try {
			FileReader reader = new FileReader(f);
			props.load(reader);
			reader.close();

			long value = Long.parseLong(props.getProperty(prefix + key, ""));
			return value;

		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + f + StringDecoder.xorDecode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return -2;
		} catch (NumberFormatException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + f + StringDecoder.xorDecode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return -3;
		}

	}

}
