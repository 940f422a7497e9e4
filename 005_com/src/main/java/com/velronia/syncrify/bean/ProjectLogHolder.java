/*
 * Records a host name, an IP address and a user id, stamped with the time of last access. The
 * three strings make up its identity for equals and hashCode. A repeated access can therefore
 * refresh the time through updateLastAccessed without changing the holder's place in a hash-based
 * collection.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.CommonUtil;

/**
 * Records a host name, IP address and user id together with the time of last access
 * 
 */
public class ProjectLogHolder {

	private String hostName;
	private String ipAddress;
	private String uid;
	/**
	 * Set to the current time at construction and again on each updateLastAccessed call.
	 */
	private long lastAccessed;

	public ProjectLogHolder(String hostName, String ipAddress, String uid) {
		this.hostName = hostName;
		this.ipAddress = ipAddress;
		this.uid = uid;
		this.lastAccessed = System.currentTimeMillis();
	}

	public void updateLastAccessed() {
		this.lastAccessed = System.currentTimeMillis();
	}

	/*
	 * Getter and Setters
	 */

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public long getLastAccessed() {
		return lastAccessed;
	}
	
	public String getLastAccessedAsStr() {
		return CommonUtil.formatDate(lastAccessed);
	}

	public void setLastAccessed(long lastAccessed) {
		this.lastAccessed = lastAccessed;
	}

	/*
	 * hashcode & equal methods
	 */
	@Override
	public int hashCode() {
		// Hashes the text form "host-ip-uid", e.g. "h1-ip1-u1", so holders that are equal produce
		// the same hash.
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ProjectLogHolder) {
			// The last access time takes no part in equality; only the three identity strings are
			// compared.
			if (((ProjectLogHolder) obj).hostName.equals(hostName) && ((ProjectLogHolder) obj).ipAddress.equals(ipAddress) && ((ProjectLogHolder) obj).uid.equals(uid)) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append(hostName);
		buff.append("-");
		buff.append(ipAddress);
		buff.append("-");
		buff.append(uid);
		return buff.toString();
	}

}
