package com.velronia.commons.util.net;

/**
 * This class represents an MX record, which is an entry of the DNS.
 *
 */
public final class MxRecord implements Comparable {

	private int priority;
	private String host;
	private String ip;
	/**
	 * Used only by toString(); it plays no part in ordering.
	 */
	private String display;

	public MxRecord() {
	}

	public MxRecord(int priority, String host, String ip, String display) {
		this.priority = priority;
		this.host = host;
		this.ip = ip;
		this.display = display;
	}

	public final String getHost() {
		return host;
	}

	public final String getIp() {
		return ip;
	}

	public final int getPriority() {
		return priority;
	}

	public final void setHost(String host) {
		this.host = host;
	}

	public final void setIp(String ip1) {
		this.ip = ip1;
	}

	public final void setDisplay(String display) {
		this.display = display;
	}

	public final void setPriority(int priority1) {
		this.priority = priority1;
	}

	/**
	 * Returns the display text, or an empty string if none is set.
	 *
	 */
	@Override
	public final String toString() {
		// Never returns null.
		return display == null ? "" : display;
	}

	/**
	 * For sorting MX records based on priority. Lower numbers sort first.
	 */
	public final int compareTo(Object o) {

		// Throws ClassCastException when given anything other than an MxRecord.
		final MxRecord other = (MxRecord) o;
		final MxRecord me = this;

		if (other.priority < me.priority) {
			return 1;
		} else if (other.priority > me.priority) {
			return -1;
		} else {
			// Equal priorities compare as 0, so a stable sort keeps their original order.
			return 0;
		}
	}

	/** The domain the record is for (held in host, as DNSLookup fills it). */
	public final String getDomain() {
		return host;
	}

	public final void setDomain(String domain) {
		this.host = domain;
	}

	/** The mail server's address (held in display, which toString returns). */
	public final String getData() {
		return display;
	}

	public final void setData(String data) {
		this.display = data;
	}

	/** The mail server's host name without a trailing dot. */
	public final String getHostWithoutDot() {
		if (ip == null) return null;
		return ip.endsWith(".") ? ip.substring(0, ip.length() - 1) : ip;
	}

	/**
	 * Parses a comma separated line of the form domain, priority, host, data.
	 *
	 * @return true if successful, false on error.
	 */
	public final boolean parse(String line) {
		String[] items = line.split(",", -1);
		if (items.length < 4) return false;
		host = items[0].trim();
		try {
			priority = Integer.parseInt(items[1].trim());
		} catch (NumberFormatException e) {
			return false;
		}
		ip = items[2].trim();
		display = items[3].trim();
		return true;
	}

}
