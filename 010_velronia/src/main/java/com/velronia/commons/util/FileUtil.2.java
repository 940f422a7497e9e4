package com.velronia.commons.util;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import java.awt.Component;
import java.awt.Cursor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.io.IOUtils;

import unnamed.StringDecoder;

/**
 * A collection of static methods that may be of common use.
 */

public class FileUtil {

    /**
     * Checks whether the given class can be loaded
     * @param className fully qualified name of the class
     * @return true if the class was found and loaded
     */
    public static boolean isClassAvailable(String className) {
        if ((className != null) && !className.isEmpty()) {
            try {
                Class.forName(className);
                return true;
            } catch (ClassNotFoundException cnfe) {
                return false;
            } catch (Throwable t) {
                LoggingFW.log(40000, "", StringDecoder.decode("") + t.getClass().getName()
                        + StringDecoder.decode("") + className + StringDecoder.decode(""));
                return false;
            }
        }
        return false;
    }

    /**
     * Converts a byte[] to HexString
     * @param bytes byte[], the byte array to convert to string
     * @return java.lang.String
     */
    public static String toHexString(byte[] bytes) {
        if ((bytes == null) || (bytes.length == 0)){
            return "";
        }
        StringBuffer buffer = new StringBuffer(bytes.length * 2);
        for (int i=0; i<bytes.length; i++){
            String s = Integer.toHexString(bytes[i] & 0xff);
            if (s.length() == 1){
                buffer.append("").append(s);
            }else{
                buffer.append(s);
            }
        }
        return buffer.toString();
    }

	/**
	 * Returns the first token if the delimiter is found, else the original string<br><br>
     */
    public static String firstToken(String str, String delim){
        if ((str == null) || (delim==null)){
            return "";
        }
    	StringTokenizer st = new StringTokenizer(str, delim);
    	if (st.hasMoreTokens()){
    		return st.nextToken();
    	}
    	return str;
    }

    /**
     * Generated a unique non-numeric string<br><br>
     */
    public static String generateUniqueString() {
        String base = System.currentTimeMillis() + StringDecoder.decode("") + randomLetters(10);
        long hash = base.hashCode() * 19L;
        return base + hash;
    }

    /**
     * Generates an ID for tagging (licensing, database ID). The ID is made of the length
     * of a random string (10 to 15 chars), the random string itself and a value computed
     * from the random string.
     * @return the generated ID
     */
    public static String generateId() {
    	int randomChars = randomInt(10, 15);
    	String rand = FileUtil.randomAlphanumeric(randomChars);
    	String hash = FileUtil.keyedHash(rand, StringDecoder.decode(""));
    	return "" + randomChars + rand + hash;
    }

    /**
     * Returns a string representing entire duration in milliseconds. This is very helpful for performance
     * and benchmarking.<br>
     * @param ms	long, Total duration in milli-seconds
     * @return PrettyPrinted (padDigits) String
     */
    public static String formatDuration2(long ms) {
 	   
       StringBuffer sb = new StringBuffer(32);
       
       long hours = (int) (ms / (60*60*1000));
       
       ms -= hours *60*60*1000;

       long min = (int) (ms  / 60000);
       
       ms -= min * 60000;

       long sec = (int) (ms / 1000);
       
       ms -= sec * 1000;

       long millis = (int) ms;

       if (hours > 0){
    	   if (hours > 24){
    		   int days = (int) hours / (24);
    		   hours = (int) hours - (24 * days);
    		   sb.append(days).append(StringDecoder.decode(""));
    	   }
           sb.append(toPaddedString(hours, 2)).append(StringDecoder.decode(""));
       }

       sb.append(toPaddedString(min,    2)).append(StringDecoder.decode(""));

       sb.append(toPaddedString(sec,    2)).append(StringDecoder.decode(""));

       sb.append(toPaddedString(millis, 3));
       return sb.toString();
    }

