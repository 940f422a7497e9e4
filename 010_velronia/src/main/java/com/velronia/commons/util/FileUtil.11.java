package com.velronia.commons.util;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.IpAddressUtils;
import com.velronia.commons.util.regex.RegexUtils;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import javax.swing.JOptionPane;

public class FileUtil {

	public static final String 	EMPTY = "";
    private static final String EMPTY_TEXT = "";
    public static final String CRLF = "\r\n";
    public static final String BLANK = "";

	public final static long KILOBYTE = 1024;
	public final static long MEGABYTE = 1048576;

	public final static long MILLIS_PER_SECOND = 1000; // 1000 Milliseconds (1/1000th) in 1 second
	public final static long MILLIS_PER_DAY = 24 * 60 * 60 * 1000; // 86,400,000 Milliseconds in 1 day

	public final static String FILE_SEPARATOR = System.getProperty(unnamed.G.L(""));
	public static final String PATH_SEPARATOR;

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

    	if (IpAddressUtils.matches(url, unnamed.G.L(""))) return true;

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

	public static long copyFileFrom( File f, OutputStream out, long startingPoint, com.velronia.commons.progress.ProgressListener pl ) throws IOException {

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
		
		String strRetVal = RegexUtils.findFirst(inp, prefix);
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

	} // showOptionDialog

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
}
