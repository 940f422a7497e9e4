package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Use this class to track requests for a certain operations (for example, login hits, or call to a 
 * certain operation) and stop those once certain limits are exceeded.
 *
 */
public class RequestLimiter {
	
	public static final byte TYPE_1 = 1;
	public static final byte TYPE_2 = 2;
	public static final byte TYPE_3 = 3;
	public static final byte TYPE_4 = 4;
	public static final byte TYPE_5 = 5;
	

	private static RequestLimiter instance = null;
	private Hashtable<String, Entry> entries = new Hashtable<String, Entry>();
	
	long lastPurgeTime = 0;
	private Registry2 listener;
	

	private static class Entry {
		long createdTime;
		long lastHit;
		
		int count;
		
		Entry() {
			createdTime =  System.currentTimeMillis();
			lastHit = createdTime;
			count = 0;
		}
		
		@Override
		public String toString() {
			StringBuffer b = new StringBuffer();
			b.append(createdTime);
			b.append("");
			b.append(lastHit);
			b.append("");
			b.append(count);
			
			return b.toString();
		}
	}
	
	private RequestLimiter() {
		
	}
	
	/**
	 * Singleton factory maintaining a single instance of this class.
	 */
	public static RequestLimiter getInstance() {
		if (instance == null) {
			instance = new RequestLimiter();
		}
		
		instance.purgeIfDue();
		
		return instance;
	}

	/**
	 * Records a hit for the given id unless it is exempt, notifying the listener if one is set.
	 * 
	 * @param typeCode one of the TYPE_XXX constants such as TYPE_1.
	 * @return the updated hit count, or 0 if the id is exempt
	 * @see ExemptionList
	 */
	private int recordHit(String id, String ip, String typeName, byte typeCode) {
		if (ExemptionList.getInstance().isExempt(id)) {
			if (listener != null) {
				listener.register(id, ip, typeName, 0, typeCode);
			}
			return 0;
		}
		
		String key = makeKey(id, typeCode);
		Entry e = entries.get(key);
		if (e == null) {
			e = new Entry();
			entries.put(key, e);
		}
		
		e.lastHit = System.currentTimeMillis();
		e.count += 1;
		
		// We give a heads-up to the applicable registry if there is one
		//
		if (listener != null) {
			listener.register(id, ip, typeName, e.count, typeCode);
		}
		
		return e.count;
	}
	
	private int resetCount(String v, byte typeCode) {
		String key = makeKey(v, typeCode);
		Entry e = entries.get(key);
		if (e == null) {
			return 0;
		} 
		
		entries.remove(key);
		return e.count;
	}
	
	public boolean allowRequest(String id, String ip, String value, byte typeCode) {
		if (listener == null) {
			return false;
		}

		String key = makeKey(id, typeCode);
		
		Entry e = entries.get(key);
		if (e == null) {
			return false;
		}
		
		boolean detected = isOverLimit(e.count);
		if (detected) {
			e.count += 1;
			e.lastHit = System.currentTimeMillis();
			
			// Notify the listener of the new hit
			//
			listener.update(id, ip, value, e.count, typeCode);
		}
		
		return detected; 
				
	}
	
	private boolean isOverLimit(int cnt) {
		if (cnt >= listener.getLimit()) {
			return true;
		}
		return false;
	}
	
	private String makeKey(String id, byte typeCode) {
		return id + "" + typeCode;
	}

	
	public String getTypeName(byte typeCode) {
		String type = "";
		
		switch (typeCode) {
			case TYPE_1:
				type = StringDecoder.decode("");
				break;
				
			case TYPE_2:
				type = StringDecoder.decode("");
				break;
	
			case TYPE_3:
				type = StringDecoder.decode("");
				break;
	
			case TYPE_4:
				type = StringDecoder.decode("");
				break;
	
			case TYPE_5:
				type = "";
				break;
		}
		
		return type;
	}
	
	public int countOverLimit() {
		if (listener == null) {
			return 0;
		}
		
		int cnt = 0;
		int limit = listener.getLimit();
		Collection<Entry> en = entries.values();
		for (Iterator<Entry> it = en.iterator(); it.hasNext();) {
			Entry e = it.next();
			if (e.count > limit) {
				cnt += 1;
			}
		}
		
		return cnt;
	}
	
	public void forget(String v) {
		if (v == null) {
			return;
		}
		
		entries.remove(v);
	}

	/**
	 * Remove all existing entries.  Use this method with caution.
	 */
	public void clearAll() {
		entries.clear();
	}
	
	/**
	 * Purge all stale entries periodically. The cycle is currently 10 minutes.
	 */
	private void purgeIfDue() {
		if (lastPurgeTime + 10 * 60000 < System.currentTimeMillis()) {
			lastPurgeTime = System.currentTimeMillis();
			try {
				purgeStale();
			} catch (Throwable e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
	}
	
	private void purgeStale() {
		Enumeration<String> en = entries.keys();
		List<String> stale = new ArrayList<String>();
		
		int howLong = -1;
		
		if (listener == null) {
			howLong = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		} else {
			howLong = listener.getCount();
		}
		
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			Entry e = entries.get(key);
			
			if (e.lastHit < System.currentTimeMillis() - 60000L * howLong) {
				stale.add(key);
			}
		}
		
		for (Iterator<String> it = stale.iterator(); it.hasNext();) {
			String key = it.next();
			entries.remove(key);
		}
		
	}
	
	public List<String[]> describeEntries() {
		List<String[]> rows = new ArrayList<String[]>();
		Enumeration<String> en = entries.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			Entry e = entries.get(key);
			String[] data = new String[7];
			
			data[0] = stripSuffix(key);
			data[1] = typeNameFor(key);
			data[2] = IoUtil.formatTime(e.createdTime);
			data[3] = IoUtil.formatTime(e.lastHit);
			
			data[4] = e.count + "";
			data[5] = isOverLimit(e.count) + "";
			
			data[6] = key;
			
			rows.add(data);
		}
		
		return rows;
	}
	
	public String dumpEntries() {
		StringBuffer b = new StringBuffer();
		Enumeration<String> en = entries.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			Entry e = entries.get(key);
			b.append(key).append("").append(e.toString()).append("\r\n");
		}
		
		return b.toString();
		
	}
	
	/**
	 * Returns the part of the key before the last '-'.
	 */
	String stripSuffix(String s) {
		if (s == null) {
			return "";
		}

		int pos = s.lastIndexOf('-');
		if (pos == -1) {
			return s;
		}
		
		return s.substring(0, pos);
	}

	/**
	 * Returns the type name for the numeric suffix after the last '-' of the key.
	 */
	String typeNameFor(String s) {
		if (s == null) {
			return "";
		}
		
		int pos = s.lastIndexOf('-');
		if (pos == -1) {
			return getTypeName((byte) -1);
		}
		
		int k = IoUtil.toInt(s.substring(pos + 1), -1);
		
		return getTypeName((byte) k);
	}
	
	public void setListener(Registry2 rol) {
		listener = rol;
	}
	
	public Registry2 getListener() {
		return listener;
	}
	
	public int recordOrReset(String id, String ip, String macAddress, byte typeCode, boolean reset) {
		if (reset) {
			return resetCount(id, typeCode);
		} else {
			return recordHit(id, ip, macAddress, typeCode);
		}
	}
	
}
