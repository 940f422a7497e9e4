package com.velronia.commons.util;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.callbacks.ByteCountListener;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexHelper;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import javax.swing.JOptionPane;
import org.apache.commons.lang.StringEscapeUtils;
import unnamed.StringDecoder;

/**
 * <p>
 * This class provides utility methods. All methods are static; use them without creating
 * instances of this class.
 */
public class CommonUtil {

	public static int counter;

	public static final String LINE_SEPARATOR = System.getProperty(StringDecoder.xorDecode(""));

	public static final int ONE = 1;
	public static final String SEPARATOR;
	public static final String DEFAULT_VALUE;

	public static final long MILLIS_PER_HOUR = 3600000L;
	public static final long BYTES_PER_KB = 1024L;

	public static final String DEFAULT_CHARSET = "";

	
	public static String formatDateTimeIn(long timestamp, String zoneId) {
		if( zoneId== null || zoneId.isEmpty()) {
			return formatDateTime2(timestamp);
		}
		TimeZone tz = TimeZone.getTimeZone(zoneId);
		DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		formatter.setTimeZone(tz);
	    return formatter.format(new Date(timestamp));
	}
	
	/**
	 * Formats the date with a fixed date pattern
	 * 
	 * @param timestamp a long value representing the number of milliseconds since the UNIX epoch
	 * 
	 * @return a String representing the date, or an empty String on error
	 *  
	 */
	public static String formatDate2(long timestamp) {
	    try {
	        DateFormat f = new SimpleDateFormat(StringDecoder.xorDecode(""));
	        return f.format(new Date(timestamp));
	    }
	    catch(Exception ex) {
	        ex.printStackTrace();
	    }
	    return "";
	}
	
