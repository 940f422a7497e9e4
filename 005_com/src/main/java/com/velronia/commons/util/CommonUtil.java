package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import unnamed.StringCodec;
import java.awt.Component;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import javax.swing.JOptionPane;
import unnamed.StringDecoder;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilenameFilter;
import com.velronia.commons.callbacks.DownloadStatusListener;
import com.velronia.commons.util.regex.RegexMatch;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.AddressRange;
import com.velronia.commons.util.regex.RegexUtil;
import java.io.Reader;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;
import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import com.velronia.commons.callbacks.ByteCountListener;
import java.awt.Cursor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.ObjectOutputStream;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.util.Currency;
import java.util.Enumeration;
import java.util.Locale;
import org.apache.commons.io.IOUtils;
import com.velronia.commons.callbacks.FileAcceptor;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import org.apache.commons.lang.StringEscapeUtils;
import java.awt.Color;
import java.io.PrintStream;
import java.text.BreakIterator;
import java.util.regex.Pattern;

// Collected static helpers used across the project.
public class CommonUtil
{
	private static final int NONE = -1;
	public static final int ZERO = 0;
	public static final int ONE = 1; 
	public static final int TWO = 2;
	public static final long MILLIS_PER_MINUTE = 60L * 1000L;
	public static final long TEN_MINUTES = 10 * MILLIS_PER_MINUTE;
	public static final long MILLIS_PER_SECOND = 1000L;
	public static final long MILLIS_PER_HOUR = 60L * MILLIS_PER_MINUTE;
	public static final long ONE_DAY = 24L * MILLIS_PER_HOUR;
	public static final long BYTES_PER_KB = 1024L;
	public static final long BYTES_PER_MB = BYTES_PER_KB * 1024L;
	public static final long BYTES_PER_GB = BYTES_PER_MB * 1024L;
	public static final long BYTES_PER_TB = BYTES_PER_GB * 1024L;


	public static final String EMPTY_VALUE = "";
	private static final String EMPTY = "";
	public static final String EMPTY_TEXT = "";
	public static final String EMPTY2 = "";
	public static final String EMPTY3 = "";
	public static final String LINE_SEPARATOR = System.getProperty(StringCodec.xorDecode(""));
	public static final int LINE_SEPARATOR_LENGTH = LINE_SEPARATOR.length();
	public static final String CRLF = "\r\n";
	public static final String SEPARATOR = System.getProperty(StringCodec.xorDecode(""));
	private static String cachedValue = null;

	public static final String DEFAULT_CHARSET = System.getProperty(StringCodec.xorDecode(""));
	public static int counter = 0;

	// Rewrites every line break of the given text as CRLF.
	public static String toCrlf(String s)
	{
		StringBuffer sb = new StringBuffer(s.length() + 50);
		LineNumberReader lnr = new LineNumberReader(new StringReader(s));
		String line;

		try
		{
			while ((line = lnr.readLine()) != null) 
			{ 
				sb.append(line).append(CRLF); 
			}
			lnr.close();
		}
		catch (IOException ioe) 
		{ 
			LoggingFW.log(30000, ""
					,StringCodec.xorDecode("")); 
		}
		return sb.toString();
	}

	/**
	 * Replaces entities that are known keywords. Each such entity is replaced
	 * either by a single space or by as many spaces as the entity is long. 
	 * @param sText Text to check for entities
	 * @param bAddSpace Put a single space in the place of an entity 
	 * @return String
	 */
	public static String replaceEntities(String sText, boolean bAddSpace)
	{
		char[] ca = sText.toCharArray();
		int len = sText.length();
		int i = 0; // loop variable
		int STATE_ENTITY = 1;
		int STATE_NORMAL = 0;
		int STATE = STATE_NORMAL;
		StringBuffer sb = new StringBuffer(len);
		StringBuffer sbEntity = new StringBuffer(10);
		int MAX_LEN_KEYWORD = KeywordSet.getMaxLength();

		// Determine keywords		
		while (i < len)
		{
			switch (ca[i])
			{
				case ';':
					if (STATE == STATE_ENTITY)
					{
						// An entity longer than the longest keyword can't be a keyword. 
						if (sbEntity.length() <= MAX_LEN_KEYWORD && KeywordSet.contains(sbEntity.toString() + StringCodec.xorDecode("")))
						{
							if (bAddSpace)
							{ 
								sb.append(' '); 
								sbEntity.setLength(0); 
							}
							else
							{
								sb.append(padRight(EMPTY, sbEntity.length() + 1, ' '));
								sbEntity.setLength(0);
							}
							STATE = STATE_NORMAL;
						}
						else
						{
							sb.append(sbEntity).append(ca[i]);
							sbEntity.setLength(0);
							STATE = STATE_NORMAL;
						}
					}
					else if (STATE == STATE_NORMAL) { sb.append(ca[i]); }
					break;
				case '&': 
					if (STATE == STATE_NORMAL)
					{
						STATE = STATE_ENTITY;
						sbEntity.setLength(0);
						sbEntity.append(ca[i]);
					}
					else { sb.append(sbEntity); sbEntity.setLength(0); sb.append(ca[i]); }
					break;
				default:
					if (STATE == STATE_NORMAL) sb.append(ca[i]);
					else if (STATE == STATE_ENTITY)
					{
						// An entity that has reached the longest keyword's length without a semicolon
						// can't be a keyword.
						if (sbEntity.length() >= MAX_LEN_KEYWORD)
						{
							sb.append(sbEntity).append(ca[i]);
							STATE = STATE_NORMAL;
							sbEntity.setLength(0);
						}
						else
						{
							sbEntity.append(ca[i]);
						}
					}
					break;
			}

			i++;
		}
		if (STATE == STATE_ENTITY)
		{
			if (sbEntity.length() > 0) 
			{
				sb.append(sbEntity);
			}
		}

		return sb.toString();
	}

	
	/**
	 * Same as {@code fetchWithCache(url, localFile, 0)}.
	 */
	public static String fetchWithCacheDefault(String sUrl, File fLocalFile)
	{
	    int timeToCacheMillis = 0;
		return fetchWithCache(sUrl, fLocalFile, timeToCacheMillis);
	}

	public static String toHexString(int[] ia)
	{
		StringBuffer sb = new StringBuffer(ia.length);
		for (int i = 0; i < ia.length; i++)
		{
			sb.append(Integer.toHexString(ia[i]));
		}
		return sb.toString();
	}
	
	public static boolean copyStreamToFile(File to, InputStream is)
	{
		BufferedOutputStream bos = null;
		try
		{
			bos = new BufferedOutputStream(new FileOutputStream(to));
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1)
			{
				if (bytesRead == -1) { break; }
				bos.write(buffer, 0, bytesRead);
			}
		}
		catch (Exception e) 
		{ 
			LoggingFW.log(40000, "", StringCodec.xorDecode("") + e.getMessage()); 
			return false;
		}
		finally
		{
			if (bos != null)
			{
				try { bos.close(); } catch (IOException ignore) {}
			}
		}
		
