package com.velronia.commons.util;
import com.velronia.commons.exception.VelroniaException;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

public class CommonUtil {
	final static public String CRLF = "\r\n";	
	final public static String LINE_SEPARATOR = System.getProperty( unnamed.F.c(""));		

	private static final String EMPTY = "";
	public static final int ONE = 1;
	public static final int TWO = 2;

	public static final long MILLIS_PER_SECOND = 1000;
	public static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
	
	public static final String EMPTY3 = "";
	public static final long BYTES_PER_KB = 1024;
	
	// Manual checks of the helpers; each early return skips the checks below it.
	public static void main(String[] args) {
		String s = unnamed.F.c("");
		if ( isValidIp( s, true)) {
			System.out.println( s+unnamed.F.c(""));
		}
		else {
			System.out.println( s+unnamed.F.c(""));			
		}

		s = unnamed.F.c("");
		if ( isValidIp( s, true)) {
			System.out.println( s+unnamed.F.c(""));
		}
		else {
			System.out.println( s+unnamed.F.c(""));			
		}
		s = unnamed.F.c("");
		if ( isValidIp( s, true)) {
			System.out.println( s+unnamed.F.c(""));
		}
		else {
			System.out.println( s+unnamed.F.c(""));			
		}
		
		if ( System.currentTimeMillis() > 0) {
			return;
		}

		System.out.println( System.currentTimeMillis()-getStartOfDayMillis());
		
		if ( System.currentTimeMillis() > 0) {
			return;
		}

		long t = CommonUtil.lastModifiedRecursive( new File( unnamed.F.c("")), (FilenameFilter) null, 2);
		System.out.println( unnamed.F.c("")+CommonUtil.formatDateTime2(t));

		if ( System.currentTimeMillis() > 0) {
			return;
		}

		String[] list = CommonUtil.splitLines( unnamed.F.c(""));
		for( String tmp : list) {
			System.out.println( tmp);
		}

		String text = unnamed.F.c("");
		System.out.println( CommonUtil.processText( text));
		
		text = unnamed.F.c("");
		if ( !CommonUtil.isNullOrEmpty( text)) {
			System.out.println( text);
		}
		text = unnamed.F.c("");
		if ( isNullOrEmpty( text)) {
			System.out.println( text);
		}
		
		text = unnamed.F.c("");
		if ( !isNullOrEmpty( text)) {
			System.out.println( text);
		}
		
		text = unnamed.F.c("");
		if ( isNullOrEmpty( text)) {
			System.out.println( text);
		}
		
		System.out.println( unnamed.F.c(""));

		if ( System.currentTimeMillis() > 0) {
			return;
		}

		System.out.println( dropLastChars( unnamed.F.c(""), 16));

		if ( System.currentTimeMillis() > 0) {
			return;
		}
		
		String source = unnamed.F.c("");
		String encoded = encodeText( source, true);
		System.out.println( encoded+unnamed.F.c("")+source.length()+unnamed.F.c("")+encoded.length());

		source = unnamed.F.c("");
		encoded = encodeText( source, true);
		System.out.println( encoded+unnamed.F.c("")+source.length()+unnamed.F.c("")+encoded.length());

		source = unnamed.F.c("");
		encoded = encodeText( source, false);
		System.out.println( encoded+unnamed.F.c("")+source.length()+unnamed.F.c("")+encoded.length());

		source = unnamed.F.c("");
		encoded = encodeText( source, false);
		System.out.println( encoded+unnamed.F.c("")+source.length()+unnamed.F.c("")+encoded.length());
		
		if ( System.currentTimeMillis() > 0) {
			return;
		}

		System.out.println( buildCacheFileName( new File( unnamed.F.c("")), true, ""));

		System.out.println( buildCacheFileName( new File( unnamed.F.c("")), true, ""));
		
		try {
			System.out.println( dropLastChars( unnamed.F.c(""), 8));
			System.out.println( isPrivateAddress( unnamed.F.c(""))+unnamed.F.c(""));
			System.out.println( isPrivateAddress( unnamed.F.c(""))+unnamed.F.c(""));
			System.out.println( isPrivateAddress( "")+unnamed.F.c(""));
			System.out.println( isPrivateAddress( unnamed.F.c(""))+unnamed.F.c(""));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		 
		if ( System.currentTimeMillis() > 0) {
			return;
		}
		
		String first = unnamed.F.c("");
		String second = unnamed.F.c("");
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));

		first = unnamed.F.c("");
		second = unnamed.F.c("");
		System.out.println( unnamed.F.c(""));
		System.out.println( unnamed.F.c("")+CommonUtil.editDistance( first, second));
		System.out.println( isSimilar( first, second, 85)?unnamed.F.c(""):unnamed.F.c(""));
		
		if ( System.currentTimeMillis() > 0) {
			return;
		}

		 String random = randomAlphanumeric2( 10);
		 System.out.println( random);		 

		if ( System.currentTimeMillis() > 0) {
			return;
		}
		
