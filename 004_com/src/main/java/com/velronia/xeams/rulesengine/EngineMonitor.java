/*
 * Holds one event's processing state: subject, spam reason, status, score, running totals of good,
 * spam and possible-spam results, profile ID, a start time and JVM memory figures. Values come in
 * through the constructor or setters and go out through plain getters. No method checks a value or
 * derives one field from another.
 */
package com.velronia.xeams.rulesengine;

import java.io.Serializable;

/**
 * Each instance of this class hold one event's status while
 * it is being processed by the engine  
 *
 */
public class EngineMonitor implements Serializable {
	/**
	 * Fixed so that serialized instances still deserialize after compatible changes to the class.
	 */
	static final long serialVersionUID = -7898900426163343494L;
	String spamReason = null;
	String subject = null;
	int status = 0;
	int score = 0;
	int totalGood = 0, totalSpam = 0, totalPossibleSpam = 0, profileId = 0;
	long serverRunningSince = 0; 
	/**
	 * Both memory figures are read from the JVM runtime once, in the constructor, and have no
	 * setters. They therefore describe memory at the moment the monitor was built, not when it is
	 * read.
	 */
	long freeMemory = 0, totalMemory = 0;
	
	
	
	
	public long getFreeMemory() {
		return freeMemory;
	}

	
	
	
	public int getStatus() {
		return status;
	}
	
	public void setTotalSpam(int i) {
		totalSpam=i;	
	}

	public void setTotalGood(int i) {
		totalGood=i;
	}

	public void setStatus(int i) {
		status=i;
	}

	public int getTotalPossibleSpam() {
		return totalPossibleSpam;
	}
	
	public void setSpamReason(String i) {
		spamReason=i;
	}

	public int getScore() {
		return score;
	}
	
	public void setScore(int i) {
		score=i;
	}

	public int getTotalSpam() {
		return totalSpam;
	}

	public String getSubject() {
		return subject;
	}

	public String getSpamReason() {
		return spamReason;
	}

	
	/**
	 * Stores each argument as given, without validation; startTime becomes serverRunningSince.
	 */
	public EngineMonitor(String subject, String spamReason, int status, int score, int totalGood, int totalSpam, int totalPossibleSpam, int profileId, long startTime) {
		this.subject = subject;
		this.spamReason = spamReason;
		this.status = status;
		this.score = score;
		this.totalGood = totalGood;
		this.totalSpam = totalSpam;
		this.totalPossibleSpam = totalPossibleSpam;
		this.serverRunningSince = startTime;
		this.freeMemory = Runtime.getRuntime().freeMemory();
		this.totalMemory = Runtime.getRuntime().totalMemory();
	}


	public int getTotalGood() {
		return totalGood;
	}


	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}

	
	public int getProfileId() {
		return profileId;
	}




	public long getTotalMemory() {
		return totalMemory;
	}




	public long getServerRunningSince() {
		return serverRunningSince;
	}




	public void setTotalPossibleSpam(int totalPossibleSpam) {
		this.totalPossibleSpam = totalPossibleSpam;
	}




	public void setSubject(String subject) {
		this.subject = subject;
	}




	public void setServerRunningSince(long serverRunningSince) {
		this.serverRunningSince = serverRunningSince;
	}
	
	


}