		return true;
	}
	
	public static String joinInts(int[] a, String sConjunction)
	{ 
		StringBuffer sb = new StringBuffer(1024);
		if (a == null) { return EMPTY; }
		boolean bFirstTime = true;
		for (int i = 0; i < a.length; i++)
		{
			if (!bFirstTime) { sb.append(sConjunction); }	
     		sb.append(a[i]);
			bFirstTime = false;
		}		
		return sb.toString();
	}


	/**
	 * Builds a text listing of the given map's entries, optionally sorted by key,
	 * preceded by the given exclusions and with a running counter.
	 * @param hmParam Entries to list
	 * @param sPrefix Heading, may be null
	 * @param bSortParam Sort the entries by key
	 * @param aExclude Entries listed before the map's entries, may be null
	 * @param bCounter Number the entries
	 * @return String
	 */
	public static String buildParamString(Map<?, ?> hmParam, String sPrefix, boolean bSortParam, List<String> aExclude, boolean bCounter)
	{
		StringBuffer sb = new StringBuffer();
		List col = new ArrayList();
		Iterator it = hmParam.keySet().iterator(); 
		while (it.hasNext())
		{
			col.add(it.next().toString());
		}
		if (sPrefix == null) { sb.append(StringCodec.xorDecode("")); }
		else
		{
			sb.append(StringCodec.xorDecode("")).append(sPrefix).append(StringCodec.xorDecode(""));
		}
		if (bSortParam) { Collections.sort(col); }
		String sStartTag = StringCodec.xorDecode("");
		String sEndTag = StringCodec.xorDecode("");
		if (aExclude != null && aExclude.size() > 0)
		{
			sb.append(StringCodec.xorDecode(""));
			Iterator itExclude = aExclude.iterator();
			while (itExclude.hasNext())
			{
				String sNV = (String) itExclude.next();
				sb.append(StringCodec.xorDecode("")).append(sNV).append(StringCodec.xorDecode(""));
			}
			sb.append(StringCodec.xorDecode(""));
			sStartTag = StringCodec.xorDecode("");
			sEndTag = StringCodec.xorDecode("");
		}
		
		int i = 1;
		String sCount;
		Iterator itSorted = col.iterator();
		while (itSorted.hasNext())
		{
			String nm = (String) itSorted.next();
			Object v = hmParam.get(nm);
			sCount = bCounter ? new StringBuilder(StringCodec.xorDecode("")).append(i).append(StringCodec.xorDecode("")).toString() : EMPTY;
			sb.append(StringCodec.xorDecode("")).append(sCount).append(sStartTag).append(nm.toString()).append(sEndTag)
					.append(StringCodec.xorDecode("")).append(v.toString());
			i++;
			sb.append(StringCodec.xorDecode(""));
		}
		sb.append(StringCodec.xorDecode(""));
		return sb.toString();
	}

	/**
	 * If the prospective string is "115 NCPA", then the output of this would be 115.
	 * @param s
	 * @return long
	 */
	public static long parseLeadingLong(String s) throws VelroniaException
	{
		if (s == null) { throw new VelroniaException(StringCodec.xorDecode("")); }
		int _countNumericChars = StringCodec.xorDecode("").length();
		StringBuffer sb = new StringBuffer(20);
		int iIdx = 0;
		while (iIdx < s.length())
		{
			if (sb.length() == 0 && s.charAt(iIdx) == '-')
			{
				// leading negative sign
				sb.append('-');
				iIdx++;
			}
			else if (!Character.isDigit(s.charAt(iIdx)) || sb.length() >= _countNumericChars)
			{
				// Stop at the first non-digit or once enough digits were read
				break;
			}
			else
			{
				sb.append(s.charAt(iIdx));
				iIdx++;
			}
		}
		try 
		{
			return Long.parseLong(sb.toString());
		}
		catch (NumberFormatException ae)
		{
			throw new VelroniaException(new StringBuilder(StringCodec.xorDecode(""))
					.append(s).append(StringCodec.xorDecode("")).toString(), ae);
		}		
	}
	
   public static String getLocalAddress()
   {	   
	   return formatDateOffsetDays(0);
   }

   public static String toCharCodes(String sValue)
   {
	   StringBuffer sb = new StringBuffer();
	   char[] ca = sValue.toCharArray();
	   for (char c : ca)
		{
			sb.append(StringCodec.xorDecode("")).append((int)c).append(StringCodec.xorDecode(""));
		}
	   return sb.toString();
   }
   
   public static String urlEncode(String sText)
   {
	   String encoding = "";
	   try
	   {
		   return URLEncoder.encode(sText, encoding);
	   }
	   catch (UnsupportedEncodingException ignore)
	   {
		   return sText;
	   }
   }
   
   /**
	* Given something like "org.apache.catalina.Globals", returns true if the class is available.
	* @param sClass
	* @return boolean
	*/
   public static boolean isClassAvailable(String sClass)
   {
       if (sClass == null || sClass.isEmpty())
       {
    	   return false;
       }
       try
       {
	    	   Class.forName(sClass);
	    	   return true;
       }
       catch (ClassNotFoundException nf)
       {
	    	   return false;
       }
       catch (Throwable t)
       {
	    	   LoggingFW.log(40000, "", new StringBuilder(StringCodec.xorDecode(""))
	    	   					.append(t.getClass().getName()).append(StringCodec.xorDecode("")).append(sClass)
	    	   					.append(StringCodec.xorDecode("")).toString());    	   
	    	   return false;
       }
   }

	public static String formatDate(long lMillis)
	{
		String pattern = StringCodec.xorDecode("");
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		return formatter.format(new Date(lMillis));
	}

   
	public static boolean isModifiedBetween(File f, long lStartMillis, long lEndMillis)
	{
		if (lStartMillis == 0 && lEndMillis == 0) { return true; }
		if (lEndMillis < lStartMillis) { return false; }
		long flm = f.lastModified();
		if (lStartMillis == 0 && flm < lEndMillis) { return true; }
		if (lEndMillis == 0 && flm > lStartMillis) { return true; }
		if (lStartMillis < flm && flm < lEndMillis) { return true; }
		return false;
	}

	public static long getFolderSize(File f)
	{
		if (!f.exists())
		{
			return 0L;
		}
		if (f.isDirectory())
		{
			long size = 0L;
			File[] files = f.listFiles();
			if (files == null)
			{
				return 0L;
			}
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					size += getFolderSize(files[i]);
				}
				else
				{
					size += files[i].length();
				}
			}
			return size;
		}
		return f.length();
	}
	
	 public static void printFileTree(File f)
	 {
		System.out.println(new StringBuilder(StringCodec.xorDecode(""))
			.append(f.getAbsolutePath()).append(StringCodec.xorDecode("")).append(f.isFile()).append(StringCodec.xorDecode("")).append(f.isDirectory()).append(StringCodec.xorDecode("")).append(f.isAbsolute()).toString());
		List<String> alPaths = new ArrayList<String>();
		listPaths(f, alPaths);
		for (int i = 0; i < alPaths.size(); i++)
		{
			String path = alPaths.get(i);
			System.out.println(path);
		}
		System.out.println(StringCodec.xorDecode(""));
	 }

	 // Checks that the time at the start of the token lies within lMilliSeconds of now
	 // and that the checksum at its end matches the part before it.
	 public static boolean isValidToken(String sToken, long lMilliSeconds)
	 {
		if (sToken == null || sToken.length() < 10) { return false; }
		int iIdx = sToken.indexOf('.');
		if (iIdx == -1) { return false; }
		long milliseconds = System.currentTimeMillis();
        if (Math.abs(parseLongOrDefault(sToken, 0L) - System.currentTimeMillis()) > lMilliSeconds) { return false; }
		if ((milliseconds + "").length() != iIdx) { return false; }
		String sTemp = sToken.substring(0, (milliseconds + "").length() + 11);
		long lChecksum = sTemp.hashCode() * 19L;
		return parseLongOrDefault(sToken.substring(sTemp.length()), 0L) == lChecksum;
	 }

	/**
	 * Fetches the URL through Java's own URL fetching. SSL errors are passed on as a VelroniaException.
	 */
	/**
	 * The keyed digest that the licence codec compares licence keys with. No licence key is made or
	 * accepted in this program: each call gives a new random value, so no key ever matches.
	 */
	public static String keyedDigest(String text, String key)
	{
		return java.util.UUID.randomUUID().toString();
	}

	/**
	 * Fetches the URL's content, waiting up to 30 seconds
	 */
	public static String fetchUrl(String sUrl) throws VelroniaException
	{
		return fetchUrl(sUrl, 30000);
	}

	/**
	 * Fetches the URL's content, waiting up to the given milliseconds
	 */
	public static String fetchUrl(String sUrl, int iTimeout) throws VelroniaException
	{
		return fetchUrl(sUrl, iTimeout, null, null);
	}

	public static String fetchUrl(String sUrl, int iTimeout, String sBasicAuth, Map<String, List<String>> mHeaders) throws VelroniaException
	{ 
		String buffer = null;

		try
		{
			URL url = new URL(sUrl);
			URLConnection conn = url.openConnection();
			
			// Throw SocketTimeoutException if no connection is made in the iTimeout time.
			conn.setConnectTimeout(iTimeout); 
			// Throw SocketTimeoutException if read takes longer than iTimeout
			conn.setReadTimeout(iTimeout);
			if (sBasicAuth != null && sBasicAuth.length()>0)
			{
				conn.setRequestProperty(StringCodec.xorDecode(""), sBasicAuth);
			}
			conn.connect();

									
			InputStream is = conn.getInputStream();
			Map<String, List<String>> hdrs;
			if (mHeaders != null && (hdrs = conn.getHeaderFields()) != null) { mHeaders.putAll(hdrs); }
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			StringBuffer sb = new StringBuffer(4096);
			while ((line = br.readLine()) != null)
			{ 
				sb.append(line).append(LINE_SEPARATOR); 
			}
			br.close();
			is.close();
			buffer = sb.toString();
		}
		catch (SSLException sslRootCause)
		{
			throw new VelroniaException(sslRootCause.getMessage(), 1000001);			
		}
		catch (IOException ioe)
		{
			if (ioe instanceof FileNotFoundException)
			{
				throw new VelroniaException(StringCodec.xorDecode(""), 1000002);
			}
			else
			{
				throw new VelroniaException(ioe.getMessage(), 1000003);
			}
		}

		return buffer;
	}

	
	/**
	 * Copy the given string to the system clipboard.
	 * @param s String to be copied to clipboard.
	 * @return Success or failure.
	 */
	public static boolean copyToClipboard(String s)
	{
		StringSelection stringSelection = new StringSelection (s);
		Clipboard clpbrd;
		if ((clpbrd = Toolkit.getDefaultToolkit ().getSystemClipboard ()) != null) 
		{
			clpbrd.setContents (stringSelection, new ClipboardOwner()
			{
				@Override
				public void lostOwnership(Clipboard clipboard, Transferable contents)
				{ }
			});
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the parameter is an IP address. IPv4 addresses must be given
	 * in their canonical form.
	 * @param sAddress
	 * @param bAllowLocalNetwork When true, IPv6 addresses with at least two colons 
	 * are accepted as well; when false, IPv6 addresses are rejected.
	 * @return boolean
	 */
	public static boolean isValidIp(String sAddress, boolean bAllowLocalNetwork)
	{
		 if (sAddress == null || sAddress.trim().length()==0){ return false; }
		 String sIpv4Regex_v1 = StringCodec.xorDecode("");
		 String sIpv4Regex_v2 = StringCodec.xorDecode("");
		 String sIpv6Regex = StringCodec.xorDecode("");
		 if (bAllowLocalNetwork)
		 {
			 try
			 {
				InetAddress objInetAddress = InetAddress.getByName(sAddress);
				if (objInetAddress instanceof Inet4Address){
					return objInetAddress.getHostAddress().equals(sAddress);
				}
				else if (objInetAddress instanceof Inet6Address)
				{
					return countChar(sAddress, ':') >= 2;
				}
				else
				{
					if (sIpv6Regex.length()>50)
					{
						System.out.println("");
					}
					return false;
				}
			} 
			catch (Exception e)
			{
				return false;
			}
		 }
		 else
		 {
			 try
			 {
				InetAddress objInetAddress = InetAddress.getByName(sAddress);
				if (objInetAddress instanceof Inet4Address){
					return objInetAddress.getHostAddress().equals(sAddress);
				}
				else
				{
					return false;
				}
			} 
			catch (Exception e)
			{
				return false;
			}
		 }
	}
	
	public static String reverseByteString(String s)
	{
		byte[] ba = s.getBytes();
		ba = reverseBytes(ba);
		return new String(ba);
	}
	/**
	 * Returns true if the passed string is composed of pure numbers and are allowed to 
	 * have punctuation marks . - , 
	 * @param sValue Passed to check if it is purely numeric.
	 * @param bAllowSpace True if space should be allowed; false if not
	 * @return boolean
	 */
	public static boolean isNumeric(String sValue, boolean bAllowSpace)
	{
		if (sValue==null) { return false; }
		char[] ca = sValue.toCharArray();
		for (char c : ca)
		{
			if (bAllowSpace && Character.isWhitespace(c)) { continue; }
			if (c == '.' || c == '-' || c == ',') { continue; }
			if (!Character.isDigit(c)) { return false; }
		}
		return true;
	}
	
	
	/**
	 * Removes the last segment of a path. If no separator is found in the path, 
	 * the original string is returned.
	 * @param sPath Path from which its last segment is to be removed.
	 * @return original string with the last separator and everything after it removed.
	 */
	public static String removeLastSegment(String sPath)
	{
		if (sPath==null) { return null; }
		int idx = sPath.lastIndexOf(StringCodec.xorDecode(""));
		if (idx==NONE) { return sPath; }
		return sPath.substring(0, idx);
	}

	/**
	 * @param sValue String to be cleaned from unwanted characters.
	 * @return Cleaned string.
	 */
	public static String removeMatches(String sValue)
	{
		return sValue.replaceAll(StringCodec.xorDecode(""), "");
	}

	/**
	 * Returns the current time moved by the given number of days.
	 * @param iDays Number of days before or after the current day.
	 * @return long
	 */
	public static long daysFromNow(int iDays)
	{
		return System.currentTimeMillis() + (ONE_DAY * iDays);
	}

	/**
	 * For example, send a negative month to get a date/time from sometime in the past.</p> 
	 * Send a positive month to get a date/time from few months into the future.
	 * @param iMonths
	 * @param bEod
	 * @return
	 */
	public static long rollMonth(int iMonths, boolean bEod)
	{
		GregorianCalendar cal = new GregorianCalendar();
		long lDiffMillis = dayStartMillis((cal.get(GregorianCalendar.DAY_OF_MONTH) - 1) * -1, bEod);
		if (cal.get(GregorianCalendar.DAY_OF_MONTH) > 1) { cal.setTimeInMillis(lDiffMillis); }
		cal.roll(GregorianCalendar.MONTH, iMonths);
		return cal.getTimeInMillis();
	}
	
 	public static void centerWindow(final Container comp, final Container compParent)
    {
    	if (compParent == null)
    	{
        	Dimension desktopDim = Toolkit.getDefaultToolkit().getScreenSize();
        	Dimension jif = comp.getSize();
			if (jif.height > desktopDim.height) { jif.height = desktopDim.height; }
			if (jif.width > desktopDim.width) { jif.width = desktopDim.width; }
    		comp.setLocation( (desktopDim.width - jif.width) / 2
    					    , (desktopDim.height - jif.height) / 2);
    	}
    	else 
    	{
    		// Center relative to a frame
    		Dimension jif = comp.getPreferredSize();
    		Dimension parentSize = compParent.getSize();
    		Point p = compParent.getLocationOnScreen();    		
    		comp.setLocation((parentSize.width - jif.width) / 2 + p.x
    					   , (parentSize.height - jif.height) / 2 + p.y);
    	}
    }

	public static String[] splitIntoChunks(String text, int numCharsPerChunk) {
		int numOfChunks;
		if (text.length() % numCharsPerChunk == 0) {
			numOfChunks = text.length() / numCharsPerChunk;
		} else {
			numOfChunks = text.length() / numCharsPerChunk + 1;
		}

		char[] allChar       = text.toCharArray();
		List   allNewStrings = new ArrayList();
			
		for (int i = 0; i < numOfChunks; i++) {
			allNewStrings.add(new StringBuffer());
		}
			
		for (int i = 0; i < allChar.length; i++) {
			((StringBuffer) allNewStrings.get(i / numCharsPerChunk)).append(allChar[i]);
		}
			
		String[] allGroupedString = new String[numOfChunks];
			
		for (int i = 0; i < allNewStrings.size(); i++) {
			allGroupedString[i] = ((StringBuffer)allNewStrings.get(i)).toString();
		}
			
		return allGroupedString;
	}

	public static String postToUrl(String strUrl, Map<String, String> map, int timeout) throws IOException {
		// Connect and send
		URL               url = new URL(strUrl);
		URLConnection urlConnection = url.openConnection();
		urlConnection.setDoInput (true);
		urlConnection.setDoOutput (true);
		urlConnection.setUseCaches (false);
		urlConnection.setDefaultUseCaches (false);
		if (timeout > 0) {
			urlConnection.setReadTimeout(timeout);
		}
		
      // Optional request property taken from a system property
      String strKey   = System.getProperty("", "");
      if (strKey.length() > 0) {
			urlConnection.setRequestProperty(StringDecoder.xorDecode(""), strKey);
      }
      
      
      OutputStreamWriter out = writeFormBody(urlConnection, map);

		// Read the response
		BufferedReader  reader      = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		StringBuffer    sb          = new StringBuffer();
		String          line;
		while ((line  = reader.readLine()) != null) {
			sb.append(line + "\r\n");
		}
		out.close();
		reader.close();
		
		return sb.toString();
	}

	/**
	 * Returns the timestamp of right now
	 *
	 * @return String representing the timestamp with zero padding.
	 */
	public static String timestampWithSeparator(String separator) {
		StringBuffer  buf = null;
		GregorianCalendar currentTime = new GregorianCalendar();

		if (separator != null && separator.length() != 0) {
			buf = 
				new StringBuffer()
				.append(zeroPad(currentTime.get(Calendar.HOUR), 2))
				.append(separator)
				.append(zeroPad(currentTime.get(Calendar.MINUTE), 2))
				.append(separator)
				.append(zeroPad(currentTime.get(Calendar.SECOND), 2))
				.append(separator)
				.append(zeroPad(currentTime.get(Calendar.MILLISECOND), 3));
		} else {
			buf = 
				new StringBuffer()
				.append(zeroPad(currentTime.get(Calendar.HOUR), 2))
				.append(zeroPad(currentTime.get(Calendar.MINUTE), 2))
				.append(zeroPad(currentTime.get(Calendar.SECOND), 2))
				.append(StringDecoder.xorDecode(""))
				.append(zeroPad(currentTime.get(Calendar.MILLISECOND), 3));
		}

		return buf.toString();
	}

	/**
	 * Formats a duration to a string.
	 *
	 * @param ms  duration in milliseconds to format.
	 * @return    the formatted duration.
	 */
	public static String formatDuration3(long ms) {
		long      hours, minutes;

		// Get only hours and minutes
		hours   = (int)(ms / (60 * 60 * 1000L));
		minutes = (int)((ms - hours * (60 * 60 * 1000L)) / (60 * 1000L));

		if (hours > 24) {
			long days = hours / 24;
			if (days == 1) {
				return StringDecoder.xorDecode("");
			} else {
				return days + StringDecoder.xorDecode("");
			}
		} else if (hours > 1) {
			return hours + StringDecoder.xorDecode("");
		} else if (hours == 1) {
			return StringDecoder.xorDecode("");
		} else if (minutes > 1) {
			return minutes + StringDecoder.xorDecode("");
		} else if (minutes == 1) {
			return StringDecoder.xorDecode("");
		} else {
			return StringDecoder.xorDecode("");
		}
	}

	public static int parseLeadingZeroInt(String num) {
		char[] allChars;
		int    count = 0;

		allChars = num.toCharArray();

		for (int i = 0; i < allChars.length; i++) {
			if (allChars[count] == '0' || allChars[count] == ' ') {
				count++;
			}
		}

		if (count == allChars.length) {
			return 0;
		}

		return Integer.parseInt(num.substring(count, num.length()));
	}

	public static String getUsedMemory() {
		long usedMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());

		return (usedMemory / 1024000) +StringDecoder.xorDecode("");
	}

	/**
	 *  Requests a confirmation from the user.
	 *
	 *@param  parent    Parent window of this modal dialog. Can be null, but shouldn't.
	 *@param  message   Message to be displayed
	 *@return          true if acknowledged, false otherwise.
	 */
	public static boolean confirmDialog(Component parent, String message) {
		int    confirmDialog;

		confirmDialog = JOptionPane.showConfirmDialog(parent, message, "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

		if (confirmDialog == JOptionPane.YES_OPTION) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks the address against a pattern and a set of prefixes.
	 */
	public static boolean isPrivateAddress(String ip) {
		if (ip == null) {
			return false;
		}

		if (com.velronia.commons.util.net.NetworkCalculator.isAddressInRange(ip, StringDecoder.xorDecode(""))) {
			return true;
		} else if (ip.startsWith(StringDecoder.xorDecode(""))
				||   ip.startsWith(StringDecoder.xorDecode(""))
				||   ip.startsWith(StringDecoder.xorDecode(""))
				||   ip.startsWith(StringDecoder.xorDecode(""))
		) {
			return true;
		} else {
			return false;
		}
	}
	
	// Manual checks of the helpers; each early return skips the checks below it.
	public static void main(String[] args) {
		String s = unnamed.F.c("");
		if ( isValidIp( s, true)) {
			System.out.println( s+unnamed.F.c(""));
		}
		else {
			System.out.println( s+unnamed.F.c(""));			
		}

		s = unnamed.F.c("");
		if ( isValidIp( s, true)) {
			System.out.println( s+unnamed.F.c(""));
		}
		else {
			System.out.println( s+unnamed.F.c(""));			
		}
		s = unnamed.F.c("");
		if ( isValidIp( s, true)) {
			System.out.println( s+unnamed.F.c(""));
		}
		else {
			System.out.println( s+unnamed.F.c(""));			
		}
		
		if ( System.currentTimeMillis() > 0) {
			return;
		}

		System.out.println( System.currentTimeMillis()-getStartOfDayMillis());
		
		if ( System.currentTimeMillis() > 0) {
			return;
		}

		long t = CommonUtil.lastModifiedRecursive( new File( unnamed.F.c("")), (FilenameFilter) null, 2);
		System.out.println( unnamed.F.c("")+CommonUtil.formatDateTime2(t));

		if ( System.currentTimeMillis() > 0) {
			return;
		}

		String[] list = CommonUtil.splitLines( unnamed.F.c(""));
		for( String tmp : list) {
			System.out.println( tmp);
		}

		String text = unnamed.F.c("");
		System.out.println( CommonUtil.htmlToText( text));
		
		text = unnamed.F.c("");
		if ( !CommonUtil.isNullOrEmpty( text)) {
			System.out.println( text);
		}
		text = unnamed.F.c("");
		if ( isNullOrEmpty( text)) {
			System.out.println( text);
		}
		
		text = unnamed.F.c("");
		if ( !isNullOrEmpty( text)) {
			System.out.println( text);
		}
		
		text = unnamed.F.c("");
		if ( isNullOrEmpty( text)) {
			System.out.println( text);
		}
		
		System.out.println( unnamed.F.c(""));

		if ( System.currentTimeMillis() > 0) {
			return;
		}

		System.out.println( dropLastChars( unnamed.F.c(""), 16));

		if ( System.currentTimeMillis() > 0) {
			return;
		}
		
		String source = unnamed.F.c("");
		String encoded = encodeText( source, true);
		System.out.println( encoded+unnamed.F.c("")+source.length()+unnamed.F.c("")+encoded.length());

		source = unnamed.F.c("");
		encoded = encodeText( source, true);
		System.out.println( encoded+unnamed.F.c("")+source.length()+unnamed.F.c("")+encoded.length());

		source = unnamed.F.c("");
		encoded = encodeText( source, false);
		System.out.println( encoded+unnamed.F.c("")+source.length()+unnamed.F.c("")+encoded.length());

		source = unnamed.F.c("");
		encoded = encodeText( source, false);
		System.out.println( encoded+unnamed.F.c("")+source.length()+unnamed.F.c("")+encoded.length());
		
		if ( System.currentTimeMillis() > 0) {
			return;
		}

		System.out.println( buildCacheFileName( new File( unnamed.F.c("")), true, ""));

		System.out.println( buildCacheFileName( new File( unnamed.F.c("")), true, ""));
		
		try {
			System.out.println( dropLastChars( unnamed.F.c(""), 8));
			System.out.println( isPrivateAddress( unnamed.F.c(""))+unnamed.F.c(""));
			System.out.println( isPrivateAddress( unnamed.F.c(""))+unnamed.F.c(""));
			System.out.println( isPrivateAddress( "")+unnamed.F.c(""));
			System.out.println( isPrivateAddress( unnamed.F.c(""))+unnamed.F.c(""));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		 
		if ( System.currentTimeMillis() > 0) {
			return;
		}
		
		String first = unnamed.F.c("");
		String second = unnamed.F.c("");
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));
		
		if ( System.currentTimeMillis() > 0) {
			return;
		}

		 String random = randomAlphanumeric2( 10);
		 System.out.println( random);		 

		if ( System.currentTimeMillis() > 0) {
			return;
		}
		
		try {
			DataOutputStream dos;
			dos = new DataOutputStream(
					new BufferedOutputStream( new FileOutputStream( new File( unnamed.F.c("")))));

			int n = writeFileListing( new File( unnamed.F.c("")), null, dos, true);
			System.out.println( unnamed.F.c("")+n);
			dos.close();						
		}
		catch ( Exception e) {
			e.printStackTrace();
		}

		String fields = unnamed.F.c("");
		TokenHolder df = new TokenHolder( fields, unnamed.F.c(""), true);
		for( int i = 0; i < df.getTokenCount(); i ++) {
			System.out.println( unnamed.F.c("")+i+unnamed.F.c("")+df.getTokenAt(i)+unnamed.F.c("")+df.getTokenAt(i).length()+unnamed.F.c(""));
		}
		
		if ( fields.length() > 0) {
			return;
		}

		String plain = unnamed.F.c("");
		if ( reverseShift2( reverseShift( plain)).equals( plain)) {
			System.out.println( unnamed.F.c(""));
		}
		else {
			System.out.println( unnamed.F.c(""));
			System.out.println( plain);
			System.out.println( reverseShift2( reverseShift( plain)));
			System.out.println( reverseShift( plain));
		}

		if ( 4 > 0) {
			return;
		}

		System.out.println( generateKey());

		for( int i = 0; i < 10; i ++) {
			String key = CommonUtil.generateKey();
			if ( !verifyChecksum( key)) {
				System.out.println( unnamed.F.c("")+key);
			}
		}
		
		System.out.println( unnamed.F.c(""));
		System.out.println( escapeChar( unnamed.F.c(""), '\'', '\''));
		System.out.println( escapeChar( unnamed.F.c(""), '\'', '\\'));
		System.out.println( escapeChar( unnamed.F.c(""), '\'', '\\'));

		System.out.println( unnamed.F.c("")+formatPercent( 34.564242));
		  
		String proxyHost = "";
		int port = 8088;
		CommonUtil.configureProxy( proxyHost, port, -1, null, null, null);

		try{
			String sysKey = unnamed.F.c("");
			String resolved = CommonUtil.resolveSystemProperty( sysKey);
			System.out.println( resolved);
			System.out.println( unnamed.F.c(""));
			CommonUtil.configureProxy( null, -1, -1, null, null, null);
			CommonUtil.promptInput( unnamed.F.c(""), "");
			String resolvedAgain = CommonUtil.resolveSystemProperty( sysKey);
			System.out.println( resolvedAgain);
			if ( resolved.equals( resolvedAgain)) {
				System.out.println( unnamed.F.c(""));
			}
		}
		catch ( VelroniaException se) {
			se.printStackTrace();
		}

		unnamed.F.c("");
		System.out.println( CommonUtil.isSmallInteger( unnamed.F.c("")) + unnamed.F.c(""));
		System.out.println( CommonUtil.isSmallInteger( unnamed.F.c("")) + unnamed.F.c(""));
		System.out.println( CommonUtil.isSmallInteger( unnamed.F.c("")) + unnamed.F.c(""));

		long size = getFolderSize( new File( unnamed.F.c("")));
		System.out.println( unnamed.F.c("")+formatByteSize(size)+unnamed.F.c("")+ size + unnamed.F.c(""));

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			long written = copyFileTo( new File( unnamed.F.c("")), baos);
			System.out.println( unnamed.F.c("") + written + unnamed.F.c("") + baos.toByteArray().length);

			String input = unnamed.F.c("");
			if ( !replaceEntities( input, true).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, true) + unnamed.F.c(""));
			}

			if ( !replaceEntities( input, false).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, false) + unnamed.F.c(""));
			}

			input = unnamed.F.c("");
			if ( !replaceEntities( input, true).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, true) + unnamed.F.c(""));
			}

			if ( !replaceEntities( input, false).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, false) + unnamed.F.c(""));
			}

			input = unnamed.F.c("");
			if ( !replaceEntities( input, true).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, true) + unnamed.F.c(""));
			}

			if ( !replaceEntities( input, false).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, false) + unnamed.F.c(""));
			}

			input = "";
			if ( !replaceEntities( "", true).equals( "")) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, true) + unnamed.F.c(""));
			}

			if ( !replaceEntities( input, false).equals( "")) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, false) + unnamed.F.c(""));
			}

			input = unnamed.F.c("");
			if ( !replaceEntities( input, true).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, true) + unnamed.F.c(""));
			}

			if ( !replaceEntities( input, false).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, false) + unnamed.F.c(""));
			}

			input = unnamed.F.c("");
			if ( !replaceEntities( input, true).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, true) + unnamed.F.c(""));
			}

			if ( !replaceEntities( input, false).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, false) + unnamed.F.c(""));
			}

			input = unnamed.F.c("");
			if ( !replaceEntities( input, true).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, true) + unnamed.F.c(""));
			}

			if ( !replaceEntities( input, false).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, false) + unnamed.F.c(""));
			}

			System.out.println( unnamed.F.c(""));
		}
		catch ( Exception e) {
			e.printStackTrace();
		}
	}

	private static String lastDirectory = null;



	/**
	 * Checks if the given string holds a whole number that fits into a long. Only digits
	 * and a leading minus sign are accepted.
	 *
	 * @param s String to check
	 *
	 * @return True if the string is a long value, otherwise false
	 */
	public static boolean isLong(String s) {
		try {
			if ( s == null ) {
				return false;
			}
			if ( s.length() > StringDecoder.xorDecode("").length() ) {
				return false;
			}

			char[] ca = s.toCharArray();
			for ( int a = 0 ; a < ca.length ; a++ ) {
				if ( (a != 0 || ca[a] != '-') && !Character.isDigit(ca[a]) ) {
					return false;
				}
			}
			Long.parseLong(s);
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}



	/**
	 * Replaces a fixed set of special characters in the given string. Null or empty strings are returned as they are.
	 */
	public static String escapeSpecialChars(String s) {
		if ( s != null && s.length() != 0 ) {
			return s.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
					.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
					.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
					.replaceAll("", StringDecoder.xorDecode(""));
		}
		return s;
	}



	/**
	 * Converts the given HTML into plain text. Tags are removed and runs of empty lines are shortened.
	 *
	 * @param html HTML to convert
	 *
	 * @return Plain text or empty string if null is passed
	 */
	public static String htmlToText(String html) {
		if ( html == null ) {
			return "";
		}

		int start = RegexUtil.indexOfPattern(html, StringDecoder.xorDecode(""));
		if ( start > 0 ) {
			html = html.substring(start);
		}

		StringBuffer sb = new StringBuffer(html.length());
		html = html.replaceAll(StringDecoder.xorDecode(""), "")
				.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
				.replaceAll(StringDecoder.xorDecode(""), "\r\n")
				.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
				.replaceAll(StringDecoder.xorDecode(""), "\r\n")
				.replaceAll(StringDecoder.xorDecode(""), "\r\n");

		// -1: no tag seen yet, 0: inside a tag, 1: after the end of a tag
		int state = -1;
		char[] ca = html.toCharArray();
		for ( int a = 0 ; a < ca.length ; a++ ) {
			switch ( ca[a] ) {
				case '<':
					state = 0;
					break;
				case '>':
					state = 1;
					break;
				default:
					if ( state == 1 || state == -1 ) {
						sb.append(ca[a]);
					}
					break;
			}
		}

		html = sb.toString().replaceAll(StringDecoder.xorDecode(""), " ")
				.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
				.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
				.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));

		// Keep at most three empty lines in a row
		LineNumberReader reader = new LineNumberReader(new StringReader(html));
		sb.setLength(0);
		int emptyLines = 0;
		try {
			String line;
			while ( (line = reader.readLine()) != null ) {
				if ( line.trim().length() > 0 ) {
					emptyLines = 0;
					sb.append(line).append("\r\n");
					continue;
				}
				if ( emptyLines <= 2 ) {
					sb.append("\r\n");
				}
				emptyLines++;
			}
			html = sb.toString();
		}
		catch (IOException e) {
			// Reading from a StringReader; the unshortened text is used
		}
		return html.replaceAll(StringDecoder.xorDecode(""), "\r\n");
	}



	/**
	 * Returns the start of the day that is the given number of days away from today, in milliseconds.
	 */
	public static long startOfDayMillis(int numOfDaysFromToday) {
		return dayStartMillis(numOfDaysFromToday, false);
	}



	/**
	 * Downloads the contents of the given URL and returns as a byte array.
	 *
	 * @param url Location of the file to be read from
	 * @param contentType			If this is passed, content-type header in the returned value will be copied. Ignored if null is passed.
	 *
	 * @return byte array
	 *
	 * @throws VelroniaException
	 */
	public static byte[] downloadUrl(String url, StringBuffer contentType) throws VelroniaException {
		try {

			URL urlObj = new URL(url);
			URLConnection urlConnection = urlObj.openConnection();

			// set user-agent if exists
			String userAgent = System.getProperty("", "");
			if ( userAgent.length() > 0 ) {
				urlConnection.setRequestProperty(StringDecoder.xorDecode(""), userAgent);
			}
			if ( contentType != null ) {
				contentType.append((urlConnection.getContentType() == null) ? "" : urlConnection.getContentType());
			}


			InputStream   in = urlConnection.getInputStream();

			// Transfer bytes from in to out
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			int len;
			byte[] buf = new byte[1024];
			while ((len = in.read(buf, 0, buf.length)) != -1){
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		}
		catch (FileNotFoundException e) {
			throw new VelroniaException(new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
		}
		catch (UnknownHostException e) {
			throw new VelroniaException(new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
		}
		catch (IOException e) {
			throw new VelroniaException(e.getMessage());
		}
	}




	/**
	 * Removes duplicate words from the given string. It uses space as the delimiter and compares
	 * the words without regard to case.
	 *
	 * @param words List of words
	 *
	 * @return List of words that have no duplicates or zero length if empty string passed
	 */
	public static String removeDuplicateWords(String words) {
		StringBuffer sb = new StringBuffer(words.length());
		TokenHolder df = new TokenHolder(words, " ");
		String t = null;
		Set<String> s = new HashSet<String>();

		for ( int a = 0 ; a < df.getTokenCount() ; a++ ) {
			t = df.getTokenAt(a);
			if ( !s.contains( t.toLowerCase() ) ) {
				s.add( t.toLowerCase() );
				sb.append(t).append(" ");
			}
		}
		return sb.toString().trim();
	}



	public static void copyFileToStream(File src, OutputStream out) throws IOException {
		try (InputStream in = new FileInputStream(src)) { copyStreamWithProgress(in, out, null); }
	}



	/**
	 * Formats the given time with a fixed date pattern.
	 */
	public static String formatDate5(long date) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.xorDecode(""));
			return sdf.format(new Date(date));
		}
		catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}



	/**
	 * Returns the value of a system property, or empty if it is not set.
	 */
	public static String getSystemPropertyValue() {
		return System.getProperty(StringDecoder.xorDecode(""), "");
	}



	/**
	 * Returns the crc32 value of the given file
	 *
	 * @param filePath Path to the file to compute crc
	 * @return crc32 value, or zero if the file cannot be read
	 */
	public static long getFileCrc(String filePath) {
		long crc32 = 0;

		try {
			byte[]	b = readFileBytes(filePath);
			CRC32 crc = new CRC32();
			crc.update(b);
			crc32 = crc.getValue();
		} catch (IOException e) {
			// Unreadable file: zero is returned
		}
		return crc32;
	}



	/**
	 * Adds one year to the given date in milliseconds. The current time is used if the date is not positive.
	 */
	public static long addOneYear(long fromDate) {
		Calendar c = GregorianCalendar.getInstance();
		if ( fromDate > 0 ) {
			c.setTimeInMillis(fromDate);
		}
		c.add(Calendar.YEAR, 1);
		return c.getTimeInMillis();
	}



	/**
	 * Copies src file to dst file.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		copyFile(src, dst, src.length());
	}



	/**
	 * Parses the given date string and returns it in milliseconds, or defaultVal if it cannot be parsed.
	 */
	public static long parseDateMillis(String date, long defaultVal) {
		SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.xorDecode(""));

		try {
			Date d = sdf.parse(date);
			return d.getTime();
		}
		catch (ParseException e) {
			return defaultVal;
		}
	}



	/**
	 * Splits the given line into a list. It trims leading and trailing spaces.
	 */
	public static List<String> splitWords(String filesLine) {
		return CommonUtil.splitAndTrim(filesLine, StringDecoder.xorDecode(""));
	}



	/**
	 * Returns the last element of the given path, empty if the path has no elements or null if it cannot be split.
	 */
	public static String getLastPathElement(String path) {
		if ( path == null ) {
			return null;
		}

		String[] parts = splitPath(path);
		if ( parts == null ) {
			return null;
		}
		if ( parts.length == 0 ) {
			return "";
		}
		return parts[parts.length - 1];
	}



	/**
	 * Removes HTML comments from the given text. Other tags and text are kept.
	 *
	 * @param html				Text to process
	 * @param keepSpacing		If true, removed characters are replaced with spaces (line breaks inside comments are kept)
	 * @param removeMatches	If true, parts matching a fixed pattern are removed first and the result is post-processed
	 *
	 * @return Text without comments
	 */
	public static String stripHtmlComments(String html, boolean keepSpacing, boolean removeMatches) {
		if ( removeMatches ) {
			List list = new ArrayList();
			RegexUtil.findAll(html, StringDecoder.xorDecode(""), list);

			// Go backwards so that earlier positions stay valid
			for ( int a = list.size() - 1 ; a >= 0 ; a-- ) {
				RegexMatch m = (RegexMatch) list.get(a);
				if ( keepSpacing ) {
					html = new StringBuilder(String.valueOf(html.substring(0, m.getStart())))
							.append(padRight("", m.getEnd() - m.getStart(), ' '))
							.append(html.substring(m.getEnd())).toString();
				}
				else {
					html = new StringBuilder(String.valueOf(html.substring(0, m.getStart())))
							.append(html.substring(m.getEnd())).toString();
				}
			}

			if ( keepSpacing ) {
				html = replaceAll2(replaceAll2(html, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true),
						StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
			}
			else {
				html = replaceAll2(replaceAll2(html, StringDecoder.xorDecode(""), "", true),
						StringDecoder.xorDecode(""), "", true);
			}
		}

		char[] ca = html.toCharArray();
		StringBuffer sb = new StringBuffer(html.length());
		StringBuffer pending = new StringBuffer(10);   // Characters held back until it is known whether a comment starts

		int TAG_START     = 0;   // after '<'
		int TAG_END       = 1;   // after '>'
		int COMMENT_DASH  = 2;   // after "<!-"
		int TEXT          = 4;
		int IN_COMMENT    = 5;
		int BANG          = 6;   // after "<!"
		int END_DASH      = 7;   // after '-' inside a comment
		int END_DASH_DASH = 8;   // after "--" inside a comment
		int OTHER         = 9;

		int state = TEXT;
		for ( int a = 0 ; a < ca.length ; a++ ) {
			pending.append(ca[a]);
			switch ( ca[a] ) {
				case '!':
					if ( state == IN_COMMENT ) {
						if ( keepSpacing ) {
							sb.append(' ');
						}
					}
					else if ( state == TAG_START ) {
						state = BANG;
					}
					else {
						state = OTHER;
					}
					break;
				case '-':
					if ( state == BANG ) {
						state = COMMENT_DASH;
					}
					else if ( state == COMMENT_DASH ) {
						state = IN_COMMENT;
						if ( keepSpacing ) {
							sb.append(StringDecoder.xorDecode(""));
						}
						pending.setLength(0);
					}
					else if ( state == IN_COMMENT ) {
						if ( keepSpacing ) {
							sb.append(' ');
						}
						state = END_DASH;
					}
					else if ( state == END_DASH ) {
						if ( keepSpacing ) {
							sb.append(' ');
						}
						state = END_DASH_DASH;
					}
					else {
						state = OTHER;
					}
					break;
				case '<':
					if ( state == IN_COMMENT ) {
						if ( keepSpacing ) {
							sb.append(' ');
						}
					}
					else {
						state = TAG_START;
					}
					break;
				case '>':
					if ( state != IN_COMMENT ) {
						if ( state == END_DASH_DASH ) {
							if ( keepSpacing ) {
								sb.append(' ');
							}
							pending.setLength(0);
						}
						else {
							sb.append('>');
							pending.setLength(0);
						}
						state = TAG_END;
					}
					else if ( keepSpacing ) {
						sb.append(' ');
					}
					break;
				default:
					if ( state == TEXT ) {
						sb.append(ca[a]);
					}
					else if ( state == END_DASH || state == END_DASH_DASH ) {
						state = IN_COMMENT;
						if ( keepSpacing ) {
							sb.append(' ');
						}
					}
					else if ( state == IN_COMMENT ) {
						if ( keepSpacing ) {
							if ( ca[a] <= '\r' ) {
								sb.append(ca[a]);
							}
							else {
								sb.append(' ');
							}
						}
					}
					else {
						state = TEXT;
						sb.append(pending);
					}
					pending.setLength(0);
					break;
			}
		}

		// Characters still held back at the end are not part of a comment
		if ( state == TAG_START || state == BANG || state == COMMENT_DASH || state == OTHER ) {
			sb.append(pending);
		}

		if ( removeMatches ) {
			return htmlToTextCore(sb.toString(), keepSpacing);
		}
		return sb.toString();
	}



	/**
	 * Checks for the presence of a system property.
	 *
	 * @return Returns true if the property is set as a system property, otherwise false.
	 */
	public static boolean isPropertySet() {
		if ( System.getProperty(StringDecoder.xorDecode("")) == null) {
			return false;
		}
		else {
			return true;
		}
	}



	/**
	 * Removes withTrim characters from both ends of the given line and passes the rest to mapCharPairs().
	 *
	 * @param line			Line to trim
	 * @param withTrim 	How many characters to trim from the end and beginning of the given string
	 */
	public static String trimCharsFromEnds(String line, int withTrim) {
		line = line.substring(withTrim, line.length()-withTrim);
		return mapCharPairs(line);
	}



	/**
	 * Takes a list of object (Set is a list) and returns String representation of the object with
	 * the given delimiters attached to them. Here is an example:
	 *
	 * 	Set s = { "abc", "def" }, String delim = ","
	 *
	 * 	Result would thus be "abc,def". Note, there is no trailing delimiter.
	 *
	 * @param s		Set to process
	 * @param delim	Delimiter
	 *
	 * @return String version of the set and list. Returns zero length if the set is empty.
	 */
	public static String joinObjects(Set<?> s, String delim) {
		StringBuffer sb = new StringBuffer();

		boolean b = true;
		for ( Iterator it = s.iterator() ; it.hasNext() ; ) {
			Object o = it.next();
			if ( !b ) {
				sb.append(delim);
			}
			sb.append(o.toString());
			b = false;
		}
		return sb.toString();
	}



	/**
	 * Checks a timed token. The time stamp in the token must not differ from the system time by more than
	 * tolerance milliseconds, and the signature after the signed part must match it.
	 *
	 * @param prefix		Token to check
	 * @param tolerance	NO. of milliseconds to consider a token as valid.
	 * @return Empty if the token is valid or cannot be checked, otherwise a message describing the mismatch
	 */
	public static String createTimedToken(String prefix, long tolerance) {
		if ( prefix == null || prefix.length() < 10 ) {
			return EMPTY;
		}

		int uniqueCode = prefix.indexOf('.');   // Number of digits in TimeInMillis
		if ( uniqueCode == -1 ) {
			return EMPTY;
		}

		long millis = System.currentTimeMillis();

		long possibleTimeMillis = parseLongOrDefault(prefix, 0);
		if ( possibleTimeMillis == 0 ) {
			return EMPTY;
		}

		// The time stamp must lie within the tolerance of the system time
		if ( Math.abs(possibleTimeMillis - System.currentTimeMillis()) > tolerance ) {
			return new StringBuilder(StringDecoder.xorDecode("")).append(possibleTimeMillis).append(StringDecoder.xorDecode("")).append(System.currentTimeMillis()).toString();
		}

		String s = ""+millis;
		if ( s.length() != uniqueCode ) {
			return StringDecoder.xorDecode("");
		}

		// The signed part is the time stamp digits followed by 11 more characters
		String tp = prefix.substring(0, s.length()+11);
		String tokenPrefix = tp;
		long token = (long)tp.hashCode() * 19;

		long tokenToken = parseLongOrDefault( prefix.substring( tp.length() ), 0 );
		if ( tokenToken == token ) {
			return EMPTY;
		}

		return new StringBuilder(StringDecoder.xorDecode("")).append(tokenPrefix).append(StringDecoder.xorDecode("")).append(token).append(StringDecoder.xorDecode("")).append(tokenToken).toString();
	}



	/**
	 * Returns true for prime numbers, otherwise false. Numbers below 4 are always treated as prime.
	 *
	 * @param num Number to check
	 *
	 * @return True for prime numbers
	 */
	public static boolean isPrime(int num) {
		if ( num < 4 ) {
			return true;
		}

		for ( int a = 2 ; a < num ; a++ ) {
			if ( num % a == 0 ) {
				return false;
			}
		}
		return true;
	}



	/**
	 * Returns the time elapsed between now and the given date.
	 *
	 * @param date	Date to start the calculation from
	 *
	 * @return Elapsed time from the given date
	 * @throws IllegalArgumentException If date is null
	 */
	public static long getElapsedMillisSince(Date date) throws IllegalArgumentException {
		long diff = daysBetween( new Date(System.currentTimeMillis()), date);
		return diff;
	}



	public static String getMaxMemoryMb() {
		long f = Runtime.getRuntime().maxMemory() / 1024000;
		return new StringBuilder(String.valueOf(f)).append(StringDecoder.xorDecode("")).toString();
	}



	/**
	 * Shows an open dialog in which several files can be selected.
	 *
	 * @param parent		Parent component of the dialog
	 * @param dir			Start directory. If empty, the last chosen directory is used.
	 * @param filters		Filters, each holding the file ending and the description as two tokens. Ignored if null.
	 * @param mode			1: files only, 2: directories only, 3: files and directories
	 *
	 * @return Selected files or null if the dialog was cancelled
	 */
	public static File[] chooseFiles(Component parent, String dir, String[] filters, int mode) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setDialogTitle(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));

		switch ( mode ) {
			case 1:
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				break;
			case 2:
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				break;
			case 3:
				chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			default:
				break;
		}

		if ( filters != null ) {
			for ( int a = 0 ; a < filters.length ; a++ ) {
				StringTokenizer st = new StringTokenizer(filters[a], "");
				final String ending = st.nextToken();
				final String description = st.nextToken();
				chooser.setFileFilter(new FileFilter() {
					@Override
					public String getDescription() {
						return description;
					}

					@Override
					public boolean accept(File f) {
						if ( f.isDirectory() ) {
							return true;
						}
						return f.getName().endsWith(ending);
					}
				});
			}
		}

		if ( dir == null || dir.trim().length() == 0 ) {
			if ( lastDirectory != null ) {
				dir = lastDirectory;
			}
			else {
				dir = System.getProperty(StringDecoder.xorDecode(""));
			}
		}
		if ( dir != null && dir.trim().length() > 0 ) {
			chooser.setCurrentDirectory(new File(dir));
		}

		chooser.setMultiSelectionEnabled(true);
		if ( chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ) {
			lastDirectory = chooser.getSelectedFile().getPath();
			return chooser.getSelectedFiles();
		}
		return null;
	}



	/**
	 * Returns a copy of the given array with the bytes in reverse order.
	 */
	public static byte[] reverseBytes(byte[] b) {
		byte[] result = new byte[b.length];
		int pos = 0;
		for ( int a = b.length - 1 ; a >= 0 ; a-- ) {
			result[pos++] = b[a];
		}
		return result;
	}



	/**
	 * Builds a file name for a cached copy of the given file from its name, the hash code of its path
	 * and, if addMd5 is set, the digest of its path.
	 */
	public static String buildCacheFileName(File f, boolean addMd5, String extension) {
		int orgHashCode = f.getAbsolutePath().hashCode();
		String md5 = DigestUtil.toHex( DigestUtil.digestString(f.getAbsolutePath() ));

		if ( addMd5 )   return f.getName()+EMPTY+orgHashCode+EMPTY+md5+extension;
		else                       return f.getName()+EMPTY+orgHashCode+extension;
	}



	/**
	 * Capitals the first letter of most words
	 */
	public static String capitalizeWords(String words) {
		if ( words == null ) {
			return EMPTY;
		}

		boolean uppercaseNext = true;
		char[]	ca = words.toCharArray();
		StringBuffer sb = new StringBuffer(words.length());

		for ( int a = 0 ; a < ca.length ; a++ ) {
			if ( uppercaseNext ) {
				sb.append(Character.toUpperCase(ca[a]));
			}
			else {
				sb.append(Character.toLowerCase(ca[a]));
			}

			if ( ca[a] < 65 ) {
				uppercaseNext = true;
			}
			else {
				uppercaseNext = false;
			}
		}
		return sb.toString();
	}


	public static int readFully(InputStream in, byte[] b, int toRead) throws IOException {
		if ( b.length < toRead ) {
			throw new IllegalArgumentException(StringDecoder.xorDecode(""));
		}
		return readFully(in, b, 0, toRead);
	}


	public static boolean fileContainsText(File fileName, String text) {
		return writeStringToFile(fileName, text, null);
	}

	/**
	 * Splits the given line by the given delimiter into a list. It trims leading and
	 * trailing spaces.
	 */
	public static List<String> splitAndTrim(String line, String delim) {
		List<String> 			list = new ArrayList<String>();
		TokenHolder df = new TokenHolder(line, delim);

		for ( int a = 0 ; a < df.getTokenCount() ; a++ ) {
			list.add( df.getTokenAt(a).trim() );
		}
		return list;
	}



	/**
	 * Loads the given property file and returns Properties file. In the event of an error,
	 * an empty object will be returned.
	 *
	 * @param fileName Name of the property file to load
	 *
	 * @return Properties object
	 */
	public static Properties loadProperties(File fileName) {
		Properties prop = null;
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(fileName));
			prop = new Properties();
			prop.load(is);
			is.close();
		}
		catch (IOException e) {
			LoggingFW.log(40000, "", new StringBuilder(StringDecoder.xorDecode("")).append(fileName.getAbsolutePath()).append(StringDecoder.xorDecode("")).toString());
			prop = new Properties();
		}
		return prop;
	}



	/**
	 * Formats the given date in the short date style of the default locale.
	 */
	public static String formatDateShort(long dateInMillis) {
		try {
			return DateFormat.getDateInstance(DateFormat.SHORT).format( new Date(dateInMillis) );
		}
		catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * This function uses Decimal Format class to format the number with a fixed pattern.
	 *
	 * @param number	Numeric value as double to format
	 *
	 * @return	formated double value as String
	 */
	public static String formatDecimal(double number) {
		DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance();
		df.applyPattern(StringDecoder.xorDecode(""));
		return df.format(number);
	}



	/**
	 * Checks the given token with isValidToken() using an expiry of one day.
	 *
	 * @param token	Token to check
	 * @return boolean Result of isValidToken()
	 */
	public static boolean isOlderThanOneDay(String token) {
		return isValidToken(token, 86400000L);
	}



	/**
	 * Check if a file exists and if so, count number of lines. A minus one is returned if the file does not exist.
	 *
	 * @param f File to count lines
	 *
	 * @return Number of lines, or the lines counted so far if reading fails
	 */
	public static int countLines(File f) {
		if ( !f.exists() ) {
			return -1;
		}

		int count = 0;
		try {
			LineNumberReader reader  = new LineNumberReader(new FileReader(f));

			while ((reader.readLine()) != null) {
				count++;
			}
			reader.close();
			return count;
		}
		catch (IOException e) {
			LoggingFW.log(40000, "", new StringBuilder(StringDecoder.xorDecode("")).append(f).append(StringDecoder.xorDecode("")).append( e.getMessage() ).toString());
			return count;
		}
	}

	public static byte[] concat(final byte[] one, final byte[] two) {
		if (two == null) {
			return one;
		}
		if (one == null) {
			return two;
		}
		final byte[] bytes = new byte[one.length + two.length];
		System.arraycopy(one, 0, bytes, 0, one.length);
		System.arraycopy(two, 0, bytes, one.length, two.length);
		return bytes;
	}

	public static long hoursAgoMillis(final int hours) {
		long dateInMillis = System.currentTimeMillis();
		dateInMillis -= hours * MILLIS_PER_HOUR;
		return dateInMillis;
	}

	public static boolean isSimilar(final String one, final String two,
			final int threshold) {

		if (one == null && two == null) {
			return true;
		} else if (one == null || two == null) {
			return false;
		}

		int bigger = one.length() > two.length() ? one.length() : two.length();
		if (bigger > 3000) {
			return false;
		}

		int dist = editDistance(one, two);
		if (dist > one.length() || dist > two.length()) {
			return false;
		}

		int percent = (int) ((dist * 100.0) / bigger);

		percent = 100 - percent;

		if (percent > threshold) {
			return true;
		}

		return false;
	}

	public static byte[] readBytes(final InputStream stream) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = stream;
		try {
			for (int i = is.read(); i != -1; i = is.read()) {
				baos.write(i);
				is = stream;
			}
			final byte[] opdata = baos.toByteArray();
			return opdata;
		} catch (final IOException ioe) {
			LoggingFW
					.log(20000, "",
							unnamed.F.c("") + ioe.getMessage(), ioe);
			return null;
		}
	}
	
	public static int parseIntOr(final String number,
			final int defaultIfErr) {
		try {
			final int n = parseLeadingInt(number);
			return n;
		} catch (final VelroniaException e1) {
			return defaultIfErr;
		}
	}

	public static void copyFileToStream(final File sourceFile,
			final OutputStream fos,
			final DownloadStatusListener dsListener) throws IOException {
		// Open the file
		InputStream fis = new BufferedInputStream(new FileInputStream(
				sourceFile));
		InputStream input = fis;
		final byte[] b = new byte[4096];
		int i = 0;
		long count = 0;
		while (true) {
			i = input.read(b);
			if (i <= 0) {
				break;
			}
			fos.write(b, 0, i);
			count += i;
			if (dsListener != null) {
				dsListener.updateDownloadStatus(sourceFile.length(), count);
			}
			input = fis;
		}
		fis.close();
		// Flush the output stream, we don't close it.
		fos.flush();
	}

	public static int compareBytes(final byte[] bIn, final byte[] sub) {
		return indexOfBytes(bIn, sub, 0);
	}

	public static String zeroPad(final int number, final int length) {

		final String sNumber = Integer.toString(number);

		if (sNumber.length() >= length) {
			return sNumber;
		}

		int x = length - 1;
		final char[] cVals = new char[length];
		int iAsciiZero = sNumber.length() - 1;

		for (int pos = x; pos >= 0; pos--) {
			if (iAsciiZero > -1) {
				cVals[pos] = sNumber.charAt(iAsciiZero--);
			} else {
				cVals[pos] = '0';
			}
		}

		return new String(cVals);
	}

	public static String zeroPadLong(final long number, final int length) {
		return zeroPad((int) number, length);
	}
	
	public static int confirm(final Component parent, final String msg,
			final String title) {
		final int res = JOptionPane
				.showConfirmDialog(parent, msg, title,
						JOptionPane.YES_NO_CANCEL_OPTION);
		return res;
	}

	public static String joinLines(String longname,
			final boolean nukeTheSpaces) {

		if (longname == null) {
			return null;
		}

		boolean beginsWithSeparator = false;
		if (longname.startsWith("")
				|| longname.startsWith(unnamed.F.c(""))) {
			beginsWithSeparator = true;
		}

		final String[] names = splitPath(longname);
		if (names == null) {
			return null;
		}

		if (names.length == 0) {
			return EMPTY3;
		}

		String separator = SEPARATOR;
		if (nukeTheSpaces) {
			separator = EMPTY3;
		}

		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.length - 1; i++) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(names[i]);
		}

		String res = null;
		if (beginsWithSeparator) {
			res = separator + sb.toString();
		} else {
			res = sb.toString();
		}
		return res;
	}

	public static String expandTemplate(final String template,
			final Hashtable<String, String> data) {
		return expandPlaceholders(template, data, unnamed.F.c(""));
	}

	public static String formatDateTime(final long dateInMillis) {
		try {
			return new SimpleDateFormat(
					unnamed.F.c(""))
					.format(new Date(dateInMillis));
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return EMPTY3;
	}

	public static String urlOrigin(final String x)
			throws MalformedURLException {

		final URL url = new URL(x);
		final String host = url.getHost();
		final String protocol = url.getProtocol();
		final int port = url.getPort();
		final int defaultPort = url.getDefaultPort();
		String ret = null;
		if (port != -1 && (defaultPort == -1 || defaultPort != port)) {
			ret = protocol + unnamed.F.c("") + host + unnamed.F.c("") + port;
		} else {
			ret = protocol + unnamed.F.c("") + host;
		}
		return ret;
	}

	public static String convertToUtf8(final String base64Encoded) {
		if (base64Encoded == null) {
			return null;
		}
		final byte[] decoded = decodeUrlBase64(base64Encoded
				.toCharArray());
		return new String(decoded, StandardCharsets.UTF_8);
	}

	public static String cleanText3(String longname) {
		return mixKey(longname, "");
	}

	public static int countChar(final String str,
			final char t) {
		if (str == null || str.isEmpty()) {
			return 0;
		}

		int count = 0;
		for (final char s : str.toCharArray()) {
			if (s == t) {
				count++;
			}
		}
		return count;
	}

	public static String substringAfterChar(final char x, final String s) {
		if (s == null) {
			return null;
		}
		final int i = s.indexOf(x);
		if (i == -1) {
			return s;
		}
		return s.substring(i + 1);
	}

	public static List<FileProperties> listFileInfos(final String path,
			final FilenameFilter filter, final int direction,
			final boolean ascendingDirection) {

		final List<FileProperties> data = new ArrayList<FileProperties>();
		final File input = new File(path);
		File[] files = null;

		// Do listing
		if (filter == null) {
			files = input.listFiles();
		} else {
			files = input.listFiles(filter);
		}

		for (int i = 0; i < files.length; i++) {
			data.add(
					new FileProperties(files[i], direction, ascendingDirection));
		}
		Collections.sort(data);
		return data;
	}

	public static String firstToken(final String name, final String separators) {
		if (name == null || separators == null) {
			return EMPTY3;
		}

		final StringTokenizer tokens = new StringTokenizer(name, separators);
		if (tokens.hasMoreTokens()) {
			return tokens.nextToken();
		}
		return name;
	}

	public static boolean readLinesInto(final Collection<String> list,
			final String input, final boolean lowerCase) {
		try {
			final Reader reader = new StringReader(input);
			final LineNumberReader lnr = new LineNumberReader(reader);
			while (true) {
				final String line = lnr.readLine();
				if (line == null) {
					break;
				}
				final String trimmed = line.trim();
				if (trimmed.length() <= 0) {
					continue;
				}
				if (trimmed.startsWith(unnamed.F.c(""))) {
					continue;
				}
				if (lowerCase) {
					list.add(line.toLowerCase().trim());
				} else {
					list.add(trimmed);
				}
			}
			reader.close();
			return true;
		} catch (final IOException e) {
		}
		return false;
	}

	public static boolean moveFile(final File source, final File dest,
			final int msOnError) {
		if (source.equals(dest)) {
			return true;
		}

		boolean done = false;
		final String renameMode = System.getProperty(unnamed.F.c(""), EMPTY3);
		if (!renameMode.equalsIgnoreCase(unnamed.F.c(""))) {
			if (source.renameTo(dest)) {
				done = true;
			} else {
				sleepQuietly(msOnError);
				if (source.renameTo(dest)) {
					done = true;
				}
			}
		}

		if (!done) {
			try {
				copyFile(source, dest);
				source.delete();
				done = true;
			} catch (final IOException e) {
				LoggingFW.log(40000, "",
						unnamed.F.c("") + source + unnamed.F.c("") + dest
								+ unnamed.F.c("") + e.getMessage());
				done = false;
			}
		}
		return done;
	}

	public static List<String> readLines(final String filename)
			throws IOException {
		final File f = new File(filename);
		return readLines(f);
	}

	public static long firstOfMonthMillis(final int monthToRollTo,
			final boolean isUtcBased) {
		final GregorianCalendar now = new GregorianCalendar();
		now.set(Calendar.DAY_OF_MONTH, 1);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

		if (monthToRollTo != 0) {
			now.add(Calendar.MONTH, monthToRollTo);
		}

		final long one = now.getTimeInMillis();
		final long two = rollMonth(monthToRollTo, isUtcBased);

		if (one != two) {
			LoggingFW.log(10000, "",
					unnamed.F.c("") + formatDateTime3(two) + unnamed.F.c("")
							+ formatDateTime3(one));
		}
		return one;
	}

	public static long parseLongValue(final String text)
			throws InvalidInputException {
		if (text == null) {
			throw new InvalidInputException(unnamed.F.c(""));
		}
		final String cleaned = text.replaceAll(unnamed.F.c(""), "");
		try {
			return Long.parseLong(cleaned);
		} catch (final NumberFormatException e) {
			throw new InvalidInputException(unnamed.F.c(""));
		}
	}

	public static boolean matchesFormat(final String text) {
		if (text == null) {
			return false;
		}
		return text.matches(unnamed.F.c(""));
	}

	public static String getDefaultValue() {
		return timestampWithSeparator(null);
	}

	public static long parseDateToMillis(final String input) {
		if (input == null) {
			return 0L;
		}

		// Try java date
		try {
			final java.sql.Date date = java.sql.Date.valueOf(input);
			return date.getTime();
		} catch (final Exception ignore) {
		}

		// Try timestamp
		try {
			final Timestamp ts = Timestamp.valueOf(input);
			return ts.getTime();
		} catch (final Exception ignore) {
		}

		String separator = EMPTY3;
		String X = EMPTY3;
		String suffix = EMPTY3;
		if (input.indexOf("") > 0) {
			separator = "";
			X = input;
		} else {
			if (input.indexOf("") > 0) {
				separator = "";
				X = input;
			} else {
				if (input.indexOf(unnamed.F.c("")) > 0) {
					separator = unnamed.F.c("");
					X = input;
				} else {
					return 0L;
				}
			}
		}
		if (X.toLowerCase().indexOf(unnamed.F.c("")) > 0 || input.toLowerCase().indexOf(unnamed.F.c("")) > 0) {
			suffix = unnamed.F.c("");
		}

		ParsePosition pp = new ParsePosition(0);
		SimpleDateFormat sdf = new SimpleDateFormat(
				unnamed.F.c("") + separator + unnamed.F.c("")
						+ separator + unnamed.F.c("") + suffix);
		sdf.setLenient(true);

		Date date = null;
		date = sdf.parse(input, pp);

		if (date == null) {
			pp = new ParsePosition(0);
			sdf = new SimpleDateFormat(
					unnamed.F.c("") + separator + unnamed.F.c("")
								+ separator + unnamed.F.c("") + suffix);
			sdf.setLenient(true);
			date = sdf.parse(input, pp);

			if (date == null) {
				pp = new ParsePosition(0);
				sdf = new SimpleDateFormat(
						unnamed.F.c("") + separator + unnamed.F.c("")
									+ separator + unnamed.F.c(""));
				sdf.setLenient(true);
				date = sdf.parse(input, pp);

				if (date == null) {
					pp = new ParsePosition(0);
					sdf = new SimpleDateFormat(
							unnamed.F.c("") + separator + unnamed.F.c("")
										+ separator + unnamed.F.c(""));
					sdf.setLenient(true);
					date = sdf.parse(input, pp);
				}
			}
		}

		if (date == null) {
			return 0L;
		}
		return date.getTime();
	}

	public static String formatDate3(long dateInMillis) {
		try {
			return new SimpleDateFormat(
					unnamed.F.c("")).format(new Date(dateInMillis));
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return EMPTY3;
	}

	public static String formatTime(int hrsIn24Hr, int minutes) {

		if (hrsIn24Hr < 0 || hrsIn24Hr > 24) {
			return unnamed.F.c("") + hrsIn24Hr;
		}
		if (minutes < 0 || minutes > 59) {
			return unnamed.F.c("") + minutes;
		}

		String hr = padLeft(hrsIn24Hr + EMPTY3, 2, '0');
		String min = padLeft(minutes + EMPTY3, 2, '0');
		String ampm = null;
		if (hrsIn24Hr < 13) {
			ampm = hr + unnamed.F.c("") + min + unnamed.F.c("");
		} else {
			int hr24 = hrsIn24Hr - 12;
			hr = padLeft(hr24 + EMPTY3, 2, '0');
			ampm = hr + unnamed.F.c("") + min + unnamed.F.c("");
		}
		if (ampm.startsWith(unnamed.F.c(""))) {
			return unnamed.F.c("");
		}
		if (ampm.startsWith(unnamed.F.c(""))) {
			ampm = unnamed.F.c("");
		}

		return ampm;
	}

	public static String readFileText(final File file)
			throws FileNotFoundException, IOException {

		StringBuffer sb = new StringBuffer(2048);

		final InputStream in = new BufferedInputStream(new FileInputStream(file));
		final Reader r = new InputStreamReader(in, Charset.forName(EMPTY3));
		BufferedReader br = new BufferedReader(r);

		BufferedReader X = br;
		for (String line = X.readLine(); line != null; line = X.readLine()) {
			sb.append(line).append(LINE_SEPARATOR);
			X = br;
		}
		r.close();
		return sb.toString();
	}


	public static String formatDateDefault(long dateInMillis) {
		String format = unnamed.F.c("");
		return new SimpleDateFormat(format).format(new Date(dateInMillis));
	}

	public static String formatPercent(double number) {

		final NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);

		return nf.format((double) number / (double) 100);
	}

	public static Vector<String[]> resultSetToRows(final ResultSet rs,
			int nMaxRecordsInThisResultSet) throws SQLException {
		return toRows(rs, nMaxRecordsInThisResultSet, false);
	}

	public static int countLetters(final String str) {

		if (str == null || str.isEmpty()) {
			return 0;
		}

		int count = 0;
		for (final char x : str.toCharArray()) {
			if (x >= 'A' && x <= 'Z' || x >= 'a' && x <= 'z' || x > 128) {
				count++;
			}
		}
		return count;
	}

	public static long parseLongOr(final String str, final int defVal) {
		if (str == null || str.isEmpty()) {
			return defVal;
		}
		try {
			return Long.parseLong(str);
		} catch (final NumberFormatException e) {
			return defVal;
		}
	}

	public static int choose(final Component parent, final String loginTitle,
			final String msg, final String[] options) {

		// Present the user with the form
		final JOptionPane pane = new JOptionPane(msg,
				JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null,
				options);

		final JDialog dialog = pane.createDialog(parent, loginTitle);
		dialog.setVisible(true);

		final Object value = pane.getValue();
		if (value == null) {
			return -1;
		}

		for (int i = 0; i < options.length; i++) {
			if (value.equals(options[i])) {
				return i;
			}
		}
		return -1;
	}

	public static String buildYearOptions(final String date) {
		StringBuffer sb = new StringBuffer();

		List<String> yearList = new ArrayList<String>();
		final GregorianCalendar now = new GregorianCalendar();
		int year = now.get(Calendar.YEAR);
		for (int i = 0; i < 15; i++) {
			yearList.add(year++ + EMPTY3);
		}

		String selectedYear = date;
		if (selectedYear == null) {
			selectedYear = EMPTY3;
		}

		int pos = selectedYear.indexOf('/');
		if (pos == -1) {
			pos = selectedYear.indexOf('\\');
		}
		if (pos >= 0) { // Looks like a date was passed in
			selectedYear = selectedYear.substring(pos + 1);
		}

		for (String opt : yearList) {
			String selected = EMPTY3;
			if (opt.equalsIgnoreCase(selectedYear)) {
				selected = unnamed.F.c("");
			}

			sb.append(unnamed.F.c("")).append(opt).append("")
					.append(selected).append(unnamed.F.c("")).append(opt)
					.append(unnamed.F.c(""))
					.append("\r\n");
		}
		return sb.toString();
	}

	public static void showMessage(final Component parent, final String msg) {
		JOptionPane.showMessageDialog(parent, msg, EMPTY3,
				JOptionPane.INFORMATION_MESSAGE);
	}

	public static String extractDomain(String emailAddress) {

		if (emailAddress == null || emailAddress.trim().length() == 0) {
			return EMPTY3;
		}

		emailAddress = emailAddress.toLowerCase();

		final int pos = emailAddress.indexOf('@');
		if (pos == -1) {
			return EMPTY3;
		}
		final char[] chars = emailAddress.toCharArray();
		final StringBuffer sb = new StringBuffer(50);
		for (int i = pos + 1; i < chars.length; i++) {
			switch (chars[i]) {
			case ' ':
			case '>':
			case '\'':
			case '\"':
				// We got to a delimiter
				return sb.toString();
			default:
				sb.append(chars[i]);
			}

		}
		return sb.toString();
	}

	public static String removeChar(final String str, final char c) {
		final StringBuffer sb = new StringBuffer();
		for (final char t : str.toCharArray()) {
			if (t != c) {
				sb.append(t);
			}
		}
		return sb.toString();
	}

	public static String wrapText(final String doc, final int column,
			final String eol) {
		if (doc == null || doc.length() == 0) {
			return EMPTY3;
		}
		if (doc.length() <= column) {
			return doc;
		}

		StringBuffer sb = new StringBuffer(doc.length() + 10);
		char[] chars = doc.toCharArray();
		int count = 1;
		int pos = 0;
		for (pos = 0; pos < chars.length; pos++) {
			if (count < column) {
				count++;
				sb.append(chars[pos]);
				continue;
			}

			if (chars[pos] != ' ' && chars[pos] != '\t') {
				count++;
				sb.append(chars[pos]);
				continue;
			}

			sb.append(eol);
			count = 1;
		}
		return sb.toString();
	}

	public static byte[] toLowerAscii(final byte[] source) {
		if (source == null) {
			return null;
		}
		final byte[] b2 = new byte[source.length];
		for (int i = 0; i < b2.length; i++) {
			final byte one = source[i];
			if (one >= 65 && one <= 90) {
				b2[i] = (byte) (one + 32);
			} else {
				b2[i] = one;
			}
		}
		return b2;
	}

	public static String formatDecimal2(double input) {
		DecimalFormat fmt = (DecimalFormat) DecimalFormat.getInstance();
		String pattern = unnamed.F.c("");
		fmt.applyPattern(pattern);
		String output = fmt.format(input);
		return output;
	} //$NON-NLS-1$

	private static final String LOG_SOURCE = "com.velronia.util.TGlob";

	public static final String USER_AGENT_CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36 Edg/111.0.1661.41"; //$NON-NLS-1$
	public static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko"; // 24 hours * 60 minutes * 60 seconds * 1000 (1 second is 1000 milliseconds)


	/**
	 * Finds files recursively and collects the ones that match the filter and filter based on modified date. Adds the files to the input list!
	 * @param rootFolder
	 * @param filter
	 * @param list
	 * @return the number of files in the list
	 */
	public static int collectMatchingFiles(File rootFolder, FilenameFilter filter, long start, long end, List<File> list) {

		if (filter == null) {
			return 0;
		}

		if (rootFolder == null || rootFolder.exists() == false) {
			return 0;
		}

		//   Get list of all files, including the directories, in current directory.
		final File[] files = rootFolder.listFiles();

		if (files == null) {
			return 0;
		}

		for (File file : files) {

			//   If this file matches our filter criteria, add it to the list.
			if ( file.isFile() && filter.accept(file, file.getName()) && CommonUtil.isModifiedBetween(file, start, end)) {
				list.add(file);
			}

			//   Recursively 
			if (file.isDirectory()) {
				collectMatchingFiles(file, filter, start, end, list);
			}			
		}

		return list.size();		
	}

	public static String randomAlphanumeric(int count) {	
		if (count < 1) {
			return ""; //$NON-NLS-1$
		}

		char alphanum[] = new char[52];
		StringBuffer sb = new StringBuffer(count);
		int index = 0;

		for (char ch = 'A', next = ch; ch <= 'z'; ch = next) {
			if ((ch > '@' && ch < '[') || ch > '`') {
				alphanum[index++] = ch;
			}

			next = (char)(ch + 1);
		}

		for (int i = 0; i < count; i++) {
			sb.append(alphanum[CommonUtil.randomIntInRange(0, alphanum.length - 1)]);
		}

		return sb.toString();
	}

	public static void writeLines(List<String> list, File f) throws IOException {
		if (f == null) {
			return;
		}

		OutputStream out = new FileOutputStream(f);

		// Always write UTF-8, not the platform's default character encoding.
		OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8"); //$NON-NLS-1$

		final String LINE_END = CRLF;

		for (String s : list) {
			writer.write(s);
			writer.write(LINE_END);		      
		}

		writer.close();		
		out.close();
	}

	public static void printReport(String msg) {
		System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(msg).append(StringDecoder.xorDecode("")).toString());
		System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(getTotalMemoryMb()).toString());
		System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(getUsedMemory()).toString());
		System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(getMaxMemoryMb()).toString());
	}

	/**
	 * Add commas to the input long value.
	 * @param val to add commas to
	 * @return string with commas added to the input number
	 */
	public static String formatNumber(long val) {
		NumberFormat format = NumberFormat.getInstance();
		return format.format(val);
	}


	/** Given a byte array, returns hex equivalent as an string */
	public static String bytesToHex(byte[] b) {
		if (b == null || b.length == 0) {
			return ""; //$NON-NLS-1$
		}

		StringBuffer sb = new StringBuffer(b.length * TWO);
		String hex = ""; //$NON-NLS-1$

		for (int i = 0; i < b.length; i ++) {
			hex = Integer.toHexString(0xFF & b[i]);
			if (hex.length() == ONE) {
				sb.append("").append(hex); //$NON-NLS-1$
			}
			else {
				sb.append(hex);
			}
		}

		return sb.toString();
	}	

	/**
	 *  Replaces all back slashes with forward slash and returns the modified String.
	 *  This method ensures the input "path" has forward slashes which are preferred when using URL in Java!
	 *    
	 *  @param  path    Input String to be manipulated
	 *  @return  	    Modified String
	 * 
	 */
	public static String toForwardSlashes (String path) {
		if (path == null) {
			return null;
		}
		final char BACK_SLASH = '\\', FORWARD_SLASH = '/';

		StringBuffer sb = new StringBuffer(path.length());

		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == BACK_SLASH) {
				sb.append(FORWARD_SLASH);
			}
			else {
				sb.append(path.charAt(i));
			}
		}

		return sb.toString();
	}	

	/**
	 * Finds the specified file in the input root directory and its sub-directories. Only files names are searched.
	 * @param root root directory
	 * @param name name of file to search. Can be a regular expression. 
	 * @param isRegexp whether the name is a regular expression or a plain name compared ignoring case
	 * @return the first occurrence of file in root or sub-directory if found. Otherwise, return null
	 */
	public static File findFile(File root, String name, boolean isRegexp) {

		//   Get list of files, including the directories, in current directory.  
		File[] fileList = root.listFiles();

		if (fileList == null) {
			return null;
		}

		for (File f : fileList) {

			// If this is a file (as opposed to a directory) search the current directory...
			if (f.isFile()) {
				if (isRegexp) {
					if (f.getName().matches(name)) {
						return f;
					}
				}
				//   Not Regular expressions
				else {
					if (f.getName().equalsIgnoreCase(name)) {
						return f;
					}
				}				
			}

			// Make sure this is a directory before we recurse on it.
			if (f.isDirectory()) {
				File ft = findFile(f, name, isRegexp);
				if (ft != null) {
					return ft;
				}
			}
		} 

		//   No matching file was found
		return null;
	}		

	/** 
	 * Splits the input path and joins all of its parts except the last one.
	 * 
	 * @param s Input string
	 * @return modified string, or null if the input is null or cannot be split
	 *   
	 */
	public static String joinAllButLast(String s) {
		if (s == null) {
			return null;
		}

		String[] array = splitPath(s);

		if (array == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length - 1; i++) {
			sb.append(array[i]).append(""); //$NON-NLS-1$
		}

		return sb.toString();
	}	

	/**
	 * Search for a string inside another string. If found return the "main" with the sub string removed!
	 * For example if main is "Hello", and sub is "l", we know "l" is part of the main string "Hello" so we return "Helo"
	 * @param main main string
	 * @param sub substring to search for
	 * @param caseSensitive whether to match the exact case when searching for substring
	 * @return the new string, or null if nothing is found
	 *   
	 */
	public static String findSubstring(String main, String sub, boolean caseSensitive) {

		// sanity
		if (main == null || sub == null || sub.trim().isEmpty()) {
			return null;
		}

		int i = -1;

		if (caseSensitive) {
			i = main.indexOf(sub);
		}
		else {
			i = main.toLowerCase().indexOf(sub.toLowerCase());
		}			

		if (i == -1) {
			return null;
		}

		// found it. So now, let's remove the string
		final String s = removeRange(main, i, i + sub.length());

		return s;
	}

	/**
	 *  Memory used, in percentage.  
	 *  @return percentage of memory that is being currently used. 
	 *  
	 */
	public static double usedMemoryPercent() {
		//   Used memory = total - free
		long lUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		return  100 - (Runtime.getRuntime().maxMemory() - lUsed) * 100 / Runtime.getRuntime().maxMemory();
	}	

	/**
	 * Opens the file and searches for the input strings within the file content. 
	 * @param collection Text to be searched for
	 * @param file File to search in
	 * @param caseSensitive Whether to match exact case or not
	 * @return false if the file does not exist or cannot be read, otherwise the result of the search
	 * @see {@link #fileContainsLine(Collection, File)}
	 *   
	 */
	public static boolean fileContainsLine(Collection<String> collection, File file, boolean caseSensitive) {

		if (file.exists() == false) {
			return false;
		}

		try {			
			// Read the file in memory. For performance and ease of use!
			final String data = CommonUtil.readFileText(file);				
			return readLinesInto(collection, data, caseSensitive);			
		}

		catch (IOException ioe) {
			return false;
		}
	}

	/**
	 * Generate a random integer, within the input range.
	 * @param min
	 * @param max
	 * @return
	 * @see {@link #randomIntInRange(int, int)}
	 *   
	 */
	public static int randomInt(int min, int max) {			
		return min + (int) (Math.random() * (max - min));		
	}

	/**
	* 	Removes the characters between the specified start and end index.  
	*   <p>Assuming the input string was "Hello" and start was 0 and end was 3, then method will remove "Hel" and return "lo"
	*   
	* 	@param  s  			input string
	*   @param  start     	start location, as the name implies :-)
	*   @param  end      	end location, as the name implies :-)
	*   @return  	    	modified string
	 */
	public static String removeRange (String s, int start, int end) {
		StringBuffer sb = new StringBuffer ();
		char[] chars = s.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			if (i < start || i >= end) {
				sb.append(chars[i]);
			}
		}
		return sb.toString();
	}		

	/**
	 * Pads the input string to the given length by prepending random characters.
	 * 
	 * @param sb input string, treated as empty if null
	 * @param len length of the result
	 * @return the padded string, or the input if it is already long enough
	 *   
	 */
	public static String padRandom(String sb, int len) {
		if (sb == null) {
			sb = ""; //$NON-NLS-1$
		}
		if (sb.length() >= len) {
			return sb;
		}
		char[] array = new char[len];

		for (int i = 0, j = 0; i < len; i++) {
			//   Leading chars are random, the rest is the input string
			if (i < len - sb.length()) {
				array[i] = CommonUtil.randomUppercaseLetter();
			}
			else {
				array[i] = sb.charAt(j++);
			}
		}		

		sb = new String(array);
		return sb;		
	}

	/** 
	 * Converts bytes to text. Printable ASCII characters (33 up to 126) are kept, all other bytes are replaced by a marker.
	 * 
	 * @param b Array of bytes
	 * @param sep Any text that you'd like to place between the chars
	 * @return string containing bytes, ASCII equivalent
	 *   
	 */
	public static String escapeBytes(byte[] b, String sep) {
		boolean first = true;
		StringBuffer sb = new StringBuffer(1024);

		if (b == null) {
			return ""; //$NON-NLS-1$
		}
		for (int i = 0; i < b.length; i++) {
			if (!first) {
				sb.append(sep);
			}
			if (b[i] == 0) {
				sb.append(StringDecoder.xorDecode("")); //$NON-NLS-1$				   	
			}
			else if (b[i] == 10) {
				sb.append(StringDecoder.xorDecode("")); //$NON-NLS-1$				   	
			}
			else if (b[i] == 13) {
				sb.append(StringDecoder.xorDecode("")); //$NON-NLS-1$	
			}
			else if (b[i] == 9) {
				sb.append(StringDecoder.xorDecode("")); //$NON-NLS-1$				   	
			}
			else if (b[i] ==  8) {
				sb.append(StringDecoder.xorDecode("")); //$NON-NLS-1$				   	
			}
			else if (b[i] == 32) {
				sb.append(StringDecoder.xorDecode("")); //$NON-NLS-1$				   	
			}
			else if (b[i] >= 33 && b[i] <= 126) {
				sb.append((char) b[i]);
			}
			else {
				sb.append(StringDecoder.xorDecode("")).append(b[i]).append(StringDecoder.xorDecode("")); //$NON-NLS-1$ //$NON-NLS-2$
			}				

			first = false;				

		}
		return sb.toString();

	}

	/**
	*  Returns the number of days between two dates. If {@code ignoreTime} is true, both dates are first moved to the start of their day. It is imperative that the inputs are in chronological order. 
	 * 
	 * @param start start date
	 * @param end end date
	 * @param ignoreTime whether to ignore the time component or not
	 * @return Days between the two dates, in long format
	 *   
	 */
	public static long daysBetween(Date start, Date end, boolean ignoreTime) {
		if (ignoreTime) {
			start = new Date(getStartOfDay(start.getTime()));
			end = new Date(getStartOfDay(end.getTime()));
		}
		long diff = end.getTime() - start.getTime();

		return diff/ONE_DAY; // 24 hours * 60 minutes * 60 seconds * 1000 (1 second is 1000 milliseconds)
	}	

	/**
	*   Shorthand for {@link #isValidIp(String, boolean)} with the flag set to false.
	*   @param  s       input string
	 */
	public static boolean isNullOrEmpty (String s) {
		return isValidIp(s, false);

	}

	/**
	 * Reads up to the input limit from the input object.
	 * @param in stream, including files, to read from
	 * @param readMax number of characters to read
	 * @return string upto the limit (but at least the first line) or empty if nothing can be read
	 *   
	 */
	public static String readTextLimited(InputStream in, long readMax) {
		BufferedReader br = null;
		String line = null;
		StringBuffer sb = new StringBuffer ();
		boolean first = true;

		//   Wrap for read efficiency
		br = new BufferedReader(new InputStreamReader(in));	

		try {
			while ((line = br.readLine()) != null) {
				// If this is the first time through, force it to read one line!
				if (first) {
					sb.append(line);
					first = false;
				}
				// Reading beyond the first line...
				else {
					sb.append(LINE_SEPARATOR).append(line);
				}

				if (readMax > 0 && sb.length() > readMax) {
					break;
				}
			}			
		} catch (IOException e) {
			LoggingFW.log(10000, LOG_SOURCE, new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
		} 

		return sb.toString();

	}	


	/**
	* 	Returns the text found after the first start character, up to the end character or the next start character.
	*   Any text outside of that pair is dropped.
	 * 
	* 	@param s     	  input string
	*   @param start      Opening character such as a curly brace or parenthesis
	*   @param end     	  closing character such as a curly brace or parenthesis
	*   @return  	      enclosed text; the input itself if a character is 0 or the start character is missing; empty if the input is null or blank
	 */
	
	public static String removeEnclosed (String s, char start, char end) {
		//   Loop through all characters, if char is start character and within start mode, switch to end mode.  
		if (s == null || s.trim().length() == 0) {
			return ""; //$NON-NLS-1$
		}
		final int OUT = 0, IN = 1, IN_DONE = 2;

		if (start == '\u0000'  || end == '\u0000') {
			return s;
		}

		if (s.indexOf(start) < 0) {
			return s;
		}
		char[] chars = s.toCharArray();

		int mode = OUT;

		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < chars.length; i++) {
			char chr = chars[i];
			if (chr == start) {
				if (mode == IN) {
					mode = IN_DONE;
				}
				else if (mode == OUT) {
					mode = IN;
				}					
			}
			else if (mode == IN) {
				if (chr == end) {
					mode = IN_DONE;
				}
				else {
					sb.append(chr);
				}
			}
		}

		return sb.toString();
	}

	/**
	* Formats and returns the time in compact format.  
	 * 
	* @param value timestamp
	*   @return  	formatted timestamp, or empty if formatting fails
	 */

	public static String formatTimestamp(long value) 
	{		  
		try {
			SimpleDateFormat sdf = null;
			sdf = new SimpleDateFormat(StringDecoder.xorDecode(""));
			return sdf.format(new Date(value)); 
		}
		
		catch (Exception e) {
			// Something prevented us from formatting the date.
			e.printStackTrace();
			return ""; //$NON-NLS-1$
		}
	}	

	/**
	 * Same as {@link #fileContainsLine(Collection, File, boolean)} without matching case.
	 * @param collection Text to be searched for
	 * @param file File to search in
	 *   
	 */
	public static boolean fileContainsLine(Collection<String> collection, File file) {
		return fileContainsLine(collection, file, false);
	}

	/**
	   Formats a time in locale specific medium date format.
	   
	   @param dateAsLong date stored in long format
	   
	   @return formatted date string
	 */
	public static String formatDate4(long dateAsLong) {
		try {
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(dateAsLong));
		}
		catch (Exception e) {
			// Something prevented us from formatting the date.
			e.printStackTrace();
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Parses a string with a known date format and creates a java.util.Date object out of it. If the input date is not in expected format, the 2nd input date is returned. 
	 * @param compact
	 * @param def
	 * @return
	 * @see {@link #parseCompactDate(String)}
	 *   
	 */
	public static Date parseDateOrDefault(String compact, Date def) {
		try {
			return parseCompactDate(compact);
		} catch (InvalidInputException e) {
		}
		
		return def;
	}
	
	/**
	 * Parses the input string by the delimiter and generates a set, removing any duplicates. Leading and trailing spaces are trimmed.
	 * @param input
	 * @param delimiter
	 * @return
	 *   
	 */
	public static Set<String> tokenizeToSet(String input, String delimiter) {
		Set<String> set = new HashSet<String>();
		final TokenHolder df = new TokenHolder(input, delimiter);
		for (int i = 0; i < df.getTokenCount(); ) {
			set.add(df.getTokenAt(i++).trim());
		}		
		return set;
	}
	
		

	/** 
	* Appends the input text to the input file. 
	 * 
	* @param file
	* @param content
	* @return true on success, false if writing failed
	*/
	public static boolean appendToFile(File file, String content) {
		try {
			FileWriter fw = new FileWriter(file, true);
			PrintWriter pw = new PrintWriter(new BufferedWriter(fw));
			pw.write(content);			
			pw.flush();
			pw.close();
			fw.close();
			return true;
		}
		catch (IOException ioe) {
			LoggingFW.log(40000, LOG_SOURCE, ioe.getMessage());
			return false;
		}
		
	}

	/** 
	 *  Gets the contents from the specified file. If file is empty or cache is older than {@code maxAgeDays}, gets the content from the URL.
	 *  
	 * @param url
	 * @param cache
	 * @param maxAgeDays
	 * @return content from the file or empty string if any errors occur.
	 *   
	 */
	public static String fetchWithCache(String url, File cache, int maxAgeDays) {
		// Does the cache exist and contain something?
		if (cache.exists() && cache.length() > 0 && (maxAgeDays <= 0 || cache.lastModified() > System.currentTimeMillis() - (ONE_DAY * maxAgeDays))) {
			try {
				return readFileText(cache);
			}
			catch (IOException ioe) {
				LoggingFW.log(40000, LOG_SOURCE, new StringBuilder(StringDecoder.xorDecode("")).append(cache).toString());
				// Could not read the cache, so get the url and create the file!
			}
		}
		try {
			String serverZip = resolveSystemProperty(url);
			fileContainsText(cache, serverZip);				
			return serverZip;
		}
		catch (VelroniaException se) {
			LoggingFW.log(40000, LOG_SOURCE, new StringBuilder(StringDecoder.xorDecode("")).append(se.getMessage()).toString());
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 *  Table generation for prefix function (used in Knuth-Morris-Pratt algorithm).
	 *  @param pattern
	 *  @return
	 *  
	 *   
	 */
	private static int[] prefixTable(byte[] pattern) {
		int[] prefix = new int[pattern.length];
		int k = 0;
		for (int i = 1; i < pattern.length; i++) {
			while(k > 0 && pattern[k] != pattern[i]) {
				k = prefix[k-1];
			}
			if (pattern[k] == pattern[i]) {
				k++;
			}
			prefix[i] = k;
		}
		return prefix;
	}

	
	
    
    
    /**
    *  Lists the full path of all files (& folders) of the input directory and it's subfolders.
    *  
    *  @param  base      base directory 
    *  @param  list      list to add the file paths to
    *  @return  		 list of all the files paths 
    */
	public static Collection<String> listPaths(File base, Collection<String> list) {

		if (list == null) {
			list = new ArrayList<String>(1000);
		}
		if (base.isFile()) {
			list.add(base.getPath());
			return list;
		}
		list.add(base.getPath());
		File[] children= base.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				listPaths ((File) children[i], list);
			}
		}		

		return list;
	}
	
	/**
	 * Parses the input string by space.
	 * <br>Empty strings are ignored and all strings are trimmed of spaces at start and end.
	 *   
	 * @param input
	 * @return
	 */
	public static List<String> splitBySpace(String input) {
		StringTokenizer st = new StringTokenizer(input, " "); //$NON-NLS-1$
		List<String> list = new ArrayList<String>();
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.trim().length() > 0) {
				list.add(token.trim());
			}
		}
		return list;
	}

	/**
	 * Returns the file extension for the specified file, with initial dot. If filename contains no extension, emtpy string is returned.
	 * <br>Note that the filename must at least contain a dot in order for any extension to be returned :-)
	 * @param filename
	 * @param toLowercase
	 * @return
	 */
	public static String getFileExtension(String filename, boolean toLowercase) {
		// sanity
		if (filename == null) {
			return ""; //$NON-NLS-1$
		}
		int i = filename.lastIndexOf('.');
		if (i == -1) {
			return ""; //$NON-NLS-1$
		}
		filename = filename.substring(i);
		if (toLowercase) {
			return filename.toLowerCase();
		}
		else {
			return filename;
		}
	}	

	/**
	 * Reads the input stream into the target OutputStream. Assumes these streams are already opened and ready for read/write. 
	 * Delivers update notifications.
	 * @param in source stream
	 * @param target target stream
	 * @return Total number of bytes read.
	 * @throws IOException
	 *   
	 */
	public static long copyStreamWithProgress(InputStream in, OutputStream target, DownloadStatusListener dsl) 
	throws IOException {
		byte[] buf = new byte[8192];
		int len = in.read(buf);
		long totalLength = 0;

		if (len > 0) {
			totalLength += len;
		}

		long count = 0;


		//   Lets read it in:
		while (len != -1) {
			target.write(buf, 0, len);			
			len = in.read(buf);

			if (len > 0) { 
				totalLength += len;
			}
			count++;

			if (dsl != null && count % 100 == 0) {
				dsl.updateDownloadStatus(-1, totalLength);
			}

		}

		return totalLength;
	}

	/** 
	* Output a record set (result from a SQL query) as a {@link java.util.Vector}. Each row is a {@link String}[] array.
	 * 
	* @param rs 
	* @param initSize initial size of the vector. Pass this parameter to improve performance
	* @param addColumnNames Whether to make the first row, the column names row or not.
	* @return Vector containing the data, or null if the column count cannot be read.
	* @throws SQLException DB exceptions
	 */
	public static Vector<String[]> toRows(ResultSet rs, int initSize, boolean addColumnNames) 
	throws SQLException {

		Vector<String[]> rows = null;

		if (rs == null) {
			LoggingFW.log(10000, "com.velronia.util.TGlob", StringDecoder.xorDecode("")); //$NON-NLS-1$
		}

		//   Initially Use the number of columns to create the records.
		
		int columnCount = -1;
		
		try {
			columnCount = rs.getMetaData().getColumnCount();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		rows = new Vector<String[]>(initSize);

		//   If told to, we add the column names to become the 1st row in the vector.
		if (addColumnNames) {	
			String record[] = new String[columnCount]; 

			int i= 0;
			for (i = 1; i <= columnCount; i++) {
				//   Gets the name of the designated column.
				record[i-1] = rs.getMetaData().getColumnName(i);
			}
			rows.add(record);
		}

		while (rs.next()) {
			String record[] = new String[columnCount]; 
			for (int i = 1; i <= columnCount; i++) {

				//   Get each data point on the column, add it to the vector
				record[i-1] = rs.getString(i);
			}

			rows.addElement(record);
		}

		return rows;

	}	


	/**
	 * Asks user to enter value for specified input title and returns value entered! 
	 * 
	 * @param parent component that will parent this dialog
	 * @param prompt text to ask the user
	 * @param title title of the dialog window
	 * @return Return the value entered. Null if no value was choosen by selecting "Cancel"
	 */
	public static String askInput(Component parent, String prompt, String title) {
		return JOptionPane.showInputDialog(parent, prompt, title);
	}

	/**
	* Formats the input time duration and returns a textual equivalent. Hours and minutes, minutes and seconds, seconds and milliseconds or just milliseconds are shown.  
	 * 
	* @param duration in milliseconds
	* @return formatted duration
	 */
	public static String formatDuration(final long duration) {
		StringBuffer sb= new StringBuffer(32);

		int hours = (int) (duration / MILLIS_PER_HOUR);
		int minutes = (int) ((duration - (hours * MILLIS_PER_HOUR)) / MILLIS_PER_MINUTE);
		int seconds = (int) ((duration - (hours * MILLIS_PER_HOUR) - (minutes * MILLIS_PER_MINUTE)) / MILLIS_PER_SECOND);
		int millis = (int) (duration - (hours * MILLIS_PER_HOUR) - (minutes * MILLIS_PER_MINUTE) - 
				(seconds * MILLIS_PER_SECOND));

		if (hours > 0) {		
			sb.append(zeroPadLong(hours, 2)).append(StringDecoder.xorDecode("")).append(zeroPadLong(minutes, 2)).append(StringDecoder.xorDecode("")); //$NON-NLS-1$ //$NON-NLS-2$

		}

		else if (minutes > 0) {
			sb.append(zeroPadLong(minutes, 2)).append(StringDecoder.xorDecode("")).append(zeroPadLong(seconds, 2)).append(StringDecoder.xorDecode("")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		else if (seconds > 0) {
			sb.append(zeroPadLong(seconds, 2)).append(StringDecoder.xorDecode("")).append(zeroPadLong(millis, 3)).append(StringDecoder.xorDecode("")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		else {
			sb.append(duration).append(StringDecoder.xorDecode("")); //$NON-NLS-1$
		}

		return (sb.toString());		
	}

	public static void sleepQuietly(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Escapes the input string with {@link #escapeNonAlphanumeric(String, boolean)} and then URL encodes it with the given charset.
	 * <br>If the string cannot be encoded or the charset is null, returns the escaped string.
	 * <br>Empty string is returned if input is null.
	 * @param s input
	 * @param charset character encoding, may be null
	 * @return URL encoded string
	 */
	public static String urlEncode(String s, String charset) {
		if (s == null) {
			return ""; //$NON-NLS-1$
		}
		
		s = escapeNonAlphanumeric(s, false);
		
		if(charset != null) {
			try {
				s = URLEncoder.encode(s, charset);
			} catch (UnsupportedEncodingException e) {
				LoggingFW.log(40000, LOG_SOURCE, e.getMessage());
			}
		}
				
		return s;
	}

	/**
	 *  Returns true if the input String contains only characters contained within the input character list, or letters, digits or whitespace.
	 *  It's OK if the input character array contains fewer characters then are contained in the input string.
	 *  <br>For example, containsOnlyChars("abc*","ab".toCharArray())} returns false because "*" is not whitespace, a letter or a digit and was not specifically mentioned in the accepted character list.
	 *  
	 *  @param  candidate  - input string to check
	 *  @param  chrList - list of characters that may be contained in the string. The input string is validated against this list as well as whitespace, letters and digits.
	 * 
	 *  @return  true if the input String contains only allowed characters. Else (or if the input is null), return false.
	 *   
	 */
	public static boolean containsOnlyChars (String candidate, char[] chrList) {
		if (candidate == null) {
			return false;
		}
		for (char cCandidate : candidate.toCharArray()) {
			boolean included = false;
			if (chrList != null) {
				for (char chr : chrList) {
					if (cCandidate == chr) {
						included = true;
					}
				}
				if (included) {
					continue;
				}
			}

			if (!Character.isLetter(cCandidate) && !Character.isDigit(cCandidate) && !Character.isWhitespace(cCandidate)) {
				return false;
			}
		}
		return true;

	}	

	/**
	* 	Replaces all instances of the input string with the other input string.
	* 
	*   @param  input       Original string
	*	@param  oldString	String to be replaced
	*   @param  newString	Replacement string
	*   @return  		    Modified string
	 */
	public static String replaceAll3 (String input, String oldString, String newString) {
		return replaceAll2(input, oldString, newString, true);
	}

	/**
	 * "chops off" the specifed number of characters from the end of the string. 
	 * 
	 * @param input original string
	 * @param i number of characters to remove from the end of the string
	 * @return resulting string or null if input is null
	 *   
	 */
	public static String chopEnd(String input, int i) {

		// sanity
		if (input == null) {
			return null;
		}
		if (i > input.length()) {
			return ""; //$NON-NLS-1$
		}

		if (i < 0) {
			return ""; //$NON-NLS-1$
		}

		return input.substring(0, input.length() - i);
	}

	/**
	 * Checks whether the input is a literal (as opposed to a Regular expression) or not.
	 * Function assumes that if any of the regular expression special characters are present, then this is not a literal string.
  	 * <br>  "." ,  "^" ,  "$" ,  "*" , "+" ,  "?" ,  "(" ,  ")" ,  "[" ,  "]" ,  "{" , "}" ,  "\\" ,  "|"
	 * 
	 * @param input string to check
	 * @return true if this is a literal; otherwise, false.
	 *   
	 */
	public static boolean isLiteralPattern(String input) {
		if (input == null) {
			return true;
		}

		// All special regular expression characters
		for (char chr : input.toCharArray()) {
			if (chr == '.' || 
					chr == '^' || 
					chr == '$' || 
					chr == '*' || 
					chr == '+' || 
					chr == '?' || 
					chr == '(' || 
					chr == ')' || 
					chr == '[' || 
					chr== ']' || 
					chr== '{' || 
					chr== '}' || 
					chr== '\\' || 
					chr== '|') {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Opens the input URL in the default browser.
	 * @param url address to open
	 * @throws IOException
	 * @throws URISyntaxException 
	 */
	public static void openInBrowser(String url) 
	throws IOException, URISyntaxException {

		Desktop.getDesktop().browse((new URI(url)));

		
	}

	/**
	 * Reverses the input string. The character '1' becomes 208, other characters from '1' to 'z' are shifted down by one, the rest is kept.
	 * @param str
	 */
	public static String reverseShift(String str) {

		int len = str.length();

		StringBuffer sb = new StringBuffer ();
		for (int i = len - 1; i >= 0; i--) {
			if (str.charAt(i) == '1') {
				// 208 is Ð
				sb.append((char) 208);
			}
			
			else if (str.charAt(i) >= '0' && str.charAt(i) <= 'z' && str.charAt(i) != '0') {
				sb.append((char)(str.charAt(i) - 1));
			}
			else {
				// In case there are spaces or exclamation marks or whatever!
				sb.append(str.charAt(i));
			}
		}

		return sb.toString();

	}
	
	public static int randomIntInRange(int min, int max) {

		// sanity
		if (min > max) {
			int tmp = min;
			min = max;
			max = tmp;
		}

		min = (int) (Math.random() * ((max - min) + 1)) + min;

		return min;

	}
    public static  String SEPARATOR_DEFAULT_CHARSET;
    
    
    /**
     * Deletes directory recursively.
     * @param f				Directory.
     * @return True if directory is deleted successfully.
     */
    public static boolean deleteRecursively(File f) 
    {
    		if ( ! f.exists() )
    				return (false);
		if ( f.isDirectory() ) 
		{	    
			String[] children = null;
			children = f.list();
			if ( children == null )
					return false;
			for (int i=0; i<children.length; i++) 
			{
				if (!deleteRecursively(new File (f, children[i])) )
					return false;
			}
		}

    	return( f.delete() );
    }
    
    
    
    /**
     * Verifies data integrity.
     * @param x			A string that contains data concatenated with checksum.
     * @return 			True if data integrity is verified.
     */
    public static boolean verifyChecksum (String x)
    {
    		if ( x == null || x.length() < 10 )
    				return (false) ;
    		try
    		{
    	    		int    y;
    	    		y = Integer.parseInt(x.substring(0, 2));
    				String x1 = x.substring(2, y+2);
    				String x2 = x.substring(y+2);
    	    	    return x2.equals(mixKey(x1, StringDecoder.xorDecode("")));
    		}
    		catch(Exception e)
    		{
    				return (false);
    		}		
    }
    
    
    /**
     * Returns media playing duration.
     * @param theMillis		Duration in milliseconds.
     * @return 				Media duration.
     */
    public static String formatDuration2 (long theMillis)
    {
    		StringBuffer x=new StringBuffer(32);
    		int hours = (int) (theMillis / MILLIS_PER_HOUR);
    		int minutes = (int) ((theMillis - hours * MILLIS_PER_HOUR) / 60000);
    		int seconds = (int) ((theMillis - hours * MILLIS_PER_HOUR - minutes * 60000) / 1000);
    		int millis = (int) (theMillis - hours * MILLIS_PER_HOUR - minutes * 60000 - seconds * 1000);
    		if ( hours > 0 )
    		{
    			if ( hours > 24 )
    			{
    				int days = hours / 24;
    				hours = hours - days * 24;
    				x.append(days).append(StringDecoder.xorDecode(""));
    			}
    			x.append(zeroPadLong((long)hours, 2)).append(StringDecoder.xorDecode(""));
    		}
    		x.append(zeroPadLong((long)minutes, 2)).append(StringDecoder.xorDecode("")).append(zeroPadLong((long)seconds, 2)).append(StringDecoder.xorDecode(""));
    		x.append(zeroPadLong((long)millis, 3));
    		return (x.toString());
    }
    
    
    
    /**
     * Pads data with random alphanumeric characters on both sides and encodes it.
     * @param x					Source string.
     * @param howMany			Number of characters to pad with on each side.
     * @return 					Encoded string.
     */
    public static String padAndEncode (String x, int howMany)
    {
    			char []save = new char[62];
    			int    aa = 0;
    			for ( char c='0' ; c <= 'z' ; c=(char)(c+1))
    			{
    				if (c < '0' ||(c >'9' && c <'A') || (c >'Z'&& c <'a'))
    						continue ;
    				save[aa++] = c ;
    			}
    			StringBuffer shu = new StringBuffer(x.length()+howMany*2);
    			int i = 0;
    			while ( i < howMany )
    			{
    					int    y=randomIntInRange(0,61);
    					shu.append(save[y]);
    					++i ;
    			}
    			shu.append(x);
    			i=0;
    			while ( i < howMany )
    			{
    					int    y=randomIntInRange(0,61);
    					shu.append(save[y]);
    					++i ;
    			}
    			return(mapCharPairs(shu.toString()));
    }
    
    
    /**
     * Converts text by way of htmlToText with its last flag off.
     * @param x				Source text.
     * @param keepUtf8		Passed on to htmlToText.
     * @return 				Converted text.
     */
    public static String encodeText (String x, boolean keepUtf8)
    {
    		return (htmlToText(x, keepUtf8, false));
    }
    
    public static void showMessage2 (Component whoCalledMe, String x)
    {
    		JOptionPane.showMessageDialog(whoCalledMe, x, StringDecoder.xorDecode(""), JOptionPane.ERROR_MESSAGE);
    }
    
    
    /**
     * Serializes an object.
     * @param compressed		True if serialized object should be compressed.
     * @param x					Object to be serialized.
     * @return 					Byte array.
     * @throws IOException		Thrown in case of I/O error.
     */
    public static byte[] serializeObject (boolean compressed, Object x) throws IOException
    {
        	OutputStream out = null;
        	ObjectOutputStream s = null;
        	ByteArrayOutputStream b = new ByteArrayOutputStream();
        	if ( compressed )
        	{
        		out = new GZIPOutputStream(b);
                s = new ObjectOutputStream(out);
        	}
        	else
        		s = new ObjectOutputStream(b);
            s.writeObject(x);
            s.flush();
            if ( compressed )
                ((GZIPOutputStream)out).finish();
            b.close() ;
            return(b.toByteArray());
    }
    
    /**
     * Generates random key. 
     * @return Eventual key.
     */
    public static String generateKey()
    {
              String x1=String.valueOf(randomIntInRange(10, 15));
              String x2=randomAlphanumeric2(Integer.parseInt(x1));
              String x3=mixKey(x2, StringDecoder.xorDecode(""));
              return(x1+x2+x3);
    }


    /**
     * Adds one month to the timestamp.
     * @param startTimeMillis		Timestamp in milliseconds since January 1, 1970.
     * 								If not positive, the current time is used.
     * @return 						Returns date next month in milliseconds.
     */
    public static long addOneMonth (long startTimeMillis)
    {
            Calendar calendar = GregorianCalendar.getInstance() ;
            if ( startTimeMillis > 0 )
                calendar.setTimeInMillis(startTimeMillis);
            calendar.add(GregorianCalendar.MONTH, 1);
            return (calendar.getTimeInMillis());
    }
    
    
    /**
     * Returns formatted date and time.
     * @param time			Time in milliseconds.
     * @return 				Formatted date and time.
     */
    public static String formatTimestamp3 (long time)
    {
            time += TimeZone.getDefault().getRawOffset();
            SimpleDateFormat d = new SimpleDateFormat(StringDecoder.xorDecode(""));
            return (d.format(new Date(time))+StringDecoder.xorDecode(""));
    }
    
    
    
    /**
     * Escapes all non alphanumeric characters.
     * @param x				Source string.
     * @param utf8All		If value is set to true, all characters below 128
     * 						are kept as they are.
     * @return 				Encoded string.
     */
    public static String escapeNonAlphanumeric (String x,  boolean utf8All)
    {
    		int aCh;
    		StringBuffer s=new StringBuffer(x.length());
    		for ( int i=0, len=x.length() ; i < len ; i += Character.charCount(aCh) ) 
    		{
    			aCh=x.codePointAt(i);
    			if ( (aCh >= 0x61 && aCh <= 0x7a) || (aCh >= 0x41 && aCh <= 0x5a) || (aCh >= 0x30 && aCh <=0x39) || aCh == 0x20 || aCh == 0x9 || aCh == 0xd || aCh == 0xa  || aCh == 0x27 || aCh== 0x22  )
    				s.append(x.charAt(i));
    			else if ( utf8All && aCh < 128 )
    				s.append(x.charAt(i));
    			else
    				s.append(StringDecoder.xorDecode("")).append(aCh).append(StringDecoder.xorDecode(""));
    		}
    		return(s.toString());    	
    }


    /**
     * Splits text into tokens and appends the tag after each token.
     * @param x        	Source text.
     * @param c			Delimiters.
     * @param tag		Tag.
     * @return 			Joined tokens.
     */
    public static String joinTokens (String x, String c, String tag)
    {
    		if ( x == null || c == null )
    				return (EMPTY) ;
             StringBuffer s=new StringBuffer(x.length());
             StringTokenizer st = new StringTokenizer(x, c);
             while ( st.hasMoreTokens())
                 s.append(st.nextToken()).append(tag);
             return(s.toString());
    }
    
    
    /**
     * Returns string contents of a file.
     * @param x			Path to a file.
     * @return 			String contents of a file.
     * @throws FileNotFoundException		Thrown if file is not found.
     * @throws IOException					Thrown in case of IO error.
     */
    public static String readFileToString (String x) throws FileNotFoundException, IOException
    {
    		return(readFileText(new File(x)));
    }

    
    /**
     * Ignores leading whitespace.
     * @param text				Source text.
     * @return 					Source text without leading whitespace.
     */
    public static String trimLeading (String text)
    {
    		if ( text == null )
    				return (null);
    		int i ;
    		for ( i = 0 ; i < text.length() && Character.isWhitespace(text.charAt(i)) ; ++i) {}
    		return(text.substring(i));
    }


    /** 
     * Returns the part of the string before the first occurrence of a character. 
     * @param x				Character to search for.
     * @param s				Source string.
     * @return 				A substring, or the whole string if the character is not found.
     */
    public static String substringBefore (char x, String s)
    {
    		if ( s == null )
    				return (null);
    		int y ;
    		if ( (y=s.indexOf(x)) == -1 )
    				return (s);
    		return s.substring(0, y);
    }
    
    
    /**
     * Compares server name with IP address.
     * @param h		Host name or IP address.
     * @param i		Host name or IP address.
     * @return 		True if server name and IP address are equal.
     */
    public static boolean sameHost(String h, String i) 
    {
        try 
        { 
            return ( InetAddress.getByName(h).equals(InetAddress.getByName(i)) ) ; 
        } 
        catch(UnknownHostException e) 
        { 
            return(false) ; 
        }
    }
    
    
    /**
     * Parses a floating-point number.
     * @param x				Floating-point number.
     * @param defaultVal	Default value.
     * @return 				Parsed value.
     */
    public static float parseFloatOr (String x, float defaultVal)
    {
    	if ( x == null )
    		return (0f) ; 	
    	try
    	{
    		return(Float.parseFloat(x.trim()));
    	}
    	catch (NumberFormatException e)
    	{
    		return (defaultVal) ;
    	}
    }

    /**
     * Removes whitespace from the string.
     * @param src				Source string.
     * @param collapse			If value is true, whitespace is removed instead of
     * 							being replaced by a single space.
     * @param ignoreLines 		If value true, line breaks are kept.
     * @return 					Returns string in which runs of whitespace are replaced.
     */
    public static String removeWhitespace (String src, boolean collapse, boolean ignoreLines)
    {
    	if ( src == null )
    		return (EMPTY) ;
    	src = src.trim() ;
        StringBuffer torep=new StringBuffer(src.length());
        boolean space = false;
        boolean collapsing = false;
        for ( int i=0 ; i < src.length() ; i++ ) 
        {
            char c = src.charAt(i);
            if ( c == ' ' || ( c == '\r' && ! ignoreLines ) || ( c == '\n' && ! ignoreLines ) || c == '\t')
            {
                if( !space ) 
                {
                    // A run of whitespace becomes one space unless it is removed
                    space = true;
                    if ( !collapse ) 
                        torep.append(' ');
                }
            } 
            else
            {
                space = false;
                torep.append(c);
            }
        }
        return(torep.toString());
    }
    
	
    
    /**
     * Reads bytes into array.
     * @param inStream				Input stream to read bytes from.
     * @param byteArr				Array to store read from the file bytes.
     * @return 						Either the total number of bytes read into the
     * 								buffer, or -1 if there is no more data, the array
     * 								is empty or an error occurs.
     */
    public static int readInto (InputStream inStream, byte[] byteArr)
    {
    	if ( byteArr == null || byteArr.length == 0 )
    		return (-1) ;
        BufferedInputStream in= new BufferedInputStream(inStream);
        try
        {
        	return (in.read(byteArr, 0, byteArr.length));
		} 
        catch (IOException ex)
        {
            LoggingFW.log(20000, EMPTY, StringDecoder.xorDecode("")+ex.getMessage());
        	return(-1) ;
		}
    }

    /**
     * Determines if a given string is a valid small integer.
     *
     * @param value Value to check
     * @return Return true if value is valid
     */
    public static boolean isSmallInteger(String value)
    {
        try
        {
            // If value is null false
            if (value == null) return (false);

            // If size is greater than 10, its greater than max integer
            if (value.length() > 10) return false;

            // Make sure all are digits
            char[] chars = value.toCharArray() ;
            for ( int i=0 ; i < chars.length ; i++)
            {
            	if ( i == 0 && chars[i] == '-' )
            		continue ;
            	else if ( ! Character.isDigit(chars[i]) ) 
            		return (false);
            }
            
            Integer.parseInt(value);
        }
        catch (NumberFormatException ex)
        {
            return(false);
        }
        return(true);
    }


    /**
     * Mixes key with source string.
     * @param x		Source string.
     * @param key	Key.
     * @return 		Mixed key.
     */
    public static String mixKey (String x, String key)
    {
    		if ( x.length() < key.length() )
    				x += key;
    		char []coded = key.toCharArray();
    		char []original = x.toCharArray();
    		int    s = 0;
    		for ( int i=0 ; i<x.length() ; i++)
    		{
    				s += x.charAt(i)*i;
    				if ( s > 90000 )
    					s = s % 90000;
    		}
    		int    []mix = new int[key.length()];
    		for ( int i=0 ; i < key.length() ; i++)
    				mix[i] = i;
    		for ( int i=0 ; i<key.length() ; i++)
    		{
    				int    another = (coded[i]* s / (i+2)) + ((s +(i*2))*original[i]);
    				mix[i] = (another / (i+1)) % 16;
    		}
            return( toHexString(mix));
    }
    
    
	/**
	 * Converts a map to a text string.
	 * @param theMap				Map to save.
	 * @param separator				Key-value separator.
	 * @param keysToBeSorted		Passed on to buildParamString.
	 * @return 						Returns map in text format.
	 */
	public static String mapToString (Map<?, ?> theMap, String separator, boolean keysToBeSorted)
	{
		return (buildParamString(theMap, separator, keysToBeSorted, null, false));
	}
	
	
	/** 
	 * Encodes byte array into base 64 format and replaces + with - and / with _ 
	 * so the resulting string can be used in urls, file names, etc.
	 * @param data	Source data.
	 * @return 		base 64 encoding of the byte array
	 */
	public static char[] encodeBase64Url (byte [] data) 
	{	
		char result[]= Base64FileUtil.encodeBase64(data);
		for ( int i=0 ; i < result.length ; i++)
		{
			if ( result[i]== '+')
			{
				result[i] = '-';
			}
			else if ( result[i] == '/')
			{
				result[i] = '_';
			}
		}
		return (result);
	}



    /**
     * Copies files recursively from one folder to another.
     * @param fromDir		Source directory.
     * @param toDir			Target directory.
     * @param filter		Accepts or rejects files and directories
     * @param overwrite		If value is set to true, any existing files
     * 						will be overwritten.
     * @return 				Number of files copied.
     * @throws IOException	Thrown in case of I/O error.
     */
    public static int copyFilesRecursive (File fromDir, File toDir, java.io.FileFilter filter, boolean overwrite) throws IOException
    {
    	return(copyDirectory(fromDir, toDir, filter, overwrite, NONE, false));
    }
    
    
    /** 
     * Constructs millisecons since January 1, 1970, 00:00:00.0 GMT of the 
     * day that is the given number of days away from today. Time will be set
     * to 00:00:00 and complemented with the time zone offset if required. 
     * @param numDaysEarlier		Number of days to add.
     * @param highResolution		Whether to add the time zone offset.
     * @return 						Millisecons since January 1, 1970, 00:00:00.0 GMT.
     */
    public static long dayStartMillis (int numDaysEarlier, boolean highResolution)
    {
    		boolean hugeHelp = highResolution;
    		GregorianCalendar c = new GregorianCalendar();
    		c.add(GregorianCalendar.DAY_OF_MONTH, numDaysEarlier);
    		c.set(GregorianCalendar.HOUR_OF_DAY, 0);
    		c.set(GregorianCalendar.MINUTE, 0);
    		c.set(GregorianCalendar.SECOND, 0);
    		c.set(GregorianCalendar.MILLISECOND, 0);
    		long millis = c.getTimeInMillis();
    		if ( hugeHelp )
    		{
    			TimeZone zone = TimeZone.getDefault();
    			int millis2 = zone.getOffset(GregorianCalendar.getInstance(zone).getTimeInMillis());
    			millis += millis2 ;
    		}
    		return(millis);
    }
    
    
    /**
     * Generates a unique id. 
     * 
     * @return		Unique identifier.
     */
    public static String generateUniqueId()
    {
        String x=System.currentTimeMillis()+StringDecoder.xorDecode("")+randomAlphanumeric(10);
        long l=x.hashCode();
        l=l*19L;
        return(x+l);
    }
    
    
    /**
     * Changes mouse cursor.
     * @param whoAmI		Calling compoenent.
     * @param waiting		Whether to switch on or off wait cursor.
     */
    public static void setCursorAsync (Component whoAmI, boolean waiting)
    {
    		final Component component = whoAmI;
    		final boolean waiting2 = waiting;
    	    Runnable doSwingWork = new Runnable() 
    	    {
    	    		public void run() 
    	    		{
    	    				CommonUtil.setWaitCursor(component, waiting2);
    	    		}
    	    };
    	    new Thread(doSwingWork).start();
    }
    
    
    /**
     * Changes mouse cursor. 
     * @param whoAmI		Calling compoenent.
     * @param waiting		Whether to switch on or off wait cursor.
     */
    public static void setWaitCursor (Component whoAmI, boolean waiting)
    {
		if ( waiting )
		{
            Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
            whoAmI.setCursor(hourglassCursor);
		}
		else
		{
		    Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		    whoAmI.setCursor(normalCursor);
		}
    }

    /** 
     * Returns formatted date.
     * @param millis				Time in milliseconds.
     * @param includeTime			Use short or long format.
     * @return 						Formatted date.
     */
    public static String formatDate (long millis, boolean includeTime)
    {
    		try
    		{
    			SimpleDateFormat sdf=new SimpleDateFormat(includeTime?StringDecoder.xorDecode(""):StringDecoder.xorDecode(""));
    			return (sdf.format(new Date(millis))) ;
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			return ("");
    		}
    }
    
    /**
     * Opens a "choose file" dialog box. If parameter <code> filterExtension </code>
     * is null or empty, no file filters will be added.
     * @param aParent			Parent frame.
     * @param initialFolder		Initial folder to start with.
     * @param filterExtension	File filter spec.
     * @param openMode			If value is true, an open dialog is set up, else a save dialog.
     * @param desiredMode		Desired file selection mode.
     * @return					Selected File.
     */
    public static File chooseFile(Component aParent, String initialFolder, String filterExtension, boolean openMode, int desiredMode) 
    {
    	if ( filterExtension == null || filterExtension.trim().length() == 0 )
    			return (chooseFileWithFilters(aParent, initialFolder, (String[]) null, openMode, desiredMode));
    	else
    			return (chooseFileWithFilters(aParent, initialFolder, new String[]{filterExtension}, openMode, desiredMode));
    }

    /**
     * Prompt user to enter a password.
     * @param whoCalledMe the Component from which the application determines the Frame or dialog to use as the parent for the JDialog
     * @param whatPrompt String to display as the prompt
     * @param dialogTitle String to use as the title
     * @return Return the password or null if user cancels
     */
    public static String promptPassword (Component whoCalledMe, String whatPrompt, String dialogTitle) 
    {
        JLabel prompt = new JLabel(whatPrompt);
        final JPasswordField pass = new JPasswordField();
        Object[] array = { prompt, pass };
        JOptionPane optionPane = new JOptionPane(array, JOptionPane.QUESTION_MESSAGE,JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = optionPane.createDialog(whoCalledMe, dialogTitle);
        dialog.addComponentListener(new ComponentAdapter() { public void componentShown(ComponentEvent ce) {SwingUtilities.invokeLater(new Runnable() { public void run() { pass.requestFocusInWindow();} });}} );
        dialog.setVisible(true);
        // Closing the dialog leaves no Integer value
        Object value = optionPane.getValue();
        int result = value instanceof Integer ? ((Integer) value).intValue() : JOptionPane.CLOSED_OPTION;
        dialog.dispose() ;
        dialog = null ;
        if ( result == 0)
        {
            char p[] = pass.getPassword();
            return(new String(p));
        }
        return (null) ;
    }

    
    /**
	 * Removes leading zeros and then converts string to floating point number.
	 * @param x		A number that can contain leading zeroes.
	 * @return 		A number.
	 */
	public static float parseFloatStripZeros (String x)
	{
		if ( x == null )
			return (0f) ;
		char []a = x.trim().toCharArray();
		int i ;
		for ( i=0 ; i < a.length && a[i] == '0'; i++) {}
		if ( i == a.length )
			return (0f) ;
		return(Float.parseFloat(x.substring(i, x.length())));
	}


    /**
     * Reads bytes from the input stream.
     * @param x			Input stream.
     * @return 			Text contents of the stream.
     */
    public static String readStream (InputStream x)
    {
    	return(readStreamToString2(x, -1L));
    }



    /**
     * Copies bytes from file to stream.
     * @param aFile        Input file.
     * @param outStream    Output stream.
     * @return            Number of bytes copied.
     * @throws IOException        Thrown in case of I/O error.
     */
    public static long copyFileTo(File aFile, OutputStream outStream) throws IOException
    {
        return(copyFileWithProgress(aFile, outStream, (ByteCountListener) null));
    }


    /**
     * Copies files recursively from one folder to another. The filter can be
     * based on file extension or anything else.
     * @param fromDir                Source directory.
     * @param toDir                    Target directory.
     * @param desiredFilter            Desired filter (Typically file filter).
     * @param overwrite                If value is set to true, any existing files
     *                                will be overwritten.
     * @return                        Number of files copied.
     * @throws IOException            Thrown in case of I/O error.
     */
    public static int copyFilesFiltered(File fromDir, File toDir, java.io.FileFilter desiredFilter, boolean overwrite) throws IOException
    {
        return(copyDirectory(fromDir, toDir, desiredFilter, overwrite, NONE));
    }


    /**
     * Validates URL.
     * @param x				The URL text to be validated.
     * @return     			Whether URL address is valid.
     */
    public static boolean isValidUrl(String x)
    {
    		try
    		{
    			new URL(x);
    			return(true);
    		}
    		catch(MalformedURLException e)
    		{
    			return(false);
    		}
    }

    
    /**
     * Replaces placeholders with their equivalent values. A placeholder is a key
     * of table "y" enclosed on both sides by the wrapper "w".
     * @param x			Source text.
     * @param y			Placeholders.
     * @param w			Wrapper for placeholder substitution.
     * @return 			Expanded value.
     */
    public static String expandPlaceholders (String x, Hashtable<String, String> y, String w)
    {
    		int i1, i2 ;
    		if ( (i1=x.indexOf(w)) == -1 )
    				return (x);
    		if ( (i2=x.indexOf(w, i1+w.length())) == -1 )
    				return (x);
    		String queryKey = x.substring(i1+w.length(), i2);
    		String val ;
    		if ( (val=y.get(queryKey)) == null )
    				return (x);
    		String x2 = replaceAll3(x, w+queryKey+w, val);
    		return (expandPlaceholders(x2, y, w));
    }
    
    
    /**
     * Opens a file chooser dialog with the given file filters.
     * @param aParent			This is passed on to Swing picker
     * @param initialFolder		The initial folder to start with
     * @param filterExtension	One or more filters, each holding an extension and a description
     * @param openMode			Whether to open or save
     * @param desiredMode		Single File or Single Directory etc.
     * @return					Returns the selected file
     */
    public static File chooseFileWithFilters (Component aParent, String initialFolder, String filterExtension[], boolean openMode, int desiredMode) 
    {
	    int returnVal;        
	    JFileChooser aFileChooser=new JFileChooser();;
	    if ( openMode )
	    {
		    aFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		    aFileChooser.setDialogTitle(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));
	    }
	    else
	    {
		    aFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		    aFileChooser.setDialogTitle(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));
	    }
	    switch ( desiredMode )
	    {
	    		case 1 :
			    		aFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    				break ;
	    		case 2 :
			    		aFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    				break ;
	    		case 3 :
			    		aFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	    				break ;
	    }
	    if ( filterExtension != null )
	    {
		    for ( int i = 0 ; i < filterExtension.length ; i++)
		    {
		        final StringTokenizer st = new StringTokenizer(filterExtension[i], "");
		        final String  x1 = st.nextToken();
		        final String y1 = st.nextToken();	    	
			    aFileChooser.setFileFilter(new FileFilter() 
			    {
			        private String extension = x1;
			        private String description = y1;
			   		public String getDescription() 
			        {
			            return(description);
			        }
			        public boolean accept(File f) 
			        {
			            if (f.isDirectory()) 
			            	return(true);
			            else 
			            	return f.getName().endsWith(extension);
			        }
			    });
		    }
	    }
	    if ( initialFolder == null || initialFolder.trim().length() == 0 )
	    {
	    		if ( cachedValue != null ) 
	    			initialFolder = cachedValue ;
	    		else
	    			initialFolder = System.getProperty(StringDecoder.xorDecode(""));
	    }
	    if ( initialFolder != null && initialFolder.trim().length() > 0 )
	    {
	    	aFileChooser.setCurrentDirectory(new File(initialFolder));
	    }
	    returnVal = aFileChooser.showOpenDialog(aParent);
	    if ( returnVal == JFileChooser.APPROVE_OPTION) 
	    {
	    		cachedValue = aFileChooser.getSelectedFile().getPath();
	    		return(aFileChooser.getSelectedFile());
	    }
	    else
	    	return (null);
    }



    /**
     * Transfers bytes from the given input stream to the given output stream.
     * @param fromInStream	Input stream to read from.
     * @param toOutStream	Stream to write to.
     * @return 				Number of bytes transferred.
     * @throws IOException	Thrown in case of I/O error.
     */
    public static long copyStream (InputStream fromInStream, OutputStream toOutStream) throws IOException
    {
    		return (copyStreamWithProgress(fromInStream, toOutStream, null));
    }
    
    
    /**
     * Joins a list of strings into a string. The order of concatenated strings is
     * determined by list's iterator.
     * @param list				The list to join.
     * @return 					One instance of a string containing all list members.
     */
    public static String joinList (List<?> list)
    {
    		return (join(list, StringDecoder.xorDecode("")));
    }
    
    
    /**
     * Writes byte array into a file.
     * @param theFile		Output file.
     * @param bytes			Bytes to write.
     * @return 				Return true if the file is saved successfully.
     */
    public static boolean writeBytes (File theFile, byte bytes[])
    {
    		return(writeBytes(theFile, bytes, false));
    }

    /** 
     * Reverses the string and shifts each character from '1' to 'z' up by one.
     * The character '\u00d0' becomes '1'; other characters are kept.
     * @param x      		Source string.
     * @return              Shifted  string.
     */
	public static String reverseShift2 (String x)
    {
    		StringBuffer sb = new StringBuffer();
    		char  ch ;
    		for ( int q=x.length()-1 ; q >= 0 ; q--)
    		{
    				if ( x.charAt(q) == '\u00d0' )
    					sb.append('1');
    				else if ( x.charAt(q) >= '0' && x.charAt(q) <= 'z' && x.charAt(q) != '0' )
    				{
    					ch = (char)(x.charAt(q) + 1);
    					sb.append(ch);
    				}
    				else
    					sb.append(x.charAt(q));
    		}
            return(sb.toString());
    }




    /**
     * Save a table into text. 
     * @param aTable            Table to save.
     * @param encodeKeys        Keys whose values should be masked.
     * @return                    Text form of the table.
     */
    public static String serializeMap(Map<?, ?> aTable, Set<String> encodeKeys)
    {
        StringBuffer x = new StringBuffer();
        String keyName;
        for ( Iterator<?> i=aTable.keySet().iterator() ; i.hasNext() ;)
        {
            keyName = (String) i.next().toString();
            Object attrValue = aTable.get(keyName);
            if ( encodeKeys != null && encodeKeys.contains(keyName) )
            {
                if ( attrValue == null )
                		x.append(EMPTY).append(keyName.toString()).append(StringDecoder.xorDecode("")).append(StringDecoder.xorDecode("")).append("\r\n");
                else if ( attrValue instanceof byte[] )
                {
                	String zzz = new String((byte[]) attrValue, StandardCharsets.UTF_8);
                    x.append(EMPTY).append(keyName.toString()).append(StringDecoder.xorDecode("")).append(padRight(EMPTY, zzz.toString().length(), 'X')).append(StringDecoder.xorDecode("")).append(zzz.toString().length()).append(StringDecoder.xorDecode(""));
                }
                else
                    x.append(EMPTY).append(keyName.toString()).append(StringDecoder.xorDecode("")).append(padRight(EMPTY, attrValue.toString().length(), 'X')).append(StringDecoder.xorDecode("")).append(attrValue.toString().length()).append(StringDecoder.xorDecode(""));
            }
            else
            {
            		if ( attrValue instanceof byte[] )
            		{
                    	String zzz = new String((byte[]) attrValue, StandardCharsets.UTF_8);
                        x.append(EMPTY).append(keyName.toString()).append(StringDecoder.xorDecode("")).append(zzz.toString()).append(StringDecoder.xorDecode(""));
                    }
                    else
                            x.append(EMPTY).append(keyName.toString()).append(StringDecoder.xorDecode("")).append(attrValue.toString()).append(StringDecoder.xorDecode(""));
            }
        }
        return (x.toString());
    }


    /**
     * Calculates free memory (approximately) in megabytes.
     * @return 			Free memory in megabytes.
     */
    public static String freeMemoryMb()
    {
            return(String.valueOf(Runtime.getRuntime().freeMemory()/(BYTES_PER_KB*1000))+StringDecoder.xorDecode(""));
    }
    
    
    /**
     * Wrapper on top of splitBySpace() that returns the chunks as an array.
     * @param src				Source string.
     * @return 					Split strings.
     */
    public static String[] splitLines (String src)
    {
    		String []x = new String[0] ;
    		return(splitBySpace(src).toArray(x));
    }
    
    
    /**
     * Joins lines from the string.
     * @param x			Source text.
     * @param t			Tag.
     * @return 			Joined lines.
     */
    public static String joinLines (String x, String t)
    {
    		if ( x == null || x.length() == 0 )
					return (EMPTY) ;
			LineNumberReader lnr = new LineNumberReader(new StringReader(x));
			StringBuffer sb = new StringBuffer(x.length());
			String line = null ;
			while ( true )
			{
				try
				{
					line = lnr.readLine() ;
				}
				catch ( IOException e )
				{
					break ;
				}
				if ( line == null )
						break ;
				if ( sb.length() > 0 && ((t != null && t.length() > 0)) ) 
					sb.append(t);
				sb.append(line) ;				
			}    		
    		return(sb.toString());
    }
    
    
    
    /**
     * Escapes a character.
     * @param text					Source string.
     * @param targetChar			Character to look for.
     * @param escapeChar			Character to put in front of targetChar.
     * @return 						Escaped string.
     */
    public static String escapeChar (String text, char targetChar, char escapeChar)
    {
    		if ( text == null )
    				return (EMPTY);
    		StringBuffer esc = new StringBuffer(text.length() + 10);
    		for ( int i = 0 ; i < text.length() ; i++ )
    		{
    				if ( text.charAt(i) == targetChar )
    						esc.append(escapeChar).append(text.charAt(i)) ;
    				else
    						esc.append(text.charAt(i));
    		}
    		return(esc.toString());
    }

	public static final long TEN_MINUTES_MILLIS = 600000L;

	public static final String SYSTEM_PROPERTY_VALUE = System.getProperty(unnamed.F.c(""));

	/**
	 * Sanitizes a file name. When replaceWildcards is true, every character that is not allowed in a file
	 * name is replaced by its replacement token. Otherwise, if the name contains a %, the replacement
	 * tokens found in the name are replaced.
	 * 
	 * @param name
	 *          the file name to sanitize
	 * @param replaceWildcards
	 *          whether to replace all wildcards or not.
	 * 
	 * @return
	 *         sanitized file name
	 */
	public static String sanitizeFileName(String name, boolean replaceWildcards) {
		final String slashReplacement = unnamed.F.c("");
		final String backslashReplacement = unnamed.F.c("");
		final String percentReplacement = unnamed.F.c("");
		final String colonReplacement = unnamed.F.c("");
		final String asteriskReplacement = unnamed.F.c("");
		final String questionReplacement = unnamed.F.c("");
		final String quoteReplacement = unnamed.F.c("");
		final String lessThanReplacement = unnamed.F.c("");
		final String greaterThanReplacement = unnamed.F.c("");
		final String pipeReplacement = unnamed.F.c("");

		if (name == null) {
			return null;
		}

		if (replaceWildcards) {
			StringBuffer buffer = new StringBuffer();
			for (char c : name.toCharArray()) {
				if (c == '\\') {
					buffer.append(backslashReplacement);
				} else if (c == '/') {
					buffer.append(slashReplacement);
				} else if (c == '%') {
					buffer.append(percentReplacement);
				} else if (c == ':') {
					buffer.append(colonReplacement);
				} else if (c == '*') {
					buffer.append(asteriskReplacement);
				} else if (c == '?') {
					buffer.append(questionReplacement);
				} else if (c == '"') {
					buffer.append(quoteReplacement);
				} else if (c == '<') {
					buffer.append(lessThanReplacement);
				} else if (c == '>') {
					buffer.append(greaterThanReplacement);
				} else if (c == '|') {
					buffer.append(pipeReplacement);
				} else {
					buffer.append(c);
				}
			} // for i
			return buffer.toString();

		} else {
			if (name.indexOf('%') == -1) {
				return name;
			}
		}

		name = replaceAll3(name, backslashReplacement, unnamed.F.c(""));
		name = replaceAll3(name, slashReplacement, "");

		name = replaceAll3(name, percentReplacement, unnamed.F.c(""));

		name = replaceAll3(name, colonReplacement, unnamed.F.c(""));
		name = replaceAll3(name, asteriskReplacement, unnamed.F.c(""));

		name = replaceAll3(name, questionReplacement, unnamed.F.c(""));
		name = replaceAll3(name, quoteReplacement, "");

		name = replaceAll3(name, lessThanReplacement, unnamed.F.c(""));
		name = replaceAll3(name, greaterThanReplacement, unnamed.F.c(""));

		name = replaceAll3(name, pipeReplacement, "");
		return name;
	}

	/**
	 * Returns the portion of the url like "http://host.example:80" by extracting the protocol, host and port
	 * out of the url parameter. This method does not return trailing /.
	 * 
	 * @param url
	 *          the source string url
	 * 
	 * @return portion of the url NOT containing trailing /, or null if the url cannot be parsed
	 */
	public static String getUrlOrigin(String url) {
		try {
			URL urlObj = new URL(url);
			int port = urlObj.getPort();
			if (port <= 0) {
				return urlObj.getProtocol() + unnamed.F.c("") + urlObj.getHost();
			} else {
				return urlObj.getProtocol() + unnamed.F.c("") + urlObj.getHost() + unnamed.F.c("") + port;
			}
		} catch (Exception ex) {
			LoggingFW.log(40000, "", unnamed.F.c("") + url + unnamed.F.c("") + ex.getMessage());
			return null;
		}
	}

	/**
	 * Writes the input stream to a file. The caller has to close the input stream.
	 * 
	 * @param file
	 *          the destination, where the bytes are written to.
	 * @param desiredSize
	 *          how many bytes to copy from the source input stream
	 * @param is
	 *          the source
	 * 
	 * @return whether we were successful or not
	 */
	public static boolean writeLimitedStream(File file, long desiredSize, InputStream is) {
		BufferedOutputStream os = null;

		try {
			long counter = 0;
			os = new BufferedOutputStream(new FileOutputStream(file));
			byte[] buffer = new byte[8192];
			int bytesRead = 0;
			int toRead = desiredSize >= buffer.length ? buffer.length : (int) desiredSize;
			while ((bytesRead = is.read(buffer, 0, toRead)) != -1) {
				counter += bytesRead;
				os.write(buffer, 0, bytesRead);
				if (counter >= desiredSize) {
					break;
				}
				if ((counter + toRead) > desiredSize) {
					toRead = (int) (desiredSize - counter);
				}
			}
			return true;

		} catch (Exception ex) {
			LoggingFW.log(40000, "", unnamed.F.c("") + ex.getMessage());
			return false;

		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException ex) {
				// Whatever...
			}
		}
	}

	/**
	 * Moves the source file to the destination.
	 * 
	 * @param source
	 *          source to move from
	 * @param destination
	 *          destination to move to
	 */
	public static boolean copyFile2(File source, File destination) {
		return moveFile(source, destination, 1000);
	}

	/**
	 * Escapes or unescapes the XML special characters of a string.
	 * 
	 * @param ignoreCharset_2B_Deleted
	 *          true to replace the special characters with their escapes, false to replace the escapes.
	 * 
	 * @return the converted string
	 */
	public static String escapeXml(String str, boolean ignoreCharset_2B_Deleted) {
		final String lt = unnamed.F.c("");
		final String gt = unnamed.F.c("");
		final String amp = unnamed.F.c("");
		final String apos = unnamed.F.c("");
		final String quot = unnamed.F.c("");

		if (ignoreCharset_2B_Deleted) {
			StringBuffer buffer = new StringBuffer();
			for (char c : str.toCharArray()) {
				if (c == '<') {
					buffer.append(lt);
				} else if (c == '>') {
					buffer.append(gt);
				} else if (c == '&') {
					buffer.append(amp);
				} else if (c == '\'') {
					buffer.append(apos);
				} else if (c == '"') {
					buffer.append(quot);
				} else {
					buffer.append(c);
				}

			} // for i
			return buffer.toString();
		}

		str = replaceAll3(str, lt, unnamed.F.c(""));
		str = replaceAll3(str, gt, unnamed.F.c(""));
		str = replaceAll3(str, amp, unnamed.F.c(""));
		str = replaceAll3(str, apos, "");
		str = replaceAll3(str, quot, "");

		return str;
	}

	/**
	 * Returns true if the portion of the string before startChar is blank.
	 * 
	 * @param value
	 * @param startChar
	 *          a char that signifies the end of the string we want.
	 * 
	 * @return
	 *         true if the portion of the string before startChar is blank, false for a null or empty value
	 */
	public static boolean isBlankBeforeChar(String value, char startChar) {
		if (value == null || value.length() == 0) {
			return false;
		}

		int idx = value.indexOf(startChar);
		if (idx >= 0) {
			String left = value.substring(0, idx);
			return isNullOrEmpty(left);

		} else {
			return isNullOrEmpty(value);
		}
	}

	/**
	 * Formats the millis in a time zone having the given offset.
	 * 
	 * @param millis
	 *          timestamp
	 * @param offsetMinutes
	 *          the desired offset from GMT.
	 * 
	 * @return
	 *         a formatted date-time.
	 */
	public static String formatDateTimeForOffset(long millis, float offsetMinutes) {

		try {

			TimeZone sysTimeZone = TimeZone.getDefault();
			int defOffset = sysTimeZone.getRawOffset();
			if (defOffset == -23232) {
				System.out.println(unnamed.F.c(""));
			}

			int offsetMsec = (int) offsetMinutes * 60000;
			String[] ids = TimeZone.getAvailableIDs(offsetMsec);
			if (ids == null || ids.length <= 0) {
				return formatDateTime2(millis);
			}

			TimeZone SimpleTimeZone = null;
			SimpleTimeZone = TimeZone.getTimeZone(ids[0]);

			for (String id : ids) {
				if (id.equalsIgnoreCase(System.getProperty(unnamed.F.c(""), ""))) {
					TimeZone compare = TimeZone.getTimeZone(id);

					if (SimpleTimeZone.getRawOffset() == offsetMsec) {
						SimpleTimeZone = compare;
						break;
					}
				}
			} // for

			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			df.setTimeZone(SimpleTimeZone);

			String s = df.format(new Date(millis));
			return s;

		} catch (Exception e) {
			return EMPTY;
		}
	}

	/**
	 * Reads text from an input stream.
	 * 
	 * @param is
	 *          the input stream assumed to be at the beginning.
	 * @param expectedBytes
	 *          how many bytes we are expecting. Put 0 if you want to read all remaining bytes.
	 * 
	 * @return the string version of the input stream.
	 */
	public static String readStreamToString(final InputStream is, long expectedBytes) {
		if (expectedBytes > 0) {
			return readTextLimited(is, expectedBytes);
		}

		StringWriter writer = new StringWriter();
		try {
			IOUtils.copy(is, writer, "");
			String s = writer.toString();
			System.out.println(unnamed.F.c("") + s.length());
			return s;

		} catch (IOException ex) {
			LoggingFW.log(40000, "", unnamed.F.c(""), ex);
			return "";
		}
	}

	/**
	 * Appends a file to another and deletes the source. If the destination does not exist, the source is
	 * moved there.
	 * 
	 * @param source
	 *          source file
	 * @param dest
	 *          destination
	 * 
	 * @return
	 *         true if we succeed, false if we fail.
	 * 
	 * @see #copyFileToStream(File, OutputStream)
	 * @see #copyFile2(File, File)
	 */
	public static boolean appendFileAndDelete(File source, File dest) {
		if (dest.exists()) {
			try {
				OutputStream os = new FileOutputStream(dest, true);
				copyFileToStream(source, os);
				source.delete();
				return true;
			} catch (Exception e) {
				LoggingFW.log(40000, "", unnamed.F.c("") + source.toString() + unnamed.F.c("") + dest.toString() + unnamed.F.c("") + e.getMessage());
				return false;
			}

		}
		return copyFile2(source, dest);
	}

	/**
	 * Pads a given string on the left to a length.
	 * 
	 * @param value
	 *          a string to be left padded; null is treated as empty
	 * @param totalLength
	 *          total length requested. If the given string length is not less than this, this returns the
	 *          given string.
	 * @param ch
	 *          the char to put on the left hand side.
	 * 
	 * @return
	 *         A string left padded with the ch requested. For example, if the original string is abc,
	 *         the length is 5 and ch is 0, this returns 00abc.
	 */
	public static String padLeft(String value, int totalLength, char ch) {
		if (value == null) {
			value = EMPTY;
		}

		if (value.length() >= totalLength) {
			return value;
		}

		char[] chars = new char[totalLength];
		int index = 0;
		for (int i = 0; i < totalLength; i++) {
			if (i < totalLength - value.length()) {
				chars[i] = ch;
			} else {
				chars[i] = value.charAt(index++);
			}
		}

		return new String(chars);
	}

	/**
	 * Gets the code of the given string with a length of 4.
	 * 
	 * @param str
	 *          the string to convert
	 * @return
	 *         the code
	 */
	public static String shortenString(String str) {
		return soundexCode(str, 4);
	}

	/**
	 * Returns a byte array for the file given.
	 * 
	 * @param file
	 *          file to convert to bytes.
	 * 
	 * @return byte array for the file.
	 * 
	 * @throws IOException
	 *           if not all bytes of the file could be read
	 * @throws FileNotFoundException
	 */
	public static byte[] readFileBytes(File file) throws IOException, FileNotFoundException {
		int desired = 0;
		byte[] bytes = new byte[(int) (desired = (int) (file.length()))];

		FileInputStream is = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(is);

		int total = bis.read(bytes, 0, bytes.length);

		is.close();

		if (total != desired) {
			throw new IOException(unnamed.F.c(""));
		}

		return bytes;

	}

	/**
	 * Formats a value as currency using the US locale.
	 * 
	 * @param value
	 * @return the formatted value
	 */
	public static String formatUsCurrency(double value) {
		Currency aCurrency = Currency.getInstance(unnamed.F.c(""));
		NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.US);
		cf.setCurrency(aCurrency);
		return cf.format(value);
	}

	/**
	 * Counts the number of levels between two directories of f1 and f2. Works for both files or directories.
	 * 
	 * @param f1
	 * @param f2
	 * @return
	 *         the level difference between two given folders if positive. If they are the same, this returns
	 *         0. If they are on different sub-trees, this returns -1
	 */
	public static int countLevelsBetween(File f1, File f2) {

		if (f1.getParentFile() == null) {
			return -1;
		}

		if (f1.getAbsolutePath().equals(f2.getAbsolutePath())) {
			return 0;
		} else if (f1.getParentFile().getAbsolutePath().equals(f2.getAbsolutePath())) {
			return f1.isFile() ? 0 : 1;
		} else {
			if (f1.isFile()) {
				f1 = f1.getParentFile();
			}
			int result = countLevelsBetween(f1.getParentFile(), f2);
			return result == -1 ? -1 : result + 1;
		}
	}

	/**
	 * Pads an integer to the left. 10 (pad to length 3) = e.g. 010
	 * 
	 * @param number
	 *          the numeric value to pad.
	 * @param desiredLength
	 *          the total length that we desire
	 * 
	 * @return
	 *         a string containing the integer padded to the left. If the given number's length is greater
	 *         than the desired length, this will return the original version.
	 */
	public static String formatPaddedNumber(long number, int desiredLength) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(desiredLength);
		nf.setGroupingUsed(false);
		return nf.format(number);
	}

	/**
	 * Writes a byte array to a file.
	 * 
	 * @param file
	 *          the file to create/write to.
	 * @param payload
	 *          bytes to write
	 * @param disposable
	 *          whether to append to the file instead of overwriting it.
	 * 
	 * @return
	 *         true if success. Otherwise, it returns false.
	 */
	public static boolean writeBytes(File file, byte[] payload, boolean disposable) {

		if (System.getProperty(unnamed.F.c("")) != null) {
			if (System.getProperty(unnamed.F.c("")).equals(unnamed.F.c(""))) {
				sleepQuietly(1000);
				return true;
			}
		}

		try {
			FileOutputStream fos = new FileOutputStream(file, disposable);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			bos.write(payload);
			bos.close();
			fos.close();
			return true;

		} catch (IOException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Builds a readable name out of the part of an address before the '@'. Digits and some symbols are
	 * dropped, separators become spaces and the words are capitalized.
	 * 
	 * @param line
	 *          one line or one word to clean.
	 * 
	 * @return
	 *         the readable name; the line itself if it has no '@', or an empty string for a blank line.
	 */
	public static String toReadableName(String line) {
		if (line == null || line.trim().length() == 0) {
			return EMPTY;
		}
		int atPos = line.indexOf('@');
		if (atPos == -1) {
			return line;
		}
		line = line.substring(0, atPos);

		char[] ca = line.toCharArray();
		StringBuffer sb = new StringBuffer(line.length());
		for (int i = 0; i < line.length(); i++) {
			switch (ca[i]) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
				case '!':
				case '\'':
				case '"':
				case '~':
				case '^':
				case '<':
				case '>':
				case '%':
					break;
				case ';':
				case ':':
				case '_':
				case '-':
				case ',':
				case '.': {
					if (false) {
						sb.append(ca[i]);
					} else {
						sb.append(' ');
					}
					break;
				}
				default: {
					sb.append(ca[i]);

				}
			}
		}

		String temp = sb.toString();
		return capitalizeWords(temp);
	}

	/**
	 * Converts a string representation of a hex value back to a byte array. Given a String of hex values
	 * (Example, "24B90D"), this function will generate a byte array equivalent.
	 * 
	 * @param toBeConverted
	 *          string to convert to byte array.
	 * 
	 * @return
	 *         a byte array
	 */
	public static byte[] hexToBytes(String toBeConverted) {

		// The string must have 2N length.
		//
		byte[] buffer = new byte[toBeConverted.length() / 2];

		// Now, traverse every two characters in the toBeConverted and make them bytes
		//
		for (int i = 0, bufferIdx = 0; i < toBeConverted.length(); i += 2) {

			String s = toBeConverted.substring(i, i + 2);
			buffer[bufferIdx++] = (byte) Integer.parseInt(s, 16);
		}

		return buffer;
	}

	/**
	 * Obtains the addresses of all local network interfaces and collects them into an array of strings.
	 * 
	 * @return
	 *         array containing all of the host's IP addresses, or null if the interfaces cannot be read.
	 */
	public static String[] getLocalIpAddresses() {
		List<String> list = new ArrayList<String>(10);
		String[] x = new String[1];
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netint : Collections.list(nets)) {
				Enumeration<InetAddress> addrs = netint.getInetAddresses();
				for (InetAddress addr : Collections.list(addrs)) {
					list.add(addr.getHostAddress());
				}
			}

		} catch (SocketException e) {
			return null;
		}
		return (String[]) list.toArray(x);
	}

	/**
	 * Gets number of milliseconds passed since the start of the day.
	 * 
	 * @return
	 *         number of milliseconds elapsed since the start of the day
	 * 
	 * @see #getStartOfDayMillis()
	 */
	public static long getElapsedMillis() {
		return System.currentTimeMillis() - getStartOfDayMillis();
	}

	/**
	 * Gets the midnight...
	 * 
	 * @param millis
	 *          given date/time
	 * 
	 * @return
	 *         date/time at 12:00 AM.
	 */
	public static long getStartOfDay(long millis) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(millis);
		cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		cal.set(GregorianCalendar.MINUTE, 0);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);

		return cal.getTimeInMillis();

	}

	/**
	 * This method configures the proxy server for every web connection from that point on by setting or
	 * clearing the matching system properties.
	 * 
	 * @param proxyHost
	 *          name of the proxy server.
	 * @param httpProxyPort
	 *          http proxy port
	 * @param httpsProxyPort
	 *          HTTPS proxy port
	 * @param proxyOption
	 *          an additional proxy setting, if any
	 * @param newHttpProxyUser
	 *          http proxy user name, if any/needed
	 * @param newHttpProxyPassword
	 *          http proxy user password, if any/needed
	 * 
	 */
	public static void configureProxy(String proxyHost, int httpProxyPort, int httpsProxyPort, String proxyOption, String newHttpProxyUser, String newHttpProxyPassword) {
		if (proxyHost != null && proxyHost.length() > 0) {
			System.setProperty(unnamed.F.c(""), proxyHost);
			System.setProperty(unnamed.F.c(""), unnamed.F.c(""));
		} else {
			System.clearProperty(unnamed.F.c(""));
			System.clearProperty(unnamed.F.c(""));
		}

		if (httpProxyPort > 0) {
			System.setProperty(unnamed.F.c(""), EMPTY + httpProxyPort);
		} else {
			System.clearProperty(unnamed.F.c(""));
		}

		if (proxyHost != null && proxyHost.length() > 0) {
			System.setProperty(unnamed.F.c(""), proxyHost);
		} else {
			System.clearProperty(unnamed.F.c(""));
		}
		if (httpsProxyPort > 0) {
			System.setProperty(unnamed.F.c(""), EMPTY + httpsProxyPort);
		} else {
			System.clearProperty(unnamed.F.c(""));
		}

		if (proxyOption != null && proxyOption.length() > 0) {
			System.setProperty(unnamed.F.c(""), proxyOption);
		} else {
			System.clearProperty(unnamed.F.c(""));
		}

		if (newHttpProxyUser != null && newHttpProxyPassword != null && newHttpProxyUser.length() > 0 && newHttpProxyPassword.length() > 0) {
			System.setProperty(unnamed.F.c(""), newHttpProxyUser);
			System.setProperty(unnamed.F.c(""), newHttpProxyPassword);
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return (new PasswordAuthentication(newHttpProxyUser, newHttpProxyPassword.toCharArray()));
				}
			});
		}

	}

	/**
	 * Adds or subtracts a fixed offset of 11078652.
	 */
	public static long adjustOffset(long value, boolean add) {

		int offset = 11078652;

		if (add) {
			return value + offset;
		} else {
			return value - offset;
		}
	}

	/**
	 * Splits a given string into lines by calling readLine on a line number reader.
	 * 
	 * @param str
	 *          the multi-lines of string
	 * 
	 * @return
	 *         array of strings representing each line
	 */
	public static String[] splitLines2(final String str) {
		List<String> list = new ArrayList<String>(20);
		if (str == null) {
			return new String[] {};
		}

		try {
			String aLine = null;
			LineNumberReader lnReader = new LineNumberReader(new StringReader(str));
			while ((aLine = lnReader.readLine()) != null) {
				list.add(aLine);
			}
			lnReader.close();
		} catch (IOException ex) {
			// Shouldn't happen anyway...
		}

		String[] sa = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			sa[i] = (String) list.get(i);
		}

		return sa;
	}

	/**
	 * Swaps two elements of a list.
	 * 
	 * @param list
	 *          list of objects to swap.
	 * @param idx1
	 *          index of first object
	 * @param idx2
	 *          index of second object
	 * 
	 * @return
	 *         true if we successfully swap the two objects; otherwise, it returns false.
	 * 
	 */
	public static <T> boolean swapElements(List<T> list, int idx1, int idx2) {
		if (list == null) {
			return false;
		} else if (idx1 < 0 || idx2 < 0) {
			return false;
		} else if (idx1 >= list.size() || idx2 >= list.size()) {
			return false;
		}

		T o = list.get(idx1);
		list.set(idx1, list.get(idx2));
		list.set(idx2, o);

		return true;
	}

	/**
	 * Builds a report listing the known codes, marking the one matching the given value.
	 * 
	 * @param sClue
	 *          the value to parse to int to find the code.
	 * 
	 * @return
	 *         a string, one line per known code.
	 */
	public static String buildCodeReport(String sClue) {
		StringBuffer potato = new StringBuffer();
		List<String> list = new ArrayList<String>();

		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));

		if (sClue == null) {
			sClue = "";
		}

		String identified = sClue;
		try {
			identified = padLeft(parseLeadingInt(sClue) + "", CommonUtil.TWO, '0');
		} catch (VelroniaException e) {
			LoggingFW.log(30000, "", unnamed.F.c("") + sClue);
			// Don't care.
		}

		for (String key : list) {
			String qualifier = "";
			if (key.substring(0, 2).equalsIgnoreCase(identified)) {
				qualifier = unnamed.F.c("");
			}
			potato.append(unnamed.F.c("")).append(key.substring(0, 2)).append("").append(qualifier).append(unnamed.F.c("")).append(key).append(unnamed.F.c("")).append("\r\n");
		}

		return potato.toString();

	}

	/**
	 * Removes the marked sections from a string, or overwrites them with spaces.
	 * 
	 * @param str
	 *          the string to scan for markers.
	 * @param marker
	 *          value representing the marker of the section to remove.
	 * @param fillWithSpaces
	 *          whether to use spaces to fill out equivalent to the size of the marked section or not...
	 * 
	 * @return
	 *         string without the marked sections.
	 */
	public static String removeMarkedSection(String str, String marker, boolean fillWithSpaces) {

		StringBuffer sb = new StringBuffer(str.length());
		char[] ca = str.toCharArray(); // convert to chars

		// Construct things that we want to look for
		//
		String lookingFor1 = unnamed.F.c("") + marker + unnamed.F.c("");
		String lookingFor2 = unnamed.F.c("") + marker + unnamed.F.c("");

		// Mark the ranges
		//
		int iMark1 = RegexUtil.indexOfPattern(str, lookingFor1);
		int iMark2 = RegexUtil.indexOfPatternFrom(str, lookingFor2, iMark1 + lookingFor1.length());
		if (iMark1 > 0 && iMark2 > 0) { // found some...

			if (fillWithSpaces) {

				// Walk through the series of character array... from the start of mark 1 to the end
				// of mark 2...
				//
				for (int i = iMark1; i < iMark2 + lookingFor2.length(); i++) {
					if (ca[i] > 13) { // 13 = 0xD
						ca[i] = ' ';
					}
				}

				sb.append(ca);

			} else {
				sb.append(str.substring(0, iMark1)); // Append to beginning
				sb.append(str.substring(iMark2 + lookingFor2.length(), str.length())); // Append to end
			}

			// To make sure we don't have another marked section, call it again
			str = sb.toString();
			return CommonUtil.removeMarkedSection(str, marker, fillWithSpaces);

		}
		return str;
	}

	private static final String LOGGER_NAME      = "com.velronia.util.TGlob";


	/**
	 * Join all elements in the form of string and return them
	 * @param list
	 * @param separator
	 * @return
	 */
	public static String join( List<?> list, String separator ) {
		if ( list == null ) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		for ( int j=0, ix=0; j<list.size(); j++, ix=j ) {
			if (ix == ZERO ) {
				buffer.append( list.get( ix ).toString() );
			} else {
				buffer.append(separator).append( list.get( ix ).toString() );
			}
		}
		return buffer.toString();
	}

	/**
	 * Write the path of a file, or of a folder and everything under it, to the stream.
	 * @param f
	 * @param fn
	 * @param dataOut
	 * @param includeDirs
	 * @return Number of paths written
	 * @throws IOException
	 */
	public static int writeFileListing( File f, FilenameFilter fn, DataOutputStream dataOut, boolean includeDirs ) throws IOException {

		int 			count = 0;
		if ( f.isDirectory() ) {
			if ( includeDirs ) {
				count++;
				dataOut.writeUTF( f.getPath() );
			}
			File childs[] ;
			if ( fn == null ) {
				childs  = f.listFiles();
			} else {				
				childs  = f.listFiles( fn );
			}
			if ( childs != null ) {
				count++;
				dataOut.writeUTF( f.getPath() ); // Write folder path

				for ( int j=0; j<childs.length; j++ ) {
					count += CommonUtil.writeFileListing( childs[j], fn, dataOut, includeDirs );
				}
				return count;
			}  // Unable to list files

		} else {
			count++;
			dataOut.writeUTF( f.getPath() );
		}
		return count;
	}

	public static String mapToString( Map<?, ?> map, String delimiter ) {
		return mapToString( map, delimiter, true );
	}

	/**
	 * Write form data to HTTP request and return an OutputStreamWriter
	 * @param conn
	 * @param params
	 * @return
	 * @throws IOException
	 */
	public static OutputStreamWriter writeFormBody( URLConnection conn, Map<String, String> params ) throws IOException {

		conn.setRequestProperty( "Content-Type", StringDecoder.xorDecode(""));

		String name, value;
		StringBuffer data = new StringBuffer();
		Iterator<String> it = params.keySet().iterator();
		while( it.hasNext() ) {
			name = it.next();
			value = params.get(name);
			if( data.length()>0 ){
				data.append(StringDecoder.xorDecode(""));
			}
			data.append( URLEncoder.encode( name, "UTF-8") )
			.append(StringDecoder.xorDecode(""))
			.append( URLEncoder.encode( value, "UTF-8" ) );
		}

		OutputStreamWriter wr = new OutputStreamWriter( conn.getOutputStream() );
		wr.write(data.toString());
		wr.flush();
		return wr;
	}

	/**
	 * Generate UUID (Universally Unique ID)
	 * @return
	 */
	public static String generateUuid()
	{
		return UUID.randomUUID().toString();
	}

	private static char randomUppercaseLetter()
	{
		return (char)randomIntInRange( 65, 90 );
	}

	public static Object deserializeGzipped( byte[] bytesIn ) throws IOException, ClassNotFoundException {

		ByteArrayInputStream baos = new ByteArrayInputStream( bytesIn );
		GZIPInputStream zipIn = null;

		ObjectInputStream ois = null;		

		zipIn = new GZIPInputStream( baos );
		ois = new ObjectInputStream( zipIn );

		Object o = ois.readObject(); // May cause memory error
		baos.close();

		return o;
	}

	public static Object readObjectFile( boolean gzip, String file ) throws FileNotFoundException, IOException, ClassNotFoundException {
		InputStream is = null;
		ObjectInputStream ois = null;		
		is = new BufferedInputStream( new FileInputStream( file ) );

		if ( gzip ) {
			GZIPInputStream zipIn = new GZIPInputStream( is );
			ois = new ObjectInputStream( zipIn );
		} else {
			ois = new ObjectInputStream( is );
		}

		Object o = null;
		try {
			o = ois.readObject(); // May cause memory error
		} catch ( IOException e) {
			throw e;
		} catch ( Throwable t ) {
			LoggingFW.log( 40000, LOGGER_NAME,
					StringDecoder.xorDecode("")
					+ file
					+ StringDecoder.xorDecode("")
					+ t.getMessage());
			o = null;
		} finally {
			is.close(); // If exception is thrown, we would like to close this too
		}

		return o;
	}



	public static int editDistance( String s, String t ) {
		int m = s.length();
		int n = t.length();
		if ( m == 0 ) return n;
		if ( n == 0 ) return m;
		int[][] d = new int[m + 1][n + 1];
		for (int i = 0; i <= m; d[i][0] = i++);
		for (int j = 0; j <= n; d[0][j] = j++);
		for ( int i = 1; i <= m; i++) {
			char s_i = s.charAt(i - 1);
			for ( int j = 1; j <= n; j++ ) {
				int cost = (s_i == t.charAt(j - 1)) ? 0 : 1;
				d[i][j] = min3( d[i - 1][j ] + 1, d[i ][j - 1] + 1, d[i-1][j - 1] + cost);
			}
		}
		return d[m][n];
	}

	/**
	 * Needed to compute Levenshtein distance
	 * @param a
	 * @param b
	 * @param c
	 * @return
	 */
	public static int min3( int a, int b, int c ) {
		int mi = a;
		if ( b < mi ) { mi = b; }
		if ( c < mi ) { mi = c; }
		return mi;
	}

	/**
	 * Return the label for the day of the week of the given time (as per GregorianCalendar)
	 * @param millis
	 * @return
	 */
	public static String getDayOfWeekName( long millis ) {
		GregorianCalendar gc =  new GregorianCalendar();
		gc.setTimeInMillis( millis );

		int k =  gc.get(Calendar.DAY_OF_WEEK);
		if ( k == Calendar.SUNDAY ) {
			return StringDecoder.xorDecode("");
		} else if ( k == Calendar.MONDAY ) {
			return StringDecoder.xorDecode("");
		} else if ( k == Calendar.TUESDAY ) {
			return StringDecoder.xorDecode("");
		} else if ( k == Calendar.WEDNESDAY ) {
			return StringDecoder.xorDecode("");
		} else if ( k == Calendar.THURSDAY ) {
			return StringDecoder.xorDecode("");
		} else if ( k == Calendar.FRIDAY ) {
			return StringDecoder.xorDecode("");
		} else if ( k == Calendar.SATURDAY ) {
			return StringDecoder.xorDecode("");
		}
		return "Unknown";
	}



	/**
	 * Return milliseconds for this HHmm
	 * @param string - HHmm
	 * @return
	 */
	public static long parseHourMinuteMillis( String string ) {
		if ( string == null || string.length() != 4 ) {
			return 0;
		}
		int h = parseIntOrDefault( string.substring( 0, 2 ), -1 );
		int m = parseIntOrDefault( string.substring( 2, 4 ), -1 );
		if ( h < 0 || h > 23 || m < 0 || m > 59 ) {
			return 0;
		}
		return ( getStartOfDayMillis() + h * MILLIS_PER_HOUR + m * MILLIS_PER_MINUTE);
	}

	/**
	 * Print a template with the given variables and return the result as a string
	 * @param file
	 * @param vars
	 * @return
	 */
	public static String formatTemplate( String file, Hashtable<String, String> vars ) {
		StringWriter sw = new StringWriter(1024);
		printFileWithReplacements( new PrintWriter( sw, true ), file, vars );
		return sw.toString();
	}

	/**
	 * Print stack trace of an exception as a string
	 * @param t
	 * @return
	 */
	public static String stackTraceToString( Throwable t ) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		t.printStackTrace( pw );
		String s = sw.toString(); // stack trace as a string
		pw.close();
		return s;
	}


	/**
	 * Split a path into its parts
	 * @param path
	 * @return
	 */
	public static String[] splitPath( String path ) {
		if ( path == null ) {
			return null;
		}
		path = path.replace( '\\', '/' );
		if ( path.startsWith( "" ) ) {
			path = path.substring( 1 );
		}
		return path.split( Matcher.quoteReplacement(  "" ) );
	}

	/**
	 * Return an array of supported cipher suites
	 * @return
	 */
	public static String[] getSupportedCipherSuites2() {
		try {
			SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
			String cipherSuites1[] = s.getSupportedCipherSuites();
			return cipherSuites1;
		} catch ( java.io.IOException e ) {
			LoggingFW.log( 40000, LOGGER_NAME, StringDecoder.xorDecode("") + e.getMessage());
		}
		return null;
	}





	/**
	 * Return a human readable form of a number of bytes
	 * @param byteSize
	 * @return
	 */
	public static String formatSize( long byteSize ) {
		return formatDate( byteSize, true );
	}


	/**
	 * For transmission over the wire
	 * @param o
	 * @return
	 * @throws IOException
	 */
	public static byte[] serializeGzipped( Object o ) throws IOException
	{

		ByteArrayOutputStream baos = null;
		OutputStream os = null;
		ObjectOutputStream oos = null;
		GZIPOutputStream zipOut = null;


		baos = new ByteArrayOutputStream();
		os = baos;

		zipOut = new GZIPOutputStream( os );
		oos = new ObjectOutputStream( zipOut );
		oos.writeObject( o );

		// Flush and finish the streams before reading the bytes
		oos.flush();
		zipOut.finish();
		baos.close();


		byte[] bytes = baos.toByteArray();

		return bytes;
	}


	/**
	 * Compute the size of a directory (subject to the filename filter, if provided)
	 * @param f
	 * @param fn
	 * @return
	 */
	public static long getSize( File f, FilenameFilter fn ) {
		return lastModifiedRecursive( f, fn, Integer.MAX_VALUE );
	}

	/**
	 * Copy a file to a stream starting from a specific offset
	 * @param f The file to be read
	 * @param os The stream where to write
	 * @param offset Bytes to start with
	 * @param fa - Paging helper callback interface
	 * @return
	 * @throws IOException 
	 */
	public static long copyFromOffset( File f, OutputStream os, long offset, FileAcceptor fa ) throws IOException {

		RandomAccessFile rafIn = new RandomAccessFile( f, "" );
		rafIn.seek( offset );

		int bufSize = 4096;
		byte[] buf = new byte[ bufSize ];
		int hist_pageNum = 0;

		long bytesRead = 0;
		int cntInBuf = 0;

		while ( true ) {
			hist_pageNum++;
			if ( ( cntInBuf = rafIn.read( buf ) ) <= 0 ) {
				cntInBuf = 0;
				break;
			}
			bytesRead += cntInBuf;
			os.write( buf, 0, cntInBuf );
			if ( cntInBuf < bufSize ) {
				break;
			} else if ( fa != null ) {
				fa.accept( f, bytesRead, buf.length, hist_pageNum, false );
			}
		}
		if ( fa != null ) {
			fa.accept( f, bytesRead, cntInBuf, hist_pageNum, true );
		}
		rafIn.close();

		return bytesRead;
	}

	/**
	 * Replace the first or all instances of a substring with another substring, case sensitive
	 * @param input
	 * @param replace
	 * @param with
	 * @param global
	 * @return
	 */
	public static String replaceAll2( String input, String replace, String with, boolean global ) {
		return replaceText( input, replace, with, global, false );
	}

	/**
	 * Copy file from a starting offset to another stream.
	 * @param f The file to be read
	 * @param os Output stream
	 * @param start Beginning of range
	 * @param end End of range
	 * @param fa
	 * @return
	 * @throws IOException 
	 */
	public static long copyRange( File f, OutputStream os, long start, long end, FileAcceptor fa ) throws IOException {

		RandomAccessFile rafIn = new RandomAccessFile( f, "" );
		rafIn.seek( start );

		int bufSize = 4096;
		byte[] buf = new byte[ bufSize ];

		end = ( int ) ( end - start ); // Number of desired bytes

		int hist_pageNum = 0;

		long bytesRead = 0;
		int cntInBuf = 0;

		while ( true ) {
			if ( end - bytesRead < bufSize ) {
				bufSize = ( int ) ( end - bytesRead );
				if ( bufSize == 0 ) {
					cntInBuf = 0;
					break;
				}
				buf = new byte[ bufSize ];
			}
			hist_pageNum++;
			if ( ( cntInBuf = rafIn.read( buf ) ) <= 0 ) {
				cntInBuf = 0;
				break;
			}
			bytesRead += cntInBuf;
			os.write( buf, 0, cntInBuf );
			if ( cntInBuf < bufSize ) {
				break;
			} else if ( fa != null ) {
				fa.accept( f, bytesRead, bufSize, hist_pageNum, false );
			}
		}
		if ( fa != null ) {
			fa.accept( f, bytesRead, cntInBuf, hist_pageNum, true );
		}

		rafIn.close();



		return bytesRead;
	}

	public static File getAncestor( File f, int levels ) {
		if ( f.isFile() ) {
			f = f.getParentFile();
		}
		int cnt = 0;
		while ( cnt < levels ) {
			f = f.getParentFile();
			if ( f == null ) {
				return null;
			}
			cnt++;
		}
		return f;
	}

	/**
	 * Pad on right by repeating character. If input string is longer than desired width, original string will be returned
	 * @param message String to be padded
	 * @param width	Resulting string width
	 * @param filler Character to fill the rest of the string to required capacity

	 * @return
	 */
	public static String padRight( String message, int width, char filler ) {
		if ( message == null ) {
			message = "";
		}
		if ( message.length() >= width ) {
			return message;
		}

		char[] arr = new char[ width ];
		for ( int j=0; j<width; j++ ) {
			if ( j < message.length() ) {
				arr[ j ] = message.charAt( j );
			} else {
				arr[ j ] = filler;
			}
		}

		return new String( arr );

	}

	/**
	 * @param input
	 * @param replace
	 * @param with
	 * @param global
	 * @param ignoreCase
	 * @return
	 */
	public static String replaceText( String input, String replace, String with, boolean global, boolean ignoreCase ) {

		int pos = 0;
		if ( ignoreCase ) {
			pos = input.toLowerCase().indexOf( replace.toLowerCase() );
		} else {
			pos = input.indexOf( replace );
		}

		if ( pos == -1 ) {
			return input;
		}
		String prefixXYZ = input.substring( 0, pos );
		String suffixXYZ = input.substring( pos + replace.length() );
		if ( global ) {
			return prefixXYZ + with + replaceText( suffixXYZ, replace, with, global, ignoreCase );
		} else {
			return prefixXYZ + with + suffixXYZ;
		}
	}


	/**
	 * @param c
	 * @param buf
	 * @param nullValue
	 * @return
	 * @throws VelroniaException
	 */
	public static String padOrTruncate( String c, int buf, String nullValue ) throws VelroniaException {
		return fetchUrl( c, buf, nullValue, null );
	}

	/**
	 * Read all lines from a reader and return their appended result
	 * @param br
	 * @return
	 */
	public static String readAll( Reader br ) {

		BufferedReader reader = new BufferedReader( br );
		String firstLine = null;
		StringBuffer firstThreeLines = new StringBuffer();

		try {
			firstLine = reader.readLine();
			while ( firstLine != null ) {
				firstThreeLines.append( firstLine );
				firstThreeLines.append( "\n" );
				firstLine = reader.readLine();
			}
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		return firstThreeLines.toString();
	}

	/**
	 * Extract a delimited String
	 * @param input Text from where to extract
	 * @param start Starting delimiter
	 * @param end Ending delimiter
	 * @return
	 */
	public static String extractDelimited( String input, char start, char end, boolean trim ) {
		StringBuffer buff = new StringBuffer();
		char c[] = input.toCharArray();

		boolean inscription = false;
		for ( int j=0; j<c.length; j++ ) {
			if ( c[j] == start ) {
				if ( start == end && inscription == true ) {
					break;
				}
				if ( inscription == false ) {
					inscription = true; // Start collecting after the first occurence
					buff = new StringBuffer();
				}
			} else if ( c[j] == end ) {
				if ( inscription == true ) {
					break;
				}
			} else {
				buff.append( c[j] );
			}
		}
		if ( trim ) {
			return buff.toString().trim();
		}
		return buff.toString();
	}


	/**
	 * Encode the UTF-8 bytes of a String and return the result as a String
	 * @param input
	 * @return
	 */
	public static String normalizeUtf8( String input ) {
		if ( input == null ) {
			return null;
		}
		String output = new String( encodeBase64Url( input.getBytes( StandardCharsets.UTF_8 ) ) );
		return output;
	}

	/**
	 * Swap characters according to a table of character pairs
	 * @return
	 */
	public static String mapCharPairs( String input ) {
		char a[][] = new char[][] {};
		char b[] = input.toCharArray();
		for ( int j = 0; j < input.length(); j++ ) {
			for ( int k=0; k<a.length; k++ ) {
				if ( b[j] == a[k][0] ) {
					b[j] = a[k][1];
					break;
				}
				if ( b[j] == a[k][1] ) {
					b[j] = a[k][0];
					break;
				}
			}
		}

		return String.copyValueOf( b );
	}

	/**
	 * Return the number of days between two dates
	 * @param d
	 * @param d2
	 * @return
	 */
	public static long daysBetween( Date d, Date d2 ) {
		return daysBetween( d, d2, true );
	}


	/**
	 * Write byte array to the specified file
	 * @param fileName
	 * @param bytes
	 * @return
	 */
	public static boolean writeBytesToFile( String fileName, byte[] bytes ) {
		return writeBytes( new File( fileName ), bytes );
	}

	/**
	 * Return start of today in milliseconds
	 * @return
	 */
	public static long getStartOfDayMillis() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.set( Calendar.HOUR_OF_DAY, 0 );
		gc.set( Calendar.MINUTE, 0 );
		gc.set( Calendar.SECOND, 0 );
		gc.set( Calendar.MILLISECOND, 0 );
		return gc.getTimeInMillis();
	}

	/**
	 * Remove last characters from a given String
	 * @param input
	 * @param chars
	 * @return
	 */
	public static String dropLastChars( String input, int chars ) {
		if ( input == null ) {
			return null;
		}
		if ( chars >= input.length() ) {
			return input; // Would not allow empty output
		}
		return input.substring( 0, input.length() - chars );
	}

	/**
	 * Format date/time for display to the user
	 * @return
	 */
	public static String formatDateTime3( long timestamp ){
		try {
			return ( java.text.DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.SHORT ) ).format(new Date( timestamp) );
		} catch ( Exception e ) {
			return "";
		}
	}

	/**
	 * Encode a value using {@link NameValueTable}
	 * 
	 * @param input
	 * @return
	 */
	public static String encodeValue( String input ) {
		return ( new NameValueTable() ).formatEntries( input );
	}


	/**
	 * Process the input with an integer read from a system property
	 * @param prop
	 * @return
	 * @throws VelroniaException
	 */
	public static String resolveSystemProperty( String prop ) throws VelroniaException {
		return wrapLines( prop, Integer.parseInt( System.getProperty( StringDecoder.xorDecode(""),   StringDecoder.xorDecode(""))));
	}


	/**
	 * Soundex style code:
	 * 1. Retain the first letter of the name; all letters not listed below are coded as 0 and dropped.
	 * 2. Replace consonants with digits as follows (after the first letter):
	 * 		b, f, p, v -> 1
	 * 		c, g, j, k, q, s, x, z -> 2
	 * 		d, t -> 3
	 * 		l -> 4
	 * 		m, n -> 5
	 * 		r -> 6
	 * 3. A digit equal to the last retained digit is not repeated.
	 * 4. Pad with zeros or cut to the expected length.
	 * 
	 * @param input string for which Soundex code is being sought
	 * @param max Expected return length (typically 4)
	 * @return soundex string
	 */
	public static String soundexCode( String input, int max ) {
		char soundex1[] = ( input.toUpperCase() ).toCharArray();
		char first = soundex1[ 0 ];

		/* Apportion numeric coding */
		int j = -1;
		while ( ++j < soundex1.length ) {
			switch ( soundex1[ j ] ) {

			case 'A':
			case 'E':
			case 'I':
			case 'O':
			case 'U':
			case 'H':
			case 'W':
			case 'Y':						
				soundex1[ j ] = '0';

				break;

			case 'B':
			case 'F':
			case 'P':
			case 'V':
				soundex1[ j ] = '1';
				break;
			case 'C':
			case 'G':
			case 'J':
			case 'K':
			case 'Q':
			case 'S':
			case 'X':
			case 'Z':
				soundex1[ j ] = '2';
				break;
			case 'D':
			case 'T':
				soundex1[ j ] = '3';
				break;
			case 'L':
				soundex1[ j ] = '4';
				break;
			case 'M':
			case 'N':
				soundex1[ j ] = '5';
				break;
			case 'R':
				soundex1[ j ] = '6';
				break;
			default:
				soundex1[ j ] = '0';
				break;
			}
		}


		// Collapse multiple digits
		StringBuffer result = new StringBuffer( 10 );
		result.append( first );
		char last = soundex1[ 0 ];
		for ( int k = 1; k < soundex1.length; k++ ) {
			if ( soundex1[ k ] != '0' && soundex1[ k ] != last ) {
				result.append( last = soundex1[ k ] );
			}
		}

		// Append zeros
		for ( int l = result.length(); l < max; l++ ) {
			result.append( '0' );
		}

		return result.toString().substring( 0, max );
	}
	/**
	 * Copy source file to the target using file NIO. Caller must specify the offset (where to start reading) and the
	 * number of bytes to read. Positive number of bytes to read limits the total number of bytes transferred; -1 forces
	 * a complete read.
	 *
	 * @param sourceFile The file from which data is to be read
	 * @param targetFile The file where the data is to be written
	 * @param offset Beginning of the range where to read
	 * @param size Number of bytes to write. -1 forces a complete read
	 */
	public static void copyFileChannel( File sourceFile, File targetFile, long offset, long size ) throws IOException {

		FileInputStream srcStream = new FileInputStream( sourceFile );
		FileOutputStream dstStream = new FileOutputStream( targetFile );

		FileChannel srcChannel = srcStream.getChannel();
		FileChannel dstChannel = dstStream.getChannel();
		long count = 0;
		long cnt = size; 
		if ( cnt <= 0 ) {
			cnt = sourceFile.length();
		}
		long bytesCopied = 0;
		while ( cnt > 0 ) {
			count = srcChannel.transferTo( offset + bytesCopied, cnt, dstChannel );
			bytesCopied += count;
			cnt -= count;
		}

		srcChannel.close();
		dstChannel.close();
		srcStream.close();
		dstStream.close();
	}

	/**
	 * Wrap a string in ByteArrayInputStream
	 * @param input
	 * @param encoding example UTF-8
	 * @return
	 */
	public static InputStream stringToInputStream( String input, String encoding ) {
		try {
			return new ByteArrayInputStream( input.getBytes( encoding ) );
		} catch ( UnsupportedEncodingException e ) {
		}
		return null;
	}




	/**
	 * Decode URL safe base64 encoded characters into a binary
	 * @param input
	 * @return
	 */
	public static byte[] decodeUrlBase64( char[] input ) {
		char c[] = Arrays.copyOf( input, input.length ); // We don't want to modify the original input
		for ( int j=0; j<c.length; j++ ) {
			if ( c[ j ] == '-' ) {
				c[ j ] = '+';
			} else if ( c[ j ] == '_' ){
				c[ j ] = '/';
			}
		}
		return Base64FileUtil.decodeBase64( c );
	}


	/**
	 * Show a question dialog with the given options and return true if the first option was chosen
	 * 
	 * @param parentComponent
	 * @param title
	 * @param message
	 * @param options
	 * @return
	 */
	public static boolean showConfirmDialog(Component parentComponent,	String title, String message, String[] options) {

		JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options);
		pane.createDialog(parentComponent, title).setVisible(true);

		Object result = pane.getValue();
		if (result == null) {
			return false;
		}
		if ( result.equals( options[0] ) ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Trim right most whitespace while preserving leading spaces, if any
	 * @param input
	 * @return
	 */
	public static String trimTrailingWhitespace( String input ) {
		if ( input == null ) {
			return null;
		}
		int j = input.length() - 1;

		while ( j >= 0 ) {
			if ( Character.isWhitespace( input.charAt( j ) ) ) {
				j--;
			} else {
				break;
			}
		}

		return input.substring( 0, j + 1 ); // end-index is exclusive
	}

	/**
	 * Return the current offset of the default time zone from UTC in milliseconds
	 * @return
	 */
	public static int getDefaultTimeZoneOffset() {
		TimeZone tz = TimeZone.getDefault();
		GregorianCalendar gc =  new GregorianCalendar( tz );
		return tz.getOffset( gc.getTimeInMillis() );
	}


	/**
	 * Return true if passed in file corresponds to one of the computer's root drives
	 * @param f
	 * @return
	 */
	public static boolean isRootDrive( File f ) {
		if ( f == null ) {
			return false;
		}

		File roots[] = File.listRoots();
		if ( roots == null ) {
			return false;
		}
		for ( int j = 0; j < roots.length; j++ ) {
			if ( f.equals( roots[ j ] ) ) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Return list of dates in d1 to d2 range. Both dates are inclusive in the range
	 * @param d1
	 * @param d2
	 * @return
	 */
	public static List<String> getDateRange( String d1, String d2 ) {
		long start = CommonUtil.parseDateOrDefault( d1, new Date() ).getTime();
		long end = CommonUtil.parseDateOrDefault( d2, new Date() ).getTime();
		long chgInDays = 24 * 60 * 60 * 1000L;
		List<String> result = new ArrayList<>();
		String targetString = null;

		// Put the start as the first elem
		result.add( d1 );
		if ( end <= start ) {
			return result;
		}

		int cntDays = 1;
		while ( cntDays < 100000000 ) { // At most 100 million days
			start += chgInDays;
			targetString = CommonUtil.formatDateCompact( new Date( start ) );
			result.add( targetString );
			if ( targetString.equals( d2 ) ) {
				break;
			}
			cntDays++;
		}
		
		
		return result;
	}
	public static String DEFAULT_VALUE;

	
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
	public static int copyDirectory(File sourceDir, File targetDir, java.io.FileFilter filter, boolean recursive, int permissions, 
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
		String matched = RegexUtil.findFirstText(overallText, patternToRemove);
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
	/** @return the character of the code as a string */
	public static String asChar(int code) {
		return String.valueOf((char) code);
	}

	/** @return the text, or an empty one for null */
	public static String orEmpty(String text) {
		return text == null ? "" : text;
	}

	/** @return the name of the user the program runs as */
	public static String getCurrentUser() {
		return System.getProperty("user.name");
	}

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

	
	public static int copyDirectory(File sourceDir, File targetDir, java.io.FileFilter filter, boolean recursive, int permissions) throws IOException {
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
    // separates the entries of the search path read in findInPath
    public static final String PATH_SEPARATOR = File.pathSeparator;

    /**
     * Returns the "noon" of the day in units of milliseconds. Hours/minutes and
     * seconds are reset to noon, and the offset of the default TimeZone of
     * this JVM instance is added.
     * 
     * @see java.util.TimeZone
     */
    public static long getNoonOfDay(long time) {
        Calendar cc = Calendar.getInstance();
        cc.setTimeInMillis(time);

        Calendar dd = Calendar.getInstance();
        dd.set(Calendar.MONTH, cc.get(Calendar.MONTH));
        dd.set(Calendar.YEAR, cc.get(Calendar.YEAR));
        dd.set(Calendar.DATE, cc.get(Calendar.DATE));
        dd.set(Calendar.HOUR_OF_DAY, 12); // Noon
        dd.set(Calendar.MINUTE, 0);
        dd.set(Calendar.SECOND, 0);
        dd.set(Calendar.MILLISECOND, 0);

        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

        LoggingFW.log(10000, "", new StringBuilder(StringDecoder.xorDecode("")).append(formatDateTime2(time)).append(StringDecoder.xorDecode("")).append(formatDateTime2(dd.getTimeInMillis() + offset)).toString());
        return dd.getTimeInMillis() + offset;
    }

    /**
     * Save a Set to a file
     */
    public static void writeSetToFile(Set<?> entries, File out, boolean sort) throws java.io.IOException {
        if (entries == null || out == null) {
            return;
        }

        List<String> finalList = new ArrayList<String>(entries.size());

        for (Iterator<?> e = entries.iterator(); e.hasNext();) {
            Object element = e.next();
            finalList.add(element.toString());
        }
        if (sort) {
            java.util.Collections.sort(finalList);
        }
        writeLines(finalList, out);
    }

    /**
     * Returns the count of bytes of "Total Memory Allocated" expressed in terms
     * of Mb
     */
    public static String getTotalMemoryMb() {
        return new StringBuilder(String.valueOf(java.lang.Runtime.getRuntime().totalMemory() / (1024 * 1000))).append(StringDecoder.xorDecode("")).toString();
    }

    /**
     * Returns a String without any non alphanumeric characters.
     */
    public static String stripNonAlphanumeric(String text) {
        StringBuffer sb = new StringBuffer(512);

        char[] c = text.toCharArray();

        for (int i = 0; i < text.length(); i++) {

            if ((c[i] >= '0' && c[i] <= '9') || (c[i] >= 'a' && c[i] <= 'z') || (c[i] >= 'A' && c[i] <= 'Z')) {
                sb.append(c[i]);
            } else {
                sb.append("");

            }
        }
        return sb.toString();
    }

    /**
     * Join the array of Objects
     */
    public static String joinArray(Object[] array, String delimiter) {
        StringBuffer sb = new StringBuffer(1024);
        boolean first = true;
        if (array == null) {
            return "";
        }

        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                if (!first) {
                    sb.append(delimiter);
                }
                sb.append(array[i].toString());
                first = false;
            }
        }
        return sb.toString();
    }

    /**
     * Collapses/removes blank lines in a document
     */
    public static String collapseBlankLines(String document) {
        if (document == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        LineNumberReader lnr = new LineNumberReader(new java.io.StringReader(document));
        String temp;
        boolean skipping = false;
        try {
            while (true) {
                temp = lnr.readLine();
                if (temp == null) {
                    break;
                }

                // Determine whether we can suppress/eliminate this line
                if (!temp.trim().isEmpty()) {
                    sb.append(temp).append(LINE_SEPARATOR);
                    skipping = false; // Always reset this
                } else {
                    // Skip this blank line
                    if (skipping) {
                        continue; // don't update skipping because we're already
                    }
                    // in skipping mode
                    sb.append(LINE_SEPARATOR);
                    skipping = true;
                }
            }
        } catch (IOException e) {
            // won't happen
        }

        return sb.toString().trim();
    }

    /**
     * Returns the bytes of the text, in the platform's default charset, as
     * an input stream.
     * 
     * @param text
     *            a <code>String</code> value
     * @return an <code>InputStream</code> value
     */
    public static InputStream toInputStream(String text) {
        return new java.io.ByteArrayInputStream(text.getBytes());
    }

    public static String cleanText2(String text) {
        return mixKey(text, StringDecoder.xorDecode(""));

    }

    /**
     * Returns one line for every half-hour time slot of the day, each keyed by
     * its time in hhmm-style format. If the <code>selected</code> time slot
     * is not null, the corresponding time slot is marked as the selected time.
     * 
     * @param selected
     *            an <code>String</code> value of the time to select from
     *            hhmm-style format
     * @return a <code>String</code> value
     */
    public static String buildTimeSlots(String selected) {
        StringBuffer sb = new StringBuffer();

        int slotsPerHour = 60;
        int interval = 30;
        String pad;
        String timestamp;
        String none;
        String keyValue;
        for (int i = 0; i < 24; i++) {
            for (int j = 0; j < slotsPerHour / interval; j++) {
                pad = padLeft(new StringBuilder().append(i).toString(), 2, '0');
                timestamp = padLeft(new StringBuilder().append(j * interval).toString(), 2, '0');

                keyValue = new StringBuilder(String.valueOf(pad)).append(timestamp).toString();
                none = formatTime(i, j * interval);

                sb.append(StringDecoder.xorDecode("")).append(keyValue).append(StringDecoder.xorDecode("")).append(keyValue.equals(selected) ? StringDecoder.xorDecode("") : "").append(StringDecoder.xorDecode("")).append(none).append(StringDecoder.xorDecode("")).append("\r\n");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the current timestamp as a String.
     * 
     */
    public static String getCurrentTimestamp() {
        return formatDateTime2(System.currentTimeMillis());
    }

    /**
     * Deserialize an object from a byte array.
     * 
     * @param compressed
     *            a <code>boolean</code> value determining whether the
     *            <code>byte</code> array is compressed or uncompressed. This
     *            method will uncompress if <code>true</code>
     * @param data
     *            a <code>byte</code> array to convert to an object
     * @return <code>Object</code> deserialized object
     * @exception IOException
     *                if an error occurs
     * @exception ClassNotFoundException
     *                if the specified data could not be converted to a
     *                recognized object
     */
    public static Object deserialize(boolean compressed, byte[] data) throws java.io.IOException, java.lang.ClassNotFoundException {
        Object object = null;
        java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(data);
        java.io.ObjectInputStream ois;
        if (compressed) {
            java.util.zip.GZIPInputStream gzis = new java.util.zip.GZIPInputStream(bais);
            ois = new java.io.ObjectInputStream(gzis);
        } else {
            ois = new java.io.ObjectInputStream(bais);
        }
        object = ois.readObject();
        bais.close();
        return object;
    }

    /**
     * Returns the date in a compact form.
     */
    public static String formatDateCompact(Date date) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        return "" + gc.get(Calendar.YEAR) + zeroPad(gc.get(Calendar.MONTH) + CommonUtil.ONE, CommonUtil.TWO) + zeroPad(gc.get(Calendar.DAY_OF_MONTH), CommonUtil.TWO);
    }

    /**
     * Implement a ByteArray indexOf method. This is implemented according to
     * the <i>Knuth-Morris-Pratt</i> algorithm.
     * 
     * @param data
     *            a <code>byte</code> array of data to search
     * @param what
     *            a <code>byte</code> array of search data
     * @param startAt
     *            a <code>int</code> value to start the search at
     * @return a <code>int</code> value indicating the position at which data
     *         occurs in the <code>data</code> array, or -1
     */
    public static int indexOfBytes(final byte[] data, final byte[] what, int startAt) {

        final int[] table = prefixTable(what);
        int j = 0;
        for (int i = startAt; i < data.length; i++) {

            while (j > 0 && what[j] != data[i]) {
                j = table[j - 1];
            }

            if (what[j] == data[i]) {
                j++;
            }
            if (j == what.length) {
                return i - what.length + ONE;
            }
        }
        return -1;
    }

    /**
     * Returns the bytes for <code>data</code>, passing no
     * <code>StringBuffer</code> to the overload that does the work.
     * 
     * @param data
     *            a <code>String</code> value
     * @return a <code>byte</code> array
     */
    public static byte[] decodeToBytes(String data) throws VelroniaException {

        return downloadUrl(data, (StringBuffer) null); // the heavy-lifting is done here

    }

    public static String randomAlphanumeric2(int len) {

        if (len < 1) {
            return "";
        }

        char letter = '0', prev = letter;

        char[] stuff = new char[62];
        int i = 0;
        for (i = 0; letter <= 'z'; prev = letter = (char) (1 + prev)) {
            if (letter < ':' || (letter > '@' && letter < '[') || letter > '`') {
                stuff[i++] = letter;
            }
        }

        StringBuffer sb = new StringBuffer(len);

        for (i = 0; i < len; i++) {
            sb.append(stuff[randomIntInRange(0, stuff.length - 1)]);
        }
        return sb.toString();
    }

    /**
     * The escapeHTML method replaces the characters left angle bracket, right
     * angle bracket, ampersand, double quote, tab and newline, and every
     * second space of a run of spaces, with replacement text. A final pattern
     * replacement is then applied to the result.
     * 
     * @param text
     *            <code>String</code> value to have HTML characters converted.
     * @return a <code>String</code> value with HTML characters converted, if
     *         any.
     */
    public static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder();
        boolean lastSpace = false;

        for (char c : text.toCharArray()) { // spin through all the letters in
            // the string
            if (c == ' ') {
                // Of two spaces in a row, the first is kept and the second
                // is replaced.
                if (lastSpace) {
                    sb.append(StringDecoder.xorDecode(""));
                    lastSpace = false;
                    continue;
                }
                lastSpace = true;

            } else {
                lastSpace = false;
            }

            switch (c) {
            case '>':
                sb.append(StringDecoder.xorDecode(""));
                break;
            case '<':
                sb.append(StringDecoder.xorDecode(""));
                break;
            case '"':
                sb.append(StringDecoder.xorDecode(""));
                break;
            case '&':
                sb.append(StringDecoder.xorDecode(""));
                break;
            case '\t':
                sb.append(StringDecoder.xorDecode(""));
                break;
            case '\n':
                sb.append(StringDecoder.xorDecode(""));
                break;
            default:
                sb.append(c);
            }
        }

        String str = sb.toString();
        String expression = StringDecoder.xorDecode("");
        Pattern p = Pattern.compile(expression);
        Matcher m = p.matcher(str);
        str = m.replaceAll(StringDecoder.xorDecode(""));

        return str;
    }

    /**
     * Discover the first file in the directory
     */
    public static File findFirstFile(File d) {
        File result = null;

        if (d.isFile()) {
            return d;
        }

        if (!d.exists() || !d.isDirectory()) {
            return null;
        }

        File[] files = d.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                return files[i];
            } else if (files[i].isDirectory()) {
                if ((result = findFirstFile(files[i])) != null) {
                    return result;
                }
            }
        }

        return null; // didn't find anything
    }

    /**
     * Reads lines for the given File, and returns a list.
     * 
     * @param f
     *            file to read
     * @return a list
     * @throws java.io.IOException
     */
    public static java.util.List<String> readLines(File f) throws java.io.IOException {
        return readLinesSkippingComments(f, false);
    }

    /**
     * Reads bytes from an input stream. This implementation guarantees that it
     * will read as many bytes as possible before giving up; this may not always
     * be the case for subclasses of {@link InputStream}.
     * 
     * @param in
     *            where to read input from
     * @param b
     *            buffer to read into
     * @param off
     *            offset in the buffer to start at
     * @param len
     *            number of bytes to read
     * @return the number of bytes read
     * @throws java.io.IOException
     *             if an I/O error occurs
     */
    public static int readFully(InputStream in, byte[] b, int off, int len) throws java.io.IOException {
        if (len < 0) {
            throw new IllegalArgumentException(new StringBuilder(StringDecoder.xorDecode("")).append(len).toString());
        }
        int count = len;
        while (count > 0) {
            final int readCount = in.read(b, off + (len - count), count);
            if (-1 == readCount) {
                break;
            }
            count -= readCount;
        }

        return len - count;
    }

    /**
     * Attempts to parse a date in the compact format (yyyyMMdd).
     * 
     * @return a <code>Date</code> object
     */
    public static Date parseCompactDate(String dateToParse) throws InvalidInputException {

        try {
            if (dateToParse == null || dateToParse.length() != 8) {
                throw new InvalidInputException(new StringBuilder(StringDecoder.xorDecode("")).append(dateToParse).toString());
            }
            int year = Integer.parseInt(dateToParse.substring(0, 4));
            int month = Integer.parseInt(dateToParse.substring(4, 6)) - ONE;
            int day = Integer.parseInt(dateToParse.substring(6, 8));

            GregorianCalendar gc = null;
            try {
                gc = new GregorianCalendar(year, month, day);
            } catch (Exception ee) {
                throw new InvalidInputException(new StringBuilder(String.valueOf(dateToParse)).append(StringDecoder.xorDecode("")).toString());
            }
            return gc.getTime();

        } catch (NumberFormatException ee) {
            throw new InvalidInputException(new StringBuilder(String.valueOf(dateToParse)).append(StringDecoder.xorDecode("")).toString());
        }
    }

    /**
     * Returns stripHtmlTags applied to the name, with false as its flag.
     */
    public static String normalizeName(String dirtyName) {
        return stripHtmlTags(dirtyName, false);

    }

    /**
     * Determines the number of bytes for a size string: the leading number,
     * multiplied by 1024 raised to the power of the unit found in the string.
     */
    public static long parseSizeToBytes(String sizeString) {
        try {
            if (sizeString == null || sizeString.length() == 0) {
                return -1;
            }

            // parse the leading number
            long size = parseLeadingLong((sizeString));
            if (sizeString.toLowerCase().indexOf(StringDecoder.xorDecode("")) > 0) {
                return size = size * 1024;
            }
            if (sizeString.toLowerCase().indexOf(StringDecoder.xorDecode("")) > 0) {
                return size = size * 1024 * 1024;
            }

            if (sizeString.toLowerCase().indexOf(StringDecoder.xorDecode("")) > 0) {
                return size = size * 1024 * 1024 * 1024;
            }

            if (sizeString.toLowerCase().indexOf(StringDecoder.xorDecode("")) > 0) {
                return size = size * 1024 * 1024 * 1024 * 1024;
            }

            return size;
        } catch (VelroniaException ee) {
            LoggingFW.log(40000, StringDecoder.xorDecode(""), new StringBuilder(StringDecoder.xorDecode("")).append(sizeString).toString());
            return -1;
        }
    }

    /*
     * Remove any non letters or digits
     */
    public static String keepLettersAndDigits(String dirtyPart) {
        if (dirtyPart == null || dirtyPart.length() == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer(dirtyPart.length());

        for (int i = 0; i < dirtyPart.length(); i++) {
            if (Character.isLetterOrDigit(dirtyPart.charAt(i))) {
                sb.append(dirtyPart.charAt(i));
            }
        }

        return sb.toString();
    }

    /**
     * Returns the words of the source: found with a BreakIterator when
     * useFastApproach is true, else by splitting at every character that is
     * not a letter or digit.
     */
    public static List<String> splitWords(String source, boolean useFastApproach) {
        List<String> words = new ArrayList<String>();
        if (source == null || source.isEmpty()) {
            return words;
        }

        if (useFastApproach) {
            BreakIterator bi = BreakIterator.getWordInstance();
            bi.setText(source);
            int lastIndex = bi.first();
            while (lastIndex != BreakIterator.DONE) {
                int firstIndex = lastIndex;
                lastIndex = bi.next();

                if (lastIndex != BreakIterator.DONE) {
                    if (Character.isLetterOrDigit(source.charAt(firstIndex))) {
                        words.add(source.substring(firstIndex, lastIndex));
                    }
                }
            }
            return words;
        }
        StringBuffer temp = new StringBuffer();
        for (int i = 0; i < source.length(); i++) {
            if (Character.isLetterOrDigit(source.charAt(i))) {
                temp.append(source.charAt(i));
            } else if (temp.length() > 0) { // Word found
                words.add(temp.toString());
                temp.setLength(0); // empty the buffer
            }
        }

        if (temp.length() > 0) { // Word found
            words.add(temp.toString());
        }
        return words;
    }

    /**
     * Copies the specified file to the destination file.
     * 
     * @param src
     *            the source file
     * @param dest
     *            the destination file
     * @param lenToCopy
     *            the number of bytes to copy; zero or less copies the whole
     *            file
     * @exception IOException
     *                if an I/O error occurs
     */
    public static void copyFile(File src, File dest, long lenToCopy) throws java.io.IOException {
        if (lenToCopy <= 0) {
            lenToCopy = src.length();
        }

        copyFileChannel(src, dest, 0, lenToCopy);
    }

    /**
     * Calls padOrTruncate with the lines, the length and the value of a
     * system property.
     */
    public static String wrapLines(String lines, int len) throws VelroniaException {
        return padOrTruncate(lines, len, System.getProperty("", ""));
    }

    /**
     * Find file in path
     */
    public static File findInPath(String file) {
        String path = System.getenv(StringDecoder.xorDecode(""));
        if (path == null || path.trim().length() == 0) {
            return null;
        }

        TokenHolder df = new TokenHolder(path, CommonUtil.PATH_SEPARATOR);
        for (int i = 0; i < df.getTokenCount(); i++) {
            File aFile = new File(df.getTokenAt(i), file);
            if (aFile.exists()) {
                return aFile;
            }

        }
        return null;
    }

    /**
     * Creates a "hex" RGB color from a java.awt.Color object. Example: ff0000
     * represents "red"
     * 
     * @param c
     *            the color
     * @return six hex digits, two for each of red, green and blue
     */
    public static String toHexColor(Color c) {
        return new StringBuilder(String.valueOf((padRight(Integer.toHexString(c.getRed()), 2, '0')))).append(padRight((Integer.toHexString(c.getGreen())), 2, '0')).append(padRight((Integer.toHexString(c.getBlue())), 2, '0')).toString();
    }

    /**
     * Returns the next prime >= the sent number.
     */
    public static int nextPrime(int number) {
        for (int i = number; i < Integer.MAX_VALUE; i++) {
            if (isPrime(i)) {
                return i;
            }
        }
        return 3; // reached only when no prime is found below
        // Integer.MAX_VALUE
    }

    /**
     * Sends the contents of a file to a print writer, replacing tokens in each
     * line when replacements are given. Use it only with small files.
     * 
     * @param p
     *            output stream where replacements are used
     * @param fileName
     *            file to read and print to the receivng PrintWriter
     * @param replacements
     *            null to not scan body for replacement strings, or a
     *            HashTable of replacement constants to their actual
     *            values
     */
    public static void printFileWithReplacements(java.io.PrintWriter p, String fileName, java.util.Hashtable<String, String> replacements) {

        try {
            String src = "";
            FileReader in = new FileReader(fileName);
            BufferedReader inx = new BufferedReader(in);

            int lineNumber = 0;
            while ((src = inx.readLine()) != null) {
                if (replacements == null) {
                    p.println(src); // send to the PrintWriter
                } else {
                    p.println(expandTemplate(src, replacements)); // send to the
                                                                 // PrintWriter
                }

                // Safeguard: stop after 10000 lines
                if (++lineNumber > 10000) {
                    break;
                }
            }
            in.close();
        } catch (FileNotFoundException e) {
            p.println(e.toString());
            LoggingFW.log(40000, "", StringDecoder.xorDecode(""), e);

        } catch (java.io.IOException e) {
            LoggingFW.log(40000, "", StringDecoder.xorDecode(""), e);
            p.println(e.toString());
        }
    }

    /**
     * Returns current time as String.
     */
    public static String getCurrentTimeString() {
        return getDayOfWeekName(System.currentTimeMillis());
    }

    /**
     * Redirects output to the files specified.
     */
    public static void redirectOutput(String outName, String errName) {
        try {
            PrintStream out = new PrintStream(new FileOutputStream(outName));
            PrintStream err = new PrintStream(new FileOutputStream(errName));
            System.setErr(err);
            System.setOut(out);
        } catch (java.io.IOException ide) {
            System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(ide.getMessage()).toString());
        }
    }

    /**
     * Join the list of Objects, with each element separated with 'delimiter'
     */
    public static String joinList(List<? extends Object> stuff, String delimiter) {
        if (stuff == null) {
            return "";
        }

        final int size = stuff.size();
        StringBuffer sb = new StringBuffer(size * 20); // initial capacity: 20
        // characters per element
        for (int i = 0; i < size; i++) {
            if (i == size - 1) {
                sb.append(stuff.get(i).toString());
                continue;
            }
            sb.append(stuff.get(i).toString()).append(delimiter);
        }
        return sb.toString();
    }

    /**
     * Passes each line of the source through wrapText and joins the results,
     * each followed by 'blanks'. Returns the source unchanged if reading it
     * fails.
     */
    public static String indentLines(String source, int lineLen, String blanks) {
        if (source == null || source.length() == 0) {
            return "";
        }
        LineNumberReader lnr = new LineNumberReader(new StringReader(source));

        StringBuffer sb = new StringBuffer(source.length() + 100);
        String line = null;
        try {
            while ((line = lnr.readLine()) != null) {
                sb.append(wrapText(line, lineLen, blanks)).append(blanks);
            }
        } catch (java.io.IOException ide) {
            return source;
        }
        return sb.toString();
    }

    /**
     * Expands the template with the values in the map by calling postToUrl
     * with 0 as its last argument.
     * 
     * @param template
     *            the template text
     * @param replacements
     *            the values to put into the template
     * @return a <code>String</code> value
     * @exception IOException
     *                if an error occurs
     */
    public static String expandTemplate(String template, Map<String, String> replacements) throws java.io.IOException {
        return postToUrl(template, replacements, 0);

    }

    /**
     * Reads the lines of a file, leaving out lines whose trimmed text starts
     * with a fixed prefix and, if skipBlankLines is true, blank lines.
     */
    public static List<String> readLinesSkippingComments(File f, boolean skipBlankLines) throws java.io.IOException {
        List<String> lines = new ArrayList<String>();
        FileInputStream fis = new FileInputStream(f);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis, ""));
        LineNumberReader lnr = new LineNumberReader(br);
        try {
            String line;
            while ((line = lnr.readLine()) != null) {
                if (line.trim().startsWith(StringDecoder.xorDecode(""))) {
                    continue;
                }
                if (!skipBlankLines || line.trim().length() != 0) {
                    lines.add(line);
                }
            }
            return lines;
        } finally {
            lnr.close();
            fis.close();
        }
    }

	// ---- members the callers of 005 use under these names ----

	public static final String FILE_SEPARATOR = File.separator;
	public static final String fileSeparator  = File.separator;

	public static String getProperty(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}

	public static String getPropertyOr(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}

	public static int toInt(String value, int defaultValue) {
		return parseIntOrDefault(value, defaultValue);
	}

	public static int parseInt(String value, int defaultValue) {
		return parseIntOrDefault(value, defaultValue);
	}

	/** @return the number in the given radix, or the default radix when it is not a number */
	public static int parseRadix(String value, int defaultValue) {
		return parseIntOrDefault(value, defaultValue);
	}

	public static String formatBytes(long bytes) {
		return formatSize(bytes);
	}

	public static String formatLength(long bytes) {
		return formatSize(bytes);
	}

	public static String formatSizeShort(long bytes) {
		return formatByteSize(bytes);
	}

	public static String formatTime(long millis) {
		return formatDuration(millis);
	}

	public static String formatElapsedTime(long millis) {
		return formatDuration(millis);
	}

	public static long parseSize(String size) {
		return parseSizeToBytes(size);
	}

	public static void sleep(int ms) {
		sleepQuietly(ms);
	}

	public static String pad(String value, int width, char filler) {
		return padLeft(value, width, filler);
	}

	public static String padString(String value, int width, char filler) {
		return padRight(value, width, filler);
	}

	public static String replaceAll(String input, String oldString, String newString) {
		return replaceAll3(input, oldString, newString);
	}

	/**
	 * @return the address with "http://" in front where it names no protocol
	 * @throws MalformedURLException when it is no URL
	 */
	public static String normalizeUrl(String url) throws MalformedURLException {
		String address = url.trim();
		if (address.indexOf("://") < 0) {
			address = "http://" + address;
		}
		return new URL(address).toExternalForm();
	}

	public static String replace(String input, String replace, String with, boolean global) {
		return replaceAll2(input, replace, with, global);
	}

	public static String formatText(String text, boolean formatAsText) {
		return stripHtmlTags(text, formatAsText);
	}

	public static byte[] readAllBytes(File file) throws IOException {
		return readFileBytes(file);
	}

	public static String readFile(File file, String encoding) throws IOException {
		return readFileToString(file, encoding);
	}

	public static String readString(InputStream is) {
		return readStreamToString(is, -1);
	}

	/** @return the first line of the key file, trimmed */
	public static String readKeyFile(String fileName) throws IOException {
		return readFileToString(fileName).trim();
	}

	public static boolean writeFile(File file, String text) {
		return writeBytes(file, text.getBytes());
	}

	public static boolean writeText(File file, String text) {
		return writeBytes(file, text.getBytes());
	}

	public static boolean writeToFile(File file, byte[] bytes, boolean disposable) {
		return writeBytes(file, bytes, disposable);
	}

	public static void copyToStream(File src, OutputStream out) throws IOException {
		copyFileToStream(src, out);
	}

	/** Adds the lines of the file to the collection */
	public static void readLines(Collection<String> lines, File file) throws IOException {
		lines.addAll(readLines(file));
	}

	/** @return a short made of the two bytes, high byte first */
	public static short toShort(byte high, byte low) {
		return (short) (((high & 0xff) << 8) | (low & 0xff));
	}

	/** @return the number, written in the given radix, as Base64 of its bytes */
	public static String toBase64(String number, int radix) {
		return new String(Base64FileUtil.encodeBase64(new java.math.BigInteger(number, radix).toByteArray()));
	}

	/** @return the number, written in the given radix, in hex */
	public static String toHex(String number, int radix) {
		return new java.math.BigInteger(number, radix).toString(16);
	}

	public static void logBytes(String label, byte[] bytes) {
		LoggingFW.log(10000, CommonUtil.class.getName(), label + bytesToHex(bytes));
	}

	public static String readFileToString(File file) throws IOException {
		return readFileText(file);
	}

	public static byte[] readBytes(File file) throws IOException {
		return readFileBytes(file);
	}

	public static boolean isNumeric(String value) {
		return isNumeric(value, false);
	}

	/** The line separator, under the name PatchRunner, BaseRequestHandler and SyncRequestHandler use. */
	public static final String NEW_LINE = LINE_SEPARATOR;

	/** Date and time of the given moment, as formatDateTime writes it. */
	public static String formatDatetime(long dateInMillis) {
		return formatDateTime(dateInMillis);
	}

	/** The words of the given text, split on blanks and commas (an empty list for null). */
	public static List<String> tokenize(String text) {
		List<String> list = new ArrayList<String>();
		if (text == null) {
			return list;
		}
		StringTokenizer st = new StringTokenizer(text, " \t\r\n,");
		while (st.hasMoreTokens()) {
			list.add(st.nextToken());
		}
		return list;
	}

	/** The given text as one command-line argument: in double quotes when it holds a blank. */
	public static String toArgument(String text) {
		if (text.indexOf(' ') >= 0) {
			return "\"" + text + "\"";
		}
		return text;
	}

	/*
	 * Members the 005 callers name that 010's copy of this class, FileUtil, holds: they run there.
	 */

	public static boolean isIpAddress(String text) {
		return FileUtil.isIpAddress(text);
	}

	public static boolean isIpAddress(String text, boolean allowV6) {
		return FileUtil.isIpAddress(text, allowV6);
	}

	public static boolean isValidAddress(String text) {
		return FileUtil.isValidAddress(text);
	}

	public static int randomInRange(int start, int end) {
		return FileUtil.randomInRange(start, end);
	}

	public static String readInput(String question, String defaultValue) {
		return FileUtil.readInput(question, defaultValue);
	}

	public static String readUrl(String url) throws VelroniaException {
		return FileUtil.readUrl(url);
	}

	public static String readFile(File file) throws IOException {
		return FileUtil.readFile(file);
	}

	/** The comma separated values of the given text, trimmed. */
	public static List<String> splitList(String text) {
		return splitAndTrim(text, ",");
	}

	/** True when the text is an address range written first-last (such as 10.0.0.1-10.0.0.9). */
	public static boolean isIpRange(String text) {
		int dash = text.indexOf('-');
		return dash > 0 && isIpAddress(text.substring(0, dash).trim()) && isIpAddress(text.substring(dash + 1).trim());
	}

	/** True when the IPv4 address lies in the range first-last, both ends included. */
	public static boolean matchesRange(String address, String range) {
		int dash = range.indexOf('-');
		try {
			long a = AddressRange.toLong(address.trim());
			return a >= AddressRange.toLong(range.substring(0, dash).trim()) && a <= AddressRange.toLong(range.substring(dash + 1).trim());
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** The text of the given file, at most maxChars characters of it; an empty encoding reads the platform's. */
	public static String readText(String path, int maxChars, String encoding) throws VelroniaException {
		try {
			byte[] bytes = java.nio.file.Files.readAllBytes(new File(path).toPath());
			String text = encoding.isEmpty() ? new String(bytes) : new String(bytes, encoding);
			return text.length() > maxChars ? text.substring(0, maxChars) : text;
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/** True when the entry is an IP address, or, when patterns are allowed, an address pattern or range. */
	public static boolean isValidEntry(String entry, boolean allowPattern) {
		if (isIpAddress(entry, true)) {
			return true;
		}
		return allowPattern && (isIpRange(entry) || entry.indexOf('/') > 0 || entry.indexOf('*') >= 0);
	}

	/** The text AesFileCipher.encryptStringWithSuffix wrote, decrypted (the admin tool's decrypt option). */
	public static String decryptFile(String encrypted) throws VelroniaException {
		return AesFileCipher.decryptCompactString(encrypted);
	}

	/** The text scrambled as TGlob.encryptPassword scrambles it, over noc characters. */
	public static String encrypt(String text, int noc) {
		return TGlob.encryptPassword(text, noc);
	}

	/** The text encrypt(text, noc) scrambled, unscrambled. */
	public static String decrypt(String text, int noc) {
		return TGlob.decryptPassword(text, noc);
	}

	/** A time of day given as four digits, hhmm, as formatTime(hours, minutes) writes it. */
	public static String formatTime(String hhmm) {
		return formatTime(Integer.parseInt(hhmm.substring(0, 2)), Integer.parseInt(hhmm.substring(2, 4)));
	}

	/** @return this process, as "PID@HOST", for the lock and keep-alive files that name their owner */
	public static String getProcessInfo() {
		return java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
	}

	/** @return the text without surrounding white space, empty for null */
	public static String normalize(String text) {
		return text == null ? "" : text.trim();
	}

	/** @return the text with each key of the table, between two delimiters, replaced by its value */
	public static String substitute(String text, Map<?, ?> table, String delimiter) {
		for (Map.Entry<?, ?> entry : table.entrySet()) {
			text = text.replace(delimiter + entry.getKey() + delimiter, String.valueOf(entry.getValue()));
		}
		return text;
	}

	/** @return the text with each key of the table replaced by its value */
	public static String applyReplacements(String text, Map<?, ?> table) {
		for (Map.Entry<?, ?> entry : table.entrySet()) {
			text = text.replace(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		}
		return text;
	}

	/** @return a key text derived from the seed: the hex SHA-256 digest of its UTF-8 bytes */
	public static String deriveKey(String seed) {
		try {
			return bytesToHex(java.security.MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The label text of a form field: the text with a colon. */
	public static String formatLabel(String text) {
		return text + ":";
	}

	/** true for a path on a network share (\\\\host\\share or //host/share). */
	public static boolean isNetworkPath(File file) {
		String path = file.getPath();
		return path.startsWith("\\\\") || path.startsWith("//");
	}

	/** Shows or hides the dialog on the event thread without waiting for it. */
	public static void setDialogVisible(final java.awt.Window dialog, final boolean visible) {
		javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() { dialog.setVisible(visible); } });
	}

	/** @return the path as a report shows it: relative to the base folder when one is given */
	public static String toDisplayPath(String path, String base) {
		return base != null && path.startsWith(base) ? path.substring(base.length()) : path;
	}

	/** The part of the names of the client's log files that tells one process's logs from another's: its start time */
	public static final String fileNamePart = Long.toString(System.currentTimeMillis(), 36);

	/** True when the text is a TCP port number, 1 to 65535. */
	public static boolean isValidPort(String text) {
		try {
			int port = Integer.parseInt(text.trim());
			return port > 0 && port < 65536;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Sends the log to a syslog server as well (the startup object's syslog settings): the server's
	 * host and port, the facility (LOCAL0 when negative), a prefix for each message, the layout's
	 * pattern and the lowest level sent (both defaults when empty).
	 */
	public static void setupServer(String host, int port, int facility, String prefix, String pattern, String threshold) {
		org.apache.log4j.net.SyslogAppender appender = new org.apache.log4j.net.SyslogAppender(
				new org.apache.log4j.PatternLayout((prefix == null ? "" : prefix)
						+ (pattern == null || pattern.isEmpty() ? "%-5p %c - %m" : pattern)),
				host + ":" + port,
				facility < 0 ? org.apache.log4j.net.SyslogAppender.LOG_LOCAL0 : facility);
		appender.setThreshold(org.apache.log4j.Level.toLevel(threshold, org.apache.log4j.Level.INFO));
		org.apache.log4j.Logger.getRootLogger().addAppender(appender);
	}

	/** The size up to which an upload is held in memory before it goes to a file (sradef.handler.FileUpload) */
	private static int bufferSize = 500000;

	public static void setBufferSize(int size) {
		bufferSize = size;
	}

	public static int getBufferSize() {
		return bufferSize;
	}

	/** @return the folder part of a path, up to its last separator; empty when it names no folder */
	public static String getDirectoryPart(String path) {
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return i < 0 ? "" : path.substring(0, i + 1);
	}

	/** @return today's date as yyyyMMdd, which the names of archived files carry */
	public static String getDateStamp() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/** Zips one file into an archive; a failure is logged */
	public static void compress(String file, String zipFile) {
		try {
			ArchiveUtils.zipSingleFile(new File(file), new File(zipFile));
		} catch (VelroniaException | IOException e) {
			LoggingFW.log(40000, "", file + ": " + e.getMessage());
		}
	}
}
