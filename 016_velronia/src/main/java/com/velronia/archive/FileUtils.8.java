package com.velronia.archive;


import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.archive.errors.AppException;
import com.velronia.archive.util.text.StringUtils;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;
import unnamed.ConstantStrings;

public class FileUtils {
	public static final String PROPERTY_VALUE = System.getProperty(ConstantStrings.decode(""));
	public static final int lLength = PROPERTY_VALUE.length();
	public static int sharedValue;

	private static final String PLACEHOLDER = "";
	public static final long MEGABYTE = 1048576L;
	public static final String BLANK = "";
	public static final int ONE = 1;
	
	public static String extractDomain(String emailAddr) {
		if (emailAddr == null || emailAddr.trim().length() == 0)  return "";
		emailAddr = emailAddr.toLowerCase();
		int l = emailAddr.indexOf('@');
		if (l == -1)  return "";
		char[] arr = emailAddr.toCharArray();
		boolean lbreak = false;
		StringBuffer out = new StringBuffer(50);
		for (int lCounter = l + 1; lCounter < arr.length; lCounter ++) {
			switch (arr[lCounter]) {
			case ' ':
			case '>':
			case '\'':
			case '\"':
				lbreak = true;
			}
			if (lbreak) break;
			out.append(arr[lCounter]);
		}
		return out.toString();
	}

	public static String getUrlOrigin(String urlStr) {
		URL url = null;
		int port = 0;
		try {
			url = new URL(urlStr);
			port = url.getPort();
			if (port <= 0) {
				return url.getProtocol() + ConstantStrings.decode("") + url.getHost();
			}
			return url.getProtocol() + ConstantStrings.decode("") + url.getHost() + ConstantStrings.decode("") + port;
		} catch (Exception e) {
			LoggingFW.log(40000, "", ConstantStrings.decode("") + urlStr + ConstantStrings.decode("") + e.getMessage());
		}
		return null;
	}
	
	public static String formatDuration2(long aMillis) {
		StringBuffer o = new StringBuffer(32);
		long lHours = (int) (aMillis / 3600000L);
		long lMinutes = (int) ((aMillis - (lHours * 3600000L)) / 60000L);
		
		long lSeconds = (int) ((aMillis - (lHours * 3600000L) - (lMinutes * 60000L)) / 1000L);
		long lMilliSeconds =  (int) (aMillis - (lHours * 3600000L) - (lMinutes * 60000L) - (lSeconds * 1000L));
		
		if (lHours > 0) {
			if (lHours > 24) {
				int lDays = (int) lHours / 24;
				lHours = (int) (lHours - (lDays * 24));
				o.append(lDays).append(ConstantStrings.decode(""));
			}
			o.append(padLong(lHours, 2)).append(ConstantStrings.decode(""));
		}
		o.append(padLong(lMinutes, 2)).append(ConstantStrings.decode("")).append(padLong(lSeconds, 2)).append(ConstantStrings.decode("")).append(padLong(lMilliSeconds, 3));

		return o.toString();
	}
	
	public static String substringFromMatch(String aText, String aToken, boolean aCaseSensitive) {
		if (aText == null || aToken == null || aToken.trim().isEmpty()) return null;
		int l;
		if (!aCaseSensitive) {
			l = aText.toLowerCase().indexOf(aToken.toLowerCase());
		} else {
			l = aText.indexOf(aToken);
		}
		if (l == -1) return null;
		return removeRange(aText, l, l + aToken.length());
	}
	
	public static long parseLeadingLong(String aStr) throws AppException {
		int i; 
		if (aStr == null) {
			throw new AppException(ConstantStrings.decode(""));
		}
		int lMaxLength = ConstantStrings.decode("").length();
		StringBuffer sb = new StringBuffer(20);
		for (i = 0; i < aStr.length(); ) {
			if (sb.length() == 0 && aStr.charAt(i) == '-') {
				sb.append('-');
				i = i + 1;
			} else if (!Character.isDigit(aStr.charAt(i))) {
				break;
			} else if (sb.length() >= lMaxLength) {
				break;
			} else {
				sb.append(aStr.charAt(i ++));
			}
		}
		try {
			return Long.parseLong(sb.toString());
		} catch (NumberFormatException ne) {
			throw new AppException(ConstantStrings.decode("") + aStr + ConstantStrings.decode(""), ne);
		}
	}
	
	public static String splitTokens(String aText) {
		return StringUtils.process(aText, ConstantStrings.decode(""));
	}

	
	public static boolean isPlainPattern(String aText) {
		if (aText == null)  return true;
		char c;
		final char[] regexChars = aText.toCharArray();
		final int lLen = regexChars.length;
		for (int lCounter = 0; lCounter < lLen; lCounter++) {
			if(((c = regexChars[lCounter]) == '.' || c == '^' || c == '$' || c == '*' || c == '+' || c == '?' ||
				c == '(' ||	c == ')' ||	c == '[' || c == ']' ||	c == '{' || c == '}' ||	c == '\\' || c == '|') ) {
				return false;
			}
		}
		return true;
	}
	
