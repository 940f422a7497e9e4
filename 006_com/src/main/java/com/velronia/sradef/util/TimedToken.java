/*
 * Pairs a value with a timestamp, both read from one delimited string. Tokens 0 and 1, rejoined
 * with a separator, form the value, and token 2 is parsed as a long timestamp. compareTo sorts
 * newer tokens first, and describeAge formats the time elapsed since the timestamp.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.Tokenizer;

import unnamed.StringDecoder;

public class TimedToken implements Comparable<TimedToken> {

	public String describeAge() {
		return CommonUtil.formatDuration( System.currentTimeMillis() - this.timestamp ) + StringDecoder.decode("");
	}

	
	
	@Override
	public int compareTo( TimedToken two) {
		// Only a strictly larger timestamp sorts earlier; every other case returns 1.
		if (this.timestamp > two.timestamp) {
			return -1;
		}
		
		return 1;
	}

	
	public TimedToken() {
		super();
		
	}

	
	public TimedToken( String str ) {
		this.value = stripTimestamp( str );
		this.timestamp = parseTimestamp( str );
	}

	
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getValue() {
		return value;
	}
	public void setValue(String token) {
		this.value = token;
	}
	
	private long timestamp;
	private String value;
	
	public static String stripTimestamp( String token ) {
		Tokenizer t = new Tokenizer( token, StringDecoder.decode("") );
		return t.getToken(0) + StringDecoder.decode("") + t.getToken(1);
	}

	public static long parseTimestamp( String token ) {
		Tokenizer t = new Tokenizer( token, StringDecoder.decode("") );
		// A non-numeric third token makes new Long throw NumberFormatException, which the string
		// constructor passes on.
		return new Long( t.getToken( 2 )).longValue();
	}	
}
