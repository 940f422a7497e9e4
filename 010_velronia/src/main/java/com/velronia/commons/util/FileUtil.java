package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.listener.DownloadListener;
import com.velronia.commons.util.regex.RegexUtils;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import org.apache.commons.lang.StringEscapeUtils;
import unnamed.StringDecoder;

/**
 * Commonly used utility functions.
 */
public class FileUtil {

	public static final int ZERO = 0, ONE = 1, TWO = 2;
	public static final long KILOBYTE = 1024L;
	public static final long MEGABYTE = KILOBYTE * KILOBYTE;
	public static final long GIGABYTE = MEGABYTE * KILOBYTE;
	public static final long TERABYTE = GIGABYTE * KILOBYTE;
	public static final long MILLIS_PER_SECOND = 1000L;
	public static final long MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60L;
	public static final long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60L;
	public static final long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24L;
	public static final long TEN_MINUTES = MILLIS_PER_MINUTE * 10L;
	private static String cachedValue = null;
	public static final String CRLF = "\r\n";
	public static final String EMPTY = "";
	public static final String EMPTY_STRING = "";
	private static final int NOT_FOUND = -1;
	public static final String FILE_SEPARATOR = System.getProperty(StringDecoder.decode("")); 
	public static final String LINE_SEPARATOR = System.getProperty(StringDecoder.decode("")); 
	public static final int LINE_SEPARATOR_LENGTH = LINE_SEPARATOR.length();
	public static final String PATH_SEPARATOR  = System.getProperty(StringDecoder.decode("")); 
	public static final String BLANK = "";
	private static final String EMPTY_TEXT = "";
	public static final String EMPTY_PATTERN = "";
	public static int counter = 0;
	
