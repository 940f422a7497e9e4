package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpFetcher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexHelper;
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
						if (sbEntity.length() <= MAX_LEN_KEYWORD && KeywordSet.isKeyword(sbEntity.toString() + StringCodec.xorDecode("")))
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
	 * Fetches the URL through {@link HttpFetcher} and, if that gives no result, through 
	 * Java's own URL fetching. SSL errors are passed on as a VelroniaException.
	 */
	public static String fetchUrl(String sUrl, int iTimeout, String sBasicAuth, Map<String, List<String>> mHeaders) throws VelroniaException
	{ 
		String buffer = new HttpFetcher(iTimeout).fetch(sUrl, sBasicAuth, mHeaders);
		if (buffer != null) { return buffer; }
		buffer = null;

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
		return RegexHelper.removeMatches(sValue, StringCodec.xorDecode(""));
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
}
