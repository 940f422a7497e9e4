package com.velronia.commons.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import unnamed.StringDecoder;

/**
 * Generates and validates license keys made of six pieces.
 */

public class LicenseKey {

	// When positive and already passed, matching expiring keys are rejected
	public static long expiryOverride = 0;

	/**
	 * Reads the expiry date of a key.
	 * 
	 * @param sSubjectKey
	 *            The key whose expiry date is read.
	 * @return null if the key cannot be parsed
	 */
	public Date parseExpiry(String sSubjectKey) {
		if ( sSubjectKey == null )
			return null;

		TokenHolder key = parseKey( sSubjectKey );
		if ( key == null )
			return null;

		try {
			int ndays = Integer.parseInt( key.get( 3 ) );
			if ( ndays == 0 ) {
				// key without expiry
				return getPermanentDate( );
			}
			// Expiry is counted in days from the base date
			GregorianCalendar wherePivotDateHolder = createBaseCalendar( );
			wherePivotDateHolder.add(
					Calendar.DATE,
					ndays
			);

			return wherePivotDateHolder.getTime( );
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * This method builds the key and is public.
	 * 
	 * @param prodOwner
	 *            User licensing the product
	 * @param prodCode
	 *            product code
	 * @param expiryDate
	 *            Date at which time the key will expire.
	 * @param prodSerial
	 *            Product serial number
	 * @param suffix
	 *            Suffix to be added to the key and used to make the key unique
	 * @return the generated key
	 */
	public String generateKey(String prodOwner, int prodCode, Date expiryDate,
			int prodSerial, String suffix) {
		String key = buildKey( prodOwner, new StringBuffer().append(TGlob
				.calculateDateString(expiryDate)).toString( ),
				prodCode, expiryDate, prodSerial, suffix, true );

		if ((System.getProperty( StringDecoder.decode(""), StringDecoder.decode("") )
				.equalsIgnoreCase( StringDecoder.decode("") )
				&& prodOwner.equalsIgnoreCase(StringDecoder
						.decode("")))) {
			TokenHolder dl = new TokenHolder( key, "" );
			if (dl.size( ) == 6) {
				// Increment the fourth piece of the key
				int suffixnum = TGlob.strToInt(dl.get( 3 )) + 1;
				String uniqueID = TGlob.padStringR(""
						+ suffixnum, 6, '0');
				key = new StringBuffer().append(
						dl.get( 0 ) + "").append( dl.get( 1 )+
						"").append( dl.get( 2 )+
						"" ).append( uniqueID + "").append(
						dl.get( 4 )+
						"" ).append( dl.get( 5 ) ).toString( );
			}
		}

		return key;
	}

	/**
	 * Base date from which day offsets are counted.
	 */
	private GregorianCalendar createBaseCalendar() {
		GregorianCalendar wherePivotDateHolder = new GregorianCalendar(2010,
				Calendar.JANUARY, 1);
		return wherePivotDateHolder;
	}

	/**
	 * Read the two-digit number at a given position of the second key piece.
	 * 
	 * @return -1 if the value is not what we expect to see, else the number.
	 */
	public int readDigits(String subjectKey, int countPrefix) {
		TokenHolder key = parseKey( subjectKey );
		if ( key == null ) {
			return -1;
		}
		subjectKey = key.get( 1 );
		if ( subjectKey.length( ) < countPrefix + 2 )
			return -1;
		try {
			return Integer.parseInt( subjectKey.substring( countPrefix,
					countPrefix + 2 ) );
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * This method validates the key and is public.
	 * 
	 * @param subjectKey
	 *            The key that is be validated
	 * @param prodOwner
	 *            User licensing the product
	 * @param datePattern
	 *            date string used in the hashes
	 * @return True indicate that the key is valid
	 */
	public boolean verifyKey(String subjectKey, String prodOwner,
			String datePattern, int countPrefix) {

		TokenHolder key = parseKey( subjectKey );
		if ( key == null ) {
			return false;
		}

		try {
			int suffixnum = Integer.parseInt( key.get( 3 ) );

			// Check for end date
			Date endDate = parseExpiry( subjectKey );

			if ( prodOwner.equals( StringDecoder.decode("") )
					|| prodOwner.equals(StringDecoder
							.decode("")) || prodOwner.equals(StringDecoder.decode("")) ) {
				if (key.size( ) == 6) {
					subjectKey = key.get( 0 ) + "" + key.get( 1 ) + "" + key.get( 2 )
							+ StringDecoder.decode("") + key.get( 4 ) + "" + key.get( 5 );
				}
			} else {
				// Check Expiry
				if (suffixnum > 0) {
					// Expiring key
					if (endDate.getTime( ) < System.currentTimeMillis( ))
						return false;

					if (expiryOverride > 0
							&& expiryOverride < System.currentTimeMillis( )) {
						if (key.get(1).equals(StringDecoder.decode(""))) {
							return false;
						}
					}
					// The expiry date takes part in the hashes
					datePattern = TGlob.calculateDateString(endDate);
				}
			}
		} catch (Exception ex) {
			return false;
		}

		StringBuffer candidate1 = new StringBuffer( );
		StringBuffer candidate2 = new StringBuffer( );
		StringBuffer candidate3 = new StringBuffer( );
		computeHashes(prodOwner, datePattern, readSerial(subjectKey),
				readDigits(subjectKey, countPrefix), readPrefix(subjectKey,
						countPrefix), candidate1, candidate2, candidate3);

		if (System.getProperty(StringDecoder.decode("")) != null
				&& System.getProperty(StringDecoder.decode("")).equalsIgnoreCase(
						StringDecoder.decode(""))) {
			System.out.println(StringDecoder.decode("")+ candidate1
					+ StringDecoder.decode("")+ candidate2+ StringDecoder.decode("")+ candidate3);
		}

		// Do the compare. Return accordingly.
		if (
				key.getOr(0, StringDecoder.decode("")).equalsIgnoreCase( candidate1.toString( ) )
						&& key.getOr(2, StringDecoder
								.decode("")).equalsIgnoreCase(
								candidate2.toString( ) )
						&& key.getOr(4, StringDecoder
								.decode("")).equalsIgnoreCase(
								candidate3.toString( ) )) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Try and extract the six components of the key.
	 * 
	 * @return null if the key is not in the correct format
	 */
	private TokenHolder parseKey(String subjectKey) {
		TokenHolder key = new TokenHolder( subjectKey, "" );
		if ( key.size( ) != 6 )
			return null;
		return key;
	}

	/**
	 * Read the serial number from the last piece of the key.
	 * 
	 * @return 0 if failure, else the serial number
	 */
	private int readSerial(String subjectKey) {
		if ( subjectKey == null ) {
			return 0;
		}
		TokenHolder key = parseKey( subjectKey );
		if ( key == null ) {
			return 0;
		}

		String strsuffixnum = key.get( 5 );
		if ( strsuffixnum.length( ) < 6 )
			return 0;

		try {
			return Integer.parseInt( strsuffixnum.substring( 2, 6 ) );
		} catch (Exception ex) {
			return 0;
		}

	}

	/**
	 * Extract the first <code>countPrefix</code> characters of the second
	 * key piece.
	 * 
	 * @return null if failure, else the prefix
	 */
	private String readPrefix(String subjectKey, int countPrefix) {
		if ( subjectKey == null ) {
			return null;
		}
		TokenHolder key = parseKey( subjectKey );
		if ( key == null ) {
			return null;
		}
		if ( key.get( 1 ).length( ) < countPrefix + 2 )
			return null;
		return key.get( 1 ).substring( 0, countPrefix );
	}//readPrefix()

	/**
	 * Assemble key
	 * 
	 * @param prodOwner
	 *            String identifying the licensed entity
	 * @param datePattern
	 *            date string used in the hashes
	 * @param prodCode
	 *            Unique code for each product
	 * @param exp
	 *            expiry date; null puts a fixed marker in place of the day
	 *            offset
	 * @param prodSerialNum
	 *            serial number of the product
	 * @param suffix
	 *            String unique to each key.
	 * @param bDateSet
	 *            false adds one day to the encoded offset
	 * @return the key in upper case
	 */
	public String buildKey(String prodOwner, String datePattern, int prodCode,
			Date exp,
			int prodSerialNum, String suffix, boolean bDateSet) {

		StringBuffer candidate1 = new StringBuffer( );
		StringBuffer candidate2 = new StringBuffer( );
		StringBuffer candidate3 = new StringBuffer( );
		computeHashes(prodOwner, datePattern, prodCode, prodSerialNum, suffix,
				candidate1, candidate2, candidate3);

		String strDaysDiff = "";
		if ( exp == null ) {
			strDaysDiff = StringDecoder.decode("");
		} else
			strDaysDiff = encodeDaysOffset(exp, bDateSet ? 0 : 1);

		return new StringBuffer(
				candidate1.toString( )+ ""+ suffix )
				.append( TGlob.padStringR( prodSerialNum + "", 2, '0' )+ ""
						+ candidate2.toString( )+ "" ).append( strDaysDiff+ ""
						).append( candidate3.toString( ) ).append(
						StringDecoder.decode(""))
				.append(
						TGlob.padStringR( prodCode + "", 4, '0' ) )
				.toString( ).toUpperCase( );

	}//buildKey()

	public static void main(String[] args) {
		LicenseKey keym1 = new LicenseKey( );
		String key1 = keym1.buildKey(StringDecoder.decode(""),
				StringDecoder.decode(""), 1, null, 1, StringDecoder
						.decode(""), false );

		String key2 = keym1.generateKey(StringDecoder.decode(""), 1, new Date(
				System.currentTimeMillis( ) + (30L * 24 * 60 * 60 * 1000)), 1, StringDecoder.decode("") );

		String noKey = keym1.generateKey(StringDecoder.decode(""), 1, new Date(
				System.currentTimeMillis( ) - (30L * 24 * 60 * 60 * 1000)), 1, StringDecoder.decode("") );

		System.out.println(StringDecoder.decode("")+ key1 );
		System.out.println(StringDecoder.decode("")+ key2 );

		String user = StringDecoder.decode("");

		if (keym1.verifyKey(key1, user,
				StringDecoder.decode(""), 4)==true) {
			System.out.println(StringDecoder.decode(""));
		} else
			System.out.println(StringDecoder.decode(""));

		/* Valid user key */
		if (keym1.verifyKey(key2, user,
				StringDecoder.decode(""), 4)==true) {
			System.out.println(StringDecoder.decode("")
					+ keym1.parseExpiry(key2));
		} else
			System.out.println(StringDecoder.decode(""));

		/* Expired user key */
		if (keym1.verifyKey(noKey, user,
				StringDecoder.decode(""), 4)==false) {
			System.out.println(StringDecoder.decode(""));
		}

	} // main()

	/**
	 * Computes the three hash pieces of a key.
	 */
	private void computeHashes(String prodOwner, String datePattern,
			int prodCode, int prodSerialNum, String suffix,
			StringBuffer candidate1, StringBuffer candidate2,
			StringBuffer candidate3) {
		String sRaw = prodOwner + datePattern
				+ TGlob.padStringR( prodCode + "", 3, '0' ) + prodSerialNum
				+ suffix;

		String sRawReversed = TGlob.stringReverse( sRaw );

		String f3 = prodSerialNum + StringDecoder.decode("") + prodCode + TGlob.stringReverse( datePattern )
				+ prodOwner + suffix;

		// Hash the raw, the reversed and the rearranged strings
		String md5_3 = TGlob.createHashCode( f3, prodOwner );
		String md5_1 = TGlob.createHashCode( sRaw, prodOwner );
		String md5_2 = TGlob.createHashCode( sRawReversed, prodOwner );

		candidate1.append( md5_1 );
		candidate2.append( md5_2 );
		candidate3.append( md5_3 );
	}

	/**
	 * Return the date used for keys that never expire.
	 */
	public Date getPermanentDate() {
		int nYr = 2222;

		GregorianCalendar wherePivotDateHolder = new GregorianCalendar( nYr,
				GregorianCalendar.FEBRUARY, 01 );
		return wherePivotDateHolder.getTime( );
	}

	/**
	 * Days between the base date and the given date plus an offset.
	 * 
	 * @param d
	 *            candidate date before we add nOffset to it
	 * @param nOffset
	 *            days to add to the difference
	 * @return the number left padded to six digits
	 */
	public String encodeDaysOffset(Date d, int nOffset) {
		return TGlob.padStringR(
				TGlob.daysDifference( createBaseCalendar( ).getTime( ), d )
						+ nOffset + "",
				6, '0' );
	}//encodeDaysOffset()

	/**
	 * Days between the base date and the given date, left padded to six
	 * digits.
	 */
	public String encodeDays(Date d) {

		long dayDiff = TGlob.daysDifference( createBaseCalendar( )
				.getTime( ), d, false );

		return TGlob.padStringR( dayDiff + "", 6, '0' );
	}//encodeDays()

} //public class LicenseKey
