package com.velronia.commons.util;

import com.velronia.commons.callback.SizeListener;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatcher;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import unnamed.StringDecoder;

public class FileUtils {
	
	public static int	counter;
	public static final String	EMPTY_STRING		= "";
	public static final String	EMPTY_TEXT			= "";
	public static final String	SYSTEM_PROPERTY		= System.getProperty( StringDecoder.decode("") );
	public static final int	TWO								= 2;
	public static final int	ONE								= 1;
	public static final long	MILLIS_PER_MINUTE = 60000L;
	public static final long	BYTES_PER_KB		= 1024L;
	public static final long	MILLIS_PER_SECOND	= 1000L;
	public static final long	MILLIS_PER_DAY		= 86400000L;
	public static final long	MILLIS_PER_HOUR		= 3600000L;
	public static final String	EMPTY_VALUE			= "";
	public static final long	BYTES_PER_GB		= 1073741824L;
	public static final long	BYTES_PER_MB		= 1048576L;

	/**
	 * Posts the parameters as a form to the given URL and returns the response text.
	 *       
	 * @param inURL the URL to post to
	 * @param inParameters the form fields
	 * @param timeout read timeout; ignored when not positive
	 * @return the response, each line followed by a line break
	 * @throws IOException 
	 */
	public static String postForm( String inURL, Map<String, String> inParameters, int timeout ) throws IOException {

			
		URL url = new URL( inURL );

        URLConnection conn = url.openConnection();
        conn.setDoInput( true );
        conn.setDoOutput( true );
        conn.setUseCaches( false );
        conn.setDefaultUseCaches( false );

		//In milliseconds
        if (  timeout > 0 ) {
        	conn.setReadTimeout( timeout );
        }
        
        String propertyValue = System.getProperty( "", "" );
        if( propertyValue.length() > 0 ) {
        	conn.setRequestProperty( StringDecoder.decode(""), propertyValue );
        }
        
        OutputStreamWriter out = FileUtils.writeFormBody( conn, inParameters );
    
		StringBuffer sb = new StringBuffer();
		BufferedReader in = new BufferedReader( new InputStreamReader( conn.getInputStream() ));
		String s;
		while( ( s = in.readLine()) != null) {

			sb.append( s ).append( "\r\n" );
		}
		out.close();
		in.close();

		return sb.toString();
	}

	public static String removeChar3( String inString, char ch ) {

		if ( inString == null ) return null;
		
		StringBuffer sb = new StringBuffer();
		for( char c: inString.toCharArray()) {

			if ( c != ch ) {

				sb.append( c );
			}
		}
		return sb.toString();
	}

	public static String normalizeText( String text ) {

		return processString( text, false );
	}
	
	/**
	 * Convenience method to copy the contents of a file to a OutputStream.
	 * 
	 * @param file
	 * @param out
	 * @throws IOException
	 */
	public static long copyFile( File file, OutputStream out ) throws IOException {
		return copyFile( file, out, (SizeListener) null );
	}

	public static File showFileDialog( Component parent, String title, final String extension, boolean isSave, int defaultIndex ) {
		final String[] extensions;
		if ( extension != null && extension.trim().length() != 0 ) {
		
			extensions = new String[] { extension };
		} else {

			extensions = null;
		}
		return chooseFile( parent, title, extensions, isSave, defaultIndex );
	}

	public static byte[] serializeObject( boolean compressFlag, Object inObject ) throws IOException {

		ObjectOutputStream oout = null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        GZIPOutputStream zout = null;
        if( compressFlag ) {
        	
         	zout = new GZIPOutputStream( data );
        	oout = new ObjectOutputStream( zout );
        } else {
        	
        	oout = new ObjectOutputStream( data );
        }
        oout.writeObject( inObject );
        oout.flush();
        if( compressFlag ) {

        	zout.finish();
        }
        data.close();

        return data.toByteArray();
	}

	private static int[] buildPrefixTable(byte p[]) {
		
		int prefix[] = new int[p.length];
		
		int j;
		int i;
		for(j = 0, i = 1; i < p.length;) {

			while (j > 0 && p[j] != p[i]) {

				j = prefix[j - 1];
			}
			if (p[j] == p[i]) {

				j++;
			}
			prefix[i++] = j;
		}

		return prefix;
	}
	public static String replaceOccurrence(String in, String find, String replace, boolean global, boolean ignoreCaseFlag) {
		
		int index;
		if( ignoreCaseFlag) {
			
			index = in.toLowerCase().indexOf( find.toLowerCase());
		} else {
			
			index = in.indexOf( find );
		}
		if ( index == -1 ) return in;
		
		String before = in.substring( 0, index );
		String after = in.substring( index + find.length());
		if( global ) {
		
			return before + replace + replaceOccurrence(after, find, replace, true, ignoreCaseFlag );
		}
		return before + replace + after;
	}
	
