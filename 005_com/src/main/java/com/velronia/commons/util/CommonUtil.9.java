package com.velronia.commons.util;
import com.velronia.commons.callbacks.FileAcceptor;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JOptionPane;
import unnamed.StringDecoder;

/**
 * Collection of commonly used routines
 */
public class CommonUtil
{
	public final static String  SEPARATOR;

	private static final String LOGGER_NAME      = "com.velronia.util.TGlob";

	private static String cachedValue;


	/*
	 * These are common numbers and constants used in parsing and comparisons
	 */
	public final static int ZERO                         = 0;
	public final static int ONE                          = 1;
	public final static int TWO                          = 2;
	public final static long  BYTES_PER_KB               = 1024;
	public final static long  BYTES_PER_MB               = BYTES_PER_KB * 1024L;
	public final static long  BYTES_PER_GB               = BYTES_PER_MB * 1024L;
	public static final long MILLIS_PER_HOUR             = 1000 * 60 * 60;
	public static final long MILLIS_PER_MINUTE             = 1000 * 60;



	public final static String USER_AGENT            = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36 Edg/111.0.1661.41";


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
		return Base64Decoder.decodeBase64( c );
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

}
