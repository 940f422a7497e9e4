package com.velronia.commons.util;

import java.util.ArrayList;

/**
 * A simple class to hold a list of name value pairs. It is an ArrayList based
 * implementation of a Hash or a Dictionary
 *
 */
public class KeyValueList {

    /**
     * Collection of NameValuePair objects
     */
    ArrayList<NameValuePair2> entries;

    /**
     * Retrieve the value stored at the index specified
     *
     * @param idx index of the element to retrieve
     */
    public Object getValue(int idx) {
         try {
             return entries.get(idx).getValue();
         } 
         catch (IndexOutOfBoundsException e) {
             return null;
         }
     }

    /**
     * Store the value at the index specified
     */
    public void setValue(int idx, Object value) {
        NameValuePair2 nvp = entries.get(idx);
        if (nvp != null) {
            nvp.setValue(value);
        }
    }

    /**
     * Return the number of elements in the list
     */
    public int size() {
        return entries.size();
    }

    public KeyValueList(int initCapacity) {
        entries = new ArrayList<NameValuePair2>(initCapacity);
    }
    
    /**
     * Retrieve the key at the index specified
     *
     * @param idx index of the element to retrieve
     */
    public String getKey(int idx) {
        try {
            return ((NameValuePair2) entries.get(idx)).getName();
        } 
        catch (IndexOutOfBoundsException e) {
            return "";
        }
    }

    /**
     * Default constructor
     */
    public KeyValueList() {
        entries = new ArrayList<NameValuePair2>();
    }
    /**
     * Retrieve the object associated with the key specified. Keys can be
     * repeated or duplicated. If there are multiple occurrences of the key then
     * the value at the first occurrence will be returned.
     */
    public Object getValueByKey(String key) {
        for (int i=0; i < entries.size(); i++) {
            if (entries.get(i).getName().equals(key)) {
                return entries.get(i).getValue();
            }
        }
        return null;
    }

    public void put(String key, Object value) {
        NameValuePair2 nvp = new NameValuePair2(key, value);
        entries.add(nvp);
    }
}
