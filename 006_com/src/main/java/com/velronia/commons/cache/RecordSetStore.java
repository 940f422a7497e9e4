package com.velronia.commons.cache;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.fileio.FileOperator;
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

/**
 * A store mapping each key to a set of values, optionally persisted to a file with one key/value pair per line.
 */
public class RecordSetStore {
	/** The store */
	private Map<String, Set<String>> 		entries; 
	private static final String EMPTY_PREFIX			= ""; 
	private static final String EMPTY_SUFFIX 		= ""; 
	/** This is used for both, the data and its backup file */
	private File 			file; 
	/** Message of the last failed load, if any */ 
	private String					loadError;
	/** If set to true, the keys in the store are left in their original case, otherwise everything is forced to lowercase. */ 
	private boolean 				caseSensitiveKeys; 
	/** If set to true, the data in the store is left in its original case, otherwise everything is forced to lowercase. */ 
	private boolean 				caseSensitiveValues; 
	
	private PairValidator			checker;

	/**
	 * Constructor; the store lives in memory only and is not saved to the disk.
	 * 
	 * @param fileName text holding the key/value lines to load
	 * @param validator checks each pair before it is added; may be null
	 * @param isCaseSensitiveKeys if false, keys are forced to lowercase
	 * @param isCaseSensitiveValues if false, values are forced to lowercase
	 * @throws IOException if the text cannot be read
	 */
	public RecordSetStore(String fileName, PairValidator validator, boolean isCaseSensitiveKeys, boolean isCaseSensitiveValues) throws IOException {
		caseSensitiveKeys 		= isCaseSensitiveKeys; 
		caseSensitiveValues 	= isCaseSensitiveValues; 
		entries 				= new Hashtable<String, Set<String>>(); 
		checker = validator; 
		StringReader reader = new StringReader(fileName); 
		parseInto(entries, reader);
	}

	public RecordSetStore(File file) throws InvalidInputException {
		this(file, new NullPairValidator(), false, false); 
	}
	
	/**
	 * Constructor
	 * 
	 * @param fileIn instance of 'File' pointing to the store; it is loaded if it exists
	 * @throws InvalidInputException if fileIn is null
	 */
 	public RecordSetStore(File fileIn, PairValidator validator, boolean isCaseSensitiveKeys, boolean isCaseSensitiveValues) throws InvalidInputException {
 		if (fileIn == null) {
 			throw new InvalidInputException(unnamed.I.d("")); 
 		}
 		
		file 					= fileIn; 
		this.caseSensitiveKeys 	= isCaseSensitiveKeys;
		this.caseSensitiveValues= isCaseSensitiveValues;
		entries 				= new Hashtable<String, Set<String>>(); 
		checker = validator; 
		load(entries);
	}
 	
 	public Set<String> addValue(String key, String value) {
 		return addValueTo(key, value, entries); 
 	}
 	
 	/**
 	 * 
 	 * @param key key to look up
 	 * @param value value to search for
 	 * @return true if the key-value pair exists, false otherwise 
 	 */
 	public boolean containsValue(String key, String value) {
 		if (!caseSensitiveKeys) {
 			key = key.toLowerCase(); 
 		}
 		if (!caseSensitiveValues) {
 			value = value.toLowerCase(); 
 		}
 		
 		Set<String> set; 
 		if ((set = entries.get(key)) == null) {
 	 		return false; 
 		} else {
 	 		return set.contains(value); 
 		}
 	}

 	/**
 	 * @param key set to the key to remove the values for   
 	 * @return number of values removed   
 	 */
 	public int removeKey(String key) {
 		Set<String> set; 
 		if ((set = entries.remove(key)) == null) {
 			return 0; 
 		}
 		return set.size(); 
 	}
 	
	File backupFile(File dataFile) {
		return new File(dataFile.getParentFile(),  dataFile.getName() + EMPTY_SUFFIX); 
	}
	
 	/**
 	 * Adds the string value to the collection of values for the string key 
 	 * @param key String primary key 
 	 * @param value String value to the value associated with the supplied key
 	 * 
 	 * @return the set of values associated with the key 
 	 */
 	private Set<String> addValueTo(String key, String value, Map<String, Set<String>> entries) {
		
		Set<String> valueList; 
 		if ((valueList = entries.get(key)) == null) {
 			// the nested collection has not been created
 			valueList = new HashSet<String>(); 
 			valueList.add(value); 
 			entries.put(key, valueList); 
 			return valueList; 
 		}
		
 		// the nested collection exists, so call the add() method
 		if (!valueList.contains(value)) {
	 		valueList.add(value); 
	 		return valueList; 
 		}
 		
 		// the value already exists; log it.
 		LoggingFW.log(10000, "", value + unnamed.I.d("")); 
 		
 		return valueList; 
 	}
 	
