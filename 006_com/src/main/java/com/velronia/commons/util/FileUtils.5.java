package com.velronia.commons.util;
import com.velronia.commons.callback.ByteProgressListener;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.SSLException;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;

import unnamed.StringDecoder;

public class FileUtils {

    public static int counter = 0;
    
    public static final int ZERO = 0;

    public static final String EMPTY_STRING = "";
    public static final String LINE_SEPARATOR = System.getProperty(StringDecoder.decode("")); //$NON-NLS-1$
    public static final int TWO = 2;
    
    public static final int ONE = 1;
    public static final long HOUR_MILLIS = 1000*60*60;
	public static final String SYSTEM_PROPERTY_VALUE = System.getProperty(StringDecoder.decode("")); //$NON-NLS-1$
    public static final String EMPTY = ""; //$NON-NLS-1$
	public static final long MEGABYTE = 1024L * 1024L;
    
    /**
     * Returns true if this URL has the correct syntax or not. 
     * @param url URL to be validated
     * @return True if this URL has correct syntax.
     */
    public static boolean isValidUrl(String url) {
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException me) {
            return false;
        }
    }
    
    /**
	 * Returns the time prior to the given number of minutes in milliseconds.
	 * @param minutesAgo Time elapsed in minutes.
	 * @return Time in milliseconds.
	 */
	public static long minutesAgoMillis(int minutesAgo) {
		return System.currentTimeMillis() - 60000L * minutesAgo;
	}
    
    /**
     * Reads the file specified by 'filename' and adds its lines to the list 'v'.
     * 
     * @param v - The list to which the contents of the file are to be added.
     * @param filename - The name of the file to read.
     * @throws IOException - Throws exeception while reading the file.
     */
    public static void readLinesInto(List<String> v, String filename) throws IOException {
		if (filename == null)
			return;
		
		FileUtils.writeLines(v, new File(filename));
        
    }
    
    /**
     * @param url URL to be downloaded.
     * @param readTimeout How long to wait before timing out.
     * @param requestHeaderValue This gets stored into a request header. Ignored when null or empty.
     * @param responseHeaders If specified, response headers are stored in this parameter. Can be null.
     * 
     * @return Content of the URL specified.
     * @throws VelroniaException If the contents cannot be read.
     */
    public static String fetchUrlContent(String url, int readTimeout, String requestHeaderValue, Map<String, List<String>> responseHeaders) throws VelroniaException {
    	String result = null;
    	if ((result = new com.velronia.commons.net.httpclient.HttpFetcher(readTimeout).fetch(url, requestHeaderValue, responseHeaders)) != null) {
    		return result;
    	}
    	
    	URLConnection urlc	= null;
    	URL nwUrl = null; 
    	InputStream is = null;
    	
        try {
            nwUrl = new URL(url);
            urlc = nwUrl.openConnection();
            
            urlc.setConnectTimeout(readTimeout);
            urlc.setReadTimeout(readTimeout);
            if (requestHeaderValue != null && requestHeaderValue.length() > 0) {
            	urlc.setRequestProperty(StringDecoder.decode(""), requestHeaderValue);
            }
            // Connect
            urlc.connect();
            is = urlc.getInputStream();
            Map<String, List<String>> nextHeaderFields;
            if (responseHeaders != null && (nextHeaderFields = urlc.getHeaderFields()) != null) {
            	responseHeaders.putAll(nextHeaderFields);
            }
            
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            StringBuffer sb = new StringBuffer(4096);
            while((line = br.readLine()) != null) {
                sb.append(line).append(LINE_SEPARATOR);
            }
            
            br.close();
            is.close();
            
            return sb.toString();
        } catch (SSLException e) {
        	throw new VelroniaException(e.getMessage(), 1000001);
        } catch (IOException e) {
        	if (e instanceof FileNotFoundException) {
            	throw new VelroniaException(StringDecoder.decode(""), 1000002);
	        } else {
	        	throw new VelroniaException(e.getMessage(), 1000003);
	        }
        }
    }
    
    /**
     * Returns the number of bytes actually copied over.
     * Copying stops at the end of the file or at the first read that does not fill the buffer.
     * 
     * @param fileToCopy File to copy into the outputstream.
     * @param targetOs OutputStream to load up contents of the file.
     * @param numBytesToSkipBeforeCopying Number of bytes to skip before starting the copy.
     * @param copyCallback If not null, it will be periodically notified of the activity.
     * @return Total number of bytes copied into output stream.
     * @throws IOException Thrown by file system conditions.
     */
    public static long copyFileToStream(File fileToCopy, OutputStream targetOs, long numBytesToSkipBeforeCopying, ByteProgressListener copyCallback) throws IOException {
        long totalCopied = 0;
        RandomAccessFile raf = new RandomAccessFile(fileToCopy, "");
        raf.seek(numBytesToSkipBeforeCopying);
        
        int chunkSize = 4096;
        byte[] buffer = new byte[4096];
        int bytesRead = 0;
        int i = 0;
        while (true) {
            i++;
            bytesRead = raf.read(buffer);
            if (bytesRead <= 0) {
                if (copyCallback != null)
                    copyCallback.bytesCopiedSoFar(fileToCopy, totalCopied, 0, i, true);
                break;
            }
            totalCopied += bytesRead;
            targetOs.write(buffer, 0, bytesRead);
            if (bytesRead >= chunkSize) {
                if (copyCallback != null)
                    copyCallback.bytesCopiedSoFar(fileToCopy, totalCopied, chunkSize, i, false);
            } else {
                if (copyCallback != null)
                    copyCallback.bytesCopiedSoFar(fileToCopy, totalCopied, bytesRead, i, true);
                break;
            }
        }
        raf.close();
        return totalCopied;
    }

    /**
     * Returns true if the string specified matches a fixed pattern or not.
     * 
     * @param st - The string to be tested.
     * @return - true if the string matches the pattern, false if not or if it is null.
     */
    public static boolean matchesPattern(String st) {
        if (st == null)
            return false;
        return st.matches(StringDecoder.decode(""));
    }
    
    /**
     * Copies the contents of the source directory to the destination directory, using the filter specified.
     * @param pattern Filter that selects the files to be copied.
     */
    public static int copyFilesFiltered(File srcDir, File dstDir, FileFilter pattern, boolean oneFile, int characterToUse) throws IOException {
        return copyDirectory(srcDir, dstDir, pattern, oneFile, characterToUse, true);
    }

    
    /**
     * Fetches the entire contents of the URL specified.
     * 
     * @param url
     * @return Contents of the URL specified. 
     * @throws VelroniaException If the contents cannot be fetched.
     */
	public static byte[] fetchBytes(String url) throws VelroniaException {		
		return FileUtils.downloadUrl(url, null);
	}

    /**
     * Extracts the email domain from an email id. For example, it strips the "joe-@yahoo.com" to "yahoo.com"
     * 
     * @param email The email id from which the domain is to be extracted.
     * @return The domain portion of the email id in lower case. It ends at the first quote, white space or '>' character.
     */
    public static String getEmailDomain(String email) {
        if (email == null || email.trim().length() == 0) return ""; //$NON-NLS-1$
        email = email.toLowerCase();
        int index = -1;
        if ((index = email.indexOf('@')) == -1)
            return EMPTY; //$NON-NLS-1$
        char[] carr = email.toCharArray();
        int i = index + 1;
        StringBuffer sb = new StringBuffer(50);
        while (i < carr.length) {
            switch (carr[i]) {
            case '"':
            case ' ':
            case '\'':
            case '>':
                i = carr.length - 1;
                break;
            default:
                sb.append(carr[i]);
                break;
            }
            i++;
        }
        return sb.toString();
    }

	/**
	 * Deletes the file specified or the directory specified along with file/directories underneath it.
	 * @param fileOrDir The file or directory to be deleted.
	 * @return True if the file or directory was deleted or not.
	 */
    public static boolean deleteRecursively(File fileOrDir) {
    	// Return false when it does not exist
    	if (!fileOrDir.exists())
    		return false;
    	if (fileOrDir.isDirectory()) {
    		String[] children = fileOrDir.list();
    		if (children == null)
    			return false;
    		for (int i = 0; i < children.length; i++) {
                if (!deleteRecursively(new File(fileOrDir, children[i])))
                    return false;
            }
       	}
    	return fileOrDir.delete();

    }
    
    /**
     * Formats the time specified using a fixed date pattern.
     */
    public static String formatTimestamp2(long time) {
    	String dp = StringDecoder.decode(""); //$NON-NLS-1$
		DateFormat df = new SimpleDateFormat(dp);
		Date d = new java.util.Date(time);
		return df.format(d);
    }

	
	/**
	 * Returns the time computed by startOfDayMillis for the first day of the current month, rolled by the number of months specified.
	 * 
	 * @param numMonthsBack Number of months to roll the month field by.
	 * @param desiredEndOfMonthTimeStamp Passed on to startOfDayMillis.
	 * @return Time in milliseconds.
	 */
	public static long monthOffsetMillis(int numMonthsBack, boolean desiredEndOfMonthTimeStamp) {
		GregorianCalendar cal = new GregorianCalendar();
		long ret = startOfDayMillis(-(cal.get(Calendar.DAY_OF_MONTH)-1), desiredEndOfMonthTimeStamp);
		if (cal.get(Calendar.DAY_OF_MONTH) > 1)
			cal.setTimeInMillis(ret);
		cal.roll(Calendar.MONTH, numMonthsBack);
		return cal.getTimeInMillis();
	}
    
    /**
     * Returns a string array each of which represents a line in the string specified.
     * 
     * @param grandString - String that contains multiple lines. Lines are delimited by the end-of-line character.
     * @return - A string array where each of the elements in this array represents each line in the string specified.
     */
    public static String[] splitLines(String grandString) {
        List<String> v = new ArrayList<String>(20);
        LineNumberReader lnr = null;
        if (grandString == null)
            return new String[0];
        try {
            lnr = new LineNumberReader(new StringReader(grandString));
            String line = null;
            while ((line = lnr.readLine()) != null)
                v.add(line);
            lnr.close();
            lnr = null;
        } catch (IOException e) {
            // Keep the lines read so far
        }
        String[] returnArr = new String[v.size()];
        int i = 0;
        while (i < v.size()) {
            returnArr[i] = v.get(i++);
        }
        return returnArr;
    }
    
    /**
     * Parses the integer specified after skipping its leading zeros and spaces.
     * @param sIn String to be parsed.
     * @return The parsed value, or 0 if the string holds only zeros and spaces.
     */
    public static int parseLeadingZeroInt(String sIn) {
    	char[] ch = sIn.toCharArray();
    	int i = 0;
    	while (i < ch.length) {
    		if (ch[i] == '0' || ch[i] == ' ')
    			i++;
    		else
    			break;
    	}
    	if (i == ch.length)
    		return 0;
    	return Integer.parseInt(sIn.substring(i, sIn.length()));
    }
    
	/**
	 * Returns the date-time in short format in the time zone specified. Without a time zone, formatDateTime2 is used.
	 * @param time Time in milliseconds From Java epoch.
	 * @param timeZoneId
	 * @return
	 */
	public static String formatDateTimeInZone(long time, String timeZoneId) {
		if (timeZoneId == null || timeZoneId.isEmpty()) {
			return FileUtils.formatDateTime2(time);
		}
		TimeZone dstTimeZone = TimeZone.getTimeZone(timeZoneId);
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		df.setTimeZone(dstTimeZone);
		Date d = new Date(time);
		return df.format(d);
	}

	/**
	 * Returns the text contained in the newline separated string 'st' with their lines wrapped to 'width' characters.
	 * If the string is null or empty, an empty string is returned.
	 * @param st
	 * @param width
	 * @return text wrapped to 'width' chars.
	 */
	public static String wrapText(String st, int width, String newLineConstant) {
		if (st == null || st.length() == 0) {
			return EMPTY_STRING;
		}

		// Wrap each line separately
		LineNumberReader lnr = new LineNumberReader(new StringReader(st));
		StringBuffer returnSb = new StringBuffer(st.length() + 100);
		String line;
		try {			
			while((line = lnr.readLine()) != null) {
				returnSb.append(wrapText2(line, width, newLineConstant)).append(newLineConstant);
			} 
		} catch (IOException e) {
			return st;
		}
		return returnSb.toString();
	}
	
	/**
	 * Returns the plain text contained in the html specified.
	 * @param htmlDocument Content of the HTML document.
	 * @return Plain text version of the htmlDocument specified.
	 * @throws VelroniaException If the text of the document cannot be read.
	 */
	public static String htmlToPlainText(String htmlDocument) throws VelroniaException {
		JEditorPane jep = new JEditorPane();
		jep.setEditorKit(new HTMLEditorKit());
		jep.setText(htmlDocument);
		try {
			System.out.println(StringDecoder.decode("") + jep.getDocument().getLength()); //$NON-NLS-1$
			return jep.getDocument().getText(0, jep.getDocument().getLength());
		} catch (BadLocationException e) {
			throw new VelroniaException(StringDecoder.decode(""), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Prompts the user for entering the password. If they click cancel, null is returned
	 * @param parent
	 * @param message Message to be displayed.
	 * @param title Title to be displayed
	 * @return The password entered or null if they cancelled.
	 */
	public static String promptPassword(Component parent, String message, String title) {
		final JLabel label = new JLabel(message);
		final JPasswordField pass = new JPasswordField();

		JOptionPane optionPane = new JOptionPane(new Object[] {label, pass}, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = optionPane.createDialog(parent, title);

		dialog.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent ce) {
				// Give the password field the focus once the dialog is shown
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						pass.requestFocusInWindow();
					}
				});
			}
		});

		dialog.setVisible(true);
		Object result = optionPane.getValue();
		dialog.dispose();

		String password = null;
		if (result instanceof Integer && (Integer) result == JOptionPane.OK_OPTION) {
			char[] passwordChars = pass.getPassword();
			password = new String(passwordChars);
		}
		return password;
	}

	// Shifts the time specified forward or backward by a fixed offset
	public static long applyOffsetConstant(long dtm, boolean forBilling) {
		if (forBilling) {
			return dtm + 11078652;
		}
		return dtm - 11078652;
	}


	public static String replacePlaceholders(String templateString, Hashtable<String, String> overrides, String delimeter) {
		int i = 0;
		if ((i = templateString.indexOf(delimeter)) == -1) {
			return templateString;
		}
		int end = templateString.indexOf(delimeter, i+delimeter.length());
		if (end == -1) {
			return templateString;
		}
		String key = templateString.substring(i+delimeter.length(), end);
		String valueThatReplacessTheKey = overrides.get(key);
		if (valueThatReplacessTheKey == null) {
			return templateString;
		}
		templateString = replaceAll2(templateString, delimeter + key + delimeter, valueThatReplacessTheKey);
		return replacePlaceholders(templateString, overrides, delimeter);
		
	}

	/**
	 * Copy the range of bytes specified from one file to the other
	 * @param fileToCopyFrom Input file to copy from.
	 * @param fileToCopyTo Input file to copy to.
	 * @param startIndex Position to begin the copy.
	 * @param numBytesToCopy Number of bytes to copy. If 0 or less, the length of the source file is used.
	 * @throws IOException Thrown by file system conditions.
	 */
	public static void copyFileRange(File fileToCopyFrom, File fileToCopyTo, long startIndex, long numBytesToCopy) throws IOException {

			FileInputStream fis  = new FileInputStream(fileToCopyFrom);
			FileOutputStream fos = new FileOutputStream(fileToCopyTo);

			FileChannel source      = fis.getChannel();
			FileChannel destination = fos.getChannel();

	 	  
			if (numBytesToCopy <= 0) {
				numBytesToCopy = fileToCopyFrom.length();
			}
			long size = numBytesToCopy;
	      
			while (size > 0) {                // The channel may not transfer all the bytes asked for, so keep trying.
				long count = source.transferTo(startIndex, size, destination);
				if (count <= 0) {
					break;                    // Nothing left to read in the source
				}
				size = size - count;          // How many more to read,
				startIndex = startIndex + count;            // and where from.
			}

			source.close();
			destination.close();
			fis.close();
			fos.close(); // Close the original Streams   
		  }

	/**
	 * Returns a vector that represents the resultset specified.
	 * 
	 * @param rs Resultset to be converted to a vector.
	 * @param initialCapacityOfVector initial capacity of the vector. This helps in optimizing the allocation scheme.
	 * @param returnColumnNames When true, the first row represents column names.
	 * @return Vector representing the recordset's data, or null if the column count cannot be read.
	 * @throws SQLException
	 */
	public static Vector<String[]> resultSetToVector(ResultSet rs, int initialCapacityOfVector, boolean returnColumnNames) throws SQLException {
		if (rs == null) {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("")); //$NON-NLS-1$
		}
	    
		int count = 0;
		try {
			count = rs.getMetaData().getColumnCount();
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}	
		Vector<String[]> returnData = new Vector<String[]>(initialCapacityOfVector); // We will add this many records
		
		// Add column names as the first row, if asked for
		String[] row;
		if (returnColumnNames) {
			row = new String[count];
			for (int i = ONE; i <= count; i++) {
				row[i-1] = rs.getMetaData().getColumnName(i);
			}
			returnData.add(row);
		}
		
	    
		// Now add one row per record
		while (rs.next()) {
			row = new String[count];
			for (int i = ONE; i <= count; i++) {
				row[i-1] = rs.getString(i);
			}
			returnData.addElement(row);
		}
		return returnData;
	}
	
	/**
	 * 
	 * @param input
	 * @return new String(decodeBase64Url(input), StandardCharsets.UTF_8)
	 */
	public static String decodeUtf8(String input) {
		if (input == null) {
			return null;
		}
		return new String(decodeBase64Url(input.toCharArray()), StandardCharsets.UTF_8);
	}

	public static boolean isSmallInteger(String st) { 
		try {
			if (st == null) {
				return false;
			}
			if (st.length() > 10) {
				return false;
			}
			for (int i = 0; i < st.toCharArray().length; i++) {
				if (i == 0 && st.toCharArray()[i] == '-') {
					continue;
				}
				if (!Character.isDigit(st.toCharArray()[i])) {
					return false;
				}
			} 
			Integer.parseInt(st);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	public static String decodeValue2(String encodedValue) throws VelroniaException {
		return FileCipher.decryptToken(encodedValue);
	}

    
	/**
	 * Returns the result of replacing HTML tags with either a space of a new line character.
	 * @param st String from which the HTML tags are to be removed.
	 * @param delimiterSpace If true, the HTML tags are replaced with space character. If not, they are replaced with a single space.
	 * @return A string with HTML tags removed and spaces in place where the HTML tags were.
	 */
	public static String toPlainText(String st, boolean delimiterSpace) {
		return stripTags(st, delimiterSpace, false);
	}
		
	
    /**
     * Returns the part of the string before the last occurrence of a fixed marker.
     * @param absolutePath String to be cut.
     * @return The part before the marker, the string itself if the marker is not found, or null if the string is null.
     */
	public static String substringBeforeLastMarker(String absolutePath) {
		if (absolutePath == null) {
			return null;
		}
		int i = absolutePath.lastIndexOf(StringDecoder.decode(""));
		if (i == -1) {
			return absolutePath;
		}
		return absolutePath.substring(ZERO, i);
	}
	
	/**
	 * @param msg string to identify the section from where this is is invoked. Give something descriptive.
	 */
	public static void printDiagnostics(String msg) {
		System.out.println(StringDecoder.decode("") + msg + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println(StringDecoder.decode("") + FileUtils.getUsedMemoryMb()); //$NON-NLS-1$
		System.out.println(StringDecoder.decode("") + FileUtils.usedMemoryMb()); //$NON-NLS-1$
		System.out.println(StringDecoder.decode("") + FileUtils.getMaxMemoryMb()); //$NON-NLS-1$
	}
	
	/**
	 * Returns the elements specified in the string as a set.
	 * @param st String to be split into element and inserted into the set.
	 * @param delimiter Character to be used to separate one element from another.
	 * @return Set containing elements specified in the string
	 */
	public static Set<String> splitToSet(String st, String delimiter) {
		Set<String> set = new HashSet<String>(); 
		Tokenizer tokv = new Tokenizer(st, delimiter);
		for (int i = 0; i < tokv.countTokens(); i++) {
			set.add(tokv.tokenAt(i).trim());
		}
		return set;
	}
	
	/**
	 * Strips the HTML tags contained in the string.
	 * @param id String whose HTML tags are to be removed.
	 * @param delimiterSpace If true, the HTML tags are replaced with space character. If not, they are replaced with a single space.
	 * @param trailingCR When true, after the matching end tag is found a carriage return is added.
	 * @return  String whose HTML tags are removed and with their content is white space it is replaced by new line character
	 */
	public static String stripTags(String id, boolean delimiterSpace, boolean trailingCR) {
		char[] ca = id.toCharArray();

		StringBuffer sb = new StringBuffer(id.length());
		StringBuffer tagWaiting = new StringBuffer(10);
		boolean readMode = true;
		boolean tagMode = !readMode;
		boolean mode = readMode;
		boolean endTagFound = false;
		boolean openTagFound = false;
		if (delimiterSpace) {
			trailingCR = !delimiterSpace;
		}

		for (int i = 0; i < ca.length; i++) {
			switch (ca[i]) {
			case '<' :
				openTagFound = true;
				mode = tagMode;
				if (delimiterSpace) {
					tagWaiting.append(' ');
				}
				if (tagWaiting.length() > 0) {
					if (delimiterSpace) {
						sb.append(tagWaiting.toString());
					} else {
						sb.append(tagWaiting.toString().trim()).append(' ');
					}
					tagWaiting.setLength(0);
				}
				break;
			case '>' :
				mode = readMode;
				if (delimiterSpace) {
					tagWaiting.append(' ');
				}

				if (trailingCR && endTagFound) {
					sb.append("\r\n"); //$NON-NLS-1$
				}
				endTagFound = !readMode;
				openTagFound = false;

				break;
			default :
				if (openTagFound) {
					if (ca[i] == '/') {
						endTagFound = !tagMode;
					}
				}
				openTagFound = false;
				if (mode == readMode)
					tagWaiting.append(ca[i]);
				else if (mode == tagMode) {
					if (delimiterSpace)
						tagWaiting.append(' ');
				}
			}
		}
		if (delimiterSpace) {
			sb.append(tagWaiting.toString());
		} else {
			sb.append(tagWaiting.toString().trim()).append(' ');
		}
		
		if (delimiterSpace) {
			return sb.toString();
		}
		return sb.toString().trim();
	}
 	
 	/**
 	 * Pads the string specified with on the right 'paddingSymbol's until a total length of 'outputStringLength' is achieved.
 	 * @param st Input string that is to be padded. Null is treated as an empty string.
 	 * @param outputStringLength Total length of the output string.
 	 * @param paddingSymbol If the input string does not have enough characters, this character is used to pad.
 	 * @return Padded string until a total length of 'outputStringLength' is achieved. If 'st' happens to be null, a string with outputStringLength containing paddingSymbols is returned 
 	 */
 	public static String padRight(String st, int outputStringLength, char paddingSymbol) {
 		if (st == null) {
 			st = "";
 		}
 		if (st.length() >= outputStringLength) {
 			return st;
 		}
 		char[] retChars = new char[outputStringLength];
 		for (int i = 0; i < retChars.length; i++) {
 			if (i < st.length()) {
 				retChars[i]	= st.charAt(i);
 			} else {
 				retChars[i] = paddingSymbol;
 			}
 		}
 		return new String(retChars);
 	}
    
// These routines allow us to generate a random string with the characters: a-z, A-Z
 	public static String randomString(int size) {
 		if (size < 1)
 			return EMPTY;
 		char[] chars = new char[52];
 		StringBuffer random = new StringBuffer(size);
 		int count = 0;
 		for (char c = 'A'; c <= 'z'; c++) {
 			if (((c > 64) && (c < 91)) || (c > 96))
 				chars[count++] = c;
 		}
 		for (int i = 0; i < size; i++) {
 			random.append(chars[randomInRange(0, chars.length-1)]);
 		}
 		return random.toString();
 	}


 	public static String renderTemplate(String templateFileNameOrTemplateData, Hashtable<String, String> desiredTokenValueMap) {
 		StringWriter sw = new StringWriter(1024);
 		PrintWriter pw = new PrintWriter(sw, true);
 		FileUtils.copyFileReplacingTokens(pw, templateFileNameOrTemplateData, desiredTokenValueMap);
 		return sw.toString();
 	}

 	public static int parseIntOrDefault2(String int_, int defaultValue) {
 		if (int_ == null || int_.isEmpty()) {
 			return defaultValue;
 		} else {
 			try {
 				return Integer.parseInt(int_);
 			} catch (NumberFormatException e) {
 				return defaultValue;
 			}
 		}
 	}

	public static String getUsedMemoryMb() {
		return Runtime.getRuntime().totalMemory()/1024000L + StringDecoder.decode(""); //$NON-NLS-1$
	}
 	
 	
}
