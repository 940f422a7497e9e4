package com.velronia.commons.cache;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

/*******************************************************************************************************************************
 * Manages relations between two objects. Both source and target are strings. Each source can have multiple target strings
 * and each target string can have multiple sources. This class allows you to maintain such relations and query them. 
 * 
 * The file holds one source-target pair on each line.
 ***********************************************************************************************************************************/
public class RelationStore {
	
	private boolean keysCaseSensitive;
	private boolean valuesCaseSensitive;
	private static final String EMPTY = "";
	private static final String BLANK = "";

	private Validator validator;
	
	/**
	 * Points the the file where the list of keys and values are saved and loaded
	 */
	private File file;
	
	/**
	 * Message of the last error that happened while loading the file
	 */
	private String loadError;
	
	/**
	 * Maps each key to the set of its values.
	 */
	private Map<String, Set<String>>		entries = new Hashtable<String, Set<String>>();

	/**
	 * Initializes this class with a file from which relations are loaded and to which they are saved.
	 * 
	 * @param file - must point to a file, not a folder. The file need not exist
	 * @throws InvalidInputException
	 */
	public RelationStore(File file) throws InvalidInputException{
		this(file, new NullValidator(), false, false);
	}
	
	
	/**
	 * Keys and values that are not case sensitive are put in lower case.
	 * @param file
	 * @param validator
	 * @param keysCaseSensitive
	 * @param valuesCaseSensitive
	 * @throws InvalidInputException if the file is null
	 */
	public RelationStore(
			File file, 
			Validator validator, 
			boolean keysCaseSensitive, 
			boolean valuesCaseSensitive) throws InvalidInputException{
		
		
		if (file == null){
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		
		this.file = file;

		this.keysCaseSensitive 		= keysCaseSensitive;
		this.valuesCaseSensitive	= valuesCaseSensitive;
		this.validator				= validator;
		
		loadInto(entries);
	}
	
	
	/**
	 * Initializes this class with content. 
	 * 
	 * @param content - plain text containing entries, one pair on each line
	 * @throws IOException - if the content cannot be read
	 */
	public RelationStore(
			String content, 
			Validator validator, 
			boolean keysCaseSensitive,
			boolean valuesCaseSensitive) throws IOException{


		this.keysCaseSensitive 		= keysCaseSensitive;
		this.valuesCaseSensitive	= valuesCaseSensitive;
		this.validator				= validator;		
		
		parseEntries(entries, new StringReader(content));
	}
	
	/**
	 * Loads the file pointed to by this object into the memory. The data is stored in the form of
	 * "from to". Each pair on its line.
	 * @see #save()
	 */
	private boolean loadInto(Map<String, Set<String>> map){

		// restore from backup, if one exists
		restoreFromBackup(file);
		
		// Data to start with? 
		if (!file.exists()){
			return false;
		}
		
		try{
			FileReader fin = new FileReader(file);
			
			parseEntries(map, fin);
			
			// close the file
			fin.close();
		}catch(IOException ex){
			loadError = ex.getMessage();
		}
		return true;
	}
	
	/**
	 * Adds a key-value pair to this key-relation. If it already exists, the new value is ignored.
	 * @param key
	 * @param value
	 * @return all the values for the key, including the new value. <b>Do not modify the set you get.</b>
	 */
	public Set<String> addEntry(String key, String value){
		return putEntry(key, value, entries);
	}
	
	/**
	 * Check if the backup is enabled
	 * @return
	 */
	private boolean isBackupEnabled(){
		return System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
	}
	
	private void restoreFromBackup(File targetFile){
		// There must be a backup file
		File fbackup = backupFile(targetFile);
		if (!fbackup.exists()){
			return;
		}
		
		// if the file does not exist, restore it
		if (!targetFile.exists()){
			// file does not exist, try to restore it
			LoggingFW.log(30000, this, StringDecoder.decode("")+targetFile+StringDecoder.decode(""));
			if (FileInfoTool.createDefault().copyFile(fbackup, targetFile)) {
				// restored. Great.
				return;
			}
			LoggingFW.log(40000, this, StringDecoder.decode("")+fbackup+StringDecoder.decode("")+targetFile);
		}
		
		// the file exists, is it corrupt?
		if (targetFile.length()<fbackup.length() ){
			LoggingFW.log(30000, this, StringDecoder.decode("")+targetFile+StringDecoder.decode(""));
		
			if (!targetFile.delete()){
				// deletion failed, bye bye
				LoggingFW.log(40000, this, StringDecoder.decode("")+targetFile+StringDecoder.decode(""));
				return;
			}
			// deleted, successfully, restore it now
			if (FileInfoTool.createDefault().copyFile(fbackup, targetFile)){
				// restored succesfully. bravo.
				return;
			}
			LoggingFW.log(40000, this, StringDecoder.decode("")+fbackup+StringDecoder.decode("")+targetFile);
		}
	}
	
	private void backupBeforeSave(File targetFile){
		if (!isBackupEnabled()){
			return;
		}
		deleteBackup(targetFile);
		// get the backup file and copy the targetFile to that backup file
		File fbackup = backupFile(targetFile);
		if (FileInfoTool.createDefault().copyFile(targetFile, fbackup)){
			// life is good
			return;
		}
		LoggingFW.log(40000, this, StringDecoder.decode("")+targetFile+StringDecoder.decode("")+fbackup);
	}

	private boolean deleteBackup(File targetFile){
		// Get the backup file 
		File fbackup = backupFile(targetFile);
		if (!fbackup.exists()){
			// it has been deleted or it never existed.
			return true;
		}
		// Backup file exists, delete it
		if (!fbackup.delete()){
			LoggingFW.log(40000, this, StringDecoder.decode("")+fbackup+StringDecoder.decode(""));
			return false;
		}
		return true;
	}
	
	/**
	 * Adds all entries of another store to this one.
	 * @param other
	 */
	public void mergeFrom(RelationStore other){
		
		Iterator <String> it = other.entries.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			Set<String> values = other.entries.get(key);
			
			if (!(entries.containsKey(key))){
				Set<String> sx = new HashSet<String>();
				sx.addAll(values);
				entries.put(key, sx);
			}else{
				// entry for this key exists. Just avoid duplication
				entries.get(key).addAll(values);
				
			}
		}
		
		return;
	}

