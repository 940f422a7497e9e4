/*
 * Keeps a map from string keys to sets of string values in memory and stores it as a text file,
 * one line per key followed by its values, all joined by the subclass's separator. The constructor
 * calls load, so a subclass's getFile and getSeparator run before that subclass's own constructor
 * body. addValue changes the map and sets the dirty flag. save rewrites the whole file from
 * keyToValues only while that flag is set, and clears it after a successful write. Lines that load
 * could not parse are collected in unparsedLines, which save does not use.
 */
package com.velronia.commons.filetransaction;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.Tokenizer;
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import unnamed.StringDecoder;

public abstract class PersistentMultiMap {

	/**
	 * Each key maps to its distinct values. Hashtable rejects null keys and values, so addValue
	 * checks both before storing.
	 */
	protected Hashtable<String, Set<String>> keyToValues;
	protected StringBuffer unparsedLines = new StringBuffer();
	/**
	 * Set by addValue and cleared by save after a write. load never sets it, so a map that was
	 * only loaded is not rewritten.
	 */
	protected boolean dirty;

	public PersistentMultiMap() {
		keyToValues = new Hashtable<String, Set<String>>();
		dirty = false;
		load();
	}

	/**
	 * A subclass returns true to store values lowercased. Keys and values read by load are never
	 * lowercased.
	 */
	protected boolean isCaseInsensitive() {
		return false;
	}
	
	/**
	 * Hook that addValue calls before storing. The default accepts every pair, and a subclass
	 * throws to reject one.
	 */
	protected void validateValue(String key, String value) throws InvalidInputException{
		return;
	}

	protected abstract File getFile();
	protected abstract String getSeparator();

	public void addValue(String key, String value) throws InvalidInputException{
		if (value == null || key== null) throw new InvalidInputException(StringDecoder.decode(""));
		validateValue(key, value); 		// Can be overriden by the inheriting classes

		// Lowercasing happens after validation, so validateValue sees the value as the caller
		// passed it.
		value = (isCaseInsensitive())?value.toLowerCase():value;
		// An existing key gets the value added to its set, where a duplicate leaves the set
		// unchanged. A new key gets a fresh set.
		if (keyToValues.containsKey(key)) {
			keyToValues.get(key).add(value);
		} else {
			Set<String> values = new HashSet<String>();
			values.add(value);
			keyToValues.put(key, values);
		}
		dirty = true;
	}

	/**
	 * Hashtable.get returns the stored set itself, so changes to it bypass addValue and the dirty
	 * flag. An unknown key gives null.
	 */
	public Set<String> getValues(String key) {
		return keyToValues.get(key);
	};

	public int size() {
		return keyToValues.size();
	}

	public void load() {
		
		File f;
		// A missing file leaves the map empty, as on first use.
		if (!(f=getFile()).exists()) return;

		try {
			FileInputStream fis = new FileInputStream(getFile());
			Reader r = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
			LineNumberReader lnr = new LineNumberReader(r);

			String line=null;
			while ((line = lnr.readLine()) != null) {
				// The line is trimmed before the prefix check, so an indented line with that
				// prefix is skipped too.
				line = line.trim();

				// Skip lines that start with the ignored prefix
				if (line.startsWith(StringDecoder.decode(""))) continue;

				// Lines with fewer than two tokens are kept aside as unparsed
				Tokenizer t = new Tokenizer(line, getSeparator(), true);
				int count = t.countTokens();
				// A line needs a key plus at least one more token to become an entry. Anything
				// shorter is kept aside instead of being stored.
				if (count < 2) {
					unparsedLines.append(line).append(CommonUtil.LINE_SEPARATOR);
					continue;
				}

				// The first token is the key and the rest are its values, with blank tokens
				// dropped. put replaces any earlier set, so a key repeated on a later line keeps
				// only its last line's values.
				String key = t.getToken(0);
				Set<String> set = new HashSet<String>(5); 
				for (int i=1; i<count; i=i+1) {
					String s = t.getToken(i);
					if (s.trim().length() > 0) set.add(s);
				}
				keyToValues.put(key, set); 
			}
			lnr.close();
			r.close();
		} catch (IOException e) {
			// On a read error, entries loaded before the failure stay in the map and the error is
			// only logged.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(f).append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}

	}

	/**
	 * Method to persist data to disk
	 */
	public synchronized void save(){
		// Returning early means an unchanged map never touches the file.
		if (!dirty) return;
		
		File f = getFile();
		try {
			// Passing false opens the file for overwrite, so each save writes the full map from
			// scratch.
			FileOutputStream fos = new FileOutputStream(f, false);
			OutputStream os = new BufferedOutputStream(fos);
			Enumeration<String> keys = keyToValues.keys();
			while (keys.hasMoreElements()){
				String key = keys.nextElement();
				Set<String> values = keyToValues.get(key);
				StringBuffer sb = new StringBuffer();
				sb.append(key).append(getSeparator());
				// Values come from a HashSet, so their order within a line can differ between
				// saves.
				sb.append(CommonUtil.join(new ArrayList<String>(values), getSeparator()));
				sb.append(CommonUtil.LINE_SEPARATOR);
				os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			}
			os.close();
			fos.close();
			// The flag is cleared only after both streams close without error, so after a failed
			// write a later save tries again.
			dirty = false;
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(f).append(StringDecoder.decode("")).append(f).toString());			
		}
	}
}
