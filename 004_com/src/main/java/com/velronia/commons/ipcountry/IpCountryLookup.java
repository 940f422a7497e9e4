/*
 * Maps a numeric IP address to a short code, and a code to a longer value, using two text sources
 * held in memory. The static init builds the single shared instance by reading range lines into a
 * sorted list and code/value pairs into a table, then sets the loaded flag; getInstance throws
 * until init has run. lookupIp binary-searches the sorted ranges, lookupValue reads the table, and
 * resolve chains the two. convertCsv and main prepare a numeric range file from a CSV of dotted
 * addresses, and benchmark times loading and lookups.
 */
package com.velronia.commons.ipcountry;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.csv.CsvParser;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 *  The IpCountryLookup class provides IP to country lookup using binary search. It loads a text
 *  mapping of numeric IP ranges in memory.
 */



public class IpCountryLookup {

	/**
	 * Replaced by each call to init; stays null until then, which getInstance checks.
	 */
	private static IpCountryLookup instance = null;
	/**
	 * Presized for many records; it must be sorted, as loadRanges does last, before lookupIp
	 * binary-searches it.
	 */
	private Vector<RankedRecord> ranges = new Vector <RankedRecord>(73500) ;
	private Hashtable<String, String> entries ;

	public static final String EMPTY = "";

	/**
	 * Set only at the end of init and never reset, so it means init finished, not that any line
	 * parsed.
	 */
	private static boolean loaded = false ;

	public static boolean isLoaded () { return loaded; }

	/**
	 * Returns the value associated with a key (such as country code or name)
	 * @param key lookup key
	 * @return String value such as country name or an empty string
	 */

	public String lookupValue (String key) {
		// The key must not be blank
		if (key == null || key.length() == 0) return EMPTY;

		// The blank check above matters because Hashtable rejects a null key; the variable is
		// reused to hold the value found.
		key = entries.get (key);

		// The entry should exist in the hashtable
		if (key == null) {
			// A missing code gives EMPTY, not null, so callers can append the result directly.
			return EMPTY;
		}

		return key;
	}


	/**
	 * Force-lookup an ip-address. If it is an address on the intranet or no range
	 * contains it, an empty string will be returned.
	 * @param ip String text representation of IP Address
	 * @return Short hand notation for country
	 */

	public String lookupIp (String ip) 
	throws InvalidInputException {
		// Intranet addresses return before any search or parsing.
		if (TGlob.isIntranetIP(ip)) return EMPTY ;

		// The probe has equal start and end; ip2long throws InvalidInputException on a malformed
		// address, and that reaches the caller.
		RankedRecord r = new RankedRecord (TGlob.ip2long(ip), TGlob.ip2long(ip), StringDecoder.decode("")) ;

		// Whether a probe lands inside a stored range depends on how RankedRecord compares
		// records; a negative index means no match.
		int index = Collections.binarySearch(ranges, r) ;	

		if (index >= 0) {
			r = ranges.get(index);
			return new String (r.getData());
		}
		return EMPTY ;
	}
	
	/**
	 *  This a convenience method. This is equivalent to calling lookupIp
	 *  and lookupValue one after the other
	 */
	
	public String resolve (String ip) {
		String s = null ;
		try { 
			s = lookupIp (ip) ; 
			// An empty code is returned as is; any other code is looked up in the table.
			if (s.equals(EMPTY) || s.equals(EMPTY)) 
				return s ;
			else
				return lookupValue (s) ;
		}		catch (InvalidInputException e) {}
		// A malformed address also ends here, so callers cannot tell bad input from an unknown
		// address.
		return EMPTY ;
	}

	/**
	 * Reads one range per line; lines without three tokens or with non-numeric bounds are logged
	 * at level 30000 and skipped, and a read failure is logged at 40000 and stops reading.
	 */
	private void loadRanges (Reader reader) {
		BufferedReader br = null ;

		try {
			br = new LineNumberReader(reader) ;
			String s = null ;
			while ((s = br.readLine ()) != null) {

				TokenHolder tokens = new TokenHolder (s, "") ;
				if (tokens.size () != 3) {
					LoggingFW.log (
							30000, this, 
							StringDecoder.decode("") + s +
							StringDecoder.decode("")) ;
					continue ;
				}

				try {
					RankedRecord r = new RankedRecord (Long.parseLong(tokens.get(0)), 
							Long.parseLong (tokens.get (1)), tokens.get(2)) ;
					ranges.add (r) ;
				}
				catch (Exception e) {
					LoggingFW.log (30000, this, 
							StringDecoder.decode("") + s +
							StringDecoder.decode("")  + e.getMessage ()) ;
				}
			}
		}
		catch (IOException e) {
			LoggingFW.log (40000, this, 
					StringDecoder.decode("")) ;
		}

		// Runs even after a read failure, so whatever loaded is still searchable.
		Collections.sort (ranges) ;
	}

