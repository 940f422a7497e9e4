package com.velronia.commons.util;

import java.util.ArrayList;

/**
 * Very simple map that holds String keys and object values in the specified order
 * of insertion
 * 
 * 
 */
public class OrderedMap {
  /**
   * This is a plain list, so lookups by key scan linearly in insertion order.
   */
  ArrayList<MapElement> data;
  

  public OrderedMap(int initialCapacity) {
    data = new ArrayList<MapElement>(initialCapacity); 
  }

  public OrderedMap() {
    data = new ArrayList<MapElement>(); 
  }
  
  /**
   * Puts a String, object value in this map
   * @param key String key 
   * @param value object that will be paired with this key  
   */
  public void put(String key, Object value) {
    // An existing key is not replaced. A duplicate is appended, size() grows, and get() keeps
    // returning the first value stored for that key.
    MapElement newElement = new MapElement(key, value);
    data.add(newElement);
  }

  /**
   * Returns the object associated with the specified key
   * @param key key that will used for the search
   * @return object associated with the specified key
   */
  public Object get(String key) {
    for (int i = 0; i < data.size(); i++) {
      // Returns the earliest entry whose key equals the argument.
      if(data.get(i).getKey().equals(key)) {
        return data.get(i).getValue(); 
      }
    }
    return null; 
  }

  /**
   * Returns the key stored at the specified integer location
   * @param index location of the key that will be returned
   * @return key stored at the specified integer location
   */
  public String getKeyByIndex(int index) {
    try {
      return data.get(index).getKey(); 
    }
    catch (IndexOutOfBoundsException ioobe) {
      // An out-of-range index gives "" rather than an exception.
      return ""; 
    }
  }

  /**
   * Returns the value store at this location. Returns null if the index is outside the
   * maximum range
   * @param index location of the value that will be returned
   * @return value store at this location. 
   */
  public Object getValueByIndex(int index) {
    try {
      return data.get(index).getValue(); 
    }
    catch (IndexOutOfBoundsException ioobe) {
      return null; 
    }
  }

  /**
   * Replaces the object at the specified index with a new value
   * @param index location for which the object's value will be replaced
   * @param value value that will be replaced with the object at this location
   */
  public void replace(int index, Object value) {
    // Unlike the getters, an out-of-range index here throws IndexOutOfBoundsException.
    MapElement element = data.get(index); 
    if(element != null ) {
      element.setValue(value); 
    }
  }

  /**
   * Retunrs the number of key stored in this map
   * @return number of key stored in this map
   */
  public int size() {
    return data.size(); 
  }  
}
