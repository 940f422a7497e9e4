package com.velronia.commons.util;

import java.util.ArrayList;

/**
 * A simple list of key/value pairs, where each key is a string
 * 
 */
public class KeyValueList {
	
	ArrayList<KeyValueEntry> entries;
	
	/**
	 * Instantiates the container as an array list that accepts initial capacity
	 */
	public KeyValueList(int initialCapacity) {
		entries = new ArrayList<KeyValueEntry>(initialCapacity);
	}

	/**
	 * Appends a new entry with the given key and value.
	 */
	public void put(String key, Object value) {
		KeyValueEntry e = new KeyValueEntry(key, value);
		entries.add(e);
	}

	/**
	 * Returns the key object at the given index. If there is no index available, 
	 * an empty string is returned.
	 */
	public String getKeyAt(int index){
		try {
			return entries.get(index).getKey();
		} catch (IndexOutOfBoundsException e) {
			return "";
		}
	}
	
	/**
	 * @return the number of entries
	 **/
	public int size(){
		return entries.size();
	}
	
	/** 
	 * Replaces the value of the entry at the given index.
	 */
	public void setValueAt(int i, Object o){
		KeyValueEntry k;
		if ((k = entries.get(i))!=null) k.setValue(o);
	}
	
	public KeyValueList(){
		entries = new ArrayList<KeyValueEntry>();
	}
	
	/**
	 * Returns the value object at the given index. if there is no index available, 
	 * null is returned.
	 */
	public Object getValueAt(int index){
		try {
			return entries.get(index).getValue();
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
	
	/** 
	 * Returns the value of the indicated key. If there is more than one entry with 
	 * this key then the first one is returned
	 */
	public Object getValueByKey(String key){
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).getKey().equals(key)) return entries.get(i).getValue();
		}
		return null;
	}
}
