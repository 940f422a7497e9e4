/*
 * Keeps a Hashtable's entries in a UTF-8 text file, one entry per line: a three-character key
 * length, then the key, then the value. The constructor creates the file's parent folder and loads
 * any existing file, turning each value into a String, Integer or Long according to the chosen
 * value type. saveToDisk rewrites the whole file from the entries the map holds at that moment.
 */
package com.velronia.commons.util.collection;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class PersistentMap<K, V> extends Hashtable<K, V> {

	public static final byte VT_STRING = 0;
	public static final byte VT_INTEGER = 1;
	public static final byte VT_LONG = 2;
	
	protected File dataFile;
	protected int valueType = VT_STRING;
	
	public PersistentMap( File dataFile , int valueType )
		throws InvalidInputException {
		
		super();
		// With no data file the map stays empty and dataFile stays null, so creating the folder
		// and loading are both skipped.
		if( dataFile == null )
			return;

		this.dataFile = dataFile;
		this.valueType = valueType;
		ensurePath();
		if( dataFile.exists() ) {
			try {
				loadFromFile();
			} catch (IOException e) {
				LoggingFW.log( 40000, this, "Unable to read " + dataFile + ". Error: " + e.getMessage() );
			}
		}
	}
	
	private void ensurePath() 
		throws InvalidInputException {

		File parent = dataFile.getParentFile();
		if( parent.exists() )
			return ;
		
		// mkdirs also creates any missing ancestor folders; a false result means the folder could
		// not be made, and this is reported as InvalidInputException.
		if( !parent.mkdirs() ) {
			throw new InvalidInputException( "Unable to create parent folder for data file. " + parent.getAbsolutePath() );
		}
	}
	
	public File getDataFile(){
		return dataFile;
	}
	
	@SuppressWarnings("unchecked")
	private void loadFromFile()
		throws IOException {
	
		BufferedReader reader = new BufferedReader(
				  new InputStreamReader( new FileInputStream( dataFile ), StandardCharsets.UTF_8 ) );

		while(true) {
			String line = reader.readLine();
			if( line == null )
				break;
			if( line.trim().isEmpty() )
				continue;
			
			// For the line "003one333" the length is 3, the key is "one" and the value is "333"; a
			// line whose length field gives -1 is dropped.
			int keyLength = TGlob.strToInt( line.substring( 0, 3 ), -1 );
			if( keyLength == -1 )
				continue;
			
			if( line.length() < keyLength )
				continue; 

			// A value that does not parse as the chosen number type, or a line too short to hold
			// its key, throws inside this block, and that line is skipped without notice.
			try {
				String key = line.substring( 3, keyLength + 3 ); 
				String value = line.substring( keyLength + 3 );
				
				if( valueType == VT_INTEGER ) {
					this.put( (K)key, (V)new Integer( value ));
				} else if( valueType == VT_LONG ){
					this.put((K)key, (V)new Long( value ));
				} else {
					this.put( (K)key, (V)value );
				}
			}catch( Throwable t ) { }
		}
		reader.close();
	}
	
	public void saveToDisk() 
		throws IOException {

		BufferedWriter output =
				new BufferedWriter( new OutputStreamWriter( new FileOutputStream( dataFile )  , StandardCharsets.UTF_8) );

		Set<K> keys = keySet();
		Iterator<K> iterator = keys.iterator();
		while( iterator.hasNext() ) {
			K oneKey = iterator.next();
			String keyStr = oneKey.toString();
			String value = get( oneKey ).toString();
			// Keys longer than 999 characters are left out, since their length would not fit the
			// three-character field that loadFromFile reads back.
			if( keyStr.length() > 999 )
				continue;
			StringBuffer line = new StringBuffer();
			line.append( TGlob.padStringR( keyStr.length() + "", 3 , '0') );
			line.append( keyStr ).append( value ).append( "\r\n" );
			output.write( line.toString() );
		}
		output.flush();
		output.close();
	}
}
