package com.velronia.commons.util;

import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Use this class to keep track of traces. A trace can be as simple as host-name that we care
 * about because we want to know where a thread originated from. Or a stack-trace or simple message.
 *
 */


public class TraceRegistry {

	private static TraceRegistry instance = null;
	
	private Hashtable<String, Entry> entries = new Hashtable<String, Entry>(599);
	
	public static TraceRegistry getInstance() {
		if (instance == null) {
			instance = new TraceRegistry();
		}
		
		return instance;
	}
	
	private TraceRegistry() {
		
	}
	
	private static class Entry {
		private String description;
		private long time;
		private String stack;
	}

	/**
	 * 
	 * @param description
	 * @param includeStackTrace
	 * @return token ID that can later be used to cancel the registered item
	 */
	public String register(String description, boolean includeStackTrace) {
		if (description == null) {
			return "";
		}

		Entry e = new Entry();
		
		if (includeStackTrace) {
			e.stack = IoUtil.stackTraceOf(new Throwable());
		}

		e.description = description;
		e.time = System.currentTimeMillis();
		
		String token = e.time + "" + IoUtil.randomInt(0, 100000);
		entries.put(token, e);
		
		return token;
	}
	
	public void unregister(String token) {
		if (token == null) {
			return;
		}
		
		entries.remove(token);
	}
	
	/**
	 * Dumps entries older than one minute.
	 * 
	 * @see #dumpEntriesOlderThan(long)
	 */
	public String dumpStaleEntries() {
		return dumpEntriesOlderThan(1 * 60 * 1000);
	}
	
	
	public String dumpEntriesOlderThan(long age) {
		StringBuffer str = new StringBuffer(1024);
		Enumeration<Entry> en = entries.elements();
		String newLine = "\r\n";
		
		int cntTotal = 0;
		int cntExpired = 0;
		
		str.append(StringDecoder.decode("") + age + StringDecoder.decode("") + newLine);
		str.append(StringDecoder.decode("")).append(newLine);
		
		long now = System.currentTimeMillis();
		while (en.hasMoreElements()) {
			Entry e = en.nextElement();
			cntTotal += 1;
			if (e.time < now - age) {
				cntExpired += 1;
				
				str.append(StringDecoder.decode("") + cntExpired + StringDecoder.decode("") + newLine);
				str.append(StringDecoder.decode("") + e.description.toString() + newLine);
				str.append(StringDecoder.decode("") + IoUtil.formatTime(e.time) + newLine);
				str.append(StringDecoder.decode("") + (e.stack == null ? "" : e.stack) + newLine);
				str.append(newLine);
			}
		}
		
		str.append(newLine).append(StringDecoder.decode(""));
		str.append(newLine).append(StringDecoder.decode(""))
			.append(cntTotal);

		str.append(newLine).append(StringDecoder.decode(""))
			.append(cntExpired);
		
		str.append(newLine).append(StringDecoder.decode(""))
			.append(IoUtil.formatTime(now));
		
		return str.toString();
	}
	
}
