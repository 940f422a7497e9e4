/*
 * Serializable summary of live monitoring data passed between client and server. It holds counts
 * of good, spam and possible-spam messages, the message list and a dataSince text. The percent
 * getters divide each count by getTotalCount, the sum of the three counts. Integer division
 * truncates, so shares can sum to less than 100: one of each gives 33, 33 and 33.
 */
package com.velronia.livemonitor.shared;

import java.io.Serializable;
import java.util.List;

/**
 * <p>
 * The object of this class holds all the live monitoring related information
 * that needs to be sent between the client and the server. 
 * </p>
 * 
 *
 */
public class LiveMonStatusHolder	implements Serializable {

	private int goodCount;
	private int spamCount;
	private int possibleSpamCount;
	/**
	 * This stays null until setMessages is called, and getMessages returns the same list reference
	 * that was set.
	 */
	private List<LiveMonMessageHolder> messages;
	private String dataSince;
	
	public String getDataSince() {
		return dataSince;
	}

	public void setMessages(List<LiveMonMessageHolder> messages) {
		this.messages = messages;
	}
	
	public int getGoodPercent() {
		// A zero total returns 0 rather than dividing by zero. For example, good 7, spam 2 and
		// possible 1 give a total of 10, and this returns 70.
		if (getTotalCount() == 0) {
			return 0;
		} else {
			// The multiplication happens before the division to keep precision. The product stays
			// within int only for counts up to 21474836.
			return (100 * this.goodCount/getTotalCount());
		}
	}
	
	public void setDataSince(String dataSince) {
		this.dataSince = dataSince;
	}

	public void setGoodCount(int goodCount) {
		this.goodCount = goodCount;
	}

	public void setSpamCount(int spamCount) {
		this.spamCount = spamCount;
	}

	public int getPossibleSpamCount() {
		return possibleSpamCount;
	}

	public int getSpamPercent() {
		if (getTotalCount() == 0) {
			return 0;
		} else {
			return (100 * this.spamCount/getTotalCount());
		}
	}

	public int getPossibleSpamPercent() {
		if (getTotalCount() == 0) {
			return 0;
		} else {
			return (100 * possibleSpamCount/getTotalCount());
		}
	}

	public void setPossibleSpamCount(int possibleSpamCount) {
		this.possibleSpamCount = possibleSpamCount;
	}

	public int getTotalCount() {
		int t = goodCount + possibleSpamCount + spamCount; 
		return t;
	}

	public List<LiveMonMessageHolder> getMessages() {
		return messages;
	}

	public int getSpamCount() {
		return spamCount;
	}
	
	public int getGoodCount() {
		return goodCount;
	}

}