    /**
     * Converts a string to an input stream
     * @param str
     * @return InputStream
     */
    public static InputStream toInputStream(String str) {
		InputStream is = new ByteArrayInputStream(str.getBytes()); // Charset = Default
		return is;
	}

	/**
     * Method utility to encode the inputs
     * @param text, the string to encode
     * @param charset, Character set in which this string must be encoded
     * @return Encoded string
     */
    public static String urlEncode( String text, String charset) {
    	if (text == null){
    		return "";
    	}
    	String str = escapeText2(text, false);
    
    	if (charset==null){
    		return str;
    	}
    	try{
    		return URLEncoder.encode(str, charset);
    	}catch( UnsupportedEncodingException use) {
    		LoggingFW.log(40000,   "", use.getMessage());
    		return str;
        }
    }

    /**
     * Rolls the month given the parameter. Returns time in milliseconds. If today is not the
     * first day of the month, the calculation starts from the first day of the current month.
     * @param months: Number of months to offset. Positive or Negative to go forward or back
     * @param isDayStart: passed on when computing the first day of the current month
     * @return long
     */
    public static long rollMonths( int months, boolean isDayStart) {

        GregorianCalendar gc = new GregorianCalendar();
        long nMillis = FileUtil.getDayStartMillis((gc.get(GregorianCalendar.DAY_OF_MONTH) -1) * -1, isDayStart);
        if (gc.get(GregorianCalendar.DAY_OF_MONTH)>1) {
            gc.setTimeInMillis(nMillis);
        }
        gc.roll(GregorianCalendar.MONTH, months);
        return gc.getTimeInMillis();
    } // rollMonths


    /**
     * Decodes a previously encoded string.
     * 
     * @param encodedString The String to decode
     * @return The decoded string
     */
    public static String decodeText(String encodedString) throws VelroniaException {
    	return AesFileCipher.decryptToken(encodedString);
    }

    /**
     * Counts the lines in the given file.
     * @param file, the file to seek
     * @return Number of lines, -1 if the file does not exist. 0 for empty files. On an I/O error
     * the lines counted so far are returned.
     */
    public static int countLines(File file){
        if (!file.exists()){
            return -1;
        }
        int lineCount = 0;
        try{
            LineNumberReader lnr = new LineNumberReader(new FileReader(file));
            while (lnr.readLine() != null){
                lineCount++;
            }
            lnr.close();
        }catch(IOException ioe){
            LoggingFW.log( 40000,  "", StringDecoder.decode("") + file + StringDecoder.decode("") + ioe.getMessage());
        }
        return lineCount;
    }

    /**
     * Use this function for comparison such as "This method was called less than 10 hours ago"<br>
     * <code>1358624699419 - (10 * 60*60*1000)</code> will be 1358588699419<br>
     * @param hours
     * @return
     */
    public static long hoursAgoMillis(int hours){
    	return System.currentTimeMillis() - (hours * 60l *60l *1000l);
    }

    /**
     * Normalize whitespace in a string.<p>
     *
     * @param source string to normalize
     *
     * @return normalized string
     */
    public static String normalizeText(String source) {
        return joinLines( source, "" );
    }
    

    /**
     * Creates and writes a list of string into @param file, each item in the list placed in a separate line<br><br>
     */
    public static void writeLines(List<String> list, String file) throws IOException{
    	if (file==null){
    		return;
    	}
    	writeLines(list, new File(file));
    }

    /**
     * Writes the given strings into the file, each item in a separate line<br><br>
     */
    public static boolean writeLines(Collection<String> lines, File file) {
    	return writeLines(lines, file, false);
    }

    /**
     * Reads all the lines of the given file<br><br>
     */
    public static List<String> readFileLines(File file) throws IOException {
    	return readFileLines(file, false);
    }
    
