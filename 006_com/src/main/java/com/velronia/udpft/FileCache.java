package com.velronia.udpft;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

public class FileCache {
	private static final String EMPTY = "";
	private static FileCache instance = null;
	CacheEntry[] sendEntries;
	CacheEntry[] recvEntries;
	private final String sendLock = new String(unnamed.I.d(""));
	private final String recvLock = new String(unnamed.I.d(""));
	FileProvider resolver;
	private boolean enabled;

	/**
	 * Examines the given list of CacheEntry objects and removes the entries
	 * whose lastUsed time is older than the configured eviction time (30
	 * minutes by default).
	 * 
	 * @param send
	 *            If true, this method will examine entries in the sendEntries
	 *            list. Otherwise, it will look at recvEntries
	 * @return The number of entries removed
	 */
	protected int evictExpired(boolean send) {
		CacheEntry[] e = send ? sendEntries : recvEntries;
		int c = 0;
		int tm = FileUtil.parseInt(System.getProperty(unnamed.I.d(""), unnamed.I.d("")), 30);
		long ref = System.currentTimeMillis() - (60000L * tm);
		for (int i = 0; i < e.length; i++) {
			// Entry hasn't been accessed for one hour: set its lastUsed time
			if (e[i] != null && e[i].lastAccess < System.currentTimeMillis() - 3600000) {
				e[i].lastUsed = System.currentTimeMillis();
				LoggingFW.log(10000, EMPTY, unnamed.I.d("") + e[i].name);
			}
			if (e[i] != null && e[i].lastUsed > 0 && e[i].lastUsed < ref) {
				c++;
				e[i] = null;
			}
		}
		return c;
	}

	/**
	 * Returns a File object that matches the given parameters. This File object
	 * may or may not exist in the file system at the time of function call.
	 * 
	 * @param groupKey
	 *            The group key of the entry.
	 * @param itemKey
	 *            The item key of the entry.
	 * @param filename
	 *            The name of the file associated with the entry.
	 * @see #getFileByIdStamp(int, long, String)
	 */
	public File getFileByKeys(String groupKey, String itemKey, String filename) {
		if (resolver == null) {
			String name = unnamed.I.d("") + groupKey + "" + itemKey + unnamed.I.d("");
			if (!isSingleName(name)) {
				return null;
			}
			File file = new File(TempFileManager.getInstance().getBaseDirectory(), name);
			System.setProperty(unnamed.I.d(""), file.getAbsolutePath());
			file.deleteOnExit();
			return file;
		} else {
			File file = resolver.getFileForUpload(groupKey, itemKey, filename);
			if (file != null && file.getParentFile() != null && !file.getParentFile().exists()) {
				LoggingFW.log(20000, this, unnamed.I.d("") + file.getAbsolutePath());
				file.getParentFile().mkdirs();
			}
			return file;
		}
	}

	private static boolean isSingleName(String name) {
		return name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !name.equals(".") && !name.equals("..")
				&& new File(name).getParent() == null && !new File(name).isAbsolute();
	}

	public FileCache() {
		enabled = true;
		sendEntries = new CacheEntry[Short.MAX_VALUE];
		recvEntries = new CacheEntry[Short.MAX_VALUE];
	}

	/**
	 * Indicates if the cache is enabled.
	 * 
	 * @return true if cache is enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Add the given entry to the send list.
	 * 
	 * @return The index that corresponds to this entry, or -2 if the cache is
	 *         disabled or full.
	 */
	private int addSendEntry(CacheEntry entry) {
		if (!enabled) {
			return -2;
		}
		synchronized (sendLock) {
			for (int i = 0; i < sendEntries.length; i++) {
				if (sendEntries[i] == null) {
					sendEntries[i] = entry;
					if (LoggingFW.isDebugEnabled(EMPTY)) {
						LoggingFW.log(10000, EMPTY, unnamed.I.d("") + i + unnamed.I.d(""));
					}
					return i;
				}
			}
		}
		return -2;
	}

	/**
	 * This is a function where an object implementing the FileProvider
	 * interface can be set.
	 * 
	 * @param resolver
	 *            An object implementing the FileProvider interface.
	 */
	public void setResolver(FileProvider resolver) {
		this.resolver = resolver;
	}

	public static FileCache getInstance() {
		if (instance == null) {
			instance = new FileCache();
		}
		return instance;
	}

	/**
	 * Returns the send entry at the given index and updates its lastAccess
	 * time.
	 */
	public CacheEntry getSendEntry(short index) {
		if (index < 0) {
			return null;
		}
		CacheEntry f = sendEntries[index];
		if (f != null) {
			f.lastAccess = System.currentTimeMillis();
		}
		return f;
	}

	/**
	 * Registers a receive entry in the cache and opens its file.
	 * 
	 * @param entry
	 *            A CacheEntry object that corresponds to a file being received
	 *            from a remote host.
	 * @return The index of the entry, -3 if no file matches it.
	 * @see #storeSendEntry(CacheEntry)
	 */
	public int registerRecv(CacheEntry entry) {
		File f = getFileByKeyOrDefault(entry.groupKey, entry.itemKey, entry.name);
		if (f == null) {
			LoggingFW.log(30000, this, unnamed.I.d("") + entry.groupKey + unnamed.I.d("") + entry.name);
			return -3;
		} else if (!f.exists()) {
			LoggingFW.log(40000, this, unnamed.I.d("") + entry.name);
		}
		int evicted = evictExpired(false);
		if (evicted > 0) {
			LoggingFW.log(20000, this, evicted + unnamed.I.d(""));
		}
		entry.openFile(f);
		int index = addRecvEntry(entry);
		LoggingFW.log(20000, this, unnamed.I.d("") + f.getName() + unnamed.I.d("") + index);
		return index;
	}

