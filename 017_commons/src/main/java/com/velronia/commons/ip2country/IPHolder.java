package com.velronia.commons.ip2country;

import com.velronia.commons.exception.InvalidInputException;

/**
 * Ordered by startIP only, except when the argument is a search key with code "ZZ".
 */
public class IPHolder implements Comparable<IPHolder> {
	private long startIP;
	private long endIP;

	/**
	 * Two letter country code. The length of the array should always be two.
	 */
	byte[] ccode;

	public IPHolder(long startIP, long endIP, String countryCode) throws InvalidInputException {
		this.startIP = startIP;
		this.endIP = endIP;
		setCcode(countryCode);
	}

	/**
	 * Not symmetric, because only the argument's code is checked. This matches
	 * Collections.binarySearch, which calls compareTo on list elements and passes the key as the
	 * argument.
	 */
	@Override
	public int compareTo(IPHolder other) {
		/* A country code of ZZ marks a search key; its startIP holds the IP being looked up */
		if (other.ccode[0] == 'Z' && other.ccode[1] == 'Z') {
			/*
			 * 3 Scenarios - (a) The incoming IP falls within the range, (b) it is higher than the range and (c) it is lower than the range
			 */

			/* The incoming IP falls within this range */
			if (this.startIP <= other.startIP && this.endIP >= other.startIP) {
				return 0;
			}

			/* This range lies entirely below the incoming IP */
			if (this.endIP < other.startIP) {
				return -1;
			}

			/* This range lies above the incoming IP */
			return 1;
		}

		// Ranges with the same start compare equal whatever their end addresses.
		if (other.startIP == this.startIP) {
			return 0;
		} else if (this.startIP < other.startIP) {
			return -1;
		}
		return 1;
	}

	public byte[] getCcode() {
		return ccode;
	}

	public long getEndIP() {
		return endIP;
	}

	public long getStartIP() {
		return startIP;
	}

	/**
	 * No length check here, but compareTo reads ccode[0] and ccode[1], so a shorter array throws.
	 */
	public void setCcode(byte[] ccode) {
		this.ccode = ccode;
	}

	/**
	 * Two letter country code, either plain or wrapped in one character on each side
	 * (four characters). Only the two letters are stored.
	 * 
	 * @param countryCode
	 * @throws InvalidInputException
	 */
	public void setCcode(String countryCode) throws InvalidInputException {
		// A null code throws NullPointerException.
		if (countryCode.length() != 2 && countryCode.length() != 4) {
			throw new InvalidInputException("Country code MUST be two characters long");
		}

		if (countryCode.length() == 4) {
			// Drops the first and last characters, for example a quoted TR of four characters
			// becomes TR.
			ccode = countryCode.substring(1, 3).getBytes();
		} else {
			ccode = countryCode.getBytes();
		}
	}

	public void setEndIP(long endIP) {
		this.endIP = endIP;
	}

	public void setStartIP(long startIP) {
		this.startIP = startIP;
	}

	public String toString() {
		return startIP + ", " + endIP + ", " + new String(ccode) + ".";
	}
}
