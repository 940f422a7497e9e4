package com.velronia.commons.util;

import com.velronia.commons.callbacks.DownloadStatusListener;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JOptionPane;
import unnamed.StringDecoder;

public class CommonUtil
{

	public static final String CRLF = "\r\n"; //$NON-NLS-1$

	private static final String LOG_SOURCE = "com.velronia.util.TGlob"; //$NON-NLS-1$

	final public static int ONE = 1;
	final public static int TWO = 2;

	public static final String DEFAULT_CHARSET;

	/** Line separator is system dependent. Used when create new file */
	public static final String LINE_SEPARATOR = System.getProperty(
			StringDecoder.xorDecode(""));

	public static final String USER_AGENT_CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36 Edg/111.0.1661.41"; //$NON-NLS-1$
	public static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko"; //$NON-NLS-1$

	public static final long MILLIS_PER_HOUR = 3600000;
	public static final long BYTES_PER_MB = 1024 * 1024;
	public static final long BYTES_PER_KB = 1024;
	public static final long MILLIS_PER_MINUTE = 60 * 1000;
	public static final long MILLIS_PER_SECOND = 1000;
	public static final long ONE_DAY = 86400000; // 24 hours * 60 minutes * 60 seconds * 1000 (1 second is 1000 milliseconds)


	/**
	 * Finds files recursively and collects the ones that match the filter and filter based on modified date. Adds the files to the input list!
	 * @param rootFolder
	 * @param filter
	 * @param list
	 * @return the number of files in the list
	 */
	public static int collectMatchingFiles(File rootFolder, FilenameFilter filter, long start, long end, List<File> list) {

		if (filter == null) {
			return 0;
		}

		if (rootFolder == null || rootFolder.exists() == false) {
			return 0;
		}

		//   Get list of all files, including the directories, in current directory.
		final File[] files = rootFolder.listFiles();

		if (files == null) {
			return 0;
		}

		for (File file : files) {

			//   If this file matches our filter criteria, add it to the list.
			if ( file.isFile() && filter.accept(file, file.getName()) && CommonUtil.isModifiedBetween(file, start, end)) {
				list.add(file);
			}

			//   Recursively 
			if (file.isDirectory()) {
				collectMatchingFiles(file, filter, start, end, list);
			}			
		}

		return list.size();		
	}

	public static String randomAlphanumeric(int count) {	
		if (count < 1) {
			return ""; //$NON-NLS-1$
		}

		char alphanum[] = new char[52];
		StringBuffer sb = new StringBuffer(count);
		int index = 0;

		for (char ch = 'A', next = ch; ch <= 'z'; ch = next) {
			if ((ch > '@' && ch < '[') || ch > '`') {
				alphanum[index++] = ch;
			}

			next = (char)(ch + 1);
		}

		for (int i = 0; i < count; i++) {
			sb.append(alphanum[CommonUtil.randomIntInRange(0, alphanum.length - 1)]);
		}

		return sb.toString();
	}

	public static void writeLines(List<String> list, File f) throws IOException {
		if (f == null) {
			return;
		}

		OutputStream out = new FileOutputStream(f);

		// Always write UTF-8, not the platform's default character encoding.
		OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8"); //$NON-NLS-1$

		final String LINE_END = CRLF;

		for (String s : list) {
			writer.write(s);
			writer.write(LINE_END);		      
		}

		writer.close();		
		out.close();
	}

	/**
	* 	Removes occurances of the input character from the string
	*   
	* 	@param  s       input string
	*   @param  chr     character to be removed
	*   @return  	    modified string
	 */
	public static String removeChar (String s, char chr) {
		StringBuffer sb = new StringBuffer ();
		for (char c: s.toCharArray()) {
			if (c != chr) {
				sb.append(c);
			}

		}
		return sb.toString();
	}

