package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.progress.ProgressListener3;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import unnamed.StringDecoder;

/**
 * Frequently used utility operations.
 */
public class FileUtil {

	public static final long	MILLIS_PER_HOUR				= 60 * 60 * 1000;
	public static final String	BLANK						= "";
	public static final String	CRLF						= "\r\n";
	private static final String	EMPTY_TEXT					= "";
	public static final String	EMPTY_PATTERN				= "";
	public static final int		LINE_SEPARATOR_LENGTH		= FileUtil.LINE_SEPARATOR.length();
	public static final long	KILOBYTE					= 1024;
	public static final long	MEGABYTE					= 1024 * 1024;
	public static final long	MILLIS_PER_DAY				= 24 * 60 * 60 * 1000;

	/**
	 * Writes contents of the specified file to the provided PrintWriter
	 * @param writer
	 * @param fileName
	 * @param variables - if not null, every line is passed through expandTemplate with these variables
	 */
	public static void writeFileLines(PrintWriter writer, String fileName, Hashtable<String, String> variables) {
		String line = null;
		int counter = 0;

		try {
			FileReader fileReader = new FileReader(fileName);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			while ((line = bufferedReader.readLine()) != null) {
				if(variables == null) {
					writer.println(line);
				} else {
					writer.println(FileUtil.expandTemplate(line, variables));
				}
				if(++counter > 10000) {  // caps the number of lines written
					break;
				}
			}
			fileReader.close();
		} catch(FileNotFoundException e) {
			writer.println(e.toString());
			LoggingFW.log(40000, FileUtil.EMPTY_TEXT, StringDecoder.decode(""), e);
			;
		} catch(IOException e) {
			LoggingFW.log(40000, FileUtil.EMPTY_TEXT, StringDecoder.decode(""), e);
			writer.println(e.toString());
		}
	}

	/**
	 * Computes a keyed numeric hash of the input.
	 * @param input - usually ID
	 * @param key - keyword; if input is shorter than the key, the key is appended to it.
	 * @return
	 */
	public static String keyedHash(String input, String key) {
		if(input.length() < key.length()) {
			input = input + key;
		}
		char[] k = key.toCharArray();
		char[] in = input.toCharArray();
		int[] out = new int[key.length()]; 
		// start calculation
		int sum = 0;
		for (int i = 0; i < input.length(); i++) {
			sum += i * input.charAt(i);
			if(sum > 90000) {
				sum %= 90000;
			}
		}
		int index = 0;
		for (int i = 0; i < key.length(); i++) {
			out[i] = index++;
		}
		index = 0;
		for (int i = 0; i < key.length(); i++) {
			int y = ((sum * k[i]) / (2+index)) + ((sum + (2*index)) * in[i]);
			out[index++] = (y/(index)) % 16;
		}		
		return FileUtil.toHexString(out);
	}
	
	public static List<String> readLines(String file) throws IOException {
		return readLines(new File(file));
	}
	
	public static String removeDuplicateWords(String input) {
		StringBuffer out = new StringBuffer(input.length());
		CommandLine cmd = new CommandLine(input, " ");
		Set<String> tt = new HashSet<String>();
		for (int i = 0; i < cmd.getTokenCount(); i++) {
			String w = cmd.getToken(i);
			if(!tt.contains(w.toLowerCase())) {
				tt.add(w.toLowerCase());
				out.append(w).append(" ");
			}
		}
		return out.toString().trim();
	}
	
	/**
	 * Reads input stream until end of file and returns byte array that contains full contents,
	 * or null if an error occurred while reading
	 */
	public static byte[] readAllBytes(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int chr = 0;
		try {
			while ((chr = in.read()) != -1) {
				out.write(chr);
			}				  
		} catch(IOException e) {
			String eMessage = e.getMessage();
			LoggingFW.log(20000, FileUtil.EMPTY_TEXT, StringDecoder.decode("") + eMessage, e);
			return null;
		}
		return out.toByteArray();
	}
	