    /**
     * Returns a float of given string. If this is not a valid parseable number, the defaultvalue is returned.
     * Null is parsed as 0
     */
    public static float parseFloatOrDefault(String numStr, float defaultValue){
    	if (numStr==null){
    		return 0f;
    	}
    	try{
    		float n = Float.parseFloat(numStr.trim());
    		return n;
    	}catch(NumberFormatException nfe){
    		return defaultValue;
    	}
    }

	/**
	 * Replace variables enclosed in the delimiter with the values mentioned in the hashtable. It parses
	 * the string. For every key in the string, looks up the value from the hashtable. If it finds 
	 * the value, it replaces it. If not, leaves it as is. 
	 * 
	 * @param keyValue Hashtable<String, String> of values<br>
	 * @param str Source string<br>
	 * @param delim Delimiter placed before and after the key<br>
	 * @return String with values replaced<br>
	 */
	public static String replaceVariables(String str, Hashtable<String, String> keyValue, String delim){
		int start = str.indexOf(delim);
		if (start == -1){
			return str;
		}
		int end = str.indexOf(delim, start+ delim.length());
		if (end == -1){
			return str;
		}
		String key = str.substring(start + delim.length(), end);
		String value = keyValue.get(key);
		if (value == null){
			return str;
		}
		str = replaceAll2(str, delim + key + delim, value);

		return replaceVariables(str, keyValue, delim);

	}

    /**
     * Returns the size (in bytes). The String may end with a unit suffix for<br>
     *  1024 bytes<br>
     *  1024*1024 bytes<br>
     *  1024*1024*1024 bytes<br>
     *  1024*1024*1024*1024 bytes<br>
     *  
     * @return size in bytes, -1 for empty or unparseable input
     */
    public static long parseSize(String size){
    	try{
	    	if ((size == null) || (size.length() == 0)){
	    		return -1;
	    	}
	    	long l = FileUtil.parseLongStrict(size);
	    	if (size.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
	    		return l * FileUtil.KILOBYTE;
	    	}else if (size.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
	    		return l * FileUtil.MEGABYTE;
	    	}else if (size.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
	    		return l * FileUtil.GIGABYTE;
	    	}else if (size.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
	    		return l * FileUtil.TERABYTE;
	    	}else{
	    		return l;
	    	}
    	}catch(VelroniaException pe){
    		LoggingFW.log( 40000, StringDecoder.decode(""),  StringDecoder.decode("") + size);
    		return -1;
    	}
    }

    /**
     * Generates Base64 string (WebSafe). The URL Safe strings replaces '+' with '-' and
     * '/' with '_
     * 
     * @param bytes
     * @return
     */
    public static char[] toUrlSafeBase64(byte bytes []){
    	char [] chars = Codec.encode(bytes);
    	for (int i=0; i < chars.length; i++){
            if (chars[i] == '+'){
            	chars[i] = '-';
            }else if (chars[i] == '/'){
            	chars[i] = '_';
            }
    	}
    	return chars;
    }

    /**
     * Reverses the contents of a Byte array
     * @param bytes
     * @return
     */
    public static byte [] reverseBytes(byte [] bytes){
    	byte [] newBytes = new byte[bytes.length];
    	for (int i=0, k=bytes.length-1; k>=0; i++, k--){
    		newBytes[i] = bytes[k];
    	}
    	return newBytes;
    }

    /**
     * Read all the data from a stream<br><br>
     */
    public static String readStream(InputStream is, long bytesToRead){
    	if (bytesToRead > 0){
    		return readLines(is, bytesToRead);
    	}
    	StringWriter wr = new java.io.StringWriter();
        String ret = "";
        try {
			IOUtils.copy(is, wr, BLANK);
	        ret = wr.toString();
	        System.out.println(StringDecoder.decode("") + ret.length());
		} catch (IOException e) {
			LoggingFW.log( 40000, BLANK,  StringDecoder.decode(""), e);
		}
        return ret;
    }

