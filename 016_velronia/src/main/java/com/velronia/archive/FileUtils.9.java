package com.velronia.archive;


import com.velronia.commons.util.logging.LoggingFW;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import com.velronia.archive.exception.AppException;

import unnamed.StringDecoder;

public class FileUtils {
	
	/** System dependent line separator character */
	public static final String LINE_SEPARATOR = System.getProperty(StringDecoder.decode(""));
	
	public static int counter = 0;
	
	private static final String PLACEHOLDER = "";
	public static final long MEGABYTE = 1024L * 1024L;
	public static final long TEN_MINUTES_MILLIS = 10 * 60 * 1000;
	public static final String BLANK = "";
	public static final int ONE = 1;

	/**
	 * Generates random letters
	 * @param length - number of letters requested
	 * @return
	 */
	public static String randomLetters( final int length ) {

		if ( length < 1) return "";

		final int null_array_defined_below = 26*2;
		final char [] array = new char[null_array_defined_below];

		int offset = 0;
		final StringBuffer buff = new StringBuffer( length );
		for( char x='A' ; x <= 'z'; x++ ) {
			if ( (x > '@' && x < '[') || (x > '`')  ) {
				array[offset++] = x;
			}
		}	
		offset = 0;
		while( offset < length ) {
			final int rand = randomInRange( 0, array.length - 1 );
			buff.append( array[rand] );
			offset++;
		}

		return buff.toString();
	}		

	public static boolean fileMatches( final File file, final String contents ) {
		return writeStringToFile( file, contents, null );
	}

	/**
	 * Return a fixed length string filled left to right with charPad.
	 *
	 * @param data
	 * @param len
	 * @param charPad
	 * @return
	 */
	public static String padString(String data, int len, char charPad) {
		if (data == null) {
			data = "";
		}

		if (data.length() >= len) {
			return data;
		}

		char[] temp = new char[len];

		for (int j = 0; j < len; j++) {
			if (j < data.length()) {
				temp[j] = data.charAt(j);
			} else {
				temp[j] = charPad;
			}
		}
		String buffer = new String(temp);
		return buffer;
	}