	/**
	 * Returns a text that summarizes the cache.
	 */
	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		int sc = 0, rc = 0;

		for (CacheEntry se : sendEntries)
			if (se != null)
				sc++;

		for (CacheEntry re : recvEntries)
			if (re != null)
				rc++;

		b.append(unnamed.I.d("")).append(sc).append(unnamed.I.d("")).append(rc);
		return b.toString();
	}

	/**
	 * Stores an entry representing the file to be transmitted. An existing
	 * file for the entry is deleted.
	 * 
	 * @param entry
	 *            A CacheEntry object that corresponds to a file to be sent to a
	 *            remote host.
	 * @return The index of the entry, -3 if no file matches it.
	 * @see #registerRecv(CacheEntry)
	 */
	public int storeSendEntry(CacheEntry entry) {
		File p, f;

		if (entry.groupKey != null && entry.itemKey != null) {
			p = f = getFileByKeys(entry.groupKey, entry.itemKey, entry.name);
		} else {
			p = f = getFileByIdStamp(entry.ownerId, entry.ownerStamp, entry.name);
		}

		if (f == null) {
			if (LoggingFW.isDebugEnabled(EMPTY)) {
				if (entry.groupKey != null && entry.itemKey != null) {
					LoggingFW.log(10000, EMPTY, unnamed.I.d("") + entry.groupKey + unnamed.I.d("") + entry.name);
				} else {
					LoggingFW.log(10000, EMPTY, unnamed.I.d("") + entry.ownerId + unnamed.I.d("") + entry.ownerStamp);
				}
			}
			return -3;
		}

		if (p.exists()) {
			LoggingFW.log(20000, this, unnamed.I.d("") + p.getAbsolutePath());
			p.delete();
		}

		int evicted = evictExpired(true);
		if (evicted > 0) {
			LoggingFW.log(20000, this, evicted + unnamed.I.d(""));
		}
		int index = addSendEntry(entry);

		LoggingFW.log(20000, this, unnamed.I.d("") + p.getName() + unnamed.I.d("") + index);
		return index;
	}

	/**
	 * Returns the receive entry at the given index and updates its lastAccess
	 * time.
	 */
	public CacheEntry getRecvEntry(short index) {
		if (index < 0) {
			return null;
		}
		CacheEntry f = recvEntries[index];
		if (f != null) {
			f.lastAccess = System.currentTimeMillis();
		}
		return f;
	}

	/**
	 * Returns a File object that matches the given parameters. This File object
	 * may or may not exist when this function is called.
	 * 
	 * @param id
	 *            The owner id of the entry.
	 * @param stamp
	 *            The owner stamp of the entry.
	 * @param filename
	 *            The name of the file associated with the entry.
	 * @see #getFileByKeys(String, String, String)
	 */
	public File getFileByIdStamp(int id, long stamp, String filename) {
		if (resolver == null) {
			File file = new File(TempFileManager.getInstance().getBaseDirectory(), unnamed.I.d("") + id + "" + stamp + unnamed.I.d(""));
			System.setProperty(unnamed.I.d(""), file.getAbsolutePath());
			file.deleteOnExit();
			return file;
		} else {
			File file = resolver.getFileBySize(id, stamp, filename);
			if (file != null && file.getParentFile() != null && !file.getParentFile().exists()) {
				LoggingFW.log(20000, this, unnamed.I.d("") + file.getAbsolutePath());
				file.getParentFile().mkdirs();
			}
			return file;
		}
	}

	/**
	 * Updates the lastUsed value of the CacheEntry object identified by the
	 * given index.
	 * 
	 * @param index
	 *            The CacheEntry object to be touched
	 */
	public void touchSendEntry(short index) {
		try {
			sendEntries[index].lastUsed = System.currentTimeMillis();
		} catch (Exception ex) {
			LoggingFW.log(40000, this, unnamed.I.d("") + ex.getMessage());
		}
	}

	/**
	 * Returns the File for the given keys from the resolver. Without a
	 * resolver, a file named by a system property is returned.
	 */
	public File getFileByKeyOrDefault(String groupKey, String itemKey, String filename) {
		if (resolver == null) {
			if (groupKey.equals(unnamed.I.d(""))) {
				return null;
			}
			String fn = System.getProperty(unnamed.I.d(""), unnamed.I.d(""));
			return new File(unnamed.I.d(""), fn);
		} else {
			return resolver.getFileForDownload(groupKey, itemKey, filename);
		}
	}

	/**
	 * Enables or disables this FileCache object.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Updates the lastUsed value of the CacheEntry object identified by the
	 * given index.
	 * 
	 * @param index
	 *            The CacheEntry object to be touched
	 */
	public void touchRecvEntry(short index) {
		try {
			recvEntries[index].lastUsed = System.currentTimeMillis();
		} catch (Exception ex) {
			LoggingFW.log(40000, this, unnamed.I.d("") + ex.getMessage());
		}
	}

	int addRecvEntry(CacheEntry entry) {
		if (!enabled) {
			return -2;
		}
	
		synchronized (recvLock) {
			for (int i = 0; i < recvEntries.length; i++) {
				if (recvEntries[i] == null) {
					if (LoggingFW.isDebugEnabled(EMPTY)) {
						LoggingFW.log(10000, EMPTY, unnamed.I.d("") + i + unnamed.I.d(""));
					}
					recvEntries[i] = entry;
					return i;
				}
			}
		}
		return -2;
	}
}
