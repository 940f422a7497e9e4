/*
 * Summarises server activity: total and maximum concurrent sessions, the average as a float, the
 * server start time as an already formatted string, and the list of sessions now active. Every
 * value is set from outside. The bean computes nothing itself and keeps the session list by the
 * reference it is given.
 */
package com.velronia.syncrify.bean;

import java.util.List;

public class ActivityBean {
	private int totalSessions, maxConcurrentSessions;
	private float avgConcurrentSessions;
	private String serverRunningSince;
	/**
	 * Each element describes one running session, with its profile, user, address and progress.
	 */
	private List<ActivitySessionBean> activeSessions; 

	public String getServerRunningSince() {
		return serverRunningSince;
	}
	public int getTotalSessions() {
		return totalSessions;
	}
	public void setActiveSessions(List<ActivitySessionBean> activeSessions) {
		this.activeSessions = activeSessions;
	}
	public void setServerRunningSince(String serverRunningSince) {
		this.serverRunningSince = serverRunningSince;
	}
	public void setTotalSessions(int totalSessions) {
		this.totalSessions = totalSessions;
	}
	public int getMaxConcurrentSessions() {
		return maxConcurrentSessions;
	}
	public float getAvgConcurrentSessions() {
		return avgConcurrentSessions;
	}
	public void setAvgConcurrentSessions(float avgConcurrentSessions) {
		this.avgConcurrentSessions = avgConcurrentSessions;
	}
	public List<ActivitySessionBean> getActiveSessions() {
		return activeSessions;
	}

	public void setMaxConcurrentSessions(int maxConcurrentSessions) {
		this.maxConcurrentSessions = maxConcurrentSessions;
	}
	
}
