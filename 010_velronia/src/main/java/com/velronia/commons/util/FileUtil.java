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
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import java.awt.Cursor;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.StringTokenizer;
import org.apache.commons.io.IOUtils;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import com.velronia.commons.listener.ProgressListener2;
import java.awt.Desktop;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;
import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import com.velronia.commons.progress.ProgressListener3;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.util.Collections;
import java.util.Iterator;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.Reader;
import javax.swing.JFileChooser;
import java.util.UUID;
import unnamed.TextDecoder;
import com.velronia.commons.net.HttpFetcher;
import java.awt.Color;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.channels.FileChannel;
import java.text.BreakIterator;
import java.text.ParseException;
import java.util.Properties;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import com.velronia.commons.util.net.IpAddressUtil;
import com.velronia.commons.util.net.IpAddressUtil;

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
		return AesFileCipher.encryptStringWithSuffix(input);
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


    /**
     * Checks whether the given class can be loaded
     * @param className fully qualified name of the class
     * @return true if the class was found and loaded
     */
    public static boolean isClassAvailable(String className) {
        if ((className != null) && !className.isEmpty()) {
            try {
                Class.forName(className);
                return true;
            } catch (ClassNotFoundException cnfe) {
                return false;
            } catch (Throwable t) {
                LoggingFW.log(40000, "", StringDecoder.decode("") + t.getClass().getName()
                        + StringDecoder.decode("") + className + StringDecoder.decode(""));
                return false;
            }
        }
        return false;
    }


    /**
     * Converts a byte[] to HexString
     * @param bytes byte[], the byte array to convert to string
     * @return java.lang.String
     */
    public static String toHexString(byte[] bytes) {
        if ((bytes == null) || (bytes.length == 0)){
            return "";
        }
        StringBuffer buffer = new StringBuffer(bytes.length * 2);
        for (int i=0; i<bytes.length; i++){
            String s = Integer.toHexString(bytes[i] & 0xff);
            if (s.length() == 1){
                buffer.append("").append(s);
            }else{
                buffer.append(s);
            }
        }
        return buffer.toString();
    }


	/**
	 * Returns the first token if the delimiter is found, else the original string<br><br>
     */
    public static String firstToken(String str, String delim){
        if ((str == null) || (delim==null)){
            return "";
        }
    	StringTokenizer st = new StringTokenizer(str, delim);
    	if (st.hasMoreTokens()){
    		return st.nextToken();
    	}
    	return str;
    }


    /**
     * Generated a unique non-numeric string<br><br>
     */
    public static String generateUniqueString() {
        String base = System.currentTimeMillis() + StringDecoder.decode("") + randomLetters(10);
        long hash = base.hashCode() * 19L;
        return base + hash;
    }


    /**
     * Generates an ID for tagging (licensing, database ID). The ID is made of the length
     * of a random string (10 to 15 chars), the random string itself and a value computed
     * from the random string.
     * @return the generated ID
     */
    public static String generateId() {
    	int randomChars = randomInt(10, 15);
    	String rand = FileUtil.randomAlphanumeric(randomChars);
    	String hash = FileUtil.keyedHash(rand, StringDecoder.decode(""));
    	return "" + randomChars + rand + hash;
    }


    /**
     * Returns a string representing entire duration in milliseconds. This is very helpful for performance
     * and benchmarking.<br>
     * @param ms	long, Total duration in milli-seconds
     * @return PrettyPrinted (padDigits) String
     */
    public static String formatDuration2(long ms) {
 	   
       StringBuffer sb = new StringBuffer(32);
       
       long hours = (int) (ms / (60*60*1000));
       
       ms -= hours *60*60*1000;

       long min = (int) (ms  / 60000);
       
       ms -= min * 60000;

       long sec = (int) (ms / 1000);
       
       ms -= sec * 1000;

       long millis = (int) ms;

       if (hours > 0){
    	   if (hours > 24){
    		   int days = (int) hours / (24);
    		   hours = (int) hours - (24 * days);
    		   sb.append(days).append(StringDecoder.decode(""));
    	   }
           sb.append(toPaddedString(hours, 2)).append(StringDecoder.decode(""));
       }

       sb.append(toPaddedString(min,    2)).append(StringDecoder.decode(""));

       sb.append(toPaddedString(sec,    2)).append(StringDecoder.decode(""));

       sb.append(toPaddedString(millis, 3));
       return sb.toString();
    }


    /**
     * Converts a string to an input stream
     * @param str
     * @return InputStream
     */
    public static InputStream toInputStream(String str) {
		InputStream is = new ByteArrayInputStream(str.getBytes()); // Charset = Default
		return is;
	}


	/**
     * Method utility to encode the inputs
     * @param text, the string to encode
     * @param charset, Character set in which this string must be encoded
     * @return Encoded string
     */
    public static String urlEncode( String text, String charset) {
    	if (text == null){
    		return "";
    	}
    	String str = escapeText2(text, false);
    
    	if (charset==null){
    		return str;
    	}
    	try{
    		return URLEncoder.encode(str, charset);
    	}catch( UnsupportedEncodingException use) {
    		LoggingFW.log(40000,   "", use.getMessage());
    		return str;
        }
    }


    /**
     * Rolls the month given the parameter. Returns time in milliseconds. If today is not the
     * first day of the month, the calculation starts from the first day of the current month.
     * @param months: Number of months to offset. Positive or Negative to go forward or back
     * @param isDayStart: passed on when computing the first day of the current month
     * @return long
     */
    public static long rollMonths( int months, boolean isDayStart) {

        GregorianCalendar gc = new GregorianCalendar();
        long nMillis = FileUtil.getDayStartMillis((gc.get(GregorianCalendar.DAY_OF_MONTH) -1) * -1, isDayStart);
        if (gc.get(GregorianCalendar.DAY_OF_MONTH)>1) {
            gc.setTimeInMillis(nMillis);
        }
        gc.roll(GregorianCalendar.MONTH, months);
        return gc.getTimeInMillis();
    }

 // rollMonths


    /**
     * Decodes a previously encoded string.
     * 
     * @param encodedString The String to decode
     * @return The decoded string
     */
    public static String decodeText(String encodedString) throws VelroniaException {
    	return AesFileCipher.decryptCompactString(encodedString);
    }


    /**
     * Counts the lines in the given file.
     * @param file, the file to seek
     * @return Number of lines, -1 if the file does not exist. 0 for empty files. On an I/O error
     * the lines counted so far are returned.
     */
    public static int countLines(File file){
        if (!file.exists()){
            return -1;
        }
        int lineCount = 0;
        try{
            LineNumberReader lnr = new LineNumberReader(new FileReader(file));
            while (lnr.readLine() != null){
                lineCount++;
            }
            lnr.close();
        }catch(IOException ioe){
            LoggingFW.log( 40000,  "", StringDecoder.decode("") + file + StringDecoder.decode("") + ioe.getMessage());
        }
        return lineCount;
    }


    /**
     * Use this function for comparison such as "This method was called less than 10 hours ago"<br>
     * <code>1358624699419 - (10 * 60*60*1000)</code> will be 1358588699419<br>
     * @param hours
     * @return
     */
    public static long hoursAgoMillis(int hours){
    	return System.currentTimeMillis() - (hours * 60l *60l *1000l);
    }


    /**
     * Normalize whitespace in a string.<p>
     *
     * @param source string to normalize
     *
     * @return normalized string
     */
    public static String normalizeText(String source) {
        return joinLines( source, "" );
    }

    

    /**
     * Creates and writes a list of string into @param file, each item in the list placed in a separate line<br><br>
     */
    public static void writeLines(List<String> list, String file) throws IOException{
    	if (file==null){
    		return;
    	}
    	writeLines(list, new File(file));
    }


    /**
     * Writes the given strings into the file, each item in a separate line<br><br>
     */
    public static boolean writeLines(Collection<String> lines, File file) {
    	return writeLines(lines, file, false);
    }


    /**
     * Reads all the lines of the given file<br><br>
     */
    public static List<String> readFileLines(File file) throws IOException {
    	return readFileLines(file, false);
    }

    
    /**
     * Returns a float of given string. If this is not a valid parseable number, the defaultvalue is returned.
     * Null is parsed as 0
     */
    public static float parseFloatOrDefault(String numStr, float defaultValue){
    	if (numStr==null){
    		return 0f;
    	}
    	try{
    		float n = Float.parseFloat(numStr.trim());
    		return n;
    	}catch(NumberFormatException nfe){
    		return defaultValue;
    	}
    }


	/**
	 * Replace variables enclosed in the delimiter with the values mentioned in the hashtable. It parses
	 * the string. For every key in the string, looks up the value from the hashtable. If it finds 
	 * the value, it replaces it. If not, leaves it as is. 
	 * 
	 * @param keyValue Hashtable<String, String> of values<br>
	 * @param str Source string<br>
	 * @param delim Delimiter placed before and after the key<br>
	 * @return String with values replaced<br>
	 */
	public static String replaceVariables(String str, Hashtable<String, String> keyValue, String delim){
		int start = str.indexOf(delim);
		if (start == -1){
			return str;
		}
		int end = str.indexOf(delim, start+ delim.length());
		if (end == -1){
			return str;
		}
		String key = str.substring(start + delim.length(), end);
		String value = keyValue.get(key);
		if (value == null){
			return str;
		}
		str = replaceAll2(str, delim + key + delim, value);

		return replaceVariables(str, keyValue, delim);

	}


    /**
     * Returns the size (in bytes). The String may end with a unit suffix for<br>
     *  1024 bytes<br>
     *  1024*1024 bytes<br>
     *  1024*1024*1024 bytes<br>
     *  1024*1024*1024*1024 bytes<br>
     *  
     * @return size in bytes, -1 for empty or unparseable input
     */
    public static long parseSize(String size){
    	try{
	    	if ((size == null) || (size.length() == 0)){
	    		return -1;
	    	}
	    	long l = FileUtil.parseLongStrict(size);
	    	if (size.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
	    		return l * FileUtil.KILOBYTE;
	    	}else if (size.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
	    		return l * FileUtil.MEGABYTE;
	    	}else if (size.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
	    		return l * FileUtil.GIGABYTE;
	    	}else if (size.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
	    		return l * FileUtil.TERABYTE;
	    	}else{
	    		return l;
	    	}
    	}catch(VelroniaException pe){
    		LoggingFW.log( 40000, StringDecoder.decode(""),  StringDecoder.decode("") + size);
    		return -1;
    	}
    }


    /**
     * Generates Base64 string (WebSafe). The URL Safe strings replaces '+' with '-' and
     * '/' with '_
     * 
     * @param bytes
     * @return
     */
    public static char[] toUrlSafeBase64(byte bytes []){
    	char [] chars = java.util.Base64.getEncoder().encodeToString(bytes).toCharArray();
    	for (int i=0; i < chars.length; i++){
            if (chars[i] == '+'){
            	chars[i] = '-';
            }else if (chars[i] == '/'){
            	chars[i] = '_';
            }
    	}
    	return chars;
    }


    /**
     * Reverses the contents of a Byte array
     * @param bytes
     * @return
     */
    public static byte [] reverseBytes(byte [] bytes){
    	byte [] newBytes = new byte[bytes.length];
    	for (int i=0, k=bytes.length-1; k>=0; i++, k--){
    		newBytes[i] = bytes[k];
    	}
    	return newBytes;
    }


    /**
     * Read all the data from a stream<br><br>
     */
    public static String readStream(InputStream is, long bytesToRead){
    	if (bytesToRead > 0){
    		return readLines(is, bytesToRead);
    	}
    	StringWriter wr = new java.io.StringWriter();
        String ret = "";
        try {
			IOUtils.copy(is, wr, BLANK);
	        ret = wr.toString();
	        System.out.println(StringDecoder.decode("") + ret.length());
		} catch (IOException e) {
			LoggingFW.log( 40000, BLANK,  StringDecoder.decode(""), e);
		}
        return ret;
    }


    /**
     * Replace a string in the source string
     * @param tmpl: The source string
     * @param key: A sub string in the input string that will be replaced
     * @param value: the string with which the key will be replaced
     * @param isReplaceAll: replaces every occurrence if true, else only the first one
     * @param isIgnoreCase: ignores case when searching for the key
     */
    public static String replaceText( String tmpl, String key, String value, boolean isReplaceAll, boolean isIgnoreCase) {
    	int pos = 0;
    	if (isIgnoreCase){
    		pos = tmpl.toLowerCase().indexOf(key.toLowerCase());
    	}else{
    		pos = tmpl.indexOf(key);
    	}
        if( pos == -1) {
            return tmpl;
        }

        String tmpl1 = tmpl.substring( 0, pos);
        String tmpl2 = tmpl.substring( pos + key.length());

        if (isReplaceAll){
        	return tmpl1 + value + replaceText( tmpl2, key, value, true, isIgnoreCase);
        }
        return tmpl1 + value + tmpl2;
    }

 // replaceText

    
    
    
    /**
     * Removes markup from the given text
     * @param src
     * @return
     */
    public static String stripMarkup(String src, boolean preserveSpace, boolean isRemoveComments){
    	if (isRemoveComments){
    		List<RegexMatch> matches = new ArrayList<RegexMatch>();
    		RegexUtils.findAll(src,  StringDecoder.decode(""), matches);
    		for( int i=matches.size()-1; i>=0; i-- ) {
    			RegexMatch rm = matches.get( i);
    			if (preserveSpace){
    				src = src.substring( 0, rm.getStart()) + padRight(BLANK, rm.getEnd() - rm.getStart(), ' ') + src.substring( rm.getEnd());
    			}else{
    				src = src.substring( 0, rm.getStart()) + src.substring( rm.getEnd());
    			}
    		}
    		if (preserveSpace){
    			src = replaceText(src, StringDecoder.decode(""), StringDecoder.decode(""), true);
    			src = replaceText(src, StringDecoder.decode(""), StringDecoder.decode(""), true);
    		}else{
    			src = replaceText(src, StringDecoder.decode(""), BLANK, true);
    			src = replaceText(src, StringDecoder.decode(""), BLANK, true);
    		}
    	}

    	char [] sourceChars = src.toCharArray();
    	StringBuffer buffer = new StringBuffer(src.length());
    	StringBuffer spaceBuf = new StringBuffer(10);
    	final int S_TEXT = 0; final int S_NO_TEXT = 1; final int S_TAG_STARTED = 2; final int S_CONTENT = 4;
    	final int S_SPACE = 5; final int S_DASH = 6; final int S_DASH_SPACE = 7; final int S_DASH_DASH = 8;
    	final int S_OTHER = 9;
    	int state = S_CONTENT;
    	boolean tagStarted = false;
    	for (int i=0; i < sourceChars.length; i++){
    		spaceBuf.append(sourceChars[i]);
    		switch(sourceChars[i]){
    		case '<':
    			if (state == S_SPACE){
    				if (preserveSpace){
    					buffer.append(' ');
    				}
    				continue;
    			}
    			state = S_TEXT;
    			break;
    		case '!':
    			tagStarted = false;
    			while (true){
	    			if (!tagStarted){
	    				if (state == S_SPACE){
	    					if (preserveSpace){
	    						buffer.append(' ');
	    					}
	    					break;
	    				}
		    			if (state == S_TEXT){
		    				state = S_DASH;
		    				break;
		    			}else{
		    				state = S_OTHER;
		    				break;
		    			}
	    			}else{
	    				break;
	    			}
    			} // while
    			break;
    		case '-':
    			if (state == S_DASH){
    				state = S_TAG_STARTED;
    			}else if (state == S_TAG_STARTED){
    				state =  S_SPACE;
    				if (preserveSpace){
    					buffer.append(StringDecoder.decode(""));
    				}
    				spaceBuf.setLength(0);
    			}else if (state == S_SPACE){
    				if (preserveSpace){
						buffer.append(' ');
					}
    				state = S_DASH_SPACE;
    			}else if (state == S_DASH_SPACE){
    				if (preserveSpace){
						buffer.append(' ');
					}
    				state = S_DASH_DASH;
    			}else{     				
    				state = S_OTHER;
    			}
    			break;
    		case '>':
    			if (state == S_SPACE){
    				if (preserveSpace){
	    				buffer.append(' ');
    				}
    				break;
    			}else if (state == S_DASH_DASH){
    				if (preserveSpace){
	    				buffer.append(' ');
    				}
    				state = S_NO_TEXT;
    				spaceBuf.setLength(0);
    				break;
    			}
    			buffer.append('>');
    			spaceBuf.setLength(0);
    			state = S_NO_TEXT;
    			break;
    		default:
    			if (state == S_CONTENT){
	    			buffer.append(sourceChars[i]);
    			}else if (state == S_DASH_SPACE){
    				state = S_SPACE;
    				if (preserveSpace){
    					buffer.append(' ');
    				}
    			}else if (state == S_DASH_DASH){
    				state = S_SPACE;
    				if (preserveSpace){
    					buffer.append(' ');
    				}
    			}else if (state == S_SPACE){
    				if (preserveSpace){
    					if (sourceChars[i] <= 13){
    						buffer.append(sourceChars[i]);
    					}else{
    						buffer.append(' ');
    					}
    				}
    			}else{
    				state = S_CONTENT;
    				buffer.append(spaceBuf);
    			}
    			spaceBuf.setLength(0);
    			break;
    		} // switch
    	} // for
    	
    	if (isRemoveComments){
    		return stripHtml(buffer.toString(), preserveSpace);
    	}
    	return buffer.toString();
    }


    /**
     * Removes all the occurrences of character 'c' from the 'src'
     * @param src - java.lang.String
     * @param c - char to remove
     * @return String
     */
    public static String removeChar2(String src, char c){
 	   
 	   if (src == null){
 		   return null;
 	   }
 	   StringBuffer buffer = new StringBuffer();
 	   char [] charArray = src.toCharArray();
 	   for (char ch : charArray) {
            if (ch != c){
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }


    /**
     * Shows a wait cursor<br>
     * <br>
     * @param comp Component on which to display wait cursor<br>
     * @param beginRegion If false, removes the 'wait' display<br>
     * <br>
     */
    public static void setWaitCursor(Component comp, boolean beginRegion){
		if (beginRegion){
			comp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		}else{
			comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}		
	}

    
    /**
     * Shows a dialog with Yes/No choice. Returns true if user selects Yes<br>
     * 
     * @param comp Component on which to show dialog<br>
     * @param title Title of the dialog<br>
     * @param message The message to show<br>
     * @param buttons Possible choices<br>
     * @return Returns true if user selects the first element in buttons<br>
     */
    public static boolean showChoiceDialog(Component comp, String title, String message, String [] buttons){
    	JOptionPane op = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, buttons);
    	JDialog d = op.createDialog(comp, title);
    	d.setVisible(true);
    	Object o = op.getValue();
    	if (o == null){
    		return false;
    	}
    	return o.equals(buttons[0]);
    }


    public static int count;


	private static final String			EMPTY_VALUE = "";

	public static final long			TEN_MINUTES_MILLIS = 600000L;


	// Manual checks; the always-true guards switch off the later sections.
	public static void main(String[] args) {
		String current, previous, currentDir;
		if(FileUtil.isValidHost(current = StringDecoder.decode(""), true)){
			System.out.println(current + StringDecoder.decode(""));
		}
		else {
			System.out.println(current + StringDecoder.decode(""));
		}
		if(FileUtil.isValidHost(previous = StringDecoder.decode(""), true)){
			System.out.println(previous + StringDecoder.decode(""));
		}
		else {
			System.out.println(previous + StringDecoder.decode(""));
		}
		if(FileUtil.isValidHost(currentDir = StringDecoder.decode(""), true)){
			System.out.println(currentDir + StringDecoder.decode(""));
		}
		else {
			System.out.println(currentDir + StringDecoder.decode(""));
		}
		
		if (System.currentTimeMillis() > 0) {
			return;
		}

		System.out.println((System.currentTimeMillis() - getStartOfToday()));

		if (System.currentTimeMillis() > 0) {
			return;
		}

		long latestCreated = FileUtil.getLatestModified(
				new File(StringDecoder.decode("")), (FilenameFilter) null,
				2);
		System.out
				.println(StringDecoder.decode("") + formatDateTime(latestCreated));

		if (System.currentTimeMillis() > 0) {
			return;
		}

		String s = StringDecoder.decode("");
		for (String val : FileUtil.toStringArray(s)) {
			System.out.println(val);
		}
		s = StringDecoder.decode("");
		System.out.println(FileUtil.convertBytes(s));
		s = StringDecoder.decode("");
		if (!FileUtil.parseFlag(s))
			System.out.println(EMPTY_STRING + s);
		s = StringDecoder.decode("");
		if (FileUtil.parseFlag(s))
			System.out.println(EMPTY_STRING + s);
		s = StringDecoder.decode("");
		if (!FileUtil.parseFlag(s))
			System.out.println(EMPTY_STRING + s);
		s = StringDecoder.decode("");
		if (FileUtil.parseFlag(s))
			System.out.println(EMPTY_STRING + s);

		System.out.println(StringDecoder.decode(""));

		if (System.currentTimeMillis() > 0) {
			return;
		}

		s = StringDecoder.decode("");
		System.out.println(trimBothEnds(s, 16));

		if (System.currentTimeMillis() > 0) {
			return;
		}

		s = StringDecoder.decode("");
		String k = escapeText(s, true);
		System.out.println(k + StringDecoder.decode("") + s.length()
				+ StringDecoder.decode("") + k.length());
		s = StringDecoder.decode("");
		k = escapeText(s, true);
		System.out.println(k + StringDecoder.decode("") + s.length()
				+ StringDecoder.decode("") + k.length());
		s = StringDecoder.decode("");
		k = escapeText(s, false);
		System.out.println(k + StringDecoder.decode("") + s.length()
				+ StringDecoder.decode("") + k.length());
		s = StringDecoder.decode("");
		k = escapeText(s, false);
		System.out.println(k + StringDecoder.decode("") + s.length()
				+ StringDecoder.decode("") + k.length());

		if (System.currentTimeMillis() > 0) {
			return;
		}

		System.out.println(FileUtil.buildHashedName(new File(
						StringDecoder.decode("")), true, EMPTY_STRING));
		System.out.println(FileUtil.buildHashedName(new File(
						StringDecoder.decode("")), true,
				EMPTY_STRING));

		try {
			System.out.println(trimBothEnds(StringDecoder.decode(""), 8));

			String finalURL = StringDecoder.decode("");
			System.out.println(FileUtil.isUrl(finalURL) + StringDecoder.decode(""));

			finalURL = StringDecoder.decode("");
			System.out.println(FileUtil.isUrl(finalURL) + StringDecoder.decode(""));

			finalURL = "";
			System.out.println(FileUtil.isUrl(finalURL) + StringDecoder.decode(""));

			finalURL = StringDecoder.decode("");
			System.out.println(FileUtil.isUrl(finalURL) + StringDecoder.decode(""));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (System.currentTimeMillis() > 0) {
			return;
		}

		String word1 = StringDecoder.decode("");
		String word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		word1 = StringDecoder.decode("");
		word2 = StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("")
				+ FileUtil.levenshteinDistance(word1, word2));
		System.out.println(FileUtil.isSimilar(word1, word2, 85) ? StringDecoder.decode("") : StringDecoder
				.decode(""));

		if (System.currentTimeMillis() > 0) {
			return;
		}

		String randomReport = FileUtil.randomAlphanumeric(10);
		System.out.println(randomReport);
		if (System.currentTimeMillis() > 0) {
			return;
		}

		try {
			DataOutputStream dos = new DataOutputStream(
					new BufferedOutputStream(
							new FileOutputStream(
									new File(
											StringDecoder.decode("")))));
			final int totalItems = FileUtil.writeFileTree(
					new File(
							StringDecoder.decode("")),
					null, dos, true);
			System.out.println(StringDecoder.decode("") + totalItems);
			dos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		final String CMD_LINE = StringDecoder.decode("");
		final CommandLine cl = new CommandLine(
				CMD_LINE,
				StringDecoder.decode(""), true);
		for (int p = 0; p < cl.size(); p++) {
			System.out.println(StringDecoder.decode("") + p + StringDecoder.decode("") + cl.get(p)
					+ StringDecoder.decode("") + (cl.get(p)).length()
					+ StringDecoder.decode(""));
		}
		if (CMD_LINE.length() > 0) {
			return;
		}

		final String ORIGINAL_PASSWORD = StringDecoder.decode("");
		if (FileUtil.reverseAndShift(
				FileUtil.decrementChars(ORIGINAL_PASSWORD)).equals(
				ORIGINAL_PASSWORD))
			System.out.println(StringDecoder.decode(""));
		else {
			System.out
					.println(StringDecoder.decode(""));
			System.out.println(ORIGINAL_PASSWORD);
			System.out.println(FileUtil
					.reverseAndShift(FileUtil
							.decrementChars(ORIGINAL_PASSWORD)));
			System.out.println(FileUtil.decrementChars(ORIGINAL_PASSWORD));
		}

		if (4 > 0)
			return;

		System.out.println(FileUtil.generateId());

		for (int index = 0; index < 10; index++) {
			final String temp6 = FileUtil.generateId();
			if (!FileUtil.isSelfChecksumValid(temp6)) {
				System.out.println(StringDecoder.decode("") + temp6);
			}
		}
		System.out.println(StringDecoder.decode(""));

		System.out.println(FileUtil.escapeChar(
				StringDecoder.decode(""), '\'', '\''));
		System.out.println(FileUtil.escapeChar(
				StringDecoder.decode(""), '\'', '\\'));
		System.out.println(FileUtil.escapeChar(
				StringDecoder.decode(""), '\'', '\\'));

		System.out.println(StringDecoder.decode("") + FileUtil.formatPercent(34.564242));
		FileUtil.configureProxy(EMPTY_STRING, 8088, -1,
				null, null, null);

		try {
			final String temp1 = StringDecoder.decode("");
			final String s1 = FileUtil.fetchWithTimeout(temp1);
			System.out.println(s1);
			System.out.println(StringDecoder.decode(""));
			FileUtil.configureProxy(null, -1, -1,
					null, null, null);
			FileUtil.promptUser(StringDecoder.decode(""), "");
			
			final String s2 = FileUtil.fetchWithTimeout(temp1);
			System.out.println(s2);
			if (s1.equals(s2)){
				System.out.println(StringDecoder.decode(""));
			}
		} catch (VelroniaException e) {
			e.printStackTrace();
		}

		StringDecoder.decode("");
		System.out.println(FileUtil.isInteger(StringDecoder.decode("")) + StringDecoder.decode(""));
		System.out.println(FileUtil.isInteger(StringDecoder.decode("")) + StringDecoder.decode(""));
		System.out.println(FileUtil.isInteger(StringDecoder.decode("")) + StringDecoder.decode(""));

		final long size5 = FileUtil.calculateSize(new File(StringDecoder
				.decode("")));
		System.out.println(StringDecoder.decode("")
				+ formatSize(size5)
				+ StringDecoder.decode("")
				+ size5 + StringDecoder.decode(""));

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			long total = FileUtil.copyFileTo(new File(
					StringDecoder.decode("")), baos);
			System.out.println(StringDecoder.decode("") + total
					+ StringDecoder.decode("") + baos.toByteArray().length);

			String strToEncode = StringDecoder.decode("");
			if (!escapeMarkup(strToEncode, true).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, true)
						+ StringDecoder.decode(""));
			if (!escapeMarkup(strToEncode, false).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, false)
						+ StringDecoder.decode(""));

			strToEncode = StringDecoder.decode("");
			if (!escapeMarkup(strToEncode, true).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, true)
						+ StringDecoder.decode(""));
			if (!escapeMarkup(strToEncode, false).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, false)
						+ StringDecoder.decode(""));

			strToEncode = StringDecoder.decode("");
			if (!escapeMarkup(strToEncode, true).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, true)
						+ StringDecoder.decode(""));
			if (!escapeMarkup(strToEncode, false).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, false)
						+ StringDecoder.decode(""));

			strToEncode = ("");
			if (!escapeMarkup(strToEncode, true).equals(("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, true)
						+ StringDecoder.decode(""));
			if (!escapeMarkup(strToEncode, false).equals(("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, false)
						+ StringDecoder.decode(""));

			strToEncode = StringDecoder.decode("");
			if (!escapeMarkup(strToEncode, true).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, true)
						+ StringDecoder.decode(""));
			if (!escapeMarkup(strToEncode, false).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, false)
						+ StringDecoder.decode(""));

			strToEncode = StringDecoder.decode("");
			if (!escapeMarkup(strToEncode, true).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, true)
						+ StringDecoder.decode(""));
			if (!escapeMarkup(strToEncode, false).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, false)
						+ StringDecoder.decode(""));

			strToEncode = StringDecoder.decode("");
			if (!escapeMarkup(strToEncode, true).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, true)
						+ StringDecoder.decode(""));
			if (!escapeMarkup(strToEncode, false).equals(
					StringDecoder.decode("")))
				System.out.println(StringDecoder.decode("") + strToEncode
						+ StringDecoder.decode("")
						+ escapeMarkup(strToEncode, false)
						+ StringDecoder.decode(""));

			System.out.println(StringDecoder.decode(""));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	public static final String PRIMARY_SYSTEM_PROPERTY = System.getProperty(unnamed.G.L(""));

	public static final String SECONDARY_SYSTEM_PROPERTY = System.getProperty(unnamed.G.L(""));

	
	public static long copyRange(File source, OutputStream out, long start, long end, ProgressListener2 listener) throws IOException {

		RandomAccessFile raf2 = new RandomAccessFile(source, "");
		raf2.seek(start);

		// Start at the offset...
		long bytesRead = 0;
		int BUFFER_SIZE = 4096; // 4 KB
		byte[] buffer = new byte[BUFFER_SIZE];
		int bufferCounter = 0;
		int cont = (int) (end - start);
		while (true) {

			if ((cont - bytesRead) < BUFFER_SIZE) {
				// Read a smaller chunk - the last chunk
				BUFFER_SIZE = (int) (cont - bytesRead);
				if (BUFFER_SIZE == 0) {
					break;
				}
				buffer = new byte[BUFFER_SIZE];
			}
			bufferCounter++;

			// Read the next section, and get out if we are all done
			int count = raf2.read(buffer);
			if (count <= 0) {
				BUFFER_SIZE = 0;
				break;
			}
			bytesRead = bytesRead + count;

			// Output the read section to the stream...
			out.write(buffer, 0, count);
			if (count < BUFFER_SIZE) {
				BUFFER_SIZE = count;
				break; // No more to read.
			}

			// Feedback
			if (listener != null) {
				listener.onProgress(source, bytesRead, BUFFER_SIZE, bufferCounter, false);
			}
		}
		if (listener != null) {
			listener.onProgress(source, bytesRead, BUFFER_SIZE, bufferCounter, true); // Final call, done
		}
		raf2.close();
		return bytesRead;
	}

	
	public static String currentTimestamp() {
		return dayOfWeekName(System.currentTimeMillis());
	}

	public static String substringBeforeLast(String str) {
		if (str == null) {
			return null;
		}
		int location = str.lastIndexOf(unnamed.G.L(""));
		if (location == -1) {
			return str;
		}
		return str.substring(0, location);
	}

	public static String formatDate2(long millis) {
		try {
			String format = unnamed.G.L("");
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.format(new Date(millis));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return EMPTY_TEXT;
	}

	public static boolean containsOnlyAllowed(String str, char [] allowed) {
		if (str == null) {
			return false;
		}
		char characters[] = str.toCharArray();
		for (char c : characters) {
			boolean isAllowed = false;
			if (allowed != null) {
				for (char character2 : allowed) {
					if (c == character2) {
						isAllowed = true;
					}
				}
				if (isAllowed) {
					continue;
				}
			}
			if (!Character.isLetter(c) && ! Character.isDigit(c) && ! Character.isWhitespace(c)) {
				return false;
			}
		}
		
		return true;
	}

	
	public static String replaceDelimiters(String line, String delimiter, String newdelimiter) {
        if (line == null || delimiter == null) {
            return EMPTY_TEXT;
        }

        StringBuffer buf = new StringBuffer(line.length());
        StringTokenizer st = new StringTokenizer(line, delimiter);
        while (st.hasMoreTokens()) {
        	buf.append(st.nextToken()).append(newdelimiter);
        }
        return buf.toString();
	}

	public static String formatLocalDateTime(final long currentTime) {
		long localtime = TimeZone.getDefault().getRawOffset() + currentTime ;
		SimpleDateFormat sdf = new SimpleDateFormat(unnamed.G.L(""));
		return sdf.format(new Date (localtime)) + unnamed.G.L("");
	}

	public static String formatDefaultDate(long date) {
		String format = unnamed.G.L("");
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date(date));
	}

	public static String searchFile(String content, File directory) {
		return getCachedContent(content, directory, 0);
	}

	public static String formatCurrency(double d) {
		Currency ur = Currency.getInstance(unnamed.G.L(""));
		NumberFormat n = NumberFormat.getCurrencyInstance(Locale.US);
		n.setCurrency(ur);
		return n.format(d);
	}

	public static boolean readLinesInto(Collection<String> list, File file, boolean lowerCase) {
		
		if (!file.exists()) {
			return false;
		}
		
		try {
			FileReader fr = new FileReader(file);
			LineNumberReader lr = new LineNumberReader(fr);
			while (true) {
				String line = lr.readLine();
				if (line == null) {
					break;
				}
				line = line.trim();
				if (line.length() <= 0) {
					continue;
				}
				if (line.startsWith(unnamed.G.L(""))) {
					continue;
				}
				if (lowerCase) {
					list.add(line.toLowerCase().trim());
				}else{
					list.add(line);
				}
			}
			fr.close();
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public static String escapeHtml(String str) {
		// Escapes tabs, line breaks, quotes, ampersands and angle brackets;
		// every second blank of a run of blanks is replaced as well.

		boolean blanksToNbsp = true;
		StringBuilder sb = new StringBuilder();
		boolean lastCharWasBlank = false;
		for (char c : str.toCharArray()) {
			blanksToNbsp = true;

			if (c == ' ') {
				if (lastCharWasBlank) {
					sb.append(unnamed.G.L(""));
					lastCharWasBlank = false;
					continue;
				} else {
					lastCharWasBlank = true;
				}
			} else {
				lastCharWasBlank = false;
			}
			switch (c) {
			case '\n':
				if (blanksToNbsp) {
					sb.append(unnamed.G.L(""));
				}
				break;
			case '\t':
				while (true) {
					if (blanksToNbsp) {
						sb.append(unnamed.G.L(""));
						break;
					}
				}
				break;
			case '<':
				sb.append(unnamed.G.L(""));
				break;
			case '>':
				sb.append(unnamed.G.L(""));
				break;
			case '&':
				sb.append(unnamed.G.L(""));
				break;
			case '"':
				sb.append(unnamed.G.L(""));
				break;
			default:
				sb.append(c);
			}
		}
		String str2 = sb.toString();
		Pattern pattern = Pattern.compile(unnamed.G.L(""));
		Matcher matcher = pattern.matcher(str2);
		return matcher.replaceAll(unnamed.G.L(""));

	}

	// Reverses the string; characters from '2' to 'z' are shifted down by one and '1' becomes U+00D0.
	public static String decrementChars(String input) {
		StringBuffer sb = new StringBuffer();
		for (int i2 = input.length() -1 ; i2 >= 0; i2--) {
			if (input.charAt(i2) == '1') {
				sb.append((char) 208);
			} else if (input.charAt(i2) < '0' || input.charAt(i2) > 'z' || input.charAt(i2) == '0') {
				sb.append(input.charAt(i2));
			} else {
				sb.append((char) (input.charAt(i2) - 1));
			}
		}
		return sb.toString();
	}

	public static String htmlToText(final String html) throws VelroniaException {
		JEditorPane ep = new JEditorPane();
		ep.setEditorKit(new HTMLEditorKit());
		ep.setText(html);
		String retVal = null;
		try {
			System.out.println(unnamed.G.L("") + ep.getDocument().getLength());
			retVal = ep.getDocument().getText(0, ep.getDocument().getLength());
		} catch (BadLocationException e) {
			throw new VelroniaException(unnamed.G.L(""), e);
		}

		return retVal;
	}

	public static Object readObjectFromFile(final boolean compressed, final String filePathAndName) throws FileNotFoundException, IOException, ClassNotFoundException {

		InputStream bis = new BufferedInputStream(new FileInputStream(filePathAndName));

		ObjectInputStream in = null;
		if (compressed) {
			GZIPInputStream gzipIn = new GZIPInputStream(bis);
			in = new ObjectInputStream(gzipIn);
		} else {
			in = new ObjectInputStream(bis);
		}

		Object obj = null;
		try {
			obj = in.readObject();
		} catch (IOException e) {
			throw e;
		} catch (Throwable t) {
			LoggingFW.log(40000, "", unnamed.G.L("") + filePathAndName + unnamed.G.L("") + t.getMessage());
		} finally {
			bis.close(); // close the stream.
		}
		return obj;
	}

	public static long parseTimeOfDay(String timeAsHHMM) {

		if (timeAsHHMM == null || timeAsHHMM.length() != 4) {
			return 0;
		}

		int hhmm = -1;
		int hh = parseIntOr(timeAsHHMM.substring(0, 2), hhmm);
		int mm = parseIntOr(timeAsHHMM.substring(2, 4), hhmm);
		if (hh < 0 || hh > 23 || mm < 0 || mm > 59) {
			return 0;
		}

		long retVal = getStartOfToday() + (hh * (1000 * 60 * 60)) + (mm * (1000 * 60));
		return retVal;
	}

	public static List<String> splitByDefaultDelimiter(String input) {
		return splitTrimmed(input, unnamed.G.L(""));
	}

	public static byte [] serializeToBytes(Object obj) throws IOException {

		// Convert the object into a byte array...
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gos = null;
		ObjectOutputStream oos = null;

		gos = new GZIPOutputStream(bos);
		oos = new ObjectOutputStream(gos);
		oos.writeObject(obj);
		oos.flush();
		gos.finish();
		bos.close();

		return bos.toByteArray();
	}

	public static int minOfThree(int a, int b, int c) {
		int min = a;
		if (b < min) {
			min = b;
		}
		if (c < min) {
			min = c;
		}
		return min;
	}

	public static void openInBrowser(String url) throws IOException, URISyntaxException {
		Desktop.getDesktop().browse(new URI(url));
	}

	public static long monthStartMillis(int monthsBack, boolean previousMonthLimit) {
		GregorianCalendar c = new GregorianCalendar();
		c.set(GregorianCalendar.DAY_OF_MONTH, 1);
		c.set(GregorianCalendar.HOUR_OF_DAY, 0);
		c.set(GregorianCalendar.MINUTE, 0);
		c.set(GregorianCalendar.SECOND, 0);
		c.set(GregorianCalendar.MILLISECOND, 0);
		if (monthsBack != 0) {
			c.add(GregorianCalendar.MONTH, monthsBack);
		}
		long retVal = c.getTimeInMillis();

		// Recompute and report any difference...
		long recomputed = rollMonths(monthsBack, previousMonthLimit);
		if (retVal != recomputed) {
			LoggingFW.log(10000, "", unnamed.G.L("") + FileUtil.formatDateTime(recomputed) + unnamed.G.L("") + FileUtil.formatDateTime(retVal));
		}
		return retVal;
	}

	public static long addOneMonth(long dateInMilliSeconds) {

		Calendar cal = GregorianCalendar.getInstance();
		if (dateInMilliSeconds > 0) {
			cal.setTimeInMillis(dateInMilliSeconds);
		}
		cal.add(GregorianCalendar.MONTH, 1); // Add one month
		return cal.getTimeInMillis();
	}

	/**
	 * Returns a positive number if d2 is after d1.
	 */
	public static long daysBetween(java.util.Date d1, java.util.Date d2, boolean setToStartOfDay) {
		if (setToStartOfDay) {
			d1 = new Date(startOfDay(d1.getTime()));
			d2 = new Date(startOfDay(d2.getTime()));
		}
		long diff = d2.getTime() - d1.getTime();
		return diff / MILLIS_PER_DAY;
	}

	public static String readFileContent(String path) throws FileNotFoundException, IOException {
		File file = new File(path);
		return readFileToString(file);
	}

	public static boolean isValidUrl(String url) {
		try {
			@SuppressWarnings("unused")
			URL url1 = new URL(url);
			return true;
		}
		catch (MalformedURLException e) {
			return false;
		}
	}

	public static String bytesToEscapedString (byte [] ba, String delimiter) {

		StringBuffer sb = new StringBuffer(1024);
		if (ba == null) {
			return BLANK;
		}

		boolean isFirst = true;
		for (int i = 0; i < ba.length; i++) {
			if (!isFirst) {
				sb.append(delimiter);
			}
			isFirst = false;

			if (ba[i] == 0) {
				sb.append(unnamed.G.L(""));
			}else if (ba[i] == 10) {
				sb.append(unnamed.G.L(""));
			}else if (ba[i] == 13) {
				sb.append(unnamed.G.L(""));
			}else if (ba[i] == 9) {
				sb.append(unnamed.G.L(""));
			}else if (ba[i] == 8) {
				sb.append(unnamed.G.L(""));
			}else if (ba[i] == 32) {
				sb.append(unnamed.G.L(""));
			}else if (ba[i] >= 33 && ba[i] <= 126) {
				// Normal readable characters...
				sb.append((char) ba[i]);
			}else{
				sb.append(unnamed.G.L("")).append(ba[i]).append(unnamed.G.L(""));
			}
		}
        return sb.toString();
	}

	public static int randomInRange(int start, int end) {
		return start + (int) (Math.random() * (end - start));
	}

	public static String removeNonAlphanumeric(final String str) {
		if (str == null || str.length() == 0) {
			return EMPTY_STRING;
		}
		StringBuffer buf = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			if (Character.isLetterOrDigit(str.charAt(i))) {
				buf.append(str.charAt(i));
			}
		}
		return buf.toString();
	}

	public static String joinLines(String unescapedLineSeparator, String escapedLineSeparator) {
		if (unescapedLineSeparator == null || unescapedLineSeparator.length() == 0) {
			return EMPTY_STRING;
		}

		LineNumberReader lnr = new LineNumberReader(new StringReader(unescapedLineSeparator));
		StringBuffer buf = new StringBuffer(unescapedLineSeparator.length());
		while (true) {
			String line = null;
			try {
				line = lnr.readLine();
			}
			catch (IOException e) {
				break;
			}
			if (line == null) {
				break;
			}
			if (buf.length() > 0 && escapedLineSeparator != null && escapedLineSeparator.length() > 0) {
				buf.append(escapedLineSeparator);
			}
			buf.append(line);
		}
		return buf.toString();
	}

	public static int countChar(String str, char ch) {
		if (str == null || str.isEmpty()) {
			return 0;
		}

		int count = 0;
		for (char c : str.toCharArray()) {
			if (c == ch) {
				count++;
			}
		}
		return count;
	}

	public static String getUrlOrigin(String url) throws MalformedURLException {
        
		URL u = new URL(url);
        String host = u.getHost();
        String scheme = u.getProtocol();
        int port = u.getPort();
        int defport = u.getDefaultPort();

        if (port == -1 || (defport != -1 && defport == port)) {
        	return scheme + unnamed.G.L("") + host;
        }else{
        	return scheme + unnamed.G.L("") + host + unnamed.G.L("") + port;
        }
	}

	public static Vector<String[]> readResultSet(ResultSet rs, int maxRows) throws SQLException {
		return resultSetToRows(rs, maxRows, false);
	}

	public static String unescapeEntities(String text, boolean replaceWithSingleBlank) {

		final int NONE = 0;
		final int IN_TEXT = 1;

		char[] chars = text.toCharArray();
		int length = text.length();

		StringBuffer buf = new StringBuffer(length);
		StringBuffer escapeSequence = new StringBuffer(10);
		int status = NONE;

		int maxLength = KeywordSet.getMaxLength();
		for (int i = 0; i < length; i++) {

			switch (chars[i]) {
			case '&':

				if (status == NONE) {
					status = IN_TEXT;
					escapeSequence.setLength(0);
					escapeSequence.append('&');
				} else {
					buf.append(escapeSequence);
					escapeSequence.setLength(0);
					buf.append('&');
				}
				break;

			case ';':

				if (status == IN_TEXT) {
					if (escapeSequence.length() > maxLength) {
						// Failed...
						buf.append(escapeSequence).append(';');
						escapeSequence.setLength(0);
						status = NONE;
						continue;
					}

					// Check to see if we have a match...
					if (KeywordSet.contains(escapeSequence.toString() + unnamed.G.L(""))) {
						if (replaceWithSingleBlank) {
							buf.append(' ');
						} else {
							// Replace with blanks the length of escapeSequence - this keeps the alignment
							String spaces = padRight("", escapeSequence.length() + 1, ' ');
							buf.append(spaces);
						}
						escapeSequence.setLength(0);
						status = NONE;
					} else {
						// The word did not match
						buf.append(escapeSequence).append(';');
						escapeSequence.setLength(0);
						status = NONE;
					}
					continue;
				} else if (status == NONE) {
					buf.append(chars[i]);
				}
				break;

			default:
				if (status == NONE) {
					buf.append(chars[i]);
				} else if (status == IN_TEXT) {

					// Check to see if we have failed...
					if (escapeSequence.length() >= maxLength) {
						// No match - failed
						buf.append(escapeSequence).append(chars[i]);
						escapeSequence.setLength(0);
						status = NONE;
						continue;
					}
					escapeSequence.append(chars[i]);
				}
				break;
			}
		}

		// Check the final status
		if (status == IN_TEXT) {
			if (escapeSequence.length() > 0) {
				buf.append(escapeSequence);
			}
		}

		return buf.toString();
	}

	public static double getFreeMemoryPercent() {

		long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long max = Runtime.getRuntime().maxMemory();
		double sum = 100L - ((max - used) * 100L) / max;
		return sum;
	}

	public static String formatNumber(long fileLen) {
		return NumberFormat.getInstance().format(fileLen);
	}

	public static int copyFiltered(File sourceFile, File destinationFile, FileFilter fileFilter, boolean genericPathMatch)
	throws IOException {
		return copyDirectoryContents(sourceFile, destinationFile, fileFilter, genericPathMatch, -1, false);
	}

	public static String[] toStringArray(String input) {
		String[] ret = {};
		ret = splitTokens(input).toArray(ret);
		return ret;
	}

	public static String showInputDialog(Component component, String message) {
		return JOptionPane.showInputDialog(component, message, "", 3);
	}

	public static String joinObjects(Object [] oarr, String delimiter) {
		StringBuffer sb = new StringBuffer(1024);
		if (oarr == null) {
			return BLANK;
		}

		boolean isFirst = true;
		for (int i = 0; i < oarr.length; i++) {
			if (oarr[i] == null) {
				continue;
			}

			if (!isFirst) {
				sb.append(delimiter);
			}
			isFirst = false;

			sb.append(oarr[i].toString());
		}
        return sb.toString();
	}


  
  /*-----------------------------------------------------------+
  |             M   E   T   H   O   D   S                      |
  +-----------------------------------------------------------*/

  /**
   * Returns the canonical host name of the given host, or an empty string
   * if the host is null or can not be resolved.
   *
   * @param host Host name or address
   * @return Canonical host name
   */
  public static String getCanonicalHostName(String host) {
    try {
      if (host == null) {
        return "";
      }
      InetAddress address = InetAddress.getByName(host.trim());
      return address.getCanonicalHostName();
    } catch (UnknownHostException e) {
      return "";
    }
  }


  /**
   * Parses a date, returning the given default if it can not be parsed.
   *
   * @param str Text to parse
   * @param defaultDate Value returned on invalid input
   * @return Parsed date or <code>defaultDate</code>
   */
  public static Date parseDate(String str, Date defaultDate) {
    try {
      return parseDate(str);
    } catch (InvalidInputException e) {
      return defaultDate;
    }
  }


  /**
   * Returns the part of the string after the first occurrence of the given
   * character, or the whole string if the character is not found.
   *
   * @param ch Character to look for
   * @param str String to search
   * @return Remaining text, or null if <code>str</code> is null
   */
  public static String substringAfter(char ch, String str) {
    if (str == null) {
      return null;
    }
    int index = str.indexOf(ch);
    if (index == -1) {
      return str;
    }
    return str.substring(index + 1);
  }


  public static int collectFiles(File dir, FilenameFilter filter, long startTimeMillis, long endTimeMillis, List<File> list) {
    if (filter == null) {
      return 0;
    }
    
    if (dir == null || !dir.exists()) {
      return 0;
    }
    
    File []ar = dir.listFiles();
    if (ar == null) {
      return 0;
    }
    
    for (File f: ar) {
      if (f.isFile() && filter.accept(f, f.getName()) && isModifiedBetween(f, startTimeMillis, endTimeMillis)) {
        list.add(f);
      }
      if (f.isDirectory()) {
        collectFiles(f, filter, startTimeMillis, endTimeMillis, list);
      }
    }
    return list.size();
  }


  /**
   * Takes a string and adds it to a {@link Set} of {@link String}.
   * 
   * @param s String
   * @param delimiter Delimiter
   * @return {@link Set} containing original string as separate tokens
   */
  public static Set<String> splitToSet(String s, String delimiter) {
    Set<String> set = new HashSet<String>();
    CommandLine cmd = new CommandLine(s, delimiter);
    for(int i=0; i< cmd.getTokenCount(); i++) {
      set.add(cmd.getToken(i).trim());
    }
    return set;
  }


  /**
   * Copies files from source to destination for all files.
   *
   * @param srcDir Source path
   * @param desDir Target path
   * @param ff FileFilter object
   * @param recursive Whether sub directories are copied too
   * @throws IOException if there is an issue with the file system
   * @return Number of copied files, or a negative value on failure
   */
  public static int copyFiles(File srcDir, File desDir, FileFilter ff, boolean recursive) throws IOException {
    return FileUtil.copyDirectory(srcDir, desDir, ff, recursive, -1);
  }

  
  /**
   * This method prints the stacktrace to a string
   * @param t Throwable
   * @return trace as a string
   */
  public static String stackTraceToString(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    String stackTraceStr = sw.toString();
    pw.close();
    return stackTraceStr;
  }


  /**
   * This method reads the source upto maxBytes bytes and writes them to the destination file.
   * 
   * @param destFile
   * @param maxBytes2Read
   * @param inStream2
   * @return
   */
  public static boolean writeLimited(File destFile, long maxBytes2Read, InputStream inStream2) {
    BufferedOutputStream outStream = null;
    
    try {
      long total_so_far = 0;
      outStream = new BufferedOutputStream(new FileOutputStream(destFile));
      final int BUFFER_SIZE = 8192; // 8K buffer
      int bytesToRead = BUFFER_SIZE;
      if (maxBytes2Read < BUFFER_SIZE) {
        bytesToRead = (int)maxBytes2Read;
      }
      
      byte[] buffer= new byte[BUFFER_SIZE];
      for (int bytesRead;(bytesRead = inStream2.read(buffer, 0, bytesToRead)) != -1;) {

        total_so_far += bytesRead;
        outStream.write(buffer, 0, bytesRead);
        if (total_so_far>= maxBytes2Read) {
          return true;
        }
        if (total_so_far + bytesToRead > maxBytes2Read) {
          bytesToRead = (int) (maxBytes2Read - total_so_far);
        }
      }
      return true;
      
    } catch (Exception e) {
      LoggingFW.log(40000, "", StringDecoder.decode("") + e.getMessage());
    }
    finally {
      try {
        if (outStream != null) {
          outStream.close();
        }
      }catch(IOException e) {}
    }
    return false;
  }


  /**
   * Formats the number with a fixed decimal pattern
   * @param i double
   * @return String
   */
  public static String formatDecimal(double i) {
    DecimalFormat cp1;
    
    cp1 = (DecimalFormat) DecimalFormat.getInstance();
    cp1.applyPattern(StringDecoder.decode(""));
    return cp1.format(i);
    
  }


  /**
   * Returns {@code true} if the given file was last modified between the
   * start and end time. A time of 0 leaves that end open; if both are 0,
   * every file matches.
   * 
   * @param f {@link File} to be checked
   * @param stTime Start time in milliseconds
   * @param enTime End time in milliseconds
   * @return {@code true} if the file's modification time lies in the range;
   * {@code false} otherwise
   */
  public static boolean isModifiedBetween(File f, long stTime, long enTime) {
    if (stTime == 0 && enTime ==0) {
      return true;
    }
    
    if (enTime < stTime) {
      return false;
    }
    
    long lastModified = f.lastModified();
    if (stTime == 0 && lastModified < enTime) {
      return true;
    }
    
    if (enTime == 0 && lastModified > stTime) {
      return true;
    }
    
    if (stTime < lastModified && lastModified < enTime) {
      return true;
    }
    return false;
  }


  /**
   * Returns a file's parent. If the given {@link File} is a file, then
   * it first gets the parent file of it.
   *
   * @param file {@link File} whose parent is to be returned
   * @param level Which parent: 0 -> current (which may be parent if
   * <code>file</code> is a file), 1 -> one level above current parent
   * @return {@link File} ancestor
   */
  public static File getAncestor(File file, int level) {
    File f = file;
    if (f.isFile()) {
      f = f.getParentFile();
    }

    File ancestor = f;
    for (int i=0; i<level; i++) {
      ancestor = ancestor.getParentFile();
      if (ancestor == null) {
        return null;
      }
    }
    return ancestor;
  }


  /*
   * Searches the source bytes for the target bytes, starting at the beginning.
   */
  public static int indexOfBytes(byte[] source, byte[] target) {
    return indexOfBytes(source, target, 0);
  }


  /*
   * Appends the source to an existing target and deletes the source;
   * otherwise hands the work to copyFile2.
   */
  public static boolean moveFile(File source, File target) {
    if (target.exists()) {
      try {
        writeFile(source, new FileOutputStream(target, true));
        source.delete();
      } catch (Exception e) {
        LoggingFW.log(40000, "", StringDecoder.decode("") + source.toString() + StringDecoder.decode("") + target.toString()
            + StringDecoder.decode("") + e.getMessage());
        return false;
      }
      return true;
    }
    return copyFile2(source, target);
  }


  /**
   * This method returns the computed CRC-32 value of a file
   * 
   * @param filename Filename
   * @return CRC-32 value
   */
  public static long crc32OfFile(String filename) {      
    byte []b;
    try {
      b = FileUtil.readFileBytes(filename);
    } catch (IOException e) {
      return 0;
    }
    CRC32 checksum = new CRC32();
    checksum.update(b);
    return checksum.getValue(); 
  }


  /**
   * Shows the message in an error dialog.
   *
   * @param components
   * @param msg
   */
  public static void showMessage(Component components, String msg) {
    JOptionPane.showMessageDialog(components, msg, StringDecoder.decode(""), JOptionPane.ERROR_MESSAGE);
  }


  /**
   * Writes bytes to a file
   *
   * @param f
   * @param bytes
   * @return
   */
  public static boolean writeBytes(File f, byte []bytes) {
    // When the checked system property has the expected value, nothing is written
    if (System.getProperty(StringDecoder.decode("")) != null && System.getProperty(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
      sleepMillis(1000);
      return true;
    }

    FileOutputStream fos = null;
    BufferedOutputStream bos = null;

    try {
      fos = new FileOutputStream (f);
      bos = new BufferedOutputStream (fos);
      bos.write(bytes);

      bos.close();
      fos.close();
    } catch(IOException e) {
      LoggingFW.log(40000, "", e.getMessage(), e);
      return false;
    }
    return true;
  }


  /**
   * Formats the given time as a short date in the default locale
   *
   * @param millis
   * @return Formatted date, or an empty string on failure
   */
  public static String formatDate5(long millis) {
    try {
      DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
      return dateFormatter.format(new Date(millis));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }


  public static boolean isPrime(int i) {
    if (i < 4) {
      return true;
    }
    for (int j = 2; j<i; j++) {
      if (i % j == 0) {
        return false;
      }
    }
    return true;
  }


  public static String readLines(InputStream from, long limit) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(from));
    StringBuffer text = new StringBuffer();
    String line;
    boolean first = true;
    try {
      while ((line = reader.readLine()) != null){
        if (first) {
          text.append(line);
          first = false;
        } else {
          text.append(LINE_SEPARATOR).append(line);
        }
        if (limit > 0) {
          if (text.length() > limit) {
            break;
          }
        }
      }
    }catch (IOException e) {
      LoggingFW.log(10000, "", StringDecoder.decode("") + e.getMessage());
    }
    return text.toString();
  }


  /**
   * Format a {@link Map} into readable text
   * @param  map The {@link Map} to be formatted
   * @param  hideValues {@link Set} of keys whose values are masked in the output
   * @return A formatted {@link String}
   */
  public static String formatMap(Map<?, ?> map, Set<String> hideValues) {
    StringBuffer sb = new StringBuffer();
    for (Object oKey : map.keySet()) {
      String k = oKey.toString();    
      Object o = map.get(k);
      
      if (hideValues != null && hideValues.contains(k)) {
        if (o != null) {
          if (o instanceof byte[]) {
            String tmpStr = new String((byte[])o, StandardCharsets.UTF_8);
            sb.append(BLANK).append(k.toString()).append(StringDecoder.decode("")).append(padRight(BLANK, tmpStr.toString().length(), 'X')).
              append(StringDecoder.decode("")).append(tmpStr.toString().length()).append(StringDecoder.decode(""));
          }
          else {
            sb.append(BLANK).append(k.toString()).append(StringDecoder.decode("")).append(padRight(BLANK, o.toString().length(), 'X')).
              append(StringDecoder.decode("")).append(o.toString().length()).append(StringDecoder.decode(""));
          }
        }
        else {
          sb.append(EMPTY).append(k.toString()).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(CRLF);
        }
      }
      else {
        if (o instanceof byte[]) {
          String tmpStr = new String((byte[])o, StandardCharsets.UTF_8);
          sb.append(BLANK).append(k.toString()).append(StringDecoder.decode("")).append(tmpStr.toString()).append(StringDecoder.decode(""));
        }
        else {
          sb.append(BLANK).append(k.toString()).append(StringDecoder.decode("")).append(o.toString()).append(StringDecoder.decode(""));
        }
      }
    }
    return sb.toString();
  }

  
  /**
   * This method makes the line endings consistent.
   * 
   * @param text
   * @return
   */
  public static String normalizeLineEndings(String text) {
    LineNumberReader  lnr = new LineNumberReader(new StringReader(text));
    StringBuffer sb = new StringBuffer(text.length()+50);
    try {
      String line = null;
      while ((line = lnr.readLine()) != null) {
        sb.append(line).append(FileUtil.CRLF);
      }
      lnr.close();
    } catch (IOException e) {
      LoggingFW.log(30000, EMPTY, StringDecoder.decode(""));
    }
    return sb.toString();
  }


  /**
   * Writes a list of strings to a text file
   * 
   * @param list
   * @param f {@link File} object
   * @throws IOException  if there is an issue with writing to the given file
   */
  public static void writeLines(List<String> list, File f) throws IOException {
    if (f == null) {
      return;
    }
    FileOutputStream  fos = new FileOutputStream(f);
    OutputStreamWriter osw = new OutputStreamWriter(fos, EMPTY_TEXT);
    String lineSeparator = CRLF;
    for(String s: list) {
      osw.write(s);
      osw.write(lineSeparator);
    }
    osw.close();
    fos.close();
  }


  public static String defaultString() {
    return getDateString(0);
  }


  public static void sleepMillis(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ignore) {}
  }


  /**
   * Applies a fixed series of replacements to the given text.
   * 
   * @param html
   * @return
   */
  public static String sanitize(String html) {
    if (html == null || html.length() == 0) {
      return html;
    }

    return html
      .replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
      .replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
      .replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
      .replaceAll(EMPTY_STRING, StringDecoder.decode(""));
  }

  
  /**
   * Write the directory structure including files to an open file
   *  
   * @param dir2Compress
   * @param filter
   * @param dos
   * @param safetyNetOn
   * @return Number of directories and files
   * @throws IOException
   */
  public static int writeFileTree(File dir2Compress, FilenameFilter filter, DataOutputStream dos, boolean safetyNetOn) throws IOException {
    int cnt = 0;
    if (dir2Compress.isDirectory()) {
      if (safetyNetOn) {
        cnt++;
        dos.writeUTF(dir2Compress.getPath());
      }
      File []ar = null;
      if (filter == null) {
        ar = dir2Compress.listFiles();
      }
      else {
        ar = dir2Compress.listFiles(filter);
      }
      if (ar != null) {
        cnt++;
        dos.writeUTF(dir2Compress.getPath());
        for (File fc: ar) {
          cnt += FileUtil.writeFileTree(fc, filter, dos, safetyNetOn); 
        }
      }
    }
    else {
      cnt++;
      dos.writeUTF(dir2Compress.getPath());
    }
    return cnt;
  }


  /**
   * Parses an optional leading minus sign and the digits that follow it as a long,
   * taking no more than a fixed number of characters.
   * @param longStr
   * @return
   * @throws VelroniaException 
   */
  public static long parseLongStrict(String longStr) throws VelroniaException {
    if (longStr == null) {
      throw new VelroniaException(StringDecoder.decode(""));
    }

    int numDigits = StringDecoder.decode("").length();

    StringBuffer sb = new StringBuffer(20);
    for (int i=0,j=i; i<longStr.length();) {
      if (sb.length() == 0 && longStr.charAt(j) == '-') {
        sb.append('-');
        j=++i;
        continue;
      }

      if (!Character.isDigit(longStr.charAt(j))) {
        break;
      }

      if (sb.length() >= numDigits) {
        break;
      }
      sb.append(longStr.charAt(j));
      j=++i;
    }

    try {
      return Long.parseLong(sb.toString());
    }catch(NumberFormatException e) {
      throw new VelroniaException(StringDecoder.decode("") + longStr + StringDecoder.decode(""), e);
    }
  }


  /**
   * Decodes URL-safe Base64 text by mapping '-' and '_' back to '+' and '/'
   * before decoding. The given array is left unchanged.
   *
   * @param chars Encoded characters
   * @return Decoded bytes
   */
  public static byte[] decodeBase64Url(char[] chars) {
    char[] copy = Arrays.copyOf(chars, chars.length);
    for (int i=0; i<copy.length; i++) {
      if (copy[i] == '-') {
        copy[i] = '+';
      }
      else if (copy[i] == '_') {
        copy[i] = '/';
      }
    }
    return Base64Util.decode(copy);
  }


  /**
   * Pads the string on the left with the given character up to the given length.
   * A null string is treated as empty.
   *
   * @param str String to pad
   * @param length Target length
   * @param padChar Padding character
   * @return Padded string, or <code>str</code> if it is already long enough
   */
  public static String padLeft(String str, int length, char padChar) {
    if (str == null) {
      str = "";
    }
    if (str.length() >= length) {
      return str;
    }
    char[] chars = new char[length];
    int j = 0;
    for (int i=0; i<length; i++) {
      if (i < length - str.length()) {
        chars[i] = padChar;
      }
      else {
        chars[i] = str.charAt(j++);
      }
    }
    return new String(chars);
  }

  
  /**
   * Swaps characters according to a table of character pairs. The table is
   * empty, so the text comes back unchanged.
   * 
   * @param str
   * @return
   */
  public static String mapCharPairs(String str) {
    
    char [][]ar = {};
    
    char []chars = str.toCharArray();
    for(int i=0; i<str.length(); i++) {
      for (int j=0; j<ar.length; j++) {
        if (chars[i] == ar[j][0]) {
          chars[i] = ar[j][1];
          break;
        }
        if (chars[i] == ar[j][1]) {
          chars[i] = ar[j][0];
          break;
        }
      }
    }
    return String.copyValueOf(chars);
  }

  
  public static String toCharCodes(String s) {
    StringBuffer sb = new StringBuffer();
    for(char ch: s.toCharArray()) {
      sb.append(StringDecoder.decode("")).append((int)ch).
        append(StringDecoder.decode(""));
    }
    return sb.toString();
  }


  public static long nowPlusDays(int numDays) {
    return System.currentTimeMillis() + (numDays * MILLIS_PER_DAY);
  }


  public static String showInputDialog(Component parent, String message, String defaultString) {
    return JOptionPane.showInputDialog(parent, message, defaultString);
  }

  
  /**
   * Copy the contents of a directory from one place to another.
   * <p>
   * If <code>copyDir</code> is set, directories found under the source directory are passed on to
   * {@link #copyDirectory(File, File, FileFilter, boolean, int)} and files are placed directly
   * under the target directory; otherwise directories are skipped.
   *
   * @param srcDir   Source directory
   * @param desDir   Destination directory
   * @param ff       {@link FileFilter} object, or null for all entries
   * @param copyDir  {@code true} to include directories, {@code false} to exclude them
   * @param permissions -1 to leave permissions unchanged; otherwise bit 1 sets the copied file readable
   * and bit 2 writable, for everyone
   * @param overwrite {@code true} to replace existing target files, {@code false} to skip them
   * @return Number of copied files, -1 source directory does not exist, -2 target directory does not exist
   * and can not be created, -3 target is not a directory
   * @throws IOException  if there is an issue with reading bytes from the source or writing them in the target file
   */
  public static int copyDirectoryContents (File srcDir, File desDir, FileFilter ff, boolean copyDir, 
      int permissions, boolean overwrite) throws IOException {
    if (!srcDir.exists() || !srcDir.isDirectory()) {
      return -1;
    }

    if (!desDir.exists()) {
      if (!desDir.mkdirs()) {
        return -2;
      }
    }

    if (!desDir.isDirectory()) {
      return -3;
    }

    File []ar;
    if (ff != null) {
      ar = srcDir.listFiles(ff);
    }
    else {
      ar = srcDir.listFiles();
    }

    int cnt = 0;
    for (int i=0; i<ar.length; i++) {
      if (ar[i].isDirectory() && copyDir) {
        copyDirectory(new File(srcDir.getPath(), ar[i].getName()), 
            new File(desDir.getPath(), ar[i].getName()), ff, copyDir, permissions);
      }
      else if (ar[i].isFile()) {
        File desFile;
        if (copyDir) {
          desFile = new File(desDir.getPath(), ar[i].getName());
          if (!desFile.getParentFile().exists()) {
            desFile.getParentFile().mkdirs();
          }
        }
        else {
          desFile = new File(desDir.getAbsolutePath() + PATH_SEPARATOR + ar[i].getName());
        }
        
        if (desFile.exists()) {
          if (!overwrite) {
            continue;
          }
          desFile.delete();
        }
        
        copyFile3(ar[i], desFile);
        if (permissions != -1) {
          desFile.setReadable((permissions & 1) == 1, false);
          desFile.setWritable((permissions & 2) == 2, false);
        }
        cnt++;
      }
    }
    return cnt;
  }


  /**
   * Strip last few characters
   * @param str
   * @param numChars2Remove
   * @return
   */
  public static String removeTrailing(String str, int numChars2Remove) {
    if (str == null) {
      return null;
    }
    
    if (numChars2Remove > str.length()) {
      return EMPTY;
    }

    if (numChars2Remove < 0) {
      return EMPTY;
    }
    
    return str.substring(0, str.length() - numChars2Remove);
  }


  /**
   * Calls {@link #normalizeText(String, boolean)} with {@code false}
   * 
   * @param str
   * @return
   */
  public static String trimSafe(String str) {
    return normalizeText(str, false);
  }


	/**
	 * Writes contents of the specified file to the provided PrintWriter
	 * @param writer
	 * @param fileName
	 * @param variables - if not null, every line is passed through expandTemplate with these variables
	 */
	public static void writeFileLines(PrintWriter writer, String fileName, Hashtable<String, String> variables) {
		String line = null;
		int counter = 0;

		try {
			FileReader fileReader = new FileReader(fileName);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			while ((line = bufferedReader.readLine()) != null) {
				if(variables == null) {
					writer.println(line);
				} else {
					writer.println(FileUtil.expandTemplate(line, variables));
				}
				if(++counter > 10000) {  // caps the number of lines written
					break;
				}
			}
			fileReader.close();
		} catch(FileNotFoundException e) {
			writer.println(e.toString());
			LoggingFW.log(40000, FileUtil.EMPTY_TEXT, StringDecoder.decode(""), e);
			;
		} catch(IOException e) {
			LoggingFW.log(40000, FileUtil.EMPTY_TEXT, StringDecoder.decode(""), e);
			writer.println(e.toString());
		}
	}


	/**
	 * Computes a keyed numeric hash of the input.
	 * @param input - usually ID
	 * @param key - keyword; if input is shorter than the key, the key is appended to it.
	 * @return
	 */
	public static String keyedHash(String input, String key) {
		if(input.length() < key.length()) {
			input = input + key;
		}
		char[] k = key.toCharArray();
		char[] in = input.toCharArray();
		int[] out = new int[key.length()]; 
		// start calculation
		int sum = 0;
		for (int i = 0; i < input.length(); i++) {
			sum += i * input.charAt(i);
			if(sum > 90000) {
				sum %= 90000;
			}
		}
		int index = 0;
		for (int i = 0; i < key.length(); i++) {
			out[i] = index++;
		}
		index = 0;
		for (int i = 0; i < key.length(); i++) {
			int y = ((sum * k[i]) / (2+index)) + ((sum + (2*index)) * in[i]);
			out[index++] = (y/(index)) % 16;
		}		
		return FileUtil.toHexString(out);
	}

	
	public static List<String> readLines(String file) throws IOException {
		return readLines(new File(file));
	}

	
	public static String removeDuplicateWords(String input) {
		StringBuffer out = new StringBuffer(input.length());
		CommandLine cmd = new CommandLine(input, " ");
		Set<String> tt = new HashSet<String>();
		for (int i = 0; i < cmd.getTokenCount(); i++) {
			String w = cmd.getToken(i);
			if(!tt.contains(w.toLowerCase())) {
				tt.add(w.toLowerCase());
				out.append(w).append(" ");
			}
		}
		return out.toString().trim();
	}

	
	/**
	 * Reads input stream until end of file and returns byte array that contains full contents,
	 * or null if an error occurred while reading
	 */
	public static byte[] readAllBytes(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int chr = 0;
		try {
			while ((chr = in.read()) != -1) {
				out.write(chr);
			}				  
		} catch(IOException e) {
			String eMessage = e.getMessage();
			LoggingFW.log(20000, FileUtil.EMPTY_TEXT, StringDecoder.decode("") + eMessage, e);
			return null;
		}
		return out.toByteArray();
	}

	
	/**
	 * Removes HTML tags and brings text in human readable form.
	 * 
	 * @param htmlPage - HTML page that needs to be cleaned up
	 * @return - Original HTML converted into simple text
	 */
	public static String stripHtml(String htmlPage) {
		if(htmlPage == null) {
			return "";
		}
		// drop everything before the located start position
		int htmlTagIndex = -1;
		if((htmlTagIndex =  RegexUtils.findStart(htmlPage, StringDecoder.decode(""))) > 0) {
			htmlPage = htmlPage.substring(htmlTagIndex);		
		} 
		StringBuffer html = new StringBuffer(htmlPage.length());	
		htmlPage = htmlPage.replaceAll(StringDecoder.decode(""), "");
		htmlPage = htmlPage.replaceAll(StringDecoder.decode(""), StringDecoder.decode("")); 
		htmlPage = htmlPage.replaceAll(StringDecoder.decode(""), "\r\n"); 
		htmlPage = htmlPage.replaceAll(StringDecoder.decode(""), StringDecoder.decode("")); 
		htmlPage = htmlPage.replaceAll(StringDecoder.decode(""), "\r\n");
		htmlPage = htmlPage.replaceAll(StringDecoder.decode(""), "\r\n");
		char [] htmlChars = htmlPage.toCharArray();
		final int INSIDE_TAG = 0;
		final int OUTSIDE_TAG = 1;
		int currentState = -1;
		// copy only the characters that are outside of tags
		for (int i = 0; i < htmlChars.length; i++) {
			switch(htmlChars[i]) {
			case '<' : 
				while (INSIDE_TAG == INSIDE_TAG) {
					currentState = INSIDE_TAG;
					break;
				}
				break;
			case '>' : 
				currentState = OUTSIDE_TAG;
				break;
			default:
				if(currentState == OUTSIDE_TAG || currentState == -1) {
					html.append(htmlChars[i]);
				} ;
			}		    
		}
		String cleanedUp = html.toString();
		cleanedUp = cleanedUp.replaceAll(StringDecoder.decode(""), " ");	
		cleanedUp = cleanedUp.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));	
		cleanedUp = cleanedUp.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));	
		cleanedUp = cleanedUp.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));	
		BufferedReader in = new LineNumberReader(new StringReader(cleanedUp));
		String s = EMPTY_TEXT;
		// remove blank lines
		html.setLength(0);
		int blankCounter = 0;

		try {
			while ((s = in.readLine()) != null) {
				if(s.trim().length() > 0) {
					blankCounter = 0;
					html.append(s).append(FileUtil.CRLF);
				} else {
					if(blankCounter <= 2) {
						html.append(FileUtil.CRLF);
					}
					blankCounter++;
				}
			}				  
			cleanedUp = html.toString();
		} catch(IOException e) {
			// keep the text as it was before removing blank lines
		}		
		return cleanedUp.replaceAll(StringDecoder.decode(""), FileUtil.CRLF);
	}


	public static String joinInts(int [] input, String separator) {
		StringBuffer b = new  StringBuffer(1024);
		if(input == null) {
			return FileUtil.EMPTY_TEXT;
		}
		boolean firstLine = true;
		for (int i = 0; i < input.length; i++) {
			if (!firstLine) {
				b.append(separator);
			}
			b.append(input[i]);
			firstLine = false;
		}
		return b.toString();
	}


	/**
	 * Sets a frame to located right at the center of the screen
	 * @param frame JFrame object that needs to be centered. 
	 * It MUST be called after all components have been defined, or 
	 * else it won't get centered
	 * @param dialog parent to center on, or null to center on the screen
	 */

	public static void centerWindow(Container frame, Container dialog) {
		// Center the dialog 
		if (dialog == null) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension frameSize = frame.getSize();
			if (frameSize.height > screenSize.height) {
				frameSize.height = screenSize.height;
			}
			if (frameSize.width > screenSize.width) {
				frameSize.width = screenSize.width;
			}
			frame.setLocation((screenSize.width - frameSize.width)/2 + 0, (screenSize.height - frameSize.height) / 2);
		} else {			
			Dimension dialogSize = frame.getPreferredSize();
			Dimension parentSize = dialog.getSize(); 
			Point parentLocationOnScreen = dialog.getLocationOnScreen();
			frame.setLocation((parentSize.width-dialogSize.width)/2+parentLocationOnScreen.x, 
					(parentSize.height - dialogSize.height)/2+parentLocationOnScreen.y);
		}
	}


	/**
	 * Iterates through the map and writes every key and its value into a string,
	 * optionally sorted by key
	 */
	public static String mapToString(Map<?, ?> map, String SEPARATOR, boolean sort) {
		StringBuffer out = new StringBuffer();
		Iterator<?> iterator = map.keySet().iterator();
		List<String> tt = new ArrayList<String>();
		while (iterator.hasNext()) {
			tt.add(iterator.next().toString());
		}
		if(SEPARATOR == null) {
			out.append(StringDecoder.decode(""));
		} else {
			out.append(StringDecoder.decode("")).append(SEPARATOR).append(StringDecoder.decode(""));
		}
		if(sort) {
			Collections.sort(tt);
		}
		Iterator<String> i = tt.iterator();
		while (i.hasNext()) {
			Object key = i.next();
			Object value = map.get(key);
			out.append(StringDecoder.decode("")).append(key.toString())
			.append(StringDecoder.decode("")).append(value.toString())
			.append(StringDecoder.decode(""));
		}
		out.append(StringDecoder.decode(""));
		return out.toString();
	}


	/**
	 * Parses a date or timestamp string into milliseconds
	 * @param date
	 * @return milliseconds, or 0 if the date can not be parsed
	 */
	public static long parseDateToMillis(String date) {
		if(date == null) {
			return 0;
		}
		try {
			java.sql.Date sqlDate = java.sql.Date.valueOf(date);
			return sqlDate.getTime();
		} catch(java.lang.Exception e) {
			try {
				Timestamp sqlTimestamp = Timestamp.valueOf(date);
				return sqlTimestamp.getTime();
			} catch(java.lang.Exception e1 ) {
				String dateSeparator = "";
				if(date.indexOf("") > 0) {
					dateSeparator = "";
				} else if(date.indexOf("") > 0) {
					dateSeparator = "";
				} else if(date.indexOf(StringDecoder.decode("")) > 0) {
					dateSeparator = StringDecoder.decode("");
				} else {
					return 0;
				}
				String amPm = "";
				if(date.toLowerCase().indexOf(StringDecoder.decode("")) > 0 || date.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
					amPm = StringDecoder.decode("");
				}
				ParsePosition pp = new ParsePosition(0);		    	
				SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode("")+dateSeparator+StringDecoder.decode("")+dateSeparator+StringDecoder.decode("")+amPm);
				sdf.setLenient(true);
				Date utilDate = sdf.parse(date, pp);
				if (utilDate == null) {
					pp = new ParsePosition(0);		    	
					sdf = new SimpleDateFormat(StringDecoder.decode("")+dateSeparator+StringDecoder.decode("")+dateSeparator+StringDecoder.decode("")+amPm);
					sdf.setLenient(true);
					utilDate = sdf.parse(date, pp);
					if(utilDate == null) {
						pp = new ParsePosition(0);	    	
						sdf = new SimpleDateFormat(StringDecoder.decode("")+dateSeparator+StringDecoder.decode("")+dateSeparator+StringDecoder.decode(""));
						sdf.setLenient(true);
						utilDate = sdf.parse(date, pp);

						if(utilDate == null) {
							pp = new ParsePosition(0);	    	
							sdf = new SimpleDateFormat(StringDecoder.decode("")+dateSeparator+StringDecoder.decode("")+dateSeparator+StringDecoder.decode(""));
							sdf.setLenient(true);
							utilDate = sdf.parse(date, pp);
						}
					}
				} 						

				if(utilDate == null) {
					return 0;
				}
				return utilDate.getTime();
			}
		}
	}


	/**
	 * Removes characters from the string
	 */
	public static String removeChar(String in, char character) {
		StringBuffer out = new StringBuffer();
		char [] str = in.toCharArray();
		for (int i = 0; i < str.length; i++) {
			if(str[i] != character) {
				out.append(str[i]);
			}
		}
		return out.toString();
	}


	/**
	 * Returns the file extension, including the dot.
	 * For example: if file name is calendar.htm.zip it would return
	 *  .zip and if in lowercase is specified, .ZIP would be converted to .zip
	 */

	public static String getFileExtension(String fileName, boolean forceToLowerCase) {
		if (fileName == null) {
			return FileUtil.EMPTY_TEXT;
		}
		int position;
		if ((position = fileName.lastIndexOf('.')) == -1) {
			return FileUtil.EMPTY_TEXT;
		} else {
			String tt = fileName.substring(position);
			if(forceToLowerCase) {
				tt = tt.toLowerCase();
			}
			return tt;
		}
	}


	/**
	 * Simply copies the source file to the specified OutputStream
	 * @return Number of bytes that were successfully copied 
	 */
	public static long copyFile(File source, OutputStream destination, ProgressListener3 listener) throws IOException {	
		long bytesCopied = 0;

		// Copy source file to the destination stream
		byte[] buffer = new byte[8192];
		FileInputStream fin = new FileInputStream(source);
		BufferedInputStream bin = new BufferedInputStream(fin);

		try {
			int b;
			int counter = 0;

			while((b = bin.read(buffer)) > 0) {
				bytesCopied += b;
				destination.write(buffer, 0, b);
				if(b < buffer.length) {
					break;
				}
				if(counter % 3000 == 0) {
					if(listener != null) {
						listener.onProgress(bytesCopied);	
					}
				}
				counter++;
			}
		} catch(IOException e) {
			LoggingFW.log(30000, StringDecoder.decode(""), StringDecoder.decode("")+source.getAbsolutePath()+StringDecoder.decode("")+e.getMessage()+StringDecoder.decode("")+bytesCopied+StringDecoder.decode(""));
			throw e;
		} finally {
			bin.close();
			fin.close();
		}
		if(listener != null) {
			 listener.onProgress(bytesCopied);
		}
		return bytesCopied;
	}



	/**
	 * Both min and max are inclusive; they are swapped if given in reverse order.
	 */
	public static int randomInt(int min, int max) {
	    if(min > max) {
	    	int temp = max;
	    	max = min;
	    	min = temp;
	    }
		return (int)((max - min + 1) * Math.random()) + min; 
	}

	
	/**
	 * Reverses the string. The character U+00D0 becomes '1', every character
	 * from '1' up to 'z' is increased by one in numeric value, and all other
	 * characters are kept as they are.
	 */
	
	public static String reverseAndShift(String in) {
		StringBuffer out = new StringBuffer();
		for (int i = in.length()-1; i >= 0; i--) {
			if(in.charAt(i) == 'Ð') {
				out.append('1');
			} else if(!(in.charAt(i) < '0' || in.charAt(i) > 'z' || in.charAt(i) == '0')) {
				char tt = in.charAt(i);
				tt++;
				out.append((char) tt);
			} else {
				out.append(in.charAt(i));
			}
		}
		return out.toString();
	}

	
	/**
	 * Takes HTML and spits out text.
	 * 
	 * @param keepAllSpaces - determines whether consecutive spaces are kept or removed
	 * @param cleanupTags - if set to true, a new line is inserted after every closing tag; ignored when keepAllSpaces is true
	 */
	public static String htmlToText(String in, boolean keepAllSpaces, boolean cleanupTags) {
		char [] chars = in.toCharArray();
		StringBuffer out = new StringBuffer(in.length());
		StringBuffer pending = new StringBuffer(10);
		final int READY_TO_PROCESS = 0;
		final int INSIDE_HTML_TAGS = 1;
		int state = READY_TO_PROCESS;
		boolean priorToThis = false;
		boolean isClosureTag = false;
		if(keepAllSpaces) {
			cleanupTags = false;
		}
		
		for (int i = 0; i < chars.length; i++) {
			switch(chars[i]) {
			case '<' : 
				while (INSIDE_HTML_TAGS == INSIDE_HTML_TAGS) {
					state = INSIDE_HTML_TAGS;
					if(keepAllSpaces) { 
						pending.append(' ');
					}
					if(pending.length() > 0) {
						if(keepAllSpaces) {
							out.append(pending.toString());
						} else {
							out.append(pending.toString().trim()).append(' ');
						}
						pending.setLength(0);
					}
					priorToThis = true;
					break;
				}
				break;
			case '>' : 
				state = READY_TO_PROCESS; 
				if(keepAllSpaces) {
					pending.append(' ');
				}
				if(cleanupTags && isClosureTag) {
					out.append(FileUtil.CRLF);
				}
				isClosureTag = false;
				priorToThis = false;
				break;
			default:
				if(priorToThis && chars[i] == '/') {
					isClosureTag = true;
				}
				priorToThis = false;
				if(state == READY_TO_PROCESS) {
					pending.append(chars[i]);
				} else if(state == INSIDE_HTML_TAGS) {
					if(keepAllSpaces) {
						pending.append(' ');
					}
				}
			}
		}
		if(keepAllSpaces) {
			out.append(pending.toString());
		} else {
			out.append(pending.toString().trim()).append(' ');
		}
		if(keepAllSpaces) {
			return out.toString();
		}
		return out.toString().trim();
	}

	
	public static String buildReport(String month) {
		StringBuffer report = new StringBuffer();
		List<String> df = new ArrayList<String>();
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		if(month == null) {
			month = FileUtil.EMPTY_TEXT;
		}
		String m1 = month;
		try {
			m1 = FileUtil.padLeft(""+FileUtil.parseIntStrict(month), 2, '0');
		} catch(VelroniaException e) {
			LoggingFW.log(30000, FileUtil.EMPTY_TEXT, StringDecoder.decode("")+month);
		}
		Iterator<String> i = df.iterator();
		while (i.hasNext()) {
			String tt = i.next();
			String ttSelected = FileUtil.EMPTY_TEXT;
			if(tt.substring(0,2).equalsIgnoreCase(m1)) {
				ttSelected = StringDecoder.decode("");
			}
			report.append(StringDecoder.decode(""))
				.append(tt.substring(0,2)).append("")
				.append(ttSelected).append(StringDecoder.decode("")).append(tt)
				.append(StringDecoder.decode("")).append(FileUtil.CRLF);
		}				
		return report.toString();
	}


	/**
	 * Value of a system property, read when the class is loaded.
	 */
	public static final String SYSTEM_PROPERTY = System.getProperty(StringDecoder.decode(""));


	/**
	 * Removes sections that start with "&lt;![" and end with "&gt;" from the passed text.
	 * Other markup is left as it is. When keepSpacing is true, such a section is replaced
	 * rather than dropped: line breaks and other characters up to '\r' are kept and the
	 * remaining characters become spaces.
	 *
	 * @param text Text to process
	 * @param keepSpacing Indicates whether removed characters are replaced by blanks
	 * @return The processed text
	 */
	private static String stripBracketSections(String text, boolean keepSpacing)
	{
		char[] array = text.toCharArray();
		StringBuffer result = new StringBuffer(text.length());
		// Markup characters that are held back until it is known whether a section starts
		StringBuffer pending = new StringBuffer(10);
		int afterLessThan = 0;
		int inText = 4;
		int inSection = 5;
		int afterBang = 6;
		int other = 9;
		int state = inText;
		for (int i = 0; i < array.length; i++)
		{
			pending.append(array[i]);
			switch (array[i])
			{
				case '!':
					if (state == inSection)
					{
						if (keepSpacing)
						{
							result.append(' ');
						}
					}
					else if (state == afterLessThan)
					{
						state = afterBang;
					}
					else
					{
						state = other;
					}
					break;
				case '<':
					if (state == inSection)
					{
						if (keepSpacing)
						{
							result.append(' ');
						}
					}
					else
					{
						state = afterLessThan;
					}
					break;
				case '>':
					if (state == inSection)
					{
						state = inText;
						if (keepSpacing)
						{
							result.append(' ');
						}
					}
					else if (state == inText)
					{
						result.append(pending);
						pending.setLength(0);
					}
					break;
				case '[':
					if (state == afterBang)
					{
						state = inSection;
						if (keepSpacing)
						{
							result.append(StringDecoder.decode(""));
						}
						pending.setLength(0);
					}
					else if (state == inSection)
					{
						if (keepSpacing)
						{
							result.append(' ');
						}
					}
					else
					{
						state = other;
					}
					break;
				default:
					if (state == inText)
					{
						result.append(array[i]);
					}
					else if (state == inSection)
					{
						if (keepSpacing)
						{
							if (array[i] <= '\r')
							{
								result.append(array[i]);
							}
							else
							{
								result.append(' ');
							}
						}
					}
					else
					{
						state = inText;
						result.append(pending);
					}
					pending.setLength(0);
					break;
			}
		}
		// Markup characters still held back at the end belong to the text
		if (state != inText && state != inSection)
		{
			result.append(pending);
		}
		return result.toString();
	}


	/**
	 * Same as {@link #longValueOf(int, boolean)} with a flag of false.
	 *
	 * @param value Value to convert
	 * @return The resulting value
	 */
	public static long longValueOf(int value)
	{
		return longValueOf(value, false);
	}


	/**
	 * Parses the text and returns an <code>int</code> value. If any error
	 * occurs, the passed defaultValue is returned.
	 *
	 * @param text to parse
	 * @param defaultValue to return in case of an error
	 * @return An <code>int</code> value
	 */
	public static int parseIntOrDefault(String text, int defaultValue)
	{
		try
		{
			return parseIntStrict(text);
		}
		catch (VelroniaException exception)
		{
			return defaultValue;
		}
	}


	/**
	 * Converts a hex string to actual binary date e.g. "abc123fd" is
	 * converted as [ab, c1, 23, fd]
	 *
	 * @param hexString to convert
	 * @return The bytes
	 */
	public static byte[] hexToBytes(String hexString)
	{
		byte[] bytes = new byte[hexString.length() / TWO];

		for (int index = 0; index < hexString.length();)
		{
			byte b = (byte) Integer.parseInt(hexString.substring(index, index + 2), 16);
			bytes[index / TWO] = b;
			index += 2;
		}
		return bytes;
	}


	/**
	 * Copies a file, replacing the target.
	 *
	 * @param fromFile Source file
	 * @param toFile Target file
	 */
	public static void copyFile(File fromFile, File toFile)
	{
		try {
			java.nio.file.Files.copy(fromFile.toPath(), toFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}


	public static String joinList(List<?> list, String delimiter)
	{
		if (list == null)
		{
			return EMPTY_TEXT;
		}
		StringBuffer buf = new StringBuffer();
		for (int ii = 0; ii < list.size(); ii++)
		{
			if (ii == 0)
			{
				buf.append(list.get(ii).toString());
				continue;
			}
			buf.append(delimiter).append(list.get(ii).toString());
		}
		return buf.toString();
	}


	public static String getMemoryUsage()
	{
		long mem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long usage = mem / 1024000L;
		return usage + StringDecoder.decode("");
	}


	/**
	 * Returns the last element of the split path.
	 *
	 * @param path
	 * @return Last path component or null in case of error
	 */
	public static String getLastPathComponent(String path)
	{
		if (path == null)
		{
			return null;
		}

		String[] items = splitPath(path);
		if (items == null)
		{
			return null;
		}
		if (items.length == 0)
		{
			return EMPTY_TEXT;
		}
		return items[items.length - 1];

	}


	/**
	 * Removes a substring in the text and returns the remaining string. For example, for a text of "abcdef", the
	 * substring "cde" will be removed and "abf" will be returned. If the substring is not found or an input
	 * is missing, null will be returned.
	 *
	 * @param text Text to process
	 * @param substring Substring to remove
	 * @param caseSensitive Indicates whether or not the case must match when finding the substring
	 * @return The remaining string or null
	 */
	public static String findSubstring(String text, String substring, boolean caseSensitive)
	{
		if (text == null || substring == null || substring.trim().isEmpty())
		{
			return null;
		}
		int idx;
		if (caseSensitive)
		{
			idx = text.indexOf(substring);
		}
		else
		{
			idx = text.toLowerCase().indexOf(substring.toLowerCase());
		}
		if (idx == -1)
		{
			return null;
		}
		text = removeRange(text, idx, idx + substring.length());
		return text;

	}


	/**
	 * Searches for files in the passed directory. The search mechanism may
	 * involve <code>regular expressions</code> or it may simply be the file name.
	 * For example, if a passed directory is "/home" and the search word is "a.txt",
	 * this method will search for files named "a.txt" in all folders beginning at the
	 * /home directory. On the other hand, if the passed search word
	 * is regex enabled .*\\.txt, this method operates beginning at the /home directory
	 * searching for all files with extension txt.
	 * <p>
	 * Files are directly added to the passed result list.
	 * </p>
	 *
	 * @param dir The home or starting directory
	 * @param searchWord Regular expression pattern or the name of the file to
	 *        search for
	 * @param isRegEx A flag indicating whether or not regex is enabled.
	 * @param result All matches will be saved in this list, make sure
	 *        it is not null
	 * @return Size of the result list, or 0 if the directory cannot be listed
	 */
	public static int collectFiles(File dir, String searchWord, boolean isRegEx, List<File> result)
	{

		File[] files = dir.listFiles();
		if (files == null)
		{
			return 0;
		}
		for (File file : files)
		{
			if (file.isFile())
			{
				if (isRegEx == true)
				{
					if (file.getName().matches(searchWord) == true)
					{
						result.add(file);
					}
				}
				else
				{
					if (file.getName().equalsIgnoreCase(searchWord) == true)
					{
						result.add(file);
					}
				}
			}
			if (file.isDirectory())
			{
				collectFiles(file, searchWord, isRegEx, result);
			}
		}
		return result.size();
	}


	/**
	 * Places the passed text in the system clipboard.
	 *
	 * @param text Text to copy
	 *
	 * @return true if a clipboard was available
	 */
	public static boolean copyToClipboard(String text)
	{
		StringSelection textToCopy = new StringSelection(text);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		if (clipboard != null)
		{
			clipboard.setContents(textToCopy, new ClipboardOwner()
			{
				@Override
				public void lostOwnership(Clipboard clip, Transferable trans)
				{
				}

			});
			return true;
		}
		return false;
	}


	/**
	 * Generates the HTML text for a list of 15 years beginning with the current year.
	 * The year matching the passed value is marked.
	 *
	 * @param current Year to mark
	 * @return HTML text for the list
	 */
	public static String buildYearSelector(String current)
	{
		StringBuffer buffer = new StringBuffer();

		List<String> years = new ArrayList<String>();
		int year = new GregorianCalendar().get(Calendar.YEAR);
		for (int i = 0; i < 15; i++)
		{
			years.add(String.valueOf(year++));
		}

		/*
		 * If the passed value contains a '/' or a '\', only the part after it is compared
		 * with the years, e.g. 02/2010 gives 2010.
		 */
		String selected;
		if (current == null)
		{
			current = EMPTY_TEXT;
		}
		selected = current;
		int index = current.indexOf('/');
		if (index == -1)
		{
			index = current.indexOf('\\');
		}
		if (index >= 0)
		{
			selected = current.substring(index + 1);
		}

		for (String yr : years)
		{
			String s = BLANK;
			if (yr.equalsIgnoreCase(selected))
			{
				s = StringDecoder.decode("");
			}
			buffer.append(StringDecoder.decode("")).append(yr).append("").append(s).append(StringDecoder.decode("")).append(yr).append(StringDecoder.decode("")).append(CRLF);
		}

		return buffer.toString();

	}


	/**
	 * Reads each line of a file into a List. Lines starting with a marker
	 * are omitted.
	 *
	 * @param file
	 * @param skipBlankLines
	 * @return A List containing the lines
	 *
	 * @throws IOException
	 */
	public static List<String> readLines(final File file, final boolean skipBlankLines) throws IOException
	{
		final List<String> list = new ArrayList<String>();
		final FileInputStream fis = new FileInputStream(file);
		final BufferedReader isr = new BufferedReader(new InputStreamReader(fis, ""));
		final LineNumberReader lnr = new LineNumberReader(isr);
		try
		{
			String line = null;
			while ((line = lnr.readLine()) != null)
			{

				if (line.trim().startsWith(StringDecoder.decode("")))
				{
					continue;
				}
				if (skipBlankLines && line.trim().length() == 0)
				{
					continue;
				}
				list.add(line);
			}

		}
		finally
		{
			lnr.close();
			fis.close();
		}
		return list;
	}


	/**
	 * Returns the soundex value for the passed text. If the length is not reached,
	 * the value is padded to the right with zeros.
	 *
	 * @param y text to process
	 * @param length the length of the result string
	 * @return The soundex string
	 */
	public static String soundex(String y, int length)
	{
		char x;
		char input[] = y.toUpperCase().toCharArray();
		char output[] = input;

		x = input[0];

		for (int i = 0; i < output.length; i++)
		{
			switch (input[i])
			{
				case 'B':
				case 'F':
				case 'P':
				case 'V':
					output[i] = '1';

					break;
				case 'C':
				case 'G':
				case 'J':
				case 'K':
				case 'Q':
				case 'S':
				case 'X':
				case 'Z':
					output[i] = '2';

					break;
				case 'D':
				case 'T':
					output[i] = '3';

					break;
				case 'L':
					output[i] = '4';

					break;
				case 'M':
				case 'N':
					output[i] = '5';

					break;
				case 'R':
					output[i] = '6';

					break;
				default:
					output[i] = '0';

					break;
			}
		}

		StringBuffer b = new StringBuffer(10).append(x);

		char cur = output[0];
		for (int j = 1; j < output.length; j++)
		{
			if ((output[j] == '0') || (output[j] == cur))
			{
				continue;
			}

			b.append(cur = output[j]);
		}

		for (int i = b.length(); i < length; i++)
		{
			b.append('0');
		}

		return b.toString().substring(0, length);
	}


	/**
	 * Searches for specified file in the specified directory and
	 * returns the first occurrence of the file else null if no match is found.
	 *
	 * @param dir Starting directory
	 * @param searchWord File to search
	 * @param isRegEx A flag indicating whether or not regex is enabled
	 * @return The found file or null if no match is found
	 */
	public static File findFile(File dir, String searchWord, boolean isRegEx)
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return null;
		}
		for (File file : files)
		{
			if (file.isFile())
			{
				if (isRegEx == true)
				{
					if (file.getName().matches(searchWord) == true)
					{
						return file;
					}
				}
				else
				{
					if (file.getName().equalsIgnoreCase(searchWord) == true)
					{
						return file;
					}
				}
			}
			if (file.isDirectory())
			{
				file = findFile(file, searchWord, isRegEx);
				if (file != null)
				{
					return file;
				}
			}
		}
		return null;

	}


	/**
	 * Same as {@link #longValueFrom(int, boolean)} with a flag of false.
	 *
	 * @param value Value to convert
	 * @return The resulting value
	 */
	public static long longValueFrom(int value)
	{
		return longValueFrom(value, false);
	}


	/**
	 * Concatenates the hexadecimal form of each passed value.
	 * For example, [97, 98, 99] gives "616263".
	 *
	 * @param values values to convert
	 * @return A hexadecimal string
	 */
	public static String toHexString(int[] values)
	{
		StringBuffer b = new StringBuffer(values.length);
		for (int i = 0; i < values.length; i++)
		{
			b.append(Integer.toHexString(values[i]));
		}
		return b.toString();
	}


	/**
	 * Checks if the passed string is a numeric equivalent
	 *
	 * @param s A string
	 * @return true if a numeric
	 */
	public static boolean isNumeric(String s)
	{
		try
		{
			if (s == null)
			{
				return false;
			}
			if (s.length() > StringDecoder.decode("").length())
			{
				return false;
			}
			char[] array = s.toCharArray();
			for (int i = 0; i < array.length; i++)
			{
				if (i == 0 && array[i] == '-')
				{
					continue;
				}
				if (Character.isDigit(array[i]) == false)
				{
					return false;
				}
			}
			Long.parseLong(s);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}


	/**
	 * Parses the text and returns a <code>long</code> value. If any error
	 * occurs, the passed defaultValue is returned.
	 *
	 * @param text to parse
	 * @param defaultValue to return in case of an error
	 * @return A <code>long</code> value
	 */
	public static long parseLongOrDefault(String text, long defaultValue)
	{
		try
		{
			return parseLongStrict(text);
		}
		catch (VelroniaException exception)
		{
			return defaultValue;
		}
	}


	/**
	 * Finds and returns the 1st occurrence of any file in the folder.
	 *
	 * @param dir Find file in this location
	 * @return The found file, the passed one if it is a file, or null
	 */
	public static File findFirstFile(File dir)
	{
		if (dir.isFile() == true)
		{
			return dir;
		}
		if (dir.exists() == true && dir.isDirectory() == true)
		{
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isFile() == true)
				{
					return files[i];
				}
				if (files[i].isDirectory() == true)
				{
					File f = findFirstFile(files[i]);
					if (f != null)
					{
						return f;
					}
				}
			}
			return null;
		}
		return null;
	}


	/**
	 * Returns a list of dates in string format between the two date values. Each
	 * date value is separated by 1 day. The list includes the from date and, once
	 * reached, the to date. If the from date is not before the to date, the list
	 * holds only the from date.
	 *
	 * @param from Starting date
	 * @param to Ending date
	 * @return A list of dates
	 */
	public static List<String> dateRange(String from, String to)
	{

		long fromTime = parseDateOrDefault(from, new Date()).getTime();
		long toTime = parseDateOrDefault(to, new Date()).getTime();
		List<String> dates = new ArrayList<String>();
		dates.add(from);
		if (toTime <= fromTime)
		{
			return dates;
		}
		for (int i = 1; i < 100000000; i++)
		{
			fromTime = fromTime + MILLIS_PER_DAY;
			String ddd = formatDateCompact(new Date(fromTime));
			dates.add(ddd);
			if (ddd.equals(to) == true)
			{
				break;
			}
		}
		return dates;
	}


	/**
	 * Checks the passed email value against a pattern. This function should
	 * only be used to do general checking.
	 *
	 * @return <value>true</value> if the value matches, <value>false</value> otherwise
	 */
	public static boolean isValidEmail(String email)
	{
		if (email == null)
		{
			return false;
		}
		return email.matches(StringDecoder.decode(""));
	}


	/**
	 * Extracts the domain name from the passed email address. For example, if an
	 * email address "user@example.com" is passed, a "example.com" is
	 * returned. If no '@' is found, an empty string is returned. The domain ends
	 * at the first space, quote or '&gt;'.
	 *
	 * @param email The email address
	 * @return The domain values or an empty string
	 */
	public static String extractDomain(String email)
	{
		if (email == null || email.trim().length() == 0)
		{
			return EMPTY_TEXT;
		}
		email = email.toLowerCase();
		int idx = email.indexOf('@');
		if (idx == -1)
		{
			return EMPTY_TEXT;
		}
		char[] array = email.toCharArray();
		StringBuffer sb = new StringBuffer(50);
		for (int i = idx + 1; i < array.length; i++)
		{
			switch (array[i])
			{
				case '"':
				case '\'':
				case ' ':
				case '>':
					return sb.toString();
			}
			sb.append(array[i]);
		}
		return sb.toString();
	}


	/**
	 * Returns the list of local IP addresses as a String array. Any <code>SocketException</code>
	 * is caught, in which case a null value is returned.
	 *
	 * @return A string array or null in case of error
	 */
	public static String[] getLocalIpAddresses()
	{
		List<String> list = new ArrayList<String>(10);
		Enumeration<NetworkInterface> enumerator;
		try
		{
			enumerator = NetworkInterface.getNetworkInterfaces();
			for (; enumerator.hasMoreElements();)
			{
				NetworkInterface nif = enumerator.nextElement();
				Enumeration<InetAddress> addresses = nif.getInetAddresses();
				for (; addresses.hasMoreElements();)
				{
					InetAddress inetAddress = addresses.nextElement();
					list.add(inetAddress.getHostAddress());
				}
			}
		}
		catch (SocketException e)
		{
			return null;
		}
		String[] inetAddresses = new String[1];
		return list.toArray(inetAddresses);
	}


	/**
	 * Replaces each occurrence "\" with "/"
	 *
	 * @param value Input value that may contain "\"
	 * @return A new string with "/"
	 */
	public static String normalizeSlashes(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuffer b = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			if (value.charAt(i) == '\\')
			{
				b.append('/');
			}
			else
			{
				b.append(value.charAt(i));
			}
		}
		return b.toString();
	}


	/**
	 * Reads the file content and returns the string.
	 *
	 * @param file
	 * @return Content of the file as String
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFileToString(File file) throws FileNotFoundException, IOException
	{
		StringBuffer b = new StringBuffer(2048);
		FileInputStream fis = new FileInputStream(file);
		InputStreamReader isr = new InputStreamReader(new BufferedInputStream(fis), Charset.forName(""));
		BufferedReader r = new BufferedReader(isr);
		String line;
		while ((line = r.readLine()) != null)
		{
			b.append(line).append(LINE_SEPARATOR);
		}
		isr.close();
		return b.toString();
	}


	/**
	 * Generates a random string of digits and upper and lower case letters.
	 *
	 * @param length Number of characters to generate
	 * @return A random alphanumeric string, or an empty string if length is less than 1
	 */
	public static String randomAlphanumeric(int length)
	{
		if (length < 1)
		{
			return EMPTY_TEXT;
		}
		char[] array = new char[62];
		StringBuffer b = new StringBuffer(length);
		int idx = 0;

		char from = '0';
		for (char j = from; j <= 'z'; j++)
		{
			if (
				// Let us fill up the array with alphabets (upper and lower case) and numeric
				((j >= ':') && (j <= '@'))
				||
				(
					(j >= '[') &&
					(j <= '`')
				))
			{
				continue;
			}
			array[idx++] = j;
		}
		for (int i = 0; i < length; i++)
		{
			int index = randomInt(0, array.length - 1);
			b.append(array[index]);
		}
		return b.toString();
	}


	/**
	 * Checks if the text before the first occurrence of the char is blank. If the
	 * char is not found, the whole text is checked.
	 *
	 * @param text Text to check
	 * @param ch Character to check
	 * @return True if the checked text is blank, false otherwise. If text is
	 *      null or empty, false is returned.
	 */
	public static boolean isBlankBeforeChar(String text, char ch)
	{
		if (text == null || text.length() == 0)
		{
			return false;
		}
		int idx = text.indexOf(ch);
		if (idx >= 0)
		{
			text = text.substring(0, idx);
			return isBlank(text);
		}
		return isBlank(text);
	}


	/**
	 * Formats the passed bytes into a human readable for displays
	 *
	 * @param bytes Number of bytes
	 * @return Formatted value
	 */
	public static String formatBytes(long bytes)
	{
		return formatDate(bytes, true);
	}


	/**
	 * Converts a string to a ByteInputStream
	 *
	 * @param s string that needs to be converted into an InputStream object
	 * @param charsetName Name of the charset used to encode the string
	 * @return An Input Stream object, or null if the charset is not supported
	 */
	public static InputStream toInputStream(String s, String charsetName)
	{

		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(s.getBytes(charsetName));
			return bis;
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}


	/**
	 * Formats the passed time with a full date and a short time.
	 *
	 * @param timeInMillis
	 * @return The formatted value or an empty string in case of an error
	 */
	public static String formatDateTime(long timeInMillis)
	{
		try
		{
			return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(new Date(timeInMillis));
		}
		catch (Exception exception)
		{
			return EMPTY_TEXT;
		}
	}


	/**
	 * Returns the number of milliseconds that needs to be added to
	 * GMT to get the time in current timezone.
	 *
	 * @return Difference in millis between GMT and the current time zone
	 */
	public static int getTimeZoneOffset()
	{
		TimeZone defaultTimeZone = TimeZone.getDefault();
		long div = GregorianCalendar.getInstance(defaultTimeZone).getTimeInMillis();
		return defaultTimeZone.getOffset(div);
	}


	/**
	 * Takes a gzipped serialized byte array and converts it to a Java object
	 *
	 * @param b Serialized bytes
	 * @return The de-serialized object
	 * @throws IOException error reading the byte
	 * @throws ClassNotFoundException Class not found
	 */
	public static Object deserialize(byte[] b) throws IOException, ClassNotFoundException
	{
		// Deserializing our object
		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		GZIPInputStream zis = null;
		ObjectInputStream ois = null;
		Object obj = new GZIPInputStream(bis);
		zis = (GZIPInputStream) obj;
		ois = new ObjectInputStream(zis);
		obj = ois.readObject();
		bis.close();
		return obj;
	}


	/**
	 * Same as {@link #postToUrl(String, Map, int)} with 0 as the last argument.
	 *
	 * @param input Input text
	 * @param values Values
	 * @return The result
	 * @throws IOException an error occurred
	 */
	public static String replaceTokens(String input, Map<String, String> values) throws IOException
	{
		return postToUrl(input, values, 0);
	}


	/**
	 * Reads from the specified <code>InputStream</code> and collects data
	 * in the passed byte array. Returns the number read into the array.
	 *
	 * @param is InputStream to read from
	 * @param bytes Byte array in which the contents are placed
	 * @param off Offset value to start placing the data in the specified buffer
	 * @param len Maximum bytes to read
	 * @return Actual bytes read
	 * @throws IOException An error occurred while reading from the specified stream
	 */
	public static int readFully(InputStream is, byte[] bytes, int off, int len) throws IOException
	{
		if (len < 0)
		{
			throw new IllegalArgumentException(StringDecoder.decode("") + len);
		}
		int n = 0;
		while (n < len)
		{
			int count = is.read(bytes, off + n, len - n);
			if (count < 0)
			{
				break;
			}
			n += count;
		}
		return n;
	}


	/**
	 * Formats the passed time with a fixed pattern.
	 *
	 * @param timeInMillis Time to format
	 * @return The formatted value or an empty string in case of an error
	 */
	public static String formatDate4(long timeInMillis)
	{
		try
		{
			return new SimpleDateFormat(StringDecoder.decode("")).format(new Date(timeInMillis));
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return EMPTY_TEXT;
		}

	}


	public static String promptUser(String prompt, String defVal)
	{
		String data = null;

		if (defVal.length() > 0)
		{
			System.out.print(prompt + StringDecoder.decode("") + defVal + StringDecoder.decode(""));
		}
		else
		{
			System.out.print(prompt + " ");
		}

		data = readConsoleLine().trim();

		if (data.length() == 0)
		{
			data = defVal;
		}
		return data;
	}


	/**
	 * Fetches the contents of a URL and returns a byte array.
	 *
	 * @param urlString URL to fetch
	 * @param type The type of the content is returned in this StringBuffer object. Pass a null if
	 * you do not need the type.
	 * @return byte array
	 * @throws VelroniaException error occurred fetching the content
	 */
	public static byte[] fetchUrl(String urlString, StringBuffer type) throws VelroniaException
	{
		InputStream is = null;
		URL url = null;
		URLConnection conn = null;

		try
		{
			url = new URL(urlString);
			conn = url.openConnection();
			String defaultUserAgent = System.getProperty("", "");
			if (defaultUserAgent.length() > 0)
			{
				conn.setRequestProperty(StringDecoder.decode(""), defaultUserAgent);
			}
			if (type != null)
			{
				type.append(conn.getContentType() == null ? "" : conn.getContentType());
			}
			is = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int read = 0;
			byte[] buffer = new byte[1024];
			while ((read = is.read(buffer, 0, buffer.length)) != -1)
			{
				baos.write(buffer, 0, read);
			}
			return baos.toByteArray();
		}
		catch (FileNotFoundException e)
		{
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
		}
		catch (UnknownHostException e)
		{
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
		}
		catch (IOException e)
		{
			throw new VelroniaException(e.getMessage());
		}
	}


	/**
	 * Displays a file chooser with a single filter. See chooseFile(Component, String, String[], boolean, int)
	 */
	public static File chooseFile(Component parent, String sInitialDir, String sFilter, boolean bForOpen, int iMode) {
		if (sFilter != null && sFilter.trim().length() != 0) {
			return chooseFile(parent, sInitialDir, new String[] {sFilter}, bForOpen, iMode);
		}
		return chooseFile(parent, sInitialDir, (String[]) null, bForOpen, iMode);
	}


	/**
	 * Splits the text at spaces and returns the trimmed, non-empty tokens
	 * @param sText
	 * @return
	 */
	public static List<String> splitBySpace(String sText) {
		StringTokenizer st = new StringTokenizer(sText, " ");
		List<String> tokens = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			String sToken = st.nextToken();
			if (sToken.trim().length() > 0) {
				tokens.add(sToken.trim());
			}
		}
		return tokens;
	}


	/**
	 * Redirects System.out and System.err to the specified files
	 * @param sOutFile
	 * @param sErrFile
	 */
	public static void redirectOutput(String sOutFile, String sErrFile) {
		try {
			PrintStream psOut = new PrintStream(new FileOutputStream(sOutFile));
			System.setErr(new PrintStream(new FileOutputStream(sErrFile)));
			System.setOut(psOut);
		} catch (IOException e) {
			System.out.println(StringDecoder.decode("") + e.getMessage());
		}
	}


	/**
	 * Adds (bForward = true) or subtracts a fixed offset to/from the given time
	 * @param lTime
	 * @param bForward
	 * @return
	 */
	public static long offsetTime(long lTime, boolean bForward) {
		long lOffset = 11078652L;
		if (bForward) {
			return lTime + lOffset;
		}
		return lTime - lOffset;
	}


	public static String padNumber(int iVal, int iLen) {
		String sVal = Integer.toString(iVal);
		if (sVal.length() >= iLen) {
			return sVal;
		} else {
			char[] Arr = new char[iLen];
			int iStrLen = sVal.length();
			for (int i=(iLen-1); i>=0; i--) {
				if (iStrLen > 0) {
					char ch = sVal.charAt(--iStrLen); 
					Arr[i] = ch;
				} else {
					Arr[i] = '0';
				}
			}
			return new String(Arr);
		}
	}

	
	public static String getCachedContent(String sURL, File thisFile, int iMaxDay) {
		File file = thisFile;
		if (file.exists() && (iMaxDay <= 0 || file.lastModified() > (System.currentTimeMillis() - (iMaxDay * 24L * 3600L * 1000L)))) {
			 // If a copy is in your directory and is not older than the specified cut off then simply return that copy
			 // iMaxDay <= 0 means that any existing copy is used
			 try {
				 return loadCachedContent(thisFile);	
			 } catch (IOException ioe) {
				 LoggingFW.log(40000, EMPTY_TEXT, StringDecoder.decode("") + thisFile);
			 }
		 } 
			
		// Fetch a fresh copy
		try {
			String sOut = fetchWithTimeout(sURL);
			
			verifyFile(thisFile, sOut);
			return sOut;
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, EMPTY_TEXT, StringDecoder.decode("") + ex.getMessage() );
		}
		return EMPTY_TEXT; 
	}

	
	
	public static long minutesAgo(int iMinutes) {
		return (System.currentTimeMillis() - ( iMinutes * 60L * 1000L));
	}


	public static String formatMillis(long lValue) {
		try {
			return new java.text.SimpleDateFormat(StringDecoder.decode("")).format(new java.util.Date(lValue));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return EMPTY_TEXT;
	}


	/**
	 * Adds one year to the given time; a value of 0 or less means the current time
	 * @param lMillis
	 * @return
	 */
	public static long plusOneYear(long lMillis) {
		Calendar gc = GregorianCalendar.getInstance();
		if (lMillis > 0) {
			gc.setTimeInMillis(lMillis);
		}
		
		gc.add(Calendar.YEAR, 1);
		return gc.getTimeInMillis();
	}


	public static String buildSlotTable(String sDefaultSlotString) {
		StringBuffer sbSlotOptions = new StringBuffer();
		int increment = 30;
		for (int i=0; i<24; i++) {
			for (int j=0; j<(60/increment); j++) {
				String sHourString = padLeft(Integer.valueOf(i).toString(), 2, '0');
				String sMinuteString = padLeft(Integer.valueOf((j*increment)).toString(), 2, '0');
				String sSlotString = sHourString + sMinuteString;
				String sSlotLabel = formatTime(i, (j*increment));
				String sSlotSelected = EMPTY_TEXT;
				if (sDefaultSlotString != null && sSlotString.equals(sDefaultSlotString)) {
					sSlotSelected = StringDecoder.decode("");
				}  

				sbSlotOptions.append(StringDecoder.decode("")).append(sSlotString).append(StringDecoder.decode("")).append(sSlotSelected).append(StringDecoder.decode("")).append(sSlotLabel)
				.append(StringDecoder.decode("")).append("\r\n");
			}
		}
		
		return sbSlotOptions.toString();
		
	}

	
	/**
	 * Fetches the content using the timeout read from a system property
	 * 
	 * @param sURL
	 * @return
	 */
	public static String fetchWithTimeout(String sURL) throws VelroniaException {
		int iTimeout = Integer.parseInt (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		return abbreviate(sURL, iTimeout);
	}


	public static int parseIntSkipZeros(String sNum) {
		char[] chArr = sNum.toCharArray();
		int i = 0;
		for (i=0; i<chArr.length; i++) {
			if( chArr[i] == '0' || chArr[i] == ' ') {
				continue;
			} else {
				break;
			}
		}
		if (i == chArr.length) {
			return 0;
		}
		return Integer.parseInt(sNum.substring(i, sNum.length()));
	}


	
	public static List<SortableFile> listSortedFiles(String sPath, FilenameFilter filter, int iCriteria, boolean bAsc) {
		List<SortableFile> sfList = new ArrayList<SortableFile>();
		File[] files;
		File path = new File(sPath);
		if (filter == null) {
			files = path.listFiles();
		} else {
			files = path.listFiles(filter);
		}
		for (File file : files) {	
			sfList.add(new SortableFile(file, iCriteria, bAsc));
		}
		Collections.sort(sfList);
		return sfList;
	}

	
	public static boolean parseFlag(String sFlag) {
		return isValidHost(sFlag, false);
	}


	private static int[] computePrefixTable(byte[] b) {
		int[] prefix = new int[b.length];
		int k = 0; // length of the previous longest prefix suffix
		int i; // the current position to compute prefix[i]
		i = 1;
		while (i < b.length) {
			while (k > 0 && b[k] != b[i])
				k = prefix[k - 1];
			if (b[k] == b[i])
				k = k + 1;
			prefix[i++] = k;
		}
		return prefix;
	}



	public static String buildHashedName(File newFile, boolean bWithHash, String sSuffix) {
		int iFileNameHashCode = newFile.getAbsolutePath().hashCode();
		String sHashedFile = HashUtil.toHexString(HashUtil.digestText(newFile.getAbsolutePath()));

		if (bWithHash) {
			return newFile.getName() + "" + iFileNameHashCode + "" + sHashedFile + sSuffix; 
		} else {
			return newFile.getName() + "" + iFileNameHashCode + sSuffix;
		}
	}


	public static void copyFile(File from, File to, long iBytes) throws IOException {
		long iFileSize = iBytes > 0 ? iBytes : from.length(); 
		copyChannelRegion(from, to, 0L, iFileSize);
	}


	/** 
	 * Converts decimal number to binary format
	 * @param i
	 * @return
	 */
	public static  String toBinary( int i ) {
		return Integer.toBinaryString( i );
	}



	/**
	 * Returns the current time of day (12-hour clock) with milliseconds, separated by sDelimitor
	 * @param sDelimitor
	 * @return
	 */
	public static String getTimestampString(String sDelimitor) {
		GregorianCalendar gc = new GregorianCalendar();
		if (sDelimitor == null || sDelimitor.length() == 0) {
			return new StringBuilder().append(padNumber(gc.get(GregorianCalendar.HOUR), 2))
			.append(padNumber(gc.get(GregorianCalendar.MINUTE), 2))
			.append(padNumber(gc.get(GregorianCalendar.SECOND), 2))
			.append(StringDecoder.decode(""))		
			.append(padNumber(gc.get(GregorianCalendar.MILLISECOND), 3))
			.toString();
		} else {
			return new StringBuilder().append(padNumber(gc.get(GregorianCalendar.HOUR), 2))
			.append(sDelimitor).append(padNumber(gc.get(GregorianCalendar.MINUTE), 2))
			.append(sDelimitor).append(padNumber(gc.get(GregorianCalendar.SECOND), 2))
			.append(sDelimitor).append(padNumber(gc.get(GregorianCalendar.MILLISECOND), 3))
			.toString();
		}
	}

	
	/**
	 * Converting to string with regards to specified character length 
	 * @param lVal
	 * @param iLen
	 * @return
	 */
	public static String toPaddedString(long lVal, int iLen) {
		return padNumber((int)lVal, iLen);
	}

	
	public static String formatMillisSafe(long lValue) {
		try {
			return new java.text.SimpleDateFormat(StringDecoder.decode("")).format(new java.util.Date(lValue));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return EMPTY_TEXT;
	}

	
	public static boolean moveFile(File from, File to, int iDelay) {
		if (from.equals(to)) {
			return true;
		}
		/* Unless the system property says otherwise, try renaming first, once more after a delay */
		if (!System.getProperty(StringDecoder.decode(""), EMPTY_TEXT).equalsIgnoreCase(StringDecoder.decode(""))) {
			if (from.renameTo(to)) {
				return true;
			}	
			sleepMillis(iDelay);
			if (from.renameTo(to)) {
				return true;
			}	
		}
		
		try {
			copyFile3(from, to);
			from.delete();
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY_TEXT, StringDecoder.decode("") + from + StringDecoder.decode("") + to + StringDecoder.decode("") + e.getMessage());
			return false;
		}
	}

	
	/**
	 * Checks a token: the part before the first dot must be as long as the current time in millis,
	 * the token's time must lie within lValidityMillis of now, and the number following the first
	 * 11 characters after the time part must equal 19 times the hash code of the leading part.
	 * @param sToken
	 * @return
	 */
	public static boolean isValidToken(String sToken, long lValidityMillis) {
		if (sToken == null || sToken.length() < 10) {
			return false;
		}
		int iIndexOfFirstDot = sToken.indexOf('.');
		if (iIndexOfFirstDot == -1) {
			return false;
		}

		long lNow = System.currentTimeMillis();
		long lMillis = Math.abs(parseLongOrDefault(sToken, 0L) - System.currentTimeMillis());
		
		if (lMillis > lValidityMillis) {
			return false;
		}
		
		String sTemp = lNow + EMPTY_TEXT;
		if (sTemp.length() != iIndexOfFirstDot) {
			return false;
		}
		
		sTemp = sToken.substring(0, 11+sTemp.length());
		
		long lTemp = sTemp.hashCode();
		long lDiff = lTemp * 19;
		long lHash = parseLongOrDefault(sToken.substring(sTemp.length()), 0L);
		if (lHash == lDiff) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Returns the name of the day of the week for the given time
	 * @param lValue
	 * @return
	 */
	public static String dayOfWeekName(long lValue) {
		GregorianCalendar gcTemp = new GregorianCalendar();
		gcTemp.setTimeInMillis(lValue);
		
		int iDayOfWeek = gcTemp.get(GregorianCalendar.DAY_OF_WEEK);
        if (iDayOfWeek == 1) {
            return StringDecoder.decode("");
        } else if (iDayOfWeek == 2) {
            return StringDecoder.decode("");
        } else if (iDayOfWeek == 3) {
            return StringDecoder.decode("");
        } else if (iDayOfWeek == 4) {
        	return StringDecoder.decode("");
        } else if (iDayOfWeek == 5) {
            return StringDecoder.decode("");
        } else if (iDayOfWeek == 6) {
        	return StringDecoder.decode("");
        } else if (iDayOfWeek == 7) {
        	return StringDecoder.decode("");
        } else {
        	return EMPTY_TEXT;
        }
	}



	public static String readStreamLimited(InputStream istr, long lMaxBytes) {
		/* Read the stream into a byte array */
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		long lBytesRead = 0;
		try {
			while (true) { 
				int b = istr.read();
				if (b == -1) {
					break;
				}
				if (lMaxBytes > 0 && lBytesRead > lMaxBytes) {
					break;
				}
				lBytesRead++;
				bo.write(b);
			}
		} catch (IOException e) {
			// Ignore error
		}
		
		/* Convert to String using a fixed character set */
		String sOut = null;
		try {
			sOut = new String(bo.toByteArray(), "");
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, EMPTY_TEXT, e.getMessage(), e);
			return EMPTY_TEXT;
		}
		
		return sOut;
	}


	public static boolean writeText(File newFile, String sText, String sCharSet) {
        try {
			PrintWriter pw = null;
            if (sCharSet == null) {
                pw = new PrintWriter( new BufferedWriter( new FileWriter( newFile ) ) );
            } else {
            	pw = new PrintWriter( newFile, sCharSet );
            }
            pw.write(sText);
            pw.flush();
            pw.close();
            return true;
		} catch (IOException ioe) {
            LoggingFW.log(40000, EMPTY_TEXT, ioe.getMessage() );
            return false;
		}
	}


	
	/**
	 * Escapes HTML special characters when bAutoEscape is true; otherwise replaces their
	 * escaped forms in the text.
	 *  
	 * @param sText
	 * @return
	 */
	public static String escapeMarkup(String sText, boolean bAutoEscape) {
		String sLessThan = StringDecoder.decode("");
		String sGreaterThan = StringDecoder.decode("");
		String sAmpersand = StringDecoder.decode("");
		String sApostrophe = StringDecoder.decode("");
		String sQuote = StringDecoder.decode("");
		
		if (bAutoEscape) {
			StringBuffer sbOut = new StringBuffer();
			char[] arrChars = sText.toCharArray();
			
			char ch;
			for (char c: arrChars) {
				ch = c;
				if (ch == '<') {
					sbOut.append(sLessThan );
				} else if (ch == '>') {
					sbOut.append(sGreaterThan );
				} else if (ch == '&' ) {
					sbOut.append(sAmpersand );
				} else if (ch == '\'') {
					sbOut.append(sApostrophe );
				} else if (ch == '"') {
					sbOut.append(sQuote );
				} else {
					sbOut.append(ch );
				}
			}
			return sbOut.toString();
		} else {
			 sText = replaceAll2(sText, sLessThan, StringDecoder.decode(""));
			 sText = replaceAll2(sText, sGreaterThan, StringDecoder.decode(""));
			 sText = replaceAll2(sText, sAmpersand, StringDecoder.decode(""));
			 sText = replaceAll2(sText, sApostrophe, "");
			 sText = replaceAll2(sText, sQuote, "");
			 
			return sText;
		}
	}


	/**
	 * Parses a float after skipping leading zeros; returns 0 for null or all-zero input
	 * @param sNum
	 * @return
	 */
	public static float parseFloatSkipZeros(String sNum) {
		if (sNum == null) {
			return 0.0F;
		}
		char[] chArr = sNum.trim().toCharArray();
		int i = 0;
		for (i=0; i<chArr.length; i++) {
			if (chArr[i] != '0') {
				break;
			}
		}
		if (i == chArr.length) {
			return 0.0F;
		}
		return Float.parseFloat(sNum.substring(i, sNum.length()));
	}

	

	/**
	 * Reads all lines from the reader into a String, each followed by '\n'
	 *  
	 * @param rr
	 * @return
	 */
	public static String readAllText(Reader rr ) {
        BufferedReader input =  new BufferedReader(rr);
        StringBuffer sbValue = new StringBuffer();
        try {
	        String line = null; //not declared within while loop
	        /*
	        * readLine is a bit quirky :
	        * it returns the content of a line MINUS the newline.
	        * it returns null only for the END of the stream.
	        * it returns an empty String if two newlines appear in a row.
	        */
	        while (( line = input.readLine()) != null){
	        	sbValue.append(line);
	        	sbValue.append('\n');
	        } 
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        }
        return sbValue.toString();
		
	}

	
	/**
	 * Joins the string forms of the set's elements with the delimiter
	 * @param s
	 * @param sDelimitor
	 * @return
	 */
	public static String joinSet(Set<?> s, String sDelimitor) {
		StringBuffer sb = new StringBuffer();
		Iterator<?> iter = s.iterator();
		boolean bFirst = true;
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (bFirst == false) {
				sb.append(sDelimitor);
			}
			sb.append(obj.toString());
			bFirst = false;
		}
		return sb.toString();
	}

	
	/**
	 * Displays a dialog to the user so that he can choose any file or directory. The selected file or director is returned by
	 * this method
	 * 
	 * @param parent Parent component of the dialog
	 * @param sInitialDir The directory to initially browse for
	 * @param sDescription Filters, each holding an extension followed by its description
	 * @param bForOpen true for an open dialog, false for a save dialog
	 * @param iMode 1 = files only, 2 = directories only, 3 = files and directories
	 * @return The selected file or directory
	 */
	public static File chooseFile(Component parent, String sInitialDir, String[] sDescription, boolean bForOpen, int iMode) {
		JFileChooser fc = new JFileChooser();
		if (bForOpen) {			
			fc.setDialogType(JFileChooser.OPEN_DIALOG);
			fc.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		} else {
			fc.setDialogType(JFileChooser.SAVE_DIALOG);
			fc.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		}
		
		switch (iMode) {
			case 1: fc.setFileSelectionMode(JFileChooser.FILES_ONLY); break;
			case 2: fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); break;
			case 3: fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES); break;
		}
			
		if (sDescription != null) {
			for (int i=0; i<sDescription.length; i++) {
				StringTokenizer st = new StringTokenizer(sDescription[i], "");
				final String sExtension = st.nextToken();
				final String sDescription0 = st.nextToken();
				fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
					public boolean accept(File f) {
						if (f.isDirectory()) { 
							return true;
						}
						if (f.getName().endsWith(sExtension)) { 
							return true; 
						} else { 
							return false; 
						} 
					} 

					public String getDescription() {
						return sDescription0; 
					} 
				});
			}
		}

		if (sInitialDir == null || sInitialDir.trim().length() == 0) {
			if (cachedValue != null) {
				sInitialDir = cachedValue;
			} else {
				sInitialDir = System.getProperty(StringDecoder.decode(""));
			}
		}

		// use a convenience method
		if (sInitialDir != null && sInitialDir.trim().length() > 0) {
			fc.setCurrentDirectory(new File(sInitialDir));
		}
		
		int returnVal = fc.showOpenDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			cachedValue = fc.getSelectedFile().getPath();
			return fc.getSelectedFile();
		} else {
			return null;
		}				
	}

 

	public static String trimTrailing( String sTextIn ) {
		if ( sTextIn == null ) {
			return null;
		}
		int i, iLength = sTextIn.length() - 1;
		for ( i = iLength; i >= 0; i-- ) {
			char c = sTextIn.charAt( i );
			if ( !Character.isWhitespace( c ) )
				break;
		}
		return sTextIn.substring( 0, i + 1 );
	}

	
	/**
	 * Displays an open dialog to the user so that he can choose several files or directories. The selected files or
	 * directories are returned by this method
	 * 
	 * @param parent Parent component of the dialog
	 * @param sInitialDir The directory to initially browse for
	 * @param sDescription Filters, each holding an extension followed by its description
	 * @param iMode 1 = files only, 2 = directories only, 3 = files and directories
	 * @return The selected files or directories
	 */
	public static File[] chooseFiles(Component parent, String sInitialDir, String[] sDescription, int iMode) {
		JFileChooser fc = new JFileChooser();
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		
		switch (iMode) {
			case 1: fc.setFileSelectionMode(JFileChooser.FILES_ONLY); break;
			case 2: fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); break;
			case 3: fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES); break;
		}
		
		if (sDescription != null) {
			for (int i=0; i<sDescription.length; i++) {
				StringTokenizer st = new StringTokenizer(sDescription[i], "");
				final String sExtension = st.nextToken();
				final String sDescription0 = st.nextToken();
				fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
					public boolean accept(File f) {
						if (f.isDirectory()) { 
							return true;
						}
						if (f.getName().endsWith(sExtension)) { 
							return true; 
						} else { 
							return false; 
						} 
					} 

					public String getDescription() {
						return sDescription0; 
					} 
				});
			}
		}

		if (sInitialDir == null || sInitialDir.trim().length() == 0) {
			if (cachedValue != null) {
				sInitialDir = cachedValue;
			} else {
				sInitialDir = System.getProperty(StringDecoder.decode(""));
			}
		}

		// use a convenience method
		if (sInitialDir != null && sInitialDir.trim().length() > 0) {
			fc.setCurrentDirectory(new File(sInitialDir));
		}
		
		fc.setMultiSelectionEnabled(true);
		
		int returnVal = fc.showOpenDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			cachedValue = fc.getSelectedFile().getPath();
			return fc.getSelectedFiles();
		} else {
			return null;
		}				
	}

 
	
	
	/**
	 * Left-pads the input with random upper case letters up to iLength characters.
	 * Input that is already iLength or longer is returned unchanged; null counts as empty.
	 * 
	 * @param sInput
	 * @param iLength
	 * @return
	 */
	public static String padString(String sInput, int iLength) {
		if (sInput == null) {
			sInput = "";
		}
		if (sInput.length() >= iLength) {
			return sInput;
		}
		
		char[] c = new char[iLength];
		int iPos = 0;
		for (int i=0; i<iLength; i++) {
			if ( i < (iLength - sInput.length())) {
				c[i] = randomUpperCaseLetter();
			} else {
				c[i] = sInput.charAt(iPos++);
			}
		}

		return new String(c);
	}


	public static final int DECIMAL_PLACES = 2;


	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}


	public static int readInto(InputStream is, byte b[]) {

		if (b == null || b.length == 0) {
			return -1;
		}

		BufferedInputStream bis = new BufferedInputStream(is);
		int read = 0;
		try {
			read = bis.read(b, 0, b.length);
		} catch (IOException e) {
			LoggingFW.log(20000, "", TextDecoder.decode("") + e.getMessage());
			return -1;
		}
		return read;
	}


	public static String formatPercent(double percent) {
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		return nf.format(percent / 100);
	}


	public static String escapeChar(String text, char targetChar, char escapeChar) {
		if (text == null) {
			return EMPTY_STRING;
		}

		StringBuffer buffer = new StringBuffer(text.length() + 10);
		for (int aChr = 0; aChr < text.length(); aChr++) {
			if (text.charAt(aChr) == targetChar) {
				buffer.append(escapeChar).append(text.charAt(aChr));
			} else {
				buffer.append(text.charAt(aChr));
			}
		}
		return buffer.toString();
	}


	public static String escapeText(String data, boolean escapeNewLine) {
		return htmlToText(data, escapeNewLine, false);
	}


	public static String truncateEnd(String text, int lengthToTruncate) {
		if (text == null) {
			return null;
		}

		if (lengthToTruncate >= text.length()) {
			return text;
		}
		return text.substring(0, text.length() - lengthToTruncate);
	}


	public static String formatDate3(long time) {
		String str = "";
		try {
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			str = df.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}


	public static long parseLongOrDefault(String candidateLong, int def) {
		if ((candidateLong == null) || (candidateLong != null && candidateLong.isEmpty())) {
			return def;
		}
		long returnValue = def;
		try {
			returnValue = Long.parseLong(candidateLong);
		} catch (NumberFormatException e) {

		}
		return returnValue;
	}


	public static String parseCodePair(String pair) {
		if (pair != null && pair.length() == 4) {
			int hours = parseIntOr(pair.substring(0, 2), 0);
			int min = parseIntOr(pair.substring(2, 4), 0);
			return formatTime(hours, min);
		}
		return TextDecoder.decode("");
	}


	public static String replaceAll2(String inputText, String text, String replacement) {
		return replaceText(inputText, text, replacement, true);
	}


	public static long copyFileTo(final File file, OutputStream os) throws IOException {
		return copyFile(file, os, (ProgressListener3) null);
	}


	public static void writeObjectToFile(boolean compress, Object obj, String path) throws FileNotFoundException, IOException {
		FileOutputStream fos = new FileOutputStream(path);

		ObjectOutputStream oos = null;
		GZIPOutputStream zfos = null;

		if (compress) {
			zfos = new GZIPOutputStream(fos);
			oos = new ObjectOutputStream(zfos);
		} else {
			oos = new ObjectOutputStream(fos);
		}
		oos.writeObject(obj);
		oos.flush();

		if (compress) {
			zfos.finish();
		}
		fos.close();
	}


	public static void printFileListing(File dir) {
		System.out.println(TextDecoder.decode("") + dir.getAbsolutePath() + TextDecoder.decode("") + dir.isFile() + TextDecoder.decode("") + dir.isDirectory()
				+ TextDecoder.decode("") + dir.isAbsolute());

		ArrayList listing = new ArrayList();
		listFilePaths(dir, listing);
		for (int i = 0; i < listing.size(); i++) {
			System.out.println((String) listing.get(i));
		}
		System.out.println(TextDecoder.decode(""));
	}


	/**
	 * Given a path for a file name, this function writes the given byte array
	 * into it.
	 * 
	 * @param fname
	 *            The path of the file
	 * @param data
	 *            The data to write into the file
	 * @return The status of the operation
	 */
	public static boolean writeBytesToFile(String fname, byte[] data) {
		return writeBytes(new File(fname), data);
	}


	public static String totalMemoryMb() {
		return Runtime.getRuntime().totalMemory() / (1024 * 1000) + TextDecoder.decode("");
	}


	public static String matchPatternText(String text) {
		return RegexUtils.firstMatch(text, TextDecoder.decode(""));
	}


	public static String formatDateTime2(long time) {
		String str = "";
		try {
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT);
			str = df.format(new Date(time));
		} catch (Exception e) {
		}
		return str;
	}


	public static long elapsedSinceStart() {
		return System.currentTimeMillis() - getStartOfToday();
	}


	public static long copyStream(InputStream is, OutputStream os) throws IOException {
		long totalRead = 0L;
		byte[] b = new byte[8192];

		int readCount = is.read(b);
		boolean doneReading = false;

		if (readCount > 0) {
			totalRead += readCount;
		}

		while (!doneReading) {
			if (readCount == -1) {
				doneReading = true;
				continue;
			}
			os.write(b, 0, readCount);
			readCount = is.read(b);
			if (readCount > 0) {
				totalRead += readCount;
			}
		}
		return totalRead;
	}


	public static String formatDuration(long ms) {
		StringBuffer sb = new StringBuffer(32);
		long hours = (int) (ms / (60 * 60 * 1000));
		long minutes = (int) ((ms - (hours * 60 * 60 * 1000)) / (60 * 1000));
		long seconds = (int) ((ms - (hours * 60 * 60 * 1000) - (minutes * 60 * 1000))
				/ 1000);
		long millis = (int) (ms - (hours * 60 * 60 * 1000) - (minutes * 60 * 1000) - (seconds * 1000));
		if (hours > 0) {
			sb.append(toPaddedString(hours, 2)).append(TextDecoder.decode("")).append(
					toPaddedString(minutes, 2)).append(TextDecoder.decode(""));
		} else if (minutes > 0) {
			sb.append(toPaddedString(minutes, 2)).append(TextDecoder.decode("")).append(
					toPaddedString(seconds, 2)).append(TextDecoder.decode(""));
		} else if (seconds > 0) {
			sb.append(toPaddedString(seconds, 2)).append(TextDecoder.decode("")).append(
					toPaddedString(millis, 3)).append(TextDecoder.decode(""));
		} else {
			sb.append(ms).append(TextDecoder.decode(""));
		}
		return sb.toString();
	}


	/**
	 * Given a child and parent path, it returns the distance between them.
	 * Distance is defined as follows:
	 * <ul>
	 * <li> If both paths are the same it returns 0.
	 * <li>If either path is not related to each other, 
	 * it returns -1.
	 * <li>Else it returns positive distance.
	 * </ul>
	 * 
	 * @param childDir
	 *            The potential child path
	 * @param parentDir 
	 *            The potential father path
	 * @return An integer representing the distance between the two paths
	 */

	public static int pathDistance(File childDir, File parentDir) {
		if (childDir.getParentFile() == null) {
			// File is a like /root type of entry
			return -1;
		}

		String candidatePath = childDir.getAbsolutePath(); // like d:\folder1\folder2
		String parentDirPath = parentDir.getAbsolutePath(); // like d:\folder1

		if (candidatePath.equals(parentDirPath)) {
			// both paths are identical like d:\folder1
			return 0;
		}

		String parentPath = childDir.getParentFile().getAbsolutePath(); // like d:\folder1
		if (parentPath.equals(parentDirPath)) { // parent is same like
			// d:\folder1
			if (childDir.isFile()) { // is the child file? distance remains same
				return 0;
			}

			// d:\folder1\folder2
			return 1;
		}

		File parentFile = null;
		if (childDir.isFile()) {
			parentFile = childDir.getParentFile();
		} else { // sub directory
			parentFile = childDir;
		}

		int distance = pathDistance(parentFile.getParentFile(), parentDir);
		if (distance == -1) { // one of the path is not related to the other
			return -1;
		}
		return ++distance;
	}


	/**
	 * Returns the free memory of the JVM
	 */

	public static String freeMemoryMb() {
		return Runtime.getRuntime().freeMemory() / (1024 * 1000) + TextDecoder.decode("");
	}


	/**
	 * This function wraps the input text to a number of lines with each line
	 * being wrapLen long.
	 * 
	 * @param inputText
	 *            The text to be wrapped
	 * @param wrapLen
	 *            Line length
	 * @param nl
	 *            The constant to use as new line marker
	 * @return The wrapped text
	 */
	public static String wrapLines(String inputText, int wrapLen, String nl) {
		if (inputText == null || inputText.length() == 0) {
			return EMPTY_STRING;
		}

		LineNumberReader lnr = new LineNumberReader(new StringReader(inputText));
		StringBuffer buffer = new StringBuffer(inputText.length() + 100);

		try {
			String line = null;
			while ((line = lnr.readLine()) != null) {
				line = wrapText(line, wrapLen, nl);
				buffer.append(line).append(nl);
			}
		} catch (IOException e) {
			return inputText;
		}
		return buffer.toString();
	}


	public static String capitalizeWords(String source) {
		if (source == null) {
			return BLANK;
		}

		boolean capNext = true;
		char[] chars = source.toCharArray(); // get chars in array
		StringBuffer buffer = new StringBuffer(source.length());

		for (int loop = 0; loop < chars.length; loop++) {
			if (capNext) {
				buffer.append(Character.toUpperCase(chars[loop])); // capitalize
																	// it
			} else {
				buffer.append(Character.toLowerCase(chars[loop])); // lowercase
																	// it
			}

			if ((int) (chars[loop]) < 65) // check for non letter
			{
				capNext = true; // if non letter cap next letter
			} else {
				capNext = false; // otherwise don't cap next letter
			}
		}
		return buffer.toString();
	}


	public static int showOptionDialog(Component parent, String title,
			String text, String[] optionArr) {
		JOptionPane optionPane = new JOptionPane(text,
				JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null,
				optionArr);

		JDialog dialog = optionPane.createDialog(parent, title);
		dialog.setVisible(true);

		Object value = optionPane.getValue();
		if (value == null) {
			return JOptionPane.CLOSED_OPTION;
		}

		for (int loop = 0; loop < optionArr.length; loop++) {
			if (value.equals(optionArr[loop])) {
				return loop;
			}
		}

		return JOptionPane.CLOSED_OPTION;
	}


	public static String formatTimestamp(long time) {
		String pattern = TextDecoder.decode("");
		return new java.text.SimpleDateFormat(pattern).format(new Date(time));
	}


	public static long startOfDay(long timestamp) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(timestamp);
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		return gc.getTimeInMillis();
	}


	/**
	 * This function parses the first int at the start of the given string. A
	 * leading minus sign is allowed. Parsing stops at the first non digit or
	 * once the buffer reaches a fixed maximum length.
	 * 
	 * @param intString
	 *            The candidate string
	 * @return The number
	 * @throws VelroniaException
	 *             if the string is null or no number can be parsed.
	 */
	public static int parseIntStrict(String intString) throws VelroniaException {

		if (intString == null) {
			throw new VelroniaException(TextDecoder.decode(""));
		}

		final int minlen = TextDecoder.decode("").length();

		StringBuffer buffer = new StringBuffer(20);
		for (int loop = 0; loop < intString.length(); loop++) {
			if (buffer.length() == 0 && intString.charAt(loop) == '-') {
				// you start with the minus, okay that's allowed, if buffer
				// length is 0
				buffer.append('-');
				continue;
			}

			if (Character.isDigit(intString.charAt(loop))) {
				if (buffer.length() < minlen) {
					buffer.append(intString.charAt(loop));
					continue;
				}
			}
			break;
		}

		NumberFormatException cause;
		try {
			return Integer.parseInt(buffer.toString());
		} catch (NumberFormatException e) {
			cause = e;
		}

		throw new VelroniaException(TextDecoder.decode("") + intString + TextDecoder.decode(""), cause);
	}


	public static OutputStreamWriter postFormData(URLConnection conn,
			Map<String, String> formMap) throws IOException {

		conn.setRequestProperty("",
				TextDecoder.decode(""));

		Iterator<String> iter = formMap.keySet().iterator();
		StringBuffer buffer = new StringBuffer();
		while (iter.hasNext()) {
			String param = (String) iter.next();
			String value = (String) formMap.get(param);

			if (buffer.length() > 0) {
				buffer.append(TextDecoder.decode(""));
			}

			buffer.append(URLEncoder.encode(param, "")).append(TextDecoder.decode("")).append(URLEncoder.encode(value, ""));
		}

		OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
		writer.write(buffer.toString());
		writer.flush();

		return writer;
	}


	/**
	 * Given a String filename, this function returns its contents as a byte
	 * array
	 * 
	 * @param filename
	 *            The path
	 * @return the file content
	 */
	public static byte[] readFileBytes(String filename) throws IOException, FileNotFoundException {
		return readFileBytes(new File(filename));
	}


	public static String formatPadded(long number, int totalDigits) {
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMinimumIntegerDigits(totalDigits);
		formatter.setGroupingUsed(false);
		return formatter.format(number);
	}


	/**
	 * Implementation of Levenshtein Edit Distance
	 */

	public static int levenshteinDistance(String a, String b) {
		final int lenA = a.length(), lenB = b.length();
		if (lenA == 0) {
			return lenB;
		} else if (lenB == 0) {
			return lenA;
		}
		int[][] c = new int[lenA + 1][lenB + 1];
		// initialize
		for (int i = 0; i <= lenA; i++) {
			c[i][0] = i;
		}
		for (int i = 0; i <= lenB; i++) {
			c[0][i] = i;
		}
		for (int i = 1; i <= lenA; i++) {
			char ci = a.charAt(i - 1);
			for (int j = 1; j <= lenB; j++) {
				int diff = (ci == b.charAt(j - 1)) ? 0 : 1;
				c[i][j] = minOfThree(c[i - 1][j] + 1, c[i][j - 1] + 1,
						c[i - 1][j - 1] + diff);
			}
		}
		return c[lenA][lenB];
	}


	public static String buildCountryOptions(String selectedCountry) {
		StringBuffer html = new StringBuffer();
		String[] countries = Locale.getISOCountries();

		List list = new ArrayList();
		for (String country : countries) {
			Locale locale = new Locale("", country);
			list.add(locale.getDisplayCountry());
		}
		Collections.sort(list);
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			String country = (String) iterator.next();

			String selected = BLANK;
			if (country.equalsIgnoreCase(selectedCountry)) {
				selected = TextDecoder.decode("");
			}
			html.append(TextDecoder.decode("")).append(country).append(
					TextDecoder.decode("")).append(selected).append(TextDecoder.decode("")).append(country).append(TextDecoder.decode(""));
		}
		return html.toString();
	}


	public static boolean isFileSystemRoot(File file) {
		if (file == null) {
			return false;
		}
		File[] fileSystemRoots = File.listRoots();
		if (fileSystemRoots == null) {
			return false;
		}
		for (int i = 0; i < fileSystemRoots.length; i++) {
			if (file.equals(fileSystemRoots[i])) {
				return true;
			}
		}
		return false;
	}


	/*
	 * count total number of letters
	 */

	public static int countLetters(String text) {
		int letters = 0;

		if (text == null || text.isEmpty()) {
			return letters;
		}

		char[] chars = text.toCharArray();
		for (char c : chars) {
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c > 128)) {
				letters++;
			}
		}

		return letters;
	}


	public static String abbreviateText(String inputText) {
		return soundex(inputText, 4);
	}


	public static byte[] concatBytes(byte[] b1, byte[] b2) {
		if (b2 == null) {
			return b1;
		}

		if (b1 == null) {
			return b2;
		}

		byte[] b = new byte[b1.length + b2.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (i < b1.length) ? b1[i] : b2[i - b1.length];
		}
		return b;
	}


	public static String formatElapsedHours(long ms) {
		long hours = (int) (ms / (60 * 60 * 1000));
		long min = (int) (ms - (hours * 60 * 60 * 1000)) / (60 * 1000);
		if (hours > 24) {
			long days = hours / 24;
			if (days == 1) {
				return TextDecoder.decode("");
			}
			return days + TextDecoder.decode("");
		} else if (hours > 1) {
			return hours + TextDecoder.decode("");
		} else if (hours == 1) {
			return TextDecoder.decode("");
		} else if (min > 1) {
			return min + TextDecoder.decode("");
		} else if (min == 1) {
			return TextDecoder.decode("");
		}
		return TextDecoder.decode("");
	}


	public static byte[] serializeToBytes(boolean compress, Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		ObjectOutputStream oos = null;
		GZIPOutputStream zfos = null;

		if (compress) {
			zfos = new GZIPOutputStream(bos);
			oos = new ObjectOutputStream(zfos);
		} else {
			oos = new ObjectOutputStream(bos);
		}
		oos.writeObject(obj);
		oos.flush();

		if (compress) {
			zfos.finish();
		}
		bos.close();

		return bos.toByteArray();
	}


	public static byte[] toLowerCaseBytes(byte[] b) {
		if (b == null) {
			return null;
		}

		byte[] writableBytes = new byte[b.length];
		for (int i = 0; i < writableBytes.length; i++) {
			if (b[i] >= 'A' && b[i] <= 'Z') { // change ascii
				writableBytes[i] = (byte) (b[i] + 32);
			} else {
				writableBytes[i] = b[i];
			}
		}
		return writableBytes;
	}


	public static long middayOf(long epoch) {
		Calendar sourceCal = Calendar.getInstance();
		sourceCal.setTimeInMillis(epoch);

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MONTH, sourceCal.get(Calendar.MONTH));
		cal.set(Calendar.YEAR, sourceCal.get(Calendar.YEAR));
		cal.set(Calendar.DAY_OF_MONTH, sourceCal.get(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		TimeZone tz = TimeZone.getDefault();
		int utcOffset = tz.getOffset(System.currentTimeMillis());

		long midday = cal.getTimeInMillis() + utcOffset; // add the utc offset
		LoggingFW.log(10000, "", TextDecoder.decode("") + formatDateTime2(epoch) + TextDecoder.decode("") + formatDateTime2(midday));

		return midday;
	}


	public static boolean hasSystemProperty() {
		if (System.getProperty(TextDecoder.decode("")) == null) {
			return false;
		}
		return true;
	}

	public static final String DEFAULT_TIMESTAMP_FORMAT = "";


	/**
	 * @param dir Start directory or file
	 * @param filePaths List that will be filled in this method, example <CODE>new ArrayList<String>(1000)</CODE>; may be null
	 * @return List of file paths inside and including root directory
	 */
	public static Collection<String> listFilePaths(File dir, Collection<String> filePaths) {

		if (filePaths == null) {
			filePaths = new ArrayList<String>(1000);
		}

		if (dir.isFile()) {
			filePaths.add(dir.getPath());
			return filePaths;
		}
		filePaths.add(dir.getPath());

		File files[] = dir.listFiles();
		if (files != null) {
			for (int i=0, j=0; j < files.length; i++, j++) {
				listFilePaths(files[i], filePaths);
			}
		}
		return filePaths;
	}

	
	/**
	 * @param userAgent May be null
	 * @return Returns the page content
	 * @throws VelroniaException
	 */
	public static String fetchUrl(String url, int umsec, String userAgent) throws VelroniaException {
		return fetchUrlWithHeaders(url, umsec, userAgent, null);
	}

	
	/**
	 * Writes an input stream to a file. 
	 * The input stream is not closed from within this method
	 * @return true when the whole stream was written
	 */
	public static boolean writeStreamToFile(File outFile, InputStream in) {
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(outFile));
			byte[] buf = new byte[1024];
			int size = 1024;
			int len;
			while ((len = in.read(buf, 0, size)) != -1) {
				if (len == -1) {
					break;
				}
				out.write(buf, 0, len);
			}
			
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, EMPTY, StringDecoder.decode("") + e.getMessage());
		} finally {
			if (out != null) {
				try { out.close(); } catch (IOException e) {}
			}
		}
		return false;
	}

	
	public static boolean copyFile2(File file1, File file2) {
		return moveFile(file1, file2, 1000);
	}

	
	/**
	 * Delegates to {@link #collapseWhitespace(String, boolean, boolean)} with the last flag off
	 */
	public static String normalizeText(String data, boolean convertLineBreaks) {
		return collapseWhitespace(data, convertLineBreaks, false);	
	}

	
	/**
	 * Prints a message followed by memory information
	 * @param msg Message that will be printed before printing the memory information
	 */
	public static void printDiagnostics(String msg) {
		System.out.println(StringDecoder.decode("") + msg + StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + totalMemoryMb());
		System.out.println(StringDecoder.decode("") + getMemoryUsage());
		System.out.println(StringDecoder.decode("") + getMaxMemoryMb());
	}


	/**
	 * Replaces characters that are special in paths, or maps the replacements back
	 * @param path
	 * @param includeSeparators when true each special character is replaced; otherwise the replacements are mapped back
	 * @return null when path is null
	 */
	public static String sanitizePath(String path, boolean includeSeparators) {
		String OPTION_PATH_BACK_SLASH = StringDecoder.decode("");
		String OPTION_PATH_FORWARD_SLASH = StringDecoder.decode("");
		String OPTION_PATH_PERCENTAGE = StringDecoder.decode("");
		String OPTION_PATH_COLON = StringDecoder.decode("");
		String OPTION_PATH_ASTERISK = StringDecoder.decode("");
		String OPTION_PATH_QUESTION_MARK = StringDecoder.decode("");
		String OPTION_PATH_QUOTE = StringDecoder.decode("");
		String OPTION_PATH_LESS_THAN = StringDecoder.decode("");
		String OPTION_PATH_GREATER_THAN = StringDecoder.decode("");
		String OPTION_PATH_BINARY_OR = StringDecoder.decode("");

		if (path == null) {
			return null;
		}
		
		if (includeSeparators) {
			StringBuffer filterPath = new StringBuffer();
			for (char c : path.toCharArray()) {
				if (c == '\\') {
					filterPath.append(OPTION_PATH_BACK_SLASH);
				} else if (c == '/') {
					filterPath.append(OPTION_PATH_FORWARD_SLASH);
				} else if (c == '%') {
					filterPath.append(OPTION_PATH_PERCENTAGE);
				} else if (c == ':') {
					filterPath.append(OPTION_PATH_COLON);
				} else if (c == '*') {
					filterPath.append(OPTION_PATH_ASTERISK);
				} else if (c == '?') {
					filterPath.append(OPTION_PATH_QUESTION_MARK);
				} else if (c == '"') {
					filterPath.append(OPTION_PATH_QUOTE);
				} else if (c == '<') {
					filterPath.append(OPTION_PATH_LESS_THAN);
				} else if (c == '>') {
					filterPath.append(OPTION_PATH_GREATER_THAN);
				} else if (c == '|') {
					filterPath.append(OPTION_PATH_BINARY_OR);
				} else {
					filterPath.append(c);
				}
			}
			return filterPath.toString();
		}
		
		
		if (path.indexOf('%') == -1) {
			// No sense in reencoding.
			return path;
		}

		path = replaceAll2(path, OPTION_PATH_BACK_SLASH, StringDecoder.decode(""));
		path = replaceAll2(path, OPTION_PATH_FORWARD_SLASH, "");
		path = replaceAll2(path, OPTION_PATH_PERCENTAGE, StringDecoder.decode(""));
		path = replaceAll2(path, OPTION_PATH_COLON, StringDecoder.decode(""));
		path = replaceAll2(path, OPTION_PATH_ASTERISK, StringDecoder.decode(""));
		path = replaceAll2(path, OPTION_PATH_QUESTION_MARK, StringDecoder.decode(""));
		path = replaceAll2(path, OPTION_PATH_QUOTE, "");
		path = replaceAll2(path, OPTION_PATH_LESS_THAN, StringDecoder.decode(""));
		path = replaceAll2(path, OPTION_PATH_GREATER_THAN, StringDecoder.decode(""));
		path = replaceAll2(path, OPTION_PATH_BINARY_OR, "");
		
		return path; 
	}


	/**
	 * Returns a timestamp string in the default format
	 */
	public static String getDefaultString() {
		return getTimestampString(null);
	}


	/**
	 * Deletes file (or folder with all files, subfolder and files in the directory including
	 * the directory)
	 */ 
	public static boolean deleteRecursively(File path) {

		if (!path.exists()) {
			return false;
		}

		if (path.isDirectory()) {
			String files[] = path.list();
			if (files == null) {
				return false;
			}
			for (int i = 0; i < files.length; i++) {
				if (!deleteRecursively(new File(path, files[i]))) {
					return false;
				}
			}
		}
		return path.delete();
	}

       

	/**
	 * Removes begin and end characters from a string. For example, remove [[ and ]]
	 * @param input
	 * @param len number of characters removed from each end
	 */
	public static String trimBothEnds(String input, int len) {
		return mapCharPairs(input.substring(len, input.length() - len));
	}

	
	/**
	 * Appends a message to 'aFile'
	 */
	public static boolean appendToFile(File aFile, String aMessage) {
		try	{
			FileWriter fw = new FileWriter(aFile, true);
			PrintWriter pw = new PrintWriter(new BufferedWriter(fw));
			pw.write(aMessage);
			pw.flush();
			pw.close();
			fw.close();
		}
		catch (IOException aexcp) {
			LoggingFW.log(40000, EMPTY, aexcp.getMessage());
			return false;
		}
		return true;
	}

       

	public static void writeFile(File file, OutputStream out) throws IOException {
		copyFileWithProgress(file, out, null);
	}

	
	/**
	 * @param inDir
	 * @param filter -- Null filter means no filter
	 * @param depth -- 0 means ignore sub-directories, -1 means no more processing
	 * @return latest modification time found, 0 when none
	 */
	public static long getLatestModified(File inDir, FilenameFilter filter, int depth) {

		long latest =0;
		if (depth < 0) {
			return 0; // Nothing was found.
		}

		if (!inDir.exists()) {
			return 0;
		}
		if (inDir.isFile()) {
			return inDir.lastModified();
		}
		File[] files = null;
		if (filter == null) {
			files = inDir.listFiles();
		} else {
			files = inDir.listFiles(filter);
		}

		if (files == null) {
			return 0; // No files.
		} else {

			for (int i=0; i < files.length; i++) {

				long lastModified = 0;
				if (files[i].isDirectory()) {
					// Check recursively
					lastModified = getLatestModified(files[i], filter, depth-1);
				}
				
				// If it is a regular file then deal with it here.
				if (files[i].isFile()) {
					lastModified = files[i].lastModified();
				}
				
				// Decide
				if (lastModified > latest) {
					latest = lastModified;
				}
			} 
			return latest;
		}
	}

	

	/**
	 * @param input
	 * @param country when true words are found with a word BreakIterator, otherwise runs of letters and digits are taken
	 * @return Returns empty list when input is empty or null
	 */
	public static List<String> splitWords(String input, boolean country) {
		List<String> list = new ArrayList<String>();
		if (input == null || input.isEmpty()) {
			return list;
		}
		if (country) {
			BreakIterator biter = BreakIterator.getWordInstance();				
			biter.setText(input);

			int start = biter.first();
			int end = biter.next();

			while (end != -1) {

				if (Character.isLetterOrDigit(	input.charAt(start))) {
					list.add(input.substring(start, end));
				}
				start = end;
				end = biter.next();

			}
		} else {
			
			StringBuffer sb = new StringBuffer();
			for (int i=0; i < input.length(); i++) {
				if (Character.isLetterOrDigit(	input.charAt(i))) {
					sb.append(input.charAt(i));
				} else {
					if (sb.length() > 0) {
						list.add(sb.toString());	
						sb.setLength(0);					
					}
				}
			}
			if (sb.length() > 0) {
				list.add(sb.toString());	
				sb.setLength(0);					
			}			
		}
		return list;
	}

	

	public static boolean isSelfChecksumValid(String value) {
		if (value == null || value.length() < 10) {
			return false;
		}
		try {
			// Layout: two decimal digits giving the seed length, then the seed,
			// then the checksum computed from the seed.
			int checksumSize = Integer.parseInt(value.substring(0, 2));
			String seed = value.substring(2,2+checksumSize);
			String checksum = value.substring(2+checksumSize);
			String checksumComputed = keyedHash(seed, StringDecoder.decode(""));
			if (checksumComputed.equals(checksum)) {
				return true;
			}
		} catch (Exception e) {			
		}
		return false;
	}

	
	/**
	 * @param input String to be padded
	 * @param maxLength length of returned string
	 * @param padCharacter character to be added at right
	 * @return padded string
	 */
	public static String padRight(String input, int maxLength, char padCharacter) {
		int i = 0;
		if (input == null) {
			input = EMPTY;
		}
		
		if (input.length() >= maxLength) {
			return input;
		}

		char buf[] = new char[maxLength];
		
		while(i < maxLength) {
			if (i < input.length()) {
				buf[i] = input.charAt(i);
			} else {
				buf[i] = padCharacter;
			}
			i++;
		}
		return new String(buf);
	}

	
	
	/**
	 * Searches target in array from start using a prefix table; returns -1 when not found
	 */
	public static int indexOfBytes(byte[] array, byte[] target, int start) {
	    int[] failure = computePrefixTable(target);
	 
	    int j = 0;
	    for (int i = start; i < array.length; i++) {
	        while (j > 0 && target[j] != array[i]) {
	            j = failure[j - 1];
	        }
	        if (target[j] == array[i]) { j++; }
	        if (j == target.length) {
	            return i - target.length + 1;
	        }
	    }
	    return -1;
	}

	
	/**
	 * Returns cipher suites of the SSLSocketFactory. If the call fails a null value is returned
	 */
	public static String[] getSslCipherSuites() {
		SSLSocket sslSocket;
		try {
			sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
			return sslSocket.getSupportedCipherSuites();
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY, StringDecoder.decode("") + e.getMessage());
		}
		return null;
	}

	
	public static String toHexColor(Color c) {
		String r = String.format("%02x", c.getRed());
		String g = String.format("%02x", c.getGreen());
		String b = String.format("%02x", c.getBlue());
		return r + g + b;
	}

	

	
	public static void configureProxy(String httpProxyHost, int httpProxyPort, final int httpsProxyPort, final String httpsProxyHost, final String username, final String password) {
		
		if (httpProxyHost != null && httpProxyHost.length() > 0) {

			System.setProperty(StringDecoder.decode(""), httpProxyHost);
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			System.clearProperty(StringDecoder.decode(""));
			System.clearProperty(StringDecoder.decode(""));
		}

		if (httpProxyPort > 0) {
			System.setProperty(StringDecoder.decode(""), "" + httpProxyPort);
		} else {
			System.clearProperty(StringDecoder.decode(""));
		}

		if (httpProxyHost != null && httpProxyHost.length() > 0) {
			System.setProperty(StringDecoder.decode(""), httpProxyHost);
		} else {
			System.clearProperty(StringDecoder.decode(""));
		}

		if (httpsProxyPort > 0) {
			System.setProperty(StringDecoder.decode(""), "" + httpsProxyPort);
		} else {
			System.clearProperty(StringDecoder.decode(""));
		}

		if (httpsProxyHost != null && httpsProxyHost.length() > 0) {
			System.setProperty(StringDecoder.decode(""), httpsProxyHost);
		} else {
			System.clearProperty(StringDecoder.decode(""));
		}

		if (username != null && password != null && username.length() > 0 && password.length() > 0) {
			System.setProperty(StringDecoder.decode(""), username);
			System.setProperty(StringDecoder.decode(""), password);
			
			Authenticator.setDefault(
					new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(username, password.toCharArray());
						}
					}
					);

		};	
	}

	
	private static char randomUpperCaseLetter() {
		return (char) randomInt((int) 'A', (int) 'Z');
	}

	
	/**
	 * @param sPageURL URL fetched and result is returned
	 * @param umsec Time in milliseconds used for connection and read timeout 
	 * @param userAgent User Agent, may be null
	 * @param headers Optional headers (may be null). It will be updated with the HTTP header of the url
	 * @return page content
	 * @throws VelroniaException when the page cannot be fetched
	 */
	public static String fetchUrlWithHeaders(String sPageURL, int umsec, String userAgent, Map<String, List<String>> headers) throws VelroniaException {
		
		// The HTTP client is tried first; null means it did not handle the URL
		String content = new HttpFetcher(umsec).fetch(sPageURL, userAgent, headers);
		if (content != null) {
			return content;
		}
		URLConnection connection = null;
		URL url = null;
		Map<String, List<String>> responseHeaders = null;
		try {

			url = new URL(sPageURL);
			connection = url.openConnection();
			connection.setConnectTimeout(umsec);
			connection.setReadTimeout(umsec);
			
			if (userAgent != null && userAgent.length() > 0) {
				connection.setRequestProperty(StringDecoder.decode(""), userAgent);
			}

			connection.connect();
			InputStream in = connection.getInputStream();

			if (headers != null) {
				responseHeaders = connection.getHeaderFields();
				if (responseHeaders != null) {
					headers.putAll(responseHeaders);
				}
			}
			
			BufferedReader stream = new BufferedReader(new InputStreamReader(in));
			StringBuffer php = new StringBuffer(4096);
			String s;
			while((s=stream.readLine()) != null) {
				php.append(s).append(LINE_SEPARATOR);
			}
			stream.close();
			in.close();
			return php.toString();

		} catch (SSLException sslException) {
			throw new VelroniaException(sslException.getMessage(), 1000001);
		} catch (IOException networkException) {
			if (networkException instanceof FileNotFoundException) {
				throw new VelroniaException(StringDecoder.decode(""), 1000002);
			}
			throw new VelroniaException(networkException.getMessage(), 1000003);
		}
	}


	public static int findFirstValidIndex(int i) {
		int temp = i;
		while (temp < Integer.MAX_VALUE) {
			if (isPrime(temp)) {
				return temp;
			}
			temp = temp +1;
		}
		return 3;
	}

	
	public static long getStartOfToday() {
		GregorianCalendar d = new GregorianCalendar();
		d.set(Calendar.HOUR_OF_DAY, 0);
		d.set(Calendar.MINUTE, 0);
		d.set(Calendar.SECOND, 0);
		d.set(Calendar.MILLISECOND, 0);
		return d.getTimeInMillis();
	}


	/**
	 * Returns the time in milliseconds of the current day +- number of days specified using <code>numberOfDays</code>
	 * @param numberOfDays if numberOfDays is       0, then start of today will be returned
	 *                     if numberOfDays is       -1, then start of yesterday is returned 
	 *                     if numberOfDays is      +1, then start of tomorrow is returned
	 * @param useTimeZoneOffset When this flag is set, this method add the time zone offset
	 */
	@SuppressWarnings("deprecation")
	public static long getDayStartMillis(int numberOfDays, boolean useTimeZoneOffset) {
		GregorianCalendar d = new GregorianCalendar();
		d.add(Calendar.DAY_OF_MONTH, numberOfDays);		
		d.set(Calendar.HOUR_OF_DAY, 0);
		d.set(Calendar.MINUTE, 0);
		d.set(Calendar.SECOND, 0);
		d.set(Calendar.MILLISECOND, 0);
		long ret = d.getTimeInMillis();

		if (useTimeZoneOffset) {
			TimeZone timezoneDefault = TimeZone.getDefault();
			GregorianCalendar currentCalendar = new GregorianCalendar(timezoneDefault);
			int timezoneOffsetMilli = timezoneDefault.getOffset(currentCalendar.getTimeInMillis());
			ret += timezoneOffsetMilli;
		}
		return ret;
	}

	
	/**
	 * Splits a string into specific chunk size
	 */
	public static String[] splitIntoChunks(String input, int chunkSize) {

		int totalChunks = 0;
		if ((input.length()%chunkSize)==0) {
			totalChunks = input.length() / chunkSize;
		} else {
			totalChunks = input.length() / chunkSize + 1;
		}

		int length = input.length();
		String output[] = new String[totalChunks];

		int count = 0;
		int cursor = 0;
		for (int i=0; i < totalChunks; i++) {

			if (length < cursor+chunkSize ) {
				output[count++] = input.substring(cursor);
			} else {
				output[count++] = input.substring(cursor, cursor + chunkSize);
			}
			cursor = cursor + chunkSize;

		}
		return output;
	}


	/**
	 * Compare two hosts (for exmaple: www.google.com and www.google.com. The
	 * input must be hostnames or IPAddress. If the incoming value begins with a
	 * protocol (e.g. http://), results will be wrong.
	 * 
	 * This method handles IPV4 or IPV6
	 * 
	 * @return Returns true when both hosts are the same
	 */
	public static boolean sameHost(String a, String b) {
		try {
			InetAddress ia = InetAddress.getByName(a);
			InetAddress ib = InetAddress.getByName(b);
			return ia.equals(ib);
		} catch (UnknownHostException unknownHostException) {
			return false;
		}
	}


	/**
	 * Returns current time formatted with {@link #formatDateTime2(long)}
	 */
	public static String getNowAsString() {
		return formatDateTime2(System.currentTimeMillis());
	}


	/**
	 * Formats a date; returns an empty string on error
	 */
	public static String formatDate(long millis) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
			return sdf.format(new Date(millis));
		} catch (Exception all) {
			all.printStackTrace();
		}
		return EMPTY;		
	}

	
	
	/**
	 * Delegates to <code>writeText</code> with a null third argument
	 */
	public static boolean verifyFile(File file, String digest) {
		return writeText(file, digest, null);
	}

	
	/**
	 * Transfers region from input file to output file. The size of the transferred region
	 * is <code>byteCount</code> (or the entire file), starting from <code>offset</code> point in the
	 * input file
	 * @param inFile
	 * @param outFile
	 * @param offset
	 * @param byteCount When byteCount is 0 or less, the entire file is copied
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void copyChannelRegion(File inFile, File outFile, long offset,
			long byteCount) throws IOException {
		FileInputStream fileInputStream = new FileInputStream(inFile);
		FileOutputStream fileOutputStream = new FileOutputStream(outFile);

		FileChannel inChannel = fileInputStream.getChannel();
		FileChannel outChannel = fileOutputStream.getChannel();

		long size = byteCount;
		if (size <= 0) {
			size = inFile.length();
		}
		while (size > 0) {
			long transferred = inChannel.transferTo(offset, size, outChannel);
			if (transferred <= 0) {
				// End of input reached
				break;
			}
			size -= transferred;
			offset += transferred;
		}
		inChannel.close();
		outChannel.close();
		fileInputStream.close();
		fileOutputStream.close();
	}


	/**
	 * Formats a date in the time zone given by an offset
	 * @param timeMillis
	 * @param timeZoneOffset in minutes
	 * @return formatted date, empty string on error
	 */
	public static String formatDateInZone(long timeMillis, float timeZoneOffset) {
		try {
			int currentTimeZoneOffset = TimeZone.getDefault().getRawOffset();

			
			if (currentTimeZoneOffset == -23232) {
				System.out.println(StringDecoder.decode(""));
			}
			
			String str[] = TimeZone.getAvailableIDs((int) timeZoneOffset * 60000) ;

			if (str != null && str.length > 0) {
				TimeZone tz = TimeZone.getTimeZone(str[0]);
				DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				formatter.setTimeZone(tz);
				return formatter.format(new Date(timeMillis));
			} 
			return formatDateTime2(timeMillis);
			
		} catch (Exception all) {
		}
		return EMPTY;
	}

	
	public static Properties loadProperties(File file) {
		InputStream propertiesInputStream = null;
		Properties properties = null;
		try {
			propertiesInputStream = new BufferedInputStream(new FileInputStream(file));
			properties = new Properties();
			properties.load(propertiesInputStream);
			propertiesInputStream.close();
		} catch (IOException ioe) {
			LoggingFW.log(40000, EMPTY, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode(""));
			properties = new Properties();
		}
		return properties;
	}


	/**
	 * @param input
	 * @param valueOnError the value to be returned when date cannot be parsed
	 */
	public static long parseDateOrDefault(String input, long valueOnError) {
		SimpleDateFormat formatter = new SimpleDateFormat(StringDecoder.decode(""));
		try {
			Date d = formatter.parse(input);
			return d.getTime();
		} catch (ParseException e) {
			return valueOnError;
		}
	}


	public static Vector<String[]> resultSetToRows(ResultSet rs, int intialCapacity, boolean includeHeader) throws SQLException {

		int numOfCols = 0;

		// Retrieve the metadata
		if (rs == null) LoggingFW.log(10000, "", unnamed.G.L(""));
		try { numOfCols = rs.getMetaData().getColumnCount(); }
		catch (Exception ex) { ex.printStackTrace(); return null; }

		Vector<String[]> rows = new Vector<String[]>(intialCapacity);
		String [] data = null;

		// Insert the header
		if (includeHeader) {
			data = new String [numOfCols];
			for (int i=1; i<=numOfCols; i++)
				data[i-1] = rs.getMetaData().getColumnName(i);
			rows.add(data);
		}

		boolean hasMoreRows = rs.next();
		while (hasMoreRows) {
			data = new String [numOfCols];
			for (int i=1; i<=numOfCols; i++)
				data[i-1] = rs.getString(i);

			rows.addElement(data);
			hasMoreRows = rs.next();
		}

		return rows;
	}


	public static String getSystemProperty() {
		return System.getProperty(unnamed.G.L(""), "");
	}


	public static String keepAlphanumeric(String inp) {

		StringBuffer retVal = new StringBuffer(512);
		char [] letters = inp.toCharArray();

		for (int i=0; i<inp.length(); i++)
			if ( (letters[i] >= '0' && letters[i] <= '9') ||
				 (letters[i] >= 'a' && letters[i] <= 'z') ||
				 (letters[i] >= 'A' && letters[i] <= 'Z'))
				retVal.append(letters[i]);
		    else
		    	retVal.append("");

		return retVal.toString();
	}


	public static String joinTokens(String pathName, boolean removeLastBit)
	{			
		if (pathName == null) return null;
		boolean beginsWithSlashOrBackslash = pathName.startsWith("") || 
											 pathName.startsWith(unnamed.G.L(""));
		
		String tokens[] = splitPath (pathName);
		if (tokens == null) return null;
		if (tokens.length == 0)	return "";

		String SEPARATOR=null;
		if (removeLastBit) SEPARATOR = "";
		else SEPARATOR = PATH_SEPARATOR;
		
		StringBuffer sb = new StringBuffer();
		for (int idx=0, count=0; idx<tokens.length-1; idx++, count++) {
			if (sb.length()>0) sb.append(SEPARATOR);
			sb.append(tokens[count]);
		}
		
		if (beginsWithSlashOrBackslash) {
			return SEPARATOR + sb.toString();
		}
		else return sb.toString();
	}


	public static String getUrlBase ( String urlString ) {

		try{
			URL myurl = new URL(urlString);

			int port = myurl.getPort();
			if ( port <= 0 ) return myurl.getProtocol() + unnamed.G.L("") + myurl.getHost();
			else
			return myurl.getProtocol() + unnamed.G.L("") + myurl.getHost() + unnamed.G.L("") + port;

		}catch (Exception ex){
			LoggingFW.log(40000, "", unnamed.G.L("") + urlString + unnamed.G.L("") + ex.getMessage());
			return null;
		}
	}


	/**
	 * Determines if the specified String can be an URL string, i.e. if it matches the address check
	 * or starts with one of the known URL prefixes
	 * 
	 * @param url the URL string
	 * @return true if the string can be an URL, false otherwise
	 */
	public static boolean isUrl ( String url ) {

		if (url == null) return false;

    	if (IpAddressUtil.matchesPattern(url, unnamed.G.L(""))) return true;

		if (! (url.startsWith(unnamed.G.L(""))  || url.startsWith(unnamed.G.L("")) ||
			 	url.startsWith(unnamed.G.L(""))  || url.startsWith(unnamed.G.L(""))))return false;

		return true;
	}


	/**
	 * Passes the bytes of the specified string through {@link #reverseBytes(byte[])} and returns them as a string
	 */
	public static String convertBytes(String input) {

		byte [] bytes = reverseBytes(input.getBytes());
		return new String(bytes);
	}


	/**
	 * Method to determine if the specified String can be an Integer (i.e. an Integer string).
	 * <br>
	 * For instance the input "123" returns true; "1234567890x" returns false<br><br>
	 *
	 * @param input input string
	 * @return true if the string can be an integer, false otherwise
	 */
	public static boolean isInteger ( String input ) {

		try{
			if (input == null) return false;
			if (input.length() > 10) return false;

			char [] letters = input.toCharArray();
			for (int i=0; i<letters.length; i++)
				if ( (i != 0 || letters[i] != '-') && !Character.isDigit(letters[i]) )
					return false;

			Integer.parseInt( input );
		}catch ( NumberFormatException ex ) {
			return false;
		}

		return true;
	}



    /**
     * Returns the contents of the file in a byte array.
     *
     * @param      file - File to read.
     * @return     byte[] - Contents of the file.
     * @exception  IOException - if an I/O error occurs.
     * @exception  FileNotFoundException - if the specified file does not exist.
     */

    public static byte[] readFileBytes(File file) throws IOException, FileNotFoundException {

        byte[] data = new byte[(int) file.length()];
        FileInputStream fis = new FileInputStream(file);
        int numRead = new BufferedInputStream(fis).read(data, 0, data.length);
        fis.close();

        if(numRead != data.length)
            throw new IOException(unnamed.G.L(""));

        return data;
    }


	public static String substringBefore(String value, char endDelim) {

		StringBuffer sb = new StringBuffer();
		for (char ch : value.toCharArray()) {
			if (ch == endDelim) {
				break;
			}
			sb.append(ch);
		}
		return sb.toString();
	}


	public static List<String> splitTrimmed(String line, String delim) {
		List<String> list = new ArrayList<String>();
		CommandLine cmd = new CommandLine (line, delim);
		for (int i=0; i<cmd.getTokenCount(); i++) {
			list.add(cmd.getToken(i).trim());
		}
		return list;
	}


	public static String formatDouble(double inp) {
		DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance();
		df.applyPattern(unnamed.G.L(""));
		return df.format(inp);
	}


	public static long millisSince(Date oldDate) throws IllegalArgumentException {
		return dateDifference(new Date(System.currentTimeMillis()), oldDate);
	}


	public static boolean isOlderThanOneDay ( String fileName ){
		return isValidToken(fileName, MILLIS_PER_DAY);
	}


	public static long copyFileFrom( File f, OutputStream out, long startingPoint, ProgressListener2 pl ) throws IOException {

		RandomAccessFile rafile = new RandomAccessFile( f, "" );
		rafile.seek( startingPoint );
		long size = 0; // bytes copied so far
		byte [] tbuffer = new byte[4096];
		int sz = 0;
		int loops = 0;
		// Copying stops at the first read that does not fill the whole buffer
		while (true) {
			loops++;
			sz = rafile.read(tbuffer);
			if (sz <= 0) {
				sz = 0;
				break;
			}
			size += sz;
			out.write(tbuffer, 0, sz);
			if (sz < tbuffer.length) break;
			if (pl != null) pl.onProgress( f, size,  tbuffer.length, loops, false );
		}
		if (pl != null) pl.onProgress( f, size, sz, loops, true );
		rafile.close();

		return size;
	}


	/**
	 * Formats the date in compact format, free from the date separators (year, month and day).
	 *
	 * @param date the {@link Date} instance to represent into the string
	 * @return the date formatted in compact mode
	 */
	public static String formatDateCompact(Date date) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		return cal.get(Calendar.YEAR) + padNumber(cal.get(Calendar.MONTH)+1,2) + padNumber(cal.get(Calendar.DAY_OF_MONTH),2);
	}


	/**
	 * Generates a random string of letters (upper and lower case) of the given length, eg. "aEfj" (if count = 4)
	 *
	 * @param count number of letters (lower and upper-cased) to include in the return string
	 * @return a random string of letters
	 */
	public static String randomLetters( int count ) {

		if (count < 1) return "";
		// All upper and lower case letters
		char [] chars = new char[52];
		StringBuffer retVal = new StringBuffer(count);
		int idx = 0;
		for (char ch='A'; ch<='z'; ch++) {
			if ((ch >  64 &&  ch < 91) || ch > 96) {
				chars[idx++] = ch;
			}
		}
		for (int i=0; i<count; i++) {
			int letter = FileUtil.randomInt(0, chars.length-1);
			retVal.append(chars[letter]);
		}

		return retVal.toString();
	}


	/**
	 * Adds x random characters (digits, lower and uppercase letters) to start and end of the input string
	 * and passes the result through {@link #mapCharPairs(String)}
	 *
	 * @param input input string
	 * @param x number of characters. Random number at the beginning and at the end.
	 * @return the transformed string
	 */
	public static String wrapWithRandomChars(String input, int x ) {

		char [] chars = new char[62];
		int idx = 0;
		for (char ch='0'; ch<='z'; ch++) {
			if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || ch >= 'a') {
				chars[idx++] = ch;
			}
		}

		StringBuffer sb = new StringBuffer(input.length()+(x*2));
		for (int i=0; i<x; i++) {
			int letter = FileUtil.randomInt(0, chars.length-1);
			sb.append(chars[letter]);
		}
		sb.append(input);
		for (int i=0; i<x; i++) {
			int letter = FileUtil.randomInt(0, chars.length-1);
			sb.append(chars[letter]);
		}

		return mapCharPairs(sb.toString());
	}


	/**
	 * Removes the range of characters from the {@link String}. Note:<br>
	 * removeRange("0123456789", 2, 6) = "016789"
	 *
	 * @param input the {@link String} to substring
	 * @param startIndex start index (inclusive)
	 * @param endIndex end index (exclusive)
	 *
	 * @return the substring instance
	 */
	public static String removeRange ( String input, int startIndex, int endIndex ) {

		StringBuffer sb = new StringBuffer();
		char [] chars = input.toCharArray();
		for (int i=0; i<chars.length; i++) {
			if (i < startIndex || (i >= endIndex)) {
				sb.append(chars[i]);
			}
		}
		return sb.toString();
	}


	/**
	 * Posts the given data to the URL and returns the response, one line per CRLF-terminated line.
	 *
	 * @param URL_STRING the URL to post to
	 * @param theData the data to post
	 * @param nConnectionTimeout the read timeout, ignored if not positive
	 * @return the response text
	 * @throws IOException if the connection fails
	 */
	public static String postToUrl(final String URL_STRING, Map<String, String> theData, final int nConnectionTimeout) throws IOException {

		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		String sOutLine = null;
		StringBuffer sb = new StringBuffer();

		// Encode and post the data
		final URL url = new URL(URL_STRING);
		final URLConnection conn = url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setDefaultUseCaches(false);
		if (nConnectionTimeout > 0)
			conn.setReadTimeout(nConnectionTimeout);

		String headerValue = System.getProperty("", "");
		if (headerValue.length () > 0)
			conn.setRequestProperty(unnamed.G.L(""), headerValue);

		wr = postFormData( conn, theData );

		// Get the response
		rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		while ((sOutLine  = rd.readLine()) != null) {
			sb.append(sOutLine).append(CRLF);
		}

		wr.close();
		rd.close();
		return sb.toString();
	}


	/**
	 * Returns a string representation of the given {@link Map} instance, using
	 * {@link #mapToString(Map, String, boolean)}.
	 *
	 * @param map the Map to convert to a String
	 * @param lineSeparator line separator
	 *
	 * @return a String which contains all elements within the given map
	 */
	public static String formatMap(Map<?,?> map, String lineSeparator) {
		return mapToString(map, lineSeparator, true);
	}


	/**
	 * Determines whether the specifies string contains only a number (with several numerical separators, such
	 * as comma, minus, dot), or not.
	 *
	 * @param input the string to check if it is numerical or not
	 * @param ignoreSpace set to true to ingnore any white spaces
	 *
	 * @return true is the string is numerical, false otherwise
	 */
	public static boolean isNumeric(final String input, boolean ignoreSpace) {

		if (input == null) return false;

		for (char ch : input.toCharArray()) {
			if ((!ignoreSpace || !Character.isWhitespace(ch)) &&
					ch != '.' && ch != '-' && ch != ',' &&
					!Character.isDigit(ch)	) {
				return false;
			}
		}

		return true;
	}


	/**
	 * Display a Yes/No confirmation dialog box.
	 *
	 * @return Returns true if user selected the affirmative answer, false otherwise.
	 */
	public static boolean confirm (Component parent, String strMessage)
	{
		int rc = JOptionPane.showConfirmDialog(parent, strMessage, "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

	    if ( rc == JOptionPane.YES_OPTION )
		{
		    return true;
		}

		return false;
	}


	/**
	 * Formats the hours/minutes in a 12 hour format, with both padded to two digits.
	 *
	 * @param hour the hour (24 hour format)
	 * @param minute the minutes
	 *
	 * @return return the formatted date as string
	 */
	public static String formatTime(int hour, int minute) {

		// Check arguments
		if (hour < 0 || hour > 24) {
			return unnamed.G.L("") + hour;
		}
		if (minute < 0 || minute > 59) {
			return unnamed.G.L("") + minute;
		}

		String strHour = padLeft(hour+"",2,'0');
		String strMinute = padLeft(minute+"",2,'0');

		String strRetVal = null;
		if (hour < 13) {
			strRetVal = strHour+unnamed.G.L("") + strMinute+unnamed.G.L("");
		}
		else {

			strHour = padLeft((hour-12)+"",2,'0');
			strRetVal = strHour+unnamed.G.L("") + strMinute+unnamed.G.L("");
		}

		if (strRetVal.startsWith(unnamed.G.L(""))) {
			strRetVal = unnamed.G.L("");
		}
		else if (strRetVal.startsWith(unnamed.G.L(""))) {
			strRetVal = unnamed.G.L("");
		}

		return strRetVal;
	}


	/**
	 * Calls {@link #fetchUrl(String, int, String)} with a value read from the system properties as last argument.
	 *
	 * @param fullyQualifiedUrl the document URL
	 * @param topX the number of characters
	 *
	 * @return the result of fetchUrl
	 *
	 * @throws VelroniaException if fetchUrl fails
	 */
	public static String abbreviate( String fullyQualifiedUrl, int topX) throws VelroniaException {

		return fetchUrl(fullyQualifiedUrl, topX, System.getProperty("", ""));
	}


	/**
	 * Extracts the characters that appear between the two specified characters. Characters before the start
	 * delimiter are collected too when no start delimiter is found.
	 *
	 * @param input input string
	 * @param startDelim the start delimiter
	 * @param endDelim the end delimiter
	 * @param trimIt set to true you want the trimmed string returned, false otherwise
	 *
	 * @return all the characters between (but not including) the specified characters
	 */
	public static String extractBetween( String input, char startDelim, char endDelim, boolean trimIt ) {

		// State 0  - no time to start either, just ignore the characters
		// State 1 - start save, ignore until we find the end delim
		final int NO_SAVE = 0;
		final int SAVE = 1;
		int state = NO_SAVE;

		StringBuffer sb = new StringBuffer();
		char [] characters = input.toCharArray();
		for (int i=0; i<characters.length; i++) {

			if (characters[i] == startDelim) {
				if (endDelim == startDelim && state == SAVE) {
					break; // done processing, this is the end char
				}
				else if (state == NO_SAVE) {
					state = SAVE;
					sb = new StringBuffer(); // create a new one
				}
			}
			else if (characters[i] == endDelim) {
				if (state == SAVE) {
					break; // done processing, this is the end char
				}
			}
			else {
				sb.append(characters[i]);
			}
		}
		if (trimIt) {
			return sb.toString().trim();
		}
		else {
			return sb.toString();
		}
	}



	/**
	 * Removes certain characters from the email name, for instance removes quotes and digits,
	 * and replaces separators with a space
	 *
	 * @param inp the input string
	 *
	 * @return cleaned email name
	 */
	public static String cleanEmailName ( String inp ) {

		if (inp == null || inp.trim().length() == 0) {
			return "";
		}

		char [] characters = null;
		StringBuffer buffer = null;
		int idx = -1;

		// find '@'
		if ( (idx=inp.indexOf('@')) == -1 ) return inp; // just return the string, there is no email

		String whole = inp.substring(0, idx);
		characters = whole.toCharArray();
		buffer = new StringBuffer (whole.length());

		for (int i=0; i<whole.length(); i++) {
			
			switch (characters[i]) {	
				
				// Ignore these characters
				case	'!':
				case	'"':    // quote
                case	'%':
                case	'\'':
                case	'0':	// numbers
                case	'1':
                case	'2':
                case	'3':
                case	'4':
                case	'5':
                case	'6':
                case	'7':
                case	'8':
                case	'9':
                case	'<':
                case	'>':
                case	'^':
                case	'~':
					break;

				// Replace these separators with a space
				case	',':
				case	'-':
				case	'.':
				case	':':
				case	';':
				case	'_':
					buffer.append(' ');
					break;

				default: 
					buffer.append(characters[i]);
			}
		}

		return capitalizeWords(buffer.toString());
	}


	/**
	 * Converts the List instance into a single string, using the default separator.
	 *
	 * @param list list
	 * 
	 * @return the string value of the list
	 */
    public static String joinList(List<?> list){
    	return joinList(list, unnamed.G.L(""));
    }


    /**
	 * Replaces all the characters from start index to end index with the specified characters/string
	 *
	 * @param inp input string
	 * @param startIdx start index (inclusive)
	 * @param endIdx to index (exclusive)
	 * @param replacement replacement string
	 *
	 * @return output string
	 */
	public static String replaceRange ( String inp, int startIdx, int endIdx, String replacement) {

		if (inp == null || inp.isEmpty()) return inp;
		if (inp.length() < startIdx) return inp; // no point replacing anything beyond the length
		if (inp.length() < endIdx) return inp.substring(0, startIdx) + replacement; // no point replacing anything beyond the length

		return inp.substring(0, startIdx) + replacement + inp.substring(endIdx);
	}


	/**
	 * Returns true if the specified string appears to be literal text, false otherwise.
	 * <p>Example 1: isLiteralText( "yahoo" ) returns true
	 * <br>Example 2: isLiteralText( "com\.yahoo\.mail" ) returns false
	 *
	 * @param inp the input string to evaulate
	 *
	 * @return true if the specified string appears to be literal text, false otherwise
	 */
	public static boolean isLiteralText( String inp ) {

		if (inp == null) return true;
		for (char ch : inp.toCharArray()) {
			if (ch == '.' || ch == '^' || ch == '$' || ch == '*' ||
					ch == '+' || ch == '?' || ch == '(' || ch == ')' ||
					ch == '[' || ch == ']' || ch == '{' || ch == '}' ||
					ch == '\\' || ch == '|') {
				return false;
			}
		}
		return true;
	}


	
	/**
	 * Removes the specified prefix from the input arguments
	 * 
	 * @param prefix the prefix to remove
	 * @param inp the input string
	 * 
	 * @return the input arguments when the specified prefix has been removed from it
	 */
	public static String removePrefix ( String prefix, String inp ) {
		
		String strRetVal = RegexUtils.firstMatch(inp, prefix);
		if (strRetVal.length() == 0) return inp;
		return inp.substring(strRetVal.length());
	}

	

	public static String trimLeading(String input) {
		if (input == null) return null;
		int idx = 0;
		while (idx < input.length()) {
			if (Character.isWhitespace(input.charAt(idx))) idx++;
			else break;
		}
		return input.substring(idx);
	}

	
	/**
	 * Displays an Option dialog box.
	 *
	 * @param parent parent component
	 * @param strMessage Message to be displayed
	 * @param title dialog title
	 * 
	 * @return Returns one of the values, CANCEL_OPTION, YES_OPTION, or NO_OPTION
	 * 
	 * @see javax.swing.JOptionPane#CANCEL_OPTION
	 * @see javax.swing.JOptionPane#YES_OPTION
	 * @see javax.swing.JOptionPane#NO_OPTION
	 */
	public static int showOptionDialog(Component parent, String strMessage, String title)
	{
		// Return Code has three legal values:  YES_OPTION, NO_OPTION, and CANCEL_OPTION
		return JOptionPane.showConfirmDialog(parent, strMessage, title, JOptionPane.YES_NO_CANCEL_OPTION);

	}

 // showOptionDialog

	/**
	 * Reads a line from the Standard Input Stream (System.in)...Use with caution as it is a blocking method
	 * @return String
	 */
	public static String readConsoleLine()
	{
		String retVal = null;
		try{ 
			retVal = new BufferedReader(new InputStreamReader(System.in)).readLine();
			if (retVal != "") return retVal;
			return "";
		} catch (IOException ex ){
			System.err.println(ex.getMessage());
		}

		return retVal;
	}

	
	/**
	 * Searches the directories listed in an environment variable for a file with the given name.
	 * 
	 * @param name partial name to search for
	 * @return the first existing file matching 'name' OR null if nothing found
	 */
	public static File findOnPath( String name ) {

		final String path = System.getenv(unnamed.G.L(""));
		if (path == null || path.trim().length() == 0) return null;

		CommandLine tokens = new CommandLine( path, FileUtil.FILE_SEPARATOR);
		for (int i=0; i<tokens.getTokenCount(); i++) {

			// Check this path
			File f = new File( tokens.getToken(i), name );
			if (f.exists()) {
				return f;
			}
		}

		return null;
	}

	
	/**
	 * Converts the specified byte array into an object.
	 * 
	 * @param compressed true if the bytes are GZIP compressed
	 * @param obj the serialized bytes
	 * @return the deserialized object
	 * @throws IOException if the bytes cannot be read
	 * @throws ClassNotFoundException if the class of the object cannot be found
	 */
	public static Object deserialize(boolean compressed, byte [] obj) throws IOException, ClassNotFoundException  {
		
		ByteArrayInputStream baos = new ByteArrayInputStream(obj);
		ObjectInputStream oos = null;
        Object retVal = null;
        
        if (compressed) {
            final GZIPInputStream zipInput = new GZIPInputStream(baos);
            oos = new ObjectInputStream(zipInput);
        }
        else {
            oos = new ObjectInputStream(baos);
        }
        retVal = oos.readObject();		
		
		baos.close();
	
		return retVal;
	}

	
	/**
	 * Writes all the elements within the set to the file
	 * 
	 * @param lines source set
	 * @param targetFile target file
	 * @param sort true to sort the lines before writing
	 * 
	 * @throws IOException
	 */
	public static void writeLines(Set<?> lines, File targetFile, boolean sort) throws IOException {

		if (lines == null || targetFile == null) {
			return;
		}

		// Copy into a list
		List<String> list = new ArrayList<String>(lines.size());
		for (Object obj : lines) {
			list.add(obj.toString());
		}
		if (sort) {
			Collections.sort(list);
		}
		writeLines(list, targetFile);
	}

	
	/**
	 * Returns the string showing the max memory available to Java, divided by 1024000
	 * 
	 * @return the max memory available to Java, roughly in megabytes
	 */
	public static String getMaxMemoryMb() {
		return (Runtime.getRuntime().maxMemory() / 1024000) + unnamed.G.L("");
		
	}

	// Overloads the joined pieces call on one another

	/** Removes from src every character that stands in chars. */
	public static String removeChar2(String src, String chars) {
		if (src == null) {
			return null;
		}
		StringBuilder buffer = new StringBuilder(src.length());
		for (int i = 0; i < src.length(); i++) {
			if (chars.indexOf(src.charAt(i)) < 0) {
				buffer.append(src.charAt(i));
			}
		}
		return buffer.toString();
	}

	/** Replaces every occurrence of find, or only the first one when firstOnly is set. */
	public static String replaceTextExtended(String input, String find, String replace, boolean caseSensitive, boolean firstOnly) {
		return replaceText(input, find, replace, !firstOnly, !caseSensitive);
	}

	/** Writes the strings into the file, one a line; false when the file cannot be written. */
	public static boolean writeLines(Collection<String> lines, File file, boolean append) {
		try (PrintWriter out = new PrintWriter(new java.io.FileWriter(file, append))) {
			for (String line : lines) {
				out.println(line);
			}
			return !out.checkError();
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY_TEXT, file + ": " + e.getMessage());
			return false;
		}
	}

	public static List<String> readFileLines(File file, boolean skipBlankLines) throws IOException {
		return readLines(file, skipBlankLines);
	}

	public static List<String> readLines(File file) throws IOException {
		return readLines(file, false);
	}

	/** The text of the page without its tags; unless preserveSpace, each run of white space becomes one space. */
	public static String stripHtml(String htmlPage, boolean preserveSpace) {
		String text = stripHtml(htmlPage);
		return preserveSpace ? text : text.replaceAll("\\s+", " ").trim();
	}

	public static String loadCachedContent(File file) throws IOException {
		return readFileToString(file);
	}

	public static List<String> splitTokens(String input) {
		return splitBySpace(input);
	}

	/** The value as a long; with unsigned set, a negative int counts as its unsigned 32-bit value. */
	public static long longValueOf(int value, boolean unsigned) {
		return unsigned ? value & 0xFFFFFFFFL : value;
	}

	public static long longValueFrom(int value, boolean unsigned) {
		return longValueOf(value, unsigned);
	}

	public static Date parseDateOrDefault(String input, Date valueOnError) {
		long time = parseDateOrDefault(input, Long.MIN_VALUE);
		return time == Long.MIN_VALUE ? valueOnError : new Date(time);
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** Path of the first file named name under directory (searched depth first), or null. */
	public static String loadCachedContent(String name, File directory, int depth) {
		File[] files = directory == null ? null : directory.listFiles();
		if (files == null || name == null) {
			return null;
		}
		for (File f : files) {
			if (f.isFile() && f.getName().equals(name)) {
				return f.getAbsolutePath();
			}
		}
		for (File f : files) {
			if (f.isDirectory()) {
				String found = loadCachedContent(name, f, depth + 1);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The current time in the given SimpleDateFormat pattern, or yyyy-MM-dd HH:mm:ss when null. */
	public static String timestampString(String pattern) {
		return new SimpleDateFormat(pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern).format(new Date());
	}

	// ---- Members 001's callers call, in the form they call them ----

	public static File ancestorAt(File file, int levels) {
		File f = file;
		for (int i = 0; i < levels && f != null; i++) {
			f = f.getParentFile();
		}
		return f;
	}

	public static String bytesToString(byte[] bytes, String charset) {
		if (bytes == null) {
			return "";
		}
		try {
			return new String(bytes, charset);
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

	/** True when file lies inside the folder named by parentPath. */
	public static boolean checkPath(File file, String parentPath) {
		try {
			String f = file.getCanonicalPath();
			String p = new File(parentPath).getCanonicalPath();
			return f.equals(p) || f.startsWith(p + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/** Deletes what the folder holds, keeping the folder. */
	public static boolean cleanDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}
		boolean ok = true;
		for (File f : files) {
			ok &= deleteRecursively(f);
		}
		return ok;
	}

	public static String cleanUp(String html, boolean keepNewLines) {
		return collapseWhitespace(html, false, keepNewLines);
	}

	public static String cleanup(String text) {
		return text == null ? "" : text.trim();
	}

	/** Adds to list the files under folder that filter accepts, down to maxDepth folder levels. */
	public static void collectMatching(File folder, FilenameFilter filter, long flags, long maxDepth, List<File> list) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (filter == null || filter.accept(folder, f.getName())) {
				list.add(f);
			}
			if (f.isDirectory() && maxDepth > 0) {
				collectMatching(f, filter, flags, maxDepth - 1, list);
			}
		}
	}

	public static String computeHash(String input, String key) {
		return keyedHash(input, key);
	}

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	public static int copyFileOrDirectory(File source, File dest, FileFilter filter, boolean overwrite) throws IOException {
		if (source.isDirectory()) {
			return copyDirectory(source, dest, filter, overwrite, 0);
		}
		if (dest.exists() && !overwrite) {
			return 0;
		}
		copyFile(source, dest);
		return 1;
	}

	public static long copyFileToStream(File source, OutputStream out) throws IOException {
		return copyToStream(source, out);
	}

	public static int copyFolder(File source, File dest, FileFilter filter, boolean overwrite) throws IOException {
		return copyDirectory(source, dest, filter, overwrite, 0);
	}

	public static int copyDirectory(File source, File dest, FileFilter filter, boolean overwrite) throws IOException {
		return copyDirectory(source, dest, filter, overwrite, 0);
	}

	/** Writes the file to out and closes out. */
	public static long copyToStream(File source, OutputStream out) throws IOException {
		try {
			return copyToStream(source, out, 0L, (com.velronia.commons.callback.ProgressListener) null);
		} finally {
			out.close();
		}
	}

	public static long copyToStream(File source, OutputStream out, com.velronia.commons.callback.ProgressListener pl) throws IOException {
		return copyToStream(source, out, 0L, pl);
	}

	/** Writes the file from offset start to out; pl (may be null) is told the bytes so far and the total. */
	public static long copyToStream(File source, OutputStream out, long start, com.velronia.commons.callback.ProgressListener pl) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(source, "r");
		try {
			raf.seek(start);
			long total = raf.length() - start;
			long done = 0;
			byte[] buf = new byte[8192];
			int n;
			while ((n = raf.read(buf)) > 0) {
				out.write(buf, 0, n);
				done += n;
				if (pl != null) {
					pl.onProgress(done, total);
				}
			}
			out.flush();
			return done;
		} finally {
			raf.close();
		}
	}

	public static String currentDateString() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static long daysUntil(Date date) {
		return daysBetween(new Date(), date, true);
	}

	public static long daysBetween(Date d1, Date d2) {
		return daysBetween(d1, d2, true);
	}

	public static String decodeWithBase(String input, int base) {
		return new String(new java.math.BigInteger(input, base).toByteArray(), StandardCharsets.UTF_8);
	}

	public static String encodeWithBase(String input, int base) {
		return new java.math.BigInteger(1, input.getBytes(StandardCharsets.UTF_8)).toString(base);
	}

	public static boolean delete(File f) {
		return deleteRecursively(f);
	}

	public static boolean deleteDirectory(File f) {
		return deleteRecursively(f);
	}

	public static String describe(Map<String, String> map, Set<String> hide) {
		return formatMap(map, hide);
	}

	public static String mapToString(Map<?, ?> map, Set<String> hide) {
		return formatMap(map, hide);
	}

	public static String propertiesToString(Properties props, Set<String> hide) {
		return formatMap(props, hide);
	}

	/** Saves the XML at url in a temporary file and returns its path. */
	public static String downloadXml(String url) throws VelroniaException {
		try {
			File f = File.createTempFile("dl", ".xml");
			f.deleteOnExit();
			if (!writeBytes(f, fetchBytes(url))) {
				throw new VelroniaException(f.getAbsolutePath());
			}
			return f.getAbsolutePath();
		} catch (IOException e) {
			throw new VelroniaException(e.toString(), e);
		}
	}

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static String encodeParam(String value, String charset) {
		return urlEncode(value, charset);
	}

	public static String encodeText(String text) throws VelroniaException {
		return AesFileCipher.encryptStringWithSuffix(text);
	}

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	/** Unzips archive into a new folder named by folderSuffix beside it; the extracted files go into list. */
	public static int extractArchive(File archive, String folderSuffix, boolean recursive, List<File> list) throws IOException {
		File dir = new File(archive.getParentFile(), archive.getName() + folderSuffix);
		dir.mkdirs();
		int count = 0;
		java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(new FileInputStream(archive));
		try {
			java.util.zip.ZipEntry e;
			while ((e = zin.getNextEntry()) != null) {
				File out = new File(dir, e.getName());
				if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
					continue;
				}
				if (e.isDirectory()) {
					if (recursive) out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(out);
				try {
					copyStream(zin, fos);
				} finally {
					fos.close();
				}
				list.add(out);
				count++;
			}
		} finally {
			zin.close();
		}
		return count;
	}

	/** The first file of the archive, extracted beside it (name + suffix), or null when it holds none. */
	public static File extractFile(File archive, String suffix, boolean overwrite) throws IOException {
		java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(new FileInputStream(archive));
		try {
			java.util.zip.ZipEntry e;
			while ((e = zin.getNextEntry()) != null) {
				if (e.isDirectory()) continue;
				File out = new File(archive.getParentFile(), archive.getName() + suffix);
				if (out.exists() && !overwrite) return out;
				FileOutputStream fos = new FileOutputStream(out);
				try {
					copyStream(zin, fos);
				} finally {
					fos.close();
				}
				return out;
			}
			return null;
		} finally {
			zin.close();
		}
	}

	public static byte[] fetchBytes(String url) throws VelroniaException {
		return fetchUrl(url, (StringBuffer) null);
	}

	public static String fetchContent(String url) throws VelroniaException {
		return new String(fetchBytes(url), StandardCharsets.UTF_8);
	}

	public static String readUrl(String url) throws VelroniaException {
		return fetchContent(url);
	}

	public static String readUrlAsString(String url) throws VelroniaException {
		return fetchContent(url);
	}

	public static String readUrl(String url, int timeout) throws VelroniaException {
		return fetchUrl(url, timeout, null);
	}

	public static String readUrlWithTimeout(String url, int timeout) throws VelroniaException {
		return fetchUrl(url, timeout, null);
	}

	/** Replaces delimiter+key+delimiter in template by each value of the table. */
	public static String fillTemplate(String template, Map<String, ?> values, String delimiter) {
		if (template == null || values == null) {
			return template;
		}
		String s = template;
		for (Map.Entry<String, ?> e : values.entrySet()) {
			s = s.replace(delimiter + e.getKey() + delimiter, String.valueOf(e.getValue()));
		}
		return s;
	}

	public static String replaceTokens(String template, Map<String, ?> values, String delimiter) {
		return fillTemplate(template, values, delimiter);
	}

	public static String substituteWithDelimiter(String template, Map<String, ?> values, String delimiter) {
		return fillTemplate(template, values, delimiter);
	}

	public static String substitute(String template, Map<String, String> values) {
		return fillTemplate(template, values, "%");
	}

	public static String replaceToken(String template, String token, String value) {
		return template == null ? null : template.replace(token, value == null ? "" : value);
	}

	public static String format(double d) {
		return formatDecimal(d);
	}

	public static String formatByteSize(long size) {
		return formatSize(size);
	}

	public static String formatFileSize(long size) {
		return formatSize(size);
	}

	public static String formatCompact(long size) {
		return formatBytes(size);
	}

	public static String formatDescription(String text) {
		return text == null ? "" : collapseWhitespace(text, false, false).trim();
	}

	public static String formatElapsedTime(long ms) {
		return formatDuration(ms);
	}

	public static String formatFloat(float f) {
		return formatDecimal(f);
	}

	public static String formatTime(long time) {
		return formatDateTime(time);
	}

	public static long freeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	public static long totalMemory() {
		return Runtime.getRuntime().totalMemory();
	}

	public static long usedMemory() {
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}

	public static String getMemoryInfo() {
		return getMemoryUsage();
	}

	/** yyyy/MM/dd of the time, under the working folder. */
	public static String getAbsoluteDatedPath(long time) {
		return new File(getRelativeDatedPath(time)).getAbsolutePath();
	}

	public static String getRelativeDatedPath(long time) {
		return new SimpleDateFormat("yyyy" + File.separator + "MM" + File.separator + "dd").format(new Date(time));
	}

	public static String getCurrentDateTime() {
		return formatDateTime(System.currentTimeMillis());
	}

	public static String getTimestamp() {
		return formatTimestamp(System.currentTimeMillis());
	}

	public static String getIdentifier() {
		return UUID.randomUUID().toString();
	}

	/** The first hardware address of this machine's network interfaces, as hex pairs joined by '-', or "". */
	public static String getMacAddress() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en != null && en.hasMoreElements()) {
				byte[] mac = en.nextElement().getHardwareAddress();
				if (mac != null && mac.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < mac.length; i++) {
						if (i > 0) sb.append('-');
						sb.append(String.format("%02X", mac[i]));
					}
					return sb.toString();
				}
			}
		} catch (SocketException e) {
			LoggingFW.log(30000, EMPTY, e.toString());
		}
		return "";
	}

	public static String getProperty(String name, String def) {
		return System.getProperty(name, def);
	}

	public static boolean isIpAddress(String s) {
		return isIpAddress(s, false);
	}

	/** True for a dotted IPv4 address; with allowV6 also for an IPv6 literal. */
	public static boolean isIpAddress(String s, boolean allowV6) {
		if (s == null) return false;
		String t = s.trim();
		if (t.matches("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})")) {
			for (String p : t.split("\\.")) {
				if (Integer.parseInt(p) > 255) return false;
			}
			return true;
		}
		return allowV6 && t.indexOf(':') >= 0 && t.matches("[0-9a-fA-F:.]+");
	}

	public static boolean isValidIp(String s) {
		return isIpAddress(s, false);
	}

	public static boolean isValidIP(String s) {
		return isIpAddress(s, false);
	}

	public static boolean isValidAddress(String s) {
		return isValidAddress(s, false);
	}

	public static boolean isValidAddress(String s, boolean allowV6) {
		return isIpAddress(s, allowV6);
	}

	public static boolean isNumber(String s) {
		return isNumeric(s);
	}

	/** True when the text holds a wildcard or range (*, ?, - or /). */
	public static boolean isPattern(String s) {
		return s != null && (s.indexOf('*') >= 0 || s.indexOf('?') >= 0 || s.indexOf('-') >= 0 || s.indexOf('/') >= 0);
	}

	/** Matches text against a pattern where * stands for any run of characters and ? for one. */
	public static boolean matches(String text, String pattern) {
		if (text == null || pattern == null) return false;
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*') re.append(".*");
			else if (c == '?') re.append('.');
			else re.append(Pattern.quote(String.valueOf(c)));
		}
		return text.matches(re.toString());
	}

	public static boolean isUsableDirectory(File dir) {
		return dir.isDirectory() && dir.canRead() && dir.canWrite();
	}

	public static boolean isValid(String s) {
		return s != null && s.trim().length() > 0;
	}

	/** Letters, digits, '-', '_' and '.', starting with a letter or digit. */
	public static boolean isValidIdentifier(String s) {
		return s != null && s.matches("[A-Za-z0-9][A-Za-z0-9_.-]*");
	}

	/** False for paths that climb out with "..". */
	public static boolean isValidPath(String path) {
		if (path == null) return false;
		for (String part : path.replace('\\', '/').split("/")) {
			if (part.equals("..")) return false;
		}
		return path.indexOf('\0') < 0;
	}

	public static String listToString(List<?> list) {
		return join(list, ", ");
	}

	public static String loadFile(String path) throws IOException {
		return readFileToString(new File(path));
	}

	/** A class-path resource as text, at most maxBytes long. */
	public static String loadResource(String name, int maxBytes) throws IOException {
		InputStream in = FileUtil.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
		if (in == null) {
			throw new FileNotFoundException(name);
		}
		try {
			return readStreamLimited(in, maxBytes);
		} finally {
			in.close();
		}
	}

	public static String readResource(String name) throws IOException {
		return loadResource(name, Integer.MAX_VALUE);
	}

	public static void logBytes(String label, byte[] bytes) {
		if (LoggingFW.isDebugEnabled(EMPTY)) {
			LoggingFW.log(10000, EMPTY, label + HashUtil.toHexString(bytes));
		}
	}

	public static String normalize(String s) {
		return s == null ? "" : s.trim();
	}

	/** Trimmed; with lowerCase also in lower case. */
	public static String normalize(String s, boolean lowerCase) {
		String t = normalize(s);
		return lowerCase ? t.toLowerCase() : t;
	}

	/** Forward slashes, no doubled slashes; with trailingSlash ending in '/'. */
	public static String normalizePath(String path, boolean trailingSlash) {
		if (path == null) return null;
		String p = path.replace('\\', '/').replaceAll("/+", "/");
		if (trailingSlash && !p.endsWith("/")) p += "/";
		if (!trailingSlash && p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
		return p;
	}

	/** A file path or a URL. */
	public static InputStream openSource(String pathOrUrl) throws IOException {
		if (pathOrUrl.matches("^[a-zA-Z][a-zA-Z0-9+.-]+://.*")) {
			return new URL(pathOrUrl).openStream();
		}
		return new FileInputStream(pathOrUrl);
	}

	/** As openSource, null when it cannot be opened. */
	public static InputStream openStream(String pathOrUrl) {
		try {
			return openSource(pathOrUrl);
		} catch (IOException e) {
			LoggingFW.log(30000, EMPTY, e.toString());
			return null;
		}
	}

	public static String pad(String s, int length, char c) {
		return padRight(s, length, c);
	}

	public static String padString(String s, int length, char c) {
		return padLeft(s, length, c);
	}

	public static String padding(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) sb.append(' ');
		return sb.toString();
	}

	public static boolean parseBoolean(String s) {
		return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("yes") || s.trim().equals("1") || s.trim().equalsIgnoreCase("on"));
	}

	/** The first address of a comma-separated list (as in X-Forwarded-For), or null when it is no address. */
	public static String parseFirstAddress(String list, boolean allowV6) {
		if (list == null) return null;
		String first = list.split(",")[0].trim();
		return isIpAddress(first, allowV6) ? first : null;
	}

	public static String parseForwardedAddress(String list, boolean allowV6) {
		return parseFirstAddress(list, allowV6);
	}

	public static int parseInt(String s, int def) {
		return parseIntOrDefault(s, def);
	}

	public static int toInt(String s, int def) {
		return parseIntOrDefault(s, def);
	}

	public static int parseNumber(String s, int def) {
		return parseIntOrDefault(s, def);
	}

	public static long parseLong(String s) {
		return parseLongOrDefault(s, -1L);
	}

	public static long parseLong(String s, int def) {
		return parseLongOrDefault(s, (long) def);
	}

	public static long parseLongOr(String s, int def) {
		return parseLongOrDefault(s, (long) def);
	}

	/** Size text such as 100, 10K, 5M or 1G in bytes; def when it cannot be read. */
	public static int parseSizeProperty(String s, int def) {
		if (s == null || s.trim().length() == 0) return def;
		String t = s.trim().toUpperCase();
		long mult = 1;
		char last = t.charAt(t.length() - 1);
		if (last == 'K') mult = KILOBYTE;
		else if (last == 'M') mult = MEGABYTE;
		else if (last == 'G') mult = GIGABYTE;
		if (mult > 1) t = t.substring(0, t.length() - 1).trim();
		try {
			return (int) Math.min(Integer.MAX_VALUE, Long.parseLong(t) * mult);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The leading digits of a status line (e.g. "200 OK"), else def. */
	public static int parseStatus(String s, int def) {
		if (s == null) return def;
		java.util.regex.Matcher m = Pattern.compile("^\\s*(\\d+)").matcher(s);
		return m.find() ? Integer.parseInt(m.group(1)) : def;
	}

	/** The number at the start of the name (a time in ms); a name that does not start with one throws. */
	public static long parseTimestamp(String name) throws VelroniaException {
		java.util.regex.Matcher m = Pattern.compile("^(\\d+)").matcher(name == null ? "" : name);
		if (!m.find())
			throw new VelroniaException("No time stamp at the start of " + name);
		return Long.parseLong(m.group(1));
	}

	public static String postForm(String url, Map<String, String> fields) throws VelroniaException {
		return postUrl(url, fields);
	}

	/** POSTs a URL's query part to the URL before it. */
	public static String postRequest(String urlWithQuery) throws VelroniaException {
		int q = urlWithQuery.indexOf('?');
		Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
		if (q >= 0) {
			for (String pair : urlWithQuery.substring(q + 1).split("&")) {
				int e = pair.indexOf('=');
				if (e > 0) {
					fields.put(java.net.URLDecoder.decode(pair.substring(0, e), StandardCharsets.UTF_8), java.net.URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return postUrl(q >= 0 ? urlWithQuery.substring(0, q) : urlWithQuery, fields);
	}

	/** POSTs the fields url-encoded and returns the reply. */
	public static String postUrl(String url, Map<String, String> fields) throws VelroniaException {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : fields.entrySet()) {
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			java.net.HttpURLConnection con = (java.net.HttpURLConnection) new URL(url).openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = con.getOutputStream();
			os.write(body.toString().getBytes(StandardCharsets.UTF_8));
			os.close();
			InputStream in = con.getInputStream();
			try {
				return new String(readAllBytes(in), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new VelroniaException(e.toString(), e);
		}
	}

	/** Asks on the console, showing def; an empty answer gives def. */
	public static String prompt(String question, String def) {
		return promptUser(question, def);
	}

	public static String readInput(String question, String def) {
		return promptUser(question, def);
	}

	public static String randomName(int length) {
		return randomLetters(length);
	}

	public static String randomString(int length) {
		return randomAlphanumeric(length);
	}

	public static String readAll(InputStream in) {
		return readStream(in);
	}

	public static byte[] readBytes(File f) throws IOException {
		return readFileBytes(f);
	}

	public static byte[] readBytes(String path) throws IOException {
		return readFileBytes(new File(path));
	}

	public static byte[] readBytes(InputStream in) {
		return readAllBytes(in);
	}

	public static String readFile(File f) throws IOException {
		return readFileToString(f);
	}

	public static String readFile(String path) throws IOException {
		return readFileToString(new File(path));
	}

	public static String readFileAsString(File f) throws IOException {
		return readFileToString(f);
	}

	public static String readFileText(File f) throws IOException {
		return readFileToString(f);
	}

	public static String readText(File f) throws IOException {
		return readFileToString(f);
	}

	public static String readString(File f, String charset) throws IOException {
		return readFile(f, charset);
	}

	/** Reads path, or "" when it is missing; with mustExist a missing file is an error. */
	public static String readTextFile(String path, boolean mustExist) throws IOException {
		File f = new File(path);
		if (!f.exists() && !mustExist) return "";
		return readFileToString(f);
	}

	/** Reads the template from the folder named by the first argument, else from file. */
	/** The template of the file's name in folder, else the file itself; "" when neither can be read. */
	public static String readTemplate(String folder, File file) {
		File f = new File(folder, file.getName());
		try {
			return readFileToString(f.exists() ? f : file);
		} catch (IOException e) {
			return "";
		}
	}

	public static Object readObject(boolean gzip, String path) throws IOException, ClassNotFoundException {
		InputStream in = new FileInputStream(path);
		if (gzip) in = new GZIPInputStream(in);
		ObjectInputStream oin = new ObjectInputStream(in);
		try {
			return oin.readObject();
		} finally {
			oin.close();
		}
	}

	public static void writeObject(boolean gzip, Object o, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		if (gzip) out = new GZIPOutputStream(out);
		ObjectOutputStream oout = new ObjectOutputStream(out);
		try {
			oout.writeObject(o);
		} finally {
			oout.close();
		}
	}

	/** Folder levels between folder and file (0 when file is folder, -1 when it is not under it). */
	public static int relativeDepth(File file, File folder) {
		int depth = 0;
		File f = file;
		while (f != null) {
			if (f.equals(folder)) return depth;
			f = f.getParentFile();
			depth++;
		}
		return -1;
	}

	public static String removeAll(String input, String find, boolean caseSensitive) {
		return replaceTextExtended(input, find, "", caseSensitive, false);
	}

	public static String replace(String input, String find, String replacement) {
		return replaceTextExtended(input, find, replacement, true, false);
	}

	public static String replaceString(String input, String find, String replacement, boolean caseSensitive) {
		return replaceTextExtended(input, find, replacement, caseSensitive, false);
	}

	/** Replaces characters that may not stand in a file name by c. */
	public static String replaceChar(String input, char c) {
		return input == null ? null : input.replaceAll("[\\\\/:*?\"<>|]", String.valueOf(c));
	}

	/** Text with ${name} replaced by the system property (or environment variable) name. */
	public static String resolveString(String input) {
		if (input == null) return null;
		java.util.regex.Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(input);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = System.getProperty(m.group(1), System.getenv(m.group(1)));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group(0) : v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static String resolveValue(String input) {
		return resolveString(input);
	}

	public static String resolvePath(String path) {
		return resolveString(path);
	}

	/** Keeps letters, digits, '.', '-' and '_', at least minLength characters (padded with '_'). */
	public static String sanitizeFileName(String name, int minLength) {
		String s = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		while (s.length() < minLength) s += "_";
		return s;
	}

	public static boolean saveFile(File f, String text) {
		return writeBytes(f, text.getBytes(StandardCharsets.UTF_8));
	}

	public static boolean writeString(File f, String text) {
		return saveFile(f, text);
	}

	public static boolean writeStringToFile(File f, String text) {
		return saveFile(f, text);
	}

	public static boolean writeToFile(File f, String text) {
		return saveFile(f, text);
	}

	public static boolean writeText(File f, String text) {
		return saveFile(f, text);
	}

	public static boolean writeFile(File f, String text, String charset) throws IOException {
		return writeBytes(f, text.getBytes(charset));
	}

	public static boolean writeFileBytes(File f, byte[] bytes) {
		return writeBytes(f, bytes);
	}

	public static boolean writeStream(File f, InputStream in) {
		return writeStreamToFile(f, in);
	}

	public static boolean writeToFile(File f, InputStream in) {
		return writeStreamToFile(f, in);
	}

	/** Saves length bytes of in to f. */
	public static boolean saveStreamToFile(File f, long length, InputStream in) {
		return writeLimited(f, length, in);
	}

	public static void sleep(int millis) {
		sleepMillis(millis);
	}

	public static String[] split(String s, String delimiter) {
		List<String> l = splitByDelimiter(s, delimiter);
		return l.toArray(new String[l.size()]);
	}

	/** Splits on the delimiter, trimming and dropping empty parts. */
	public static List<String> splitByDelimiter(String s, String delimiter) {
		List<String> list = new ArrayList<String>();
		if (s == null) return list;
		for (String p : s.split(Pattern.quote(delimiter))) {
			if (p.trim().length() > 0) list.add(p.trim());
		}
		return list;
	}

	public static List<String> splitCommaList(String s) {
		return splitByDelimiter(s, ",");
	}

	public static List<String> splitToList(String s) {
		return splitByDelimiter(s, ",");
	}

	public static List<String> toList(String s) {
		return splitByDelimiter(s, ",");
	}

	public static List<String> tokenize(String s) {
		return splitByDelimiter(s, ",");
	}

	public static List<String> tokenize(String s, String delimiter) {
		return splitByDelimiter(s, delimiter);
	}

	/** Arguments split on blanks; double quotes keep blanks inside one argument. */
	public static List<String> splitArguments(String s) {
		List<String> list = new ArrayList<String>();
		if (s == null) return list;
		java.util.regex.Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(s);
		while (m.find()) {
			list.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return list;
	}

	/** Text from index start on ("" when start is past the end). */
	public static String substring(String s, int start) {
		if (s == null || start >= s.length()) return "";
		return s.substring(Math.max(0, start));
	}

	public static byte[] toBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static InputStream toStream(String s) {
		return toInputStream(s);
	}

	/** yyyy-MM-dd, with time HH:mm:ss. */
	public static String toDateString(long time, boolean withTime) {
		return new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(new Date(time));
	}

	/** File name without folder; with noExtension also without its extension. */
	public static String toDisplayName(String path, boolean noExtension) {
		if (path == null) return null;
		String name = new File(path).getName();
		return noExtension ? removeExtension(name) : name;
	}

	// ---- More members 001's callers call ----

	public static long addMonth(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.add(Calendar.MONTH, 1);
		return c.getTimeInMillis();
	}

	public static long addYear(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.add(Calendar.YEAR, 1);
		return c.getTimeInMillis();
	}

	/** The last millisecond of the day of time. */
	public static long endOfDay(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c.getTimeInMillis();
	}

	/** Midnight at the start of the day of time. */
	public static long normalizeTime(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Trimmed, with the characters < > " ' removed. */
	public static String cleanInput(String s) {
		return s == null ? null : s.replaceAll("[<>\"']", "").trim();
	}

	public static boolean copyStreamToFile(File f, InputStream in) {
		return writeStreamToFile(f, in);
	}

	public static File createFolder(File parent, String name) {
		File f = new File(parent, name);
		f.mkdirs();
		return f;
	}

	public static boolean deleteFolder(File f) {
		return deleteRecursively(f);
	}

	/** A serial made of the current time in ms. */
	public static String defaultSerial() {
		return Long.toString(System.currentTimeMillis());
	}

	public static byte[] download(String url) throws VelroniaException {
		return fetchBytes(url);
	}

	public static String fillTemplate(String template, Map<String, ?> values) {
		return fillTemplate(template, values, "%");
	}

	public static String fillTemplateWithMarker(String template, Map<String, ?> values, String marker) {
		return fillTemplate(template, values, marker);
	}

	public static String replaceParams(String template, Map<String, ?> values, String marker) {
		return fillTemplate(template, values, marker);
	}

	public static String formatByteCount(long bytes) {
		return NumberFormat.getIntegerInstance().format(bytes);
	}

	public static String formatLong(long n) {
		return NumberFormat.getIntegerInstance().format(n);
	}

	public static String generateRandomString(int length) {
		return randomAlphanumeric(length);
	}

	public static String randomToken(int length) {
		return randomAlphanumeric(length);
	}

	public static String getExtension(String fileName, boolean lowerCase) {
		return getFileExtension(fileName, lowerCase);
	}

	/** The last path part of url, or def when it has none. */
	public static String getFileNameFromUrl(String url, String def) {
		if (url == null) return def;
		String u = url;
		int q = u.indexOf('?');
		if (q >= 0) u = u.substring(0, q);
		int s = u.lastIndexOf('/');
		String name = s >= 0 ? u.substring(s + 1) : u;
		return name.length() == 0 ? def : name;
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}

	/** Paths of the files under folder (recursively) whose extension is in extensions (all when null). */
	public static List<String> listFiles(File folder, Collection<?> extensions) {
		List<String> list = new ArrayList<String>();
		File[] files = folder.listFiles();
		if (files == null) {
			if (folder.isFile()) list.add(folder.getAbsolutePath());
			return list;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				list.addAll(listFiles(f, extensions));
			} else if (extensions == null || extensions.contains(getFileExtension(f.getName(), true))) {
				list.add(f.getAbsolutePath());
			}
		}
		return list;
	}

	/** A file's text, "" when it is missing. */
	public static String load(String path) {
		try {
			File f = new File(path);
			return f.exists() ? readFileToString(f) : "";
		} catch (IOException e) {
			return "";
		}
	}

	public static boolean loadLines(Set<String> set, File file, boolean lowerCase) {
		return readLinesInto(set, file, lowerCase);
	}

	/** http:// in front when the text names no scheme. */
	public static String normalizeUrl(String host) {
		if (host == null) return null;
		String h = host.trim();
		return h.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? h : "http://" + h;
	}

	/** Opens the URL in the desktop's browser. */
	public static void openUrl(String url) {
		try {
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().browse(new URI(url));
			}
		} catch (Exception e) {
			LoggingFW.log(30000, EMPTY, e.toString());
		}
	}

	public static void pause(int millis) {
		sleepMillis(millis);
	}

	/** Makes sure the file and its folder exist. */
	public static File prepareFile(String path) throws IOException {
		File f = new File(path);
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		if (!f.exists()) f.createNewFile();
		return f;
	}

	public static String promptInput(String question, String def) {
		return promptUser(question, def);
	}

	public static String promptText(Container parent, String message, String def) {
		return showInputDialog(parent, message, def);
	}

	public static void showError(Container parent, String message) {
		JOptionPane.showMessageDialog(parent, message, "", JOptionPane.ERROR_MESSAGE);
	}

	/** True when the first of the buttons is chosen. */
	public static boolean showChoice(Component parent, String title, String message, String[] buttons) {
		int r = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, buttons, buttons.length > 0 ? buttons[0] : null);
		return r == 0;
	}

	/** Wait cursor on (busy) or off. */
	public static void showBusy(Container c, boolean busy) {
		if (c != null) {
			c.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
		}
	}

	/** Runs the command line and waits for it; returns its exit code. */
	public static int runCommand(String commandLine) throws IOException, InterruptedException {
		List<String> args = splitArguments(commandLine);
		Process p = new ProcessBuilder(args).inheritIO().start();
		return p.waitFor();
	}

	/** At most length characters. */
	public static String shorten(String s, int length) {
		return s == null || s.length() <= length ? s : s.substring(0, length);
	}

	public static String truncate(String s, int length) {
		return shorten(s, length);
	}

	public static String timestamp() {
		return formatTimestamp(System.currentTimeMillis());
	}

	public static String toDisplayString(String s) {
		return s == null ? "" : s;
	}

	public static String toDisplayText(String s) {
		return s == null ? "" : s;
	}

	public static int toIntOrDefault(String s, int def) {
		return parseIntOrDefault(s, def);
	}

	public static long toLong(String s) {
		return parseLongOrDefault(s, 0L);
	}

	public static long toLong(String s, int def) {
		return parseLongOrDefault(s, (long) def);
	}

	/** A line without the "yyyy-MM-dd HH:mm:ss" (or similar) time that starts it. */
	public static String trimLeadingTimestamp(String line) {
		return line == null ? null : line.replaceFirst("^\\s*\\[?\\d{2,4}[-/.]\\d{1,2}[-/.]\\d{1,4}[ T]\\d{1,2}:\\d{2}(:\\d{2})?([.,]\\d+)?\\]?\\s*", "");
	}

	/** Prints the message and waits for Enter. */
	public static String waitForKey(String message, String def) {
		return promptUser(message, def);
	}

	public static String replace(String input, String find, String replacement, boolean caseSensitive) {
		return replaceTextExtended(input, find, replacement, caseSensitive, false);
	}

	public static String replaceChar(String input, char find, char replacement) {
		return input == null ? null : input.replace(find, replacement);
	}

	public static String pad(String s, int length) {
		return padRight(s, length, ' ');
	}

	public static String readResource(String name, int maxBytes) throws IOException {
		return loadResource(name, maxBytes);
	}

	public static List<String> splitToList(String s, String delimiter) {
		return splitByDelimiter(s, delimiter);
	}

	public static String join(List<? extends Object> tokens) {
		return join(tokens, ", ");
	}

	public static String join(Object[] tokens, String separator) {
		return join(Arrays.asList(tokens), separator);
	}

	public static boolean writeFile(File f, String text) {
		return writeBytes(f, text.getBytes(StandardCharsets.UTF_8));
	}

	public static boolean writeBytes(String path, byte[] bytes) {
		return writeBytes(new File(path), bytes);
	}

	/** The text AesFileCipher.encryptStringWithSuffix wrote, decrypted (the admin tool's decrypt option). */
	public static String decrypt(String encrypted) throws VelroniaException {
		return AesFileCipher.decryptCompactString(encrypted);
	}

	/** The text's UTF-8 bytes in Base64 (as encode(byte[])). */
	public static String encode(String text) {
		return new String(encode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	/** String holder: returns its argument. */
	public static String toKey(String s) {
		return s;
	}

	/** String holder: returns its argument. */
	public static String unscramble(String s) {
		return s;
	}

	/** The text scrambled as the user store scrambles passwords, over noc characters. */
	public static String encode(String text, int noc) {
		return TGlob.encryptPassword(text, noc);
	}

	// Joined from 004's copy of this class (its mailbox store and cleanup task call them)
	/**
	 * Deletes the files accepted by the filter from the given File object, tries to delete the folders
	 * and returns a <code>FolderSummary</code> object, containing stats for the deleted files. 
	 * 
	 * 
	 * @param dir	<code>File</code> object as the starting point
	 * @param fnf	<code>FilenameFilter</code> with <code>accept</code> implementation
	 * 
	 * @return	<code>FolderSummary</code> object, which contains statistics about deleted files and
	 * 			<code>null</code> if "dir" does not exist.
	 */
	public static FolderSummary deleteFiltered(File dir, FilenameFilter fnf){
		if (!dir.exists()) return null;
		int deletedFileCount = 0;
		long deletedFileSize = 0L;
		if (fnf == null) fnf = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return true;
			}
		};
		if (dir.isDirectory()){
			File[] files = dir.listFiles();
			if (files == null) files = new File[0];
			for (int i=0; i<files.length; i++){
				if (files[i].isDirectory()){
					FolderSummary sl = deleteFiltered(files[i], fnf);
					deletedFileCount += sl.getTotalFiles();
					deletedFileSize  += sl.getTotalBytes();
				}else{
					if (fnf.accept(dir, files[i].getName())){
						long fs = files[i].length();
						if (files[i].delete()){
							deletedFileCount++;
							deletedFileSize += fs;
						}
					}
				}
			}
			dir.delete();
		}
		return new FolderSummary(deletedFileCount, deletedFileSize);
	}

	/**
	 * Returns the size and number of files in the given directory, counting only the files 
	 * accepted by the <code>FilenameFilter</code>. This method recursively traverses 
	 * sub-directories and accumulate their statistics.  
	 * 
	 * @param dir	Directory <code>File</code> object as the starting point
	 * @param fnf	<code>FilenameFilter</code> with <code>accept</code> implementation
	 * 
	 * @return	<code>DirectoryStats</code> object, which contains statistics about files
	 * 			and directories under "dir".
	 */
	public static DirectoryStats getFileStats(File dir, FilenameFilter fnf){
		return collectStats(dir, fnf, false, null);
	}

	/**
	 * The stats of the given directory; with recursive, the stats of each sub-directory are kept as children
	 * (joined from 004's copy, for DiskUsageTree).
	 */
	public static DirectoryStats getFileStatsRecursive(File dir, FilenameFilter fnf, boolean recursive){
		return collectStats(dir, fnf, recursive, null);
	}

	/**
	 * Collects the stats of the given file or directory. Files accepted by the acceptor are left out.
	 */
	public static DirectoryStats collectStats(File dir, FilenameFilter fnf, boolean recursive, FileAcceptor acceptor) {
		DirectoryStats ds = new DirectoryStats(0, 0L);
		if (dir.exists() == false) {
			return ds;
		} 
		File[] files;
		if (dir.isDirectory() == false) {
			ds.incrementFileCount();
			ds.addSize(dir.length());
			return ds;
		} 
		if (fnf == null) {
			files = dir.listFiles();
		} else {
			files = dir.listFiles(fnf);
		}

		// listFiles may return null
		if (files == null) {
			return ds;
		}
		for (int i=0; i<files.length; i++){
			if (files[i].isDirectory()){
				DirectoryStats cs = collectStats(files[i], fnf, recursive, acceptor);
				cs.incrementDirCount();
				if (recursive) {
					ds.putChild(files[i], cs);
				}
				ds.addStats(cs);
			} else {
				// call the acceptor
				if (acceptor != null) {
					if (acceptor.accept(files[i])) {
						// if the acceptor accepts the file, then we move on
						continue;
					}
				} 
				ds.incrementFileCount();
				ds.addSize(files[i].length());
			}
		}
		return ds;
	}

	public static List<String> listDirectories(File dir, String sep) {
		return listDirectoryPaths(dir, sep, null);
	}

	/**
	 * For a given directory, it returns a <code>List</code> containing the names of all the folders inside recursively.
	 * 
	 * 
	 * @param dir The directory whose folders will be listed
	 * @param relativeDir Separator placed between a folder name and the names of its sub-folders
	 * @param fnf The regular expression to filter the folders. Use null for listing everything
	 * 
	 * @return Returns a <code>List</code> containing the names of all the folders
	 **/
	public static List<String> listDirectoryPaths(File dir, String relativeDir, String fnf){
		List<String> dirs = new ArrayList<String>(20);
		if (dir == null || dir.exists() == false) return dirs;
		File[] files = dir.listFiles();		
		if (files == null) return dirs;
		for (int i=0; i<files.length; i++){
			if (files[i].isDirectory()){
				String fileName = files[i].getName();
				if (fnf == null){
					dirs.add(fileName);
				}else{
					if (fileName.matches(fnf)){
						dirs.add(fileName);
					}
				}
				// Recursive list of the sub-folders
				List<String> subDirs = listDirectoryPaths(files[i], relativeDir, fnf);
				for (int j=0; j<subDirs.size(); j++){
					String subdir = subDirs.get(j);
					if (subdir != null && subdir.length() > 0){
						dirs.add(fileName + relativeDir + subdir);
					}
				}
			}			
		}
		return dirs;
	}

	/**
	 * Checks whether the given file is a directory without any entries.
	 * 
	 * @param file
	 * @return true if the directory could be listed and is empty, false otherwise
	 */
	public static boolean isEmptyDirectory(File file) {
		if(file == null || file.isDirectory() == false) {
			return false;
		}
		File[] files = file.listFiles();
		if(files == null) {
			return false;
		}
		if(files.length == 0) {
			return true;
		}
		return false;
	}

	/** Opens the address for reading; fails with the reason when it cannot be opened (001's member). */
	public static InputStream openUrlStream(String url) throws VelroniaException {
		try {
			return new URL(url).openStream();
		} catch (IOException e) {
			throw new VelroniaException(url + ": " + e.getMessage(), e);
		}
	}

	/** Writes the stream into the file; fails when it cannot be read or written (001's member). */
	public static void saveStream(File file, InputStream in) throws VelroniaException {
		if (!writeStreamToFile(file, in)) {
			throw new VelroniaException("Could not write " + file);
		}
	}
}
