/*
 * Generates and checks license keys whose tokens hold hashes of the product, a date text, a fixed
 * text, a segment number and a cumulative count. buildCode hashes these through appendSegments and
 * joins the hashes with the fixed text, the padded segment number, the encoded expiry day count
 * and the padded cumulative count, and generateKey wraps it with a formatted expiry date. verify
 * splits a key into six tokens, reads the same inputs back from them, recomputes the three hashes
 * and compares them with tokens 0, 2 and 4. Day counts run from 1 Jan 2010, and a count of 0 maps
 * to the permanent date.
 */
package com.velronia.commons.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LicenseKeyGenerator {

	/**
	 * When positive and already in the past, verify rejects time-limited keys whose token 1 equals
	 * one specific value; 0 turns the check off.
	 */
	public static long cutoffTime = 0;
	
	// A non-expiring license is timestamped at 1 Feb 2222

	/**
	 * Builds three segments from the given parts, hashes each of them with the prefix and
	 * appends them to the three StringBuffers supplied by the caller.
	 * 
	 * @param s1 - StringBuffer, where first segment is written
	 * @param s2 - StringBuffer, where second segment is written
	 * @param s3 - StringBuffer, where third segment is written
	 */
	private void appendSegments(String prefix, String product, int cum, int segNum, String postfix, StringBuffer s1, StringBuffer s2, StringBuffer s3) {
		// The cumulative count is zero-padded to three digits, so 1 becomes "001"; this text is
		// hashed as is, scrambled, and reordered, giving three different hashes that all use
		// prefix.
		String segment = prefix + product + Utils.padLeft("" + cum, 3, '0') + segNum + postfix;
		String segment2 = segment;
		
		segment = Utils.scramble(segment); 

		// Only the third text uses the scrambled product; segment2 still holds the copy taken
		// before any scrambling.
		product = Utils.scramble(product); 
		String segment3 = segNum + unnamed.G.L("") + cum + product + prefix + postfix;

		// Hash each segment separately
		segment3 = Utils.hash(segment3, prefix);
		String s = Utils.hash(segment2, prefix);
		String s0 = Utils.hash(segment, prefix);

		s1.append(s);
		s2.append(s0);
		s3.append(segment3);
	}

	/**
	 * A code that does not split into exactly six tokens counts as malformed, and each caller
	 * turns the null into its own failure value.
	 */
	private CommandLine parseCode(String sCode) {
		CommandLine cl = new CommandLine(sCode, "");
		if (cl.countTokens() != 6)
			return null;
		return cl;
	}

	public String generateKey(String product, int cumulative, Date expiryDate, int segmentNumber, String fixedText) {

		String d =  Utils.formatDate(expiryDate);
		String dt = "" + d;

		String newKey = buildCode(product, dt, cumulative, expiryDate, segmentNumber, fixedText, true);	
		if (System.getProperty(unnamed.G.L(""), unnamed.G.L("")).equalsIgnoreCase( unnamed.G.L(""))) {
			if (product.equalsIgnoreCase( unnamed.G.L(""))) {
				
				// Increment the fourth token of the generated key
				CommandLine oldCl = new CommandLine(newKey, "");
				// Token 3 holds the zero-padded day count; it is raised by one and padded back to
				// six digits, so "000365" becomes "000366", and the six tokens are joined again
				// with nothing between them.
				if (oldCl.countTokens() == 6) {
					int checkNum = Utils.toInt(oldCl.getToken(3));
					checkNum++;
					String newSC = Utils.padLeft(checkNum + "", 6, '0');
					newKey = oldCl.getToken(0) + "" + oldCl.getToken(1) + "" + oldCl.getToken(2) + "" + newSC + "" + oldCl.getToken(4) + "" + oldCl.getToken(5);
				}
			}
		}
		return newKey;
	}

	public Date getPermanentDate() {
		// Calendar months start at zero, so month 1 is February; getExpiryDate returns this date
		// for a day count of 0.
		java.util.GregorianCalendar gc = new java.util.GregorianCalendar(2222, 1, 1);
		return gc.getTime();
	}

	public Date getExpiryDate(String code) {
		if (code == null)
			return null;

		CommandLine cl = parseCode(code);
		if (cl == null)
			return null;

		int days = 0;
		try {
			// Token 3 is the day count from 1 Jan 2010: 30 gives 31 Jan 2010, 0 gives the
			// permanent date, and a non-numeric token gives null through the catch.
			days = Integer.parseInt(cl.getToken(3));
			if (days == 0)
				return getPermanentDate();
			java.util.GregorianCalendar gc = getEpochCalendar();
			gc.add(Calendar.DATE, days);
			return gc.getTime();
		} catch (Exception e) {
			return null;
		}
	}

	private String extractSegment(String code, int segmentNumber) {
		if (code == null)
			return null;

		CommandLine cl = parseCode(code);
		if (cl == null)
			return null;

		// Token 1 must also hold the two-digit segment number after the fixed text, hence the +2;
		// with segmentNumber 4, a token starting "ABCD07" yields "ABCD".
		if (cl.getToken(1).length() < (segmentNumber + 2))
			return null;
		return cl.getToken(1).substring(0, segmentNumber);
	}

	/**
	 * Builds a key from the three segments, the fixed text, the encoded expiry date and the cumulative number.
	 * 
	 * @param useHmac - when true, the expiry date is encoded without an extra day, otherwise one day is added
	 */
	public String buildCode(String product, String daysSince1Jan2010, int cumulative, Date expiryDate, int segmentNumber, String fixedText, boolean useHmac) {
		StringBuffer segment1 = new StringBuffer();
		StringBuffer segment2 = new StringBuffer();
		StringBuffer segment3 = new StringBuffer();
		
		appendSegments(product, daysSince1Jan2010, cumulative, segmentNumber, fixedText, segment1, segment2, segment3);
		
		String daysDate;
		if (expiryDate == null) {
			daysDate = unnamed.G.L("");
		} else {
			// With useHmac false one day is added, so an expiry 365 days after 1 Jan 2010 is
			// encoded as "000366".
			int additionalDays = useHmac ? 0 : 1;
			daysDate = encodeDaysWithOffset(expiryDate, additionalDays);
		}
		
		// The whole key is upper-cased, which is why verify compares the hash tokens without
		// regard to case.
		return (segment1.toString() + "" + fixedText + Utils.padLeft("" + segmentNumber, 2, '0') + "" + segment2.toString() + "" +
			daysDate + "" + segment3.toString() + unnamed.G.L("") + Utils.padLeft("" + cumulative, 4, '0')).toUpperCase();

	}

	/**
	 * Returns the number of days between 1 Jan 2010 and the input date, padded with zeros to 6 characters.
	 */
	public String encodeDays(Date expiryDate) {
		Date epoch = getEpochCalendar().getTime();
		// Example: 1 Jan 2011 lies 365 days after the epoch and is returned as "000365".
		long days = Utils.daysBetween(epoch, expiryDate, false);
		return Utils.padLeft("" + days, 6, '0');
	}

	public int getSegmentNumber(String code, int segmentNumber) {
		CommandLine cl = parseCode(code);
		if (cl == null)
			return -1;

		String sSeg1 = cl.getToken(1);
		if (sSeg1.length() < (segmentNumber + 2))
			return -1;
		try {
			// Reads the two characters after the fixed text, so "ABCD07" with segmentNumber 4
			// gives 7; non-digits give -1.
			return Integer.parseInt(sSeg1.substring(segmentNumber, segmentNumber + 2));
		} catch (Exception e) {
			return -1;
		}
	}

	public static void main(String args[]) {
		LicenseKeyGenerator lkm = new LicenseKeyGenerator();

		String oldKey = lkm.buildCode(unnamed.G.L(""), unnamed.G.L(""), 1, null, 1,  unnamed.G.L(""), false);
		
		
		
		// Thirty days in milliseconds, 2,592,000,000, used to make one key that expires in 30 days
		// and one that expired 30 days ago; each key is then verified and the outcome printed.
		long delta = 30l * 24l * 60l * 60l * 1000l;
		String tmpKey = lkm.generateKey( unnamed.G.L(""), 1, new Date(System.currentTimeMillis() + delta), 1, unnamed.G.L(""));

		String expKey = lkm.generateKey( unnamed.G.L(""), 1, new Date(System.currentTimeMillis() - delta), 1,  unnamed.G.L(""));

		System.out.println( unnamed.G.L("") + oldKey);
		System.out.println( unnamed.G.L("") + tmpKey);

		if (lkm.verify(oldKey,  unnamed.G.L(""), unnamed.G.L(""), 4)) {
			System.out.println( unnamed.G.L(""));
		} else {
			System.out.println( unnamed.G.L(""));
		}
		if (lkm.verify(tmpKey,  unnamed.G.L(""), unnamed.G.L(""), 4)) {
			System.out.println( unnamed.G.L("") + lkm.getExpiryDate(tmpKey));
		} else {
			System.out.println( unnamed.G.L(""));
		}
		if (lkm.verify(expKey,  unnamed.G.L(""), unnamed.G.L(""), 4)) {

		} else {
			System.out.println( unnamed.G.L(""));
		}

	}

	/**
	 * Like encodeDays, but adds the given offset to the number of days since 1 Jan 2010.
	 */
	public String encodeDaysWithOffset(Date expiryDate, int daysOffset) {
		Date epoch = getEpochCalendar().getTime();
		// Unlike encodeDays, this counts with Utils.elapsedDays and adds the offset before
		// padding.
		long days = Utils.elapsedDays(epoch, expiryDate) + daysOffset;
		return Utils.padLeft("" + days, 6, '0');
	}

	private int getCheckNumber(String daysSince) {
		if (daysSince == null)
			return 0;
		CommandLine cl = parseCode(daysSince); 
		if (cl == null)
			return 0;

		// Characters 2 to 5 of token 5 are parsed as the cumulative count, so "XX0012" gives 12; a
		// shorter or non-numeric token gives 0.
		if (cl.getToken(5).length() < 6)
			return 0;
		try {
			return Integer.parseInt(cl.getToken(5).substring(2, 6));
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean verify(String key, String product, String brandingId, int segmentNumber) {
		CommandLine cl = parseCode(key);
		if (cl == null)
			return false;

		try {
			int code = Integer.parseInt(cl.getToken(3));

			Date expirationDate = getExpiryDate(key);

			// For these products token 3 is replaced by a fixed text before the inputs are read
			// back; other keys with a positive day count must not have expired, and they hash the
			// formatted expiry date as their date text, as generateKey does.
			if (product.equals( unnamed.G.L("")) || product.equals( unnamed.G.L("")) || product.equals( unnamed.G.L(""))) { 
				if (cl.countTokens() == 6) {
					key = cl.getToken(0) + "" + cl.getToken(1) + "" + cl.getToken(2) + unnamed.G.L("") + cl.getToken(4) + "" + cl.getToken(5);
				}
			} else if (code > 0) {
				long expTime = expirationDate.getTime();
				if (expTime < System.currentTimeMillis())
					return false; // Expired
				
				if (cutoffTime > 0 && cutoffTime < System.currentTimeMillis() && cl.getToken(1).equals( unnamed.G.L(""))) {
					return false;
				}

				brandingId = Utils.formatDate(expirationDate);
			}
		} catch (Exception e) {
			return false;
		}

		StringBuffer segment1 = new StringBuffer();
		StringBuffer segment2 = new StringBuffer();
		StringBuffer segment3 = new StringBuffer();

		// All three inputs are read back from the key itself, so a key verifies only if its hashes
		// match the values it carries.
		int workingCumulative = getCheckNumber(key);
		int workingSegmentNumber = getSegmentNumber(key, segmentNumber);
		String workingFixedText = extractSegment(key, segmentNumber);
		
		appendSegments(product, brandingId, workingCumulative, workingSegmentNumber, workingFixedText, segment1, segment2, segment3);

		// When this system property has the matching value, the recomputed hashes are printed for
		// tracing.
		if (System.getProperty(unnamed.G.L("")) != null && System.getProperty(unnamed.G.L("")).equalsIgnoreCase( unnamed.G.L(""))) {
			System.out.println( unnamed.G.L("") + (segment1) + unnamed.G.L("") + segment2 + unnamed.G.L("") + (segment3));
		}

		String s1 = cl.getTokenWithDefault(0,  unnamed.G.L(""));
		String s2 = cl.getTokenWithDefault(2,  unnamed.G.L(""));
		String s3 = cl.getTokenWithDefault(4,  unnamed.G.L(""));

		// All three hash tokens must match, ignoring case because buildCode upper-cases keys.
		if (s1.equalsIgnoreCase(segment1.toString()) && s2.equalsIgnoreCase(segment2.toString()) && s3.equalsIgnoreCase(segment3.toString())) {
			return true;
		}

		return false;
	}

	/**
	 * Returns a new calendar on each call, because callers such as getExpiryDate add days to it.
	 */
	private GregorianCalendar getEpochCalendar() {
		return new GregorianCalendar(2010, 0, 1);
	}

}
