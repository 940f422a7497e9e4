/*
 * Holds one report date's good, possible-spam and spam counts and sorts them for a history view.
 * compareTo picks its key from sortOrder, so every element should carry the same sortOrder before
 * a sort. Values 2, 3, 4 and 5 sort descending by spam, possible-spam, good and total counts, and
 * any other value sorts ascending by date. Totals are derived lazily by calculateTotalEmails,
 * which also replaces missing counts with zero.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.TGlob;

import java.util.Date;

public class HistoricCountHolder implements Comparable<HistoricCountHolder>{

	private Date reportDate;
	private Integer spamCount;
	private Integer possibleSpamCount;
	private Integer goodCount;
	private Integer totalEmails;
	/**
	 * Sort key selector read by compareTo; it defaults to 0, which means date order.
	 */
	private int sortOrder;

	public Date getReportDate() {
		return reportDate;
	}

	@Override
	public int compareTo(HistoricCountHolder o) {

		// Both totals are filled in first so that sort order 5 never compares a null; this also
		// sets any unset counts on both objects to zero.
		if(o.totalEmails == null){
			o.calculateTotalEmails();
		}

		if(this.totalEmails == null){
			this.calculateTotalEmails();
		}

		if(sortOrder == 2){
			// Negated so larger counts come first, e.g. spam 9 sorts before spam 4.
			return -spamCount.compareTo(o.spamCount);
		}

		if(sortOrder == 3){
			return -possibleSpamCount.compareTo(o.possibleSpamCount);
		}

		if(sortOrder == 4){
			return -goodCount.compareTo(o.goodCount);
		}

		if(sortOrder == 5){
			return -totalEmails.compareTo(o.totalEmails);
		}

		// Fallback for any other sortOrder, including the default 0: oldest date first.
		return reportDate.compareTo(o.reportDate);
	}

	public int getGoodCount() {
		return goodCount;
	}

	public void setSpamCount(int i) {
		spamCount = new Integer(i);
	}

	public void setPossibleSpamCount(int i) {
		possibleSpamCount = new Integer(i);
	}

	public String getReportDateAsString() {
		return TGlob.formatDateOnly(getReportDate().getTime());
	}

	public void setReportDate(Date d) {
		reportDate = d;
	}

	public int getTotalEmails() {
		// Recomputed on each call, so counts set after an earlier total are reflected.
		calculateTotalEmails();

		return totalEmails;
	}

	public int getSpamCount() {
		return spamCount;
	}

	public void setSortOrder(int i) {
		sortOrder = i;
	}

	public int getPossibleSpamCount() {
		return possibleSpamCount;
	}

	public void calculateTotalEmails() {

		if(goodCount == null){
			goodCount = new Integer(0);
		}

		if(possibleSpamCount == null){
			possibleSpamCount = new Integer(0);
		}

		if(spamCount == null){
			spamCount = new Integer(0);
		}

		// Example: good 10, possible 2 and spam 5 give a total of 17.
		totalEmails = new Integer(goodCount.intValue()
				+ possibleSpamCount.intValue() + spamCount.intValue());
	}

	public void setGoodCount(int i) {
		goodCount = new Integer(i);
	}
}
