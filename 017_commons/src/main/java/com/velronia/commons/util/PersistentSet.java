package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * This class allows storing of a persistent set, simply by specifying the underlying file with the entries. 
 * Subclasses have the following responsibilities:
 * 
 * <ul>
 * <li> Add default entries if no file exists at the specified location.
 * <li> Allow convenience methods such as adding, removing or looking up an entry.
 * <li> Convert entries to the proper case where needed. 
 * <li> Save the file upon change in the underlying entries.
 * </ul>
 * 
 */

public abstract class PersistentSet {

	/**
	 * Underlying set in the memory
	 */
	protected Set<String> dataset = new HashSet<String>();

	/**
	 * Returns the file that stores or will store all the entries.
	 * @return
	 */
	protected abstract File getDataFile();
	
	/**
	 * A chance to populate the entries if no file exists.
	 */
	protected abstract void addDefaultEntries();
	
	
	/**
	 * Add a non-null entry to underlying data.
	 * 
	 * @param entry Entry to add
	 * @param changeToLowerCase <code>true</code> if entry must be stored in lower case. 
	 * @return True if the entry did not exist previously. False otherwise.  
	 */
	public boolean addEntry(String entry, boolean changeToLowerCase){
		
		// Lowercasing uses the default locale. A null entry throws here when conversion is asked
		// for; without conversion, null is added to the HashSet.
		if (changeToLowerCase)
			entry = entry.toLowerCase();
		
		// A duplicate leaves the set unchanged and returns false.
		return dataset.add(entry);
	}
	
	/**
	 * Returns all entries in the set sorted in the ascending order.
	 * @return A list of string entries sorted in ascending order. 
	 */
	public List<String> getSortedValues(){
		
		List<String> answer = new ArrayList<String>();
		answer.addAll(dataset);
		// Sorting a copy leaves the set alone. Natural String order is case-sensitive, so
		// uppercase entries sort before lowercase ones.
		Collections.sort(answer);
		
		return answer;
	}
	
	/**
	 * Check whether the supplied value exists in the set. 
	 * @param candidate The value to verify.
	 * @return <code>true</code> if found false otherwise 
	 */
	public boolean isFound(String candidate){
		// No case conversion happens here or in remove, so callers must pass the case the entry
		// was stored in.
		return dataset.contains(candidate);
	}
	
	/**
	 * Loads the data file in the underlying data structure.
	 * Falls back to the default entries when the file does not exist. 
	 */
	public void loadFile(){
	
		File theFile = getDataFile();
		
		// Defaults are added only when the file is missing; an existing empty file gives no
		// defaults.
		if (theFile.exists())
			TGlob.fillSetWithFileEntries(dataset, theFile, true);
		else 
			addDefaultEntries();
	}
	
	/**
	 * Removes the entry from the set. This method does not change the case of the supplied entry.
	 * @param entry Entry to remove.
	 * @return True if the entry was found and removed, false otherwise. 
	 */
	public boolean remove(String entry){
		
		return dataset.remove(entry);
	}
	
	
	/**
	 * Saves the underlying data structure to file. 
	 */
	public void saveFile(){
		
		try {
			// Write errors are only logged, so callers cannot tell that the save failed.
			TGlob.setToFile(dataset, getDataFile(), false);
		} catch (IOException e) {
			LoggingFW.log(40000, this,  "Unable to save " + getDataFile() + ". Error: " + e.getMessage());
		}
		
	}	

}
