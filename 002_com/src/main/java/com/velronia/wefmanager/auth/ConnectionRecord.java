/*
 * Holds one connection's details as package-visible strings; toString joins id, status, domain,
 * port and path, each preceded by a decoded separator, leaving hostName, label and userName out.
 */
package com.velronia.wefmanager.auth;

import unnamed.StringDecoder;

public class ConnectionRecord {

	String hostName;
	String domain;
	String status;
	String label;
	String userName;
	String port;
	String id;
	String path;

	
	public ConnectionRecord() {
		
	}
	
	@Override
	public String toString() {
		StringBuffer sb= new StringBuffer();
		
		sb.append(StringDecoder.decode("")).append(id).append(StringDecoder.decode("")).append(status)
				.append(StringDecoder.decode("")).append(domain).append(StringDecoder.decode("")).append(port)
				.append(StringDecoder.decode("")).append(path);
		
		return sb.toString();
	}
}