		try {
			DataOutputStream dos;
			dos = new DataOutputStream(
					new BufferedOutputStream( new FileOutputStream( new File( unnamed.F.c("")))));

			int n = writeFileListing( new File( unnamed.F.c("")), null, dos, true);
			System.out.println( unnamed.F.c("")+n);
			dos.close();						
		}
		catch ( Exception e) {
			e.printStackTrace();
		}

		String fields = unnamed.F.c("");
		DelimitedFields df = new DelimitedFields( fields, unnamed.F.c(""), true);
		for( int i = 0; i < df.getFieldCount(); i ++) {
			System.out.println( unnamed.F.c("")+i+unnamed.F.c("")+df.getField(i)+unnamed.F.c("")+df.getField(i).length()+unnamed.F.c(""));
		}
		
		if ( fields.length() > 0) {
			return;
		}

		String plain = unnamed.F.c("");
		if ( reverseShift2( reverseShift( plain)).equals( plain)) {
			System.out.println( unnamed.F.c(""));
		}
		else {
			System.out.println( unnamed.F.c(""));
			System.out.println( plain);
			System.out.println( reverseShift2( reverseShift( plain)));
			System.out.println( reverseShift( plain));
		}

		if ( 4 > 0) {
			return;
		}

		System.out.println( generateKey());

		for( int i = 0; i < 10; i ++) {
			String key = CommonUtil.generateKey();
			if ( !verifyChecksum( key)) {
				System.out.println( unnamed.F.c("")+key);
			}
		}
		
		System.out.println( unnamed.F.c(""));
		System.out.println( escapeChar( unnamed.F.c(""), '\'', '\''));
		System.out.println( escapeChar( unnamed.F.c(""), '\'', '\\'));
		System.out.println( escapeChar( unnamed.F.c(""), '\'', '\\'));

		System.out.println( unnamed.F.c("")+formatPercent( 34.564242));
		  
		String proxyHost = "";
		int port = 8088;
		CommonUtil.configureProxy( proxyHost, port, -1, null, null, null);

		try{
			String sysKey = unnamed.F.c("");
			String resolved = CommonUtil.resolveSystemProperty( sysKey);
			System.out.println( resolved);
			System.out.println( unnamed.F.c(""));
			CommonUtil.configureProxy( null, -1, -1, null, null, null);
			CommonUtil.promptInput( unnamed.F.c(""), "");
			String resolvedAgain = CommonUtil.resolveSystemProperty( sysKey);
			System.out.println( resolvedAgain);
			if ( resolved.equals( resolvedAgain)) {
				System.out.println( unnamed.F.c(""));
			}
		}
		catch ( VelroniaException se) {
			se.printStackTrace();
		}

		unnamed.F.c("");
		System.out.println( CommonUtil.isSmallInteger( unnamed.F.c("")) + unnamed.F.c(""));
		System.out.println( CommonUtil.isSmallInteger( unnamed.F.c("")) + unnamed.F.c(""));
		System.out.println( CommonUtil.isSmallInteger( unnamed.F.c("")) + unnamed.F.c(""));

		long size = getFolderSize( new File( unnamed.F.c("")));
		System.out.println( unnamed.F.c("")+formatByteSize(size)+unnamed.F.c("")+ size + unnamed.F.c(""));

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			long written = copyFileTo( new File( unnamed.F.c("")), baos);
			System.out.println( unnamed.F.c("") + written + unnamed.F.c("") + baos.toByteArray().length);

			String input = unnamed.F.c("");
			if ( !replaceEntities( input, true).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, true) + unnamed.F.c(""));
			}

			if ( !replaceEntities( input, false).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, false) + unnamed.F.c(""));
			}

			input = unnamed.F.c("");
			if ( !replaceEntities( input, true).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, true) + unnamed.F.c(""));
			}

			if ( !replaceEntities( input, false).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, false) + unnamed.F.c(""));
			}

			input = unnamed.F.c("");
			if ( !replaceEntities( input, true).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, true) + unnamed.F.c(""));
			}

			if ( !replaceEntities( input, false).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, false) + unnamed.F.c(""));
			}

			input = "";
			if ( !replaceEntities( "", true).equals( "")) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, true) + unnamed.F.c(""));
			}

			if ( !replaceEntities( input, false).equals( "")) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, false) + unnamed.F.c(""));
			}

			input = unnamed.F.c("");
			if ( !replaceEntities( input, true).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, true) + unnamed.F.c(""));
			}

			if ( !replaceEntities( input, false).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, false) + unnamed.F.c(""));
			}

			input = unnamed.F.c("");
			if ( !replaceEntities( input, true).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, true) + unnamed.F.c(""));
			}

			if ( !replaceEntities( input, false).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, false) + unnamed.F.c(""));
			}

			input = unnamed.F.c("");
			if ( !replaceEntities( input, true).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, true) + unnamed.F.c(""));
			}

			if ( !replaceEntities( input, false).equals( unnamed.F.c(""))) {
				System.out.println( unnamed.F.c("") + input + unnamed.F.c("") + replaceEntities( input, false) + unnamed.F.c(""));
			}

			System.out.println( unnamed.F.c(""));
		}
		catch ( Exception e) {
			e.printStackTrace();
		}
	}

}
