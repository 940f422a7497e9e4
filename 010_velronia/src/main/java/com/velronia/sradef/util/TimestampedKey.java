/*
 * Pairs a key string with a millisecond timestamp, both parsed from one delimited string through
 * CommandLine: tokens 0 and 1 form the key and token 2 is the timestamp. compareTo puts later
 * timestamps first, and getElapsed formats the time since the stored one.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

public class TimestampedKey implements Comparable<TimestampedKey>{
		private String key;
		private long timestamp;
		
		public TimestampedKey( String combi ){
			key = buildKey(combi);
			timestamp = parseTimestamp(combi);
			}
		public TimestampedKey(){}
		/**
		 * Returns -1 when this timestamp is later, so sorting places the newest entries first.
		 */
		public int compareTo(TimestampedKey o) {
			if( timestamp > o.timestamp )
				return -1;
			return 1;
			}
		public static long parseTimestamp( String combi){
			CommandLine temp = new CommandLine(combi, StringDecoder.L("")); //$NON-NLS-1$
			// Token 2 must be a decimal long; otherwise the Long constructor throws
			// NumberFormatException.
			long lTimestamp = new Long(temp.getToken(2));
			return lTimestamp;
			}
		public void setKey(String key) {
			this.key = key;
			}
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
			}
		/**
		 * Span is now minus timestamp, so a future timestamp hands a negative value to
		 * formatElapsedTime.
		 */
		public String getElapsed(){
			return FileUtil.formatElapsedTime(System.currentTimeMillis() - timestamp) +  StringDecoder.L(""); //$NON-NLS-1$
			}
		
		public String getKey() {
			return key;
			}
		
		public long getTimestamp() {
			return timestamp;
			}
		
		public static String buildKey( String combi){
			CommandLine temp = new CommandLine(combi,  StringDecoder.L("")); //$NON-NLS-1$
			// Tokens 0 and 1 are joined with a separator, so token 2 and any later tokens are left
			// out of the key.
			return temp.getToken(0) +  StringDecoder.L("") + temp.getToken(1);  //$NON-NLS-1$
			}
		}
