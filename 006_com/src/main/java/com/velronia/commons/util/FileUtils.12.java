package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatcher;
import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import javax.swing.JOptionPane;
import unnamed.StringDecoder;

public class FileUtils {

	public static String padLong(long num, int n) {
		return FileUtils.padLeftWithZeros((int) num, n);
	}

	public static String formatPercent(double percent) {
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		return nf.format( percent / 100);
	}
	
	public static boolean appendToFile(File file, String msg)
	{
	    try
	    {
	    	// Open the file in append mode
	        FileWriter fstream = new FileWriter(file, true);
	        
	        BufferedWriter out = new BufferedWriter(fstream);
	        PrintWriter write = new PrintWriter(out);
	        write.write(msg);
	        write.flush();
	        
	        //Close the output stream
	        write.close();
	        fstream.close();
	    }
	    catch (IOException e) {
	    	LoggingFW.log(40000, "", e.getMessage());
	    	return false;
	    }	
	    
	    return true;
	}

	/**
	 * Parses a signed decimal integer from the start of the string. An
	 * optional leading minus sign is followed by digits; parsing stops at the
	 * first other character or when the length limit is reached.
	 * 
	 * @param s
	 *            a string representation of an integer.
	 * @exception VelroniaException
	 *                if the string is null or does not start with a parseable integer.
	 */
	public static int parseIntStrict(String s) throws VelroniaException 
	{
		if (s == null)
			throw new VelroniaException(StringDecoder.decode(""));

		final int MAX_LENGTH = StringDecoder.decode("").length();
		StringBuffer sb = new StringBuffer(20);
		for (int i = 0; i < s.length(); i++)
		{
			if (sb.length() == 0 && s.charAt(i) == '-')
				sb.append('-');
			else if (Character.isDigit(s.charAt(i)) && sb.length() < MAX_LENGTH)
				sb.append(s.charAt(i));
			else
				break;
		}
		
		int ret = 0;
        try {
        	ret = Integer.parseInt(sb.toString());
		} catch (NumberFormatException e)
		{
			throw new VelroniaException(StringDecoder.decode("") + s + StringDecoder.decode(""), e);
		}
		return ret;
	}

	/**
	 * Returns the number of milliseconds since date given as the parameter
	 * 
	 * @param date
	 * @throws IllegalArgumentException if date is null
	 * @return the number of milliseconds since date given as the parameter
	 */
	public static long millisSince(java.util.Date date) throws IllegalArgumentException
	{
		java.util.Date today = new java.util.Date(System.currentTimeMillis());
		return dateDifference(today, date);
	}
	
	/**
	 * Returns the 1st token from specified String given a delimiter.
	 * 
	 * <p>
	 * If the str or the delimiter is null, then returns an empty String. If
	 * the str has no token, then the specified str is returned back as is.
	 * 
	 * @param str
	 * @param delim
	 * @return the first token of str
	 */
	public static String firstToken(String str, String delim) 
	{
		if (str == null || delim == null)
			return "";

		StringTokenizer st = new StringTokenizer(str, delim);
		if (st.hasMoreTokens())
			return st.nextToken();

		return str;
	}

	/**
	 * Removes the given number of characters from the end of the string.
	 * Returns an empty String if that number is negative or larger than the
	 * length of the string.
	 * @param fullString
	 * @param endIndex number of characters to remove from the end
	 * @return the shortened string, or null if fullString is null
	 */
	public static String removeSuffixLength(String fullString, int endIndex)
	{
		if (fullString == null) return null;
		if (endIndex > fullString.length())	return "";
		if (endIndex < 0) return "";
		return fullString.substring(0, fullString.length() - endIndex);
	}	
	
	/**
	 * @return a random ID: its length prefix, a random part and a part computed from it.
	 */
	public static String randomId()
	{
		int leftLen = randomInRange(10, 15);
		
		String left = FileUtils.randomString2(leftLen);
		
		String middle = FileUtils.computePermutation(left, StringDecoder.decode(""));
		String ret = String.valueOf(leftLen) + left + middle;
		return ret;
	}
	
    /**
     * Parses a signed long from the start of the string. An optional leading
     * minus sign is followed by digits; parsing stops at the first other
     * character or when the length limit is reached.
     * @param val
     * @return the parsed long value
     * @throws VelroniaException if the string is null or does not start with a parseable long
     */
    public static long parseLongStrict(String val) throws VelroniaException
    {
		if (val == null)
			throw new VelroniaException(StringDecoder.decode(""));

		final int MAX_LENGTH = StringDecoder.decode("").length();
		StringBuffer sb = new StringBuffer(20);
		for (int i = 0; i < val.length(); i++)
		{
			if (sb.length() == 0 && val.charAt(i) == '-')
				sb.append('-');
			else if (Character.isDigit(val.charAt(i)) && sb.length() < MAX_LENGTH)
				sb.append(val.charAt(i));
			else
				break;
		}
		
		long ret = 0;
        try {
        	ret = Long.parseLong(sb.toString());
		} catch (NumberFormatException e)
		{
			throw new VelroniaException(StringDecoder.decode("") + val + StringDecoder.decode(""), e);
		}
		return ret;
    }	

