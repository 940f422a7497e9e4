package com.velronia.syncrify.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

/**
 * A bean holding the last run information of a client: client ID, host name, IP address, login, profile name and run times.
 * 
 */
public class LastRunRecordBean implements Comparable<LastRunRecordBean> {

	private final static String EMPTY = "";

	/**
	 * Time stamp for when the last run completed.
	 */
	protected long lastRunEndTime;
	
	protected long activeBackupStartTime; 

	/** Time stamp of the next scheduled run */
	protected long nextRun;
	
	protected String clientID;

	/**
	 * Host name of the client
	 */
	protected String hostName;

	protected boolean alive;

	/**
	 * The IP Address of the client
	 */
	protected String ipAddressAsString;

	/**
	 * Login ID of the user
	 */
	protected String login;

	/**
	 * Name of the profile
	 */
	protected String profileName;

	public LastRunRecordBean(String lineReadFromPi2File) throws InvalidInputException {
		if (!inflate(lineReadFromPi2File)) {
			throw new InvalidInputException(StringDecoder.decode("") + lineReadFromPi2File);
		}
	}

	/**
	 * Loads the values from a delimited line and updates this bean
	 * 
	 * @param data
	 * @return false if it encounters unexpected issue
	 */
	public boolean inflate(String data) {
		if (data == null || data.isEmpty()) {
			return false;
		}
		TokenHolder elements = new TokenHolder(data, "");
		if (elements.getTokenCount() < 8) {
			return false;
		}
		try {
			lastRunEndTime = Long.parseLong(elements.getTokenAt(0));
			nextRun = Long.parseLong(elements.getTokenAt(1));
			clientID = elements.getTokenAt(2);
			hostName = elements.getTokenAt(3);
			alive = elements.getTokenAt(4).equals(StringDecoder.decode(""));
			ipAddressAsString = elements.getTokenAt(5);
			login = elements.getTokenAt(6);
			profileName = elements.getTokenAt(7);
			return true;
		} catch (NumberFormatException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex);
		}
		return false;
	}

	/**
	 * Converts the content of this object into a line that can be read by {@link #inflate(String)}
	 * @return
	 */
	public String deflate() {
		return lastRunEndTime + "" + nextRun + "" + clientID + "" + hostName + "" + alive + "" + ipAddressAsString
				+ "" + login + "" + profileName;
	}

	public LastRunRecordBean() {
	}

	/**
	 * Returns the key identifying this bean from other beans in the collection.
	 */
	public String getKey() {
		StringBuilder buff = new StringBuilder();
		buff.append(clientID);
		buff.append("");
		buff.append(login);
		buff.append("");
		buff.append(profileName);
		return buff.toString();
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append(getKey());
		buff.append("");
		buff.append(ipAddressAsString);
		return buff.toString();
	}

	public String getClientID() {
		return clientID;
	}
	public void setClientID(String cleintID) {
		this.clientID = cleintID;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	public String getIpAddressAsString() {
		return ipAddressAsString;
	}

	public void setIpAddress(String ipAddress) {
		if (ipAddress == null) {
			return;
		}
		ipAddressAsString = ipAddress;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	public long getLastRunEndTime() {
		return lastRunEndTime;
	}
	
	public long getActiveBackupStartTime() {
		return activeBackupStartTime;
	}

	public void setActiveBackupStartTime(long activeBackupStartTime) {
		this.activeBackupStartTime = activeBackupStartTime;
	}

	/** Returns the last time the run was completed */
	public String getLastRunEndTimeStr() {
		return CommonUtil.formatDate(lastRunEndTime);
	}
	public void setLastRunEndTime(long lastRunEndTime) {
		this.lastRunEndTime = lastRunEndTime;
	}

	/**
	 * Returns the time, in milliseconds, remaining until the next run; negative once it is past.
	 * @return
	 */
	public long getTimeDiff() {
		long timeDiff = nextRun - System.currentTimeMillis();
		return timeDiff;
	}

	public long getNextRun() {
		return nextRun;
	}

	public long getNextRunAbsolute() {
		if (nextRun <= 0) {
			return 0;
		} else {
			return nextRun;
		}
	}

	public String getNextRunAbsoluteAsString() {
		return CommonUtil.formatDate(getNextRunAbsolute());
	}


	/**
	 * Sets the time of the next run
	 * @param nextRun
	 */
	public void setNextRun(long nextRun) {
		this.nextRun = nextRun;
	}

	/*
	 * Orders beans by the time the last run ended
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(LastRunRecordBean other) {
		if (lastRunEndTime > other.lastRunEndTime) {
			return 1;
		} else if (lastRunEndTime < other.lastRunEndTime) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	/**
	 * Returns the row color based on how far the next run is from now
	 * @return
	 */
	public String getRowColor() {
		long diff = nextRun - System.currentTimeMillis();
		if (diff >= 0) {
			return StringDecoder.decode("");
		} else if (diff > -10 * 60 * 1000) {
			return StringDecoder.decode("");
		} else if (diff > -48 * 3600 * 1000) {
			return StringDecoder.decode("");
		} else {
			return StringDecoder.decode("");
		}
	}
}
