/*
 * Builds and checks license tokens of six parts: digests at positions 0, 2 and 4, a customer
 * prefix plus a two-digit count at 1, a day count since a fixed epoch at 3, and a sequence number
 * at characters 2 to 5 of part 5. buildToken gets its digests from appendHashes and joins
 * everything in upper case. isValid splits a token, applies expiry rules, then recomputes the
 * digests from the caller's product id and version date plus the token's own prefix, count and
 * sequence.
 */
package com.velronia.commons.util;

import java.util.Date;
import java.util.GregorianCalendar;

import unnamed.StringDecoder;

public class LicenseCodec2 {
	
	/**
	 * Null, a token without six parts, a part 5 shorter than six characters or non-digits all give
	 * 0; part 5 "XY0012" gives 12.
	 */
	private int readSequence(String token) {
		
		if (token == null) {
			return 0;
		}
		
		TokenHolder df = parseToken(token);
		
		if (df == null) {
			return 0;
		}
		
		if (df.getTokenAt(5).length() < 6) {
			return 0;
		}
		
		try {
			String seq4 = df.getTokenAt(5).substring(2, 6);
			return Integer.parseInt(seq4);
		} catch (Exception e) {
		}
		
		return 0;
	}

	/**
	 * Days from the epoch to d plus offsetDays, padded with '0' to six characters: 100 days with
	 * offset 1 gives 101.
	 */
	public String encodeDateCode(Date d, int offsetDays) {
		long lll = CommonUtil.daysBetween(getEpochCalendar().getTime(), d);
		
		return CommonUtil.pad(lll + offsetDays + "", 6, '0');
	}

