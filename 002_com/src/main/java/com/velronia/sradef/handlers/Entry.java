/*
 * Holds one line of the backup report: either a named status with a success flag and a reason, or
 * a trimmed key and value pair. format renders whichever form was set.
 */
package com.velronia.sradef.handlers;

import static unnamed.StringDecoder.decode;

class Entry{
	final BackupJob   owner;
	String  name;
	String  reason;
	boolean success;
	String key;
	String value;
	
	Entry(BackupJob owner, String name, String reason, boolean success){
		this.owner   = owner;
		this.name    = name;
		this.reason  = reason;
		this.success = success;
	}
	
	Entry(String k, String v){
		this.owner = null;
		this.key = k.trim();
		this.value = v.trim();
	}
	
	String format(){
		// A set key selects the key/value form; name, success and reason are ignored.
		if (key != null)
			return key + decode("") + value + decode("");
		StringBuffer sb = new StringBuffer();
		if (success)
			sb.append(unnamed.b.g(""));
		else
			sb.append(unnamed.b.g(""));
		sb.append(name);
		// The reason is shown only for failures.
		if (!success)
			sb.append(unnamed.b.g("")). append(reason).append(unnamed.b.g(""));
		sb.append(unnamed.b.g(""));
		return sb.toString();
	}
}
