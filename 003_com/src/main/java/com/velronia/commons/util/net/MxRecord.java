package com.velronia.commons.util.net;

import app.support.StringList;
import app.support.FileUtils;

/**
 * One MX target with one address in data. Ordering is by priority only, lowest first.
 */
public final class MxRecord implements Comparable {
	private String domain;
	private String host;
	private String data;
	private int priority;

	public MxRecord(final int priority, final String domain, final String host, final String data) {
		this.priority = priority;
		this.domain = domain;
		this.host = host;
		this.data = data;
	}

	public MxRecord() {}

	public String getDomain() { return domain; }
	public String getHost() { return host; }

	/**
	 * Some entries stored in the local DNS for mail processing end with a dot.
	 * If the host name is used to open a socket outside a DNS environment,
	 * the trailing dot makes it fail, so it is stripped here.
	 * 
	 * @return The host name without a dot at the end
	 */
	public String getHostWithoutDot() {
		if ( host == null ) return null;
		if ( host.endsWith(".") ) {
			return host.substring(0, host.length() -1);
		} else {
			return host;
		}
	}
	public String getData() { return data; }
	public int getPriority() { return priority; }

	/**
	 * Parses a comma separated line of the form domain, priority, host, data
	 * 
	 * @return true if successful, false on error.
	 */
	public boolean parse( final String line ) {
		StringList sl = new StringList(line, ',', true);
		if ( sl.getItemCount() < 4 ) return false;
		domain = sl.getItem(0);
		// -1 marks a missing or non-numeric priority, so an explicit -1 is rejected too. On that
		// false return, domain is already set.
		priority = FileUtils.parseIntOrDefault(sl.getItemOrDefault(1, "-1"), -1);
		if ( priority == -1 ) return false;
		host = sl.getItem(2);
		data = sl.getItem(3);
		return true;
	}

	public void setDomain(final String domain) {this.domain = domain;}
	public void setHost(final String host) {this.host = host;}
	public void setData(final String data) {this.data = data;}
	public void setPriority(final int priority) {this.priority = priority;}

	@Override
	public String toString() {
		// Returns the address, or "" when none is set; never null.
		if ( data == null ) return "";
		else return data;
	}

	@Override
	public int compareTo(final Object obj) {
		// A non-MxRecord argument throws ClassCastException.
		MxRecord other = (MxRecord) obj;
		if(other.priority<priority) {
			return 1;
		} else if(other.priority>priority) {
			return -1;
		} else {
			return 0;
		}
	}
}
