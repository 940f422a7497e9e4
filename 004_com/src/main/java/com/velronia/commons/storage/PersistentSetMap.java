/*
 * Keeps a map from string keys to sets of string values and mirrors it to a text file with one
 * line per key: the key, then its values, split by a subclass-chosen separator. Construction calls
 * load, which fills entries from getFile if that file exists. add changes memory and sets dirty,
 * and save rewrites the whole file only while dirty is set. Subclasses supply the file and
 * separator, and may override checkEntry to reject pairs and isCaseInsensitive to lowercase
 * values.
 */
package com.velronia.commons.storage;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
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
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public abstract class PersistentSetMap {
	
	/**
	 * Trimmed lines that had fewer than two tokens at load, each ended by TGlob.LINE_SEP.
	 */
	protected StringBuffer unparsedLines = new StringBuffer();
	protected Hashtable<String, Set<String>> entries = new Hashtable<String, Set<String>>();
	/**
	 * Set by add and cleared only after a save finishes without IOException, so a failed save
	 * leaves it set and the next save tries again.
	 */
	protected boolean dirty=false;
		
	// *** public methods ****
	
	public void load() {
		File file = getFile();
		if (!file.exists()){
			return;
		}
		
		try {
			FileInputStream fis = new FileInputStream(getFile());
			InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
			BufferedReader br = new BufferedReader(isr);
			LineNumberReader lnr = new LineNumberReader(br);
			String line;
			while ((line = lnr.readLine()) != null) {
				line = line.trim();
				// Lines beginning with this prefix are skipped outright and kept nowhere.
				if (!line.startsWith(unnamed.h.k(""))) {
					
					TokenHolder dl = new TokenHolder(line, getSeparator(), true);
					int charValues = dl.size();
					if (charValues < 2){
						// Lines without any value are kept aside as unparsed
						unparsedLines.append(line).append(TGlob.LINE_SEP);
						continue;
					}
					String key = dl.get(0);
					Set<String> container = new HashSet<String>(5);
					for (int i = 1; i < charValues; i++){
						String val = dl.get(i);
						// Tokens that are blank after trimming are dropped, but kept tokens are
						// stored untrimmed; load does not lowercase values even when
						// isCaseInsensitive is true.
						if (val.trim().length()>0){
							container.add(val);
						}
					}
					// A later line with the same key replaces this set through put rather than
					// merging with it.
					entries.put(key, container);
				}
			}
			lnr.close();
			br.close();
		} catch (IOException ioe) {
			// Read errors are only logged; entries read before the error stay in the map.
			LoggingFW.log(40000, this, unnamed.h.k("") + file 
					+ unnamed.h.k("") + ioe.getMessage());
		}		
	}
	
	protected abstract String getSeparator();
	
	/**
	 * Validation hook called by add after the null check and before any change; this default
	 * accepts every pair, and an override rejects one by throwing.
	 */
	protected void checkEntry(String sLHS, String sRHS) throws InvalidInputException{
		
	}
	
	public void add (String sLHS, String sRHS ) throws InvalidInputException{
		if (sRHS== null || sLHS==null){
			throw new InvalidInputException(unnamed.h.k(""));
		}
		checkEntry (sLHS, sRHS);
		if (isCaseInsensitive()){
			// Only the value is lowercased; the key is stored as given.
			sRHS = sRHS.toLowerCase();
		}
		if (entries.containsKey(sLHS)){
			Set<String> container = (Set<String>) entries.get(sLHS);
			container.add(sRHS);
		}else{
			HashSet<String> container = new HashSet<String>();
			container.add(sRHS);
			entries.put(sLHS, container);
		}
		// Set even when the value was already in the set, so a repeated add still makes the next
		// save write the file.
		dirty=true;
	}

	/**
	 * Returns the stored set itself, or null for an unknown key; changes made through it do not
	 * set dirty.
	 */
	public Set<String> get(String key){
		return entries.get(key);
	}
	
	/**
	 * Counts keys, not the values under them.
	 */
	public int size(){
		return entries.size();
	}
	
	public synchronized void save() {
		
		// If the memory version matches what is on the disk then don't hit the disk
		if (!dirty){
			return;
		}
		
		File file = getFile();

		// Save out the new map from the memory
		try {
			// With append false the file is truncated, so each save writes the full map in
			// Hashtable enumeration order.
			FileOutputStream fos = new FileOutputStream(file, false);
			OutputStream os = new BufferedOutputStream(fos);
			
			for (Enumeration<String> e = entries.keys(); e.hasMoreElements();) {
				// Spool out a line
				String key = (String) e.nextElement();
				Set<String> container = entries.get(key);
				StringBuffer line = new StringBuffer(); 
				line.append(key).append(getSeparator());
				line.append(TGlob.setToString(container, getSeparator()));
				line.append(TGlob.LINE_SEP);				
				os.write(line.toString().getBytes(StandardCharsets.UTF_8));
			}		
			os.close();
			fos.close();
			dirty=false;
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, unnamed.h.k("") + file + unnamed.h.k("")
					+ file);
		}
	}
	
	protected boolean isCaseInsensitive() {
		return false;
	}

	protected abstract File getFile();

	// *** constructors ***
	public PersistentSetMap(){
		// load runs inside this constructor, so a subclass's getFile and getSeparator are called
		// before that subclass's own field initializers have run.
		load();
	}
}
