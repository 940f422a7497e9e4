package com.velronia.sradef.util;

import com.velronia.server.ServerInfo2;

/**
 * Simple class that encapsulates the record of an item that links to a node
 */
public class LinkRecord implements ServerInfo2 {
	String title, link, summary, owner, note;
	long timestamp;
	
	@Override
	public String getServerId() {
		return title;
	}

	@Override
	public String getServerVersion() {
		return link;
	}
	
	@Override
	public String getServerLabel() {
		return note;
	}

	@Override
	public String getServerName() {
		return owner;
	}

	@Override
	public String getServerPath() {
		return summary;
	}

	/**
	 * Returns the time stamp given when this object was created
	 * @return
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	LinkRecord () {
	}
	
	LinkRecord (String title, String link, String summary, String owner, long timestamp) {
		this.title = title;
		this.link = link;
		this.summary = summary;
		this.owner = owner;
		this.timestamp = timestamp;
	}	
}