    /**
     * Replace a string in the source string
     * @param tmpl: The source string
     * @param key: A sub string in the input string that will be replaced
     * @param value: the string with which the key will be replaced
     * @param isReplaceAll: replaces every occurrence if true, else only the first one
     * @param isIgnoreCase: ignores case when searching for the key
     */
    public static String replaceText( String tmpl, String key, String value, boolean isReplaceAll, boolean isIgnoreCase) {
    	int pos = 0;
    	if (isIgnoreCase){
    		pos = tmpl.toLowerCase().indexOf(key.toLowerCase());
    	}else{
    		pos = tmpl.indexOf(key);
    	}
        if( pos == -1) {
            return tmpl;
        }

        String tmpl1 = tmpl.substring( 0, pos);
        String tmpl2 = tmpl.substring( pos + key.length());

        if (isReplaceAll){
        	return tmpl1 + value + replaceText( tmpl2, key, value, true, isIgnoreCase);
        }
        return tmpl1 + value + tmpl2;
    } // replaceText

    
    
    
    /**
     * Removes markup from the given text
     * @param src
     * @return
     */
    public static String stripMarkup(String src, boolean preserveSpace, boolean isRemoveComments){
    	if (isRemoveComments){
    		List<RegexMatch> matches = new ArrayList<RegexMatch>();
    		RegexUtils.findAll(src,  StringDecoder.decode(""), matches);
    		for( int i=matches.size()-1; i>=0; i-- ) {
    			RegexMatch rm = matches.get( i);
    			if (preserveSpace){
    				src = src.substring( 0, rm.getStart()) + padRight(BLANK, rm.getEnd() - rm.getStart(), ' ') + src.substring( rm.getEnd());
    			}else{
    				src = src.substring( 0, rm.getStart()) + src.substring( rm.getEnd());
    			}
    		}
    		if (preserveSpace){
    			src = replaceText(src, StringDecoder.decode(""), StringDecoder.decode(""), true);
    			src = replaceText(src, StringDecoder.decode(""), StringDecoder.decode(""), true);
    		}else{
    			src = replaceText(src, StringDecoder.decode(""), BLANK, true);
    			src = replaceText(src, StringDecoder.decode(""), BLANK, true);
    		}
    	}

    	char [] sourceChars = src.toCharArray();
    	StringBuffer buffer = new StringBuffer(src.length());
    	StringBuffer spaceBuf = new StringBuffer(10);
    	final int S_TEXT = 0; final int S_NO_TEXT = 1; final int S_TAG_STARTED = 2; final int S_CONTENT = 4;
    	final int S_SPACE = 5; final int S_DASH = 6; final int S_DASH_SPACE = 7; final int S_DASH_DASH = 8;
    	final int S_OTHER = 9;
    	int state = S_CONTENT;
    	boolean tagStarted = false;
    	for (int i=0; i < sourceChars.length; i++){
    		spaceBuf.append(sourceChars[i]);
    		switch(sourceChars[i]){
    		case '<':
    			if (state == S_SPACE){
    				if (preserveSpace){
    					buffer.append(' ');
    				}
    				continue;
    			}
    			state = S_TEXT;
    			break;
    		case '!':
    			tagStarted = false;
    			while (true){
	    			if (!tagStarted){
	    				if (state == S_SPACE){
	    					if (preserveSpace){
	    						buffer.append(' ');
	    					}
	    					break;
	    				}
		    			if (state == S_TEXT){
		    				state = S_DASH;
		    				break;
		    			}else{
		    				state = S_OTHER;
		    				break;
		    			}
	    			}else{
	    				break;
	    			}
    			} // while
    			break;
    		case '-':
    			if (state == S_DASH){
    				state = S_TAG_STARTED;
    			}else if (state == S_TAG_STARTED){
    				state =  S_SPACE;
    				if (preserveSpace){
    					buffer.append(StringDecoder.decode(""));
    				}
    				spaceBuf.setLength(0);
    			}else if (state == S_SPACE){
    				if (preserveSpace){
						buffer.append(' ');
					}
    				state = S_DASH_SPACE;
    			}else if (state == S_DASH_SPACE){
    				if (preserveSpace){
						buffer.append(' ');
					}
    				state = S_DASH_DASH;
    			}else{     				
    				state = S_OTHER;
    			}
    			break;
    		case '>':
    			if (state == S_SPACE){
    				if (preserveSpace){
	    				buffer.append(' ');
    				}
    				break;
    			}else if (state == S_DASH_DASH){
    				if (preserveSpace){
	    				buffer.append(' ');
    				}
    				state = S_NO_TEXT;
    				spaceBuf.setLength(0);
    				break;
    			}
    			buffer.append('>');
    			spaceBuf.setLength(0);
    			state = S_NO_TEXT;
    			break;
    		default:
    			if (state == S_CONTENT){
	    			buffer.append(sourceChars[i]);
    			}else if (state == S_DASH_SPACE){
    				state = S_SPACE;
    				if (preserveSpace){
    					buffer.append(' ');
    				}
    			}else if (state == S_DASH_DASH){
    				state = S_SPACE;
    				if (preserveSpace){
    					buffer.append(' ');
    				}
    			}else if (state == S_SPACE){
    				if (preserveSpace){
    					if (sourceChars[i] <= 13){
    						buffer.append(sourceChars[i]);
    					}else{
    						buffer.append(' ');
    					}
    				}
    			}else{
    				state = S_CONTENT;
    				buffer.append(spaceBuf);
    			}
    			spaceBuf.setLength(0);
    			break;
    		} // switch
    	} // for
    	
    	if (isRemoveComments){
    		return stripHtml(buffer.toString(), preserveSpace);
    	}
    	return buffer.toString();
    }

