package com.velronia.commons.util;
import com.velronia.commons.exception.VelroniaException;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import unnamed.StringDecoder;

public class FileUtils {

	public static final long HOUR_MILLIS = 1000 * 60 * 60;
	public static final String SYSTEM_PROPERTY_VALUE = System.getProperty( StringDecoder.decode("") );
	public static final String LINE_BREAK = "\r\n";
	public static final int ZERO = 0;
	public static final int ONE = 1;
	public static final int TWO = 2;
	private static final int NOT_FOUND = -1;
	public static final long GIGABYTE = 1024 * 1024 * 1024;
	public static final long MEGABYTE = 1024 * 1024;
	
	// Manual checks of the helper methods; the early returns skip the later sections.
	public static void main(String[] args) {
		String xxx = StringDecoder.decode("");
		if( isValidHost(xxx, true) ){
			System.out.println( xxx + StringDecoder.decode("") );
		}else{
			System.out.println( xxx + StringDecoder.decode("") );
		}
		xxx = StringDecoder.decode("");
		if( isValidHost(xxx, true) ){
			System.out.println( xxx + StringDecoder.decode("") );
		}else{
			System.out.println( xxx + StringDecoder.decode("") );
		}
		xxx = StringDecoder.decode("");
		if( isValidHost(xxx, true) ){
			System.out.println( xxx + StringDecoder.decode("") );
		}else{
			System.out.println( xxx + StringDecoder.decode("") );
		}

		if( 1==1 ) return;
		
		System.out.println( System.currentTimeMillis() - startOfToday() );
		if( 1==1 ) return;

		long zzz = FileUtils.getLastModifiedTime( new File( StringDecoder.decode("") ) , (FilenameFilter) null, TWO );
		System.out.println( StringDecoder.decode("") + formatDateTime2( zzz ) );
		if( 1==1 ) return;

		xxx = StringDecoder.decode("");
		String[] xxxzzz = splitTokens( xxx );
		for (String string : xxxzzz) { System.out.println( string ); }
		
		
		xxx = StringDecoder.decode("");
		System.out.println( recodeString( xxx ) );
		if( !isEnabled( xxx = StringDecoder.decode("") ) ){
			System.out.println( "" + xxx );
		}
		if( isEnabled( xxx = StringDecoder.decode("") ) ){
			System.out.println( "" + xxx );
		}
		if( !isEnabled( xxx = StringDecoder.decode("") ) ){
			System.out.println( "" + xxx );
		}
		if( isEnabled( xxx = StringDecoder.decode("") ) ){
			System.out.println( "" + xxx );
		}
		
		xxx = StringDecoder.decode("");
		System.out.println( xxx  );
		if( 1==1 ) return;
		
		
		System.out.println(unwrap(StringDecoder.decode(""), 0x10));
		if( 1==1 ) return;
		
		String source = StringDecoder.decode("");
		String converted = toPlainText( source, true  );
		System.out.println( converted + StringDecoder.decode("") + source.length() + StringDecoder.decode("") + converted.length() );
		
		converted = toPlainText( source = StringDecoder.decode(""), true  );
		System.out.println( converted + StringDecoder.decode("") + source.length() + StringDecoder.decode("") + converted.length() );
		
		converted = toPlainText( source = StringDecoder.decode(""), false  );
		System.out.println( converted + StringDecoder.decode("") + source.length() + StringDecoder.decode("") + converted.length() );
		
		converted = toPlainText( source = StringDecoder.decode("") , false  );
		System.out.println( converted + StringDecoder.decode("") + source.length() + StringDecoder.decode("") + converted.length() );
		
		
		if( 1==1 ) return;

		System.out.println(	buildFileKey(new File(StringDecoder.decode("")), true, StringDecoder.decode("") ) );
		System.out.println(	buildFileKey(new File(StringDecoder.decode("")), true, StringDecoder.decode("") ) );
		
		
		
		try {
			System.out.println(unwrap(StringDecoder.decode(""), 0x08));
			System.out.println( isUrlLike(StringDecoder.decode("")) + StringDecoder.decode(""));
			System.out.println( isUrlLike(StringDecoder.decode("")) + StringDecoder.decode(""));
			System.out.println( isUrlLike("") + StringDecoder.decode(""));
			System.out.println( isUrlLike(StringDecoder.decode("")) + StringDecoder.decode(""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if( 1==1 ) return;

		source = StringDecoder.decode("");
		String target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );

		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );


		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );

		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );

		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );

		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );


		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );

		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );


		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );
		
		
		if( 1==1 ) return;

		
		xxx = randomString2( 10 );
		System.out.println( xxx );
		
		if( 1==1 ) return;

		try {
			DataOutputStream dos = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( new File(StringDecoder.decode("")) ) ) );
			int x = writeFileList( new File(StringDecoder.decode("")), null , dos , true );
			System.out.println( StringDecoder.decode("") + x );
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String urlStr = StringDecoder.decode("");
		Notifier notifier = new Notifier( urlStr, StringDecoder.decode(""), true );
		for( int index = 0; index < notifier.count(); index++ ){
			System.out.println( StringDecoder.decode("") + index + StringDecoder.decode("") + notifier.get(index) + StringDecoder.decode("") + notifier.get(index).length() + StringDecoder.decode("") );
		}

		if( urlStr.length() > 0 ){
			return;
		}
		
		// Round trip: decoding the encoded value must give the input back
		String password = StringDecoder.decode("");
		if( decodePassword( encodePassword( password ) ).equals( password ) ){
			System.out.println( StringDecoder.decode("") );
		}else{
			System.out.println( StringDecoder.decode("") );
			System.out.println( password );
			System.out.println( decodePassword( encodePassword( password ) ) );
			System.out.println( encodePassword( password ) );
		}
		
		if( 1==1 ) return;
		
		System.out.println( generateKey() );
		for( int index = 0; index < 10; index++ ){
			String key = generateKey();
			if( !isValidKey( key ) ){
				System.out.println( StringDecoder.decode("") + key );
			}
		}
		
		System.out.println( StringDecoder.decode("") );
		System.out.println( escapeChar( StringDecoder.decode(""), '\'', '\'' ) );
		System.out.println( escapeChar( StringDecoder.decode(""), '\'', '\\' ) );
		System.out.println( escapeChar( StringDecoder.decode(""), '\'', '\\' ) );
		System.out.println( StringDecoder.decode("") + formatTime( 34.564242 ) );
		configureProxy( "", 8088, -1, null, null, null );
		
		try {
			String address = StringDecoder.decode("");
			String withProxy = getURLContent( address );
			System.out.println( withProxy );
			System.out.println( StringDecoder.decode("") );
			configureProxy( null, -1, -1, null, null, null );
			applySetting( StringDecoder.decode(""), "" );
			String withoutProxy = getURLContent( address );
			System.out.println( withoutProxy );
			if( withProxy.equals( withoutProxy ) ){
				System.out.println( StringDecoder.decode("") );
			}
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
		
		StringDecoder.decode("");
		System.out.println( lookupValue( StringDecoder.decode("") ) + StringDecoder.decode("") );
		System.out.println( lookupValue( StringDecoder.decode("") ) + StringDecoder.decode("") );
		System.out.println( lookupValue( StringDecoder.decode("") ) + StringDecoder.decode("") );
		
		long size = directorySize( new File( StringDecoder.decode("") ) );
		System.out.println( StringDecoder.decode("") + formatBytes( size ) + StringDecoder.decode("") + size + StringDecoder.decode("") );
		
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			long copied = copyFile( new File( StringDecoder.decode("") ), stream );
			System.out.println( StringDecoder.decode("") + copied + StringDecoder.decode("") + stream.toByteArray().length );
			
			String entities = StringDecoder.decode("");
			if( !processEntities( entities, true ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, true ) + StringDecoder.decode("") );
			}
			if( !processEntities( entities, false ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, false ) + StringDecoder.decode("") );
			}
			
			entities = StringDecoder.decode("");
			if( !processEntities( entities, true ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, true ) + StringDecoder.decode("") );
			}
			if( !processEntities( entities, false ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, false ) + StringDecoder.decode("") );
			}
			
			entities = StringDecoder.decode("");
			if( !processEntities( entities, true ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, true ) + StringDecoder.decode("") );
			}
			if( !processEntities( entities, false ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, false ) + StringDecoder.decode("") );
			}
			
			String empty = "";
			if( !processEntities( "", true ).equals( "" ) ){
				System.out.println( StringDecoder.decode("") + empty + StringDecoder.decode("") + processEntities( empty, true ) + StringDecoder.decode("") );
			}
			if( !processEntities( empty, false ).equals( "" ) ){
				System.out.println( StringDecoder.decode("") + empty + StringDecoder.decode("") + processEntities( empty, false ) + StringDecoder.decode("") );
			}
			
			entities = StringDecoder.decode("");
			if( !processEntities( entities, true ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, true ) + StringDecoder.decode("") );
			}
			if( !processEntities( entities, false ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, false ) + StringDecoder.decode("") );
			}
			
			entities = StringDecoder.decode("");
			if( !processEntities( entities, true ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, true ) + StringDecoder.decode("") );
			}
			if( !processEntities( entities, false ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, false ) + StringDecoder.decode("") );
			}
			
			entities = StringDecoder.decode("");
			if( !processEntities( entities, true ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, true ) + StringDecoder.decode("") );
			}
			if( !processEntities( entities, false ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, false ) + StringDecoder.decode("") );
			}
			
			System.out.println( StringDecoder.decode("") );
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
}
