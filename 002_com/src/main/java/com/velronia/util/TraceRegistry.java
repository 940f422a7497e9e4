/*
 * Stores timestamped entries, each optionally with the stack at the time it was added, under
 * generated keys that addEntry returns and removeEntry takes. buildReport lists the entries older
 * than a given age, along with totals, and getReport applies an age of one minute.
 */
package com.velronia.util;

import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Keeps registered entries with their creation time and reports the old ones.
 */
public class TraceRegistry {

	private Hashtable<String, TraceEntry> entries = new Hashtable<String, TraceEntry>(599);
	private static TraceRegistry instance = null;

	private static class TraceEntry {
		private String stack, info;
		private long timestamp;
	};

	public static TraceRegistry getInstance(){
		if (instance == null)
			instance = new TraceRegistry();
		return instance;
	}

	private TraceRegistry() {
	}

	public void removeEntry(String id) {
		if (id == null)
			return;
		entries.remove(id);
	}

	/**
	 * Build a report of the entries older than one minute.
	 */
	public String getReport(){
		return buildReport(60000);
	}
	
	/**
	 * A null info stores nothing and returns an empty key. The key joins the timestamp and a
	 * random number as text, so time 5000 and number 42 give "500042".
	 */
	public String addEntry(String info, boolean includeStackTrace) {
		if (info == null)
			return "";
		TraceEntry te = new TraceEntry();
		// The new Throwable captures the stack of whoever called addEntry, at the moment of the
		// call.
		if (includeStackTrace)
			te.stack = FileUtils.stackTraceOf(new Throwable());
		te.info = info;
		te.timestamp = System.currentTimeMillis();
		String key = te.timestamp + "" + FileUtils.randomInt(0, 100000);
		entries.put(key, te);
		return key;
	}

	public String buildReport(long millis){
		
		StringBuffer buf = new StringBuffer(1024);
		
		int total=0, old=0;
		
		Enumeration all = entries.elements();
		String newLine = "\r\n";
		
		buf.append(StringDecoder.decode("") + millis + StringDecoder.decode("") + newLine);
		buf.append(StringDecoder.decode("") + newLine);
		
		long now = System.currentTimeMillis();

		// Hashtable enumeration follows no time order, so old entries are numbered in table order.
		while(all.hasMoreElements()){
			total++;
			TraceEntry te = (TraceEntry)all.nextElement();

			// The comparison is strict. With now at 100000 and millis at 60000, an entry at 30000
			// is listed and an entry at exactly 40000 is not.
			if (te.timestamp < now - millis){
				old++;
				buf.append(StringDecoder.decode("") + old + StringDecoder.decode("") + newLine);
				buf.append(StringDecoder.decode("") + te.info.toString() + newLine);
				buf.append(StringDecoder.decode("") + FileUtils.formatDate(te.timestamp) + newLine);
				buf.append(StringDecoder.decode("") + (te.stack == null ? "" : te.stack)  + newLine);
				buf.append(newLine);
			}
		}
		
		buf.append(newLine + StringDecoder.decode("")); 
		buf.append(newLine + StringDecoder.decode("") + total);
		buf.append(newLine + StringDecoder.decode("") + old);
		buf.append(newLine + StringDecoder.decode("") + FileUtils.formatDate(now));

		return buf.toString();
	}

	
}