	/**
	 * The formatted expiry date is the version-date input of the digests. When the checked
	 * property and product id both match, the part 3 day count goes up by one, "000500" becoming
	 * "000501", one day later.
	 */
	public String generateToken(String productId, int maxDba, Date expiryDate, int sequence, String suffix) {
		
		String productVersionFirstTwoDig = CommonUtil.formatDate(expiryDate.getTime());
		
		String token = buildToken(productId, productVersionFirstTwoDig + "", maxDba, expiryDate, sequence, suffix, true);
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) == true && productId.equalsIgnoreCase(StringDecoder.decode("")) == true) {
			TokenHolder df = new TokenHolder(token, "");
			if (df.getTokenCount() == 6) {
				int currSequence = CommonUtil.toInt(df.getTokenAt(3), 0);
				currSequence++;
				String newSeq = CommonUtil.pad(currSequence + "", 6, '0');
				token = df.getTokenAt(0) + "" + df.getTokenAt(1) + "" + df.getTokenAt(2) + "" + newSeq + "" + df.getTokenAt(4) + "" + df.getTokenAt(5);
			}
		}
		
		return token;
	}

	public Date getFarFutureDate() {
		GregorianCalendar cal = new GregorianCalendar(2222, 1, 1);
		return cal.getTime();
	}

	/**
	 * True only when the expiry rules pass and all three recomputed digests match parts 0, 2 and
	 * 4; maxDbaFirstParamToBuildToken is the prefix length in part 1.
	 */
	public boolean isValid(String token, String productIdOut, String productVersionDateOut, int maxDbaFirstParamToBuildToken) {
		TokenHolder df = parseToken(token);
		if (df == null) {
			return false;
		}
		try {
			// Holds the part 3 day count; a non-numeric value throws, and the catch below returns
			// false.
			int sequence = Integer.parseInt(df.getTokenAt(3));
			Date expiry = getExpiryDate(token);
			// For the three product ids matched here no expiry or deadline check runs; only the
			// digests decide.
			if (productIdOut.equals(StringDecoder.decode("")) || productIdOut.equals(StringDecoder.decode("")) || productIdOut.equals(StringDecoder.decode(""))) {
				if (df.getTokenCount() == 6) {
					token = df.getTokenAt(0) + "" + df.getTokenAt(1) + "" + df.getTokenAt(2) + StringDecoder.decode("") + df.getTokenAt(4) + "" + df.getTokenAt(5);
				}
			} else {
				// Only a nonzero day count, meaning a token that has an expiry date, is compared
				// with the clock.
				if (sequence > 0) {
					if (expiry.getTime() < System.currentTimeMillis()) {
						return false;
					}
					if (deadline > 0 && deadline < System.currentTimeMillis()) {
						if (df.getTokenAt(1).equals(StringDecoder.decode(""))) {
							return false;
						}
					}
					productVersionDateOut = CommonUtil.formatDate(expiry.getTime());
				}
			}

		} catch (Exception e) {
			return false;
		}
		
		StringBuffer md51 = new StringBuffer();
		StringBuffer md52 = new StringBuffer();
		StringBuffer md53 = new StringBuffer();
		appendHashes(productIdOut, productVersionDateOut, readSequence(token), parseTwoDigits(token, maxDbaFirstParamToBuildToken),  getPrefix(token, maxDbaFirstParamToBuildToken), md51, md52, md53);
		
		if (System.getProperty(StringDecoder.decode("")) != null && System.getProperty(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) == true) {
			System.out.println(StringDecoder.decode("") + md51 + StringDecoder.decode("") + md52 + StringDecoder.decode("") + md53);
		}
		
		// Case is ignored because buildToken upper-cases the whole token.
		if (df.getTokenAt(0, StringDecoder.decode("")).equalsIgnoreCase(md51.toString()) == false) {
			return false;
		}
		if (df.getTokenAt(2, StringDecoder.decode("")).equalsIgnoreCase(md52.toString()) == false) {
			return false;
		}
		if (df.getTokenAt(4, StringDecoder.decode("")).equalsIgnoreCase(md53.toString()) == false) {
			return false;
		}
		
		return true;
		
	}

	private GregorianCalendar getEpochCalendar() {
		return new GregorianCalendar(2010, GregorianCalendar.JANUARY, 1);
	}
	
	
	public String encodeDaysSinceEpoch(Date d) {
		
		long lll = CommonUtil.daysBetween(getEpochCalendar().getTime(), d, false);
		return CommonUtil.pad(lll + "", 6, '0');
	}

	/**
	 * Reads the two characters after the prefix: prefix length 4 and part 1 "ABCD07" give 7; a
	 * short part or non-digits give -1.
	 */
	public int parseTwoDigits(String token, int maxDbaFirstParamToBuildToken) {
		TokenHolder df = parseToken(token);
		if (df == null) {
			return -1;
		}
		token = df.getTokenAt(1);
		if (token.length() < maxDbaFirstParamToBuildToken + 2) {
			return -1;
		}
		try {
			int dbTypeCode = Integer.parseInt(token.substring(maxDbaFirstParamToBuildToken, maxDbaFirstParamToBuildToken + 2));
			return dbTypeCode;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Returns null unless the token splits into exactly six parts.
	 */
	private TokenHolder parseToken(String token) {
		TokenHolder df = new TokenHolder(token, "");
		if (df.getTokenCount() != 6) {
			return null;
		}
		return df;
	}

	/**
	 * Part 3 counts days from the epoch calendar: 0 maps to the far-future date and 30 gives the
	 * epoch plus 30 days; bad input gives null.
	 */
	public Date getExpiryDate(String token) {
		if (token == null) {
			return null;
		}
		TokenHolder df = parseToken(token);
		if (df == null) {
			return null;
		}
		try {
			int days = Integer.parseInt(df.getTokenAt(3));
			if (days == 0) {
				return getFarFutureDate();
			} else {
				GregorianCalendar c = getEpochCalendar();
				c.add(GregorianCalendar.DAY_OF_MONTH, days);
				return c.getTime();
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * All three digests are keyed with productId. md51 digests the joined fields, with sequence
	 * padded to three characters, and md52 digests a plain hash of them. md53 uses another order
	 * and hashes the version date. Results are appended, so callers pass empty buffers.
	 */
	private void appendHashes(String productId, String productVersionDate, int sequence, int maxDatabases, String licenseeEmail, StringBuffer md51, StringBuffer md52, StringBuffer md53) {
		
		String tmp =  productId + productVersionDate + CommonUtil.pad(sequence + "", 3, '0') +  maxDatabases + licenseeEmail;
		String tmp2 = tmp;
		tmp2 = DigestUtil.hashString(tmp);
		
		String tmp3 = CommonUtil.keyedDigest(maxDatabases + StringDecoder.decode("") + sequence + DigestUtil.hashString(productVersionDate) + productId + licenseeEmail, productId);
		
		tmp = CommonUtil.keyedDigest(tmp, productId);
		tmp2 = CommonUtil.keyedDigest(tmp2, productId);
		
		md51.append(tmp);
		md52.append(tmp2);
		md53.append(tmp3);
		
	}

	/**
	 * Null for a bad token or for a part 1 too short to hold the two-digit count as well.
	 */
	private String getPrefix(String token, int maxDbaFirstParamToBuildToken) {
		
		if (token == null) {
			return null;
		}
		
		TokenHolder df = parseToken(token);
		if (df == null) {
			return null;
		}
		
		if ( df.getTokenAt(1).length() < maxDbaFirstParamToBuildToken + 2){
			return null;
		}
		
		return df.getTokenAt(1).substring(0, maxDbaFirstParamToBuildToken);
	}

	/**
	 * A null expiry writes a fixed day field; otherwise shiftDays1day adds 0 days when true and 1
	 * when false.
	 */
	public String buildToken(String productId, String productVersionDate, int sequence, Date expiryDate, int maxDatabases, String prefixFromCustomer, boolean shiftDays1day) {
	
		// Build the three hash parts
		StringBuffer md51 = new StringBuffer();
		StringBuffer md52 = new StringBuffer();
		StringBuffer md53 = new StringBuffer();
		appendHashes(productId, productVersionDate, sequence, maxDatabases,  prefixFromCustomer, md51, md52, md53);
		
		// Build days from epoch
		String encodedDays;
		if (expiryDate == null) {
			encodedDays = StringDecoder.decode("");
		} else {
			encodedDays = encodeDateCode(expiryDate, shiftDays1day ? 0 : 1);
		}
		
		return (md51.toString() + "" + prefixFromCustomer + CommonUtil.pad(maxDatabases + "", 2, '0') + "" + md52.toString() + "" + encodedDays + "" + md53.toString() + StringDecoder.decode("") + CommonUtil.pad(sequence + "", 4, '0')).toUpperCase();
	
	}

	/**
	 * Tries a token without expiry, one 30 days ahead and one 30 days back (2592000000 ms = 30 ×
	 * 86400000), each checked with a prefix length of 4.
	 */
	public static void main(String[] args) {
		LicenseCodec2 license = new LicenseCodec2();
		String permToken  = license.buildToken(StringDecoder.decode(""), StringDecoder.decode(""), 1, null, 1, StringDecoder.decode(""), false);
		String monthToken = license.generateToken(StringDecoder.decode(""), 1, new Date(System.currentTimeMillis() + 2592000000L), 1, StringDecoder.decode(""));
		String pastToken  = license.generateToken(StringDecoder.decode(""), 1, new Date(System.currentTimeMillis() - 2592000000L), 1, StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")  + permToken );
		System.out.println(StringDecoder.decode("") + monthToken);
		
		// Test
		if (license.isValid(permToken, StringDecoder.decode(""), StringDecoder.decode(""), 4) == true) {
			System.out.println(StringDecoder.decode(""));
		} else {
			System.out.println(StringDecoder.decode(""));
		}
		if (license.isValid(monthToken, StringDecoder.decode(""), StringDecoder.decode(""), 4) == true) {
			System.out.println(StringDecoder.decode("") + license.getExpiryDate(monthToken));
		} else {
			System.out.println(StringDecoder.decode(""));
		}
		if (license.isValid(pastToken, StringDecoder.decode(""), StringDecoder.decode(""), 4) == false) {
			System.out.println(StringDecoder.decode(""));
		}
		
	}
	
	/**
	 * Cut-off in epoch milliseconds read by isValid; 0 disables it.
	 */
	public static long deadline = 0;
}
