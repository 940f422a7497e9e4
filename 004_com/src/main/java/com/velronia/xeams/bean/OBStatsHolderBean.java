package com.velronia.xeams.bean;

/**
 * How many outbound messages went to one address over the last 1, 5, 10, 20 and 30 days.
 * Sorted busiest first (by the 30-day count, then by address).
 */
public class OBStatsHolderBean implements Comparable<OBStatsHolderBean> {

	public String email;
	public int count01;
	public int count05;
	public int count10;
	public int count20;
	public int count30;

	public OBStatsHolderBean(String email) {
		this.email = email;
	}

	@Override
	public int compareTo(OBStatsHolderBean other) {
		if (count30 != other.count30) {
			return count30 > other.count30 ? -1 : 1;
		}
		return email.compareTo(other.email);
	}
}