	/**
	 * Both readers are read to the end here and not closed, so closing them is left to the caller.
	 */
	private void load (Reader text1, Reader text2) {
		loadRanges (text1) ;
		loadEntries (text2) ;
	}

	/**
	 * Converts a CSV file of dotted IP ranges into numeric ranges; lines without
	 * two valid IP addresses are skipped.
	 * @return number of lines written
	 */

	public int convertCsv (File source, File target) throws IOException {
		// Any earlier output is discarded before writing.
		if (target.exists()) target.delete() ;

		int numLines = 0 ;

		FileReader fr = new FileReader (source) ;
		LineNumberReader lnr = new LineNumberReader(fr) ;
		CsvParser parser = new CsvParser(',', '"') ;
		PrintWriter pw = new PrintWriter (target) ;

		String line = null ;
		while ((line = lnr.readLine()) != null) {
			try {
				String tokens[] = parser.parseLine(line) ;
				// Header or malformed lines fail this check and are skipped without a log entry.
				if (TGlob.isValidIP(tokens [0]) && TGlob.isValidIP(tokens[1])) {
					long startIp = TGlob.ip2long(tokens[0]) ;
					long endIp = TGlob.ip2long(tokens[1]) ;

					// Writes the numeric start, numeric end and third CSV column, in the field
					// order loadRanges parses.
					pw.println(startIp + "" + endIp + "" + tokens[2]) ;
					// Counts only written lines, so skipped lines are not in the returned total.
					numLines ++ ;
				}
			} 
			catch (IOException e) {
				// A line the parser rejects is logged and the loop goes on to the next line.
				LoggingFW.log (30000, this, 
						StringDecoder.decode("") + line) ;
			} catch (InvalidInputException e) {
				LoggingFW.log (30000, this, 
						StringDecoder.decode("") + line) ;
			}

		}
		lnr.close () ;
		pw.close () ;
		return numLines ;
	}

	/**
	 * The streams are decoded with the platform default charset and are not closed here.
	 */
	public static void init (InputStream is1, InputStream is2) 
	throws InvalidInputException
	{
		instance = new IpCountryLookup () ;
		BufferedReader br1 = new BufferedReader(new InputStreamReader (is1)) ;
		BufferedReader br2 = new BufferedReader(new InputStreamReader (is2)) ;

		instance.load (br1, br2) ;

		loaded = true ;
	}

	/**
	 * Copies the table into a sorted list of name/value pairs and builds one text block, wrapping
	 * the entry whose name matches highlight differently.
	 */
	public String dumpEntries (String highlight) {
		StringBuffer sb = new StringBuffer (10000) ;
		if (entries == null) return StringDecoder.decode("") ;


		Enumeration<String> en = entries.keys() ;
		ArrayList<NamedValue> list = new ArrayList<NamedValue> (entries.size()) ;
		while (en.hasMoreElements()) {
			String key = en.nextElement () ;
			String value = entries.get (key) ;
			if (value == null) continue ;
			list.add (new NamedValue (key, value)) ;
		}
		Collections.sort (list) ;

		for (int i = 0; i < list.size(); i++) {
			NamedValue nv = list.get (i) ;
			// Values over 50 characters are left out; a 51-character value is dropped, a
			// 50-character one kept.
			if (nv.getValue() == null || nv.getValue().length() > 50) continue ;

			// Matching ignores case, and a null highlight matches nothing.
			if (nv.getName().equalsIgnoreCase(highlight))
				sb.append (StringDecoder.decode("")) 
				.append (nv.getName()) 
				.append (StringDecoder.decode("")) 
				.append (nv.getValue())
				.append (StringDecoder.decode(""))
				;
			else
				sb.append (StringDecoder.decode("")) 
				.append (nv.getName()) 
				.append (StringDecoder.decode("")) 
				.append (nv.getValue())
				.append (StringDecoder.decode(""))
				;
		}

		return sb.toString() ;

	}

	/**
	 * Private, so instances come only from init and main.
	 */
	private IpCountryLookup () {
		entries = new Hashtable<String, String> (239) ;
	}

