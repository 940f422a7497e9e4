/*
 * Holds one server entry's number, count, host, user and label in package-private fields. toString
 * joins number, count, host and user with fixed separators and leaves label out.
 */
package com.velronia.xeams.util;

import unnamed.StringDecoder;

class ServerEntry {
	String user;
	String host;
	int number;
	int count;
	String label;
	
	ServerEntry (int number, int count, String host, String user, String label) {
		this.number = number;
		this.count = count;
		this.host = host;
		this.user = user;
		this.label = label;
	}
	
	public String toString () {
		return 
		new StringBuilder(StringDecoder.decode("")).append(number).append(StringDecoder.decode("")).append(count).append(StringDecoder.decode(""))
		.append(host).append(StringDecoder.decode("")).append(user).toString();
	}
}