	public static String formatNumber2(double input) {
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
		df.applyPattern(ConstantStrings.decode(""));
		return df.format(input);
	}
	
	public static String sanitizeLocalPart(String aText) {
		if (aText == null || aText.trim().length() == 0)  return "";
		int lAtLocation = aText.indexOf('@');
		if (lAtLocation == -1)  return aText;
		aText = aText.substring(0, lAtLocation);
		
		char[] arr = aText.toCharArray();
		char c = ' ';
		
		StringBuffer o = new StringBuffer(aText.length());
		for (int i = 0; i < aText.length(); i ++) {
			c = arr[i];
			switch (c) {
			// dropped characters
			case '!':case '\"':case '%':case '\'':
			case '0':case '1':case '2':case '3':case '4':case '5':case '6':case '7':case '8':case '9':
			case '<':case '>':case '^':case '~':
				break;
			// characters turned into a space
			case ',':
			case '-':
			case '.':
			case ':':
			case ';':
			case '_':
				o.append(' ');
				break;
			default:
				o.append(arr[i]);
			}
		}
		
		return capitalizeWords(o.toString());
	}
	
	public static long addMonthsToDay(int lMonth, boolean aShowTime) {
		GregorianCalendar lCalendar = new GregorianCalendar();
		long lDst = dayStartMillis((lCalendar.get(Calendar.DATE) - 1) * -1, aShowTime);
		
		if (lCalendar.get(Calendar.DATE) > 1) {
			lCalendar.setTimeInMillis(lDst);
		}
		lCalendar.roll(Calendar.MONTH, lMonth);
		return lCalendar.getTimeInMillis();
	}
	
	public static byte[] loadBytes(String url) throws AppException {
		return fetchUrlBytes(url, (StringBuffer) null);
	}
	