	public static String formatTime( int hour, int minute ) {
				
		if ( hour < 0 || hour > 24 ) return StringDecoder.decode("") + hour;
		if ( minute < 0 || minute > 59 ) return StringDecoder.decode("") + minute;

		String h = FileUtils.padLeft( "" + hour, 2, '0' );
		String m = FileUtils.padLeft( "" + minute, 2, '0' );
		
		String s;
		if ( hour < 13 ) {

			s = h + StringDecoder.decode("") + m + StringDecoder.decode("");
		} else {

			h = FileUtils.padLeft( "" + ( hour -12), 2, '0' );
			s = h + StringDecoder.decode("") + m + StringDecoder.decode("");
		}
		if ( s.startsWith( StringDecoder.decode("")) ) {
			
			return s = StringDecoder.decode("");
			
		} else if ( s.startsWith( StringDecoder.decode("")) ) {
			
			s = StringDecoder.decode("");
		}
		return s;
	}

	public static String joinList2( List<?> inList, String inSeparator ) {

		if ( inList == null ) return "";
		
		StringBuffer b = new StringBuffer();
		for( int index = 0; index < inList.size(); index++) {

			if ( index == 0 ) {
				b.append( inList.get( index).toString());
			} else {
				b.append( inSeparator).append( inList.get( index).toString());
			}
		}
		return b.toString();
	}
	
	public static InputStream toInputStream( String inString, String charSet ) {
		try {
			return new ByteArrayInputStream( inString.getBytes( charSet ));
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}

	public static String recodeString( String inString ) {

		byte[] array = inString.getBytes();
		array = FileUtils.reverseBytes( array );
		
		return new String( array );
	}

	public static int minOf(int a, int b, int c) {
		
		int mi = a;
		if (b < mi) {
			mi = b;
		}
		if (c < mi) {
			mi = c;
		}
		return mi;

	}

	/**
	 * Builds a name from the part of an e-mail address before the '@'. Digits and some symbols are
	 * dropped, separators become spaces and the result is title cased.
	 * 
	 * @param inEmailAddress
	 * @return
	 */
	public static String extractNameFromEmail(String inEmailAddress) {

		if ( inEmailAddress == null || inEmailAddress.trim().length() == 0 ) {
			
			return "";
		}
		
		int index = inEmailAddress.indexOf( '@' );
		if (  index == -1 ) {
			
			return inEmailAddress;
		}

		String s = inEmailAddress.substring( 0, index );
		
		char[] ca = s.toCharArray();
		StringBuffer sb = new StringBuffer( s.length());
		for( int i=0; i < s.length(); i++ ) {
		
			switch( ca[i]) {
			
				case '!' :
				case '\"' :
				case '%' :
				case '\'' :
				case '0' :
				case '1' :
				case '2' :
				case '3' :
				case '4' :
				case '5' :
				case '6' :
				case '7' :
				case '8' :
				case '9' :
				case '<' :
				case '>' :
				case '^' :
				case '~' :
					
					// Dropped
					break;
					
				case ',' :
				case '-' :
				case '.' :
				case ':' :
				case ';' :
				case '_' :
					
					sb.append( ' ' );
					break;

				default :
					
					sb.append( ca[i] );
					break;
			}
		}
		
		return FileUtils.toTitleCase( sb.toString() );
	}
	
	/**
	 * Builds one line for every entry of a fixed list, marking the entry whose first two characters
	 * match the given value.
	 * 
	 * @param inMonth the value to mark. Null is allowed
	 */
	public static String buildMonthReport( String inMonth ) {
		
		StringBuffer reportBuffer = new StringBuffer();

		List<String> list = new ArrayList<String>();
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );

		if ( inMonth == null ) {
			inMonth = StringDecoder.decode("");
		}

		try {

			inMonth = FileUtils.padLeft( "" + FileUtils.parseIntStrict( inMonth ), 2, '0' );
		} catch ( VelroniaException e ) {
			
			LoggingFW.log( 30000, "", StringDecoder.decode("") + inMonth );
		}
		
		Iterator iterator = list.iterator();
		while( iterator.hasNext()) {
			
			String optionValue = (String)iterator.next();
			String selected = "";
			if( optionValue.substring( 0, TWO ).equalsIgnoreCase( inMonth )) {
				
				selected = StringDecoder.decode("");
			}
			reportBuffer.append( StringDecoder.decode("")).append( optionValue.substring( 0, TWO )).append( "" ).append( selected ).
			append( StringDecoder.decode("")).append( optionValue ).append( StringDecoder.decode("")).append( "\r\n" );
		}
		return reportBuffer.toString();
	}

