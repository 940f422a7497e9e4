/*
 * Settings for one scan: server, user, port, key, threshold and a since/until range, plus mode,
 * weight and label set afterwards. The fields have no getters and are package-private, so only
 * classes in this package read them.
 */
package com.velronia.spamcheck;

public class ScanSettings {
	
	public static final int STATUS_OK = 1;
	public static final int STATUS_PENDING = 2;
	public static final int STATUS_ERROR = 3;
	
	/**
	 * mode starts as STATUS_OK. weight stays 0 and label stays null until their setters run.
	 */
	int mode = STATUS_OK, port;
	long since, until;
	float threshold, weight;
	String key, user, server, label;

	public void setMode(int mode) {
		this.mode = mode;
	}

	public ScanSettings(String server, String user, int port, float threshold, String key, long since, long until) {
		// The constructor turns a null server, user or key into an empty string, so readers in
		// this package need no null checks on those three.
		this.server = server == null ? "" : server;
		this.user = user == null ? "" : user;
		this.threshold = threshold;
		this.key = key == null ? "" : key;
		this.port = port;
		this.since = since;
		this.until = until;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public void setLabel(String label) {
		this.label = label;
	}


}