	/**
	 * Removes a key from this key-relation.
	 * @param key value
	 * @return the number of values removed.
	 */
	public int removeKey(String key) {
		Set<String> set = entries.remove(key);
		if (set==null){
			return 0;
		}else{
			return set.size();
		}
	}	
	
	/**
	 * Checks to see if a particular key-value entry exists or not.
	 * @param key - put in lower case unless keys are case sensitive. The key is not a regular expression.
	 * @param value - put in lower case unless values are case sensitive. The value is not a regular expression.
	 * @return true is the entry exists.
	 */
	public boolean containsEntry(String key, String value){
		
		if (!keysCaseSensitive){
			key = key.toLowerCase();
		}
		
		if (!valuesCaseSensitive){
			value = value.toLowerCase();
		}
			
		Set<String> set = entries.get(key);
		if (set == null){
			return false;
		}
		
		return set.contains(value);
	}
	
	/**
	 * Returns all the entries for a particular key. If no entry is found, an empty set is returned.
	 * @param key - a key in this key-relation
	 * @return an empty set if no entry is found
	 */
	public Set<String> getValues(String key){
		
		Set<String> values =  entries.get(key);
		
		return (values == null) ? new HashSet<String>() : values;
	}
	
	public List<String> getSortedValues(String key){
		
		List<String> values = new ArrayList<String>();
		
		Set<String> set =  entries.get(key);
		
		if (set!=null && set.size()>0){
			values.addAll(set);
			Collections.sort(values);
		}
		
		return values;
	}

	/**
	 * 
	 * @return the message of the last load error
	 */
	public String getLoadError() {
		return loadError;
	}
	
	public boolean isKeysCaseSensitive() {
		return keysCaseSensitive;
	}

	public boolean isValuesCaseSensitive() {
		return valuesCaseSensitive;
	}
	