	/**
	 * Write the provided InputStream to the provided OutputStream, while
	 * reporting intermediate statistics to a progress listener.
	 * @param in
	 * @param out
	 * @param monitor
	 * @return the number of bytes written
	 * @throws IOException
	 */
	public static long copyStream(InputStream in, OutputStream out, com.velronia.archive.progress.ProgressListener2 monitor) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		long progress = 0;
		if ((read = in.read(buffer)) > 0) {
			progress += read;
		}
		long i = 0;
		while (read != -1) {
			out.write(buffer, 0, read);
			if ((read = in.read(buffer)) > 0) {
				progress += read;
			}
			i++;
			if (monitor != null && i % 100 == 0) {
				// notify after every 100 reads
				monitor.reportProgress(-1L, progress);
			}
		}
		return progress;
	}

	/**
	 * Return a time that is numberOfDaysInFuture into the future (in milliseconds)
	 * @param numberOfDaysInFuture - +ve to move into the future, -ve to move into the past
	 * @return
	 */
	public static long futureTimeMillis(int numberOfDaysInFuture) {
		long millis = System.currentTimeMillis();
		long daysInMillis = 86400000L * numberOfDaysInFuture;
		return millis + daysInMillis;
	}

	/** Escape special characters, replace every second space of a run, and tidy the result with a pattern. */
	public static String escapeHtml(String str) {

		final StringBuilder x = new StringBuilder();

		boolean previousCharacterWasSpace = false;
		for (char c : str.toCharArray()) {
			if (c == ' ') {
				if (previousCharacterWasSpace) {
					x.append(StringDecoder.decode(""));
					previousCharacterWasSpace = false;
					continue;
				}
				previousCharacterWasSpace = true;
			} else {
				previousCharacterWasSpace = false;
			}

			switch (c) {
			case '<':
				x.append(StringDecoder.decode(""));
				break;
			case '>':
				x.append(StringDecoder.decode(""));
				break;
			case '&':
				x.append(StringDecoder.decode(""));
				break;
			case '"':
				x.append(StringDecoder.decode(""));
				break;             
			case '\t':
				x.append(StringDecoder.decode(""));
				break;
			case '\n':
				x.append(StringDecoder.decode(""));
				break;
			default:
				x.append(c);
			}
		}

		String result = x.toString();

		final String pattern = StringDecoder.decode("");
		final Pattern compiledPattern = Pattern.compile(pattern);
		final Matcher matcher = compiledPattern.matcher(result);
		result = matcher.replaceAll(StringDecoder.decode(""));
		return result;
	}

	/**
	 * Return a string date, given a valid epoch milliseconds value.
	 * @param in - milliseconds value since January 1, 1970
	 * @return
	 */
	public static String formatDate5( final long in ) {
		final String pattern = StringDecoder.decode("");
		final SimpleDateFormat df = new SimpleDateFormat( pattern );
		return df.format( new java.util.Date(in) );
	}

	/**
	 * Return a name for the provided cache file, this name will be used as the file name in the
	 * cache.
	 *
	 * Add the file name, the hashCode of its path and, if requested, a hash of the path to ensure
	 * that different filenames won't have conflicts in the cache.
	 * @param base
	 * @param maxFileNameSize
	 * @param ext
	 * @return
	 */
	public static String buildCacheFileName( final File base, final boolean maxFileNameSize, final String ext ) {
		final int hashCode = base.getAbsolutePath().hashCode();
		String hex = HashUtils.toHex( HashUtils.computeHash( base.getAbsolutePath() ) );
		if ( maxFileNameSize ) {
			return base.getName() + "" + hashCode + "" + hex + ext;
		} else {
			return base.getName() + "" + hashCode + ext;
		}
	}

	/**
	 * Collapse each run of blank lines into a single blank line. Use String.trim() as this
	 * includes line breaks as well.
	 * 
	 * @param text - to scrub
	 * @return - the text with its lines joined by LINE_SEPARATOR
	 */
	public static String collapseBlankLines( final String text ) {

		if ( text == null ) return null;		

		// scrub the input
		final StringBuffer out_buff = new StringBuffer();
		LineNumberReader u = new LineNumberReader( new StringReader( text ) );

		try{ 
			String line;
			int count_blanks = 0;
			while( ( line = u.readLine()) != null ){		
				if ( line.trim().isEmpty() ) {
					if ( count_blanks == 0 ) {
						out_buff.append(  LINE_SEPARATOR );
						count_blanks = 1;
					}
					continue;
				} else {
					count_blanks = 0; 
					// non-blank line
					out_buff.append( line ).append( LINE_SEPARATOR );
				}
			}
		} catch( IOException ioe ) {
			// keep what was read so far
		}
		String x = out_buff.toString();
		x = x.trim();
		return x;
	}

	/** 
	 * Parse the provided date, and if fails, then uses the default date
	 * @param parse
	 * @param defaultDate
	 * @return
	 */
	public static long parseDateOrDefault( final String parse, final long defaultDate ) {
		SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
		try {
			java.util.Date date = sdf.parse(parse);
			return date.getTime();
		} catch (ParseException e) {
			return defaultDate;
		}
	}

	/**
	 * Return one line per entry of a twelve entry table, marking the entry whose first two
	 * characters match the two digit number parsed from the input.
	 * 
	 * @param dayInput
	 * @return
	 */
	public static String buildStatusReport(String dayInput) {

		StringBuffer out = new StringBuffer();
		List<String> TABLE = new ArrayList<String>();
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		
		if (dayInput == null) {
			dayInput = StringDecoder.decode("");
		}
		String dayInput2 = dayInput;
		try {
			dayInput2 = padLeft(parseLeadingInt(dayInput) + "", 2, '0');
		} catch (com.velronia.archive.exception.AppException ae) {
			LoggingFW.log(30000, "", StringDecoder.decode("") + dayInput);
		}

		for (String line : TABLE) {
			String checked = "";
			if (line.substring(0, 2).equalsIgnoreCase(dayInput2)) {
				checked = StringDecoder.decode("");
			}
			out.append(StringDecoder.decode("") + line.substring(0, 2) + "" + checked + StringDecoder.decode("") + line
					+ StringDecoder.decode("") + "\r\n");
		}
		return out.toString();
	}

	public static String freeMemoryMb() {
		long free_memory_in_mb = Runtime.getRuntime().freeMemory() / 1000L / 1024L;
		return free_memory_in_mb + StringDecoder.decode("");
	}

	public static void loadLinesInto(List<String> lines, String toFileName) throws IOException {
		if (toFileName == null) return;
		File out_file = new File( toFileName );
		writeLines(lines, out_file);
	}

	/** 
	 * Read the provided text, up to maxSize, and put it into a string.
	 * @param in
	 * @param maxSize
	 * @return
	 */
	public static String readTextLimited( final java.io.InputStream in, final long maxSize ) {

		StringBuffer ds = new StringBuffer();

		final java.io.BufferedReader br = new java.io.BufferedReader( new java.io.InputStreamReader(in));
		boolean firstLine = true;
		while (true) {
			String lineOfText = null;
			try {
				lineOfText = br.readLine();
					if ( lineOfText == null ) break;
			} catch( java.io.IOException ioe ) {
				final String error = StringDecoder.decode("") + ioe.getMessage();
				LoggingFW.log( 10000, "", error );
				break;						
			}

			if ( firstLine ) {
				ds.append( lineOfText );
				firstLine = false;
			} else {
				ds.append( LINE_SEPARATOR + lineOfText );
			}

			if (  maxSize > 0 && ds.toString().length() > maxSize ) {
				break;
			}
		}	
		return ds.toString();
	}
	
	public static byte[] fetchUrlBytes( final String url_str, final StringBuffer contentType ) throws com.velronia.archive.exception.AppException {
		
		InputStream inputStream = null;
		try {
			URL url = new URL( url_str );
			URLConnection urlConnection = url.openConnection(); 
			
			final String userAgent = System.getProperty( "", "" );
			if (userAgent.length() > 0) {
				urlConnection.setRequestProperty(StringDecoder.decode(""), userAgent);
			}

			if ( contentType != null ) contentType.append( urlConnection.getContentType() == null ? "" : urlConnection.getContentType() );
			inputStream = urlConnection.getInputStream();
		    ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];			
					
			int i = 0;
			while ((i = inputStream.read(bytes, 0, 1024)) != -1) {
			    bo.write(bytes, 0, i);
			}
			return bo.toByteArray();
		} catch ( java.io.FileNotFoundException ffnf ) {
			throw new com.velronia.archive.exception.AppException( StringDecoder.decode("") + ffnf.getMessage() );
		} catch ( java.net.UnknownHostException uhe ) {
			throw new com.velronia.archive.exception.AppException( StringDecoder.decode("") + uhe.getMessage() );
		} catch ( java.io.IOException ioe ) {	
			throw new com.velronia.archive.exception.AppException( ioe.getMessage() );
		}
	}

	/**
	 * List all the files in the provided directory, sorted
	 * @param dir
	 * @return
	 */
	public static List<FileEntry> listFilesSorted(String dir, FilenameFilter fileFilter, final int size, final boolean sort ) {
		final List<FileEntry> entries = new ArrayList<FileEntry>();
		final File root = new File( dir );
		File [] files = null;
		if (fileFilter == null) {
			files = root.listFiles();
		} else {		
			files = root.listFiles(fileFilter);
		}
		for (File file : files) {
			entries.add( new FileEntry( file, size, sort ) );
		}
		Collections.sort( entries );
		return entries;
	}

	public static boolean writeBytes( final File file, final byte[] data ) {
		return writeBytes( file, data, false );
	}

	/**
	 * Write the given data to a file
	 * @param outFile
	 * @param data
	 * @return
	 */
	public static boolean writeBytes( final String outFile, final byte [] data ) {
		return writeBytes( new File(outFile), data );
	}

	/** Reverse bytes in the provided byte array */
	public static byte[] reverseBytes( final byte [] data ) {
		byte [] reversed = new byte[data.length];
		int h = 0;
		for (int i = data.length - 1; i>=0; i-- ) {
			reversed[ h++ ] = data[ i ];
		}
		return reversed;
	}	

	/** Compress if specified by flag */
	public static byte[] serialize(boolean compress, Object obj) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzos = null;
			ObjectOutputStream os = null;
			if (compress) {
				gzos = new GZIPOutputStream(out);
				os = new ObjectOutputStream(gzos);
			} else {
				os = new ObjectOutputStream(out);
			}
	 
			os.writeObject(obj);
	 
			os.flush();
			if (compress) {			
				gzos.finish();
			}
			out.close();
			return out.toByteArray();
	}

	/** Resolve the host name and tell whether it is an IPv6 address */
	public static boolean isIpv6Address(String hostName) {
		try {
			if ( hostName == null || hostName.length() == 0 ) return false;
			if ( InetAddress.getByName(hostName) instanceof Inet6Address ) {
				return true;
			}
			return false;	
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Format the given percentage value with two fraction digits.
	 * @param size
	 * @return
	 */
	public static String formatPercent( final double size ) {
		java.text.NumberFormat nf = java.text.NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		final double value = size / 100;
		return nf.format( value );
	}

	/**
	 * Replace each character found in the pair table with its partner.
	 */
	public static String swapPairedChars( final String original)  {

		char [][] extendible = {};

		// holds result of substitution
		char [] copy = original.toCharArray();

		for( int out = 0; out < original.length(); out++ ) {
			for( int in = 0; in < extendible.length; in++ ) {
				if ( copy[out] == extendible[in][0] ) {
					copy[out] = extendible[in][1];
					break;
				} else if ( copy[out] == extendible[in][1] ) {
					copy[out] = extendible[in][0];
					break;
				}
			}
		}
		String newStr = String.copyValueOf(copy);
		return newStr;
	}

	public static byte [] hexToBytes( final String hex_encoded ) { 
		byte[] bytes = new byte[hex_encoded.length() / 2]; 
		for (int i = 0; i < hex_encoded.length(); i+=2)		 { 
			String single_sub_string = hex_encoded.substring( i, i + 2 ); 
			int integer = Integer.parseInt(single_sub_string, 16); 
			bytes[ i / 2] = (byte) integer; 
		} 
		return bytes; 
	}	

	public static String substringBefore( final char whereToCut, final String x ) {		
		if ( x == null ) return null;
		final int loc = x.indexOf( whereToCut );
		if ( loc == -1 ) return x;
		return x.substring( 0, loc );
	}

	/** Given an array of integers, convert it into a string of hex format */
	public static String toHexString( int [] anArray ) {
		StringBuffer out = new StringBuffer( anArray.length );
		int inCurrentIndex = 0;
		while( inCurrentIndex < anArray.length ) {
			out.append( Integer.toHexString( anArray[inCurrentIndex++] ) );
		}
		String rv = out.toString();
		return rv;
	}	

	/**
	 * Given a time in milli seconds, add one year to it, and return the value as milli seconds.
	 * A value that is not positive means the current time.
	 * @param inputTimeMillis
	 * @return
	 */
	public static long addOneYear( final long inputTimeMillis ) {
		java.util.Calendar cred = null;
		if ( inputTimeMillis > 0 ) {
			cred = java.util.GregorianCalendar.getInstance();
			cred.setTimeInMillis( inputTimeMillis );
		} else {
			cred = java.util.GregorianCalendar.getInstance();
		}
		cred.add( Calendar.YEAR, 1 );
		return cred.getTimeInMillis();
	}

	/**
	 * Read the provided file into a list of Strings
	 *
	 * @param fullPath
	 * @return
	 * @throws IOException
	 */
	public static List<String> readFileLines(final String fullPath) throws IOException {

		final File src = new File( fullPath );
		return FileUtils.readLines( src );
	}

	public static int copyFiltered(File srcFile, File destFile, FileFilter filterOnTimeStamp, boolean preserveDate ) throws IOException {
		return FileUtils.copyFilesFiltered( srcFile, destFile, filterOnTimeStamp, preserveDate, -1 );
	}

	/**
	 * Return the Canonical Host Name for the host
	 * @param u
	 * @return
	 */
	public static String getCanonicalHostName2( String u  ) {
		java.net.InetAddress inetUrl = null;
		try {
			if ( u == null ) return "";
			u = u.trim();
			inetUrl = java.net.InetAddress.getByName( u );
			return inetUrl.getCanonicalHostName();
		} catch ( java.net.UnknownHostException unhe ) {			
			return "";
		}
	}



	/**
	 * Fetch a URL using the provided timeout value and User Agent, and extract the HTTP response
	 * headers (if specified).
	 * 
	 * @param srcUrl
	 * @param timeout
	 * @param UserAgent
	 * @param headers
	 * @return
	 * @throws AppException
	 */
	public static String fetchUrlText( final String srcUrl, final int timeout, final String UserAgent, java.util.Map<String, java.util.List<String>> headers ) throws com.velronia.archive.exception.AppException {

		String output = null;

		output = new com.velronia.archive.result.util.UrlFetcher( timeout ).fetch( srcUrl, UserAgent, headers );
		if ( output != null ) {
			return output;
		}

		InputStream mUsStream = null;
		try {
			final java.net.URL url = new java.net.URL( srcUrl );
			final java.net.URLConnection mUsConnection = url.openConnection();
			mUsConnection.setConnectTimeout( timeout );			
			
			// read timeout uses the same value as the connection timeout
			mUsConnection.setReadTimeout( timeout );			
			
			if ( UserAgent != null && UserAgent.length() > 0 ) {
				mUsConnection.setRequestProperty( StringDecoder.decode(""), UserAgent );				
			}

			mUsConnection.connect();
			
			mUsStream = mUsConnection.getInputStream();

			if ( headers != null ) {
				final Map<String, List<String>> headers1 = mUsConnection.getHeaderFields();
				if ( headers1 != null ) {
					headers.putAll( headers1 );
				}
			}

			final java.io.BufferedReader u = new java.io.BufferedReader( new  java.io.InputStreamReader( mUsStream ) );
			
			final StringBuffer fromHost = new StringBuffer( 4096 );
			String line;
			while( ( line = u.readLine() ) != null ) {
				fromHost.append( line ).append( LINE_SEPARATOR );
			}
			u.close(); 
			
			mUsStream.close();

			return fromHost.toString();	

		} catch( javax.net.ssl.SSLException e ) {
			throw new AppException( e.getMessage(), 1000001 );
		} catch( java.io.IOException ioe ) {

			if ( ioe instanceof java.io.FileNotFoundException ) {
				throw new com.velronia.archive.exception.AppException( StringDecoder.decode(""), 1000002 );
			} else {
				throw new com.velronia.archive.exception.AppException( ioe.getMessage(), 1000003 );
			}
		}
	}
}
