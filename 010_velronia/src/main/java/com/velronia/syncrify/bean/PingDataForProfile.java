/*
 * Summarises one client backup profile for status display. inflate copies the last run, next run,
 * server host, uid and name out of a BackupProfile. The two string getters pass each time through
 * formatTime. That method turns reserved values and zero into fixed labels and formats any other
 * value as a date, using the future-date form for the next run.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.client.BackupProfile;

import unnamed.StringDecoder;

/**
 * This class holds the run times and server information of a client's profile.
 * 
 */
public class PingDataForProfile {
	private long lastRun;
	private long nextRun;
	private String profileName;
	private String serverHost;
	private String uid;
	
	public String getLastRanAsString () {
		return formatTime(this.lastRun, false);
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
	
	public String getNextRunAsString () {
		return formatTime(this.nextRun, true);
	}
	
	public void inflate (BackupProfile bup) {
		this.lastRun=bup.getLastRun();
		this.nextRun=bup.getNextRun(0);
		this.serverHost=bup.getServerHost(-1, true);
		this.uid = bup.getUid();
		this.profileName = bup.getProfileName();
	}
	public String getUid() {
		return uid;
	}
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	public void setLastRun(long lastRun) {
		this.lastRun = lastRun;
	}
	public long getNextRun() {
		return nextRun;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Four fixed reserved values and 0 each return their own label before any date formatting. All
	 * other values fall through to a date format.
	 */
	private String formatTime (long t, boolean forNextRun) {
		if (t== -9223372036854775707L) {
			return StringDecoder.decode("");
		} else if (t== -9223372036854775705L) {
			return StringDecoder.decode("");
		} else if (t== -9223372036854775706L) {
			return StringDecoder.decode("");
		} else if (t== -9223372036854775708L) {
			return StringDecoder.decode("");
		}else if (t== 0L) {
			return StringDecoder.decode("");
		}
		// Only the next run uses formatFutureDate. The last run uses plain formatDate.
		if (forNextRun == true) {
			return FileUtil.formatFutureDate(t);
		} else {
			return FileUtil.formatDate(t);
		}
	}
	
	@Override
	public String toString () {
		// Fields are joined in this order: last run, next run, profile name, server host, uid.
		return new StringBuilder()
			.append (this.lastRun).append(StringDecoder.decode(""))
			.append(this.nextRun).append(StringDecoder.decode(""))
			.append(this.profileName).append(StringDecoder.decode(""))
			.append(this.serverHost).append(StringDecoder.decode(""))
			.append (this.uid).toString();
	}

	public void setNextRun(long nextRun) {
		this.nextRun = nextRun;
	}

	public long getLastRun() {
		return lastRun;
	}
}
