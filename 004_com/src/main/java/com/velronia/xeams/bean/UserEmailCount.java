/*
 * Holds four message counters, three inbound categories and one outbound, set and read through
 * plain accessors.
 */
package com.velronia.xeams.bean;

/**
 * Used by the getEmailCountSinceMidnight method
 * 
 */
public class UserEmailCount {
	private int outboundCount;
	private int goodCount;
	private int spamCount;
	private int possibleSpamCount;
	
	public int getGoodCount() {
		return goodCount;
	}
	/**
	 * Outbound messages are left out: with good 5, spam 2 and possible spam 1, the total is 8
	 * whatever outboundCount holds.
	 */
	public int getTotalInbound(){
		return goodCount + spamCount + possibleSpamCount;
	}
	public void setGoodCount(int inboundCount) {
		this.goodCount = inboundCount;
	}
	public void setSpamCount(int spamCount) {
		this.spamCount = spamCount;
	}
	public int getPossibleSpamCount() {
		return possibleSpamCount;
	}
	public void setOutboundCount(int outboundCount) {
		this.outboundCount = outboundCount;
	}
	public int getOutboundCount() {
		return outboundCount;
	}
	public int getSpamCount() {
		return spamCount;
	}
	public void setPossibleSpamCount(int possibleSpamCount) {
		this.possibleSpamCount = possibleSpamCount;
	}
}
