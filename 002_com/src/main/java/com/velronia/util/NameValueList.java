package com.velronia.util;

import java.util.ArrayList;

/**
 * This utility class helps in storing a List of NamedValue objects.
 */
public class NameValueList {
	ArrayList<NamedValue> pairs;
	
	/**
	 * Returns size of the list 
	 */
	public int size(){
		return pairs.size();
	}
	
	/**
	 * Constructor
	 * 
	 * @param size Initial size of ArrayList that backs this list
	 */
	public NameValueList(int size) {
		pairs = new ArrayList<NamedValue>(size);
	}
	/**
	 * Constructor
	 */
	public NameValueList() {
		pairs = new ArrayList<NamedValue>();
	}

	/**
	 * Adds a new item with supplied name and value
	 */
	public void add(String name, Object value) {
		NamedValue o = new NamedValue(name, value);
		pairs.add(o);
	}
	
	
	/**
	 * Gets value in item at given index.
	 * 
	 * @param index Index of the item of interest
	 * @return Value in item, or null if index is out of bounds. 
	 */
	public Object getValueAt(int index){
		try{
			NamedValue o = pairs.get(index);
			return o.getValue();
		} catch (IndexOutOfBoundsException e){
			return null;
		} 
	}
	
	/**
	 * Gets name in item at given index.
	 * 
	 * @param index Index of the item of interest
	 * @return Name in item, or "" (empty string) is index is out of bound. 
	 */
	public String getNameAt(int index){
		try{
			NamedValue o = pairs.get(index);
			return o.getName();
		} catch (IndexOutOfBoundsException e){
			return "";
		} 
	}
	
	/**
	 * Sets value in item at given index.
	 * 
	 * @param index Index of item of interest
	 * @param value Value to set
	 */
	public void setValueAt(int index, Object value){
		NamedValue o = pairs.get(index);
		if (o != null) o.setValue(value); 
	}

	/**
	 * Get value in the first item with given name 
	 * 
	 * @param name Name to get value of
	 * @return Value in first item that has given name. Or null. 
	 */
	public Object getValue(String name) {
		for (int i=0; i<pairs.size(); i++){
			NamedValue o = pairs.get(i);
			if (o.getName().equals(name)){
				return o.getValue();
			}
		}
		return null;
	}
}
