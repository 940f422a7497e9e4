/*
 * Keeps an in-memory map from each key to a set of unique values, filled from a line-based text
 * file or from a string, and can write the map back to its file. parseLines takes the first two
 * tokens of each non-empty line as key and value. It lowercases them unless the matching
 * case-sensitive flag is set, passes them to the PairValidator, and adds pairs that pass. Loading
 * from a file first restores the file from a backup copy when the file is missing or shorter than
 * that backup. save creates the backup when a system property allows it, rewrites the file and
 * deletes the backup only after a complete write. String-based indexes have no file, so reload and
 * save return at once for them.
 */
package com.velronia.commons.cache;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.fileio.FileSystemProbe;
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

public class PairIndex {
	private static final String KEY_SEPARATOR = ""; 
	private static final String VALUE_SEPARATOR = ""; 
	private File file;
	/**
	 * Hashtable rejects null keys and values, so a null key passed to addEntry, getValues or
	 * removeKey throws NullPointerException.
	 */
	private Map<String, Set<String>> index = new Hashtable<String, Set<String>>();
	private boolean keysCaseSensitive;
	private boolean valuesCaseSensitive;
	/**
	 * Set when reading the file throws an IOException; a later successful load does not clear it.
	 */
	private String loadError;
	private PairValidator validator; 
	
	private boolean isEnabledByProperty() {
		// Backups are made only when the property matches the expected text, ignoring case; the
		// second argument is the value used when the property is unset.
		return System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equalsIgnoreCase(StringDecoder.xorDecode(""));
	}	
	/**
	 * Constructor. All entries are LOWER CASED
	 */
	public PairIndex(File file) throws InvalidInputException {
		// Uses NullValidator, which accepts every pair, and folds both keys and values to lower
		// case.
		this(file, new NullValidator(), false, false);
	}
	
	public PairIndex(File file, PairValidator validator, boolean keysCaseSensitive, boolean valuesCaseSensitive) throws InvalidInputException {
		super();
		if (file == null)
			throw new InvalidInputException(StringDecoder.xorDecode(""));
		this.file = file;
		this.keysCaseSensitive = keysCaseSensitive;
		this.valuesCaseSensitive = valuesCaseSensitive;
		this.validator = validator;
		// A missing file leaves the index empty rather than throwing.
		this.loadIndex(index);
	}
	public PairIndex(String usegroup, PairValidator validator, boolean keysCaseSensitive, boolean valuesCaseSensitive) throws IOException {
		super();
		this.keysCaseSensitive = keysCaseSensitive;
		this.valuesCaseSensitive = valuesCaseSensitive;
		this.validator = validator;
		this.parseLines(index, new StringReader(usegroup));
	}	
	public void reload() {
		if (file == null)
			return; // Cannot reload strings
		
		// Use a different index because we don't want to loose the previous one
		Map<String, Set<String>> scratchInxex = new Hashtable<String, Set<String>>();
		this.loadIndex(scratchInxex);
		this.index = scratchInxex;
	}
	public boolean isKeysCaseSensitive() {
		return keysCaseSensitive;
	}
	public boolean isValuesCaseSensitive() {
		return valuesCaseSensitive;
	}

	File getBackupFile(File file) {
		return new File(file.getParentFile(), file.getName() + ""); 
	}