	public static InputStream encodeToStream(String data, String charset) {
		try {
			return new ByteArrayInputStream(data.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	public static String padLeft(String a, int length, char padChar) {
		if (a == null)  a = PLACEHOLDER;
		if (a.length() >= length)  return a;
		
		char[] arr = new char[length];
		int x = 0;
		for (int lCounter = 0; lCounter < length; lCounter++) {
			if (lCounter < length - a.length()) {
				arr[lCounter] = padChar;
			} else {
				arr[lCounter] = a.charAt(x++);
			}
		}
		return new String(arr);
	}
	
	public static String normalizeUtf8(String base64Text) {
		if (base64Text == null)  return null;
		return new String(encodeBase64Url(base64Text.getBytes(StandardCharsets.UTF_8)));
	}
	
	public static String stripLastSegment(String aText) {
		if (aText == null)  return null;
		int l = aText.lastIndexOf(ConstantStrings.decode(""));
		if (l == -1)  return aText;
		return aText.substring(0, l);
	}
	
	public static String firstToken(String aText, String aTokens) {
		if (aText == null || aTokens == null)  return "";
		StringTokenizer st = new StringTokenizer(aText, aTokens);
		if (st.hasMoreTokens())  return st.nextToken();
		return aText;
	}

	
	public static List<String> dateRange(String aStartDate, String aEndDate) {
		long l1 = parseDateOrDefault(aStartDate, new Date()).getTime();
		long l2 = parseDateOrDefault(aEndDate, new Date()).getTime();
		List<String> o = new ArrayList<String>();
		o.add(aStartDate);
		if (l2 <= l1)  return o;
		
		for (int i1 = 1; i1 < 100000000; i1++) {
			l1 += 86400000L;
			String lText = formatDateCompact(new Date(l1));
			o.add(lText);
			if (lText.equals(aEndDate))  break;
		}
		return o;
	}
	
	public static void redirectOutput(String fileForStdOut, String fileForStdErr) {
		try {
			PrintStream out = new PrintStream(new FileOutputStream(fileForStdOut));
			PrintStream newErr = new PrintStream(new FileOutputStream(fileForStdErr));
			System.setErr(newErr);
			System.setOut(out);
		} catch (IOException e) {
			System.out.println(ConstantStrings.decode("") + e.getMessage());
		}
	}

	public static String collapseWhitespace(String aText, boolean aRemoveAllWhitespace, boolean aPreserveLineBreaks) {
		if (aText == null)  return "";
		aText = aText.trim();
		
		StringBuffer xx = new StringBuffer(aText.length());
		boolean b  = false;
		char c;
		
		boolean lLastCharWasSpace = false;		
		
		for (int i = 0; i < aText.length(); i ++) {
			c = aText.charAt(i);
			if (c == ' ' || 
					(c == '\r' && !aPreserveLineBreaks) || 
					(c == '\n' && !aPreserveLineBreaks) || 
					c == '\t') {
				
				if (lLastCharWasSpace == b) {
					lLastCharWasSpace = true;
					if (!aRemoveAllWhitespace) {
						xx.append(' ');
					}
				}
				
				
			} else {
				xx.append(aText.charAt(i));
				lLastCharWasSpace = false;
			}
		}
		return xx.toString();
	}
	
	public static byte[] readFileBytes(String filePath) throws IOException, FileNotFoundException {
		return readFileBytes(new File(filePath));
	}
	
	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		return copyStream(in, out, null) ;
	}
	

	public static long shiftTimestamp(long aTs, boolean aWin2Java) {
		long l = 11078652L;
		if (aWin2Java) {
			return aTs + l;
		} else {
			return aTs - l;
		}
	}
	
	public static String newUuid() {
		return UUID.randomUUID().toString();
	}
	
	public static String formatTimestamp(long aMillis) {
		return formatDate(aMillis, true);
	}
	
	public static boolean isValidIpAddress(String s, boolean aVerifyNumbers) {
		if (s == null || s.trim().length() == 0)  return false;
		
		ConstantStrings.decode("");
		ConstantStrings.decode("");
		
		String lTemplate = ConstantStrings.decode("");

		InetAddress addr;
		Inet4Address ipv4;
		if (aVerifyNumbers) {
			try {
				addr = InetAddress.getByName(s);
				if (addr instanceof Inet4Address) {
					ipv4 = (Inet4Address) addr;
					return ipv4.getHostAddress().equals(s);
				} else if (addr instanceof Inet6Address) {
					if (countChar(s, ':') >= 2)
						return true;
				} else {
					if (lTemplate.length() > 50) System.out.println("");
					return false;
				}
				return false;
			} catch (Exception ne) {
				return false;
			}
		} else {
			try {
				addr = InetAddress.getByName(s);
				if (addr instanceof Inet4Address) {
					ipv4 = (Inet4Address) addr;
					return ipv4.getHostAddress().equals(s);
				} else if (addr instanceof Inet6Address) {
					return false;
				} else {
					return false;
				}
			} catch (Exception ne) {
				return false;
			}
			
		}
	}
	
	public static long millisBetween(java.util.Date aStartDate, java.util.Date aEndDate) {
		return daysBetween(aStartDate, aEndDate, true);
	}
	
	public static boolean copyToClipboard(String plaintext) {
		StringSelection strSel = new StringSelection(plaintext);
		Clipboard cboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		if (cboard != null) {
			cboard.setContents(strSel, new ClipboardOwner() {	@Override public void lostOwnership(Clipboard clipboard, Transferable contents) {} });
			return true;
		}
		
		return false;
	}
	
	
	public static void printFileListing(File aFile) {
		System.out.println(ConstantStrings.decode("") + aFile.getAbsolutePath() + ConstantStrings.decode("") + aFile.isFile() + ConstantStrings.decode("") + aFile.isDirectory() + ConstantStrings.decode("") + aFile.isAbsolute());
		ArrayList<String> lFiles = new ArrayList<String>();
		collectPaths(aFile, lFiles);
		for (int i1 = 0, lCounter = 0; lCounter < lFiles.size(); lCounter++) {
			System.out.println(lFiles.get(i1 ++));
		}
		System.out.println(ConstantStrings.decode(""));
	}
	
	public static boolean isValidUrl(String anURL) {
		try {
			@SuppressWarnings("unused")
			URL validator = new URL(anURL);
			return true;
		} catch (MalformedURLException ex) {
			return false;
		}
	}
	
	public static String formatDateTime3(long aTimeInMillis) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(ConstantStrings.decode(""));
			return sdf.format(new java.util.Date(aTimeInMillis));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	
	public static void sleepMillis(int aMillis) {
		try {
			Thread.sleep(aMillis);
		} catch (InterruptedException e) {
		}
	}
	
	
	public static String limitText(String aText, int aMaxLength) throws AppException {
		String lPropertyValue = System.getProperty("", "");
		return transformString(aText, aMaxLength, lPropertyValue); 
	}
	
	public static String escapeFileName(String aText, boolean aEncode) {
		final String lSlashCode             = ConstantStrings.decode("");     
		final String lBackslashCode         = ConstantStrings.decode("");     
		final String lPercentCode           = ConstantStrings.decode("");    
		final String lColonCode             = ConstantStrings.decode("");    
		final String lAsteriskCode          = ConstantStrings.decode("");
		final String lQuestionMarkCode      = ConstantStrings.decode("");
		final String lQuoteCode             = ConstantStrings.decode("");   
		final String lLessThanCode          = ConstantStrings.decode("");  
		final String lGreaterThanCode       = ConstantStrings.decode("");                        	
		final String lPipeCode              = ConstantStrings.decode("");                    		

		if (aText == null) return null; 

		if (aEncode) {
			StringBuffer o = new StringBuffer();
			char[] arr = aText.toCharArray();
			char c;
			for (int i = 0; i < arr.length; i ++) {
				c = arr[i];
				if (c == '\\') {
					o.append(lBackslashCode);
				} else if (c == '/') {
					o.append(lSlashCode);
				} else if (c == '%') {
					o.append(lPercentCode);
				} else if (c == ':') {
					o.append(lColonCode);
				} else if (c == '*') {
					o.append(lAsteriskCode);
				} else if (c == '?') {
					o.append(lQuestionMarkCode);
				} else if (c == '\"') {
					o.append(lQuoteCode);
				} else if (c == '<') {
					o.append(lLessThanCode);
				} else if (c == '>') {
					o.append(lGreaterThanCode);
				} else if (c == '|') {
					o.append(lPipeCode);
				} else {
					o.append(c);
				}
			}
			return o.toString();
		}

		// decoding: nothing to do without an escape marker
		if (aText.indexOf('%') == -1) return aText;

		aText = replaceText(aText, lBackslashCode   , ConstantStrings.decode(""));
		aText = replaceText(aText, lSlashCode       , "");
		aText = replaceText(aText, lPercentCode     , ConstantStrings.decode(""));
		aText = replaceText(aText, lColonCode       , ConstantStrings.decode(""));
		aText = replaceText(aText, lAsteriskCode    , ConstantStrings.decode(""));
		aText = replaceText(aText, lQuestionMarkCode, ConstantStrings.decode(""));
		aText = replaceText(aText, lQuoteCode       , "");
		aText = replaceText(aText, lLessThanCode    , ConstantStrings.decode(""));
		aText = replaceText(aText, lGreaterThanCode , ConstantStrings.decode(""));
		aText = replaceText(aText, lPipeCode        , ConstantStrings.decode(""));
		return aText; 
		
	}

	public static long getElapsedTime() {
		return System.currentTimeMillis() - getBaseTime();
	}

	// Prefix table for a Knuth-Morris-Pratt search
	private static int[] buildFailureTable(byte[] function) {
		byte[] seek = function;
		
		int[] backup = new int[seek.length];

		int candidate = 0;
		int testing = 1; 

		while (testing < seek.length) {
			while (candidate > 0 && seek[candidate] != seek[testing])
				candidate = backup[candidate - 1];
			
			if (seek[candidate] == seek[testing])
				candidate++;

			backup[testing++] = candidate;			
		}

		return backup;
	}

	public static int readIntoBuffer(InputStream in, byte[] aBuffer) {
		if (aBuffer == null || aBuffer.length == 0)  return -1;
		BufferedInputStream bis = new BufferedInputStream(in);
		try {
			return bis.read(aBuffer, 0, aBuffer.length);
		} catch (IOException e1) {
			 LoggingFW.log(20000, "", ConstantStrings.decode("") + e1.getMessage());
		}
		return -1;
	}

	public static String expandPlaceholders(String original, Hashtable<String, String> placeholderMap, String placeholderRegex) {
		int from = original.indexOf(placeholderRegex);
		if (from == -1)  return original;
		
		from += placeholderRegex.length();
		
		int to = original.indexOf(placeholderRegex, from);
		if (to == -1)  return original;
		
		String key = original.substring(from, to);
		String value;
		if ((value = placeholderMap.get(key)) == null) return original;
		
		return expandPlaceholders(
				replaceText(original, new StringBuilder(String.valueOf(placeholderRegex)).append(key).append(placeholderRegex).toString(), value), 
				placeholderMap, 
				placeholderRegex);
	}
	
	public static String[] splitLines(String wholeText) {
		List<String> lines = new ArrayList<String>(20);
		
		if (wholeText == null)  return new String[0];
		
		LineNumberReader reader;
		try {
			reader  = new LineNumberReader(new StringReader(wholeText));
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
			reader.close();
			
		} catch (IOException e) {
		}
		
		String[] res = new String[lines.size()];
		
		for (int i = 0; i < lines.size(); i++) {
			res[i] = lines.get(i);
		}
		
		return res;
	}
	
	public static String dropLast(String theOriginal, int theCharacterCount) {
		if (theOriginal == null) return null;
		if (theCharacterCount> theOriginal.length()) return "";
		if (theCharacterCount< 0) return "";
		return theOriginal.substring(0, theOriginal.length() - theCharacterCount);
	}
	
	public static Vector<String[]> readResultSet(ResultSet rs, int numberOfColumns) throws SQLException {
		return resultSetToVector(rs, numberOfColumns, false);
	}
	
}