    /**
     * Returns a formatted timestamp, or an empty String on error.
     * @param dateLong
     * @return the formatted timestamp
     */
    public static String formatTimestamp3(long dateLong)
    {
		try
		{
			//Convert long date to date string format
			Date date = new Date(dateLong);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(StringDecoder.decode(""));
			return simpleDateFormat.format(date);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
    }
    
    /**
     * Converts all the backslashes in file path to a forward slash
     * @param in
     * @return Converts all the backslashes in file path to a forward slash
     */
    public static String toForwardSlashes(String in)
    {
    	if (in == null) return null;
    	
		StringBuffer sb = new StringBuffer(in.length());
		char c;
		for (int i = 0; i < in.length(); i++) {
			c = in.charAt(i);
			if (c == '\\') sb.append('/');
			else sb.append(in.charAt(i));
		}
		
		return sb.toString();	
    }

    /**
     * Removes every character that is not a letter or a digit
     * @param in input String
     * @return the letters and digits of the input, or an empty String for null or empty input
     */
    public static String stripNonAlphanumeric2(String in)
    {
    	if (in == null || in.length() == 0) return "";
    	
		StringBuffer sb = new StringBuffer(in.length());
		char c;
		for (int i = 0; i < in.length(); i++) 
		{
			c = in.charAt(i);
			
			if (!Character.isLetterOrDigit(c)) continue;
			sb.append(in.charAt(i));
		}
		
		return sb.toString();	
    }

	/**
	 * Reads the input stream and returns it as a string
	 * @param in
	 * @param sizeLimit limit on the number of bytes read; 0 or less for no limit
	 */
	public static String readStreamToString2(InputStream in, long sizeLimit)
	{
		// We would read the byte matrix
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int c;

		// Read data from the stream and write it to our byte buffer
		long count = 0;
		try {
			while ((c = in.read()) != -1) 
			{
				if (sizeLimit > 0 && count > sizeLimit) 
					break;
				
				count++;
				baos.write(c);
			}
		} catch (IOException e) 
		{
			// keep whatever was read before the error
			;
		}

		byte[] html_byte = baos.toByteArray();
		
		String html = null;
		try {
			html = new String(html_byte, "");
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		}
		return (html == null) ? "" : html;
	}
	
	/**
	 * Returns true if the class is available in the JVM
	 * @param className
	 * @return true if the class is available in the JVM
	 */
	public static boolean isClassAvailable(String className)
	{
		if (className == null || className.isEmpty())
			return false;
		
		try {
			Class.forName(className);
		} catch (ClassNotFoundException e) 
		{
			return false;
		} catch (Throwable th)
		{
			LoggingFW.log(40000, "", StringDecoder.decode("") + th.getClass().getName() + 
					StringDecoder.decode("") + className + 
					StringDecoder.decode(""));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true if n is a prime number. Values below 4 are treated as prime.
	 * @param num
	 * @return true if n is a prime number 
	 */
	public static boolean isPrime(int num)
	{
		// 2 or 3 is a prime number
		if (num < 4) return true;
		
		for (int i=2; i<num; i++)
		{
			if ((num % i) == 0)
				return false;
		}
		return true;
	}

	
	/**
	 * This method takes a string and salts it with random characters on both
	 * sides specified by <code>saltLength</code>
	 * 
	 * @param str
	 * @param saltLength
	 * @return
	 */
	public static String saltAndHash(String str, int saltLength)
	{

		char[] randomChars = new char[62];

		int index = 0;
		for (char ch = '0'; ch <= 'z'; ch++) {
			if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z')
					|| (ch >= 'a' && ch <= 'z')) {
				randomChars[index++] = ch;
			}
		}

		StringBuffer hash = new StringBuffer(str.length() + (saltLength * 2));

		// Build the left salt...
		for (int i = 0; i < saltLength; i++) 
		{
			// A number between 0 and 61 indexes the array of characters.
			int rrr = FileUtils.randomInRange(0, 61);
			hash.append(randomChars[rrr]);
		}

		// append the 'str'
		hash.append(str);

		// build the right salt...
		for (int i = 0; i < saltLength; i++) 
		{
			// A number between 0 and 61 indexes the array of characters.
			int rrr = FileUtils.randomInRange(0, 61);
			hash.append(randomChars[rrr]);
		}

		return transposeChars(hash.toString());
	}

	/**
	 * 
	 * @param str
	 * @return
	 */
	public static String cleanString(String str) {
		return joinLines(str, "");
	}

	public static String substringBeforeChar(char token, String text)
	{
		if (text == null)
			return null;

		int index = text.indexOf(token);
		if (index == -1) return text;
		else return text.substring(0, index);
	}

	/**
	 * Converts a string (hex) to a byte array of length str.length()/2 
	 * @param hex
	 * @return
	 */
	public static byte[] hexToBytes(String hex)
	{
		byte [] val = new byte[hex.length()/2];
		for (int i = 0; i < hex.length(); i+=2)
		{
			int token = Integer.parseInt(hex.substring(i, i+2), 16);
			val[i/2] = (byte)token;
		}
		return val;
	}
	
	/**
	 * Pops up an error message dialog
	 * 
	 * @param parent
	 * @param str
	 */
	public static void showMessage(Component parent, String str) {
		int type = JOptionPane.ERROR_MESSAGE;
		JOptionPane.showMessageDialog(parent, str, StringDecoder.decode(""), type);
	}
	
	/**
	 * Looks up the file in each directory listed in an environment variable.
	 * 
	 * @param fileName
	 * @return the first existing file, or null if none is found or the variable is not set
	 */
	public static File findFileInEnvDirectories(String fileName)
	{
		String pathEnv = System.getenv(StringDecoder.decode(""));
		if (pathEnv == null || pathEnv.trim().length() == 0)
			return null;
		
		Tokenizer tokenizer = new Tokenizer(pathEnv, FileUtils.SYSTEM_PROPERTY_VALUE);
		for (int i=0; i < tokenizer.countTokens(); i++)
		{
			File file = new File(tokenizer.tokenAt(i), fileName);
			if (file.exists())
				return file;
		}
			
		return null;
	}
	
    /**
     * Returns a formatted date, or an empty String on error.
     * @param dateLong
     * @return the formatted date
     */
    public static String formatDate3(long dateLong)
    {
		try
		{
			//Convert long date to date string format
			Date date = new Date(dateLong);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(StringDecoder.decode(""));
			return simpleDateFormat.format(date);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
    }    
	
	
	/**
	 * If for some reason you have stderr not redirected and you need to redirect it,
	 * then this method would do it for you.
	 * @param outStream
	 * @param errStream
	 */
	public static void redirectOutputStreams(String outStream, String errStream)
	{
		try {
			PrintStream consoleStream = new PrintStream(new FileOutputStream(outStream));
			System.setErr( new PrintStream(new FileOutputStream(errStream)) );
			System.setOut(consoleStream);
		} catch (IOException e) {
			System.out.println(StringDecoder.decode("") + e.getMessage());
			return;
		}
	}
	
	/**
	 * Internally the method creates a Tokenizer and then returns a List containing the trimmed Strings
	 * @param text
	 * @param delim
	 * @return
	 */
	public static List<String> splitTrimmed(String text, String delim)
	{
		List<String> ret = new ArrayList<String>();
		Tokenizer tokenizer = new Tokenizer(text, delim);
		for (int i=0; i<tokenizer.countTokens(); i++)
		{
			ret.add(tokenizer.tokenAt(i).trim());
		}
		
		return ret;
	}

	/**
	 * Returns current hours, minutes, seconds and milliseconds, joined by
	 * delim if one is given.
	 * 
	 * @return
	 */
	public static String buildTimeKey(String delim)
	{
		GregorianCalendar c = new GregorianCalendar();
		StringBuffer ret = new StringBuffer();
		
		if (delim == null || delim.length() == 0)
		{
			ret.insert(0, FileUtils.padLeftWithZeros(c.get(Calendar.HOUR), 2));
			ret.append(FileUtils.padLeftWithZeros(c.get(Calendar.MINUTE), 2));
			ret.append(FileUtils.padLeftWithZeros(c.get(Calendar.SECOND), 2));
			ret.append(StringDecoder.decode(""));
			ret.append(FileUtils.padLeftWithZeros(c.get(Calendar.MILLISECOND), 3));
		} else
		{
			ret.insert(0, FileUtils.padLeftWithZeros(c.get(Calendar.HOUR), 2));
			ret.append(delim);
			ret.append(FileUtils.padLeftWithZeros(c.get(Calendar.MINUTE), 2));
			ret.append(delim);
			ret.append(FileUtils.padLeftWithZeros(c.get(Calendar.SECOND), 2));
			ret.append(delim);
			ret.append(FileUtils.padLeftWithZeros(c.get(Calendar.MILLISECOND), 3));
		}
		return ret.toString();
	}
	
	/**
	 * Remove trailing white space from the input String
	 * @param input
	 * @return input with trailing white space removed
	 */
	public static String trimTrailingWhitespace(String input)
	{
		if (input == null) return null;
		
		int i = input.length() -1;
		while (i >= 0 && Character.isWhitespace(input.charAt(i))) i--;
		return input.substring(0, i+1);
	}
	
	/**
	 * Tries to parse a Long from an input
	 * @param input
	 * @return long as parsed from the input.
	 * @throws InvalidInputException if the input could not be parsed into a long
	 */
	public static long parseLongFromText(String input) throws InvalidInputException
	{
		if (input == null)
			throw new InvalidInputException(StringDecoder.decode(""));
		
		// Filter through the content...
		String filteredContent = RegexMatcher.extract(input, StringDecoder.decode(""));

		// Try parsing it into a long value...
		try {
			return Long.parseLong(filteredContent);
		} catch (NumberFormatException e)
		{
			throw new InvalidInputException(StringDecoder.decode(""));
		}
	}
	
	/**
	 * Read input data from InputStream for the specified length and save it to magicFile
	 * @param magicFile
	 * @param length
	 * @param in
	 * @return true if the file is created, false otherwise.
	 */
	public static boolean writeStreamToFile(File magicFile, long length, InputStream in)
	{
		long reachedBytes = 0;
		BufferedOutputStream bout = null;
		try
		{
			bout = new BufferedOutputStream(new FileOutputStream(magicFile));

			int bytesRead;
			byte[] buff = new byte[8192];
			int requestBytes = (length >= buff.length) ? buff.length : (int) length;
			while (((bytesRead = in.read(buff, 0, requestBytes)) != -1))
			{
				reachedBytes += bytesRead;
				bout.write(buff, 0, bytesRead);

				if (reachedBytes >= length)
					break;

				if ((reachedBytes + requestBytes) > length)
				{
					requestBytes = (int) (length - reachedBytes);
				}
			}
		} catch (Exception e)
		{
			LoggingFW.log(40000, "", StringDecoder.decode("") + e.getMessage());
			return false;
		} finally
		{
			try
			{
				if (bout != null)
					bout.close();
			} catch (IOException e)
			{
				;
			}
		}

		return true;		
	}
	
	/**
	 * Returns the directory size, recursively
	 * 
	 * @param path
	 *            the file or the directory
	 * @return size in bytes of the directory or the file
	 */
	public static long directorySize(File path)
	{
		if (!path.exists())
			return 0;

		if (path.isDirectory())
		{
			long sum = 0L;
			File[] fileList = path.listFiles();
			if (fileList == null)
				return 0L;

			for (int i = 0; i < fileList.length; i++)
			{
				// Recursive call if it's a directory
				if (fileList[i].isDirectory())
				{
					sum += directorySize(fileList[i]);
				} else
				{
					// Sum the file size in bytes
					sum += fileList[i].length();
				}
			}
			return sum;
		} else
		{
			return path.length();
		}
	}
	
	/**
	 * Returns file contents as a String, read without a length limit.
	 * 
	 * @param encoding
	 *            the encoding of the file
	 * @param file
	 *            The source file
	 * @return returns content of file as a String
	 */
	public static String readFileText(String encoding, File file)
	{
		return readCachedText(encoding, file, 0);
	}
	
	/**
	 * Returns a String that terminates just before the last token.
	 * @param content
	 * @return Returns a String that terminates just before the last token
	 */
	public static String dropLastToken(String content)
	{
		if (content == null)
			return null;
		
		String[] token = splitPath(content);
		if (token == null)
			return null;
		
		StringBuffer newPath = new StringBuffer();
		for (int i=0; i < token.length - 1; i++)
			newPath.append(token[i]).append("");
		
		return newPath.toString();
	}
	
	/**
	 * Checks with isEnabled the part of the line before the first
	 * essentialPrefix, or the whole line if it does not contain it.
	 * @param line
	 * @param essentialPrefix
	 * @return false for null or empty input, otherwise the result of isEnabled
	 */
	public static boolean isValidPrefix(String line, char essentialPrefix)
	{
		// Can't be null...
		if (line == null || line.length() == 0)
			return false;	
		
		// Finds the first occurrence
		int index = line.indexOf(essentialPrefix);
		if (index >=0)
		{
			String substring = line.substring(0, index);
			return isEnabled(substring);
		} 

		// If you did not find prefix, might as well try it...
		return isEnabled(line);
	}
	

	
	/**
	 *  Separator used to split the directory list in findFileInEnvDirectories.
	 */
	public static final String SYSTEM_PROPERTY_VALUE = System.getProperty(StringDecoder.decode(""));		

	public static final long MEGABYTE = 1024L * 1024L;
	public static final long KILOBYTE = 1024L;
	
	public static final int ONE = 1;

	public static final String EMPTY = "";
	public static final long HOUR_MILLIS = 3600000;
	public static final long TEN_MINUTES_MILLIS = 600000;

	public static int counter;
}
