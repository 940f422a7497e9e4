package com.velronia.commons.util;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.callback.ByteRangeListener;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import org.apache.commons.lang.StringEscapeUtils;
import unnamed.StringDecoder;

public class FileUtils {

	public static final String EMPTY = "";
	private static String lastDirectory; 
	public static final String LINE_SEPARATOR = System.getProperty(StringDecoder.decode(""));
	public static final long KILOBYTE = 1024;
	public static final long MEGABYTE = KILOBYTE * KILOBYTE;
	public static final long GIGABYTE = MEGABYTE * KILOBYTE;
	public static final long TERABYTE = GIGABYTE * KILOBYTE;
	public static final int ONE = 1, TWO = 2, ZERO = 0; 
	public static final long HOUR_MILLIS = 60 * 60 * 1000;
	public static final String separator;
	
	public static File chooseFile(Component aWindow, String aStartDirectory, String[] aExtensions, boolean readOnLoad, int selMode){
		
		int dialogButtonType = readOnLoad ? JFileChooser.OPEN_DIALOG : JFileChooser.CUSTOM_DIALOG;
		JFileChooser aFC = new JFileChooser ();
		
		switch(dialogButtonType) {
		case JFileChooser.OPEN_DIALOG:
			aFC.setDialogType(JFileChooser.OPEN_DIALOG);
			aFC.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
			break;
		case JFileChooser.CUSTOM_DIALOG:
			aFC.setDialogType(JFileChooser.SAVE_DIALOG);
			aFC.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
			break;
		}
		
		switch(selMode) {
		case 1:
			aFC.setFileSelectionMode(JFileChooser.FILES_ONLY);
			break;
		case 2:
			aFC.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			break;
		case 3:
			aFC.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			break;
		}

		String aDesc, aExt;
		if (aExtensions != null){
			for (int i=0; i<aExtensions.length; i++){
				StringTokenizer st = new StringTokenizer(aExtensions[i], "");
				aExt = st.nextToken();
				aDesc = st.nextToken();
				final String ext = aExt;
				final String desc = aDesc;
				javax.swing.filechooser.FileFilter filter = new javax.swing.filechooser.FileFilter (){
					public boolean accept(File pathname) {
						if (pathname.isDirectory()) return true;
						return pathname.getName().endsWith(ext);    
					}
					public String getDescription () {
						return desc;
					}
				};
				aFC.setFileFilter(filter);
			}
		}
		
		if (aStartDirectory == null || aStartDirectory.trim().length() == 0){
			if (lastDirectory != null){
				aStartDirectory = lastDirectory;
			}else {
				aStartDirectory = System.getProperty(StringDecoder.decode(""));
			};
		};
		
		if (aStartDirectory != null && aStartDirectory.trim().length()>0) aFC.setCurrentDirectory(new File(aStartDirectory));
		
		// Show open dialog; this method does not return until the dialog is closed
		if (aFC.showOpenDialog(aWindow) == JFileChooser.APPROVE_OPTION) {
			lastDirectory = aFC.getSelectedFile().getPath(); 
			return aFC.getSelectedFile();
		};
		
		return null;
	}
	
	public static String charCodesOf(String str) {
	    StringBuffer sb = new StringBuffer();
	    for (char c: str.toCharArray())
	        sb.append(StringDecoder.decode("")).append((int)c).append(StringDecoder.decode(""));
	    return sb.toString();
	}

	public static long startOfDay(long timestamp) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(timestamp);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	
	public static boolean isEnabled(String strValue) {
		return isValidHost(strValue, false);
	}
	
	public static String currentTimestamp2() {
		return getDayOfWeekName(System.currentTimeMillis());
	}
	
	public static int parseIntOrDefault(String str, int defaultValue) {
		try {
			return parseIntStrict(str);
		} catch (VelroniaException e) {
			return defaultValue;
		}
	}
	
	public static String toHexString(int[] buffer) {
		StringBuffer sb = new StringBuffer(buffer.length);
		for (int i=0; i<buffer.length; i++) {
			sb.append(Integer.toHexString(buffer[i]));
		}
		return sb.toString();
	}
	
	public static String[] splitTokens(String str) {
		return tokenize2(str).toArray(new String[0]);
	}
	
	public static String randomUuid() {
		return UUID.randomUUID().toString();
	}
	