	public static String lastToken( String inString ) {
		
		if ( inString == null ) return null;
		
		String[] sa = splitPath( inString );
		if ( sa == null ) return null; 
		if ( sa.length == 0 ) return "";
		
		return sa[ sa.length -1 ];
	}

	public static String formatDate( long inTime ) {
		
		try {

			DateFormat dateFormat;
			dateFormat = DateFormat.getDateInstance( DateFormat.SHORT );
			String s = dateFormat.format(  new Date( inTime ));

			return s;
		} catch ( Exception e ) {
			
			e.printStackTrace();
		}
		return "";
	}
	
	public static OutputStreamWriter writeFormBody( URLConnection inConnection, Map<String, String> inParameters ) throws IOException {
		
		inConnection.setRequestProperty("", StringDecoder.decode(""));
		  
		Set<String> set = inParameters.keySet();
		Iterator<String> iterator = set.iterator();
		StringBuffer data = new StringBuffer();

		while ( iterator.hasNext()) {
			
		    String key = (String)iterator.next();
		    String value = (String)inParameters.get( key );
		    if( data.length() > 0 ) {
		    	
		    	data.append( StringDecoder.decode(""));
		    }
		    data.append( URLEncoder.encode( key, "" )).append( StringDecoder.decode("")).append( URLEncoder.encode( value, "" ));
		}

		OutputStreamWriter out = new OutputStreamWriter( inConnection.getOutputStream());
		out.write( data.toString());
		out.flush();

		return out;
	}

	public static String replaceAll2( String inString, String inFind, String inReplace ) {
		return FileUtils.replaceTokens( inString, inFind, inReplace, true );
	}

	/**
	 * Removes all the text between the begin and end markers built from the given marker, markers
	 * included, or replaces it with spaces while keeping line breaks.
	 */
	public static String removeBetween( String inText, String inMarker, boolean inReplaceWithSpace ) {

		StringBuffer sb = new StringBuffer( inText.length());
		
		char[] ca = inText.toCharArray();
		
		String begin = StringDecoder.decode("") + inMarker + StringDecoder.decode("");
		String end = StringDecoder.decode("") + inMarker + StringDecoder.decode("");

		int i = RegexMatcher.findMarker( inText, begin );
		int j = RegexMatcher.findMarkerFrom( inText, end, i + begin.length());
		if ( i> 0 && j > 0 ) {
			
			if ( inReplaceWithSpace ) {
				
				for( int k = i; k < j + end.length(); k++) {
					
					if ( ca[ k ] > '\r'  ) {
						
						ca[ k ] = ' ';
					}
				}

				sb.append( ca );
				
			} else {
				
				sb.append( inText.substring( 0, i ));
				sb.append( inText.substring( j + end.length() , inText.length()));
			}
		} else {
			
			return inText;
		}	

		//Recursive
 		return FileUtils.removeBetween( sb.toString(), inMarker, inReplaceWithSpace );
	}
	
	/**
	 * Scans the input directory to collect the files that matches the criteria. Sub-directories are
	 * scanned as well.
	 * 
	 * @param inPath
	 * @param inFilter
	 * @param inFileAgeBegin
	 * @param inFileAgeEnd
	 * @param inCollector
	 * @return the size of the collector
	 */
	public static int collectFiles( File inPath, final FilenameFilter inFilter, long inFileAgeBegin, long inFileAgeEnd, List<File> inCollector ) {

		int count = 0;

		if ( inFilter == null ) return count;
		if ( inPath == null || ! inPath.exists()) {
			
			return count;
		}
		
		File[] files;
		if (( files = inPath.listFiles()) == null ) return count;

		for ( File file : files ) {

			if ( file.isFile() && inFilter.accept( file, file.getName())) {

				if ( isModifiedBetween( file, inFileAgeBegin, inFileAgeEnd )) {
					
					inCollector.add( file );
				}
			}

			if ( file.isDirectory()) {
				
				collectFiles( file, inFilter, inFileAgeBegin, inFileAgeEnd, inCollector );
			}
		}
		
		return inCollector.size();
	}

	public static void runInThread( final Component inParent, final boolean inFlag ) {

		Runnable worker = new Runnable() {
			
			public void run(){
				
				setWaitCursor( inParent, inFlag );
			}
		};
		
		Thread thread = new Thread( worker );
		thread.start();
	}
	
	public static String currentTimestamp() {
		
		return formatDateTime2( System.currentTimeMillis() );
	}

	public static String formatNumber( long inNumber ) {
		
		return java.text.NumberFormat.getInstance().format( inNumber );
	}

