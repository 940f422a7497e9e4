package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileContentCache {
	public static final String cacheFileName = unnamed.G.L("");

	public static String cacheDirectory = null;
	public static boolean useExternalCache = true;

	public static final long LARGE_FILE_THRESHOLD = 1024l * 1024l * 10; // 10MB



	private File getCacheFile(File file) {

		if (cacheDirectory == null) {
			File cacheFile = new File(file.getParentFile(), cacheFileName);
			return cacheFile;
		}

		// Cache directory available - calculate file name
		String prefix = file.getParent();
		prefix = sanitizeName(prefix);
		File cacheFile = new File(cacheDirectory, prefix + cacheFileName);
		if (!cacheFile.getParentFile().exists()) {
			cacheFile.getParentFile().mkdirs();
		}
		return cacheFile;
	}

	private String lookupCachedChecksum(File cacheIndexFile, File file, Map<String, SyncRecord> cacheIndex) {

		try {
			FileReader fileReader = new FileReader(cacheIndexFile);
			LineNumberReader lineReader = new LineNumberReader(fileReader);

			String line;
			SyncRecord record = new SyncRecord();

			String targetName = file.getName();
			long targetSize = file.length();
			long targetDate = file.lastModified();
			String cachedChecksum = null;

			while ((line = lineReader.readLine()) != null) {
				if (!record.parseLine(line)) {
					continue;
				}

				// Maintain in-memory copy of the cache index
				cacheIndex.put(record.getHash(), record);

				// Have we found our record in cache file yet ?
				if (record.getHash().equals(targetName)) {
					if (record.getModified() == targetDate && record.getSize() == targetSize) {
						cachedChecksum = record.getLabel();
						break;
					}
				}
			}
			lineReader.close();
			fileReader.close();

			return cachedChecksum;

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return null;
		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.G.L("") + 
				file);
			// Return null so the caller should generate a new hash again
			return null;
		}
	}

	private void saveCacheIndex(Map<String, SyncRecord> cacheIndex, File cacheIndexFile, File directory) {

		try {
			Collection<SyncRecord> allRecords = cacheIndex.values();
			PrintWriter out = new PrintWriter(cacheIndexFile);
			for (Iterator<SyncRecord> i = allRecords.iterator(); i.hasNext();) {
				SyncRecord r = i.next();
				File targetFile = new File(directory, r.getHash());

				// Is the file still exists and still is the same date &
				// size
				if (!targetFile.exists() || targetFile.length() != r.getSize()
						|| targetFile.lastModified() != r.getModified()) {
					// File was removed or modified - so dont bother
					// writing to cacheindex
					continue;
				}

				// File exists with the same date and size - so save
				// this record
				out.println(r.serialize());
			}
			out.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	private String sanitizeName(String path) {
		char[] letters = path.toCharArray();

		char separator = FileUtil.FILE_SEPARATOR.charAt(0);
		char newSeparator = '~';

		for (int i = 0; i < letters.length; i++) {
			if (letters[i] == separator) {
				letters[i] = newSeparator;
			}
			if (letters[i] == ':') {
				letters[i] = newSeparator;
			}
		}
		return new String(letters);
	}


	/***
	 * Reads file and returns its hash value. For large files the hash is taken from or
	 * stored in the cache index
	 * 
	 * @param file
	 * @return
	 */
	public String readFileCached(File file) {

		if (file == null || !file.exists()) {
			return null;
		}

		try {

			// Is the cache mechanism turned off
			if (!useExternalCache || file.length() < LARGE_FILE_THRESHOLD) {
				return HashUtil.hashFileWithLog(file);
			}

			// Get file bundle that hosts checksum for this file
			File cacheIndexFile = getCacheFile(file);

			// Load the cache index in memory so values can be written back to it later
			String cachedChecksum = null;
			Map<String, SyncRecord> cacheIndex = new HashMap<String, SyncRecord>();
			if (cacheIndexFile.exists()) {
				cachedChecksum = lookupCachedChecksum(cacheIndexFile, file, cacheIndex);
			}

			// Return the cached checksum if one was found
			if (cachedChecksum != null) {
				return cachedChecksum;
			}

			// This file does not exists in cache.
			// Let's create hash for this file and save it in cache
			String checksum = HashUtil.hashFileWithLog(file);

			SyncRecord record = new SyncRecord();
			record.setHash(file.getName());
			record.setSize(file.length());
			record.setModified(file.lastModified());
			record.setLabel(checksum);
			record.setCreated(System.currentTimeMillis());

			// Maintain in-memory copy of the cache index
			cacheIndex.put(record.getHash(), record);

			// Save the record
			// This synchronization will avoid multiple client sessions to use the same
			// cacheIndexFile to write to disk
			synchronized(cacheIndexFile.getAbsolutePath().intern()) {
				// Save the in-memory copy of the cache-index back to disk unless this
				// location is excluded
				if (!OsDetector.isCategoryZero()
						|| (file.getParentFile() != null && 
								file.getParentFile().getAbsolutePath().toLowerCase().indexOf(unnamed.G.L("")) == -1)
						) {
					saveCacheIndex(cacheIndex, cacheIndexFile, file.getParentFile());
				}
			}

			// Return newly generated checksum for this file
			return checksum;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + file + unnamed.G.L("") +
				e.getMessage());
		}
		return null;
	}

	public void cacheFileContent(File file, String checksum) {
		if (!useExternalCache || file.length() < LARGE_FILE_THRESHOLD) {
			return;
		}

		File directory = file.getParentFile();

		// Get file bundle that hosts checksum for this file
		File cacheIndexFile = new File(directory, cacheFileName);

		// Load the cache index in memory so values can be written back to it later
		Map<String, SyncRecord> cacheIndex = new HashMap<String, SyncRecord>();
		if (cacheIndexFile.exists()) {
			this.lookupCachedChecksum(cacheIndexFile, file, cacheIndex);
		}

		// Update the value in the map and write all values to disk
		SyncRecord record = new SyncRecord();
		record.setHash(file.getName());
		record.setSize(file.length());
		record.setModified(file.lastModified());
		record.setLabel(checksum);
		record.setCreated(System.currentTimeMillis());

		// Maintain in-memory copy of the cache index
		cacheIndex.put(record.getHash(), record);

		// Save the record
		// This synchronization will avoid multiple client sessions to use the same
		// cacheIndexFile to write to disk
		synchronized(directory.getAbsolutePath().intern()) {
			// Save the in-memory copy of the cache-index back to disk
			this.saveCacheIndex(cacheIndex, cacheIndexFile, directory);
		}
	}
}
