/*
 * Keeps a process-wide table of hex message digests, persisted one entry per line to a file under
 * the configuration path. The single instance is created on the first getInstance call and loads
 * the file at once. remember, forget and contains hash the given bytes with
 * Hashes.digestWithDefault and work on the table, and save writes the table back and hands the
 * file to the cluster manager. Loading keeps only entries whose ruleId falls within the last 180
 * days.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Hashes;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * <p>Cache of message digests, kept in a file in the configuration folder.
 * Entries older than 180 days are dropped when the file is loaded.
 */
public class RecentMessageCache {

	private static RecentMessageCache instance = null;
	/**
	 * Keyed by each RuleEntry's ruleText; load swaps in a new table rather than editing this one.
	 */
	private Hashtable<String, RuleEntry> entries;

	/**
	 * 
	 * @param bytes
	 */
	public void remember(byte[] bytes) {
		// A digest that is already known keeps its first entry untouched.
		if (contains(bytes)) return;
		String str = Hashes.toHex(Hashes.digestWithDefault(bytes));		
		try {
			// The entry text is the current time in milliseconds followed by the hex digest; if
			// RuleEntry rejects it with InvalidInputException, the failure is logged and nothing
			// is stored.
			RuleEntry r = new RuleEntry(System.currentTimeMillis() + "" + str);
			entries.put(r.ruleText, r);
		} catch (InvalidInputException e) {			
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}
	}

	/**
	 * 
	 * @param bytes
	 * @return true if an entry was removed
	 */
	public boolean forget(byte[] bytes) {
		if (contains(bytes)) {
			String str = Hashes.toHex(Hashes.digestWithDefault(bytes));		
			try {
				RuleEntry r = new RuleEntry(System.currentTimeMillis() + "" + str);
				// Returns true only when a key equal to the new entry's ruleText was present and
				// removed.
				if (entries.remove(r.ruleText)!=null) return true;
			} catch (Throwable e) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
			}
		}
		return false;
	}

	private final String cacheFilePath = AppConfig.getConfigPath() + StringDecoder.decode("");
	
	/**
	 * 
	 * @throws IOException
	 */
	public void save() throws IOException {
		File file = new File(cacheFilePath);
		PrintWriter w = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file)));
		
		for (Enumeration<RuleEntry> extract = entries.elements(); extract.hasMoreElements();) {
			RuleEntry r = extract.nextElement();
			// Null entries are skipped; each other entry is written in its toString form, one per
			// line.
			if (r==null) continue;
			w.println(r.toString());
		}
		// Closing flushes the buffered stream before the file is propagated to the cluster.
		w.close();
		// Hand the saved file to the cluster
		ClusterManager.getInstance().propagateFile(AppConfig.getConfigPath() + file.getName(), 27, true);
	}
	
	/**
	 * 
	 * @throws IOException
	 */
	public void load() throws IOException {
		File file = new File(cacheFilePath);
		if (!file.exists()) return;
		
		FileReader inStream = new FileReader(file);
		LineNumberReader lineRdr = new LineNumberReader(new BufferedReader(inStream));
		String str = null;
		Hashtable<String, RuleEntry> temp = new Hashtable<String, RuleEntry>();
		while ((str=lineRdr.readLine())!=null) {
			// Retain only the messages that are newer than 180 days
			try {
				RuleEntry r = new RuleEntry(str);
				// 15552000000 ms is 180 days (180 × 86,400,000), so an entry stamped 181 days ago
				// is dropped and one from 179 days ago is kept.
				if (r.ruleId > System.currentTimeMillis()-15552000000L) temp.put(r.ruleText, r);
			} catch (InvalidInputException e) {
				// Ignore
			}
		}
		inStream.close();
		lineRdr.close();
		// The table is replaced only after the whole file is read, so an IOException partway
		// through leaves the previous entries in place.
		entries = temp;
	}
	
	public boolean contains(byte[] bytes) {
		String str = Hashes.toHex(Hashes.digestWithDefault(bytes));
		LoggingFW.log(10000, this, StringDecoder.decode("") + str);		
		if (entries.get(str)!=null) return true;
		return false;
	}
	
	public static RecentMessageCache getInstance() {
		// Created lazily on first use, which also triggers the load from disk.
		if (instance==null) instance = new RecentMessageCache();
		return instance;
	}
	
	/**
	 * Default constructor.
	 */
	private RecentMessageCache() {
		// The table exists before load runs, so an empty cache is still usable when the file is
		// missing or cannot be read.
		entries = new Hashtable<String, RuleEntry>(499);
		try {
			load();
		} catch (IOException e) {
			LoggingFW.log(40000, this,StringDecoder.decode("") + e.getMessage());			
		}
	}
}
