package com.velronia.commons.util;
import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import javax.swing.JOptionPane;
import unnamed.StringDecoder;

public class CommonUtil {

	public static final int    TWO                       = 2;
	public static final String EMPTY2                    = "";
	public static final int    ONE                       = 1;

	public static final long MILLIS_PER_HOUR = 60*60*1000;
	public static final long BYTES_PER_KB    = 1024;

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

		if (com.velronia.commons.util.net.IpAddressUtils.matchesPattern(ip, StringDecoder.xorDecode(""))) {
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
}