 	public String getLoadError() {
 		return loadError; 
 	}
 	
 	/**
 	 * Merges the content of this store with that of the other store; if both stores contain the same key-value pair, 
 	 * that key-value pair is ignored. 
 	 * 
 	 * @param other a DataStore instance
 	 */
 	public void mergeFrom(RecordSetStore other) {
 		for(String key: other.entries.keySet()) {
 			Set<String> values = other.entries.get(key); 
 			
 			if (entries.containsKey(key)) {
 				entries.get(key).addAll(values);
 			} else {
 	 			Set<String> newValues = new HashSet<String>(); 
 				newValues.addAll(values); 
 				entries.put(key, newValues); 
 			}
 		}
 	}
 	
 	/**
 	 * Persists the data store maintained by this instance to the disk.
 	 */
 	public void save() {
 	 		
 		if (file == null) {
 			return; 
 		}
 		
 		String delimiter = "\r\n"; 
 		
 		try {
 			// Check if we need to break up the file 
 			int maxLineLimit = Integer.parseInt(System.getProperty(unnamed.I.d(""), "")); 
 			boolean breakupLimitExceeded = false; 
 			
 	 		int cnt = 0; 
 	 		rotateBackup(file); 
 	 		FileOutputStream fos = new FileOutputStream(file);
 			for(String key: entries.keySet()) {
 				cnt++; 
 				
 				Set<String> values; 
 				if ((values = entries.get(key)) != null) {
 	 				for(Iterator<String> it = values.iterator(); it.hasNext(); ) {
 	 					String value = it.next(); 
 				
 	 					String line = EMPTY_PREFIX + key + unnamed.I.d("") + value + EMPTY_SUFFIX + delimiter; 
 	 				
 	 					fos.write(line.getBytes()); 
 	 				} 
 				}
 				
 				if (maxLineLimit > 0 && cnt > maxLineLimit) {
 					breakupLimitExceeded = true; 
 					break; 
 				}
 				
 			}
 			
 			fos.close(); 
 			
 			if (breakupLimitExceeded) {
 				LoggingFW.log(30000, this, unnamed.I.d(""));
 			} else {
 				deleteBackup(file); 
 			}
 		} catch (IOException e) {
 			LoggingFW.log(40000, this, unnamed.I.d("") + file); 
 		}
 		
 	}
 	
 	private void syncWithBackup(File mainFile) {
 		File backupFile = backupFile(mainFile); 
 		if (!backupFile.exists()) {
 			return; 
 		}
 		
 		if (!mainFile.exists()) {
 			// main file doesn't exist; restore the backup 
 			LoggingFW.log(30000, this, unnamed.I.d("") + mainFile + unnamed.I.d("")); 
 			if (FileOperator.createChecker().copy(backupFile, mainFile)) {
 				return; 
 			}
 			
 			LoggingFW.log(40000, this, unnamed.I.d("") + backupFile + unnamed.I.d("") + mainFile); 
 		} 
 		
 		if ( mainFile.length() < backupFile.length() ) {
 			// incomplete/corrupted file; restore the backup 
 			LoggingFW.log(30000, this, unnamed.I.d("") + mainFile + unnamed.I.d("")); 

 			if (!mainFile.delete()) {
 				LoggingFW.log(40000, this, unnamed.I.d("") + mainFile + unnamed.I.d("")); 
 				return;
 			} 
 			
 			if (FileOperator.createChecker().copy(backupFile, mainFile)) {
 				return;
 			}
 			
 			LoggingFW.log(40000, this, unnamed.I.d("") + backupFile + unnamed.I.d("") + mainFile); 
 		}
 	}
 	
 	/**
 	 * Return all the values corresponding to the supplied key. 
 	 *  
 	 * @param key a String value corresponding to the primary key
 	 * @return a set representing all values associated with the key; an empty set
 	 * 		   if no such key or values exists.
 	 */
 	public Set<String> getValues(String key) {
 		Set<String> values; 
 		if ((values = entries.get(key)) == null) {
 			return new HashSet<String>(); 
 		}
 		return values; 
 	}

 	/**
 	 * Returns true if the case of values in the store is preserved, otherwise it is forced to lowercase. 
 	 * 
 	 * @return the caseSensitiveValues 
 	 */
 	public boolean isCaseSensitiveValues() {
 		return caseSensitiveValues;
 	}

