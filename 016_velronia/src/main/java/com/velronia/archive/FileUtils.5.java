package com.velronia.archive;


import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.archive.errors.NumberParseException;
import com.velronia.archive.progress.ProgressListener;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JOptionPane;
import unnamed.ConstantStrings;

public class FileUtils {

	public static final String LINE_SEPARATOR = System.getProperty(ConstantStrings.decode(""));
	public static final int lLength  = LINE_SEPARATOR.length();
	public static int counter = 0;
	public static final long KILOBYTE = 1024;
	private static final String PLACEHOLDER = "";

	public static final long MILLIS_PER_MINUTE = 60000;

	public static final long MEGABYTE = KILOBYTE * KILOBYTE;

	public static final long TEN_MINUTES_MILLIS = 600000;

	public static final String BLANK = "";

	public static final int ONE = 1;

	public static String replaceText( String source, String pattern, String replacement ){
		return replaceOccurrences( source, pattern, replacement, true );
	}

	public static boolean isRootDrive( File d ){
		if( d == null ){
			return false;
		}
		File roots[] = File.listRoots();
		if( roots == null ){
			return false;
		}
		for( int i = 0; i < roots.length; i++ ){
			if( d.equals( roots[ i ] ) ){
				return true;
			}
		}
		return false;
	}


	/**
	 * @return a simple string representing the current time 
	 */
	public static String currentTimestamp() {
		return formatDateTime( System.currentTimeMillis() );
	}

	/**
	 * All computers are assumed to be synchronized, hence if time stamp is older than "timeLimit"
	 * then it is rejected
	 * 
	 * @param ts token holding a time stamp followed by a hash code
	 * @param timeLimit largest allowed difference to the current time, in milliseconds
	 * @return an empty string if the token is accepted or cannot be read, otherwise a message
	 */
	public static String checkTimestampToken( String ts, long timeLimit ){

		// Retrieve a time stamp from the string (upto dot).  
		// Find hashcode of the token and verify it..
		if( ts == null || ts.length() < 10 ){
			return "";
		}
		int locationOfDot = ts.indexOf( '.' );
		if( locationOfDot == -1 ){
			return "";
		}
		String nowAsString;
		long now = System.currentTimeMillis();
		long timeStamp = parseLongOrDefault( ts, 0L );
		if( timeStamp == 0 ){
			return ""; // Supplied timestamp is BS anyway
		}
		long diff =  timeStamp - System.currentTimeMillis();
		if( Math.abs( diff ) > timeLimit ){
			return ConstantStrings.decode("") + timeStamp +  ConstantStrings.decode("") + System.currentTimeMillis();
		}
		nowAsString = now + "";
		if( nowAsString.length() != locationOfDot ){
			return ConstantStrings.decode("");
		}
		String key = ts.substring( 0, 11 + nowAsString.length() );
		long expected  = key.hashCode() * 19L;
		long hashcode = parseLongOrDefault( ts.substring( key.length()), 0L );
		if( hashcode != expected ){
			return ConstantStrings.decode("") + key + ConstantStrings.decode("") + expected + ConstantStrings.decode("") + hashcode;
		}		
		return "";
	}
	
	/**
	 * Reads the passed text file using the passed in encoding.  If encoding is 
	 * unsupported, then it will thrown UnsupportedEncodingException
	 * 
	 * @param file
	 * @param encoding
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFileWithEncoding( File file, String encoding ) throws FileNotFoundException, IOException {
		StringBuffer sb = new StringBuffer( 2048 );
		FileInputStream fis = new FileInputStream( file );
		BufferedInputStream bis = new BufferedInputStream( fis );
		InputStreamReader isr  = new InputStreamReader( bis, encoding );
		LineNumberReader lnr = new LineNumberReader( isr );		
		
		String line;
		while(( line = lnr.readLine() ) != null ){
			sb.append( line ).append( LINE_SEPARATOR );
		}
		isr.close();
		return sb.toString();
	}
	
	
	/**
	 * Search recursively from "start" directory for files whose name matches
	 * "patternStr" (as a regular expression, or ignoring case when isRegex is false)
	 * and store them into "matches"
	 * 
	 * @param start
	 * @param patternStr
	 * @param isRegex
	 * @param matches
	 * @return the number of entries in "matches"
	 */
	public static int findFiles( File start, String patternStr, boolean isRegex, List<File> matches ){

		File[] files;
		if(( files = start.listFiles()) == null ){
			return 0;
		}

		for( File file : files ){
			if( file.isFile()){ 
				if( isRegex ){ 
					if( file.getName().matches( patternStr ) ){
						matches.add( file );
					}
				}else{
					if( file.getName().equalsIgnoreCase( patternStr )){
						matches.add( file );
					}
				}
			}
			if( file.isDirectory()){
				findFiles( file, patternStr, isRegex, matches );
			}
		}	
		return matches.size();
	}
	
