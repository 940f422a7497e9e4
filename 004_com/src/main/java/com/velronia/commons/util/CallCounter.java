/*
 * Singleton that counts calls per key, where a key is built from an address string plus a kind
 * byte, and keeps each key's count with its first and last seen time in a Hashtable. record sends
 * a failure to increment, which creates or bumps the record and reports it to an optional
 * EntryWriter sink. A success goes to takeCount, which removes the record and returns its count.
 * Every getInstance call may trigger a purge, at most once per ten minutes, of records idle longer
 * than an expiry in minutes. tryIncrement, countOverLimit and listEntries compare counts with the
 * sink's getSize as the limit.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class CallCounter {

	private static CallCounter instance = null;

	/**
	 * Creates the instance on first use. Each call also runs cleanupIfDue, so purging happens as a
	 * side effect of access rather than on a timer.
	 */
	public static CallCounter getInstance() {
		if (instance == null)
			instance = new CallCounter();
		instance.cleanupIfDue();
		return instance;
	}

	private Hashtable<String, CallRecord> entries = new Hashtable<String, CallRecord>();

	private EntryWriter sink;

	/**
	 * Starts at 0, so the very first getInstance call always purges.
	 */
	long lastCleanup = 0;

	/**
	 * Number of calls for a key together with the first and last time it was seen.
	 */
	private abstract static class CallRecord {
		int count;
		long firstSeen;
		long lastSeen;
	}

	
	private CallCounter() { }

	public void clear()
	{
		entries.clear();
	}
	/**
	 * Returns the count that was removed for a success (0 if none was stored), or the new count
	 * after a failure.
	 */
	public int record(final String ip, final String userName,String agentString,byte destination, final boolean isLoginSuccess) {
		if (isLoginSuccess) {
			// Remove from the list
			return takeCount(ip,destination);
		} else {
			return increment(ip,userName,agentString,destination);
		}
	}
	/**
	 * Removes only an exact key match; stored keys are makeKey results, such as the last column of
	 * listEntries rows, not bare addresses.
	 */
	public void remove(final String ip_) {
		if (ip_ == null) {
			return;
		}
		entries.remove(ip_);
	}
	/**
	 * Bytes outside KIND_ONE through KIND_FIVE, including the -1 that typeOf passes for keys
	 * without '-', yield "".
	 */
	public String typeName(byte typeCode)
	{
		switch(typeCode)
		{
			case KIND_ONE: return StringDecoder.decode("");
			case KIND_TWO: return StringDecoder.decode("");
			case KIND_THREE:return StringDecoder.decode("");
			case KIND_FOUR:return StringDecoder.decode("");
			case KIND_FIVE:return StringDecoder.decode("");
		}
		
		return "";
	}
	private void purgeExpired() {
		
		// loop through all the elements. Remove the ones that were last seen
		// longer ago than the expiry time (in minutes)
		final Enumeration<String> e = entries.keys();
		// Keys are collected first and removed afterwards, so the Hashtable is not changed while
		// its key enumeration is being walked.
		final List<String> toRemove = new ArrayList<String>();
		int expiry;
		
		// The expiry is in minutes. It comes from the sink's getCount when a sink is set,
		// otherwise from a system property parsed as an int; a non-numeric value throws
		// NumberFormatException, which cleanupIfDue logs.
		if(sink == null)
			expiry = Integer.parseInt(System.getProperty("",StringDecoder.decode("")));	
		else
			expiry = sink.getCount();
		
		while (e.hasMoreElements()) {
			final String key = e.nextElement();
			final CallRecord r = entries.get(key);

			// The cast to long before multiplying avoids int overflow. For example, an expiry of
			// 30 removes records last seen more than 1,800,000 ms ago.
			if (r.lastSeen < (System.currentTimeMillis() - (((long)expiry) * 60000l))) {
				toRemove.add(key);
			}
		}
		final Iterator<String> it = toRemove.iterator();
		while (it.hasNext()) {
			final String key = it.next();
			entries.remove(key);

		}
	}

	private String makeKey(final String ip, byte destination) {
		
		return new StringBuilder(String.valueOf(ip)).append("").append(destination).toString();
	}
	private void cleanupIfDue() {
		
		// Ten minutes is 600,000 ms. lastCleanup is set before purging, so a purge that throws is
		// not retried until the next window.
		if ((lastCleanup+(10*60000)) < System.currentTimeMillis()) {
			lastCleanup = System.currentTimeMillis();
			try {
				purgeExpired();
			}catch(final Throwable t)
			{
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(t.getMessage()).toString());
			}
		}
	}
	
	/**
	 * Success path: reads and removes the record in one step and returns 0 when there is none.
	 */
	private int takeCount(String ip_,byte kind_) {
		ip_ = makeKey(ip_,kind_);
		final CallRecord o = (CallRecord) entries.get(ip_);
		if (o == null) {
			return 0;
		} else {
			entries.remove(ip_);
			return o.count;
		}
	}	
	/**
	 * Counts records strictly above the limit, whereas reachedLimit uses >=. With a limit of 5, a
	 * count of 5 is reached but not counted here.
	 */
	public int countOverLimit() {
		if(sink == null) return 0;
		int count = 0;
		final Iterator<CallRecord> i = entries.values().iterator();
		final int limit = sink.getSize();
		while(i.hasNext()) {
			if(i.next().count > limit) count++;
		}
		return count;
	}
	public void setSink(EntryWriter sink_)
	{
		this.sink = sink_;
	}
	public EntryWriter getSink()
	{
		return sink;
	}
	String typeOf(final String ip)
	{
		if(ip == null) return "";
		// The text after the last '-' is parsed with a default of -1 and cast to byte. For
		// example, "abc-3" gives typeName(3).
		final int index =  ip.lastIndexOf('-');
		
		if(index == -1) return typeName((byte)-1);
		else return typeName((byte)TGlob.strToInt(ip.substring(index+1), -1));
	}
	String stripSuffix(final String ip)
	{
		if(ip == null) return "";
		final int index =  ip.lastIndexOf('-');
		if(index == -1) return ip;
		else return ip.substring(0,index);
		
	}
	public String dump()
	{
		final StringBuffer buffer = new StringBuffer();
		final Enumeration<String> e = entries.keys();	
		while(e.hasMoreElements()) {
			final String ip = e.nextElement();
			// One "\r\n"-terminated line per key, using the record's toString (first seen, last
			// seen, count).
			buffer.append(ip).append("").append(entries.get(ip).toString()).append("\r\n");
		}
		return buffer.toString();
	}
	/**
	 * Needs sink to be set, since the limit is sink.getSize().
	 */
	private boolean reachedLimit(final int count) {
		
		if(count >= sink.getSize()) {
			return true;
		}
		return false;
	}
	private int increment(String ip_,final String userName,String agentString,byte kind_) {
		

		final String ip = ip_;
		
		// The ignore check uses the raw address. Listed addresses are reported to the sink with
		// count 0 and are never stored, so they never reach any limit.
		if(IgnoreRules.getInstance().isListed(ip_))
		{
			if(sink != null)
				sink.append2(ip, userName, agentString, 0,kind_);
			return 0;
		}
		ip_ = makeKey(ip_,kind_);
		CallRecord o = (CallRecord) entries.get(ip_);
		if (o == null) {
			// A new record starts with count 0 and both times set to now; the increment below
			// makes a key's first failure return 1.
			o = new CallRecord() {
				{
					count = 0;
					firstSeen = System.currentTimeMillis();
					lastSeen = firstSeen;
				}
				@Override
				public String toString()
				{
					return new StringBuilder(String.valueOf(firstSeen)).append("").append(lastSeen).append("").append(count).toString();
				}
			};
			entries.put(ip_, o);
		}
		o.lastSeen = System.currentTimeMillis();
		o.count++;
		
		// The sink receives the raw address, not the combined key, along with the updated count.
		if(sink != null) sink.append2(ip, userName,agentString, o.count ,kind_); 
		
		return o.count;
	}

	/**
	 * Check whether the limit has been reached
	 */
	public boolean tryIncrement(String ip_,final String userName,String agentString,byte kind_) {

		// Without a sink, or without an existing record, nothing changes and false is returned. A
		// record below the limit is also left untouched. With a limit of 3, counts 0 to 2 give
		// false, while count 3 becomes 4, is written to the sink, and returns true.
		if(sink == null) return false;

		boolean done = false;
		final String ip = ip_;
		ip_= makeKey(ip_,kind_);
		final CallRecord o = (CallRecord) entries.get(ip_);
		if (o == null) {
			done = false;
		} else if(done = reachedLimit(o.count)) {
			o.count++;
			o.lastSeen = System.currentTimeMillis();
			sink.write(ip, userName,agentString, o.count,kind_);
		}
		return done;
	}
	
	public List<String[]> listEntries()
	{
		final List<String[]> list = new ArrayList<String[]>();
		CallRecord o;
		final Enumeration<String> e = entries.keys();
		String s;
		String[] row;
		
		while(e.hasMoreElements()) {
			s = e.nextElement();
			o = entries.get(s);

			// Row columns are the key before its last '-', the type name, the formatted first and
			// last seen times, the count, the reached-limit flag, and the full key for use with
			// remove.
			row = new String[]{
				stripSuffix(s),
				typeOf(s),
				TGlob.formatDate(o.firstSeen),
				TGlob.formatDate(o.lastSeen),
				new StringBuilder().append(o.count).toString(),
				new StringBuilder().append(reachedLimit(o.count)).toString(),
				""+s
			};
			list.add(row);
		}
		return list;
	}
	/**
	 * Kind codes that makeKey appends to keys and typeName turns into labels.
	 */
	public static final byte KIND_ONE = 1;
	public static final byte KIND_TWO = 2;
	public static final byte KIND_THREE = 3;
	public static final byte KIND_FOUR = 4;
	public static final byte KIND_FIVE = 5;
}