	public static int getTimeZoneOffset() {
		
		TimeZone tz = TimeZone.getDefault();
		
		return tz.getOffset( GregorianCalendar.getInstance( tz ).getTimeInMillis());
	}
	
	/**
	 * Returns the number of bytes that were read
	 * @param inStream
	 * @param inByteArray
	 */
	public static int readBytes( InputStream inStream, byte[] inByteArray ) {
		
		if ( inByteArray == null || inByteArray.length == 0 )return -1;
		
		BufferedInputStream bis = new BufferedInputStream( inStream );
		try {
			
			return  bis.read( inByteArray, 0, inByteArray.length );

		} catch (IOException e) {
			
			LoggingFW.log( 20000, "", StringDecoder.decode("") + e.getMessage());
		}
		
		return -1;
	}

	/**
	 * Creates a new string by combining the lines of a string, putting the separator between them. 
	 * 	  
	 * @param inString The string whose lines are to be joined
	 * @param inSeparator Use this separator to join the lines
	 * 
	 * @return String A new string whose lines have been joined
	 */
	public static String joinLines( String inString, String inSeparator ) {

		if ( inString == null || inString.length() ==0 ) return "";

		LineNumberReader reader = new LineNumberReader( new StringReader( inString ));

		StringBuffer joinedString = new StringBuffer( inString.length() );
		
		String strLine;
		while( true ) {
			
			try {
				if (( strLine = reader.readLine()) == null ) {
					
					return joinedString.toString();
				}

			} catch ( IOException e ) {
				
				return joinedString.toString();
			}
			
			
			if ( joinedString.length() > 0 && inSeparator != null && inSeparator.length() > 0  ) {
				
				joinedString.append( inSeparator );
			}
			
			joinedString.append( strLine );
		}
	}

	/**
	 * Converts an HTML text segment to plain text: the text between '<' and '>' is dropped and the
	 * line breaks are tidied up so that no more than three empty lines follow each other.
	 * 
	 * @param inString to convert
	 * @return the plain text version
	 */
	public static String htmlToText( String inString ) {

		if ( inString == null ) return "";

		// Drops the text before the marker, if found
		int index = RegexMatcher.findMarker(inString, StringDecoder.decode(""));
		if( index > 0 ) {

			inString = inString.substring( index );
		}

		StringBuffer buffer = new StringBuffer( inString.length());

		inString = inString.replaceAll( StringDecoder.decode(""), "");
		inString = inString.replaceAll( StringDecoder.decode(""), "\r\n\r\n" );
		inString = inString.replaceAll( StringDecoder.decode(""), "\r\n" );
		inString = inString.replaceAll( StringDecoder.decode(""), StringDecoder.decode(""));
		inString = inString.replaceAll( StringDecoder.decode(""), "\r\n");
		inString = inString.replaceAll( StringDecoder.decode(""), "\r\n");
		
		char[] ca = inString.toCharArray(); 
		int status = -1;
		int STARTED = 0;
		int ENDED = 1;
		for ( int k = 0; k < ca.length; k++ ) {
			
			switch( ca[ k ]) {
			
				case '<' :

					status = STARTED;
					break;
				case '>' :
					
					status = ENDED;
					break;
				default :
				
					if ( status == ENDED || status == -1 ) {
					
						buffer.append( ca[ k ]);
					}
					break;
			}
		}
		
		// Further replacements on the text without tags
		inString = buffer.toString();
		inString = inString.replaceAll( StringDecoder.decode(""), StringDecoder.decode(""));
		inString = inString.replaceAll( StringDecoder.decode(""), StringDecoder.decode(""));
		inString = inString.replaceAll( StringDecoder.decode(""), StringDecoder.decode(""));
		inString = inString.replaceAll( StringDecoder.decode(""), StringDecoder.decode(""));

		LineNumberReader reader = new LineNumberReader( new StringReader( inString ));
		buffer.setLength( 0 );
		
		String strLine;
		int pageBreaksPending = 0;
		while( true ) {
			
			try {
				if (( strLine = reader.readLine()) == null ) {
					
					break;
				}

			} catch ( IOException e ) {
				
				return inString.replaceAll( StringDecoder.decode(""), "\r\n");
			}

			if ( strLine.trim().length() < 1 ) {

				if ( pageBreaksPending <= 2) {
				
					buffer.append( "\r\n" );
				}
				pageBreaksPending++;
				
			} else {
				
				pageBreaksPending = 0;	
				buffer.append( strLine ).append( "\r\n" );
			}
		}
		String previousLineSegment = buffer.toString();
		
		String nomalizedText = previousLineSegment.replaceAll( StringDecoder.decode(""), "\r\n");
			
		return nomalizedText;
	}
}
