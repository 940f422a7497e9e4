package com.velronia.commons.store;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * This class implements a simple persistent store for Map of strings. 
 * Map is implemented as key to Set<String>. Set is a list of values for a given key. 
 * <p>
 * Lines starting with a fixed prefix are skipped when loading.
 */
public abstract class MultiMapStore {
	
	protected boolean dirty;
	
	/**
	 *  Holds the lines that could not be split into a key and values. Not returnable to the user of this class.
	 */
	protected StringBuffer comments;
	
	/**
	 *  holds the map data
	 */
	protected Hashtable<String, Set<String>> entries;	

	/***
	 * @return  The file where this map will be persisted
	 */
	abstract protected File getFile();
	
	/**
	 * @return  The separator between the key and its values in the file
	 */
	abstract protected String getSeparator();

	public MultiMapStore (){
		
		comments = new StringBuffer();
		entries  = new Hashtable<String, Set<String>>();
		dirty = false;
		load();
	}
	
	protected boolean isCaseInsensitive(){
		return false;
	}
		
	/**
	 * Number of keys in this multi map 
	 */
	public int getSize(){
		return entries.size();
	}
	
	/**
	 * Values with the given key as union of all these values is be returned.
	 * 
	 * @param key
	 */
	public Set<String> getValues( String key ){
		return entries.get(key);
	}
	
	protected void validate( String key, String value ) throws InvalidInputException{}
	
	
	public void add2( String key , String value ) throws InvalidInputException{
		
		if( value == null || key == null ){
			throw new InvalidInputException(unnamed.I.C(""));
		}
		
		validate( key , value );
		
		if( isCaseInsensitive() ){			
			value = value.toLowerCase();
		}	
		
		Set<String> values ;
		if( entries.containsKey(key)){
			values = entries.get(key);
			values .add(value);
		}else {

			values = new HashSet<String>();
			values .add(value);
			entries.put( key, values  );			
		}
		
		dirty=true;
	}
	
	/**
	 * Attempts to load values from the hash file
	 */
	public void load(  ){
		
		File file = getFile();
		if( !file.exists() ){
			return;
		}
		
		try {

			FileInputStream fis = new FileInputStream( getFile() );
			Reader stream = new BufferedReader( new InputStreamReader( fis, StandardCharsets.UTF_8) );
			LineNumberReader reader = new LineNumberReader(stream);
			String line;

			while( (line=reader.readLine())!=null){
				
				line = line.trim();
				
				// skip lines starting with the ignored prefix
				if( line.startsWith(unnamed.I.C(""))){
					continue;
				}				

				TokenHolder parser = new TokenHolder( line , getSeparator() , true );
				int size2 = parser.getTokenCount();
				
				// there should be at least 2 parts. The key and at least one value
				if( size2 < 2 ){
					comments.append(line).append( FileUtil.LINE_SEPARATOR );
					continue;
				}				
				
				String key = parser.getToken(0);
				Set<String> values = new HashSet<String>(5);
				for( int i=1 ; i<size2 ; i++ ){
					
					String value = parser.getToken(i);
					
					if( value.trim().length() > 0 ){
						values.add(value);
					}				
				}
				
				entries.put(key, values);
			}
			
			reader.close();
			stream.close();
			
		} catch (IOException e) {			
			LoggingFW.log(  40000 , this , unnamed.I.C("") + file + unnamed.I.C("") + e.getMessage() );
		}
		
	}
	
	/**
	 * Save the data that is currently in the hash
	 * 
	 */
	public synchronized void save(  ){
		
		if( !dirty ){
			// there is no reason to update this file
			return;
		}
		
		File file = getFile();
		try {
			
			FileOutputStream fos = new FileOutputStream( file , false ); // Do not append. Overwrite the existing file
			OutputStream stream = new BufferedOutputStream(fos);

			Enumeration set = entries.keys();
			while( set.hasMoreElements() ){
				String key = (String) set.nextElement();
				Set<String> value = entries.get(key);
				StringBuffer sb = new StringBuffer();
				sb.append(key).append(getSeparator() ).append(
					FileUtil.join(value.toArray() ,getSeparator() ));
				sb.append( FileUtil.LINE_SEPARATOR );
				
				stream.write( sb.toString().getBytes(StandardCharsets.UTF_8) );
			}
	
			stream.close();
			fos.close();
			
			dirty = false;
			
		} catch (IOException e) {			
			LoggingFW.log(  40000 , this , unnamed.I.C("") + file + unnamed.I.C("") + file );
		}
		
	}

}