	/**
	 * Shows a message.
	 * @param parent Parent component
	 * @param message Message to show
	 */
	public static void showMessage2(Component parent, String message) {
		
		JOptionPane.showMessageDialog(parent, message, EMPTY, JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Calculates the size of a folder
	 * 
	 * @param folder Folder <code>File</code> to calculate size of
	 * @return size of the folder
	 */
	public static long calculateSize(File folder) {
		
		long ret = 0;
		if ( folder.exists() == false ) {
			return 0;
		}
		if ( folder.isDirectory() == false ) {
			return folder.length();
		}
		File [] fileList = folder.listFiles();
		if ( fileList == null ) {
			return ret;
		}
		for ( int loop = 0; loop < fileList.length; loop++ ) {

			if ( fileList[loop].isDirectory() ) {
				ret += calculateSize(fileList[loop]);
			} else {
				ret += fileList[loop].length();
			}
		}
		return ret;
	}
	
	/**
	 * Formats a date or date and time based on whether the flag is true
	 * @param time Time to be formatted
	 * @param shortFormat True if short format is required
	 * @return Formatted date string
	 */
	public static String formatDate(long time, boolean shortFormat) {
		
		try {
			return new SimpleDateFormat (shortFormat ? StringDecoder.decode("") : StringDecoder.decode("")).format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return EMPTY;
	}
	
	/**
	 * Returns the difference between the input dates, as computed by daysBetween
	 * @param d1 First date
	 * @param d2 Second date
	 * @return Difference between the dates
	 */
	public static long dateDifference(Date d1, Date d2) {
		
		return daysBetween(d1, d2, true);
	}

	/**
	 * Decodes input string that has been HTML encoded 
	 * @param input Input string to decode
	 * @return Decoded string
	 */
	public static String unescapeHtml(String input) {
		
		return StringEscapeUtils.unescapeHtml(input);
	}
	
	/**
	 * Converts the input string with AesFileCipher
	 * @param input Input string
	 * @return Converted string
	 */
	public static String decode(String input) throws VelroniaException {
		return AesFileCipher.encryptToken(input);
	}	

	/**
	 * Copies input file to provided output stream
	 * @param inFile Input file
	 * @param out Output stream.
	 * @param downloadListener Listener notified of progress, may be null
	 */
	public static void copyFileWithProgress(File inFile, OutputStream out, DownloadListener downloadListener) throws IOException {
		
		InputStream in = new BufferedInputStream(new FileInputStream(inFile));
	    byte[] buf = new byte[4096];
	    int length;
	    boolean doneRead = false;
	    long bytesRead = 0;
	    while ((length = in.read(buf)) > 0 && !doneRead) {
	        out.write(buf, 0, length);
	        bytesRead += length;
	
	        if ( downloadListener != null ) {
	        	downloadListener.updateDownloadStatus(inFile.length(), bytesRead);
	        }
	    }
	    in.close();
	    out.flush();
		
	}
	
	/**
	 * Reads input file and returns its contents
	 * @param f File to read
	 * @param encoding Encoding of the file
	 * @return Contents
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFile(File f, String encoding) throws FileNotFoundException, IOException {
		
		StringBuffer sb = new StringBuffer(2048);
    	InputStreamReader ir = new InputStreamReader(new BufferedInputStream(new FileInputStream(f)), encoding); 
        LineNumberReader lnr = new LineNumberReader(ir);

        String buff = null;
		while((buff=lnr.readLine())!=null) {
			sb.append(buff).append(LINE_SEPARATOR);
		}
		ir.close();
		return sb.toString();
	}	

	/**
	 * Formats input text that contains markup that must be replaced by attributes defined by input Hashtable
	 * @param input Input text
	 * @param ht Attributes to replace to the markup
	 * @return Formatted text
	 */
	public static String formatTemplate(String input, Hashtable<String, String> ht) {

		StringWriter sw = new StringWriter(1024);
		writeFileLines(new PrintWriter(sw, true), input, ht);
		return sw.toString();
	}
	
	/**
	 * Returns true if the two input strings are similar.
	 * 
	 * @param a First input string
	 * @param b Second strings
	 * @param percentage Threshold to use for comparison.
	 * @return True if similar
	 */
	public static boolean isSimilar(String a, String b, int percentage) {

		// Return true if both are null
		if (a == null && b == null) {
			return true;
		}

		// Return false if one of them is null
		if (a == null || b == null) {
			return false;
		}

		// Strings longer than 3000 characters are not compared
		int maxLength = a.length() > b.length() ? a.length() : b.length();
		if (maxLength > 3000) {
			return false;
		}
		int diff = levenshteinDistance(a, b);
		if (diff > a.length() || diff > b.length()) {
			return false;
		}
		if ((100 - (int) ((double) diff * 100 / maxLength)) > percentage) {
			return true;
		}
		return false;
	}
	
	/**
	 * Copies source file to destination
	 * @param src Source file
	 * @param dest Destination
	 * @throws IOException Exception thrown due to I/O error
	 */
	public static void copyFile3(final File src, final File dest) throws IOException {
		
		copyFile(src, dest, src.length());
	}	


	/**
	 * Replaces more than one whitespace with one whitespace
	 * @param input Input to change
	 * @param removeSpace Flag that remove whitespace if true
	 * @param keepNewLines Flag that keeps CR and LF instead of treating them as whitespace if true
	 * @return Collapsed whitespace or an empty string if input is null
	 */
	public static String collapseWhitespace(String input, boolean removeSpace, boolean keepNewLines) {
		
		if ( input == null ) {
			return EMPTY;
		}

		// Delete white space from beginning and end of String
		input = input.trim();

		// We'll add more chars if we need more than initial estimate
		StringBuffer sb = new StringBuffer ( input.length() );
		boolean wasWhiteSpace = false;
		for ( int loop = 0; loop < input.length(); loop++ ) {

			char c = input.charAt(loop);
			if 	( 	c==' ' 
					|| ((c=='\r' && !keepNewLines)) 
					|| ((c=='\n' && !keepNewLines)) 
					|| c=='\t' 
			) { 

				// If this is first whitespace then we change the flag; further whitespace is skipped
				if (wasWhiteSpace==false) {
					wasWhiteSpace = true;
					if ( removeSpace == false ) {
						sb.append(' ');
					}
				}

			} else {

				wasWhiteSpace = false;
				sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Parses a date of format YYYYMMDD
	 * @param dtStr Input date string
	 * @throws InvalidInputException Exception thrown when date is invalid
	 * @return Date object
	 */
	public static Date parseDate(String dtStr) throws InvalidInputException {

		if ( dtStr == null || dtStr.length() != 8 ) {
			throw new InvalidInputException ( StringDecoder.decode("") + dtStr);
		}

		int year;
		int month;
		int date;

		// Extract and validate year, month and date
		try {

			year = Integer.parseInt(dtStr.substring(0, 4));
			month = Integer.parseInt(dtStr.substring(4, 6)) - 1;
			// Month is 0 based. See GregorianCalendar javadoc for details. This way January=0
			date = Integer.parseInt(dtStr.substring(6, 8));
		} catch (NumberFormatException nfe) {
			throw new InvalidInputException(  dtStr + StringDecoder.decode(""));
		}

		GregorianCalendar cal = null;
		try {
			cal = new GregorianCalendar(year, month, date);
		} catch (Exception e) {
			throw new InvalidInputException(  dtStr + StringDecoder.decode(""));
		}

		return cal.getTime();

	}

	/**
	 * Replaces any variables in template with values from the input string hashtable
	 * @param template Input file containing variables
	 * @param h Hashtable containing values
	 * @return Changed template where the variables are replaced with values from hashtable
	 */
	public static String expandTemplate(String template, Hashtable<String, String> h) {
		return replaceVariables(template, h, StringDecoder.decode(""));
	}		



	/**
	 * Formats a long number into a target unit
	 * @param size Size of file in bytes
	 * @return Formatted string representing number converted to bytes, kilo, mega or gigabyte
	 */
	public static String formatSize(long size) {
		
	    DecimalFormat sizeFormatter = new DecimalFormat(StringDecoder.decode(""));
	    sizeFormatter.setMaximumFractionDigits( 2 );

	    if( size < 1000L )
	        return ( size + StringDecoder.decode("") );
	    
	    if( size < 1000000L )
	        return ( sizeFormatter.format( size/1024D ) + StringDecoder.decode("") );
	    
	    if( size < 1000000000L )
	        return ( sizeFormatter.format( size/(1024D*1024D) ) + StringDecoder.decode("") );
	    
	    return ( sizeFormatter.format( size/(1024D*1024D*1024D) ) +  StringDecoder.decode("") );
	}	
	
	/**
	 * Reads input stream and returns the text.
	 * @param in Input stream
	 * @return Text
	 */
	public static String readStream(InputStream in) {

		return readStreamLimited(in, -1);
	}	

	
	
	/**
	 * Joins string obtained from tokens and returns as String
	 * @param tokens Collection of tokens which are to be joined
	 * @param token String to use in between each element
	 * @return New String containing joined elements
	 */
	public static String join(List<? extends Object> tokens, String token) {
		
		// If input is null then return an empty string
		if (tokens == null) {
			return EMPTY;
		}
		
		int size = tokens.size();
		
		// Use a rough estimate for new buffer
		StringBuffer sb = new StringBuffer(size * 20);
		for (int loop = 0; loop < size; loop++) {
			
			// Don't append token for last element
			if (loop == size - 1) {
				sb.append(tokens.get(loop).toString());
			} else {
				sb.append(tokens.get(loop).toString()).append(token);
			}
		}
		return sb.toString();
	}	
	
	/**
	 * Applies getLatestModified to the folder with the given filter and no limit
	 * 
	 * @param folder Folder <code>File</code> to examine
	 * @param filter Filter for file names
	 * @return Value computed by getLatestModified
	 */
	public static long calculateFilteredSize(File folder, FilenameFilter filter) {
		return getLatestModified(folder, filter, Integer.MAX_VALUE);
	}
	
	/**
	 * Prompts for password. NOTE that the return value should be captured and assigned
	 * to null as soon as it is no longer needed.
	 * 
	 * @param parent Parent component
	 * @param text Prompt text
	 * @param title Dialog box title
	 * @return User entered text or null
	 */
	public static String promptPassword(Component parent, String text, String title) {

		final JLabel label = new JLabel(text);
		final JPasswordField passwordField = new JPasswordField();
		Object[] content = { label, passwordField };

		JOptionPane optionPane = new JOptionPane(
		content,
		JOptionPane.QUESTION_MESSAGE,
		JOptionPane.OK_CANCEL_OPTION);
		

		JDialog dialog = optionPane.createDialog(parent, title);
		
		// Give the password field focus once the dialog is shown
		dialog.addComponentListener(new ComponentAdapter() {
		    @Override
		    public void componentShown(ComponentEvent ce) {
		        SwingUtilities.invokeLater(new Runnable() {
		            @Override
		            public void run() {
		                passwordField.requestFocusInWindow();
		            }
		        });
		    }
		});		

		dialog.setVisible(true);
		
		Integer val = (Integer) optionPane.getValue();
	 
		dialog.dispose();
	    text = null;
	    
		// The value is null when the dialog is closed without choosing an option
		if (val != null && val.intValue() == JOptionPane.OK_OPTION) {

			char[] pwd = passwordField.getPassword();
			
			// Create a new password object to be returned back to caller. The caller should set
			// this field to null as soon as they are done
			String password = new String(pwd);
			return password;
		}
		return null;
	} 	
	
	/**
	 * Splits input path into directory-wide chunks
	 * @param input Input path
	 * @return Array containing paths where each element contains folder names starting at the root level
	 */
	public static String[] splitPath(String input) {
		
		if ( input == null ) {
			return null;
		}
		
		input = input.replace('\\', '/');
		if ( input.startsWith(EMPTY_TEXT) ) {
			input = input.substring(1);
		}
		return input.split(Matcher.quoteReplacement(EMPTY_TEXT));
	}
	
	/**
	 * Extracts lines from input String and puts them in an array of lines
	 * @param input Input String
	 * @return Array containing lines. To find the number of lines, use  lines.length
	 * 
	 */
	public static String[] splitLines(String input) {
		
		ArrayList<String> lines = new ArrayList<String>(20);
		if (input == null) {
			return new String [0];
		} 

		LineNumberReader r = null;
		try {
			r = new LineNumberReader(new StringReader(input));
			String str = null;
			while((str=r.readLine())!=null) {
				lines.add(str);
			}
			r.close();
		} catch (IOException e) {
		}
		String[] s = new String[lines.size()];
		for (int loop = 0; loop < lines.size(); loop++) {
			s[loop]=lines.get(loop);
		}
		return s;
	}
	
	/**
	 * Swaps the index position of two elements in the input list.
	 * 
	 */
	public static <T> boolean swap(List<T> data, int item1, int item2) {
		
		if (data == null) {
			return false;
		}
		if (item1 < 0 || item2 < 0) {
			return false;
		}
		if (item1 >= data.size() || item2 >= data.size()) {
			return false;
		}
		
		T obj = data.get(item1);
		
		// Replace item 1 with element at index of item 2
		data.set(item1, data.get(item2));
		
		// ... and the element at item 2 with obj
		data.set(item2, obj);
		return true;
	}	
	
	/**
	 * Returns true if the input string is an IPv6 address
	 * @param s IP address
	 * @return True if string is an IPv6 address
	 */
	public static boolean isIpv6Address(String s) {
		
		if ( s == null || s.length() == 0 ) {
			return false;
		}
		try {
			InetAddress ip = InetAddress.getByName(s);
			if ( ip instanceof Inet6Address ) {
				return true;
			}
		} catch (Throwable t) {
		}
		return false;
	}

	
	/**
	 * Calls setWaitCursor for the component on a new thread and returns
	 * the control back to the caller, right away.
	 * 
	 */
	public static void runAsync(Component component, boolean wait) {

		Runnable doRun = new Runnable() {
			@Override
			public void run() {
				setWaitCursor (component, wait);
			}
		};
		new Thread(doRun).start();
	}	

	/**
	 * Converts the input string to bytes using fetchUrl without an error buffer
	 */
	public static byte[] decodeBytes(String input) throws VelroniaException {
		
		return fetchUrl(input, (StringBuffer) null);
	}	

	/**
	 * Returns the text inside the first quoted section of the input.
	 * @param input Input String
	 * @param ignoreQuote Quote character
	 * @param escapeQuote Character that ends the quoted section
	 * @return Text found inside the first quoted section
	 */
	public static String removeQuoted(String input, char ignoreQuote, char escapeQuote) {

		if ( input == null || input.trim().length() == 0 ) {
			return EMPTY;
		}		

		// If either character is not set then return right away
		if ( ignoreQuote == '\0' || escapeQuote == '\0') {
			return input;
		}

		// If there are no quotes at all then also return the input
		int index = input.indexOf(ignoreQuote);
		if ( index < 0 ) {
			return input;
		}

		char[] buff = input.toCharArray();
		final int state_start = 0, state_ignore = 1, state_escape = 2; 
		int state = state_start;
		StringBuffer sb = new StringBuffer(input.length());
		for ( int loop = 0; loop < buff.length; loop++ ) {

			char curr = buff[loop];

			// A quote character opens or closes the quoted section
			if ( curr == ignoreQuote ) {
				if ( state == state_ignore ) {
					state = state_escape; 
				}	
				else if ( state == state_start ) {
					state = state_ignore;
				}
			} 

			else {

				// If we are inside the quotes then we have to see if we have an escape char
				if ( state == state_ignore ) {

					// If we have escape then change state
					if ( curr == escapeQuote ) {
						state = state_escape;
					} else {

						// Inside the quotes, keep the character
						sb.append(curr);
					}
				} 
			}
		}
		return sb.toString();
	}	


	/**
	 * Deletes all text between begin and end markers built from the input marker
	 * 
	 * @param s Input string
	 * @param marker Marker name
	 * @param blank If true blanks are introduced
	 * @return Resulting string
	 */
	public static String removeSection(String s, String marker, boolean blank) {
		
		StringBuffer sb = new StringBuffer(s.length());
		char[] buff = s.toCharArray();
		
		// Set bounds
		String begin = new StringBuilder(StringDecoder.decode("")).append(marker).append(StringDecoder.decode("")).toString();
		String end	 = new StringBuilder(StringDecoder.decode("")).append(marker).append(StringDecoder.decode("")).toString();

		// Locate the begin and end markers
		int b = RegexUtils.findStart(s, begin);
		int e = RegexUtils.findStartFrom(s, end, b + begin.length());
		
		// If we found matching begin and end then we recursively remove 
		// content between them until they don't remove any more
		if ( b > 0  && e > 0 ) {
			
			if ( blank ) {
				for ( int loop = b; loop < e + end.length(); loop++ ) {
					if ( buff[loop] > 13 ) {
						buff[loop] = ' ';
					}
				}
				sb.append(buff);
			} else {
				sb.append(s.substring(0, b));
				sb.append(s.substring(e+end.length(), s.length()));
			}
			return removeSection(sb.toString(), marker, blank);
		} else {
			
			// If either begin or end not present then return right away
			return s;
		}
	}
	
	/**
	 * Returns true if this is a relative path
	 * @param input Input path
	 * @return True if this is a relative path. Returns true if input is null. Returns false if path is valid absolute path.
	 */
	public static boolean isRelativePath(String input) {

		// Return true if null
		if ( input == null ) {
			return true;
		}

		// If input doesn't contain the marker then it is considered as a relative path
		int index = input.indexOf(EMPTY_TEXT);
		if ( index == NOT_FOUND ) {
			return true;
		}

		char[] chars = input.toCharArray();
		int length = chars.length;

		// Return false if the marker starts an input of two characters
		if ( index == 0 && (length == TWO) ) {
			return false;
		}

		// Return false if the marker starts the input and is followed by a slash
		if ( index == 0 && (chars [TWO] == '/' || chars[TWO] == '\\') ) {
			return false;
		}
		
		// Return false if the marker is preceded by a slash and ends the input
		if ( length == (index+TWO) && 
				( chars[index-ONE] == '/' || chars[index-ONE] == '\\') ) {
			return false;
		}
		
		// Return false if the marker is surrounded by slashes
		if ( (chars[index-ONE] == '/' || chars[index-ONE] == '\\') &&
				( chars[index+TWO] == '/' || chars[index+TWO] == '\\') ) {
			return false;
		}

		// If all tests have failed, so far, then return true
		return true;
	}
	
	/**
	 * Removes the characters given by a fixed pattern from input text
	 * @param input Input text
	 * @return Removed text
	 */
	public static String removeWhitespace(String input) {

		return removeChar2(input, StringDecoder.decode("")); 
	}		
	
	/**
	 * Returns integer value of the input string. If there is problem in converting
	 * the value, it returns the default value.
	 * @param input Input string
	 * @param def Default value to return in case of error
	 * @return Integer value of input string.
	 */
	public static int parseIntOr(String input, int def) {
		
		if ( input == null || input.isEmpty() ) {
			return def;
		}
		try {
			return Integer.parseInt(input);
		} catch (NumberFormatException nfe) {
			return def;
		}		
	}


	/**
	 * Return true if the input text is valid ip address
	 * @param host Text to verify
	 * @param resolveHost True if IPv6 addresses are accepted as well
	 * @return True if valid IP4 address, or valid IP6 address when resolveHost is true
	 */
	public static boolean isValidHost(String host, boolean resolveHost) {

		if ( host == null || host.trim().length() == 0 ) {
			return false;
		}

		StringDecoder.decode("");
		StringDecoder.decode("");
		final String m2 = StringDecoder.decode("");
		
		if ( resolveHost ) {
			
			try {
				InetAddress addr = InetAddress.getByName(host);
				if ( addr instanceof Inet4Address ) {
					return  addr.getHostAddress().equals(host);
				}

				if ( addr instanceof Inet6Address ) {
					
					// Make sure there are at least two colons in the text 
					return FileUtil.countChar(host, ':') >= 2 ? true : false;
				}
				if ( m2.length() > 50 ) {
					System.out.println("");
				}
				return false;

			} catch (Exception ex) {
				return false;
			}
		} else {

			try {
				InetAddress addr = InetAddress.getByName(host);
				if ( addr instanceof Inet4Address ) {
					return  addr.getHostAddress().equals(host);
				}

				if ( addr instanceof Inet6Address ) {
					return false;
				}
				return false;

			} catch (Exception ex) {
				return false;
			}
		}
	}		
	
	/**
	 * Removes extension from input string and returns the processed text
	 * @param input Input text that has text followed by '.' followed by extension
	 * @return data up to but not inclusive of the last '.'
	 */
	public static String removeExtension(String input) {
		
		if ( input == null ) {
			return null;
		}
		
		int index = input.lastIndexOf('.');
		if ( index > 0 ) {
			return input.substring(0, index);
		} else {
			return input;
		}
	}	
	
	/**
	 * Replaces all characters except alphanumeric, spaces, tabs, quotes and new lines in the input text
	 * 
	 * @param text Input text
	 * @param allowSpecial Flag that indicates whether other ASCII characters should be allowed
	 * @return safe text
	 */
	public static String escapeText2(String text, boolean allowSpecial) {

		StringBuffer sb = new StringBuffer(text.length());

		int currentCodePoint = 0;
		for ( int loop2 = 0; loop2 < text.length(); loop2+=Character.charCount(currentCodePoint)) { 

			currentCodePoint = text.codePointAt(loop2);
			
			if 	(    (currentCodePoint>='a' && currentCodePoint<='z') 
					|| 	(currentCodePoint>='A' && currentCodePoint<='Z')
					||  (currentCodePoint>='0' && currentCodePoint<='9')

					|| 	currentCodePoint==' '
					|| 	currentCodePoint=='\t'
					|| 	currentCodePoint=='\r'
					|| 	currentCodePoint=='\n'
					|| 	currentCodePoint=='\''
					|| 	currentCodePoint=='\"'
					|| (allowSpecial && currentCodePoint<128)	// We allow special characters only if allowSpecial is true 
			) {

				// Only allow certain characters
				sb.append(text.charAt(loop2));
				continue;
			}

			// Replace unsupported characters with their code point
			sb.append(StringDecoder.decode("")).append(currentCodePoint).append(StringDecoder.decode(""));
		}

		// Finally return the escaped text
		return sb.toString();
	}	
	
	
	/**
	 * Wraps input text to be within specified width
	 * @param input String to wrap
	 * @param width Maximum width
	 * @param lineEnd Ending character to be added at the end of wrapped line
	 * @return Input text wrapped to specified width 
	 */
	public static String wrapText(String input, int width, String lineEnd) {
		
		// Return empty string if input is null
		if ( input  == null || input.length() == 0 ) {
			return EMPTY;
		}	
		
		// Return input if input length is less than line width
		if ( input.length() <= width ) {
			return input;
		}
		
		// Create buffer text with extra characters
		StringBuffer sb = new StringBuffer ( input.length() + 10 );
		
		// Initialize variable used during parsing
		char[] text = input.toCharArray();
		int charCount = 1; 
		for ( int loop = 0; loop < text.length; loop++) {
			
			// If the end is reached, then we insert lineEnd character, and reset counters and continue
			if (charCount >= width && (text[loop]==' ' || text[loop] == '\t') ) {
				sb.append(lineEnd);
				charCount = 1;
				continue;
			} 
			
			charCount++;
			sb.append(text[loop]);
		}
		return sb.toString();  
	}		

	/**
	 * Find and replace a string with another string and return the resulting string
	 * @param input Input string
	 * @param find Find what
	 * @param replace Replace with
	 * @param caseSensitive If false case insensitive match is performed
	 * @return Resulting string
	 */
	public static String replaceText(String input, String find, String replace, boolean caseSensitive) {
		
		return replaceTextExtended(input, find, replace, caseSensitive, false);
	}	
	

	/**
	 * Copies contents of the source directory to destination
	 * @param source Source directory from where to copy the files from
	 * @param dest Destination directory to where the files and folders are to be copied
	 * @param filter Filter to use
	 * @param overwrite It true, existing files are overwritten
	 * @param returnLevel Level passed on to copyDirectoryContents
	 * @return Value returned by copyDirectoryContents
	 * @throws IOException Exception thrown due to I/O error
	 */
	public static int copyDirectory(final File source, final File dest, final FileFilter filter, boolean overwrite, int returnLevel) throws IOException {
		
		return copyDirectoryContents(source, dest, filter, overwrite, returnLevel, true);		
	}	

	
	/**
	 * Replaces consecutive empty lines in input text with a single empty line
	 * 
	 * @param s Input string
	 * @return String without extra empty lines
	 */
	public static String removeEmptyLines(String s) {
		
		if ( s == null ) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();

		LineNumberReader r = null;
		try {
			
			
			r = new LineNumberReader(new StringReader(s));
			String item = null;
			boolean lastWasEmpty = false;
			while ((item = r.readLine()) != null) {
				
				// If line is empty
				if ( item.trim().isEmpty() ) {
					
					// If the previous line was not empty, then append one empty line
					if ( !lastWasEmpty ) {
						sb.append(LINE_SEPARATOR);
						lastWasEmpty = true;
					}
				} else {
					sb.append(item).append(LINE_SEPARATOR);
					lastWasEmpty = false;
				}
			}
		} catch (IOException e) {
			
		}
		
		// Return all the removals
		return sb.toString().trim();
	}	

	/**
	 * Returns current date offset by input number of days
	 * 
	 * @param dayOffset1 Day offset to use to calculate the date 
	 * @return Date
	 */
	public static String getDateString (int dayOffset1) {

		GregorianCalendar date = new GregorianCalendar();
		if (dayOffset1 != 0) {
			date.add(Calendar.DATE, dayOffset1);
		}
		return  date.get(Calendar.YEAR) +
		padNumber( date.get(Calendar.MONTH)+1 , 2) +
		padNumber( date.get(Calendar.DATE), 2);		
	}	
	

	
}
