package com.velronia.commons.util;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.callback.ByteRangeListener;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.HostMatcher;
import com.velronia.commons.util.regex.RegexMatcher;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

	public class FileUtils {

		// Constants
    public static final int ZERO = 0;
    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final String EMPTY = "";
    public static final long MEGABYTE = 1024L * 1024L;
    public static final long KILOBYTE = 1024L;
    public static final long TERABYTE = 1024L * 1024L * 1024L * 1024L;

    public static final long HOUR_MILLIS = 60L * 60L * 1000L;
    public static final long TEN_MINUTES_MILLIS = (60L * 1000L) * 10L;

    
    public static final String LINE_BREAK = "\r\n";
    
    
    
    
    public static int counter = 0;
    // ==========================================================================================

    public static boolean isAlphanumericExcept(String s, char[] others) {
      if (s == null) {
        return false;
      }
      
      for (char c : s.toCharArray()) {
        if (others != null) {
          boolean alpha = false;
          for (char e: others) {
            if (c == e) {
              alpha = true;
              break;
            }
          }
          if (alpha) {
            continue;
          }
        }
        
        if (Character.isLetter(c)) {
          continue;
        }
        if (Character.isDigit(c)) {
          continue;
        }
        if (Character.isWhitespace(c)) { // whitespace is ok
          continue;
        }        
        return false; // Anything else is not a token thing
      }
      return true;
    }
		

    public static String expandTemplate(String s, Map<String, String> tokens) throws IOException {
      return postForm(s, tokens, 0);
    }


		// ----------------------------------------------------------------------------------------------
		
		/**
		 *  Returns the stack trace as a string given a throwable object
		 */

		public static String stackTraceToString(Throwable t) {
			
			String ret;
	
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			t.printStackTrace(printWriter);
			ret = stringWriter.toString();
			printWriter.close();

			return ret;
		}
		
		// --------------------------------------------------------------------------------------
		
		/**
		 * Reads an object from its serialized bytes, which are gzip compressed if boEncrypted is true.
		 * 
		 */
		public static Object deserialize (boolean boEncrypted, byte[] content) throws IOException, ClassNotFoundException {

			Object ret = null;

	    ObjectInputStream ois;

	    ByteArrayInputStream bais = new ByteArrayInputStream(content);
	    if (boEncrypted) {
				GZIPInputStream gzipis = new GZIPInputStream(bais);
				ois = new ObjectInputStream(gzipis);
			} else {
				ois = new ObjectInputStream(bais);
			}		
			ret = ois.readObject();
			bais.close();
			
			return ret;
		}
		
		
		// ===============================================================================================
		/**
		 *   Replaces characters that are not allowed in file names with substitute strings when
		 *   pOnlyRemoveBad is true.  When it is false and the name contains a '%', those substitute
		 *   strings are replaced in turn.
		 *   
		 */
		public static String sanitizeFileName (String n_fileName, boolean pOnlyRemoveBad) {
			

			final String FWD_SLASH = decode("");
			final String BACK_SLASH = decode("");
			final String PERCENT = decode("");
			final String COLON = decode("");
			final String ASTERISK = decode("");
			final String QUESTION = decode("");
			final String DBL_QUOTE = decode("");
			final String GT = decode("");
			final String LT = decode("");
			final String PIPE = decode("");
					
					
			if (n_fileName == null)
				return null;
			
			String fileName = n_fileName;
			
			if (pOnlyRemoveBad) {
				StringBuffer newStr = new StringBuffer();
				
				char[] charArray = fileName.toCharArray();
				for (char ch : charArray) {
					
					if (ch == '\\') {newStr.append(BACK_SLASH);}
					else if (ch == '/') {newStr.append(FWD_SLASH);}
					else if (ch == '%') {newStr.append(PERCENT);}
					else if (ch == ':') {newStr.append(COLON);}
					else if (ch == '*') {newStr.append(ASTERISK);}
					else if (ch == '?') {newStr.append(QUESTION);}
					else if (ch == '"') {newStr.append(DBL_QUOTE);}
					else if (ch == '<') {newStr.append(LT);}
					else if (ch == '>') {newStr.append(GT);}
					else if (ch == '|') {newStr.append(PIPE);}
					else {newStr.append(ch);}
				} 
				return newStr.toString();
			} else {
				int pos = fileName.indexOf('%');
				if (pos == -1) return fileName;
				
				 fileName = FileUtils.replaceAll2(fileName, BACK_SLASH, decode(""));
				 fileName = FileUtils.replaceAll2(fileName, FWD_SLASH, "");
				 fileName = FileUtils.replaceAll2(fileName, PERCENT, decode(""));
				 fileName = FileUtils.replaceAll2(fileName, COLON, decode(""));
				 fileName = FileUtils.replaceAll2(fileName, ASTERISK, decode(""));
				 fileName = FileUtils.replaceAll2(fileName, QUESTION, decode(""));
				 fileName = FileUtils.replaceAll2(fileName, DBL_QUOTE, "");
				 fileName = FileUtils.replaceAll2(fileName, LT, decode(""));
				 fileName = FileUtils.replaceAll2(fileName, GT, decode(""));
				 fileName = FileUtils.replaceAll2(fileName, PIPE, "");
	
				return fileName;
			}
		}
	
		public static String transformText(String s) {
			CaseInsensitiveKeyMap m = new CaseInsensitiveKeyMap();
			return m.formatMatching(s);
		}
		
		// ===================================================================================================
		
		public static <T> boolean swapElements(List<T> list, int pos1, int pos2) {
			
			if (list == null) {return false;}
			if (pos1 < 0 || pos2 < 0) {return false;}
			if (pos1 >= list.size() || pos2 >= list.size()) {return false;}
			
			T o1 = list.get(pos1);
			T o2 = list.get(pos2);
			
			list.set(pos1, o2);
			list.set(pos2, o1);
			
			return true;
		}
		
		// ===================================================================================================
		
		public static int indexOfBytes(byte[] b1, byte[] b2) {
			return indexOfBytes(b1, b2, 0);
		}
		
		
		public static boolean isValidChecksummed(String checksummed) {
			
			if (checksummed == null || checksummed.length() < 10) {
				return false;
			}
			
			// First two digits represent the length
			try {
				int l = Integer.parseInt(checksummed.substring(0, 2));
				
				String encryptString = checksummed.substring(2, 2 + l);
				
				// Compute permutation
				String etn = decode("");
				String permutation = computePermutation(encryptString, etn);				
				return checksummed.substring(2 + l).equals(permutation);
				
				
			} catch (Exception e) {
				return false;
			}
		}
		
		
		// ===================================================================================================
		
		/** 
		 * Returns the file extension that is included in the fileName.  The . is returned as
		 * well.  If a . does not exist, this method returns empty string
		 * 
		 * When this method is set to return lowercase the return value, the leading period is also returned
		 * 
		 */
		public static String getFileExtension(String fileName, boolean lowerCase) {
			if (fileName == null) {return EMPTY;}
			int pos = fileName.lastIndexOf('.');
			if (pos == -1) {return EMPTY;}
			String ret =  fileName.substring(pos);
			if (lowerCase) {
				return ret.toLowerCase();
			} else {
				return ret;
			}
		}
		

		
		// ==================================================================================================

		
		/**
		 * Copies a file and notifies the listener after each block copied
		 * 
		 */
		public static void copyFileWithProgress(File f, OutputStream out, ByteRangeListener listener) throws IOException {
			

			BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
			
			byte[] buf = new byte[4096];
			long bytesRead = 0;
			int amountRead = ZERO;
			while (true) {
				amountRead = in.read(buf);
				if (amountRead <= ZERO) {break;} 
				out.write(buf , 0, amountRead);

				bytesRead += amountRead;
				
				if (listener != null) {
					listener.onRange(f.length(), bytesRead);
				}
				
			}
			in.close();
			out.flush();		
		}
		////////////////////////////////////////////////////////////////////////////////////

		/**
		 * Parses the string as a date and returns its time in milliseconds.  If the date could not be
		 * parsed, this method returns defaultValue passed in
		 * @param n_dt  String that represents a date
		 * @param defaultValue  Default value to return
		 * @return
		 */
		public static long parseDateOrDefault (String n_dt, long defaultValue) {
			
			String REG_EX = decode("");
			SimpleDateFormat sdf = new SimpleDateFormat(REG_EX);
			try {
				Date dt = sdf.parse(n_dt);
				return dt.getTime();
			} catch (ParseException e) {
				return defaultValue;
			}
			
		}
		////////////////////////////////////////////////////////////////////////////////////

		public static String expandSystemProperty(String s, int maxKb) throws VelroniaException {
			return expandWithValue(s, maxKb, System.getProperty("", ""));
		}

		////////////////////////////////////////////////////////////////////////////////////

		/**
		 * Returns the specified number of parents from a file.  Returns null if the file does not
		 * have the specified number of parents.
		 * @param f Path against which parents are computed
		 * @param parents  File's parents
		 * @return File object or null
		 */
		public static File getAncestor (File f, int parents) {
			
			File ret = f;
			if (ret.isFile()) {
				ret = ret.getParentFile(); // Get the parent, since this is a file
			}
			
			// Now try to go up a a certain number of parents
			for (int i=0; i<parents; i++) {
				ret = ret.getParentFile();
				
				if (ret == null) {
					return null;
				}
			}
			
			return ret;
		}

		
		////////////////////////////////////////////////////////////////////////////////////

		/**
		 * Trims the string and collapses each run of spaces, tabs and, unless preLineBreaks is true,
		 * line breaks into a single space, or drops it entirely when joinWithoutSpaces is true.
		 */
		
	  public static String collapseWhitespace (String pData, boolean joinWithoutSpaces, boolean preLineBreaks) {
			if (pData == null) {return "";}
			pData = pData.trim();
			
	  	int whiteSpaceSoFar = ZERO;
			StringBuffer ret = new StringBuffer(pData.length());
			char c;
	  	for (int i=0; i<pData.length(); i++) {
	  		c = pData.charAt(i);
				if (c != ' ' && !(c == '\r' && !preLineBreaks ) && !(c == '\n' && !preLineBreaks) && c != '\t') {
					// Not a white space, add this character
					whiteSpaceSoFar = ZERO;
					ret.append(c);
					continue;
				} else if (whiteSpaceSoFar == ONE) {
					continue;
				}
				
			  whiteSpaceSoFar = ONE;
			  if (!joinWithoutSpaces) {ret.append(' ');}				  
	  	}
	  	return ret.toString();
	  }		
	  /////////////////////////////////////////////////////////////////////////////////
	  
	  /**
	   * Prefixes the string with random characters until its length is equal to size
	   * @param string
	   * @param size
	   * @return
	   */
	  public static String padRight(String n_string, int size) {
	  	
	  	String string = n_string;
	  	if (string == null) {string = EMPTY;}
	  	
	  	if (string.length() >= size) {return string;}
	  	
	  	char[] array = new char [size];
	  	char n;
	  	int index = ZERO;
	  	int sindex = ZERO;
	  	for (int i=0; i<size; i++) {
	  		if (index < size - string.length()) {
	  			n = randomUpperLetter();
	  		} else {
	  			n = string.charAt(sindex++);
	  		}
	  		array[index++] = n;
	  	}
	  	return new String(array);
	  }
	  /////////////////////////////////////////////////////////////////////////////////	  

		/**
		 * Returns tthe canonical name of the host given hostname or IP address 
		 */

		public static String getCanonicalHost(String hostAddress) {
			try {
				if (hostAddress == null) {
					return EMPTY;
				}
				hostAddress = hostAddress.trim();
				InetAddress ina = java.net.InetAddress.getByName(hostAddress);
				return ina.getCanonicalHostName();
			} catch (UnknownHostException e) {
				return EMPTY;
			}
		}
		
		/**
		 * Returns the first prime number equal to or greater than the requested number.
		 */
		public static int nextPrime(int n) {
			for (int test = n; test < Integer.MAX_VALUE; test++) {
				if (isPrime(test)) {
					return test;
				}
			}
			return 3;
		}
		
		/**
		 * Reads the named file as a string.  
		 * @param fileName  Name of the file to read
		 * @return File contents as string
		 * @throws FileNotFoundException
		 * @throws IOException
		 */
		public static String readTextFile(String fileName) throws FileNotFoundException, IOException {
			return readFileAsString(new File(fileName));
		}

		
		/**
		 * Returns the CRC32 of a file
		 * @param file  File name
		 * @return CRC32 value or 0 if file was not found or could not be read
		 */
		public static long fileCrc32(String file) {
			
			try { 
				byte[] job = readFileBytes(file);
				
				CRC32 crc = new CRC32();
				crc.update(job);
				
				return crc.getValue();
			} catch (IOException io) {
				return 0;
			}
		}

		public static String sanitizeWithPattern(String in) {
			final String eval_regex =  decode(""); 
			return RegexMatcher.applyPattern(in, eval_regex);
		}

		/**
		 * Formats a byte count with at most two fraction digits followed by a unit suffix
		 */
		
		public static String formatBytes2(long bytes) {
		  DecimalFormat df = new DecimalFormat(decode(""));
			df.setMaximumFractionDigits(2);
		  
		  if (bytes < 1000L ) {
		    return bytes + decode("");
		  } else if (bytes < 1000L * 1000L ) {
		    return df.format((double) bytes / (double) KILOBYTE) + decode("");
		  }  else if (bytes < 1000L * 1000L * 1000L ) {
		    return df.format((double)bytes / (double)MEGABYTE) + decode("");
		  } else {
		  		return df.format((double) bytes / (1024.0 * 1024.0 * 1024.0)) + decode("");
		  }
		}

		
		// =============================================================   
	  /** 
	   * Concatenates each element of a set, joining them with the separator
	   * 
	   * @param keys
	   * @param separator
	   * @return
	   */
		public static String joinWithSeparator(Set<?> keys, String separator) {
			StringBuffer buffer = new StringBuffer();
			boolean first = true;
			for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
				Object key = (Object) iterator.next();
				if (!first) {
					buffer.append(separator);
				}
				first = false;
				buffer.append(key.toString());
			}
			
			return buffer.toString();
		}

		// =============================================================================
		public static boolean readLinesFromFile(Collection<String> c, File ff, boolean toLowerCase) {
			try {
				if (!ff.exists()) {
					return false;
				}
				String line;
				
				FileReader fw = new FileReader(ff);
				LineNumberReader lnr = new LineNumberReader(fw);
				while (true) {
					line = lnr.readLine();
					if (line == null) {
						break;
					}
					line = line.trim();
					if (line.length() <= ZERO || line.startsWith(decode(""))) {continue;}
					
					if (toLowerCase) {
						c.add(line.toLowerCase().trim());
					} else {
						c.add(line);
					}
				}
				fw.close();
				return true;
			} catch (FileNotFoundException e1) {
				return false;
			} catch (IOException e) {
				return false;
			}
		}
		// ======================================================================
		public static boolean readLinesFromFile(Collection<String> c, File ff) {
			return readLinesFromFile(c, ff, false);
		}
		
		// ==========================================================
		public static void printFileInfo(File f) {
			System.out.println(decode("") + f.getAbsolutePath()
					+ decode("") + f.isFile() 
					+ decode("") + f.isDirectory()
					+ decode("") + f.isAbsolute());
			
			ArrayList returnSet = new ArrayList();
			listFilesRecursive(f, returnSet);
			
			for (int i=0; i<returnSet.size(); i++) {
				System.out.println((String) returnSet.get(i));	
			}
			System.out.println(decode(""));
		}

		
		/**
		 * Calculates the number of days between two dates.  If ignoreTime parameter is set to true,
		 * the number of days are truncated to ignore time.  If set to false, the difference is returned
		 * truncated at 24 hours
		 * 
		 */
		public static long daysBetween(Date t1, Date t2, boolean ignoreTime) {
			long daysApart;
			if (ignoreTime) {
				t1 = new Date(startOfDay(t1.getTime()));  // Get the very start of the day
				t2 = new Date(startOfDay(t2.getTime())); 
			}
			daysApart = (t2.getTime() - t1.getTime()) / 86400000L;
			return daysApart;
		}		
		
		// ======================================================================
		
		public static List<String> tokenize(String s) {
			return splitTrimmed(s, decode(""));
		}

		public static String unwrap(String value, int numberOfTimes) {
			return transposeChars(value.substring(numberOfTimes, value.length() - numberOfTimes));
		}
		
		public static String[] getLocalIpAddresses() {
			Enumeration<NetworkInterface> nets;
			NetworkInterface netint;
			List<String> ret = new ArrayList<String>(10);
			try {
				nets = NetworkInterface.getNetworkInterfaces();
				while (nets.hasMoreElements()) {
					netint = (NetworkInterface) nets.nextElement();
					Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
					while (inetAddresses.hasMoreElements()) {
						InetAddress ia = (InetAddress) inetAddresses.nextElement();
						ret.add(ia.getHostAddress());
					}
				}
			} catch (SocketException e) {
				return null;
			}
			return ret.toArray(new String[1]);
		}		

		
		
		
		/**
		 * Copies a file replacing all the tokens.  At most 10,000 lines are copied.
		 * 
		 */
		public static void copyFileReplacingTokens(PrintWriter pw, String filePath, Hashtable<String, String> tokens) {
			int lineCount = ZERO;
			try {
				FileReader f = new FileReader(filePath);
				BufferedReader br = new BufferedReader(f);
				String line; 
				while ((line = br.readLine()) != null) {
					if (tokens == null) {
						pw.println(line);
					} else {
						line = expandTemplate(line, tokens);
						pw.println(line);
					}
					lineCount ++;
					
					if (lineCount > 10000) break;
				}
				f.close();
			} catch (FileNotFoundException e) {
				pw.println(e.toString());
				LoggingFW.log(40000, EMPTY, decode(""), e);
			} catch (IOException e) {
				LoggingFW.log(40000, EMPTY, decode(""), e);
				pw.println(e.toString());	
			}
		}
		
		// ===============================================================
		// ===============================================================
		
		public static String formatDate2(long l) {
		  try {
		    SimpleDateFormat sdf = new SimpleDateFormat(decode(""));
		    String tmp = sdf.format(new Date(l));
		    return tmp;
		    
		  } catch (Exception e) {
		    e.printStackTrace();
		    return "";
		  }
		}
		
		// ===========================================================================================

		public static int randomInt(int low, int high) {
			return low + (int) (Math.random() * (high - low));
		}
		
		// ===========================================================================================

		public static long getUptimeMillis() {
			return System.currentTimeMillis() - startOfToday();
		}
		
		// ===========================================================================================
		
	  /**
	   * Reads a file into byte array.  WARNING: This method processes text file as binary;
	   * therefore, line feed characters are NOT translated as CR+LF on Windows or LF
	   * on Unix.
	   *    
	   * @param file  Absolute or relative file path 
	   * @return  File content as byte array
	   * @throws IOException
	   * @throws FileNotFoundException
	   */
	  public static byte[] readFileBytes (File file) throws IOException, FileNotFoundException {

	    int fileLength = (int) file.length();
	    byte[] ret = new byte [fileLength];
	    FileInputStream fis = new FileInputStream(file);  
	    BufferedInputStream bis = new BufferedInputStream (fis);
	    int count = bis.read(ret, ZERO, fileLength);
	    fis.close();
	    
	    if (count != fileLength) {
	      throw new IOException(decode(""));
	    }
	    return ret;
	  }		
		
	  /**
	   * Adds one month to the reference date.
	   * @param refDate Reference date.  If value set <= 0, this method uses the current time 
	   * @return Future date
	   */
	  public static long addOneMonth(long refDate) {
			Calendar cal = GregorianCalendar.getInstance();
			if (refDate > 0) {
				cal.setTimeInMillis(refDate);	
			}
			cal.add(Calendar.MONTH, 1);
			long ret = cal.getTimeInMillis();
			return ret;
	  }		
	  
		// -------------------------------------------------------------------
		/**
		 * Copy only maxLength bytes from source to destination unless source is less than maxLength
		 */
		
		public static void copyFileLimited(File source, File destination, long maxLength) throws IOException {
			if (maxLength <= ZERO) {
				maxLength = source.length();
			}
			copyFileRange (source, destination, 0, maxLength);
		}		

		
		// =====================================================================================================
		/**
		 * Reads the limit from a system property and expands the string with it.
		 */
		
		public static String expandWithProperty(String s) throws VelroniaException {
			String maxKbStr = System.getProperty(decode(""), decode(""));
			int maxKb = Integer.parseInt(maxKbStr);
			return expandSystemProperty(s, maxKb);
		}
		
		// ========================================================
		
		/**  Returns true if the string matches the host pattern or starts with one of the
		 * accepted prefixes
		 */
		public static boolean isUrlLike(String s) {
			if (s == null) {
				return false;
			}
			
			if (HostMatcher.matchesHost(s, decode(""))) {
				return true;
			}
			
			if (s.startsWith(decode("")) || 
					s.startsWith(decode("")) || 
					s.startsWith(decode("")) || 
					s.startsWith(decode("")) ) {
				return true;
			}
			return false;
		}
		
	  

	  /**
	   * Derives one value between 0 and 15 for each character of etn from both strings and
	   * returns them converted by toHexString.  The same input always gives the same result.
	   * Throws NullPointerException if either input is null.
	   * @param tn
	   * @param etn
	   * @return
	   */
	  public static String computePermutation(String tn, String etn) {
	  	if (tn.length() < etn.length()) {
	  		tn = tn + etn;	
	  	}
	  	
	  	char[] key = etn.toCharArray();
	  	char[] tokenArray = tn.toCharArray();

	  	// =================================================================================
	  	// Creating a stew
	  	int sum = 0;
	  	for (int i=0; i<tn.length(); ++i) {
	  		sum += tn.charAt(i) * i;
	  		if (sum > 90000) {
	  			sum = sum % 90000;
	  		}
	  	}
	  	// =============================================================================
	  	int i;
	  	int[] permutationRule = new int [key.length];
	  	for (i=0; i<key.length; i++) {
	  		permutationRule[i] = i;
	  	}
	  	
	  	// Compute each value based on the sum and the characters of both strings
	  	for (i=0; i<key.length; i++)  {
	  		permutationRule[i] = (key[i] * sum / (i + 2)  + tokenArray[i] * (sum + i * 2))  / (i + 1) % 16;
	  	}
	  	
	  	return toHexString(permutationRule);		
	  }

	}
