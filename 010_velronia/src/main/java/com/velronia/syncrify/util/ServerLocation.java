/*
 * Holds a host and a path, given directly or parsed from text. In parsed text the host ends at a
 * decoded separator and the path runs from two characters past the separator's start up to the
 * next ']'. Text lacking either marker leaves both null and isParsed false. toEncryptedString
 * returns the client key that ActiveClientRegistry holds for the pair.
 */
package com.velronia.syncrify.util;

import com.velronia.syncrify.d.ActiveClientRegistry;
import unnamed.StringDecoder;

public class ServerLocation {
	private boolean parsed;
	private String host;
	private String path;

	public String toEncryptedString() {
		String sessionID =ActiveClientRegistry.getInstance().findClientKey(getHost(), getPath());
		return sessionID;
	}
	
	public ServerLocation(String value) {
		this.parse(value);
	}

	public void setPath(String value) {
		this.path = value;
	}

	@Override
	public String toString() {
		return host + StringDecoder.decode("") + path + StringDecoder.decode("");

	}

	private void parse(String value) {
		int start = value.indexOf(StringDecoder.decode(""));
		if (start == -1) return;
		int end = value.indexOf(']',start);
		if (end == -1) return;
		this.host = value.substring(0, start);
		this.path = value.substring(start+2,end);
		this.parsed = true;
	}

	public ServerLocation(String host1, String path1) {
		this.host = host1;
		this.path = path1;
		this.parsed = true;
	}

	public void setHost(String value) {
		this.host = value;
	}

	public String getHost() {
		return host;
	}

	public String getPath() {
		return path;
	}

	public boolean isParsed() {
		return parsed;
	}
}
