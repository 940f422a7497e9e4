/*
 * Serializable tally of spam, good and possible-spam message counts, which can be incremented by
 * category index or set directly.
 */
package com.velronia.xeams.rulesengine.reports;

import java.io.Serializable;

public class MessageCountHolder implements Serializable {
	private int   spamCount;
	private int   possibleCount;
	private int   goodCount;

	public int getGoodCount() {
		return goodCount;
	}
	/**
	 * which selects the counter: 0 adds to spam, 1 to good, 2 to possible; any other value changes
	 * nothing. These are the same codes ReportLogWriter uses for SPAM, GOOD and POSSIBLE_SPAM. The
	 * method is synchronized so concurrent increments are not lost.
	 */
	public synchronized void incCount(final int which, final int count){
		switch (which){
		case 0: spamCount+=  count;
			break;
		case 1: goodCount+= count;
			break;
		case 2: possibleCount+=count;
			break;
		}
	}
	public void setGoodCount(final int goodCount) {
		this.goodCount = goodCount;
	}
	public MessageCountHolder(){
		spamCount=0;
		possibleCount=0;
		goodCount=0;
	}
	public int getSpamCount() {
		return spamCount;
	}
	public void setPossibleCount(final int possibleCount) {
		this.possibleCount = possibleCount;
	}
	public int getPossibleCount() {
		return possibleCount;
	}
	/**
	 * The argument order is good, possible, spam, which differs from the incCount index order.
	 */
	public MessageCountHolder(final int good, final int possible, final int spam){
		goodCount = good;
		possibleCount = possible;
		spamCount = spam;
	}
	public void setSpamCount(final int spamCount) {
		this.spamCount = spamCount;
	}
	/**
	 * Goes through the synchronized two-argument form with count 1.
	 */
	public void incCount(final int which){
		incCount (which, 1);
	}

	static final long serialVersionUID = -6007447400700369412L;
}