	/**
	 * Returns the number of keys
	 */
	public int size(){
		return entries.size();
	}
	
	/**
	 * Saves the data to the file. The data is stored in the form of
	 * "From To". Each pair on its line.
	 * @see #reload()
	 */
	public void save(){
		if (file==null){
			return;
		}
		String newLine = "\r\n";		// <CRLF>
		
		int max=Integer.parseInt(System.getProperty(StringDecoder.decode(""), BLANK));
		boolean savedPartial=false;
		
		try{
			int counter=0;
			
			backupBeforeSave(file);
			
			FileOutputStream fout = new FileOutputStream(file);
			
			Iterator<String> it = entries.keySet().iterator();
			
			while (it.hasNext()) {
				counter++;
				String key = it.next();
				Set<String> set = entries.get(key);
				if (set!=null){
					Iterator<String> it2 = set.iterator();
					while (it2.hasNext()) {
						String value = (String) it2.next();
						String line = BLANK + key + StringDecoder.decode("") + value + BLANK + newLine;
						fout.write(line.getBytes());
					}
				}
				if ((max>0) && (counter>max) ){
					savedPartial=true;
					break;
				}
			}
			// close the file
			fout.close();
			
			if (savedPartial){
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				return;
			}
			
			// Everything saved successfully. Delete the backup file
			deleteBackup(file);
		}catch(IOException ex){
			LoggingFW.log(40000, this, StringDecoder.decode("")+file);
		}
	}

	/**
	 * Reloads the entries from the file, replacing the ones in memory.
	 */
	public void reload(){
		
		if (file==null){
			return;
		}

		Map<String, Set<String>> newList = new Hashtable<String, Set<String>>();
		
		loadInto(newList);
		
		entries = newList;
	}

	/**
	 * Return the backup file. This method does not check if the backup is enabled or not.
	 * @return an instance of the backup file.
	 */
	File backupFile(File sourceFile){
		return new File(sourceFile.getParentFile(), sourceFile.getName()+EMPTY);
	}
	
	/**
	 * Puts the key-value items in the table.
	 * @param key - from
	 * @param value - to
	 * @param table - data structure to put the items in
	 * @return all the values for the key, including the new value. <b>Do not modify the set you get.</b>
	 */
	private Set<String> putEntry(String key, String value, Map<String, Set<String>> table){
		
		Set<String> set = table.get(key);
		
		if (set == null){
			set = new HashSet<String>();
			
			set.add(value);
			table.put(key, (HashSet)set);
			return set;
		}
		
		// a set already exists for this key, go through the set and ....
		if (set.contains(value)){
			LoggingFW.log(10000, BLANK, value+StringDecoder.decode(""));
			return set;
		}else{
			set.add(value);
		}
		
		return set;
	}

	/**
	 * 
	 * @param map
	 * @param reader - where to read data from. Closing the stream remains caller's job.
	 * @throws IOException
	 */
	private void parseEntries(
			Map<String, Set<String>> map,
			Reader reader) throws IOException{
		
		LineNumberReader lin = new LineNumberReader(reader);

		String data = null;
		int lineCount = 0;
		
		while (   (data = lin.readLine()) != null){
			lineCount++;
			if (data.isEmpty()){
				continue;
			}
			// parse the From and To nodes 
			TokenHolder list = null;
			if ((list = new TokenHolder(data, BLANK, '\"', false)).size()<2){
				LoggingFW.log(30000, BLANK, StringDecoder.decode("")+lineCount+StringDecoder.decode(""));
				continue;
			}
			
			// everything is lower case if it is case insensitive
			
			String from = keysCaseSensitive ? list.get(0) : list.get(0).toLowerCase();
			String to 	= valuesCaseSensitive ? list.get(1) : list.get(1).toLowerCase();
			
			// Ok now validate 
			String error = null;
			if ((validator!=null) && ((error=(validator.validate(from, to)))!=null)){
				LoggingFW.log(40000, BLANK, error);
				continue;
			}
			// from and to are okay, put them in the map
			putEntry(from, to, map);			
		}
	}
	
}
