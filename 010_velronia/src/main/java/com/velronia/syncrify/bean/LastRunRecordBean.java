package com.velronia.syncrify.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * This is a data class which holds backup times for a particular user and profile.
 *   
 *
 */
public class LastRunRecordBean implements Comparable<LastRunRecordBean> {
	private static final String EMPTY = "";
	protected long   activeBackupStartTime;
	
	protected String profileName;
	protected String clientID;
	protected long   nextRun;
	protected long   lastRunEndTime; 
	protected String hostName;
	protected boolean alive;
	protected String ipAddressAsString;
	protected String login;
	
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	
	public String getProfileName() {
		return profileName;
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
				.append(this.getKey()).append(LastRunRecordBean.EMPTY)
				.append(ipAddressAsString).toString();	
	}
	
	public String deflate() {
		return new StringBuilder()
				.append(lastRunEndTime).append(LastRunRecordBean.EMPTY)
				.append(nextRun).append(LastRunRecordBean.EMPTY)
				.append(clientID).append(LastRunRecordBean.EMPTY)
				.append(hostName).append(LastRunRecordBean.EMPTY)
				.append(alive).append(LastRunRecordBean.EMPTY)
				.append(ipAddressAsString).append(LastRunRecordBean.EMPTY)
				.append(login).append(LastRunRecordBean.EMPTY)
				.append(profileName).toString();	
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	/**
	 * Constructs a key using client GUID, login name and profile name
	 * 
	 * @return
	 */
	public String getKey () {
		return new StringBuilder()
			.append(clientID).append(EMPTY)
			.append(login).append(EMPTY)
			.append(profileName)
				.toString();
	}
	
	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	/**
	 * Default constructor
	 */
	public LastRunRecordBean () {
	}

	public void setNextRun(long nextRun) {
		this.nextRun = nextRun;
	}
	public String getHostName() {
		return hostName;
	}
	
	/**
	 * This method checks the next run and returns an appropriate color 
	 * to color the row in the HTML page
	 * 
	 * @return
	 */
	public String getRowColor() {
		long diff=this.nextRun - System.currentTimeMillis();
		if (diff >=0) {
			return StringDecoder.decode("");
		} else if (diff > -600000L) { // less than ten minutes overdue
			return StringDecoder.decode("");
		} else if (diff > -172800000L) { // less than two days overdue
			return StringDecoder.decode("");
		} else {
			return StringDecoder.decode("");
		}
	}
	
	public long getNextRunAbsolute() {
		if (nextRun <= 0) {
			return 0;
		} else {
			return nextRun;
		}
	}
	
	public void setIpAddress(String ipAddress) {
		if (ipAddress== null) 		return;
		this.ipAddressAsString = ipAddress;
	}

	public String getNextRunAbsoluteAsString () {
		return FileUtil.formatDate(this.getNextRunAbsolute());
	}
	
	public String getClientID() {
		return clientID;
	}

	public void setLastRunEndTime(long lastRunEndTime) {
		this.lastRunEndTime = lastRunEndTime;
	}
	
	public void setActiveBackupStartTime(long activeBackupStartTime) {
		this.activeBackupStartTime = activeBackupStartTime;
	}

	public long getNextRun() {
		return nextRun;
	}

	@Override
	public int compareTo(LastRunRecordBean o) {
		if (lastRunEndTime > o.lastRunEndTime) {
			return 1;
		} else if (lastRunEndTime < o.lastRunEndTime) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * 
	 * It finds the difference between current time and the next time. 
	 * 		A negative value implies that the next run is overdue 
	 * 		A positive value implies that it is coming up next and is some time away
	 * 		A zero value implies that the next run is right now
	 *
	 * @return
	 */
	public long getTimeDiff() {
		return nextRun-System.currentTimeMillis();
	}
	
	/**
	 * This is the time when the user started the current live backup session
	 * 
	 * @return
	 */
	public long getActiveBackupStartTime() {
		return activeBackupStartTime;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	
	public String getIpAddressAsString() {
		return ipAddressAsString;
	}
	
	public LastRunRecordBean (String line) throws InvalidInputException {
		if (this.inflate(line) == false) {
			throw new InvalidInputException (new StringBuilder(StringDecoder.decode("")).append(line).toString());
		}
	}

	public boolean inflate(String s) {
		if (s== null || s.isEmpty()) return false;
		CommandLine cl = new CommandLine(s, LastRunRecordBean.EMPTY);
		if (cl.getTokenCount() < 8) {
			return false;
		}
		try {
			this.lastRunEndTime = Long.parseLong(cl.getToken(0));
			this.nextRun		= Long.parseLong(cl.getToken(1));
			this.clientID		= cl.getToken(2);
			this.hostName		= cl.getToken(3);
			this.alive			= cl.getToken(4).equals(StringDecoder.decode(""));
			this.ipAddressAsString=cl.getToken(5);
			this.login= cl.getToken(6);
			this.profileName = cl.getToken(7);
			return true;
		} catch (NumberFormatException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e).toString());
		}
		return false;
	}
	public String getLogin() {
		return login;
	}
	public String getLastRunEndTimeStr () {
		return FileUtil.formatDate(this.lastRunEndTime);
	}
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
	public boolean isAlive() {
		return alive;
	}
	public long getLastRunEndTime() {
		return lastRunEndTime;
	}
}