	public static String readString(InputStream is) {
		return readStreamToString2(is, -1L); 
	}
	
	// Keep reading until the requested range of the byte array is filled or EOF is reached; return count read
    // Returns 0 if EOF at start of read     
    public static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
      int bytesRead;
      int totalRead = 0;
      if (len<0) throw new IllegalArgumentException(StringDecoder.decode("") + len);
      while(len>0) {
        bytesRead = in.read(buf, off + totalRead, len);
        if (-1 == bytesRead) break;
        totalRead += bytesRead;
        len -= bytesRead;
      }
      return totalRead;
    }

	
    public static String replaceTokens(String source, String tokenName, String tokenValue, boolean matchCase) {
    	return replaceOccurrence(source, tokenName, tokenValue, matchCase, false);
    }
    	
    public static String decodeValue(String src) throws VelroniaException{
    	return FileCipher.encryptToken(src);
    }
    
	public static boolean isValidToken(String token, long maxDrift) {
		
		if (token == null || token.length()<10) return false; // String is too short for it to be a valid challenge token
		int separatorIndex = token.indexOf('.');
		if (separatorIndex==-1) return false; // Token is missing the separator
		long currentTime = System.currentTimeMillis();
		long timeInToken = parseLongOrDefault(token, 0);
		if (Math.abs(timeInToken - System.currentTimeMillis()) > maxDrift) return false; // Invalid token, too old to be interesting or highly unlikely to be real 
		if ((currentTime + EMPTY).length() != separatorIndex) return false; // Length of system time  and the separator marker is out of sync
		String middle = token.substring(0, 11 + (currentTime + EMPTY).length());
		long pseudoHash = middle.hashCode() * 19L;
		String last = token.substring(middle.length());
		long lastAmount = parseLongOrDefault(last, 0);
		if ( lastAmount  != pseudoHash) return false;
		return true;
	}
	
	public static String freeMemoryMb() {
		return Runtime.getRuntime().freeMemory() / 1024000L + StringDecoder.decode(""); 
	}
	
	public static long startOfToday() {
		GregorianCalendar cal = new GregorianCalendar(); 
		cal.set(Calendar.HOUR_OF_DAY, 0); 
		cal.set(Calendar.MINUTE, 0); 
		cal.set(Calendar.SECOND, 0); 
		cal.set(Calendar.MILLISECOND, 0); 
		return cal.getTimeInMillis();
	}
	
	public static byte[] downloadUrl(String url, StringBuffer contentType) throws VelroniaException {
		
		URL aUrl;
		try {
			aUrl = new URL(url);
			URLConnection urlConnection = aUrl.openConnection();
			// an optional request property taken from the system properties
			String requestValue = System.getProperty("", "");
			if (requestValue.length()>0) urlConnection.setRequestProperty(StringDecoder.decode(""), requestValue);
			if (contentType != null) contentType.append(urlConnection.getContentType() != null ? urlConnection.getContentType():EMPTY);
			InputStream inputStream = urlConnection.getInputStream();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte bufBytes[] = new byte[1024];
	        int read;
	        while((read = inputStream.read(bufBytes, 0, bufBytes.length)) != -1) {
	            outputStream.write(bufBytes, 0, read);
	        }
			
			return outputStream.toByteArray();
		}catch (FileNotFoundException e){
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
		}catch (UnknownHostException e){
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
		}catch (IOException e){
			throw new VelroniaException(e.getMessage());
		}
	}
	
	public static String substringAfter(char ch, String str) {
		if (str == null) return null;
		int index = str.indexOf(ch);
		if (index == -1) return str;
		return str.substring(index+1);
	}
	
	public static List<String> readLines(File file, boolean ignoreBlankLines) throws IOException {
		List<String> lines = new ArrayList<String>();
		FileInputStream fis = new FileInputStream(file);
		BufferedReader aBufferedReader = new BufferedReader(new InputStreamReader(fis, EMPTY));
		LineNumberReader lnr = new LineNumberReader(aBufferedReader);
		String nextLine = null;
		try {
			while ((nextLine = lnr.readLine()) != null) {
				if (nextLine.trim().startsWith(StringDecoder.decode(""))) continue;
				if (ignoreBlankLines && nextLine.trim().length() == 0) continue; // skip blank lines
				lines.add(nextLine);
			}
		}finally {
			lnr.close();
			fis.close();
		}
		return lines;
	}	
	
	
	public static String randomString2(int textLength) {
		if (textLength < 1) return EMPTY;
		char[] theseChars = new char[62];
		StringBuffer sb = new StringBuffer(textLength);
		int index = 0;
		for (char i=0x30; i <= 0x7A; i++) {
			if ((i>=0x3A && i<=0x40) || (i>=0x5B && i<=0x60)) continue;
			theseChars[index++] = i;
		}
		for (int i=0; i<textLength; i++) {
			index = randomInRange(0, theseChars.length - 1);
			sb.append(theseChars[index]);
		}
		return sb.toString();
	}
	
	public static String joinWithSeparator(String path, boolean preserveSeparator) {
		
		boolean startsWithSeparator = false;
		
		if (path == null) return path;
		if (path.startsWith(EMPTY) || path.startsWith(StringDecoder.decode(""))) startsWithSeparator = true;
		
		String[] tokens = splitPath(path);
		if (tokens == null) return null;
		if (tokens.length == 0) return EMPTY;
		
		String sep = preserveSeparator ? EMPTY : separator;
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<tokens.length-1; i++) {
			if (sb.length() > 0) sb.append(sep);
			sb.append(tokens[i]);
		}
		
		if (!startsWithSeparator) return sb.toString();
		else return sep + sb.toString();
	}
	
	public static String substituteVariables(String templateText, Hashtable<String, String> values){
		return replacePlaceholders(templateText, values, StringDecoder.decode(""));
	}

	public static byte[] readBytes(InputStream inputStream) {
		// this is dangerous for large files
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			int c;
			while ((c = inputStream.read()) != -1) {
				bos.write(c);
			}
		} catch (IOException e) {
			LoggingFW.log(20000, EMPTY, StringDecoder.decode("") + e.getMessage(), e);
			return null;
		}
		return bos.toByteArray();
	}
	
	public static boolean copyFile(File src, File dest) {
		return copyFileLimited(src, dest, 1000);
	}

	public static String expandTemplate(Map<?, ?> hashtable, String template) {
		return mapToString(hashtable, template, true);
	}
	
    public static void copyFileToStream(File inputFile, OutputStream outputStream) throws IOException {
    	copyFileWithProgress(inputFile, outputStream, (ByteRangeListener)null);
    }
	
	public static List<String> tokenize2(String command) {

		StringTokenizer aToken = new StringTokenizer (command, StringDecoder.decode(""));
		List<String> tokens = new ArrayList<String>();

		String tempToken;
		while(aToken.hasMoreTokens()){
			tempToken = aToken.nextToken();
			if (tempToken.trim().length()>0) tokens.add(tempToken.trim());
		};
		return tokens;
	}

	
	public static int indexOfBytes(byte[] source, byte[] needle, int beginIndex) {
		// Created using an algorithm by Knuth, Morris and Pratt
		
		int lenSource = source.length;
		int lenTarget = needle.length;
		
		int[] pi = buildPrefixTable(needle);
		int m = beginIndex; // Start m
		int i = 0; // Start i
		
		while ( m < lenSource ) {
			while (i > 0 && needle[i] != source[m]) {
				i = pi[i-1];
			}
			if (needle[i] == source[m]) {
				i = i + 1;
			}
			if (i == lenTarget) {
				return m - lenTarget + 1;
			}
			m = m + 1;
		}
		
		return -1;
	}
	
	public static String formatDateOffset(int dayOffset) {
		
		GregorianCalendar gc = new GregorianCalendar();
		if (dayOffset != 0) gc.add(Calendar.DATE, dayOffset);
		return 
			gc.get(Calendar.YEAR) + 
			padLeftWithZeros(gc.get(Calendar.MONTH) + 1, 2) +
			padLeftWithZeros(gc.get(Calendar.DATE), 2);
	}
	
	public static String formatDateTime2(long timestamp) {
		try {
			java.text.DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			return df.format(new Date(timestamp));
		} catch (Exception e) {
			return EMPTY;
		}
	}

	
	public static boolean writeStreamToFile(File outputFile, InputStream inputStream) {
		BufferedOutputStream fos = null;
	    try {
	    	fos = new BufferedOutputStream( new FileOutputStream(outputFile));
    		byte bufBytes[] = new byte[1024];
	        int read;
	        while((read = inputStream.read(bufBytes, 0, bufBytes.length)) != -1) {
	            if(read == -1) break;
	            fos.write(bufBytes, 0, read);
	        }
	    }catch (Exception e) {
	    	LoggingFW.log(40000, EMPTY, StringDecoder.decode("") + e.getMessage());
	    	return false;
	    }finally{
	    	try{
	    		if (fos != null) fos.close();
	    	}catch (IOException ioe) {
	    		// IGNORE
	    	}
	    }
	    return true;
	}
	
	public static String escapeBytes(byte[] encodedString, String separator) {
		StringBuffer sb = new StringBuffer(1024);
		if (encodedString == null) return EMPTY;
		boolean lastValueEmpty = true;
		for (int i=0; i<encodedString.length; i++) {
			if (!lastValueEmpty) sb.append (separator);
			if (encodedString[i] == 0x00) { sb.append(StringDecoder.decode("")); lastValueEmpty = false;}
			else
			if (encodedString[i] == 0x0A) { sb.append(StringDecoder.decode("")); lastValueEmpty = false;}
			else
			if (encodedString[i] == 0x0D) { sb.append(StringDecoder.decode("")); lastValueEmpty = false;}
			else 
			if (encodedString[i] == 0x09) { sb.append(StringDecoder.decode("")); lastValueEmpty = false;}
			else
			if (encodedString[i] == 0x08) { sb.append(StringDecoder.decode("")); lastValueEmpty = false;}
			else
			if (encodedString[i] == ' ') { sb.append(StringDecoder.decode("")); lastValueEmpty = false;}
			else
			if (encodedString[i] >= '!' && encodedString[i] <= '~') { sb.append((char)encodedString[i]); lastValueEmpty = false;}
			else {
				sb.append(StringDecoder.decode("")).append((int)encodedString[i]).append(StringDecoder.decode(""));
				lastValueEmpty = false;
			}
		}
		return sb.toString();
	}
	
	public static String joinList(List<? extends Object> list, String separator) {
		if (list == null) return EMPTY;
		int valueCount = list.size();
		StringBuffer sb = new StringBuffer(valueCount * 20);
		String value;
		for (int i=0; i<valueCount; i++) {
			if (i == valueCount-1) {
				value = list.get(i).toString();
				sb.append(value);
			}else{
				value = list.get(i).toString();
				sb.append(value).append(separator);
			};
		};
		return sb.toString();	
	}
	
	public static String promptInput(Component aWindow, String label) {
		return JOptionPane.showInputDialog(
			aWindow,
			label,
			StringDecoder.decode(""),
		    JOptionPane.QUESTION_MESSAGE);
	}
	
	public static String unescapeHtml(String escaped) {
		String unescapedHTML = StringEscapeUtils.unescapeHtml(escaped);
		return unescapedHTML;
	}
	
	public static String collapseBlankLines(String src) {
		StringBuffer sb = new StringBuffer();
		boolean isPrevLineEmpty = false;
		if (src == null) return null;
		LineNumberReader lnr = new LineNumberReader(new StringReader(src));
		try {
			String line;
			while ((line = lnr.readLine()) != null) {
				if (line.trim().isEmpty()) {
					if (!isPrevLineEmpty) {
						sb.append(LINE_SEPARATOR);
						isPrevLineEmpty = true;
					}
				}else{
					isPrevLineEmpty = false;
					sb.append(line).append(LINE_SEPARATOR);
				}
			}
		} catch (IOException e) {

		}
		return sb.toString().trim();
	}
	
	/**
	 * Center the window on its parent, or on the desktop when there is no parent
	 * @param window
	 * @param parent
	 */
	public static void centerOn(Container window, Container parent){
		
		if (parent != null){
			Dimension windowSize = window.getPreferredSize();
			Dimension parentSize = parent.getSize();
			Point p = parent.getLocationOnScreen();

			int x = p.x + (parentSize.width - windowSize.width) / 2;
			int y = p.y + (parentSize.height - windowSize.height) / 2;
			window.setLocation(x, y);
			
		}else{

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension windowSize = window.getSize();

			if (windowSize.height > screenSize.height) {
				windowSize.height = screenSize.height;
			}
			if (windowSize.width > screenSize.width) {
				windowSize.width = screenSize.width;
			}

			window.setLocation((screenSize.width - windowSize.width) / 2,
					(screenSize.height - windowSize.height) / 2);
		}
	}
}
