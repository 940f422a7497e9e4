package com.velronia.archive;


import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.core.progress.ProgressCallback;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import javax.swing.JOptionPane;
import unnamed.StringCipher;

public class FileUtils {

	/**
	 * Generic utilities
	 */

	public static final String LINE_SEPARATOR2;
	public static final int lLength =  LINE_SEPARATOR.length();
	public static final long TERABYTE = 1024* 1024* 1024* 1024L;
	public static int counter;
	public static final String EMPTY = "";
	private static final String BLANK = "";
	public static final long MEGABYTE = 1048576L;
	public static final long TEN_MINUTES = 600000L;
	public static final String NO_VALUE = "";
	public static final int DEFAULT_FLAG = 1;
	
	

 

	public static File resolveFile(Component r, String title, String filter, boolean dirOnly, int saveOrOpen) {
		File file = null;

		if (filter == null || filter.trim().length() == 0) {
			file = chooseFile(r, title, (String[])null, dirOnly, saveOrOpen);
		} else {
			String filters[] = { filter };
			file = chooseFile(r, title, filters, dirOnly, saveOrOpen);
		}
		return file;
	}



	public static boolean isNumber(String num, boolean allowSpace) {
		if (num == null) {
			return false;
		}
		char numC[] = num.toCharArray();
		for (char test: numC) {
			if (allowSpace == true && Character.isWhitespace(test)) {
				continue;
			} else if (test == '.' || test == '-' || test == ',' || Character.isDigit(test)) {
				continue;
			}
			return false;
		}
		return true;
	}
	
	public static String padLong(long i, int len) {
		return FileUtils.padNumber((int)i, len);
	}

	/**
	 * Copies the contents of the file to the given stream.
	 * @param file
	 * @param stream
	 * @params progressCallback Callback called from time to time with bytes processed in this file
	 * @return the number of bytes copied
	 * @throws IOException
	 */
	public static long copyFileWithProgress(final File file, OutputStream stream, ProgressCallback progressCallback) throws IOException {
		long bytesProcessed = 0;
		FileInputStream fileInput = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(fileInput);
		int intsRead = 0;
		byte bytes[] = new byte[8192];
		int counter = 0;

		try {
			while (true) {
				intsRead = bis.read(bytes);
				if (intsRead > 0) {
					bytesProcessed += intsRead;
					stream.write(bytes, 0, intsRead); // write to target stream
					if (intsRead < bytes.length) {
						break;
					}
					
					if (counter%3000 ==0 && progressCallback!=null) {
						progressCallback.reportProgress(bytesProcessed);
					}

					counter ++;

				} else {
					break;
				}
			}
		} catch (IOException e) {
			LoggingFW.log(30000, StringCipher.decode(""), StringCipher.decode("") + file.getAbsolutePath()
				+ StringCipher.decode("") + e.getMessage() + StringCipher.decode("") + bytesProcessed
				+ StringCipher.decode(""));
			throw e;
		} finally {
			bis.close();
			fileInput.close();
		}
		
		if (progressCallback!=null) {
			progressCallback.reportProgress(bytesProcessed);
		}		

		return bytesProcessed;
	}

	public static String removeExtension(String existingName) {
		if (existingName == null) {
			return null;
		}
		int idx2 = existingName.lastIndexOf('.');
		if (idx2>0) {
			existingName =  existingName.substring(0, idx2);
		}
		return existingName;
	}
	
	public static int copyFilesFiltered(File srcDir, File targetDir, FileFilter acceptedOnly, boolean reverse, int level) throws IOException {
		return copyFiles(srcDir, targetDir, acceptedOnly, reverse, level, true);
	}	
	
