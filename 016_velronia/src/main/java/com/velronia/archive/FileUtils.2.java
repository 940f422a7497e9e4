package com.velronia.archive;

import com.velronia.archive.errors.AppException;
import com.velronia.archive.errors.NumberParseException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.core.util.misc.NumberParser;
import com.velronia.archive.util.text.TextIndex;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import unnamed.ConstantStrings;

public class FileUtils {
	// Separator placed between a directory path and a file name
	final public static  String LINE_SEPARATOR2;
	public static final int lLength  = LINE_SEPARATOR.length();
	private static String cachedText;
	
	public static final long TERABYTE = 1099511627776L;
	public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
	public static int counter = 0;
	
	public static final long KILOBYTE = 1024;	
	private static final String LOG_SOURCE = "com.velronia.util.TGlob";
	public static final long MILLIS_PER_MINUTE 	= 60 * 1000;
	public static final long MEGABYTE = KILOBYTE * 1024;	
	public static final long TEN_MINUTES_MILLIS = MILLIS_PER_MINUTE * 10;
	public static final String CHROME_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/110.0";
	public static final int ONE = 1;

	public static String toHex(byte[] bytes) {
		if (bytes == null || bytes.length == 0) return "";
		StringBuffer s = new StringBuffer(bytes.length * 2);
		for (int i=0; i<bytes.length; i++) {
			String val = Integer.toHexString(bytes[i] & 0xFF );
			if (val.length() == 1) {
				s.append("").append(val);
			} else s.append(val);
		}
		return s.toString();
	}