	public static boolean writeBytes( File destDir, byte[] barr, boolean append ){
		if( System.getProperty( ConstantStrings.decode("")) != null && System.getProperty( ConstantStrings.decode("")).equals( ConstantStrings.decode("")) ){
			sleepMillis( 1000 );
			return true;
		}
		FileOutputStream  fos;
		BufferedOutputStream bos;
		try {
			fos = new FileOutputStream( destDir, append );

			bos = new BufferedOutputStream( fos );
			bos.write( barr );
			bos.close();
			fos.close();
		} catch ( IOException e ) {
			LoggingFW.log( 40000, "", e.getMessage(), e );
			return false;
		}
		return true;	
	}

	/**
	 * Setup Proxy
	 * 
	 * @param httpProxyHost
	 * @param httpProxyPort
	 * @param socksProxyPort
	 * @param socksProxyHost
	 * @param username
	 * @param password
	 */
	public static void setProxy( String httpProxyHost, int httpProxyPort, 
			int socksProxyPort, String socksProxyHost, String username, String password ){

		// For HTTP traffic
		if( httpProxyHost != null && httpProxyHost.length() > 0 ){
			System.setProperty(   ConstantStrings.decode(""), httpProxyHost );
			System.setProperty( ConstantStrings.decode(""), ConstantStrings.decode("") );
		}else{
			System.clearProperty( ConstantStrings.decode("") );
			System.clearProperty( ConstantStrings.decode("") );
		}
		if( httpProxyPort > 0 ){
			System.setProperty(   ConstantStrings.decode(""), httpProxyPort + "" );
		}else{
			System.clearProperty( ConstantStrings.decode("") );
		}
		if( httpProxyHost != null && httpProxyHost.length() > 0 ){
			System.setProperty(   ConstantStrings.decode("" ), httpProxyHost );
		}else{
			System.clearProperty( ConstantStrings.decode("" ));
		}
		if( socksProxyPort > 0 ){
			System.setProperty(   ConstantStrings.decode("" ), socksProxyPort + "" );
		}else{
			System.clearProperty(  ConstantStrings.decode("" ));
		}			
		if( socksProxyHost != null && socksProxyHost.length() > 0 ){
			System.setProperty(   ConstantStrings.decode(""), socksProxyHost );
		}else{
			System.clearProperty( ConstantStrings.decode(""));
		}
		// Authentication
		if( username != null && password != null 
				&& username.length() > 0 && password.length() > 0 ){

			System.setProperty(  ConstantStrings.decode("") , username);
			System.setProperty(  ConstantStrings.decode("") , password);
			Authenticator.setDefault( new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {		    	   
					return new PasswordAuthentication( username, password.toCharArray());
				}
			});
		}
	}   

	public static String[] supportedCipherSuites(){		
		try {
		    SSLSocketFactory factory=(SSLSocketFactory)SSLSocketFactory.getDefault( );
		    SSLSocket socket=(SSLSocket)factory.createSocket( );
		    return socket.getSupportedCipherSuites();		    
		} catch ( IOException e ) {
			LoggingFW.log( 40000, "", ConstantStrings.decode("") +e.getMessage() );
		}
		return null;
	}
	
	/**
	 * Joins the items of the list with a separator
	 * 
	 * @param v
	 * @return
	 */
	public static String joinLines( List<?> v ){
		return joinWithSeparator( v, ConstantStrings.decode("") );
	}
	
	public static String showInputDialog(  Component component, String message, String defaultValue ){
		return JOptionPane.showInputDialog( component, message, defaultValue );
	}
	
	/**
	 * Formats the time with the short date and time style in the named time zone,
	 * or in the default way when no time zone is given
	 * 
	 * @param now
	 * @param tzoneStr
	 * @return
	 */
	public static String formatDateTime( long now, String tzoneStr ){
		if( tzoneStr == null || tzoneStr.isEmpty() ){
			return formatDateTime( now );
		}
		DateFormat dFormatter = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );
		
		TimeZone tzone = TimeZone.getTimeZone( tzoneStr );
		dFormatter.setTimeZone( tzone );
		return dFormatter.format( new Date( now ));
	}

	public static boolean confirm( Component parent, String title, String message, String[] options ){
		JOptionPane pane = new JOptionPane( message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, 
				null, options );
		// If caller doesn't provide any options, show default yes, no options.  
		
		javax.swing.JDialog dialog = pane.createDialog( parent, title );
		dialog.setVisible( true );
		Object o = pane.getValue();
		if( o == null ){ // Cancel was pushed
			return false;
		}
		String firstOption = options[ 0 ];
		return o.equals( firstOption );
	}

	/**
	 * 
	 * @param hour
	 * @param minute
	 * @return
	 */
	public static String  formatTime( int hour, int minute ){
		if( hour < 0 || hour > 24 ){ 
			return ConstantStrings.decode("") + hour;
		}
		if( minute < 0 || minute > 59 ){ 
			return ConstantStrings.decode("") + minute;
		}
		String hourStr   = hour   + "";
		String minuteStr = minute + "";
		hourStr   = padLeft( hourStr,   2, '0' );
		minuteStr = padLeft( minuteStr, 2, '0' );
		String out, am;
		if( hour < 13 ){
			out = hourStr + ConstantStrings.decode("") + minuteStr + ConstantStrings.decode("");
			am = out;
		}else{
			String hourStrAdjusted = ( hour - 12 ) + "";
			hourStrAdjusted = padLeft( hourStrAdjusted, 2, '0' );
			am = hourStrAdjusted + ConstantStrings.decode("") + minuteStr + ConstantStrings.decode("");
		}
		if( am.startsWith(  ConstantStrings.decode("") )){
			return out = ConstantStrings.decode("");
		}else if( am.startsWith( ConstantStrings.decode("") )){
			am = ConstantStrings.decode("");
		}
		return am; 
	}

	/**
	 * @param d
	 * @return
	 */
	public static String formatNumber( double d ){		
		DecimalFormat numberFormatter = (DecimalFormat) DecimalFormat.getInstance();
		numberFormatter.applyPattern( ConstantStrings.decode("") );
        return numberFormatter.format( d );		
	}
	
	/**
	 * Reads entire contents of a file and strips comment lines and removes
	 * blank lines if blankLines is set to true.  
	 *  
	 * @param f
	 * @param blankLines
	 * @return List containing text lines
	 * @throws IOException
	 */
	public static List<String> readLines( File f, boolean blankLines ) throws IOException {
		List<String> v = new ArrayList<String>(); 
		FileInputStream fis = new FileInputStream( f );
		InputStreamReader isr = new InputStreamReader( fis, "" );
		BufferedReader br     = new BufferedReader( isr );
		LineNumberReader lnr  = new LineNumberReader( br );
		String line;
		try{
			while( ( line = lnr.readLine() ) != null)  {
				if( line.trim().startsWith( ConstantStrings.decode("") ) ){
					continue;
				}
				if( blankLines && line.trim().length() == 0 ){
					continue;
				}
				v.add( line );
			}
		}finally{
			lnr.close();
			fis.close();
		}
		return v;
	}
	
	public static long copyRange( File file, OutputStream output, long start, long end, ProgressListener progressListener ) throws IOException{
		RandomAccessFile raf = new RandomAccessFile( file, "" );
		raf.seek( start );
		int bsize = 4096;
		byte[] buffer = new byte[ bsize ];
		int totalBytes = (int) ( end - start );
		long totalRead  = 0;
		int numRead = 0;
		int accessCount = 0;
		while ( true ) {
			if( ( totalBytes - totalRead ) < bsize ){
				bsize =  ( int ) ( totalBytes - totalRead );
				if( bsize == 0 ){
					numRead = 0;
					break;
				}
				buffer = new byte[ bsize ];
			}
			accessCount++;
			numRead = raf.read( buffer );
			if ( numRead <= 0 ) {
				numRead = 0;
				break;
			}
			totalRead += numRead;
			output.write( buffer, 0, numRead );
			if( numRead < bsize ){
				break;
			}
			if( progressListener != null ){
				progressListener.onProgress( file, totalRead, bsize, accessCount, false );
			}
		}

		if( progressListener != null ){
			progressListener.onProgress( file, totalRead, numRead, accessCount, true );
		}	
		raf.close();

		return totalRead;
	}
	
	public static String urlEncode( String name, String encoding ){
		if( name == null ){
			return "";
		}
		name = escapeNonAlphanumeric( name, false );
		if( encoding == null ){
			return name;
		}
		String nameEnc = null;
		try {
			nameEnc = URLEncoder.encode( name, encoding );
		} catch ( UnsupportedEncodingException e ) {
			LoggingFW.log( 40000, "", e.getMessage());
			nameEnc = name;
		}
		return nameEnc;
	}
	
    public static String fetchContent( String surl,  Map<String, String> postData ) throws IOException {
    	return httpPost( surl, postData, 0 );
	}
    
    /**
  	 * Expects a String that consists of Integers and White spaces only.  Skips 
  	 * leading white spaces and 0's and returns an integer.  
  	 * 
  	 * @param str
  	 * @return
  	 */
  	public static int parseIntSkipZeros( String str ){
  		char[] ca = str.toCharArray();
  		int index = 0;        
          while( index < ca.length ){ 
          	if( ca[ index ] == '0' || ca[ index ] == ' ' ){         		                 
  	            index++;
  	        }else{
  	            break;
  	        }
  		}
          if( index == ca.length ){
              return 0;
          }
  		return Integer.parseInt( str.substring( index, str.length() ));
  	}
  	
    public static String resolveFile( String requestedFile, File output ){
    	return fetchWithCache( requestedFile,  output, 0 );
	}

	public static void writeObject( boolean compress, Object object, String outputFile ) throws FileNotFoundException, IOException{
		FileOutputStream fos = new FileOutputStream( outputFile );
		ObjectOutputStream oos = null;
		GZIPOutputStream gzos = null;   	
		if( compress ){
			gzos = new GZIPOutputStream( fos );
			oos = new ObjectOutputStream( gzos );
		}else{
			oos = new ObjectOutputStream( fos );
		}
		oos.writeObject( object );
		oos.flush();
		if( compress ){
			gzos.finish();
		}
		fos.close();	
	}

	/**
	 * Convert special charactars into their equivalent HTML entities
	 * 
	 * @param original
	 * @param byChar
	 * @return
	 */
	public static String escapeHtml( String original, boolean byChar ){
		String lt   =  ConstantStrings.decode("" );
		String gt   =  ConstantStrings.decode("" );
		String amp  =  ConstantStrings.decode("" );
		String apos =  ConstantStrings.decode("" );
		String quot =  ConstantStrings.decode("" );

		if( byChar ){
			StringBuffer  sb = new StringBuffer();
			for( char ch : original.toCharArray() ){
				if( ch == '<' ){
					sb.append( lt );
				}else if( ch == '>'){
					sb.append( gt );
				}else if( ch == '&'){
					sb.append( amp );
				}else if( ch == '\''){
					sb.append( apos );
				}else if( ch == '"'){
					sb.append( quot );
				}else{
					sb.append( ch );
				}
			}
			return sb.toString();
		}else{
			original = replaceText( original, lt,   ConstantStrings.decode("" ));
			original = replaceText( original, gt,   ConstantStrings.decode("" ));
			original = replaceText( original, amp,  ConstantStrings.decode("" ));
			original = replaceText( original, apos, "" );
			original = replaceText( original, quot, "" );

			return original;
		}
	}

	/**
	 * Returns the milliseconds of midnight "numDays" days from today, 
	 * shifted by the default time zone offset when ignoreLocalTimeZone is true
	 * 
	 * @param numDays
	 * @param ignoreLocalTimeZone
	 * @return
	 */
	public static long dayStartMillis( int numDays, boolean ignoreLocalTimeZone ){
		long midNightMillis = 0;	 
		GregorianCalendar now = new GregorianCalendar();
		now.add( Calendar.DATE, numDays );
		now.set( Calendar.HOUR_OF_DAY, 0 );
		now.set( Calendar.MINUTE     , 0 );
		now.set( Calendar.SECOND     , 0 );
		now.set( Calendar.MILLISECOND, 0 );
		midNightMillis = now.getTimeInMillis();

		if( ignoreLocalTimeZone ){
			TimeZone libTZ = TimeZone.getDefault();   
			long mills = GregorianCalendar.getInstance( libTZ ).getTimeInMillis();
			int tzOffset = libTZ.getOffset( mills );
			midNightMillis += tzOffset;
		}
		return midNightMillis;
	}

	public static float parseFloat( String s, float defF ){
		if( s == null ){
			return 0;
		}
		try{
			return Float.parseFloat( s.trim() );
		}catch( NumberFormatException n ){
			return defF;
		}
	}



	/**
	 * Reverses the string, turning '1' into U+00D0 and moving every other
	 * character from '1' to 'z' down by one
	 * @param str
	 * @return
	 */
	public static String shiftChars( String str ){
		StringBuffer sb = new StringBuffer();
		for( int i = str.length() -1; i >= 0; i-- ){
			if( str.charAt( i ) == '1' ){
				sb.append( '\u00d0' );
			}else if( str.charAt( i ) >= '0' && str.charAt( i ) <= 'z' && str.charAt( i ) != '0' ){
				sb.append( (char) ( str.charAt( i ) - 1 ));
			}else{
				sb.append( str.charAt( i ));
			}
		}
		return sb.toString();
	}

	/**
	 * Takes in date part of a millisecond, i.e. YYYYMMDD and returns a Date instance
	 * 
	 * @param str date as yyyyMMdd
	 * @return
	 */
	public static Date parseDate8( String str ) throws NumberParseException {
		if( str == null || str.length() != 8 ){
			throw new NumberParseException( ConstantStrings.decode("" ) + str );
		}
		GregorianCalendar now;
		int year = 0, month = 0, day = 0;
		try{
			year  = Integer.parseInt( str.substring( 0, 4 ));
			month = Integer.parseInt( str.substring( 4, 6 )) - 1; // GregorianCalendar month starts with 0 for January )
			day   = Integer.parseInt( str.substring( 6, 8 )); 
			now = null;
		}catch( NumberFormatException e ){
			throw new NumberParseException( str + ConstantStrings.decode("" ));
		}
		try{
			now = new GregorianCalendar( year, month, day );
		}catch( Exception e ){
			throw new NumberParseException( str + ConstantStrings.decode("" ));
		}
		return now.getTime();
	}
	
	public static String htmlToText( String str ){
		if( str == null ){
			return "";
		}
		int htm = MessageStore.TextIndex.indexOf( str,  ConstantStrings.decode("") );
		if( htm > 0 ){
			str = str.substring( htm );
		}		
		final int TAG = 0;
		final int TEXT = 1;
		int ignoreUntilClose = -1;
		StringBuffer sb = new StringBuffer( str.length());
		str = str.replaceAll(  ConstantStrings.decode(""), "" );
		str = str.replaceAll(  ConstantStrings.decode(""), ConstantStrings.decode("") );
		str = str.replaceAll(  ConstantStrings.decode(""), "\r\n" );
		str = str.replaceAll(  ConstantStrings.decode(""), ConstantStrings.decode("") );
		str = str.replaceAll(  ConstantStrings.decode(""), "\r\n" );
		str = str.replaceAll(  ConstantStrings.decode(""), "\r\n" );
		
		char[] ca = str.toCharArray();
		// Nothing has been seen yet, so text is kept until the first tag opens
		int  state = ignoreUntilClose;
		for( int i = 0; i < ca.length; i++ ){
			switch( ca[ i ] ){
			case '<': 
				if(  0 == 0 ){ 
					state = TAG;
				}	
				break;
			case '>':
				state = TEXT;
				break;
			default:
				if( state != TEXT && state != ignoreUntilClose ){
					continue;
				}
				sb.append( ca[ i ]);				
			}			
		}		
		str = sb.toString();
		str = str.replaceAll( ConstantStrings.decode(""), ConstantStrings.decode("") );
		str = str.replaceAll( ConstantStrings.decode(""), ConstantStrings.decode("") );
		str = str.replaceAll( ConstantStrings.decode(""), ConstantStrings.decode("") );
		str = str.replaceAll( ConstantStrings.decode(""), ConstantStrings.decode("") );
		LineNumberReader lnr = new LineNumberReader( new StringReader( str ));
		sb.setLength( 0 );
		String line;
		String rn = "\r\n";
		int blankLinesEncountered = 0;
		try {
			while(( line = lnr.readLine()) != null ){
				if( line.trim().length() > 0 ){
					blankLinesEncountered = 0;
					sb.append( line ).append( rn );
				}else{
					if( blankLinesEncountered <= 2 ){
						sb.append( rn );
					}
					blankLinesEncountered++;
				}
			}
			str = sb.toString();
			
		} catch ( IOException e ) {/*Never happens since everything is in memory */}	
		return str.replaceAll( ConstantStrings.decode(""), rn );
	}

}