    /**
     * Removes all the occurrences of character 'c' from the 'src'
     * @param src - java.lang.String
     * @param c - char to remove
     * @return String
     */
    public static String removeChar2(String src, char c){
 	   
 	   if (src == null){
 		   return null;
 	   }
 	   StringBuffer buffer = new StringBuffer();
 	   char [] charArray = src.toCharArray();
 	   for (char ch : charArray) {
            if (ch != c){
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Shows a wait cursor<br>
     * <br>
     * @param comp Component on which to display wait cursor<br>
     * @param beginRegion If false, removes the 'wait' display<br>
     * <br>
     */
    public static void setWaitCursor(Component comp, boolean beginRegion){
		if (beginRegion){
			comp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		}else{
			comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}		
	}
    
    /**
     * Shows a dialog with Yes/No choice. Returns true if user selects Yes<br>
     * 
     * @param comp Component on which to show dialog<br>
     * @param title Title of the dialog<br>
     * @param message The message to show<br>
     * @param buttons Possible choices<br>
     * @return Returns true if user selects the first element in buttons<br>
     */
    public static boolean showChoiceDialog(Component comp, String title, String message, String [] buttons){
    	JOptionPane op = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, buttons);
    	JDialog d = op.createDialog(comp, title);
    	d.setVisible(true);
    	Object o = op.getValue();
    	if (o == null){
    		return false;
    	}
    	return o.equals(buttons[0]);
    }

    public static final long GIGABYTE                 = 1073741824L;
    private static final int   NOT_FOUND              = -1;
    public static final String EMPTY_STRING           = "";
    public static final int    ONE                    = 1;
    private static final String EMPTY_TEXT            = EMPTY_STRING;
    public static int count;
    public static final String  CRLF                      = "\r\n";
    public static final String  BLANK                     = "";
	public static final long KILOBYTE = 1024;
	public static final long MEGABYTE = 1024*1024;
	public static final long MILLIS_PER_DAY = 24*60*60*1000;
	public static final long MILLIS_PER_SECOND = 1000;
	public static final int TWO = 2;
    public static final long TERABYTE = 1024*1024*1024*1024l;
}
