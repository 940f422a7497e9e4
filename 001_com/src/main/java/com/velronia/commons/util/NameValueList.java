/*
 * Keeps name/value pairs in insertion order and allows duplicate names; put always appends, and
 * lookups read the stored pairs by index or by name.
 */
package com.velronia.commons.util;

import java.util.ArrayList;

public class NameValueList {

    ArrayList<NameValuePair2> items;

    public NameValueList() {
        items = new ArrayList<NameValuePair2>();
    }
    
    public NameValueList(int size) {
    	items = new ArrayList<NameValuePair2>(size);
    }

    public int size() {
        return items.size();
    }


    public void put(String name, Object value) {
    	NameValuePair2 kv = new NameValuePair2(name, value);
        items.add(kv);
    }

    /**
     * An out-of-range index returns null instead of throwing, just as getKey returns an empty
     * string.
     */
    public Object getValue(int i) {
    
        try {        	
        	NameValuePair2 nvp = items.get(i);
            return nvp.getValue();            
        } catch (IndexOutOfBoundsException iobe) {
            return null;
        }
    }

    public String getKey(int i) {
        try {
        	NameValuePair2 nvp = items.get(i);
            return nvp.getName();            
        } catch (IndexOutOfBoundsException iobe) {
            return "";
        }
    }

    /**
     * Linear scan that returns the value of the first pair whose name equals n, so later pairs
     * with the same name are never reached; null if none match.
     */
    public Object getValueByKey(String n) {
        for (int i = 0; i < items.size(); i++) {
        	NameValuePair2 nvp = items.get(i);
        	if (nvp.getName().equals(n)) {
        		return nvp.getValue();
        	}
        }
        return null;
    }

    /**
     * Unlike the getters, an out-of-range index here lets items.get throw
     * IndexOutOfBoundsException.
     */
    public void setValue (int i, Object value) {
    	
        NameValuePair2 nvp = items.get(i);            
        if (nvp != null) {
            nvp.setValue(value);
        }
    } 
}