	private String stripQuotes (String s) {
		// Null or empty input becomes EMPTY, so this never hands null to the table.
		if (s == null || s.length() == 0) 
			return EMPTY ;

		if (s.startsWith(EMPTY) && s.endsWith (EMPTY))
			return s.substring(1, s.length()-1) ;
		return s ;
	}

	/**
	 * Reports memory use, times init plus one dumpEntries pass, then times each lookupIp and
	 * lookupValue pair over a fixed list.
	 */
	public static void benchmark (String param[]) {
		TGlob.printMemoryUsage(StringDecoder.decode("")) ; 
		try {
			long start = System.currentTimeMillis() ;
			init (new FileInputStream (StringDecoder.decode("")), 
					new FileInputStream(StringDecoder.decode(""))) ;

			// The dump result is discarded; the call only adds to the timed load.
			IpCountryLookup.getInstance().dumpEntries("") ;
			long elapsed = System.currentTimeMillis() - start ;

			System.out.println (StringDecoder.decode("") + elapsed + StringDecoder.decode("")) ;
			// The high start value lets the first measured time replace it.
			long min = 200000 ;
			long max = 0 ;
			long average = 0 ;
			String misc [] = {
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,

					StringDecoder.decode(""), StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					StringDecoder.decode("") ,
					"" ,

					StringDecoder.decode("") ,
					StringDecoder.decode("") ,

			} ;
			// The catch is outside this loop, so one malformed address stops the remaining
			// lookups.
			for (int i = 0; i < misc.length; i++) {
				start = System.currentTimeMillis() ;
				String ccCode = IpCountryLookup.getInstance().lookupIp(misc[i]) ;
				String country = ccCode + StringDecoder.decode("") + IpCountryLookup.getInstance().lookupValue(ccCode) ;
				elapsed = System.currentTimeMillis() - start ;
				System.out.println (misc[i] + StringDecoder.decode("") + country + StringDecoder.decode("") + elapsed + StringDecoder.decode("") ) ;
				if (elapsed < min) min = elapsed ;
				if (elapsed > max) max = elapsed ;
				average += elapsed ;
			}

			System.out.println (StringDecoder.decode("") + min + StringDecoder.decode("")) ;
			System.out.println (StringDecoder.decode("") + max + StringDecoder.decode("")) ;
			// Integer division truncates, so 7 ms over 4 lookups prints 1.
			System.out.println (StringDecoder.decode("") + average / misc.length + StringDecoder.decode("")) ;
		}
		catch (Exception e) {
			e.printStackTrace(); 
		}
	}

	/**
	 * Each line must hold exactly two tokens; both have their outer characters handled by
	 * stripQuotes before storing.
	 */
	private void loadEntries (Reader reader) {
		BufferedReader br = null ;

		try {
			br = new LineNumberReader(reader) ;
			String s = null ;
			while ((s = br.readLine ()) != null) {

				TokenHolder tokens = new TokenHolder (s, "") ;
				if (tokens.size () != 2) {
					LoggingFW.log (
							30000, this, 
							StringDecoder.decode("") + s +
							StringDecoder.decode("")) ;
					continue ;
				}

				try {
					String ccCode = stripQuotes (tokens.get (0)) ;
					String ccName = stripQuotes (tokens.get (1)) ;

					// A repeated code replaces the earlier value, so the last line for a code
					// wins.
					entries.put (ccCode, ccName) ; 
				}
				catch (Exception e) {
					LoggingFW.log (30000, this, 
							StringDecoder.decode("") + s +
							StringDecoder.decode("")  + e.getMessage ()) ;
				}
			}
		}
		catch (IOException e) {
			LoggingFW.log (40000, this, 
					StringDecoder.decode("")) ;
		}
	}


	/**
	 * Calling this before init fails with a RuntimeException instead of returning null.
	 */
	public static IpCountryLookup getInstance()
	{
		if (instance == null)
			throw new RuntimeException (StringDecoder.decode("")) ;

		return instance ;
	}

	public static void main(String[] args) {
		File f1 = new File (StringDecoder.decode("")) ;
		File f2 = new File (StringDecoder.decode("")) ;

		try {
			// A bare instance suffices because convertCsv reads no loaded data.
			int lines = new IpCountryLookup ().convertCsv(f1, f2) ;
			System.out.println (StringDecoder.decode("") + lines) ;
		} 
		catch (IOException e) {
			e.printStackTrace(); 

		}
	}
}