 	/**
 	 * Return a list of all the values corresponding to the supplied key
 	 * @param key a String value corresponding to the primary key
 	 * @return an ArrayList containing the values, or an empty list, if the entry is not found. 
 	 */
 	public List<String> getSortedValues(String key) {

 		List<String> list = new ArrayList<String>(); 
 		
 		Set<String> values; 
 		if ((values = entries.get(key)) != null && values.size() > 0) {
 			list.addAll(values);
 	 		Collections.sort(list);
 		}
 		
 		return list; 
 	}

 	private boolean isSyncRequested() {
 		return System.getProperty(unnamed.I.d(""), unnamed.I.d("")).equalsIgnoreCase(unnamed.I.d("")); 
 	}

 	/**
 	 * Deletes the backup
 	 * 
 	 * @return true if it was all successful, false otherwise.
 	 */
	private boolean deleteBackup(File mainFile) {

		File backupFile = backupFile(mainFile); 
		if (!backupFile.exists()) {
			return true; 
		}
		
 		if (!backupFile.delete()) {
 			LoggingFW.log(40000, this, unnamed.I.d("") + backupFile + unnamed.I.d("")); 
 			return false; 
 		} 
 		
 		return true; 
	}

 	/**
 	 * Loads entries from the file, if the file exists; otherwise, the store starts as an empty store
 	 */
	private boolean load(Map<String, Set<String>> store) {
		
		syncWithBackup(file); 
		
		if (!file.exists()) {
			return false;
		}
		
		try {
			FileReader reader = new FileReader(this.file);
 			parseInto(store, reader); 
			reader.close(); // close the reader 
		} catch (IOException e) {
			loadError = e.getMessage(); 
		} 

		return true; 
	}

 	/**
 	 * Reloads the entries from the backing file 
 	 */
 	public void reload() {
 		
 		if (file == null) {
 			return; 
 		}
 		
		Hashtable<String, Set<String>> tempEntries = new Hashtable<String, Set<String>>(); 
		load(tempEntries); 
		entries = tempEntries; 
 		
 	}
 	
	/**
	 * @return the caseSensitiveKeys
	 */
	public boolean isCaseSensitiveKeys() {
		return caseSensitiveKeys;
	}

	/**
	 * Parses multiple lines of key/value pairs and adds them to the supplied store (map). 
	 * 
	 * @param store map reference of the caller's store
	 * @param reader Reader containing the key/value pairs (lines) 
	 * @throws IOException
	 */
	private void parseInto(Map<String, Set<String>> store, Reader reader) throws IOException {
		LineNumberReader lineNumberReader = new LineNumberReader(reader); 

		String nextLine; 
		int lineNumber = 0; 
		while ((nextLine = lineNumberReader.readLine()) != null) {
			lineNumber++; 
			if (nextLine.isEmpty()) {
				continue; 
			}
			
 	 		Tokenizer lineTokenizer = new Tokenizer(nextLine, unnamed.I.d(""), '\"', false); 
 	 		
 	 		if (lineTokenizer.countTokens() < 2) {
 	 			// Hmm... invalid data
 	 			LoggingFW.log(30000, EMPTY_PREFIX, unnamed.I.d("") + lineNumber + unnamed.I.d("")); 
 	 			continue; 
 			}
			
 			String key = caseSensitiveKeys ? lineTokenizer.getToken(0) : lineTokenizer.getToken(0).toLowerCase(); 
 			String value = caseSensitiveValues ? lineTokenizer.getToken(1) : lineTokenizer.getToken(1).toLowerCase(); 
 			
 			String error; 
 			if (checker != null && (error = checker.validate(key, value)) != null) {
 	 			LoggingFW.log(40000, EMPTY_PREFIX, error); 
 				continue;
 			}
 			
 			addValueTo(key, value, store); 
		}
	}

	private void rotateBackup(File mainFile) {
 		// We have to create a backup file before writing to the file. 
 		
		if (!isSyncRequested()) {
			return; 
		}
		
 		deleteBackup(mainFile); 
 			
 		File backupFile = backupFile(mainFile); 
 		if (!FileOperator.createChecker().copy(mainFile, backupFile)) {
 			LoggingFW.log(40000, this, unnamed.I.d("") + mainFile + unnamed.I.d("") + backupFile); 
 			return; 
 		} 
 		
	}

	/**
 	 * Returns the number of primary keys in the store
 	 */
 	public int size() {
 		return entries.size(); 
 	}
 	
}