	public static List<String> tokenize(String txt) {
		StringTokenizer st = new StringTokenizer(txt, ConstantStrings.decode(""));			
		List<String> tokens = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			String value = st.nextToken();
			if (value.trim().length() > 0)
				tokens.add(value.trim());					
		}
		return tokens;
	}
	
	public static long toLong(String key)   throws NumberParseException {
		if (key==null)
			throw new NumberParseException(ConstantStrings.decode(""));
		
		key = TextIndex.removeChars(key, ConstantStrings.decode(""));					
		try {
			return Long.parseLong(key);
		} catch (NumberFormatException nfe) {
			throw new NumberParseException(ConstantStrings.decode(""));					
		}
	}
	
	
	/**
	 * Copies all valid files from targetDir to destDir.
	 * @param targetDir Source directory containing the file list
	 * @param destDir Target directory where the files should be copied
	 * @param fileFilter Used to filter files for inclusion
	 * @param recursive Whether or not, files should be picked recursively from sub folder
	 * @param unixPermission bit 1 makes the copy readable, bit 2 writable; -1 leaves the permissions unchanged
	 * @param overwrite Whether existing files in the destination are replaced
	 * 
	 * @return The number of files that were copied successfully
	 * -1 --> Original source directory does not exist or is not accessible
	 * -2 --> Can not create destination directory
	 * -3 --> Destination could be created, but it isn't a directory
	 * 
	 */
	public static int copyFiles(File targetDir, File destDir,  FileFilter fileFilter, boolean recursive,
																	int unixPermission, boolean overwrite)
	throws IOException {
		File[] files = null;
		int count = 0;
		
		if (targetDir.exists() && targetDir.isDirectory()) {
			if (!destDir.exists()) {
				if (!destDir.mkdirs()) {
					return -2;
				}				
			}
			
			if (!destDir.isDirectory()) {
				return -3;
			}
		} else return -1;
			
		if (fileFilter != null) files = targetDir.listFiles(fileFilter);			
		else  files = targetDir.listFiles();

		for (int i=0; i<files.length; i++) {
			if (files[i].isDirectory() && recursive) {
				copyFilesFiltered(new File(targetDir.getPath(), files[i].getName()), 
								  new File(destDir.getPath(),  files[i].getName()), fileFilter, recursive, unixPermission);
			} else {
				if (files[i].isFile()) {					
					File destFile = null;
					
					if (recursive) {
						destFile = new File(destDir.getPath(),  files[i].getName());				
						if (!destFile.getParentFile().exists()) {
							destFile.getParentFile().mkdirs();							
						}
					} else destFile = new File(destDir.getAbsolutePath() + LINE_SEPARATOR2 + files[i].getName() );					
					
					if (destFile.exists()) {
						if (!overwrite) {
							continue;
						} else {
							destFile.delete();
						}						
					}
					
					copyFileFull(files[i], destFile);					
					
					if (unixPermission != -1) {
						destFile.setReadable( (unixPermission & 1) == 1, false);
						destFile.setWritable( (unixPermission & 2) == 2, false);
					}

					count++;
				}
			}
		}
		return count;
	}	


	
	/**
	 * Returns the used heap memory as a percentage of the maximum heap the JVM may use.
	 */
	public static double getMemoryUsagePercent() {
		long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long maxMemory = Runtime.getRuntime().maxMemory();
		return 100L - (maxMemory - used) * 100L / maxMemory;
	}
	
	/**
	 * Writes lines to a file in UTF-8, each followed by CR LF.
	 * @throws IOException
	 */
	public static void writeLines(List<String> lines, File file) throws IOException {
		if (file == null) return;
		FileOutputStream fos = new FileOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
		String lineBreak = "\r\n";
		
		for (String line: lines) { 
			osw.write(line);
			osw.write(lineBreak);			
		}
		
		osw.close(); 
		fos.close();
	}

	
	/**
	 * Pads str on the left up to size characters, taking the padding characters from randomUpperLetter()
	 */
	public static String padLeft(String str, int size) {
		if (str == null) str = "";
		if (str.length() >= size) return str;
		char[] ch = new char[size];

		for (int i=0, j=0; i<size; i++) {
			if (i < (size - str.length())) {
				ch[i] = randomUpperLetter();
			} else  ch[i] = str.charAt(j++);
		}
		return new String(ch);
	}
		


	
	/**
	 * Returns the content of localFile when it is not empty and not older than maxAge days
	 * (maxAge of 0 or less accepts any age). Otherwise fetches uri, stores the result in
	 * localFile and returns it; returns an empty string when fetching fails.
	 */
	public static String fetchWithCache(String uri, File localFile, int maxAge) {
		if (localFile.exists() && localFile.length() > 0) {
			if (maxAge <=0 || localFile.lastModified() > System.currentTimeMillis() - (maxAge * MILLIS_PER_DAY) ) {
				try {
					return FileUtils.readFile(localFile);
				} catch (IOException e1) {
					LoggingFW.log( 40000, LOG_SOURCE,  ConstantStrings.decode("") + localFile);
				}
			}
		}
		
		try {
			String str = processWithDefault(uri);
			FileUtils.fileMatches(localFile, str);
			return str;
		} catch (AppException e) {
			LoggingFW.log( 40000, LOG_SOURCE,  ConstantStrings.decode("") + e.getMessage());
		}
		
		return "";
	}
		
	

	public static String buildTimeOptions(String selectedTime) {
		StringBuffer sb = new StringBuffer();
		
		int hour=0, minute=0, interval=30;
		String hr="", min="", hrmin="", disp="", sz="";
		for (hour=0; hour<24; hour++) {
			for (minute=0; minute < (60/interval); minute++) {
				hr =  padLeft(hour + "", 2, '0');
				min = padLeft(  (minute*interval) +  "", 2, '0');
				hrmin = hr + min;
				disp = formatTime(hour,  minute*interval);
				sz = "";
				if (selectedTime != null && hrmin.equals(selectedTime)) {
					sz = ConstantStrings.decode("");
				}
				sb.append(ConstantStrings.decode("")).append (hrmin)
					.append(ConstantStrings.decode("")).append (sz)
					.append(ConstantStrings.decode("")).append (disp)
				.append(ConstantStrings.decode("")).append("\r\n");							
			}
		}
		
		return sb.toString();	
	}
	
	/**
	 * Formats long to date with time
	 */
	public static String formatDate2(long time) {		
		try {
			SimpleDateFormat dfStandard = new SimpleDateFormat(ConstantStrings.decode(""));
			return dfStandard.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}		
	}
	
	
	/**
	 * Sends a post request to the server and returns its response
	 * 
	 * @throws IOException 
	 */
	public static String httpPost(String serverUrl, Map<String, String> params, int connectTimeOutSec) throws IOException {
	    URL urlObject = new URL(serverUrl);
	    URLConnection conn = urlObject.openConnection();
	    
	    conn.setDoInput(true);
	    conn.setDoOutput(true);
	    conn.setUseCaches(false);
	    conn.setDefaultUseCaches(false);
	    
	    if (connectTimeOutSec > 0)
	    	conn.setReadTimeout(connectTimeOutSec);
	    
	    String userAgent = System.getProperty("velronia.http.user.agent", ""); 
	    if (userAgent.length() > 0) {
	    	conn.setRequestProperty(ConstantStrings.decode(""), userAgent);	    	
	    }	    
	    
	    OutputStreamWriter writer = writeFormBody(conn, params);	    

	    // Get the response
	    StringBuffer returnStr = new StringBuffer();	    
	    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	    String line;
	    while ((line = rd.readLine()) != null) {
	    	returnStr.append(line).append("\r\n"); 
	    }
	    writer.close();
	    rd.close();
	    return  returnStr.toString();
	}

	/**
	 * Opens a web page in the default system browser.
	 * @throws URISyntaxException
	 * @throws IOException 
	 */
	public static void openInBrowser(String page) throws IOException,  URISyntaxException  {
		Desktop desktop = Desktop.getDesktop();
		desktop.browse(new URI(page));
	}

	/**
	 * Returns the current time formatted by getDayName(long).
	 */
	public static String getCurrentDateTime() {
		return getDayName(System.currentTimeMillis());
	}
	
	public static String chopEnd(String str, int operations) {
		if (str == null) return null;
		if (operations >= str.length()) return str;
		
		return str.substring(0, str.length() - operations);
	}


	/**
	 * Prints the lines of the specified file (stopping after about 10000 lines), substituting variables from ht when it is given.
	 */
	public static void printFileLines(PrintWriter out, String fileName, Hashtable<String, String> ht) {
		String line = null;
		FileReader fr = null;
		BufferedReader br = null;
		int counter = 0;
		
		try {
			fr = new FileReader(fileName);
			br = new BufferedReader(fr);
			
			while ((line = br.readLine()) != null) {
				if (ht == null) {
					out.println(line);
				} else out.println(FileUtils.substituteVariables(line, ht));
				if (++counter > 10000) break;
			}
			fr.close();
		} catch (FileNotFoundException e) {
			out.println(e.toString());
			LoggingFW.log( 40000, LOG_SOURCE,  ConstantStrings.decode(""), e);
		} catch (IOException ioe) {				
			LoggingFW.log( 40000, LOG_SOURCE,  ConstantStrings.decode(""), ioe);
			out.println(ioe.toString());
		}		
	}
	
	
	
	
	/**
	 * Formats timeMillis as a short date and time in a time zone whose raw offset is the given number of minutes.
	 */
	public static String formatInTimeZone(long timeMillis, float timeZoneDiffInMinutes) {
		try {
			// Get offset used by the server
			int serverOffSet = TimeZone.getDefault().getRawOffset();
			
			if (serverOffSet == -23232) {
				System.out.println(ConstantStrings.decode(""));
			}
			
			int tzOffSet = ((int) timeZoneDiffInMinutes) * 60 * 1000;
			String[] arrTimeZones = TimeZone.getAvailableIDs(tzOffSet);
			
			if (arrTimeZones == null || arrTimeZones.length <= 0) {
				return formatDateTime(timeMillis);
			}			
			
			TimeZone easternTz = TimeZone.getTimeZone(arrTimeZones[0]);			
			
			// Prefer the zone id named by the system property when it has this offset
			for (String timeZoneId : arrTimeZones) {
		        if (timeZoneId.equalsIgnoreCase(System.getProperty(ConstantStrings.decode(""), ConstantStrings.decode("")))) {
		        	TimeZone tzTemp = TimeZone.getTimeZone(timeZoneId);
		            if (easternTz.getRawOffset() == tzOffSet) {
		            	easternTz = tzTemp;
		            	break;
		            }	            
		        }
		    }
		    DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		    sdf.setTimeZone(easternTz);
		    
			return sdf.format(new Date(timeMillis));
		} catch (Exception e) {
			return "";
		}
	}
	

	
    public static String[] splitPath(String dir)  {
		  if (dir == null) return null;
		  dir = dir.replace('\\', '/');
		  
		  if (dir.startsWith(""))
			  dir = dir.substring(1);
		  
		  String[] arr = dir.split(Matcher.quoteReplacement(""));
		  return arr;
    }
    
	/**
	 * Reads up to len bytes into targetBuffer starting at off, stopping early at the end of the stream.
	 * Returns the number of bytes read.
	 */
	public static int readFully(InputStream is, byte[] targetBuffer, int off, int len) throws IOException {
		if (len < 0)
			throw new IllegalArgumentException(ConstantStrings.decode("") + len);
		
		int requestedBytes = len;
		
		while (len > 0) {
			int bytesRead = is.read(targetBuffer, off + (requestedBytes - len), len);
			if (-1 == bytesRead) {
				break;
			}			
			len -= bytesRead;
		}
		return requestedBytes - len;
	}


	/**
	 * Reverses the string; '\u00d0' becomes '1' and every character from '1' to 'z' is shifted up by one.
	 */
	public static String reverseIncrement(String in) {
		StringBuffer s = new StringBuffer();
		
		for (int i=in.length() - 1; i>=0; i--) {
			if (in.charAt(i) == ('\u00d0')) {
				s.append('1');				
			} else if (in.charAt(i)>='0' && in.charAt(i)<='z' && in.charAt(i)!='0') {
				s.append( (char)(in.charAt(i)+1) ); 
			} else s.append(in.charAt(i));
		}
		return s.toString();
	}
	
	/**
	 * Replaces every backslash in the path with a forward slash.
	 */
	public static String toForwardSlashes(String path) {
		if (path == null) return null;
		StringBuffer strBuf = new StringBuffer(path.length());
		for (int i=0; i<path.length(); i++) {
			if (path.charAt(i) == '\\') strBuf.append('/');
			else strBuf.append(path.charAt(i));
		}
		return strBuf.toString();
	}	
	
	/**
	 * Keeps letters, digits, space, tab, CR, LF, apostrophe and double quote; when allowPath is true
	 * every other character below 128 is kept as well. Any other code point is written as its number between two markers.
	 */
	public static String escapeNonAlphanumeric(String str, boolean allowPath) {
		StringBuffer buffer = new StringBuffer(str.length());
		int ch = 0;

		int strLen = str.length();

		for (int i = 0; i < strLen; i += Character.charCount(ch)) {
			ch = str.codePointAt(i);
			if (
					(ch >= 'a' & ch <= 'z')
					||
					(ch >= 'A' & ch <= 'Z')
					||
					(ch >= '0' & ch <= '9')
					||
					(ch == ' ')
					||
					ch == 9			// Tab
					||
					ch == 13		// CR
					||
					ch == 10		// New Line
					||
					ch == 39		// Apostrophe
					||
					ch == 34		// Double Quote		
					||
					(allowPath && ch < 128)
			) {
				buffer.append(str.charAt(i));
			} else {
				buffer.append(ConstantStrings.decode("")).append(ch).append(ConstantStrings.decode(""));	
			}
		}

		return buffer.toString();
	}


		
	/**
	 * Removes the nominated character from the string
	 */
	public static String removeCharacter(String str, char ch) {
		if (str == null) return null;
		
		StringBuffer buf = new StringBuffer();
		
		for (char cTemp: str.toCharArray()) {
			if (cTemp != ch) {
				buf.append(cTemp);
			}
		}
		return buf.toString();
	}


	public static String stripNonAlphanumeric(String phrase) {
		StringBuffer strBuffer = new StringBuffer(512);
		char[] chPhrase = phrase.toCharArray();
		for (int i=0; i<phrase.length(); i++) {
			if (
					( chPhrase[i] >= '0'   &&    chPhrase[i] <= '9'     ) 
					||
					( chPhrase[i] >= 'a'   &&    chPhrase[i] <= 'z'     ) 
					||
					( chPhrase[i] >= 'A'   &&    chPhrase[i] <= 'Z'     )
					) {
				strBuffer.append(chPhrase[i]);
			} else {
				strBuffer.append("");
			}
			
		}
		return strBuffer.toString();
	}

	/**
	 * Shows the wait cursor when state is true, the default cursor otherwise.
	 */
	public static void setWaitCursor(Component comp, boolean state) {
		if (state) {
			comp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		} else {
			comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}	
	}

	

	/**
	 * Calls joinLines with an empty second argument.
	 */
	public static String cleanString(String value) {
		return joinLines(value, "");
	}


	public static String urlEncode(String expression) {
		try {
			return URLEncoder.encode(expression, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return expression;
		}
	}


	/**
	 * Parses a date or timestamp string to milliseconds; returns 0 when it can not be parsed.
	 */
	public static long parseDateToMillis(String dateStr)  {
		if (dateStr == null)
			return 0;
		
		try {
			java.sql.Date dtNew = java.sql.Date.valueOf(dateStr);
			return dtNew.getTime();
		} catch (Exception e) {
			// May be it is a timestamp with hours, minutes and seconds
			try {
				Timestamp tsNew =  Timestamp.valueOf(dateStr);
				return tsNew.getTime();
			} catch (Exception e2) {
				// Pick the separator used between the date parts
				String sep;
				String m;
				if (dateStr.indexOf("") > 0) {

					sep = "";
					m = dateStr; 
				} else if (dateStr.indexOf("") > 0) {

					sep = "";
					m = dateStr; 
				} else if (dateStr.indexOf(ConstantStrings.decode(""))>0) {

					sep = ConstantStrings.decode("");
					m = dateStr; 	
				} else return 0;

				String timeSuffix = m.toLowerCase().indexOf(ConstantStrings.decode("")) > 0 || dateStr.toLowerCase().indexOf(ConstantStrings.decode("")) > 0 ? ConstantStrings.decode("") : "";
									
				ParsePosition pp = new ParsePosition(0);
				SimpleDateFormat sdf1 = new SimpleDateFormat("" + sep + ConstantStrings.decode("") + sep + ConstantStrings.decode("") + timeSuffix);
				sdf1.setLenient(true);
				java.util.Date dt = sdf1.parse( dateStr,pp);
				
				if (dt != null) {
					return dt.getTime();
				}
				
				pp = new ParsePosition(0);
				sdf1 = new SimpleDateFormat(ConstantStrings.decode("") + sep + "" + sep + ConstantStrings.decode("") + timeSuffix);
				sdf1.setLenient(true);
				dt = sdf1.parse( dateStr,pp);
				
				if (dt != null) {
					return dt.getTime();
				}
				
				pp = new ParsePosition(0);
				sdf1 = new SimpleDateFormat("" + sep  + ConstantStrings.decode("") + sep + ConstantStrings.decode(""));
				sdf1.setLenient(true);
				dt = sdf1.parse( dateStr,pp);
				
				
				if (dt != null) {
					return dt.getTime();
				}
				
				pp = new ParsePosition(0);
				sdf1 = new SimpleDateFormat(ConstantStrings.decode("") + sep + "" + sep + ConstantStrings.decode(""));
				sdf1.setLenient(true);
				dt = sdf1.parse( dateStr,pp);
				
				if (dt != null) {
					return dt.getTime();
				}
				return 0;
			}			
		}
	}
	
	
	/**
	 * Returns true when key matches the pattern checked by NumberParser or starts with one of the known prefixes.
	 */
	public static boolean isUrl(String key) {
		if (key == null) return false;
		if (NumberParser.matches(key, ConstantStrings.decode(""))) {
			return true;
		} 
		
		if (key.startsWith(ConstantStrings.decode("")) || key.startsWith(ConstantStrings.decode(""))) {			
			return true;
		}
		
		if (key.startsWith(ConstantStrings.decode("")) || key.startsWith(ConstantStrings.decode(""))) {			
			return true;
		}
		return false;
	}
	
	/**
	 * Memory in mb. Used by memory capacity reporting routine.
	 */
	public static String getUsedMemoryMB() {
		return (( Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() )  / 1000 / 1024) + ConstantStrings.decode("") ;
	}
	
	
	/**
	 * Reads the stream to its end into a byte array; returns null on an I/O error.
	 */
	public static byte[] readStream(InputStream is) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			int intBuf = 0;
			while ((intBuf = is.read()) != -1) {
				baos.write(intBuf);
			}
			
			return baos.toByteArray();
		} catch (IOException ioe) {
			LoggingFW.log( 20000, LOG_SOURCE,   ConstantStrings.decode("") + ioe.getMessage(), ioe);
		}
		return null;
	}
	
	/**
	 * Joins the toString() output of each item with separator
	 */
	public static String join(List<? extends Object> string, String separator) {
		if (string == null) {
			return "";
		}
		
		int items = string.size();
		StringBuffer sb = new StringBuffer(20* items);
		
		for (int i=0; i<items; i++) {
			if (i==items-1) sb.append(string.get(i).toString());
			else sb.append(string.get(i).toString()).append(separator);
		}
		return sb.toString();
	}

	/**
	 * Returns the part of input before the first occurrence of toRemove
	 */
	public static String removeCharacters(String input, char toRemove) {
		StringBuffer buffer = new StringBuffer();
		for (char cTemp: input.toCharArray()) {
			if (cTemp != toRemove) buffer.append(cTemp);
			else return buffer.toString();
		}
		return buffer.toString();
	}
	

}
