package com.velronia.watchdog.api;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;

/**
 * Statistics for a given server.
 */
public class ServerRecord {
	
	private static final String EMPTY = "";

	protected String ipAddress;

	/**	Reverse lookup for the IP address. */
	protected String hostName;

	/**	Number of milliseconds in average to get a response after a ping message. */
	protected int avgResponseTime;

	/**	First time watched. */
	protected long firstPing;

	/**	Last time watched. */
	protected long lastPing;

	/**	Total number ping responses that were success. */
	protected int totalPass;

	/**	Total number of ping responses that had slow response */
	protected int totalSoftFail;

	/**	Total number of ping responses that were fail. */
	protected int totalFail;	

	protected String sType;

	/** User defined friendly name for the host */
	protected String friendlyName;
	
	/**
	 * Constructor
	 */
	public ServerRecord() { }

	/**
	 * Parses a delimited string and stores all its values in this class
	 */
	protected void parse(String delimitedString) throws InvalidInputException {

		if (delimitedString == null || delimitedString.isEmpty()) {
			throw new InvalidInputException(unnamed.h.k(""));
		}
		
		TokenHolder dl = new TokenHolder(delimitedString, EMPTY);
		
		if (dl.getCount() < 9) {
			throw new InvalidInputException(unnamed.h.k("") + delimitedString);
		}
		
		this.ipAddress = dl.getString(0);
		this.hostName = dl.getString(1);
		this.sType = dl.getString(2);
		this.avgResponseTime = dl.getInt(3, 0);
		this.firstPing = dl.getLong(4, 0L);
		this.lastPing = dl.getLong(5, 0L);
		this.totalPass = dl.getInt(6, 0);
		this.totalFail = dl.getInt(7, 0);
		this.totalSoftFail = dl.getInt(8, 0);
		
		if (dl.getCount() > 9) {
			this.friendlyName = dl.getString(9);
		} else {
			this.friendlyName = hostName;
		}
	}

	/**
	 * Converts to data into a delimited string which can be later parsed back into values
	 */
	public String stringify() {
		return new StringBuffer()
			.append(ipAddress).append(EMPTY)
			.append(hostName).append(EMPTY)
			.append(sType).append(EMPTY)
			.append(avgResponseTime).append(EMPTY)
			.append(firstPing).append(EMPTY)
			.append(lastPing).append(EMPTY)
			.append(totalPass).append(EMPTY)
			.append(totalFail).append(EMPTY)
			.append(totalSoftFail).append(EMPTY)
			.append(friendlyName)
			.toString();
	}
	
	public String[] toArray() {
		String[] sa = new String[10];

		sa[0] = ipAddress;
		sa[1] = hostName;
		sa[2] = sType;
		sa[3] = "" + avgResponseTime;
		sa[4] = TGlob.formatDate(firstPing);
		sa[5] = TGlob.formatDate(lastPing);
		sa[6] = "" + totalPass;
		sa[7] = "" + totalSoftFail;
		sa[8] = "" + totalFail;
		sa[9] = friendlyName == null ? EMPTY : friendlyName;
		
		return sa;
	}
	
	public int getAvgResponseTime() {
		return avgResponseTime;
	}

	public void setAvgResponseTime(int avgResponseTime) {
		this.avgResponseTime = avgResponseTime;
	}

	public long getFirstPing() {
		return firstPing;
	}

	public void setFirstPing(long firstPing) {
		this.firstPing = firstPing;
	}

	public long getLastPing() {
		return lastPing;
	}

	public void setLastPing(long lastPing) {
		this.lastPing = lastPing;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getTotalFail() {
		return totalFail;
	}

	public void setTotalFail(int totalFail) {
		this.totalFail = totalFail;
	}

	public int getTotalPass() {
		return totalPass;
	}

	public void setTotalPass(int totalPass) {
		this.totalPass = totalPass;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getsType() {
		return sType;
	}

	public void setsType(String sType) {
		this.sType = sType;
	}

	public int getTotalSoftFail() {
		return totalSoftFail;
	}

	public void setTotalSoftFail(int totalSoftFail) {
		this.totalSoftFail = totalSoftFail;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	/**
	 * Constructor.
	 * @param delimitedString - A delimited string containing all the properties of this object
	 * @exception InvalidInputException
	 */
	public ServerRecord(String delimitedString) throws InvalidInputException {
		parse(delimitedString);
	}

}