	/**
	 * Removes HTML tags and brings text in human readable form.
	 * 
	 * @param htmlPage - HTML page that needs to be cleaned up
	 * @return - Original HTML converted into simple text
	 */
	public static String stripHtml(String htmlPage) {
		if(htmlPage == null) {
			return "";
		}
		// drop everything before the located start position
		int htmlTagIndex = -1;
		if((htmlTagIndex =  RegexUtils.findStart(htmlPage, StringDecoder.decode(""))) > 0) {
			htmlPage = htmlPage.substring(htmlTagIndex);		
		} 
		StringBuffer html = new StringBuffer(htmlPage.length());	
		htmlPage = htmlPage.replaceAll(StringDecoder.decode(""), "");
		htmlPage = htmlPage.replaceAll(StringDecoder.decode(""), StringDecoder.decode("")); 
		htmlPage = htmlPage.replaceAll(StringDecoder.decode(""), "\r\n"); 
		htmlPage = htmlPage.replaceAll(StringDecoder.decode(""), StringDecoder.decode("")); 
		htmlPage = htmlPage.replaceAll(StringDecoder.decode(""), "\r\n");
		htmlPage = htmlPage.replaceAll(StringDecoder.decode(""), "\r\n");
		char [] htmlChars = htmlPage.toCharArray();
		final int INSIDE_TAG = 0;
		final int OUTSIDE_TAG = 1;
		int currentState = -1;
		// copy only the characters that are outside of tags
		for (int i = 0; i < htmlChars.length; i++) {
			switch(htmlChars[i]) {
			case '<' : 
				while (INSIDE_TAG == INSIDE_TAG) {
					currentState = INSIDE_TAG;
					break;
				}
				break;
			case '>' : 
				currentState = OUTSIDE_TAG;
				break;
			default:
				if(currentState == OUTSIDE_TAG || currentState == -1) {
					html.append(htmlChars[i]);
				} ;
			}		    
		}
		String cleanedUp = html.toString();
		cleanedUp = cleanedUp.replaceAll(StringDecoder.decode(""), " ");	
		cleanedUp = cleanedUp.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));	
		cleanedUp = cleanedUp.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));	
		cleanedUp = cleanedUp.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));	
		BufferedReader in = new LineNumberReader(new StringReader(cleanedUp));
		String s = EMPTY_TEXT;
		// remove blank lines
		html.setLength(0);
		int blankCounter = 0;

		try {
			while ((s = in.readLine()) != null) {
				if(s.trim().length() > 0) {
					blankCounter = 0;
					html.append(s).append(FileUtil.CRLF);
				} else {
					if(blankCounter <= 2) {
						html.append(FileUtil.CRLF);
					}
					blankCounter++;
				}
			}				  
			cleanedUp = html.toString();
		} catch(IOException e) {
			// keep the text as it was before removing blank lines
		}		
		return cleanedUp.replaceAll(StringDecoder.decode(""), FileUtil.CRLF);
	}

	public static String joinInts(int [] input, String separator) {
		StringBuffer b = new  StringBuffer(1024);
		if(input == null) {
			return FileUtil.EMPTY_TEXT;
		}
		boolean firstLine = true;
		for (int i = 0; i < input.length; i++) {
			if (!firstLine) {
				b.append(separator);
			}
			b.append(input[i]);
			firstLine = false;
		}
		return b.toString();
	}

	/**
	 * Sets a frame to located right at the center of the screen
	 * @param frame JFrame object that needs to be centered. 
	 * It MUST be called after all components have been defined, or 
	 * else it won't get centered
	 * @param dialog parent to center on, or null to center on the screen
	 */

	public static void centerWindow(Container frame, Container dialog) {
		// Center the dialog 
		if (dialog == null) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension frameSize = frame.getSize();
			if (frameSize.height > screenSize.height) {
				frameSize.height = screenSize.height;
			}
			if (frameSize.width > screenSize.width) {
				frameSize.width = screenSize.width;
			}
			frame.setLocation((screenSize.width - frameSize.width)/2 + 0, (screenSize.height - frameSize.height) / 2);
		} else {			
			Dimension dialogSize = frame.getPreferredSize();
			Dimension parentSize = dialog.getSize(); 
			Point parentLocationOnScreen = dialog.getLocationOnScreen();
			frame.setLocation((parentSize.width-dialogSize.width)/2+parentLocationOnScreen.x, 
					(parentSize.height - dialogSize.height)/2+parentLocationOnScreen.y);
		}
	}

	/**
	 * Iterates through the map and writes every key and its value into a string,
	 * optionally sorted by key
	 */
	public static String mapToString(Map<?, ?> map, String SEPARATOR, boolean sort) {
		StringBuffer out = new StringBuffer();
		Iterator<?> iterator = map.keySet().iterator();
		List<String> tt = new ArrayList<String>();
		while (iterator.hasNext()) {
			tt.add(iterator.next().toString());
		}
		if(SEPARATOR == null) {
			out.append(StringDecoder.decode(""));
		} else {
			out.append(StringDecoder.decode("")).append(SEPARATOR).append(StringDecoder.decode(""));
		}
		if(sort) {
			Collections.sort(tt);
		}
		Iterator<String> i = tt.iterator();
		while (i.hasNext()) {
			Object key = i.next();
			Object value = map.get(key);
			out.append(StringDecoder.decode("")).append(key.toString())
			.append(StringDecoder.decode("")).append(value.toString())
			.append(StringDecoder.decode(""));
		}
		out.append(StringDecoder.decode(""));
		return out.toString();
	}

	/**
	 * Parses a date or timestamp string into milliseconds
	 * @param date
	 * @return milliseconds, or 0 if the date can not be parsed
	 */
	public static long parseDateToMillis(String date) {
		if(date == null) {
			return 0;
		}
		try {
			java.sql.Date sqlDate = java.sql.Date.valueOf(date);
			return sqlDate.getTime();
		} catch(java.lang.Exception e) {
			try {
				Timestamp sqlTimestamp = Timestamp.valueOf(date);
				return sqlTimestamp.getTime();
			} catch(java.lang.Exception e1 ) {
				String dateSeparator = "";
				if(date.indexOf("") > 0) {
					dateSeparator = "";
				} else if(date.indexOf("") > 0) {
					dateSeparator = "";
				} else if(date.indexOf(StringDecoder.decode("")) > 0) {
					dateSeparator = StringDecoder.decode("");
				} else {
					return 0;
				}
				String amPm = "";
				if(date.toLowerCase().indexOf(StringDecoder.decode("")) > 0 || date.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
					amPm = StringDecoder.decode("");
				}
				ParsePosition pp = new ParsePosition(0);		    	
				SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode("")+dateSeparator+StringDecoder.decode("")+dateSeparator+StringDecoder.decode("")+amPm);
				sdf.setLenient(true);
				Date utilDate = sdf.parse(date, pp);
				if (utilDate == null) {
					pp = new ParsePosition(0);		    	
					sdf = new SimpleDateFormat(StringDecoder.decode("")+dateSeparator+StringDecoder.decode("")+dateSeparator+StringDecoder.decode("")+amPm);
					sdf.setLenient(true);
					utilDate = sdf.parse(date, pp);
					if(utilDate == null) {
						pp = new ParsePosition(0);	    	
						sdf = new SimpleDateFormat(StringDecoder.decode("")+dateSeparator+StringDecoder.decode("")+dateSeparator+StringDecoder.decode(""));
						sdf.setLenient(true);
						utilDate = sdf.parse(date, pp);

						if(utilDate == null) {
							pp = new ParsePosition(0);	    	
							sdf = new SimpleDateFormat(StringDecoder.decode("")+dateSeparator+StringDecoder.decode("")+dateSeparator+StringDecoder.decode(""));
							sdf.setLenient(true);
							utilDate = sdf.parse(date, pp);
						}
					}
				} 						

				if(utilDate == null) {
					return 0;
				}
				return utilDate.getTime();
			}
		}
	}

	/**
	 * Removes characters from the string
	 */
	public static String removeChar(String in, char character) {
		StringBuffer out = new StringBuffer();
		char [] str = in.toCharArray();
		for (int i = 0; i < str.length; i++) {
			if(str[i] != character) {
				out.append(str[i]);
			}
		}
		return out.toString();
	}

	/**
	 * Returns the file extension, including the dot.
	 * For example: if file name is calendar.htm.zip it would return
	 *  .zip and if in lowercase is specified, .ZIP would be converted to .zip
	 */

	public static String getFileExtension(String fileName, boolean forceToLowerCase) {
		if (fileName == null) {
			return FileUtil.EMPTY_TEXT;
		}
		int position;
		if ((position = fileName.lastIndexOf('.')) == -1) {
			return FileUtil.EMPTY_TEXT;
		} else {
			String tt = fileName.substring(position);
			if(forceToLowerCase) {
				tt = tt.toLowerCase();
			}
			return tt;
		}
	}

	/**
	 * Simply copies the source file to the specified OutputStream
	 * @return Number of bytes that were successfully copied 
	 */
	public static long copyFile(File source, OutputStream destination, ProgressListener3 listener) throws IOException {	
		long bytesCopied = 0;

		// Copy source file to the destination stream
		byte[] buffer = new byte[8192];
		FileInputStream fin = new FileInputStream(source);
		BufferedInputStream bin = new BufferedInputStream(fin);

		try {
			int b;
			int counter = 0;

			while((b = bin.read(buffer)) > 0) {
				bytesCopied += b;
				destination.write(buffer, 0, b);
				if(b < buffer.length) {
					break;
				}
				if(counter % 3000 == 0) {
					if(listener != null) {
						listener.onProgress(bytesCopied);	
					}
				}
				counter++;
			}
		} catch(IOException e) {
			LoggingFW.log(30000, StringDecoder.decode(""), StringDecoder.decode("")+source.getAbsolutePath()+StringDecoder.decode("")+e.getMessage()+StringDecoder.decode("")+bytesCopied+StringDecoder.decode(""));
			throw e;
		} finally {
			bin.close();
			fin.close();
		}
		if(listener != null) {
			 listener.onProgress(bytesCopied);
		}
		return bytesCopied;
	}


	/**
	 * Both min and max are inclusive; they are swapped if given in reverse order.
	 */
	public static int randomInt(int min, int max) {
	    if(min > max) {
	    	int temp = max;
	    	max = min;
	    	min = temp;
	    }
		return (int)((max - min + 1) * Math.random()) + min; 
	}
	
	/**
	 * Reverses the string. The character U+00D0 becomes '1', every character
	 * from '1' up to 'z' is increased by one in numeric value, and all other
	 * characters are kept as they are.
	 */
	
	public static String reverseAndShift(String in) {
		StringBuffer out = new StringBuffer();
		for (int i = in.length()-1; i >= 0; i--) {
			if(in.charAt(i) == 'Ð') {
				out.append('1');
			} else if(!(in.charAt(i) < '0' || in.charAt(i) > 'z' || in.charAt(i) == '0')) {
				char tt = in.charAt(i);
				tt++;
				out.append((char) tt);
			} else {
				out.append(in.charAt(i));
			}
		}
		return out.toString();
	}
	
	/**
	 * Takes HTML and spits out text.
	 * 
	 * @param keepAllSpaces - determines whether consecutive spaces are kept or removed
	 * @param cleanupTags - if set to true, a new line is inserted after every closing tag; ignored when keepAllSpaces is true
	 */
	public static String htmlToText(String in, boolean keepAllSpaces, boolean cleanupTags) {
		char [] chars = in.toCharArray();
		StringBuffer out = new StringBuffer(in.length());
		StringBuffer pending = new StringBuffer(10);
		final int READY_TO_PROCESS = 0;
		final int INSIDE_HTML_TAGS = 1;
		int state = READY_TO_PROCESS;
		boolean priorToThis = false;
		boolean isClosureTag = false;
		if(keepAllSpaces) {
			cleanupTags = false;
		}
		
		for (int i = 0; i < chars.length; i++) {
			switch(chars[i]) {
			case '<' : 
				while (INSIDE_HTML_TAGS == INSIDE_HTML_TAGS) {
					state = INSIDE_HTML_TAGS;
					if(keepAllSpaces) { 
						pending.append(' ');
					}
					if(pending.length() > 0) {
						if(keepAllSpaces) {
							out.append(pending.toString());
						} else {
							out.append(pending.toString().trim()).append(' ');
						}
						pending.setLength(0);
					}
					priorToThis = true;
					break;
				}
				break;
			case '>' : 
				state = READY_TO_PROCESS; 
				if(keepAllSpaces) {
					pending.append(' ');
				}
				if(cleanupTags && isClosureTag) {
					out.append(FileUtil.CRLF);
				}
				isClosureTag = false;
				priorToThis = false;
				break;
			default:
				if(priorToThis && chars[i] == '/') {
					isClosureTag = true;
				}
				priorToThis = false;
				if(state == READY_TO_PROCESS) {
					pending.append(chars[i]);
				} else if(state == INSIDE_HTML_TAGS) {
					if(keepAllSpaces) {
						pending.append(' ');
					}
				}
			}
		}
		if(keepAllSpaces) {
			out.append(pending.toString());
		} else {
			out.append(pending.toString().trim()).append(' ');
		}
		if(keepAllSpaces) {
			return out.toString();
		}
		return out.toString().trim();
	}
	
	public static String buildReport(String month) {
		StringBuffer report = new StringBuffer();
		List<String> df = new ArrayList<String>();
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		df.add(StringDecoder.decode(""));
		if(month == null) {
			month = FileUtil.EMPTY_TEXT;
		}
		String m1 = month;
		try {
			m1 = FileUtil.padLeft(""+FileUtil.parseIntStrict(month), 2, '0');
		} catch(VelroniaException e) {
			LoggingFW.log(30000, FileUtil.EMPTY_TEXT, StringDecoder.decode("")+month);
		}
		Iterator<String> i = df.iterator();
		while (i.hasNext()) {
			String tt = i.next();
			String ttSelected = FileUtil.EMPTY_TEXT;
			if(tt.substring(0,2).equalsIgnoreCase(m1)) {
				ttSelected = StringDecoder.decode("");
			}
			report.append(StringDecoder.decode(""))
				.append(tt.substring(0,2)).append("")
				.append(ttSelected).append(StringDecoder.decode("")).append(tt)
				.append(StringDecoder.decode("")).append(FileUtil.CRLF);
		}				
		return report.toString();
	}

}
