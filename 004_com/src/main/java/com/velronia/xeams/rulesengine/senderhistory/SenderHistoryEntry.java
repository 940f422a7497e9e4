/*
 * Holds one sender's message counters and last-contact time, and converts them to and from a
 * six-field text record. Counters change through the synchronized increment methods, and each of
 * those also sets the time to now. toRecordLine writes the fields in the order parseRecord reads
 * them back. calculateScore and ratioScore turn the counters into a score, and describe renders a
 * summary.
 */
package com.velronia.xeams.rulesengine.senderhistory;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.bean.SenderHistoryBean;

import unnamed.StringDecoder;

public class SenderHistoryEntry implements Comparable<SenderHistoryEntry>, SenderHistoryBean {

	private int inboundHamCount;
	
	private int inboundPossibleSpamCount;
	
	private int inboundSpamCount;
	
	private int outboundHamCount;
	
	private long lastCommunicationTime ;
	
	private String email;

	/**
	 * Like every increment method, this one is synchronized and sets the last-contact time to now.
	 * The setters and getters take no lock.
	 */
	public synchronized void incrementPossibleSpam() {
		inboundPossibleSpamCount++;
		lastCommunicationTime = System.currentTimeMillis();
	}

	/**
	 * Needs exactly six tokens: email, inbound ham, possible spam, inbound spam, outbound ham,
	 * then time. A null first token returns with nothing changed. On a bad number, the fields
	 * parsed before it keep their new values, and the time, which is parsed last, stays as it was.
	 */
	public void parseRecord(String line) throws InvalidInputException {
		TokenHolder dl = new TokenHolder(line, "");
		if ( dl.getCount() != 6) {
			throw new InvalidInputException (StringDecoder.decode("") + dl.getCount() + StringDecoder.decode("") + line);
		} else if ( dl.getToken(0) == null ) {
			return;
		}
		this.email = dl.getToken(0).toLowerCase();
		try {
			this.inboundHamCount = Integer.parseInt(dl.getToken(1));
			this.inboundPossibleSpamCount = Integer.parseInt(dl.getToken(2));
			this.inboundSpamCount = Integer.parseInt(dl.getToken(3));
			this.outboundHamCount = Integer.parseInt(dl.getToken(4));
			this.lastCommunicationTime = Long.parseLong(dl.getToken(5));
		} catch ( NumberFormatException nfe) {
			throw new InvalidInputException(StringDecoder.decode("") + line);
		}
		
	}

	@Override
	public int getInboundPossibleSpamCount() {
		return inboundPossibleSpamCount;
	}


	public synchronized void incrementOutboundHam() {
		outboundHamCount++;
		lastCommunicationTime = System.currentTimeMillis();
	}


	public void setLastCommunicationTime(long lastCommunicationTime) {
		this.lastCommunicationTime = lastCommunicationTime;
	}

	public void setInboundSpamCount(int inboundSpamCount) {
		this.inboundSpamCount = inboundSpamCount;
	}

	public void setInboundPossibleSpamCount(int inboundPossibleSpamCount) {
		this.inboundPossibleSpamCount = inboundPossibleSpamCount;
	}

	
	@Override
	public long getLastCommunicationTime() {
		return lastCommunicationTime;
	}

	@Override
	public int getInboundHamCount() {
		return inboundHamCount;
	}
	
	
	public synchronized void incrementInboundSpam() {
		inboundSpamCount++;
		lastCommunicationTime = System.currentTimeMillis();
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String toString() {
		return email;
	}
	
	public SenderHistoryEntry(String email) {
		this.email = email;
		inboundHamCount = 0;
		inboundPossibleSpamCount = 0;
		inboundSpamCount = 0;
		outboundHamCount = 0;
		lastCommunicationTime = 0;
	}

	@Override
	public int getInboundSpamCount() {
		return inboundSpamCount;
	}

	public void setOutboundHamCount(int outboundHamCount) {
		this.outboundHamCount = outboundHamCount;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public synchronized void incrementInboundHam() {
		inboundHamCount++;
		lastCommunicationTime = System.currentTimeMillis();
	}

	/**
	 * Orders this email against the other entry's email, which its toString returns. An entry with
	 * a null email throws NullPointerException here.
	 */
	@Override
	public int compareTo(SenderHistoryEntry other) {
		return email.compareTo(other.toString()); // case -sensitive
	}
	
	/**
	 * The email is lowercased here, as parseRecord does on reading, so a saved entry reloads under
	 * its lowercase key.
	 */
	public String toRecordLine() {
		StringBuilder sb = new StringBuilder();
		sb.append(email.toLowerCase()).append("");
		sb.append(inboundHamCount).append("");
		sb.append(inboundPossibleSpamCount).append("");
		sb.append(inboundSpamCount).append("");
		sb.append(outboundHamCount).append("");
		sb.append(lastCommunicationTime);
		return sb.toString();
	}
	
	/**
	 * The result is -(outboundHamCount × ratio), with ratio read from a system property. It is
	 * capped at the given score; only when it is not above that cap is it floored at a second
	 * property's value. Example: 3 outbound ham at ratio 10 gives -30, under a cap of 200, so only
	 * the floor applies.
	 */
	@Override
	public int calculateScore(int score, int totalCount) {
		
		String val = System.getProperty("", StringDecoder.decode(""));
        int p_ratio = Integer.parseInt(val);

		int maxScore = score;
		score = outboundHamCount * p_ratio * -1;
		if ( score > maxScore) {
			score = maxScore;
		} else {
			String intval = System.getProperty("", StringDecoder.decode(""));
			int intmin = TGlob.strToInt(intval, -1000);
			if ( score < intmin ) {
				score = intmin;
			}
		}
		return score;
	}

	public void setInboundHamCount(int inboundHamCount) {
		this.inboundHamCount = inboundHamCount;
	}

	/**
	 * Returns 0 when score is 0 or the four counters total less than totalCount. Otherwise it
	 * scales score by (spam - ham - 5×outbound) / (spam + ham + 5×outbound), and possible spam
	 * counts only toward the threshold. Example: score 100, outbound 1, ham 2, spam 4 gives -3/11,
	 * so (int)(-27.3) = -27.
	 */
	public int ratioScore(int score, int totalCount) {
		
		if( score == 0 ) {
			return 0;
		}
		double wholeRatio = score;
	
		if ( ( this.outboundHamCount  + this.inboundHamCount + this.inboundPossibleSpamCount + this.inboundSpamCount) < totalCount ) {
			// not enough data
			return 0;
		}
		
		int top = this.outboundHamCount * -5  - this.inboundHamCount + this.inboundSpamCount;
		int bottom = this.outboundHamCount * 5 + this.inboundHamCount + this.inboundSpamCount;
		double blend = 0.0;
		// bottom is zero only when outbound ham, inbound ham and inbound spam are all zero, which
		// leaves blend at 0.
		if ( bottom > 0) {
			blend = 1.0 * top / bottom;
		}
		
		score = (int) (wholeRatio * blend);	
		return score;
	}

	public String describe() {
		StringBuffer sb = new StringBuffer();
		// Uses a cap of 200, so the shown score is never above 200.
		int strScore = calculateScore(200, 0);
		
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode("")).append(outboundHamCount).append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append(strScore).append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append(TGlob.formatDate(lastCommunicationTime)).append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	@Override
	public int getOutboundHamCount() {
		return outboundHamCount;
	}
}