	/**
	 * Read the content of a File and return it as a String. Use this method cautiously.
	 * 
	 * @param file The File to read
	 * @param encoding The encoding to use
	 * @return The contents of the File as a String
	 * 
	 * @throws FileNotFoundException, IOException Thrown if the File is not found or if an IO problem occurs
	 */
	public static String readFileToString(File file, String encoding) throws FileNotFoundException, IOException {	    
	    StringBuffer buff = new StringBuffer(2048);	    
        InputStreamReader reader = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), encoding);
        LineNumberReader inf = new LineNumberReader(reader);	          
        String line = null;	          
	    while( (line = inf.readLine()) != null ) {
	        buff.append(line).append(LINE_SEPARATOR);
	    }
	    reader.close();
		return buff.toString();
	}

	
	/**
	 * Resolves a host name into its canonical host name.
	 * 
	 * @param hostName to resolve 
	 * @return the canonical host name, or an empty String if the name is null or cannot be resolved
	 */
	public static String resolveHostName(String hostName) {
		try {
			if ( hostName == null ) return "";
			hostName = hostName.trim();
			InetAddress address = InetAddress.getByName( hostName );
			return address.getCanonicalHostName();
		}
		catch( UnknownHostException ex ) {}
		return "";
	}

	
	/**
	 * @param ipAddress IP address
	 * 
	 * @return true if the IP address is an IPV6 address and false otherwise
	 */
	public static boolean isIpv6Address(String ipAddress) {
		try {
			if ( ipAddress == null || ipAddress.length() == 0 ) return false;
			InetAddress address = InetAddress.getByName(ipAddress);
			if( !(address instanceof Inet6Address) ) return false;
			return true;
		}
		catch(Throwable th) {}
		
		return false;
	}

	/*
	 * Removes all occurrences of the character from the String.
	 */
	public static String removeChar2(String inValue, char ch) {
	    if( inValue == null ) return null;
	    StringBuffer outValue = new StringBuffer();
	    char[] res = inValue.toCharArray();
	    for(char c : res) {
	        if( c == ch ) continue;
	        outValue.append(c);
	    }
	    return outValue.toString();
	}
	
	/**
	 * Passes the lines on, together with a File for 'fileName'. Does nothing if fileName is null.
	 * 
	 * @param lines
	 * @param fileName
	 * @throws IOException
	 * 
	 */
	public static void loadLines(List<String> lines, String fileName) throws IOException {
		if( fileName == null ) return;
		writeLines(lines, new File(fileName) );
	}

	/**
	 * Formats a long value 'inValue' as a file size string.
	 * 
	 * @param inValue
	 * @return
	 * 
	 */
	public static String formatByteSize(long inValue) {
		DecimalFormat df = new DecimalFormat(StringDecoder.xorDecode(""));
		df.setMaximumFractionDigits(2);
		if (inValue < 1000)
			return inValue + StringDecoder.xorDecode("");
		else if (inValue < 1000000)
			return df.format(inValue / 1024.0) + StringDecoder.xorDecode("");
		else if (inValue < 1000000000) // 1048576
			return df.format(inValue / 1048576.0) + StringDecoder.xorDecode("");
		else
			return df.format(inValue / 1073741824.0) + StringDecoder.xorDecode(""); // 1,073,741,824
	}

	/**
	 * Do nothing (No Operation)
	 * 
	 * @param file1
	 * @param file2
	 * 
	 */
	public static void noOp(File file1, File file2) {
	}
	
	/**
	 * Prompt user to enter a string
	 * 
	 * @param message Message to display to user
	 * @param defaultValue Default value to use if the user enters nothing
	 * @return The user input or the default value if there is no user input
	 */
	public static String promptInput(String message, String defaultValue) {
		String chosen = null;
		String lineRead = null;
		if (defaultValue.length() > 0) {
			System.out.print(message + StringDecoder.xorDecode("") + defaultValue + StringDecoder.xorDecode(""));
		} else {
			System.out.print(message + " ");
		}
		lineRead = readLineFromStdin();
		lineRead = lineRead.trim();
		if (lineRead.length() == 0) {
			chosen = defaultValue;
		} else {
			chosen = lineRead;
		}
		return chosen;
	}

	
	/**
	 * Write the content of a String to a File, with the given encoding. If the given encoding is null, then use
	 * the default platform encoding
	 * 
	 * @param inFile File to write to
	 * @param value String to write
	 * @param encoding The encoding of the String to write
	 * 
	 * @return true on success, false if there is a problem writing to the File.
	 */
	public static boolean writeStringToFile(File inFile, String value, String encoding) {
		try {
			PrintWriter outf = encoding==null ? new PrintWriter(new BufferedWriter( new FileWriter(inFile)) ) : new PrintWriter(inFile, encoding) ;
			outf.write(value);
			outf.flush();
			outf.close();
			return true;
		} catch (IOException ex1) {
			LoggingFW.log(40000, "", ex1.getMessage());
			return false;
		}
	}

	/**
	 * Strip the HTML tags
	 * 
	 * @param inText
	 * @param formatAsText
	 * @return
	 * 
	 */
	public static String  stripHtmlTags(String inText, boolean formatAsText) {
		return removeWhitespace(inText, formatAsText, false);
	}

	/**
	 * Write an object, specified as 'inObj' to a file, specified as 'outFile'. Uses 'inCompress' to determine if compression is needed or not
	 * 
	 * @param inCompress a boolean value to determine if compression should be used or not
	 * @param inObject
	 * @param outFile
	 * @throws FileNotFoundException
	 * @throws IOException
	 * 
	 */
	public static void writeObjectToFile(boolean inCompress, Object inObject, String outFile) throws FileNotFoundException,
			IOException {
		FileOutputStream f_out = new FileOutputStream(outFile);
		ObjectOutputStream obj_out = null;

		GZIPOutputStream gzipOut = null;
		if (inCompress) {
			gzipOut = new GZIPOutputStream(f_out);
			obj_out = new ObjectOutputStream(gzipOut);
		} else {
			obj_out = new ObjectOutputStream(f_out);
		}
		obj_out.writeObject(inObject);
		obj_out.flush();
		if (inCompress)
			gzipOut.finish();
		f_out.close();
	}

	/**
	 * Formats the Milliseconds value into a Timestamp
	 * 
	 * @param inStopValue
	 * @return
	 * 
	 */
	public static String formatTimestamp2(long inStopValue) {
	    try {
	        SimpleDateFormat f = new SimpleDateFormat(StringDecoder.xorDecode(""));
	        return f.format(new Date(inStopValue));
	    }
	    catch(Exception ex) {
	        ex.printStackTrace();;
	    }
	    return "";
	}
	
	/**
	 * Read a stream and return as a string. Use this method cautiously. If reading fails, whatever was read
	 * so far is returned.
	 * 
	 * @param i InputStream to read
	 * @param maxSize Max number of bytes to read. If this is 0 or less, then read to the end of file
	 * 
	 * @return The String value that was read
	 */
	public static String readStreamToString2(InputStream i, long maxSize) {

		int ch;
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		long totalRead = 0;

		try {
			while ((ch = i.read()) != -1) {
				if (maxSize > 0 && totalRead > maxSize) {
					break;
				}
				totalRead++;
				buff.write(ch);
			}
		} catch (IOException ex) {
		}
		try {
			byte[] bytes = buff.toByteArray();
			return new String(bytes, DEFAULT_CHARSET);
		} catch (UnsupportedEncodingException ex1) {
			LoggingFW.log(40000, "", ex1.getMessage(), ex1);
		}
		return "";
	}

	
	/*
	 * Convert the String field to an int
	 * 
	 * @param value
	 * @param defaultValue the value to return if the input value cannot be parsed as an integer
	 * 
	 * @return the int value of the value String
	 * 
	 */
	public static int parseIntOrDefault(String value, int defaultValue) {
		if (value == null || value.isEmpty() ) return defaultValue;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
		
	}

	/**
	 * Compute the time in the past that is 'x' minutes before now.
	 * 
	 * Note: returns the system time in milliseconds
	 * 
	 * @param numMinutesAgo
	 * @return
	 */
	public static long minutesAgoMillis(int numMinutesAgo) {
		return System.currentTimeMillis() - (60000L * numMinutesAgo);
	}
	
	/**
	 * Copy the files from the source directory to the target directory, selecting them with an optional
	 * FileFilter. When 'recursive' is true, subfolders are copied as well.
	 * 
	 * @param sourceDir 'source' directory
	 * @param targetDir 'target' directory
	 * @param filter to select the files, or null for all files
	 * @param recursive Set to true for recursive copy; false, otherwise. 
	 * @param permissions -1 to leave the permissions alone; otherwise bit 1 sets readable and bit 2 sets writable
	 * @param asumeTargetFolderIsNew true to replace existing target files, false to skip them
	 * 
	 * @return the number of files copied at this level, -1 if the source is not a directory, -2 if the
	 * target cannot be created, -3 if the target is not a directory
	 * 
	 * @throws IOException
	 */
	public static int copyDirectory(File sourceDir, File targetDir, FileFilter filter, boolean recursive, int permissions, 
			boolean asumeTargetFolderIsNew) throws IOException {
		 
		if( !sourceDir.exists() || !sourceDir.isDirectory() ) return -1;	// Check for -1 in the caller
		
		if (!targetDir.exists()) {
			if (!targetDir.mkdirs()) {
				return -2;
			}
		}
		
		if( !targetDir.isDirectory() ) return -3;
		
		File filesToCopy[] = null;
		if( filter != null) {
			filesToCopy = sourceDir.listFiles(filter);
		}
		else {
			filesToCopy = sourceDir.listFiles();
		}
		
		int numOfFilesCopied = 0;
		for(int i=0;i<filesToCopy.length;i++) {
			
			if( filesToCopy[i].isDirectory() && recursive ) {

				File newSource = new File(sourceDir.getPath(), filesToCopy[i].getName());
				File newTarget = new File(targetDir.getPath(), filesToCopy[i].getName());

				copyDirectory(newSource, newTarget, filter, recursive, permissions);
				 
			}
			if( filesToCopy[i].isFile() ) {

				// An existing destination is replaced or skipped, depending on asumeTargetFolderIsNew
				//
				File destFile = null;
				if( recursive ) {
					
					// Check if destination folder exists. If it doesn't, create it
					//
					destFile = new File(targetDir.getPath(), filesToCopy[i].getName());
					if( !destFile.getParentFile().exists() ) {
						destFile.getParentFile().mkdirs();
					}
				}
				else {
					destFile = new File (targetDir.getAbsolutePath() + SEPARATOR + filesToCopy[i].getName());
				}
				if( destFile.exists() ) {
					if( asumeTargetFolderIsNew ) {
						destFile.delete();
					}
					else {
						continue;
					}
				}
				copyFile(filesToCopy[i], destFile);
				
				if( permissions !=  -1 ) {
					destFile.setReadable( (permissions & 0x01) == 0x01, false);
					destFile.setWritable( (permissions & 0x02) == 0x02, false);
				}
				
				numOfFilesCopied++;
			}
		}
		
		return numOfFilesCopied;
	}
	
	/**
	 * Remove the prefix that matches the pattern (in regular expression format) from the overall text
	 * 
	 * @param patternToRemove Regular expression pattern to match
	 * @param overallText The original String to strip;
	 * 
	 * @return the String after the matched prefix was removed from the original
	 * 
	 * Note: if nothing matches, this method returns the overallText intact.
	 * 
	 */
	public static  String removeMatchingPrefix(String patternToRemove, String overallText) {		
		String matched = RegexHelper.findMatch(overallText, patternToRemove);
		if( matched.length() == 0 ) return overallText; 
		return overallText.substring(matched.length());
	}
	
	/**
	 * Decode a compact string
	 * 
	 * @param val The String to decode
	 * 
	 * @return The decoded String
	 */
	public static String decodeValue(String val) throws VelroniaException {
	    return AesFileCipher.decryptCompactString(val);
	}

	/**
	 * Utility method to return the binary representation of the specified number, as a String. This is shortcut to Integer.toBinaryString
	 * 
	 * @param i The number to convert
	 * 
	 * @return The binary representation, as a String, of the number
	 */
	public static String toBinaryString(int i) {
		return Integer.toBinaryString(i);
	}

	
	/**
	 * Read the content of a File into a byte array.
	 * 
	 * @param file The File to read
	 * 
	 * @return The contents of the File as a byte array
	 * 
	 * @throws FileNotFoundException, IOException Thrown if the File is not found or if an IO problem occurs
	 */
	public static byte[] readFileBytes(String file) throws FileNotFoundException, IOException {

		return readFileBytes(new File(file));
	    
	}
	
	/**
	 * Copy the contents of a file to the specified OutputStream with support for
	 * progress call back.
	 * 
	 * @param file The file to send
	 * @param outf The output stream to write the contents of the file to
	 * @param brl A listener for the progress call back, or null to ignore
	 * 
	 * @return the number of bytes copied
	 * 
	 * @throws IOException
	 */
	public static long copyFileWithProgress(File file, OutputStream outf, ByteCountListener brl) throws IOException {

        FileInputStream fin						= new FileInputStream(file);        				
        BufferedInputStream bis	 				= new BufferedInputStream(fin);
        byte[]    buffer						= new byte[8*1024];
        int readBytes							= 0;
        long bytesRead							= 0;
        int counter 							= 0;
        try {
			while( (readBytes = bis.read(buffer)) > 0 ) {
				bytesRead += readBytes;
				outf.write(buffer, 0, readBytes);
				if( readBytes < buffer.length ) break;
				if( (counter % 3000) == 0 ) {
					if( brl != null ) {
						brl.onBytes(bytesRead);
					}
				}
				counter++;
			}
		}
        catch(IOException ex) {
        	LoggingFW.log(30000,
        			StringDecoder.xorDecode("") , 
        			new StringBuilder(StringDecoder.xorDecode(""))
        			.append( file.getAbsolutePath() )
        			.append( StringDecoder.xorDecode("") )
        			.append( ex.getMessage() )
        			.append( StringDecoder.xorDecode("") )
        			.append( bytesRead )
        			.append( StringDecoder.xorDecode("") )
        			.toString());
        	throw ex;
        }
        finally {
    		bis.close();
    		fin.close();
        }
        if( brl != null ) {			// Final call back on completion of the task
        	brl.onBytes(bytesRead);
        }
        return bytesRead;
	}

	
	/**
	 * Get the last modified timestamp of files and folders under the specified source. If the source
	 * is a folder, traverse to subfolders. The traversal will stop if maxDepth is less than 0.
	 * 
	 * @param source to go through
	 * @param filter to select the entries to visit
	 * @param maxDepth at which to stop. 
	 */
	public static long lastModifiedRecursive(File source, FilenameFilter filter, int maxDepth) {

		long maxTs = 0;
		if( maxDepth < 0 ) return 0;
		
		if( !source.exists() ) return 0;
		if( source.isFile() ) {
			return source.lastModified();
		}
		File filesToCopy[] = null;
    	if( filter == null ) {
    	    filesToCopy = source.listFiles();
    	}
    	else {
    		filesToCopy = source.listFiles( filter );
	     }
    	if( filesToCopy == null ) return 0;	// NULL if 'source' is not a folder, or if an I/O error occurs    	    	
		for( int i=0;i<filesToCopy.length;i++) {
			long mild = 0;
			if( filesToCopy[i].isDirectory() ) {
				mild = lastModifiedRecursive(filesToCopy[i], filter, maxDepth-1 );
			}			
			if( filesToCopy[i].isFile() ) {
				mild = filesToCopy[i].lastModified();
			}
			if( mild > maxTs ) maxTs = mild;
		}
		return maxTs;
	}

	
	/**
	 * Get the integer value from the beginning of the string.
	 * 
	 * @param str The String to parse
	 * @return an integer value of the String
	 * 
	 * @throws VelroniaException thrown if a parsing error occurs
	 */
	public static int parseLeadingInt(String str) throws VelroniaException {
		
		if( str == null ) throw new VelroniaException(StringDecoder.xorDecode(""));
		
		int maxLength = StringDecoder.xorDecode("").length();
		
		int i = 0;
		StringBuffer buff = new StringBuffer(20);

		NumberFormatException ex1 = null;
		while( i < str.length()  ) {
			if( buff.length() == 0 && str.charAt(i) == '-' ) {		// Leading minus sign for negative numbers
				buff.append('-');
				i++;
				continue;
			}
			if( !Character.isDigit(str.charAt(i)) ) {
				break;
			}
			if( buff.length() < maxLength ) {					// Do NOT collect more digits than the max length
				buff.append( str.charAt(i) );
				i++;
				continue;
			}
			break;
		}
		try {
			return Integer.parseInt(buff.toString());
		} catch (NumberFormatException ex) {
			ex1 = ex;
		}
		throw new VelroniaException(new StringBuilder(StringDecoder.xorDecode("")).
										append(str).
										append(StringDecoder.xorDecode("")).toString(), ex1);
	}

	
	/**
	 * Show an input dialog with a question icon.
	 * 
	 * @param parent
	 * @param promptMessage
	 * @return the text entered, or null if the dialog was cancelled
	 */
	public static String promptInputDialog(Component parent, String promptMessage) {

		
		return JOptionPane.showInputDialog(parent, promptMessage, "", JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * Convert an HTML string into plain text
	 * 
	 * @param str The HTML String
	 * @param useWhitespace Set to true to replace tag characters with whitespace and keep the text untrimmed
	 * @param useLinebreaks Set to true to add a line break after closing tags; ignored if useWhitespace is true
	 * 
	 * @return Plain text
	 *  
	 */
	public static String htmlToText(String str, boolean useWhitespace, boolean useLinebreaks) {
		char[] ca = str.toCharArray();
		StringBuffer sb = new StringBuffer(str.length());
		StringBuffer lc = new StringBuffer(10);
		
		if( useWhitespace ) useLinebreaks = false;
		
		final int INSIDE_TEXT = 0;
		final int INSIDE_TAG = 1;
		int insideState = INSIDE_TEXT;
		boolean justLeftTag = false;
		boolean addLinebreak = false;
		for(int i=0;i<ca.length;i++) {
			switch( ca[i] ) {
			case '<':
				insideState = INSIDE_TAG;
				if (useWhitespace) lc.append(' ');	// Append whitespace on this and the ">" end, to avoid gluing of words
				if (lc.length() > 0) {
					if( useWhitespace ) {
						sb.append(lc.toString());
					}
					else {
						sb.append(lc.toString().trim()).append(' ');
					}
					lc.setLength(0);
				}
				justLeftTag = true;
				break;
			case '>':
				insideState = INSIDE_TEXT;
				if (useWhitespace) lc.append(' ');
				if (useLinebreaks && addLinebreak) {
					sb.append("\r\n");
				}
				addLinebreak = false;
				justLeftTag = false;
				break;
			default:
				if( justLeftTag && ca[i] == '/' ) {			// Detect the '</' style tags
					addLinebreak = true;
				}
				justLeftTag = false;
				if( insideState == INSIDE_TEXT ) {
					lc.append(ca[i]);
					break;
				}
				if ( insideState == INSIDE_TAG && useWhitespace) {
					lc.append(' ');
				}
			}
		}
		if( useWhitespace ) {
			sb.append(lc.toString());
		}
		else {
			sb.append(lc.toString().trim()).append(' ');
		}
		
		if( useWhitespace) return sb.toString();	
		return sb.toString().trim();
		
	}
	
		
	/**
	 * Shortcut for firstOfMonthMillis(numMinutesAgo, false).
	 * 
	 * @param numMinutesAgo
	 * @return
	 */
	public static long minutesAgoMillisFalse(int numMinutesAgo) {
		return firstOfMonthMillis(numMinutesAgo, false);
	}

	/**
	 * Read a string from Standard input.
	 * @return The line read, an empty String at the end of the input, or null if reading fails.
	 */
	public static String readLineFromStdin() {
		BufferedReader bufferedStdin = null;
		String lineRead = null;
		try {
			bufferedStdin = new BufferedReader(new InputStreamReader(System.in));
			lineRead = bufferedStdin.readLine();
			if( lineRead != null) return lineRead;
		}
		catch(IOException ex) {
			System.err.println(ex.getMessage());
			return lineRead;
		}
		return "";
	}

	/**
	 * Parse a four character String as two two-digit numbers and format them.
	 * 
	 * @param str
	 * @return
	 */
	public static String hexPairsToString(String str) {
		if( str == null || str.length() != 4) return  StringDecoder.xorDecode("");
		return formatTime( parseIntOrDefault(str.substring(0,2), 0), parseIntOrDefault(str.substring(2,4), 0));
	}

	
	/**
	 * Strip the extension from the file name
	 * 
	 * @param name
	 * @return
	 */
	public static String stripExtension(String name) {
		if( name == null ) return null;
		int idx = name.lastIndexOf('.');
		
		if( idx > 0 )  {
			return name.substring(0, idx);
		}
		
		return name;
	}

	
	/**
	 * Parse a long value from the String.
	 * 
	 * @param str The String to parse
	 * @param defaultValue the default value to use upon any parsing error
	 * @return a long value of the String
	 */
	public static long parseLongOrDefault(String str, long defaultValue) {		
		try {
			return parseLeadingLong(str);
		}
		catch(VelroniaException ex) {
			return defaultValue;
		}
	}

	/**
	 * Encode a String into an obscured format.
	 * 
	 * @param str The String to encode
	 * 
	 * @return The encoded string
	 * 
	 * @throws VelroniaException Thrown if there is a problem encoding the String.
	 */
	public static String unwrapValue(String str) throws VelroniaException {
	    return AesFileCipher.encryptStringWithSuffix(str);
	}

	/**
	 * Collect files, recursively, under baseFolder into the list, filesFound. 
	 * 
	 * @param baseFolder
	 * @param searchStr the file name to find, or a regular expression
	 * @param isRegEx true to process searchStr as a regular expression, or false to compare it with the file name, ignoring case
	 * 
	 * @return 0 if baseFolder cannot be listed, or the size of filesFound
	 */
	public static int collectFiles(File baseFolder, String searchStr, boolean isRegEx, List<File> filesFound) {

		File filesInFolder[] =  baseFolder.listFiles();
		if( filesInFolder == null ) return 0;
		
	    for (File file : filesInFolder) {

	    
	    	if( file.isFile() ) {
	    		if( isRegEx ) {
			    	if(  file.getName().matches(searchStr) ) {
						filesFound.add(file);
			    	}
	    		}
	    		else {
	    	    	if(  file.getName().equalsIgnoreCase(searchStr) ) {
						filesFound.add(file);
			    	}
	    		}
		    }
		    if( file.isDirectory() ) {
		    	collectFiles(file, searchStr, isRegEx, filesFound);
		    }
	    }
	    return filesFound.size();
	}

	
	public static int copyDirectory(File sourceDir, File targetDir, FileFilter filter, boolean recursive, int permissions) throws IOException {
		return copyDirectory(sourceDir, targetDir, filter, recursive, permissions, true);
	}
	
	/**
	 * Format today's date in a particular format and return the string. A positive number
	 * to shift the date into the future, or a negative number to push the date into the past
	 * 
	 * @param numDays to shift the date
	 * 
	 * @return the date, shifted by 'x' days as compared to today's date. 
	 */
	public static String formatDateOffsetDays(int numDays) {
		
		GregorianCalendar mycal1 = new GregorianCalendar();
		if( numDays != 0 ) {
			mycal1.add(Calendar.DATE, numDays);
		}
		return ""  + mycal1.get(Calendar.YEAR) + zeroPad(mycal1.get(Calendar.MONTH)+1, 2) 
			+ zeroPad(mycal1.get(Calendar.DAY_OF_MONTH), 2);
	}

	public static String formatDateTime2(long timestamp) {
	    try {
	        DateFormat f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	        return f.format(new Date(timestamp));
	    }
	    catch(Exception ex) {}
	    return "";
	}

	
	/**
	 * Replace a portion of a string starting at a certain index.
	 * 
	 * @param target The String to use
	 * @param startIndex to replace from
	 * @param endIndex to replace to
	 * @param replaceWith the string to use to replace the content with
	 * 
	 * @return The String after the replace operation
	 */
	public static String replaceSubstring(String target, int startIndex, int endIndex, String replaceWith) {
				
		if( target == null || target.isEmpty() ) return target;
		
		if( target.length() < startIndex ) return target;		// Return the string as is
		
		if( target.length() < endIndex ) {
			return new StringBuilder(target.substring(0,startIndex)).append(replaceWith).toString();
		}
		
		String left = target.substring(0,startIndex);
		String right = target.substring(endIndex);
		
		return new StringBuilder(left).append(replaceWith).append(right).toString();
		
	}

	
	/**
	 * Html entities to strings
	 * 
	 */
	public static String decodeHtmlEntities(String str) {
		return StringEscapeUtils.unescapeHtml(str);
	}
	
	
	/**
	 * Validate the path string to make sure it appears to look like a valid path.
	 */
	public static boolean isValidPath(String path) {
		
		if( path == null ) return true;
				
		int pos = path.indexOf("");
				
		if( pos == -1 ) return true;
		
		char[] ca = path.toCharArray();
		
		int len = ca.length ;
		
		if( pos==0 && len == 2 ) return false;
		if( pos==0 && (ca[2] == '/' || ca[2] == '\\') ) return false;
		
		if( (len == (pos+2)) && (ca[pos-1] == '/' || ca[pos-1] == '\\') ) {
			if( len > 2 ) return true;
			return false;
		}
		
		// A slash on both sides of the match is not accepted
		if( (ca[pos-1] == '/' || ca[pos-1] == '\\') && (ca[pos+2] == '/' || ca[pos+2] == '\\') ) {
			return false;
		}
		
		
		return true;
	}
	

	/**
	 * Copies the input, but drops the content of sections that open with "<![" up to the next '>'.
	 * With addLineSeparator set, the dropped characters are replaced by spaces, control characters are kept.
	 * 
	 * @param inString
	 * @param addLineSeparator
	 * @return
	 */
	private static String htmlToTextCore(String inString, boolean addLineSeparator) {

		char[] inInput = inString.toCharArray();
		StringBuffer outAl		= new StringBuffer(inString.length());
		StringBuffer charsSkiped	= new StringBuffer(10);
		
		int TAG_STATE = 0;
		int TEXT_STATE = 4;
		int SKIP_STATE = 5;
		int CHECK_STATE = 6;
		int IDENTIFY_OTHER_STATE = 9;
		
		int state = TEXT_STATE;
		for(int indx=0;indx<inInput.length;indx++) {
			charsSkiped.append(inInput[indx]);						// Capture the chars skipped, and determine later if they should be added to output
			switch( inInput[indx] ) {
			case '<':
				if( state == SKIP_STATE ) {
					if( addLineSeparator ) {
						outAl.append(' ');
					}
					break;
				}
				state = TAG_STATE;
				break;
			case '>':
				if( state == SKIP_STATE ) {
					state = TEXT_STATE ;
					if( addLineSeparator ) {
						outAl.append(' ');
					}
					break;
				}
				if( state == TEXT_STATE ) {
					state = TEXT_STATE;
					outAl.append(charsSkiped);
					charsSkiped.setLength(0);
				}
				break;

			case '!':
				if( state ==  SKIP_STATE) {
					if( addLineSeparator ) {
						outAl.append(' ');
					}
					break;
				}
				if( state == TAG_STATE ) {
					state = CHECK_STATE ;
					break;
				}
				state = IDENTIFY_OTHER_STATE ;
				break;
			case '[':					
				if( state ==  CHECK_STATE) {
					state = SKIP_STATE ;
					if( addLineSeparator ) {
						outAl.append(StringDecoder.xorDecode(""));
					}
					// capture the content as ignorable
					charsSkiped.setLength(0);
					break;
				}
				if( state ==  SKIP_STATE) {
					if( addLineSeparator ) {
						outAl.append(' ');
					}
					break;
				}
				state = IDENTIFY_OTHER_STATE;
				break;
			default:
				if( state == TEXT_STATE ) {
					outAl.append(inInput[indx]);
				}
				else if( state == SKIP_STATE ) {
					if( addLineSeparator ) {
						if( inInput[indx] <= '\r' ) {
							outAl.append(inInput[indx]);
						}
						else {
							outAl.append(' ');
						}
					}
				}
				else {
					state = TEXT_STATE;
					outAl.append(charsSkiped);
				}
				charsSkiped.setLength(0);
			}				
		}

		return outAl.toString();
	}
}
