package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import javax.swing.JFileChooser;
import unnamed.StringDecoder;

public class FileUtil {

	public final static String LINE_SEPARATOR = System.getProperty(StringDecoder.decode(""));
	public final static long KILOBYTE = 1024;
	public final static long MEGABYTE = 1024*KILOBYTE;
	public final static long GIGABYTE = 1024*MEGABYTE;
	public final static long TERABYTE = 1024*GIGABYTE;
	public final static long MILLIS_PER_DAY = 1000*60*60*24L;
	public final static long MILLIS_PER_SECOND = 1000L;
	public final static int TWO = 2;
	private static final String EMPTY_TEXT = "";
	public final static long TEN_MINUTES = 10L * 60L * 1000L;
	public static final String CRLF = "\r\n";
	/* Path of the file or directory last selected in a file chooser */
	private static String cachedValue;
	public static final String BLANK = "";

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

}
