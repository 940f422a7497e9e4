/*
 * Tallies good, spam and possible-spam counts under a name, with increment methods and a toString
 * that joins the name and the counts.
 */
package com.velronia.xeams.bean;

import unnamed.StringDecoder;

public class Name3IntegersPair extends NameValuePair {
	int good;
	int spam;
	int possibleSpam;
	
	public Name3IntegersPair(String name) {
		// The inherited string value is set to "0" and is not updated as the counters change.
		super(name, "0");
		good = 0;
		spam = 0;
		possibleSpam = 0;
	}

	/**
	 * The arguments come in the order good, possibleSpam, spam, which differs from the field
	 * order.
	 */
	public Name3IntegersPair(String name, int good, int possibleSpam, int spam) {
		super(name, "");
		this.good = good;
		this.spam = spam;
		this.possibleSpam = possibleSpam;
	}

	
	public void incGood() {
		good++;
	}
	
	/**
	 * Adds the given amount with no bounds check, so int overflow wraps silently.
	 */
	public void incGoodBy(int theadshold) {
		good += theadshold;
	}

	public void incSpamBy(int theadshold) {
		spam += theadshold;
	}

	public void incPossibleSpamBy(int theadshold) {
		possibleSpam += theadshold;
	}
	
	public void incSpam() {
		spam++;
	}
	
	public void incPossibleSpam() {
		possibleSpam++;
	}


	/**
	 * @return the good
	 */
	public int getGoodCount() {
		return good;
	}

	
	/**
	 * @return the spam
	 */
	public int getSpamCount() {
		return spam;
	}

	/**
	 * @return the possibleSpam
	 */
	public int getPossibleSpamCount() {
		return possibleSpam;
	}
	
	@Override
	public String toString() {
		// Prints the counts in the order good, spam, possibleSpam.
		return name + StringDecoder.decode("") + good + StringDecoder.decode("") + spam + StringDecoder.decode("") + possibleSpam;
	}
}
