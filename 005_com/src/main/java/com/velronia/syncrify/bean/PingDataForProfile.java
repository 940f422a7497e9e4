package com.velronia.syncrify.bean;

import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.BackupProfile;

import unnamed.StringDecoder;

/**
 * Holds the last run, next run, server host, profile name and uid of a backup profile.
 * 
 */
public class PingDataForProfile {

	private long lastRun;
	private long nextRun;
	private String serverHost;
	private String profileName;
	private String uid;

	public void inflate(BackupProfile bp) {
		this.lastRun = bp.getLastRun();
		this.nextRun = bp.getNextRun(0);
		this.serverHost = bp.getServerHost(-1, true);
		this.uid = bp.getUid();
		this.profileName = bp.getProfileName();
	}

	public String getLastRanAsString() {
		return formatTimestamp(lastRun, false);
	}
	public String getNextRunAsString() {
		return formatTimestamp(nextRun, true);
	}

	/**
	 * Formats the value in number so that it is more human readable, based on few pre-defined cases.
	 * @param value
	 * @param toElapsed -- when true the value is formatted as a duration, otherwise as a date
	 * @return
	 */
	private String formatTimestamp(long value, boolean toElapsed) {
		if (value == -9223372036854775707L) {
			return StringDecoder.decode("");
		} else if (value == -9223372036854775705L) {
			return StringDecoder.decode("");
		}else if (value == -9223372036854775706L) {
			return StringDecoder.decode("");
		} else if (value == -9223372036854775708L) {
			return StringDecoder.decode("");
		} else if (value == 0) {
			return StringDecoder.decode("");
		} else if (toElapsed) {
			return CommonUtil.formatDuration(value);
		} else {
			return CommonUtil.formatDate(value);
		}
	}

	/*
	 * GETTER & SETTERS
	 */

	public long getLastRun() {
		return lastRun;
	}

	public void setLastRun(long lastRun) {
		this.lastRun = lastRun;
	}

	public long getNextRun() {
		return nextRun;
	}

	public void setNextRun(long nextRun) {
		this.nextRun = nextRun;
	}

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getUid() {
		return this.uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append(lastRun + StringDecoder.decode(""));
		buff.append(nextRun + StringDecoder.decode(""));
		buff.append(profileName + StringDecoder.decode(""));
		buff.append(serverHost + StringDecoder.decode(""));
		buff.append(uid);
		return buff.toString();
	}

}