	public static void printReport(String msg) {
		System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(msg).append(StringDecoder.xorDecode("")).toString());
		System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(getTotalMemoryMb()).toString());
		System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(getUsedMemory()).toString());
		System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(getMaxMemoryMb()).toString());
	}

	/**
	 * Add commas to the input long value.
	 * @param val to add commas to
	 * @return string with commas added to the input number
	 */
	public static String formatNumber(long val) {
		NumberFormat format = NumberFormat.getInstance();
		return format.format(val);
	}


	/** Given a byte array, returns hex equivalent as an string */
	public static String bytesToHex(byte[] b) {
		if (b == null || b.length == 0) {
			return ""; //$NON-NLS-1$
		}

		StringBuffer sb = new StringBuffer(b.length * TWO);
		String hex = ""; //$NON-NLS-1$

		for (int i = 0; i < b.length; i ++) {
			hex = Integer.toHexString(0xFF & b[i]);
			if (hex.length() == ONE) {
				sb.append("").append(hex); //$NON-NLS-1$
			}
			else {
				sb.append(hex);
			}
		}

		return sb.toString();
	}	

	/**
	 *  Replaces all back slashes with forward slash and returns the modified String.
	 *  This method ensures the input "path" has forward slashes which are preferred when using URL in Java!
	 *    
	 *  @param  path    Input String to be manipulated
	 *  @return  	    Modified String
	 * 
	 */
	public static String toForwardSlashes (String path) {
		if (path == null) {
			return null;
		}
		final char BACK_SLASH = '\\', FORWARD_SLASH = '/';

		StringBuffer sb = new StringBuffer(path.length());

		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == BACK_SLASH) {
				sb.append(FORWARD_SLASH);
			}
			else {
				sb.append(path.charAt(i));
			}
		}

		return sb.toString();
	}	

	/**
	 * Finds the specified file in the input root directory and its sub-directories. Only files names are searched.
	 * @param root root directory
	 * @param name name of file to search. Can be a regular expression. 
	 * @param isRegexp whether the name is a regular expression or a plain name compared ignoring case
	 * @return the first occurrence of file in root or sub-directory if found. Otherwise, return null
	 */
	public static File findFile(File root, String name, boolean isRegexp) {

		//   Get list of files, including the directories, in current directory.  
		File[] fileList = root.listFiles();

		if (fileList == null) {
			return null;
		}

		for (File f : fileList) {

			// If this is a file (as opposed to a directory) search the current directory...
			if (f.isFile()) {
				if (isRegexp) {
					if (f.getName().matches(name)) {
						return f;
					}
				}
				//   Not Regular expressions
				else {
					if (f.getName().equalsIgnoreCase(name)) {
						return f;
					}
				}				
			}

			// Make sure this is a directory before we recurse on it.
			if (f.isDirectory()) {
				File ft = findFile(f, name, isRegexp);
				if (ft != null) {
					return ft;
				}
			}
		} 

		//   No matching file was found
		return null;
	}		

	/** 
	 * Splits the input path and joins all of its parts except the last one.
	 * 
	 * @param s Input string
	 * @return modified string, or null if the input is null or cannot be split
	 *   
	 */
	public static String joinAllButLast(String s) {
		if (s == null) {
			return null;
		}

		String[] array = splitPath(s);

		if (array == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length - 1; i++) {
			sb.append(array[i]).append(""); //$NON-NLS-1$
		}

		return sb.toString();
	}	

	/**
	 * Search for a string inside another string. If found return the "main" with the sub string removed!
	 * For example if main is "Hello", and sub is "l", we know "l" is part of the main string "Hello" so we return "Helo"
	 * @param main main string
	 * @param sub substring to search for
	 * @param caseSensitive whether to match the exact case when searching for substring
	 * @return the new string, or null if nothing is found
	 *   
	 */
	public static String findSubstring(String main, String sub, boolean caseSensitive) {

		// sanity
		if (main == null || sub == null || sub.trim().isEmpty()) {
			return null;
		}

		int i = -1;

		if (caseSensitive) {
			i = main.indexOf(sub);
		}
		else {
			i = main.toLowerCase().indexOf(sub.toLowerCase());
		}			

		if (i == -1) {
			return null;
		}

		// found it. So now, let's remove the string
		final String s = removeRange(main, i, i + sub.length());

		return s;
	}

	/**
	 *  Memory used, in percentage.  
	 *  @return percentage of memory that is being currently used. 
	 *  
	 */
	public static double usedMemoryPercent() {
		//   Used memory = total - free
		long lUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		return  100 - (Runtime.getRuntime().maxMemory() - lUsed) * 100 / Runtime.getRuntime().maxMemory();
	}	

	/**
	 * Opens the file and searches for the input strings within the file content. 
	 * @param collection Text to be searched for
	 * @param file File to search in
	 * @param caseSensitive Whether to match exact case or not
	 * @return false if the file does not exist or cannot be read, otherwise the result of the search
	 * @see {@link #fileContainsLine(Collection, File)}
	 *   
	 */
	public static boolean fileContainsLine(Collection<String> collection, File file, boolean caseSensitive) {

		if (file.exists() == false) {
			return false;
		}

		try {			
			// Read the file in memory. For performance and ease of use!
			final String data = CommonUtil.readFileText(file);				
			return readLinesInto(collection, data, caseSensitive);			
		}

		catch (IOException ioe) {
			return false;
		}
	}

	/**
	 * Generate a random integer, within the input range.
	 * @param min
	 * @param max
	 * @return
	 * @see {@link #randomIntInRange(int, int)}
	 *   
	 */
	public static int randomInt(int min, int max) {			
		return min + (int) (Math.random() * (max - min));		
	}

	/**
	* 	Removes the characters between the specified start and end index.  
	*   <p>Assuming the input string was "Hello" and start was 0 and end was 3, then method will remove "Hel" and return "lo"
	*   
	* 	@param  s  			input string
	*   @param  start     	start location, as the name implies :-)
	*   @param  end      	end location, as the name implies :-)
	*   @return  	    	modified string
	 */
	public static String removeRange (String s, int start, int end) {
		StringBuffer sb = new StringBuffer ();
		char[] chars = s.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			if (i < start || i >= end) {
				sb.append(chars[i]);
			}
		}
		return sb.toString();
	}		

	/**
	 * Pads the input string to the given length by prepending random characters.
	 * 
	 * @param sb input string, treated as empty if null
	 * @param len length of the result
	 * @return the padded string, or the input if it is already long enough
	 *   
	 */
	public static String padRandom(String sb, int len) {
		if (sb == null) {
			sb = ""; //$NON-NLS-1$
		}
		if (sb.length() >= len) {
			return sb;
		}
		char[] array = new char[len];

		for (int i = 0, j = 0; i < len; i++) {
			//   Leading chars are random, the rest is the input string
			if (i < len - sb.length()) {
				array[i] = CommonUtil.randomUppercaseLetter();
			}
			else {
				array[i] = sb.charAt(j++);
			}
		}		

		sb = new String(array);
		return sb;		
	}

	/** 
	 * Converts bytes to text. Printable ASCII characters (33 up to 126) are kept, all other bytes are replaced by a marker.
	 * 
	 * @param b Array of bytes
	 * @param sep Any text that you'd like to place between the chars
	 * @return string containing bytes, ASCII equivalent
	 *   
	 */
	public static String escapeBytes(byte[] b, String sep) {
		boolean first = true;
		StringBuffer sb = new StringBuffer(1024);

		if (b == null) {
			return ""; //$NON-NLS-1$
		}
		for (int i = 0; i < b.length; i++) {
			if (!first) {
				sb.append(sep);
			}
			if (b[i] == 0) {
				sb.append(StringDecoder.xorDecode("")); //$NON-NLS-1$				   	
			}
			else if (b[i] == 10) {
				sb.append(StringDecoder.xorDecode("")); //$NON-NLS-1$				   	
			}
			else if (b[i] == 13) {
				sb.append(StringDecoder.xorDecode("")); //$NON-NLS-1$	
			}
			else if (b[i] == 9) {
				sb.append(StringDecoder.xorDecode("")); //$NON-NLS-1$				   	
			}
			else if (b[i] ==  8) {
				sb.append(StringDecoder.xorDecode("")); //$NON-NLS-1$				   	
			}
			else if (b[i] == 32) {
				sb.append(StringDecoder.xorDecode("")); //$NON-NLS-1$				   	
			}
			else if (b[i] >= 33 && b[i] <= 126) {
				sb.append((char) b[i]);
			}
			else {
				sb.append(StringDecoder.xorDecode("")).append(b[i]).append(StringDecoder.xorDecode("")); //$NON-NLS-1$ //$NON-NLS-2$
			}				

			first = false;				

		}
		return sb.toString();

	}

	/**
	*  Returns the number of days between two dates. If {@code ignoreTime} is true, both dates are first moved to the start of their day. It is imperative that the inputs are in chronological order. 
	 * 
	 * @param start start date
	 * @param end end date
	 * @param ignoreTime whether to ignore the time component or not
	 * @return Days between the two dates, in long format
	 *   
	 */
	public static long daysBetween(Date start, Date end, boolean ignoreTime) {
		if (ignoreTime) {
			start = new Date(getStartOfDay(start.getTime()));
			end = new Date(getStartOfDay(end.getTime()));
		}
		long diff = end.getTime() - start.getTime();

		return diff/ONE_DAY; // 24 hours * 60 minutes * 60 seconds * 1000 (1 second is 1000 milliseconds)
	}	

	/**
	*   Shorthand for {@link #isValidIp(String, boolean)} with the flag set to false.
	*   @param  s       input string
	 */
	public static boolean isNullOrEmpty (String s) {
		return isValidIp(s, false);

	}

	/**
	 * Reads up to the input limit from the input object.
	 * @param in stream, including files, to read from
	 * @param readMax number of characters to read
	 * @return string upto the limit (but at least the first line) or empty if nothing can be read
	 *   
	 */
	public static String readTextLimited(InputStream in, long readMax) {
		BufferedReader br = null;
		String line = null;
		StringBuffer sb = new StringBuffer ();
		boolean first = true;

		//   Wrap for read efficiency
		br = new BufferedReader(new InputStreamReader(in));	

		try {
			while ((line = br.readLine()) != null) {
				// If this is the first time through, force it to read one line!
				if (first) {
					sb.append(line);
					first = false;
				}
				// Reading beyond the first line...
				else {
					sb.append(LINE_SEPARATOR).append(line);
				}

				if (readMax > 0 && sb.length() > readMax) {
					break;
				}
			}			
		} catch (IOException e) {
			LoggingFW.log(10000, LOG_SOURCE, new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
		} 

		return sb.toString();

	}	


	/**
	* 	Returns the text found after the first start character, up to the end character or the next start character.
	*   Any text outside of that pair is dropped.
	 * 
	* 	@param s     	  input string
	*   @param start      Opening character such as a curly brace or parenthesis
	*   @param end     	  closing character such as a curly brace or parenthesis
	*   @return  	      enclosed text; the input itself if a character is 0 or the start character is missing; empty if the input is null or blank
	 */
	
	public static String removeEnclosed (String s, char start, char end) {
		//   Loop through all characters, if char is start character and within start mode, switch to end mode.  
		if (s == null || s.trim().length() == 0) {
			return ""; //$NON-NLS-1$
		}
		final int OUT = 0, IN = 1, IN_DONE = 2;

		if (start == '\u0000'  || end == '\u0000') {
			return s;
		}

		if (s.indexOf(start) < 0) {
			return s;
		}
		char[] chars = s.toCharArray();

		int mode = OUT;

		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < chars.length; i++) {
			char chr = chars[i];
			if (chr == start) {
				if (mode == IN) {
					mode = IN_DONE;
				}
				else if (mode == OUT) {
					mode = IN;
				}					
			}
			else if (mode == IN) {
				if (chr == end) {
					mode = IN_DONE;
				}
				else {
					sb.append(chr);
				}
			}
		}

		return sb.toString();
	}

	/**
	* Formats and returns the time in compact format.  
	 * 
	* @param value timestamp
	*   @return  	formatted timestamp, or empty if formatting fails
	 */

	public static String formatTimestamp(long value) 
	{		  
		try {
			SimpleDateFormat sdf = null;
			sdf = new SimpleDateFormat(StringDecoder.xorDecode(""));
			return sdf.format(new Date(value)); 
		}
		
		catch (Exception e) {
			// Something prevented us from formatting the date.
			e.printStackTrace();
			return ""; //$NON-NLS-1$
		}
	}	

	/**
	 * Same as {@link #fileContainsLine(Collection, File, boolean)} without matching case.
	 * @param collection Text to be searched for
	 * @param file File to search in
	 *   
	 */
	public static boolean fileContainsLine(Collection<String> collection, File file) {
		return fileContainsLine(collection, file, false);
	}

	/**
	   Formats a time in locale specific medium date format.
	   
	   @param dateAsLong date stored in long format
	   
	   @return formatted date string
	 */
	public static String formatDate4(long dateAsLong) {
		try {
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(dateAsLong));
		}
		catch (Exception e) {
			// Something prevented us from formatting the date.
			e.printStackTrace();
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Parses a string with a known date format and creates a java.util.Date object out of it. If the input date is not in expected format, the 2nd input date is returned. 
	 * @param compact
	 * @param def
	 * @return
	 * @see {@link #parseCompactDate(String)}
	 *   
	 */
	public static Date parseDateOrDefault(String compact, Date def) {
		try {
			return parseCompactDate(compact);
		} catch (InvalidInputException e) {
		}
		
		return def;
	}
	
	/**
	 * Parses the input string by the delimiter and generates a set, removing any duplicates. Leading and trailing spaces are trimmed.
	 * @param input
	 * @param delimiter
	 * @return
	 *   
	 */
	public static Set<String> tokenizeToSet(String input, String delimiter) {
		Set<String> set = new HashSet<String>();
		final DelimitedFields df = new DelimitedFields(input, delimiter);
		for (int i = 0; i < df.getFieldCount(); ) {
			set.add(df.getField(i++).trim());
		}		
		return set;
	}
	
		

	/** 
	* Appends the input text to the input file. 
	 * 
	* @param file
	* @param content
	* @return true on success, false if writing failed
	*/
	public static boolean appendToFile(File file, String content) {
		try {
			FileWriter fw = new FileWriter(file, true);
			PrintWriter pw = new PrintWriter(new BufferedWriter(fw));
			pw.write(content);			
			pw.flush();
			pw.close();
			fw.close();
			return true;
		}
		catch (IOException ioe) {
			LoggingFW.log(40000, LOG_SOURCE, ioe.getMessage());
			return false;
		}
		
	}

	/** 
	 *  Gets the contents from the specified file. If file is empty or cache is older than {@code maxAgeDays}, gets the content from the URL.
	 *  
	 * @param url
	 * @param cache
	 * @param maxAgeDays
	 * @return content from the file or empty string if any errors occur.
	 *   
	 */
	public static String fetchWithCache(String url, File cache, int maxAgeDays) {
		// Does the cache exist and contain something?
		if (cache.exists() && cache.length() > 0 && (maxAgeDays <= 0 || cache.lastModified() > System.currentTimeMillis() - (ONE_DAY * maxAgeDays))) {
			try {
				return readFileText(cache);
			}
			catch (IOException ioe) {
				LoggingFW.log(40000, LOG_SOURCE, new StringBuilder(StringDecoder.xorDecode("")).append(cache).toString());
				// Could not read the cache, so get the url and create the file!
			}
		}
		try {
			String serverZip = resolveSystemProperty(url);
			fileContainsText(cache, serverZip);				
			return serverZip;
		}
		catch (VelroniaException se) {
			LoggingFW.log(40000, LOG_SOURCE, new StringBuilder(StringDecoder.xorDecode("")).append(se.getMessage()).toString());
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 *  Table generation for prefix function (used in Knuth-Morris-Pratt algorithm).
	 *  @param pattern
	 *  @return
	 *  
	 *   
	 */
	private static int[] prefixTable(byte[] pattern) {
		int[] prefix = new int[pattern.length];
		int k = 0;
		for (int i = 1; i < pattern.length; i++) {
			while(k > 0 && pattern[k] != pattern[i]) {
				k = prefix[k-1];
			}
			if (pattern[k] == pattern[i]) {
				k++;
			}
			prefix[i] = k;
		}
		return prefix;
	}

	
	
    
    
    /**
    *  Lists the full path of all files (& folders) of the input directory and it's subfolders.
    *  
    *  @param  base      base directory 
    *  @param  list      list to add the file paths to
    *  @return  		 list of all the files paths 
    */
	public static Collection<String> listPaths(File base, Collection<String> list) {

		if (list == null) {
			list = new ArrayList<String>(1000);
		}
		if (base.isFile()) {
			list.add(base.getPath());
			return list;
		}
		list.add(base.getPath());
		File[] children= base.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				listPaths ((File) children[i], list);
			}
		}		

		return list;
	}
	
	/**
	 * Parses the input string by space.
	 * <br>Empty strings are ignored and all strings are trimmed of spaces at start and end.
	 *   
	 * @param input
	 * @return
	 */
	public static List<String> splitBySpace(String input) {
		StringTokenizer st = new StringTokenizer(input, " "); //$NON-NLS-1$
		List<String> list = new ArrayList<String>();
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.trim().length() > 0) {
				list.add(token.trim());
			}
		}
		return list;
	}

	/**
	 * Returns the file extension for the specified file, with initial dot. If filename contains no extension, emtpy string is returned.
	 * <br>Note that the filename must at least contain a dot in order for any extension to be returned :-)
	 * @param filename
	 * @param toLowercase
	 * @return
	 */
	public static String getFileExtension(String filename, boolean toLowercase) {
		// sanity
		if (filename == null) {
			return ""; //$NON-NLS-1$
		}
		int i = filename.lastIndexOf('.');
		if (i == -1) {
			return ""; //$NON-NLS-1$
		}
		filename = filename.substring(i);
		if (toLowercase) {
			return filename.toLowerCase();
		}
		else {
			return filename;
		}
	}	

	/**
	 * Reads the input stream into the target OutputStream. Assumes these streams are already opened and ready for read/write. 
	 * Delivers update notifications.
	 * @param in source stream
	 * @param target target stream
	 * @return Total number of bytes read.
	 * @throws IOException
	 *   
	 */
	public static long copyStreamWithProgress(InputStream in, OutputStream target, DownloadStatusListener dsl) 
	throws IOException {
		byte[] buf = new byte[8192];
		int len = in.read(buf);
		long totalLength = 0;

		if (len > 0) {
			totalLength += len;
		}

		long count = 0;


		//   Lets read it in:
		while (len != -1) {
			target.write(buf, 0, len);			
			len = in.read(buf);

			if (len > 0) { 
				totalLength += len;
			}
			count++;

			if (dsl != null && count % 100 == 0) {
				dsl.updateDownloadStatus(-1, totalLength);
			}

		}

		return totalLength;
	}

	/** 
	* Output a record set (result from a SQL query) as a {@link java.util.Vector}. Each row is a {@link String}[] array.
	 * 
	* @param rs 
	* @param initSize initial size of the vector. Pass this parameter to improve performance
	* @param addColumnNames Whether to make the first row, the column names row or not.
	* @return Vector containing the data, or null if the column count cannot be read.
	* @throws SQLException DB exceptions
	 */
	public static Vector<String[]> toRows(ResultSet rs, int initSize, boolean addColumnNames) 
	throws SQLException {

		Vector<String[]> rows = null;

		if (rs == null) {
			LoggingFW.log(10000, "com.velronia.util.TGlob", StringDecoder.xorDecode("")); //$NON-NLS-1$
		}

		//   Initially Use the number of columns to create the records.
		
		int columnCount = -1;
		
		try {
			columnCount = rs.getMetaData().getColumnCount();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		rows = new Vector<String[]>(initSize);

		//   If told to, we add the column names to become the 1st row in the vector.
		if (addColumnNames) {	
			String record[] = new String[columnCount]; 

			int i= 0;
			for (i = 1; i <= columnCount; i++) {
				//   Gets the name of the designated column.
				record[i-1] = rs.getMetaData().getColumnName(i);
			}
			rows.add(record);
		}

		while (rs.next()) {
			String record[] = new String[columnCount]; 
			for (int i = 1; i <= columnCount; i++) {

				//   Get each data point on the column, add it to the vector
				record[i-1] = rs.getString(i);
			}

			rows.addElement(record);
		}

		return rows;

	}	


	/**
	 * Asks user to enter value for specified input title and returns value entered! 
	 * 
	 * @param parent component that will parent this dialog
	 * @param prompt text to ask the user
	 * @param title title of the dialog window
	 * @return Return the value entered. Null if no value was choosen by selecting "Cancel"
	 */
	public static String askInput(Component parent, String prompt, String title) {
		return JOptionPane.showInputDialog(parent, prompt, title);
	}

	/**
	* Formats the input time duration and returns a textual equivalent. Hours and minutes, minutes and seconds, seconds and milliseconds or just milliseconds are shown.  
	 * 
	* @param duration in milliseconds
	* @return formatted duration
	 */
	public static String formatDuration(final long duration) {
		StringBuffer sb= new StringBuffer(32);

		int hours = (int) (duration / MILLIS_PER_HOUR);
		int minutes = (int) ((duration - (hours * MILLIS_PER_HOUR)) / MILLIS_PER_MINUTE);
		int seconds = (int) ((duration - (hours * MILLIS_PER_HOUR) - (minutes * MILLIS_PER_MINUTE)) / MILLIS_PER_SECOND);
		int millis = (int) (duration - (hours * MILLIS_PER_HOUR) - (minutes * MILLIS_PER_MINUTE) - 
				(seconds * MILLIS_PER_SECOND));

		if (hours > 0) {		
			sb.append(zeroPadLong(hours, 2)).append(StringDecoder.xorDecode("")).append(zeroPadLong(minutes, 2)).append(StringDecoder.xorDecode("")); //$NON-NLS-1$ //$NON-NLS-2$

		}

		else if (minutes > 0) {
			sb.append(zeroPadLong(minutes, 2)).append(StringDecoder.xorDecode("")).append(zeroPadLong(seconds, 2)).append(StringDecoder.xorDecode("")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		else if (seconds > 0) {
			sb.append(zeroPadLong(seconds, 2)).append(StringDecoder.xorDecode("")).append(zeroPadLong(millis, 3)).append(StringDecoder.xorDecode("")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		else {
			sb.append(duration).append(StringDecoder.xorDecode("")); //$NON-NLS-1$
		}

		return (sb.toString());		
	}

	public static void sleepQuietly(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Escapes the input string with {@link #escapeNonAlphanumeric(String, boolean)} and then URL encodes it with the given charset.
	 * <br>If the string cannot be encoded or the charset is null, returns the escaped string.
	 * <br>Empty string is returned if input is null.
	 * @param s input
	 * @param charset character encoding, may be null
	 * @return URL encoded string
	 */
	public static String urlEncode(String s, String charset) {
		if (s == null) {
			return ""; //$NON-NLS-1$
		}
		
		s = escapeNonAlphanumeric(s, false);
		
		if(charset != null) {
			try {
				s = URLEncoder.encode(s, charset);
			} catch (UnsupportedEncodingException e) {
				LoggingFW.log(40000, LOG_SOURCE, e.getMessage());
			}
		}
				
		return s;
	}

	/**
	 *  Returns true if the input String contains only characters contained within the input character list, or letters, digits or whitespace.
	 *  It's OK if the input character array contains fewer characters then are contained in the input string.
	 *  <br>For example, containsOnlyChars("abc*","ab".toCharArray())} returns false because "*" is not whitespace, a letter or a digit and was not specifically mentioned in the accepted character list.
	 *  
	 *  @param  candidate  - input string to check
	 *  @param  chrList - list of characters that may be contained in the string. The input string is validated against this list as well as whitespace, letters and digits.
	 * 
	 *  @return  true if the input String contains only allowed characters. Else (or if the input is null), return false.
	 *   
	 */
	public static boolean containsOnlyChars (String candidate, char[] chrList) {
		if (candidate == null) {
			return false;
		}
		for (char cCandidate : candidate.toCharArray()) {
			boolean included = false;
			if (chrList != null) {
				for (char chr : chrList) {
					if (cCandidate == chr) {
						included = true;
					}
				}
				if (included) {
					continue;
				}
			}

			if (!Character.isLetter(cCandidate) && !Character.isDigit(cCandidate) && !Character.isWhitespace(cCandidate)) {
				return false;
			}
		}
		return true;

	}	

	/**
	* 	Replaces all instances of the input string with the other input string.
	* 
	*   @param  input       Original string
	*	@param  oldString	String to be replaced
	*   @param  newString	Replacement string
	*   @return  		    Modified string
	 */
	public static String replaceAll3 (String input, String oldString, String newString) {
		return replaceAll2(input, oldString, newString, true);
	}

	/**
	 * "chops off" the specifed number of characters from the end of the string. 
	 * 
	 * @param input original string
	 * @param i number of characters to remove from the end of the string
	 * @return resulting string or null if input is null
	 *   
	 */
	public static String chopEnd(String input, int i) {

		// sanity
		if (input == null) {
			return null;
		}
		if (i > input.length()) {
			return ""; //$NON-NLS-1$
		}

		if (i < 0) {
			return ""; //$NON-NLS-1$
		}

		return input.substring(0, input.length() - i);
	}

	/**
	 * Checks whether the input is a literal (as opposed to a Regular expression) or not.
	 * Function assumes that if any of the regular expression special characters are present, then this is not a literal string.
  	 * <br>  "." ,  "^" ,  "$" ,  "*" , "+" ,  "?" ,  "(" ,  ")" ,  "[" ,  "]" ,  "{" , "}" ,  "\\" ,  "|"
	 * 
	 * @param input string to check
	 * @return true if this is a literal; otherwise, false.
	 *   
	 */
	public static boolean isLiteralPattern(String input) {
		if (input == null) {
			return true;
		}

		// All special regular expression characters
		for (char chr : input.toCharArray()) {
			if (chr == '.' || 
					chr == '^' || 
					chr == '$' || 
					chr == '*' || 
					chr == '+' || 
					chr == '?' || 
					chr == '(' || 
					chr == ')' || 
					chr == '[' || 
					chr== ']' || 
					chr== '{' || 
					chr== '}' || 
					chr== '\\' || 
					chr== '|') {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Opens the input URL in the default browser.
	 * @param url address to open
	 * @throws IOException
	 * @throws URISyntaxException 
	 */
	public static void openInBrowser(String url) 
	throws IOException, URISyntaxException {

		Desktop.getDesktop().browse((new URI(url)));

		
	}

	/**
	 * Reverses the input string. The character '1' becomes 208, other characters from '1' to 'z' are shifted down by one, the rest is kept.
	 * @param str
	 */
	public static String reverseShift(String str) {

		int len = str.length();

		StringBuffer sb = new StringBuffer ();
		for (int i = len - 1; i >= 0; i--) {
			if (str.charAt(i) == '1') {
				// 208 is Ð
				sb.append((char) 208);
			}
			
			else if (str.charAt(i) >= '0' && str.charAt(i) <= 'z' && str.charAt(i) != '0') {
				sb.append((char)(str.charAt(i) - 1));
			}
			else {
				// In case there are spaces or exclamation marks or whatever!
				sb.append(str.charAt(i));
			}
		}

		return sb.toString();

	}
	
	public static int randomIntInRange(int min, int max) {

		// sanity
		if (min > max) {
			int tmp = min;
			min = max;
			max = tmp;
		}

		min = (int) (Math.random() * ((max - min) + 1)) + min;

		return min;

	}

}
