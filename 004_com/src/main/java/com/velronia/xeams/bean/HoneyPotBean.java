/*
 * Plain data holder for one IP address entry, with its score, a hip value and a last-updated time
 * kept as text.
 */
package com.velronia.xeams.bean;

public class HoneyPotBean {
	private int hip;
	private String ipAddress;
	private String lastUpdated;
	private int score;

	/**
	 * Arguments arrive in the order ip, lastUpdated, score, hip, so callers must pass them in that
	 * order.
	 */
	public HoneyPotBean(String ip, String lastUpdated, int score, int hip) {
		super();
		this.ipAddress = ip;
		this.lastUpdated = lastUpdated;
		this.score = score;
		this.hip = hip;
	}

	public void setIpAddress(String string) {
		ipAddress = string;
	}

	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setHip(int hip) {
		this.hip = hip;
	}

	public int getScore() {
		return score;
	}

	public String getLastUpdated() {
		return lastUpdated;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getHip() {
		return hip;
	}

}
