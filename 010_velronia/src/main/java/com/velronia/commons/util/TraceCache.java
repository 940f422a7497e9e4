package com.velronia.commons.util;

import static unnamed.StringDecoder.decode;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A cache of messages with the time they were added and, optionally, a stack trace, for troubleshooting.
 * 
 *
 */
public class TraceCache {

	/**
	 * An entry in the cache.
	 * 		
	 */
	static class TraceEntry {

		private String message;
		private long timestamp;
		private String stackTrace;
	}





	/** The entries in the cache. <br>key=generated key; object=TraceEntry */
	private Hashtable<String, TraceEntry> entries = new Hashtable<String, TraceEntry>( 599 );
	private static TraceCache instance = null;

	private TraceCache () {}



	/**
	 * Describes the entries in the cache older than the specified milliSeconds
	 * 
	 * @param  milliSeconds  the number of milliseconds older than which the entries will be included in the result
	 * 
	 * @return  A text description
	 */
	public String describeStale ( long milliSeconds ) {
		StringBuffer sb = new StringBuffer( 1024 );
		int count = 0;
		int total = 0;
		Enumeration enu = entries.elements();
		String eol = "\r\n";
		sb.append( decode( "" ) ).append( milliSeconds ).append( decode( "" ) ).append( eol );
		sb.append( decode( "" ) ).append( eol );
		long now = System.currentTimeMillis();
		while ( enu.hasMoreElements() ) {
			total++;
			TraceEntry o = (TraceEntry) enu.nextElement();
			if ( o.timestamp < ( now - milliSeconds ) ) {
				count++;
				sb.append( decode( "" ) ).append( count ).append( decode( "" ) ).append( eol );
				sb.append( decode( "" ) ).append( o.message.toString() ).append( eol );
				sb.append( decode( "" ) ).append( FileUtil.formatTime( o.timestamp ) ).append( eol );
				sb.append( decode( "" ) ).append( o.stackTrace == null ? "" : o.stackTrace ).append( eol );
				sb.append( eol );
			}
		}
		sb.append( eol ).append( decode( "" ) );
		sb.append( eol ).append( decode( "" ) ).append( total );
		sb.append( eol ).append( decode( "" ) ).append( count );
		sb.append( eol ).append( decode( "" ) ).append( FileUtil.formatTime( now ) );
		return sb.toString();
	}



	/**
	 * Describes the entries in the cache older than 60,000 ms (60 seconds)
	 * 
	 * @return  A text description of stale entries
	 */
	public String describeStale () {
		return describeStale( 60000 );
	}



	/**
	 * Removes an entry 
	 * 
	 * @param  key	The key to remove
	 */
	public void remove ( String key ) {
		if ( key == null ) {
			return;
		}
		entries.remove( key );
	}



	/**
	 * Returns the singleton instance of this class 
	 * 
	 * @return  The singleton instance
	 */
	public static TraceCache getInstance () {
		if ( instance == null ) {
			instance = new TraceCache();
		}
		return instance;
	}



	/**
	 * Stores a trace entry in the cache.
	 * 
	 * @param  message		The message to store
	 * @param  withTrace	Whether the stack trace should also be saved for eventual reporting
	 * @return  The key that was used when added to the cache
	 */
	public String put ( String message, boolean withTrace ) {
		if ( message == null ) {
			return "";
		} else {
			TraceEntry o = new TraceEntry();
			if ( withTrace ) {
				o.stackTrace = FileUtil.getStackTrace( new Throwable() );
			}
			o.message = message;
			o.timestamp = System.currentTimeMillis();
			message = o.timestamp + "" + FileUtil.randomInt( 0, 100000 );
			entries.put( message, o );
		}
		return message;
	}
}