	private void backupFile(File file) {
		if (!this.isEnabledByProperty()) {
			return;
		}
		// Any old backup is removed first, so a failed copy cannot leave a stale backup behind.
		this.deleteBackup(file);
		File backup = this.getBackupFile(file);
		if (!FileSystemProbe.createOperations().copyFile(file, backup)) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + file + StringDecoder.xorDecode("") + backup); 
		}
	}

	private boolean deleteBackup(File file) { 
		File backup = this.getBackupFile(file);
		if (!backup.exists())
			return true;
		else if (!backup.delete()) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + backup + StringDecoder.xorDecode("") ); 
			return false;
		} else
			return true;
	}

	private void restoreFromBackup(File file) {

		File backup = this.getBackupFile(file);
		if (!backup.exists()) {
			return;
		}
		
		// If copying the backup over a missing file fails, execution continues to the size check
		// below, where File.length reports 0 for the missing file.
		if (!file.exists()) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + file + StringDecoder.xorDecode("")); 
			if (FileSystemProbe.createOperations().copyFile(backup, file)) {
				return;
			} else {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + backup + StringDecoder.xorDecode("") + file); 
			}
			
		}
		
		// A file smaller than its backup is treated as a cut-short write. For example, a 120-byte
		// file with a 300-byte backup is deleted and replaced by a copy of the backup, while a
		// file of equal or larger size is kept.
		if (file.length() < backup.length()) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + file + StringDecoder.xorDecode("")); 
			if (!file.delete())
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + file + StringDecoder.xorDecode("")); 
			else if (FileSystemProbe.createOperations().copyFile(backup, file)) {
				return;
			} else {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + backup + StringDecoder.xorDecode("") + file); 
			}
		}		
	}
	private boolean loadIndex(Map<String, Set<String>> index) {
		
		// The restore runs before the existence check, so a file lost during a save can come back
		// from its backup.
		this.restoreFromBackup(this.file);
		
		if (!file.exists())
			return false;

		try {
			FileReader reader = new FileReader(file);
			this.parseLines(index, reader);
			reader.close();
			return true;
		} catch (IOException e) {
			// Pairs parsed before the error stay in the map.
			this.loadError = e.getMessage();
			return true;
		}
	}
	private void parseLines(Map<String, Set<String>> index, Reader reader) throws IOException {
		reader = new LineNumberReader(reader);
		int line = 0;
		String s;
		
		while ((s = ((LineNumberReader)reader).readLine()) != null) {
			line++;
			if (s.isEmpty())
				continue;
			TokenHolder df = new TokenHolder(s, StringDecoder.xorDecode(""), '"', false);
			// Lines with fewer than two tokens are logged with their 1-based line number and
			// skipped; tokens after the second are ignored.
			if (df.getTokenCount() < 2) {
				LoggingFW.log(30000, "", StringDecoder.xorDecode("") + line + StringDecoder.xorDecode(""));  
				continue;
			}
			
			String key = this.keysCaseSensitive ? df.getTokenAt(0) : df.getTokenAt(0).toLowerCase();
			String value = this.valuesCaseSensitive ? df.getTokenAt(1) : df.getTokenAt(1).toLowerCase();

			String errorMessage = null;
			// With no validator every pair is accepted. A rejected pair is logged with the
			// validator's message and left out. The validator sees the case-folded forms.
			if (this.validator != null && (errorMessage = this.validator.validate(key, value)) != null) {
				LoggingFW.log(40000, "", errorMessage);  
				continue;
			}							

			this.addToIndex(key, value, index);
		}		
	}
	/**
	 * Returns the live set stored in the map. A duplicate value is logged and not added again. Key
	 * and value are stored as given, so addEntry skips the lowercasing that parseLines and
	 * containsEntry apply.
	 */
	private Set<String> addToIndex(String key, String value, Map<String, Set<String>> index) {
		Set<String> values = index.get(key);
		if (values == null) {		
			values = new HashSet<String>();
			index.put(key, values);
			values.add(value);
		} else {
			if (values.contains(value)) {
				LoggingFW.log(10000, "", value + StringDecoder.xorDecode(""));  
			} else {
				values.add(value);
			}
		}
		return values;
	}
	public int getKeyCount() {
		return index.size();
	}
	public Set<String> getValues(String key) {
		Set<String> values = index.get(key); 
		// The set returned for an existing key is the stored one, so changing it changes the
		// index; for an unknown key a new empty set is returned and not stored.
		return values == null ? new HashSet<String>() : values;
	}
	/**
	 * Returns the unique values of the key as a sorted list.
	 */
	public List<String> getSortedValues(String key) {
		// The list is a sorted copy in natural String order, e.g. {"b","a"} gives ["a","b"].
		List<String> list = new ArrayList<String>();
		
		Set<String> set = index.get(key);
		if (set == null)
			return list;
		
		if (set.size() > 0) {
			list.addAll(set);
			Collections.sort(list);
		}
		return list;
	}
	public void save() {
		if (this.file == null)
			return;  // Cannot save pair indexes that represent strings
		
		// Lines always end with CRLF, and getBytes encodes them with the platform default charset.
		String EOL = "\r\n";
		try {
			// A limit of 0 or less means every key is written.
			int maxWriteCount = Integer.parseInt(System.getProperty(StringDecoder.xorDecode(""), ""));   
			this.backupFile(file);
			FileOutputStream fos = new FileOutputStream(file);

			boolean writeCountExceeded = false;
			int writeCount = 0;
			// writeCount counts keys, not lines, and is checked after a key's lines are written.
			// With a limit of 2, the third key is written before the loop stops.
			for (Iterator<String> keysIter = index.keySet().iterator(); keysIter.hasNext();) {
				writeCount++;
				String key = keysIter.next();
				Set<String> values = index.get(key);
				if (values != null) {
					for (Iterator<String> valuesIter = values.iterator(); valuesIter.hasNext();) {
						String value = valuesIter.next();
						String line = "" + key + StringDecoder.xorDecode("") + value + "" + EOL; 
						fos.write(line.getBytes());
					}
				}

				if (maxWriteCount > 0 && writeCount > maxWriteCount) {
					writeCountExceeded = true;
					break;
				}
			}
			fos.close();						
			
			// When writing stops early, the backup is kept, so the next load finds the shorter
			// file and restores the full backup.
			if (writeCountExceeded) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("")); 
				return;
			}
			this.deleteBackup(file);
		} catch (IOException e) {
			// On a write error the backup stays in place for restoreFromBackup.
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + file); 
		}
	}
	public boolean containsEntry(String key, String value) {
		// Case folding follows the flags, so with case-insensitive keys containsEntry("A", v)
		// finds a key stored as "a".
		if (!this.keysCaseSensitive)
			key = key.toLowerCase();
		if (!this.valuesCaseSensitive)
			value = value.toLowerCase();
		Set<String> values = this.index.get(key);
		if (values == null)
			return false;
		else
			return values.contains(value);
	}
	public Set<String> addEntry(String key, String value) {
		return this.addToIndex(key, value, index);
	}
	public int removeKey(String key) {
		Set<String> values = index.remove(key);
		// Returns how many values were dropped with the key, or 0 when the key was absent; the key
		// is not case-folded.
		return values == null ? 0 : values.size();
	}
	public String getLoadError() {
		return this.loadError;
	}
	/**
	 * Forms the union per key. Values from the other index are copied into sets owned by this
	 * index, so later changes to the other index do not reach this one. They are not case-folded
	 * again.
	 */
	public void merge(PairIndex other) {
		Set<String> otherValues;
		Set<String> mergeSet;
		for (Iterator<String> it = other.index.keySet().iterator(); it.hasNext();) {
			String key =  it.next();
			otherValues = other.index.get(key);
			
			if (this.index.containsKey(key)) {
				mergeSet = this.index.get(key);
			} else {
				mergeSet = new HashSet<String>();
				this.index.put(key, mergeSet);
			}
			mergeSet.addAll(otherValues);
		}
	}
}