	public static String formatDate(long time, boolean includeSubSecondTimeComponent) {
		try {
			SimpleDateFormat df = new SimpleDateFormat( (includeSubSecondTimeComponent ? StringCipher.decode("") : StringCipher.decode("")));
			return df.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns the size of a given directory, including its sub-directories and the files in those
	 * directories.
	 * 
	 * @param file The directory for which the size should be calculated 
	 * @return
	 */
	public static long calculateSize(File file) {
		
		if (file.exists() == false) {
			return 0;
		}
		
		if (file.isDirectory() == false) {
			return file.length();
		}
		
		// Return the sum 
		File[] files = file.listFiles();
		if (files == null) {
			return 0;
		}
		long size = 0;
		for (int i=0; i<files.length; i++) {
			if (files[i].isDirectory() == true ) {
				size = size + calculateSize(files[i]);
			} else {
				size = size + files[i].length();
			}
		}
		return size;
	}
	
	public static String joinParts(String a) {
		if (a == null) {
			return null;
		}
		String parts[] = splitPath(a);
		if (parts == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<parts.length-1; i++) {
			sb.append(parts[i]).append("");
		}
		return sb.toString();
	}

	
	public static String normalizeEntities(String str, boolean normalizeDecimalToNumber) {
		
		final int none = 0;
		final int inEntity = 1;
		char data[] = str.toCharArray();
		int dataLen = str.length();
		StringBuffer finalStr = new StringBuffer(dataLen);
		StringBuffer entity = new StringBuffer(10);
		int state = none;
		int maxEntityLen = EntityTable.maxEntityLength();
		
		for (int i=0; i<dataLen; i++) {
			
			switch (data[i]) {
			case '&':
				while (true) {
					if (state == none) {
						state = inEntity;
						entity.setLength(0);
						entity.append('&');
						break;
					} else {
						finalStr.append(entity);
						entity.setLength(0);
						finalStr.append('&');
						break;
					}
				}
				break;

			case (';'):
				if (state == inEntity) {
					if (entity.length() > maxEntityLen || EntityTable.isKnownEntity(entity.toString() + StringCipher.decode("")) == false) {
						finalStr.append(entity).append(';');
						state = none;
						entity.setLength(0);
					} else {
						if (normalizeDecimalToNumber) {
							finalStr.append(' ');
						} else {
							String spaces = padString("", entity.length()+1, ' ');
							finalStr.append(spaces);
						}
						state = none;
						entity.setLength(0);
					}
				} else if (state == none) {
					finalStr.append(data[i]);
				}
				break;
				
			default:
				if (state == none) {
					finalStr.append(data[i]);
				} else if (state == inEntity) {
					if (entity.length() >= maxEntityLen) {
						finalStr.append(entity).append(data[i]);
						entity.setLength(0);
						state = none;
					} else {
						entity.append(data[i]);
					}
				}
			}

		}

		if (state == inEntity) {
			if (entity.length() > 0) {
				finalStr.append(entity);
			}
		}
		return finalStr.toString();
	}
	
	/**
	 * Escapes binary data into printable text. The given delimiter is placed between the escaped bytes.
	 * @param bites
	 * @return
	 */
	public static String escapeBytes(final byte[] bites, final String lineDelimiter) {
		
		StringBuffer sb = new StringBuffer(1024);
		if (bites == null) {
			return "";
		}
		boolean first = true;
		for (int i = 0; i < bites.length; i++) {
			if (first == false) {
				sb.append(lineDelimiter);
			}
			if (bites[i] == 0) {
				sb.append(StringCipher.decode(""));
			} else if (bites[i] == 10) {
				sb.append(StringCipher.decode(""));
			} else if (bites[i] == 13) {
				sb.append(StringCipher.decode(""));
			} else if (bites[i] == 9) {
				sb.append(StringCipher.decode(""));
			} else if (bites[i] == 8) {
				sb.append(StringCipher.decode(""));
			} else if (bites[i] == 32) {
				sb.append(StringCipher.decode(""));
			} else if (bites[i] >= 33 && bites[i] <= 126) {
				sb.append((char)bites[i]);
			} else {
				sb.append(StringCipher.decode("")).append((int)bites[i]).append(StringCipher.decode(""));
			}
			first = false;
		}
		return sb.toString();
	}
	
	/**
	 * Wraps long lines
	 * @param str The string to wrap
	 * @param lineLen Wrap after this many characters
	 * @param lineDelimiter Use this line delimiter
	 * @return The wrapped string
	 */
	public static String wrapLines2(String str, int lineLen, String lineDelimiter) {
		
		if (str == null || str.length() == 0)  {
			return "";
		}
		String line = null;
		LineNumberReader r = new LineNumberReader( new StringReader(str));
		StringBuffer sb = new StringBuffer(str.length()+100);
		
		try {
			while (true) {
				line = r.readLine();
				if (line == null) {
					break;
				}
				sb.append(wrapLines(line, lineLen, lineDelimiter)).append(lineDelimiter);
			}
		} catch (IOException ex) { // should never happen
			return str;
		}


		return sb.toString();
		
	}	

 
	public static String formatShortDate(long time) {
		try {
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			return df.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	

	/**
     * Function that prompts the user for input
     * @param parent
     * @param message
     * @return
     */
	public static String promptInput(Component parent, String message) {
		return JOptionPane.showInputDialog(parent, message, StringCipher.decode(""), JOptionPane.QUESTION_MESSAGE);
	}
	
	
	/**
     * Returns the current time as hours, minutes, seconds and milliseconds, separated by the given
     * separator. Without a separator, the parts are written one after another.
     *  
     * @param colon
     * @return
     */
    public static String currentTimeStamp(String colon) {
    	
    	GregorianCalendar  gc = new GregorianCalendar();
    	if (colon == null || colon.length() == 0) {
    		return FileUtils.padNumber(gc.get(Calendar.HOUR), 2) + FileUtils.padNumber(gc.get(Calendar.MINUTE), 2)
    		+ FileUtils.padNumber(gc.get(Calendar.SECOND), 2) + StringCipher.decode("") + FileUtils.padNumber(gc.get(Calendar.MILLISECOND), 3); 
    	} else {
    		return FileUtils.padNumber(gc.get(Calendar.HOUR), 2) + colon + FileUtils.padNumber(gc.get(Calendar.MINUTE), 2)
    		+ colon + FileUtils.padNumber(gc.get(Calendar.SECOND), 2) + colon + FileUtils.padNumber(gc.get(Calendar.MILLISECOND), 3);
    	}
    }	
    
    
	/**
	 * Strips all HTML tags from the given string.
	 * @param str original string (HTML body)
	 * @param saveFormatting if true, leading and trailing blanks are kept and tags are replaced by blanks
	 * @param addBreaks if true, a line break is added after each closing tag; ignored when saveFormatting is true
	 * @return stripped string
	 */
	public static String stripTags (String str, boolean saveFormatting, boolean addBreaks) {
		
		char data[] = str.toCharArray();
		StringBuffer stripped= new StringBuffer(str.length());
		StringBuffer strData = new StringBuffer(10);
		final int none=0;             		// not inside a tag
		final int inTag = 1;          		// inside a tag
		
		// If we are preserving formatting, no line breaks are added
		if (saveFormatting) {
			addBreaks = false;
		}
		
		int state = none;
		boolean start = false;
		boolean endBreakFound = false;
		
		for (int i=0; i< data.length; i++) {
			
			switch (data[i]) {
			case ('<'): // opening tag
				state = inTag;
				
				// This can matter in tags like <TAG1>tag1</TAG>
				if (saveFormatting) {
					strData.append(' ');
				}
				
				if (strData.length() > 0) {
					
					// We maintain the leading and trailing blanks if we are preserving formatting
					if (saveFormatting) {
						stripped.append(strData.toString());
						strData.setLength(0);
					} else {
						stripped.append(strData.toString().trim()).append(' ');
						strData.setLength(0);
					}
				}
				start = true;
				break;
				

			case ('>'): // closing tag
				state = none;
				
				if (saveFormatting) {
					strData.append(' ');
				}

				// A closing tag such as </P> ends a line
				if (addBreaks && endBreakFound == true) {
					stripped.append ("\r\n");
				}
				endBreakFound = false;
				start = false;
				break;


			default:
				if (start == true && data[i] == '/') {
					endBreakFound = true;
				}
				start = false;
				if (state == none) { // Not in tag
					strData.append(data[i]);
					
				} else if (state == inTag) {
					
					// Characters inside a tag become blanks when formatting is kept
					if (saveFormatting) {
						strData.append(' ');
					}
					
				}
				
				break;
			}
		}

		if (saveFormatting) {
			stripped.append(strData.toString());
		} else {
			stripped.append(strData.toString().trim()).append(' ');
		}
		
		
		if (saveFormatting) {
			return stripped.toString();
		} else {
			return stripped.toString().trim();
		}
	}
	
	/**
	 * Gets the string data from the specified file name
	 * @param fileNameWithPath
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFile(String fileNameWithPath) throws FileNotFoundException, IOException {
		return readFile(new File(fileNameWithPath));
	}

	/**
	 * Returns the specified integer value with the specified number of digits. Used to pad 
	 * month, year, and seconds component.
	 * @param val The number to pad (such as 245)
	 * @param length the total length of string including the number (such as 5)
	 * @return The padded string (such as 00245)
	 */ 
	public static String padNumber(final int val, final int length) {
		String buf = Integer.toString(val);
		int bufferLen = buf.length();
		if (bufferLen >= length) {
			return buf;
		}
		char chars[] = new char[length];
		int pos = bufferLen-1;
		for (int i=length-1; i>=0; i--, pos--) {
			if (pos>=0) {
				chars[i] = buf.charAt(pos);
			} else {
				chars[i] = '0';
			}
		}
		return new String(chars);
	}
	
	public static char[] encodeBase64Url(byte[] bytesIn) {
		char chars[] = LineEncoder.encode(bytesIn);
		for (int i=0; i<chars.length; i++) {
			if (chars[i] == '+') {
				chars[i] = '-';
			} else if (chars[i] == '/') {
				chars[i] = '_';
			}
		}
		return chars;
	}
	
	public static String toCharCodes(String s) {
		StringBuffer sb = new StringBuffer();
		for (char c : s.toCharArray()) {
			sb.append(StringCipher.decode("")).append((int) c).append(StringCipher.decode(""));
		}
		return sb.toString();
	}
	
	/**
	 * Returns the time zone offset in milli seconds
	 * @return
	 */
	public static int getTimeZoneOffset() {
		TimeZone z = TimeZone.getDefault();
		return z.getOffset(GregorianCalendar.getInstance(z).getTimeInMillis());
	}

    /**
     * Returns true if the user clicks yes. False otherwise
     * @param parent
     * @param message
     * @return
     */
    public static boolean confirm(Component parent, String message) {
    	if (JOptionPane.showConfirmDialog(parent, message, StringCipher.decode(""), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
	public static String formatMediumDate(long time) {
		try {
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			return df.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static <T> boolean swap(List<T> list, int idx1, int idx2) {
		if (list == null) {
			return false;
		}
		if (idx1 < 0 || idx2 < 0) {
			return false;
		}
		if (idx1 >= list.size() || idx2 >= list.size()) {
			return false; 
		}

		T temp = list.get(idx1);
		list.set(idx1, list.get(idx2));
		list.set(idx2, temp);
		return true;
	}
	
	/**
	 * Writes the contents of the specified set to a file. Each item in the set 
	 * must override the toString() method.
	 * @param set
	 * @param file
	 * @param isSorted If set to true, the items in the set are sorted before written to the file
	 * @throws IOException
	 */
	public static void writeSetToFile(Set<?> set, File file, boolean isSorted) throws IOException {
		if (set == null || file == null) {
			return;
		}
		ArrayList<String> list = new ArrayList<String>(set.size());
		for (Object object: set) {
			list.add(object.toString());
		}
		if (isSorted) {
			Collections.sort(list);
		}
		FileUtils.writeLines(list, file);
	}
	
	public static String formatDuration3(long duration) {
		
		StringBuffer sb = new StringBuffer(32);
		long hours = (int)(duration/(60*60*1000));
		long minutes = (int)((duration-hours*60*60*1000)/(60*1000));
		long seconds = (int)((duration-hours*60*60*1000-minutes*60*1000)/(1000));
		long ms = (int)((duration-hours*60*60*1000-minutes*60*1000-seconds*1000));
		if (hours >0) {
			sb.append(padLong(hours, 2)).append(StringCipher.decode("")).append(padLong(minutes, 2)).append(StringCipher.decode(""));
		} else if (minutes > 0) {
			sb.append(padLong(minutes, 2)).append(StringCipher.decode("")).append(padLong(seconds, 2)).append(StringCipher.decode(""));
		} else if (seconds >0) {
			sb.append(padLong(seconds, 2)).append(StringCipher.decode("")).append(padLong(ms, 3)).append(StringCipher.decode(""));
		} else {
			sb.append(duration).append(StringCipher.decode(""));
		}
		
		return sb.toString();
	}
	
	public static long computeCrc32(String fileName) {
		long val = 0;
		try {
			byte bytes[] = FileUtils.readFileBytes(fileName);
			CRC32 crc = new CRC32();
			crc.update(bytes);
			val = crc.getValue();
		} catch (IOException e) { 
			// do nothing
		}
		return val;
	}
	
	public static String removeChar(String str, char ch) {
		StringBuffer sb = new StringBuffer();
		char ach[] = str.toCharArray();
		for (int i=0; i<ach.length; i++) {
			if (ach[i] != ch) {
				sb.append(ach[i]);
			}
		}
		return sb.toString();
	}
	
	
	public static Object deserialize(byte[] buf) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bis = new ByteArrayInputStream(buf);
		GZIPInputStream zipIn = new GZIPInputStream(bis);
		ObjectInputStream objectIn = new ObjectInputStream(zipIn);
		Object val = objectIn.readObject();
		bis.close();
		return val;
	}
	


	
    /**
     * Displays an error message
     * @param cmp
     * @param message
     */
    public static void showMessage(Component cmp, String message) {
        JOptionPane.showMessageDialog(cmp, message, StringCipher.decode(""), JOptionPane.ERROR_MESSAGE);
    }
	
	/**
	 * Removes <![...]> sections from the string. Other text, including ordinary tags, is kept.
	 * @param str
	 * @param keepSpacing if true, characters of a removed section are replaced by blanks, while
	 * control characters are kept
	 * @return
	 */
	private static String stripBracketTags(String str, boolean keepSpacing) {
		final int afterOpen=0;         // after '<'
		final int inText = 4;          // plain text
		final int inSection = 5;       // inside <![ ... >
		final int afterBang = 6;       // after '<!'
		final int other = 9;
		char data[] = str.toCharArray();
		StringBuffer stripped= new StringBuffer(str.length());
		StringBuffer strData = new StringBuffer(10);
		int state = inText;
		
		
		for (int i=0; i< data.length; i++) {
			strData.append(data[i]);
			
			switch (data[i]) {
			
			case ('!'):
				if (state == inSection) {
					if (keepSpacing) {
						stripped.append(' ');
					}
				} else if (state == afterOpen) {
					state = afterBang;
				} else {
					state = other;
				}
				break;
				
			case ('<'):
				if (state == inSection) {
					if (keepSpacing) {
						stripped.append(' ');
					}
				} else {
					state = afterOpen;
				}
				break;

				
			case ('['):
				if (state == afterBang) {
					state = inSection;
					if (keepSpacing) {
						stripped.append(StringCipher.decode(""));
					}
					strData.setLength(0);
				} else if (state == inSection) {
					if (keepSpacing) {
						stripped.append(' ');
					}
				} else {
					state = other;
				}
				break;
				
				
			case ('>'):
				if (state == inSection) {
					state = inText;
					if (keepSpacing) {
						stripped.append(' ');
					}
				} else if (state == inText) {
					state = inText;
					stripped.append(strData);
					strData.setLength(0);
				}
				break;
				

				
			default:
				if (state == inText) {
					stripped.append(data[i]);
				} else if (state == inSection) {
					if (keepSpacing) {
						if (data[i] <= '\r') {
							stripped.append(data[i]);
						} else {
							stripped.append(' ');
						}
					}
				} else {
					// Not a section after all; keep the buffered characters
					state = inText;
					stripped.append(strData);
				}
				strData.setLength(0);
				break;
			}
		}

		
		return stripped.toString();
	}
	
	public static boolean isSmallInt(String num) {
		try {
			if (num == null) {
				return false;
			}
			if (num.length() > 10) {
				return false;
			}
			char numC[] = num.toCharArray();
			
			for (int i=0; i<numC.length; i++) {
				if (i == 0 && numC[i] == '-') {
					continue;
				}
				if (Character.isDigit(numC[i]) == false) {
					return false;
				}
			}
			Integer.parseInt(num);
		} catch (NumberFormatException e) {
			return false;
		}

		return true;
	}
	
	
	
	public static String getMaxMemoryMb() {
		return (Runtime.getRuntime().maxMemory()/1024000)+StringCipher.decode("");
	}
	
	public static String decodeCode(String code) {
		if (code == null || code.length() != 4) {
			return StringCipher.decode("");
		}
		return formatTime( parseIntOrDefault(code.substring(0, 2), 0) , parseIntOrDefault(code.substring(2,4), 0));
	}

	/**
	 * Displays an information message
	 * @param cmp
	 * @param message
	 */
	public static void showInfo(Component cmp, String message) {
		JOptionPane.showMessageDialog(cmp, message, "", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Returns the number padded with leading zeros to the specified number of digits
	 */
	public static String formatNumber (long number, int numberOfDigits) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(numberOfDigits);
		nf.setGroupingUsed(false);
		return nf.format(number);
	}	
	
	public static String mapToString(Map<?,?> map, String delimiter) {
		return mapToString(map, delimiter, true);
	}
	
	public static String formatFileSize (long bytes) {
        DecimalFormat df = new DecimalFormat(StringCipher.decode(""));
        df.setMaximumFractionDigits(2);
        
		if (bytes < 1000) {
			return bytes+StringCipher.decode("");
		} else if (bytes < 1000000) {
			double kb = (double) bytes/ (double)1024;
			return df.format(kb) + StringCipher.decode("");
		} else if (bytes < 1000000000) {
			double mb = (double) bytes/ (double)(1024*1024);
			return df.format(mb) + StringCipher.decode("");
		} else {
			double gb = (double) bytes/((double)1024*1024*1024);
			return df.format(gb) + StringCipher.decode("");
		}
	}
	
	
 
	
}
